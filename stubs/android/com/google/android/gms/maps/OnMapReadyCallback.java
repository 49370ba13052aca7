/*
 * Stand-in for Google Maps (a renderer and device service, not rebuilt here): the map-ready callback.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
