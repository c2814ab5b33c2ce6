// Stand-in for the Baidu location SDK's client (no registry serves that SDK and Baidu's location
// servers are not here). Start hands the device's own last known location (Android's
// LocationManager) to the listener, then each later one at the option's scan span; stop ends that.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

public class LocationClient {
    private final LocationManager locationManager;
    private LocationClientOption option = new LocationClientOption();
    private b_2 listener = null;
    private boolean started = false;

    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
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
    };

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // registers the listener
    public void b(b_2 listener) {
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    // start
    public void b() {
        if (started) {
            return;
        }
        started = true;
        try {
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            deliver(last);
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    Math.max(option.scanSpan, 0), 0, updates, Looper.getMainLooper());
        } catch (SecurityException noPermission) {
            started = false;
        }
    }

    // stop
    public void c() {
        if (started) {
            locationManager.removeUpdates(updates);
            started = false;
        }
    }

    private void deliver(Location location) {
        if (location != null && listener != null) {
            listener.a(new BDLocation(location, option.coorType));
        }
    }
}
