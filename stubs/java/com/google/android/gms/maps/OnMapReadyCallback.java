// Stand-in for com.google.android.gms.maps.OnMapReadyCallback (Google Maps needs the Google Play
// services host program, which these machines lack).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
