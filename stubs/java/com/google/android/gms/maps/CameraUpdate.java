// Stand-in for com.google.android.gms.maps.CameraUpdate (Google Maps needs the Google Play services
// host program, which these machines lack): a camera move, worked out against the current camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current);
}
