/*
 * Checks and requests location permission; the answer reaches the activity's
 * onRequestPermissionsResult with code 101, which differs from 100 in MyActivityProtocol and 1 in
 * ScanAct.
 */
package com.brivolix.app.util.location.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * 定位权限检查与申请
 */
public class LocationPermission {
    public static final int REQUEST_CODE = 101;

    // 精确或粗略定位任一已授权即可
    public static boolean isGranted(Activity activity) {
        return activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void request(Activity activity) {
        // Both permissions are asked for together so the user may grant either one, and isGranted
        // accepts either.
        activity.requestPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE);
    }
}
