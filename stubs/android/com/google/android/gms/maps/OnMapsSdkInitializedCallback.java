/*
 * Stand-in for Google Maps (a renderer and device service, not rebuilt here): the renderer-ready callback.
 */
package com.google.android.gms.maps;

public interface OnMapsSdkInitializedCallback {
    void onMapsSdkInitialized(MapsInitializer.Renderer renderer);
}
