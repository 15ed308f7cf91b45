/*
 * Draws the forms of the host activity's boxViewModel as clustered pins on a Google map held in a
 * child SupportMapFragment. onViewCreated requests the map asynchronously and observes the box
 * LiveData, reloading pins on each change. Until onMapReady creates the ClusterManager, loadPins
 * does nothing. onMapReady wires the cluster manager and renderer into the map, reclusters only
 * when the zoom changes, and loads the pins once. loadPins fits the camera to all pins or to the
 * selected form's pins, and outside full screen it recolours the selected marker. Tapping a
 * cluster opens a dialog of its items; tapping a single pin goes to the activity.
 */
package com.zenrivo.easysquare.usecases.box.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.zenrivo.easysquare.R;
import com.zenrivo.easysquare.usecases.box.FormActivity;

public class MapFragment extends Fragment implements OnMapReadyCallback, ClusterManager.OnClusterClickListener<FormPin>, ClusterManager.OnClusterItemClickListener<FormPin> {
    public static final String TAG = "mf";
    /**
     * Radius in metres, used to turn metre offsets into degrees.
     */
    private static final double EARTHRADIUS = 6366198;

    private FormActivity activity;
    private GoogleMap mMap;
    private ClusterManager<FormPin> mClusterManager;
    private MapClusterRenderer mClusterRenderer;

    private SupportMapFragment mapFragment;
    /**
     * Kept between loadPins calls so the last highlighted marker can be set back to red before a
     * new selection is made.
     */
    private FormPin selectedPin = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activity = (FormActivity) getActivity();
        if (activity != null) {
            mapFragment = mapFragment == null ? (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map) : mapFragment;

            if (mapFragment != null) {
                mapFragment.getMapAsync(this);
            }
            // Tied to this fragment's lifecycle; changes that arrive before the map is ready are
            // picked up by the loadPins call in onMapReady.
            activity.boxViewModel.getLiveData().observe(this, box -> loadPins());
        }
    }

    @Override
    public void onDestroyView() {
        if (activity.boxViewModel != null) {
            activity.boxViewModel.getLiveData().removeObservers(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        mMap = googleMap;
        if (mMap != null) {
            // Removes old markers before a new cluster manager starts drawing on this map.
            mMap.clear();

            mClusterManager = new ClusterManager<>(activity, mMap);
            mClusterRenderer = new MapClusterRenderer(activity, mMap, mClusterManager, activity.boxViewModel.isFullScreen);
            mClusterManager.setRenderer(mClusterRenderer);
            // Marker taps go to the cluster manager, which passes them on to onClusterClick or
            // onClusterItemClick.
            mMap.setOnMarkerClickListener(mClusterManager);
            mClusterManager.setOnClusterClickListener(this);
            mClusterManager.setOnClusterItemClickListener(this);
            // A one-element array lets the listener lambda replace the stored position while the
            // variable stays effectively final.
            final CameraPosition[] previousCameraPosition = {null};
            mMap.setOnCameraIdleListener(() -> {

                CameraPosition position = mMap.getCameraPosition();
                // The first idle, or any later idle after a zoom change, reclusters; idles after a
                // pan alone leave the clusters unchanged.
                if (previousCameraPosition[0] == null || previousCameraPosition[0].zoom != position.zoom) {
                    previousCameraPosition[0] = mMap.getCameraPosition();
                    mClusterManager.cluster();
                }
            });

            loadPins();

        }
    }

    public void loadPins() {
        if (mClusterManager != null) {
            boolean boundsDIDChange = false;
            // Resets the old highlight to red first, but only when that pin still has a rendered
            // marker and the map is not full screen.
            if (selectedPin != null && mClusterRenderer.getMarker(selectedPin) != null && !activity.boxViewModel.isFullScreen) {
                BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                mClusterRenderer.getMarker(selectedPin).setIcon(icon);
                selectedPin = null;
            }
            if (activity.boxViewModel.pins.size() > 0) {
                //bounds to include pins
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                int padding, width, height;
                // Outside full screen the bounds are fitted to two thirds of the screen width; for
                // example, 1080 px wide gives width 720 and padding 108, while full screen gives
                // padding 162.
                if (!activity.boxViewModel.isFullScreen) {
                    width = activity.getResources().getDisplayMetrics().widthPixels * 2 / 3;
                    height = activity.getResources().getDisplayMetrics().heightPixels;
                } else {
                    width = activity.getResources().getDisplayMetrics().widthPixels;
                    height = activity.getResources().getDisplayMetrics().heightPixels;
                }
                padding = (int) (width * 0.15);

                for (FormPin pin : activity.boxViewModel.pins) {
                    // With no selected form, every pin is included. With one, only that form's
                    // pins are included, and selectedPin becomes the last of them.
                    if (activity.boxViewModel.selectedFormID == null || pin.getForm().getId().equals(activity.boxViewModel.selectedFormID)) {
                        boundsDIDChange = true;
                        selectedPin = pin.getForm().getId().equals(activity.boxViewModel.selectedFormID) ? pin : selectedPin;
                        builder.include(new LatLng(pin.getForm().getAddress().getLat(), pin.getForm().getAddress().getLon()));
                    }
                }
                if (boundsDIDChange) {
                    LatLng center = builder.build().getCenter();
                    // The box is widened to corners 709 m north and east and 709 m south and west
                    // of its centre, so even a single pin gives a box about 1418 m across.
                    LatLng northEast = move(center, 709, 709);
                    LatLng southwest = move(center, -709, -709);
                    builder.include(southwest);
                    builder.include(northEast);
                    // The explicit width and height let the bounds update work even before the map
                    // view has been laid out.
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
                }
            }
            // Marks the newly selected pin with hue 210 in place of the red default, if its marker
            // is already drawn.
            if (selectedPin != null && mClusterRenderer.getMarker(selectedPin) != null && !activity.boxViewModel.isFullScreen) {
                BitmapDescriptor icon = BitmapDescriptorFactory.defaultMarker(210);
                mClusterRenderer.getMarker(selectedPin).setIcon(icon);
            }
            // The full pin list is always re-added, whatever the selection, so clustering always
            // covers every form.
            mClusterManager.clearItems();
            mClusterManager.addItems(activity.boxViewModel.pins);
            mClusterManager.cluster();
        }
    }

    /**
     * Treats the earth locally as flat: the north and east offsets are turned into degrees
     * separately and added to the start point.
     */
    private static LatLng move(LatLng startLL, double toNorth, double toEast) {
        double lonDiff = meterToLongitude(toEast, startLL.latitude);
        double latDiff = meterToLatitude(toNorth);
        return new LatLng(startLL.latitude + latDiff, startLL.longitude + lonDiff);
    }

    /**
     * East distance shrinks with cos(latitude): 709 m is about 0.00638° of longitude at the
     * equator and about 0.01276° at 60°.
     */
    private static double meterToLongitude(double meterToEast, double latitude) {
        double latArc = Math.toRadians(latitude);
        double radius = Math.cos(latArc) * EARTHRADIUS;
        double rad = meterToEast / radius;
        return Math.toDegrees(rad);
    }

    /**
     * For example, 709 / 6366198 ≈ 1.114e-4 rad, which is about 0.00638° of latitude.
     */
    private static double meterToLatitude(double meterToNorth) {
        double rad = meterToNorth / EARTHRADIUS;
        return Math.toDegrees(rad);
    }

    @Override
    public boolean onClusterClick(Cluster<FormPin> cluster) {
        if (getFragmentManager() != null) {
            MapDialogFragment myDialogFragment = new MapDialogFragment();
            myDialogFragment.setData(cluster);
            // Show  dialog
            myDialogFragment.show(getFragmentManager(),
                    "m_d_f");
        }
        return true;
    }

    @Override
    public boolean onClusterItemClick(FormPin formPin) {

        // Tapping the pin of the form that is already selected only moves the pager to its first
        // page outside full screen; any other pin is passed to the activity along with the
        // quick-mark flag.
        if (formPin.getForm().getId().equals(activity.boxViewModel.selectedFormID)) {
            if (!activity.boxViewModel.isFullScreen && activity.fragmentPager != null)
                activity.fragmentPager.setCurrentItem(0, true);

        } else {
            activity.onFormHeadClicked(formPin.getForm().getId(), activity.boxViewModel.isQuickMarked);
        }
        return true;
    }
}
