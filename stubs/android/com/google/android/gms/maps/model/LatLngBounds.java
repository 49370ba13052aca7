/*
 * Stand-in for Google Maps (a renderer and device service, not rebuilt here): a map's visible area.
 */
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        // No check here; Maps throws when south exceeds north.
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
