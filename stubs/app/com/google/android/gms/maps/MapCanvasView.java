// Part of the Google Maps stand-in: the view SupportMapFragment shows. It draws each marker's icon
// (or a dot) and title at a Web Mercator projection of its position around the camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MapCanvasView extends View {

    private final GoogleMap mMap;
    private final float mDensity;
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    MapCanvasView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        mDensity = context.getResources().getDisplayMetrics().density;
        mDotPaint.setColor(Color.RED);
        mTextPaint.setColor(Color.DKGRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * mDensity);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Unlike Google Maps, no map tiles are drawn here: only a flat background colour under the
        // markers.
        canvas.drawColor(Color.rgb(236, 234, 226));
        CameraPosition camera = mMap.getCameraPosition();
        // Width of the whole world in pixels at this zoom, 256 dp at zoom 0.
        double worldSize = 256 * mDensity * Math.pow(2, camera.zoom);
        List<Marker> markers = new ArrayList<>(mMap.getMarkers());
        Collections.sort(markers, (a, b) -> Float.compare(a.getZIndex(), b.getZIndex()));
        for (Marker marker : markers) {
            LatLng position = marker.getPosition();
            if (position == null) {
                continue;
            }
            float x = (float) (getWidth() / 2.0
                    + (position.longitude - camera.target.longitude) / 360.0 * worldSize);
            float y = (float) (getHeight() / 2.0
                    + (mercator(camera.target.latitude) - mercator(position.latitude))
                    / (2 * Math.PI) * worldSize);
            float top = y;
            Bitmap icon = marker.getIcon() == null ? null : marker.getIcon().getBitmap();
            if (icon != null) {
                // The icon's bottom centre sits on the position.
                top = y - icon.getHeight();
                canvas.drawBitmap(icon, x - icon.getWidth() / 2f, top, null);
            } else {
                float radius = 6 * mDensity;
                top = y - radius;
                canvas.drawCircle(x, y, radius, mDotPaint);
            }
            if (marker.getTitle() != null) {
                canvas.drawText(marker.getTitle(), x, top - 4 * mDensity, mTextPaint);
            }
        }
    }

    private static double mercator(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return 0.5 * Math.log((1 + sin) / (1 - sin));
    }
}
