/*
 * Shows an AlertDialog whose content comes from arguments filled in by the static factories. The
 * content is a message, a list of options, a multi-choice list, or an inflated layout whose
 * buttons bindButtons wires up. Results go through onDialogResult: to searchForm when it is set,
 * otherwise to the host activity as an ActivityListener. The public fields must be set before the
 * dialog is created. onDismiss clears the references and sends a local DialogDismissed broadcast.
 */
package app.util;

import talmelia.pro.library.R;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.res.SearchFormFragment;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import talmelia.pro.library.GPSWaitingFragment;
import talmelia.pro.library.MainScreen_Integrated;
import talmelia.pro.library.cPro;

import java.util.ArrayList;

public class AlertDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public SearchFormFragment searchForm = null;
	public MainScreen_Integrated mainScreen = null;
	public GPSWaitingFragment progressFragment = null;
	public String text = "";
	public View contentView = null;
	/**
	 * Set only by newWithViewId for the login and alt-theme layouts; onCreateDialog reads it to
	 * pick altDialogTheme.
	 */
	boolean useAltTheme = false;

	/**
	 * Walks the inflated tree depth first and gives each Button a listener that reports the press
	 * and then dismisses the dialog.
	 */
	private void bindButtons(final View view) {
		if (view == null){
			return;
		}

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int x = 0; x < vg.getChildCount(); ++x) {
				View child = vg.getChildAt(x);
				bindButtons(child);
			}
			return;
		}
		if (view instanceof Button) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While the GPS waiting child is present, a press stops and removes it. A
					// result, postUsingIPLocation, is reported only for ipLocationButton and only
					// when mainScreen is set.
					if (progressFragment != null) {
						((GPSWaitingFragment) progressFragment)
								.stopAnimation();
						getFragmentManager().beginTransaction().remove(progressFragment).commit();
						progressFragment = null;
						if (mainScreen != null)
							if (v.getId() == R.id.ipLocationButton)
								mainScreen.onDialogResult(getTag(), false, "postUsingIPLocation"); 
						
					} else {
						if (searchForm != null) {
							if (searchForm != null) {
								// Embedded buttons report embeddedButton: followed by the view id,
								// so the receiver tells buttons apart by id.
								searchForm.onDialogResult(getTag(), false,"embeddedButton:" + v.getId());
							}
						} else {
							ActivityListener activity = null;
							// A host that does not implement ActivityListener makes the cast
							// throw; the exception is swallowed and the press goes unreported.
							try {
								activity = (ActivityListener) getActivity();
							} catch (Exception e) {
							}
							if (activity != null) {
								activity.onDialogResult(getTag(), false,
										"embeddedButton:" + v.getId());
							}
						}
					}
					// progressFragment was cleared above, so onDismiss does not try to remove it a
					// second time.
					dismiss();
				}
			});
		}
	}

	public static AlertDialogFragment newWithViewId(String title, int viewId,
			boolean ok, boolean cancel) {
		AlertDialogFragment fragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("alert-title", title);
		args.putInt("alert-viewId", viewId);

		args.putBoolean("alert-cancel", cancel);
		args.putBoolean("alert-ok", ok);

		fragment.setArguments(args);
		if (viewId == R.layout.login_dialog || viewId == R.layout.alt_theme_dialog)
			fragment.useAltTheme = true;
		return fragment;
	}

	public static AlertDialogFragment newWithButtons(String title,
			String message, String okButtonTitle, String cancelButtonTitle) {
		AlertDialogFragment fragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("alert-title", title);
		args.putString("alert-message", message);
		args.putString("alert-cancelButtonTitle", cancelButtonTitle);
		args.putString("alert-okButtonTitle", okButtonTitle);

		fragment.setArguments(args);
		return fragment;
	}

	public static AlertDialogFragment newWithMessage(final String title,
			String message, boolean ok, boolean cancel) {

		AlertDialogFragment fragment = new AlertDialogFragment();

		Bundle args = new Bundle();
		args.putString("alert-title", title);
		args.putString("alert-message", message);

		args.putBoolean("alert-cancel", cancel);
		args.putBoolean("alert-ok", ok);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		boolean isCancel = which == DialogInterface.BUTTON_NEGATIVE;

		// With searchForm set, only a cancel press is reported, with an empty selection; an OK
		// press is not reported.
		if (searchForm != null) {
			if (isCancel) {
				searchForm.onDialogResult(getTag(), true, "");
			}
		} else {
			// Reports Ok as the selection for either button; isCancel tells them apart.
			ActivityListener activity = (ActivityListener) getActivity();

			if (activity != null)
				activity.onDialogResult(getTag(), isCancel, "Ok");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),useAltTheme ? R.style.altDialogTheme : R.style.dialogTheme);

		String title = getArguments().getString("alert-title");
		String message = getArguments().getString("alert-message");
		final int viewId = getArguments().getInt("alert-viewId", -1);

		// Both arrays are read only if present in the arguments; the multi-choice list below needs
		// both to be non-empty.
		final CharSequence[] items = getArguments().getCharSequenceArray("alert-items");
		final boolean[] checkedItems = getArguments().getBooleanArray("alert-checkedItems");

		final String cancelButtonTitle = getArguments().getString("alert-cancelButtonTitle");
		final String okButtonTitle = getArguments().getString("alert-okButtonTitle");

		boolean okButton = getArguments().getBoolean("alert-ok");
		boolean cancelButton = getArguments().getBoolean("alert-cancel");

		if ((title != null) && (title.length() > 0)) {
			builder.setTitle(title);
		}

		// A message containing :: becomes a tappable list. For example, Red::Blue gives two items,
		// and tapping the second reports Blue. Such a message is not shown as text.
		if ((message != null) && (message.contains("::"))) {
			final CharSequence[] options = message.split("::");

			DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (searchForm != null) {
						searchForm.onDialogResult(getTag(), false,
								options[which]);
					} else {
						ActivityListener activity = (ActivityListener) getActivity();

						if (activity != null)
							activity.onDialogResult(getTag(), false,
									options[which]);
					}
				}
			};
			builder.setItems(options, l);
		} else if ((message != null) && (message.length() > 0)) {
			builder.setMessage(message);
		}

		if (viewId != -1) { // embedded view
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getLayoutInflater();
			contentView = inflater.inflate(viewId, null);
			// Buttons are bound before theming and before setView, so each Button anywhere in the
			// layout gets the report-and-dismiss listener.
			bindButtons(this.contentView);

			AppUtils.themeText(R.id.headerText, contentView);
			AppUtils.themeText(R.id.titleText, contentView);
			AppUtils.themeSubtitle(R.id.subtitleText, contentView);
			AppUtils.themeText(R.id.labelText, contentView);
			AppUtils.themeText(R.id.captionText, contentView);
			AppUtils.themeText(R.id.hintText, contentView);
			AppUtils.themeText(R.id.noteText, contentView);
			AppUtils.themeText(R.id.footerText, contentView);
			AppUtils.themeText(R.id.infoText, contentView);
			AppUtils.themeField(R.id.primaryField, contentView);
			AppUtils.themeField(R.id.secondaryField, contentView);

			// On the login, register and activate layouts, a light theme shows lightThemeView if
			// the layout has one.
			if ((viewId == R.layout.login_dialog) || (viewId == R.layout.register_dialog) 
					|| (viewId == R.layout.activate_dialog)) {
					if (!AppUtils.isDarkTheme(getContext())) {
						
						if(contentView.findViewById(R.id.lightThemeView) != null){
							contentView.findViewById(R.id.lightThemeView)
							.setVisibility(View.VISIBLE);
						}	
						
					}
			}

			// The waiting fragment is looked up after inflation; button presses and onDismiss use
			// it to stop its animation and remove it.
			if (viewId == R.layout.gps_waiting_dialog) {
				progressFragment = ((GPSWaitingFragment) getFragmentManager()
						.findFragmentById(R.id.gpsWaitingFragment));
			}
			
			// text goes into messageText only when it is non-empty and the layout has that view,
			// so it must be set before the dialog is created.
			if ((!"".equals(text)) && (text != null)) {
				if(contentView.findViewById(R.id.messageText) != null) {
					((TextView) contentView.findViewById(R.id.messageText))
					.setText(text);
				}
			}
			builder.setView(this.contentView);
		}
		if ((items != null) && (checkedItems != null) && (items.length > 0)
				&& (checkedItems.length > 0)) {
			// The listener is empty because AlertDialog updates checkedItems in place as boxes are
			// toggled; the OK handler below reads that array.
			builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which,boolean isChecked) {
				}
			});
			builder.setPositiveButton(okButtonTitle == null ? "Ok": okButtonTitle, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					ArrayList<String> selList = new ArrayList();
					selList.clear();
					// Joins the checked labels with ::. For example, items A, B and C with A and C
					// checked report A::C. Nothing checked reports an empty string.
					for(int i=0;i<items.length;i++){
						if(checkedItems[i]){
							selList.add("" + items[i]);
						}
					}

					if (searchForm != null) {
						searchForm.onDialogResult(getTag(), false, TextUtils.join("::", selList));
						return;
					}
					ActivityListener activity = (ActivityListener)getActivity();

					if (activity != null) {
						activity.onDialogResult(getTag(), false, TextUtils.join("::", selList));
					} 
				}
			});
		} else {
			// A non-empty custom title takes precedence over the ok flag; with neither, no
			// positive button is shown.
			if ((okButtonTitle != null) && (okButtonTitle.length() > 0))
				builder.setPositiveButton(okButtonTitle, this);
			else if (okButton) {
				builder.setPositiveButton("Ok", this);
			}
		}

		if ((cancelButtonTitle != null) && (cancelButtonTitle.length() > 0))
			builder.setNegativeButton(cancelButtonTitle, this);
		else if (cancelButton) {
			builder.setNegativeButton("Cancel", this);
		}

		AlertDialog dialog = builder.create();
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		searchForm = null;

		if (progressFragment != null) {
			progressFragment.stopAnimation();
			getFragmentManager().beginTransaction().remove(progressFragment).commit();

			progressFragment = null;
		}
		mainScreen = null;
		contentView = null;
		// Receivers registered with the local broadcast manager learn of every dismissal through
		// the DialogDismissed action.
		Intent ib = new Intent("DialogDismissed");
		LocalBroadcastManager.getInstance(cPro.getAppContext()).sendBroadcast(
				ib);
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		try {
			// The transaction is committed with state loss allowed, so showing after the host
			// saved its state does not throw. Any other exception is swallowed, and the dialog is
			// then not shown.
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.add(this, tag);
			transaction.commitAllowingStateLoss();
		} catch (Exception e) {
		}  
	}
}
