// Stand-in for com.google.android.gms.maps.SupportMapFragment (Google Maps needs the Google Play
// services host program, which these machines lack): a fragment whose view is a plain grey area
// with the markers drawn as coloured dots at their Web Mercator place around the camera; tapping a
// dot hands its marker to the map's click listener. getMapAsync answers on the main thread.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private MapView mapView;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(inflater.getContext());
        return mapView;
    }

    @Override
    public void onDestroyView() {
        mapView = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap(() -> {
                if (mapView != null) mapView.invalidate();
            });
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    private class MapView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float radius;

        MapView(Context context) {
            super(context);
            radius = 8 * context.getResources().getDisplayMetrics().density;
            setBackgroundColor(Color.rgb(229, 227, 223));
        }

        private float[] screenPoint(Marker marker) {
            CameraPosition camera = map.getCameraPosition();
            double scale = 256 * Math.pow(2, camera.zoom) * getResources().getDisplayMetrics().density;
            float x = (float) (getWidth() / 2.0 + (CameraUpdateFactory.worldX(marker.getPosition().longitude) - CameraUpdateFactory.worldX(camera.target.longitude)) * scale);
            float y = (float) (getHeight() / 2.0 + (CameraUpdateFactory.worldY(marker.getPosition().latitude) - CameraUpdateFactory.worldY(camera.target.latitude)) * scale);
            return new float[]{x, y};
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (map == null) return;
            for (Marker marker : map.markers()) {
                float[] p = screenPoint(marker);
                paint.setColor(Color.HSVToColor(new float[]{marker.getIcon().getHue(), 0.9f, 0.9f}));
                canvas.drawCircle(p[0], p[1], radius, paint);
            }
        }

        /**
         * Only taps on markers do anything here; unlike Google Maps, where panning and zooming by
         * gesture are on by default, this view has neither.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (map == null) return false;
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Marker nearest = null;
                double best = 3 * radius;
                for (Marker marker : map.markers()) {
                    float[] p = screenPoint(marker);
                    double d = Math.hypot(p[0] - event.getX(), p[1] - event.getY());
                    if (d <= best) {
                        best = d;
                        nearest = marker;
                    }
                }
                if (nearest != null) map.markerTapped(nearest);
            }
            return true;
        }
    }
}
