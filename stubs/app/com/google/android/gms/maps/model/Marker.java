// Stand-in for Google Maps' Marker: one marker on a GoogleMap; changing or removing it asks the
// map to redraw.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final List<Marker> mOwner;
    private final Runnable mOnChange;
    private final LatLng mPosition;
    private final String mTitle;
    private final float mZIndex;
    private BitmapDescriptor mIcon;

    /** Made by GoogleMap.addMarker: owner is the map's marker list, onChange its redraw. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable onChange) {
        mOwner = owner;
        mOnChange = onChange;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mZIndex = options.mZIndex;
        mIcon = options.mIcon;
    }

    public void remove() {
        mOwner.remove(this);
        mOnChange.run();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOnChange.run();
    }

    /** Null when the marker was made without an icon (it is then drawn as a dot). */
    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public String getTitle() {
        return mTitle;
    }

    public float getZIndex() {
        return mZIndex;
    }
}
