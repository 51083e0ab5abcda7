// Stand-in for Google Maps' SupportMapFragment: a plain Fragment whose view draws the map's
// markers around the camera target, and which hands its GoogleMap to callbacks once that view
// is attached and laid out.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private final GoogleMap mMap = new GoogleMap(() -> {
        if (getView() != null) {
            getView().invalidate();
        }
    });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapCanvasView(inflater.getContext(), mMap);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverPending(view);
    }

    /** The callback runs on the main thread after the view is laid out; before that it waits. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mPending.add(callback);
        if (getView() != null) {
            deliverPending(getView());
        }
    }

    private void deliverPending(final View view) {
        if (mPending.isEmpty()) {
            return;
        }
        view.post(() -> {
            // A view destroyed in the meantime leaves the callbacks for the next one.
            if (getView() != view) {
                return;
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(mPending);
            mPending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(mMap);
            }
        });
    }
}
