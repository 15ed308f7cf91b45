// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (Google Maps needs the Google Play
// services host program, which these machines lack): a marker image, here the hue of a plain pin.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    public float getHue() {
        return hue;
    }
}
