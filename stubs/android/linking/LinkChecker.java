/*
 * Stand-in for the deep-link checker service (not served here): reports the link the activity
 * was opened with, if any, to the callback.
 */
package linking;

import android.app.Activity;

import links.LinkResult;

public class LinkChecker {
    public interface Callback {
        void onResult(LinkResult result);
    }

    public static void check(Activity activity, Callback callback) {
        callback.onResult(new LinkResult(activity.getIntent() == null ? null : activity.getIntent().getData()));
    }
}
