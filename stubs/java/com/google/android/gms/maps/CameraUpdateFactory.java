// Stand-in for com.google.android.gms.maps.CameraUpdateFactory (Google Maps needs the Google Play
// services host program, which these machines lack). Zoom follows the Web Mercator scale used by
// tiled maps: at zoom z the world is 256 * 2^z pixels wide.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, current.zoom);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                return new CameraPosition(latLng, clamp(zoom));
            }
        };
    }

    /** Centres the bounds and takes the largest zoom at which they fit into width x height less the padding. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current) {
                double spanX = worldX(bounds.northeast.longitude) - worldX(bounds.southwest.longitude);
                double spanY = worldY(bounds.southwest.latitude) - worldY(bounds.northeast.latitude);
                double availX = Math.max(1, width - 2 * padding), availY = Math.max(1, height - 2 * padding);
                double zoomX = spanX > 0 ? log2(availX / (256 * spanX)) : MAX_ZOOM;
                double zoomY = spanY > 0 ? log2(availY / (256 * spanY)) : MAX_ZOOM;
                LatLng center = new LatLng(latitude((worldY(bounds.southwest.latitude) + worldY(bounds.northeast.latitude)) / 2),
                        (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
                return new CameraPosition(center, clamp((float) Math.min(zoomX, zoomY)));
            }
        };
    }

    static float clamp(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    /** Position on a world of width 1: 0 at 180 degrees west, 1 at 180 degrees east. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Position on a world of height 1: 0 at the north edge of the Mercator square, 1 at the south. */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.0511, Math.min(85.0511, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }
}
