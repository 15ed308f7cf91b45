package com.zenrivo.easysquare.usecases.box.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

/**
 * Draws the form pins. Outside full screen the pin of the selected form gets hue 210 (azure), as
 * MapFragment.loadPins sets it on an existing marker.
 */
public class MapClusterRenderer extends DefaultClusterRenderer<FormPin> {
    private final boolean isFullScreen;

    public MapClusterRenderer(Context context, GoogleMap map, ClusterManager<FormPin> clusterManager, boolean isFullScreen) {
        super(context, map, clusterManager);
        this.isFullScreen = isFullScreen;
    }

    @Override
    protected void onBeforeClusterItemRendered(FormPin item, MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(item.isSelected() && !isFullScreen ? 210 : BitmapDescriptorFactory.HUE_RED));
    }
}
