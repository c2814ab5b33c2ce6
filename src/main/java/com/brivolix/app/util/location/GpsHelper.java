/*
 * Keeps one process-wide helper for GPS. It reports whether the GPS provider is on, sends the user
 * to the system location settings, and registers at most one LocationForwarder at a time so
 * updates arrive on the main thread.
 */
package com.brivolix.app.util.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

/**
 * GPS定位: 每个应用一个实例, 位置和状态变化经LocationForwarder转给LocationCallback
 */
public class GpsHelper {
    private static final long MIN_TIME_MS = 1000;

    private static GpsHelper instance = null;

    private final Context context;
    private final LocationManager locationManager;
    private LocationForwarder forwarder = null;

    private GpsHelper(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static synchronized GpsHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no Activity; the context of
            // the first caller is the one used.
            instance = new GpsHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isGpsOpen() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    // 应用不能自行打开GPS, 打开系统定位设置由用户开启
    public void openGps() {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Needed because the settings screen is started from the application context, not from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 已有定位权限时开始接收GPS更新, 之前的监听先移除
    public void requestUpdates(LocationCallback callback) {
        // Removing first keeps a single registered forwarder; without fine location permission the
        // method returns with nothing registered, and the callback never runs.
        removeUpdates();
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        forwarder = new LocationForwarder(callback);
        // Updates come at most about once a second, with no distance threshold.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_MS, 0, forwarder, Looper.getMainLooper());
    }

    public void removeUpdates() {
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
            forwarder = null;
        }
    }
}
