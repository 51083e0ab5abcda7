// Stand-in for Google Maps' GoogleMap: keeps the markers and camera position in memory and asks
// its SupportMapFragment to redraw whenever they change.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Runnable mOnChange;
    private CameraPosition mCamera = CameraPosition.builder().build();

    GoogleMap(Runnable onChange) {
        mOnChange = onChange;
    }

    public UiSettings getUiSettings() {
        return mUiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = update.mPosition;
        mOnChange.run();
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mOnChange);
        mMarkers.add(marker);
        mOnChange.run();
        return marker;
    }

    /** The markers now on the map (removed ones left out), in the order they were added. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(mMarkers));
    }
}
