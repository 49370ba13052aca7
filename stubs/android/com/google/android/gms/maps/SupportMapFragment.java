/*
 * Stand-in for Google Maps (a renderer and device service, not rebuilt here): the map fragment. It shows an empty
 * view and hands its map to getMapAsync's callback on the main looper, as the real one does once
 * the map has loaded.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // An empty view; the real fragment shows the map.
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    /** The stand-in's map, for a run to read what the app put on it. */
    public GoogleMap getStandInMap() {
        return map;
    }
}
