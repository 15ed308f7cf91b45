package com.zenrivo.easysquare.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.zenrivo.easysquare.EasysquareApplication;

import timber.log.Timber;

/**
 * Device location for the form: follows the device's location providers and hands the newest
 * fix to the listener.
 */
public class LocationController implements LocationListener {

    /**
     * Receives the location once it is known.
     */
    public interface LocationAware {
        void locationDetermined(Location location);
    }

    private final LocationManager locationManager =
            (LocationManager) EasysquareApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
    private LocationAware listener;
    private Location lastLocation;

    /**
     * Asks the GPS and network providers for updates; without the location permission nothing is
     * asked.
     */
    @SuppressLint("MissingPermission")
    public void startLocationUpdates() {
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    locationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                    Location known = locationManager.getLastKnownLocation(provider);
                    if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                        lastLocation = known;
                    }
                }
            } catch (SecurityException e) {
                Timber.w("No location permission for %s", provider);
            }
        }
    }

    /**
     * The listener gets the last known location at once, if there is one, and each later fix.
     */
    public void getCurrentLocation(LocationAware listener) {
        this.listener = listener;
        if (lastLocation != null) {
            listener.locationDetermined(lastLocation);
        }
    }

    public void removeListener() {
        listener = null;
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (listener != null) {
            listener.locationDetermined(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
