// Stand-in for com.google.android.gms.maps.model.CameraPosition (Google Maps needs the Google Play
// services host program, which these machines lack): where the map looks (centre and zoom level).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
