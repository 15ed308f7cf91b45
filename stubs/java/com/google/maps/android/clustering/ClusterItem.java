// Stand-in for com.google.maps.android.clustering.ClusterItem (android-maps-utils builds on Google
// Maps, which needs the Google Play services host program these machines lack): a point to cluster.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    String getSnippet();
}
