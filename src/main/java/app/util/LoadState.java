/*
 * Fixed set of four load states with no fields or behaviour, compared by identity.
 */
package app.util;

public enum LoadState {
	DOWNLOADING, NO_PHOTO, FINISHED, INITIALIZED
}
