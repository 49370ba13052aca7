/*
 * Stand-in for Google Maps' renderer initialiser (a renderer is not rebuilt here): reports the
 * requested renderer as ready.
 */
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    public static int initialize(Context context, Renderer preferredRenderer, OnMapsSdkInitializedCallback callback) {
        // Reports the preferred renderer, while Maps reports the one it used.
        if (callback != null) callback.onMapsSdkInitialized(preferredRenderer);
        return 0;
    }
}
