/*
 * Callback for dialog results: tag, cancel flag and chosen item.
 */
package app.util;

public interface ActivityListener {
	public void onDialogResult(String dialogTag, boolean isCancelButton, CharSequence itemSelected);
}
