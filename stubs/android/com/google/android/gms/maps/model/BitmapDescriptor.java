/*
 * Stand-in for Google Maps (a renderer and device service, not rebuilt here): a marker icon.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
