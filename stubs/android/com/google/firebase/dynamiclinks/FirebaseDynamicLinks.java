/*
 * Stand-in for Firebase Dynamic Links (a service not served here): the link the activity was
 * opened with, if any, is the pending link.
 */
package com.google.firebase.dynamiclinks;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks instance = new FirebaseDynamicLinks();

    public static FirebaseDynamicLinks getInstance() {
        return instance;
    }

    public Task<PendingDynamicLinkData> getDynamicLink(Intent intent) {
        // Always gives data, whose link is null without one; Firebase gives null data when there
        // is no link.
        return Tasks.forResult(new PendingDynamicLinkData(intent == null ? null : intent.getData()));
    }
}
