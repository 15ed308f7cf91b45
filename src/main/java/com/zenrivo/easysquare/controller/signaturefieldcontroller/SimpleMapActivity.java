/*
 * Map screen that reads a latitude and a longitude from float extras and waits for the map
 * fragment's map. It then places one marker at that point and centres the camera there at a fixed
 * zoom.
 */
package com.zenrivo.easysquare.controller.signaturefieldcontroller;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrivo.easysquare.R;

/**
 * Shows one point, given by the float extras "lat" and "lon", on a map.
 */
public class SimpleMapActivity extends AppCompatActivity {

    /**
     * Google Maps zoom level used for the camera; 15 is about street level.
     */
    private static final float ZOOM = 15f;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_map);
        // Missing extras default to 0, which puts the marker at latitude 0, longitude 0.
        LatLng point = new LatLng(getIntent().getFloatExtra("lat", 0f), getIntent().getFloatExtra("lon", 0f));
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // The marker and camera are set only in this callback, once the map is ready.
        mapFragment.getMapAsync(map -> {
            map.addMarker(new MarkerOptions().position(point));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, ZOOM));
        });
    }
}
