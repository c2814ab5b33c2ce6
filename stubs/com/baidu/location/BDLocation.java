// Stand-in for the Baidu location SDK's location (no registry serves that SDK): the device's own
// location, labelled with the coordinate type the app asked for.
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final long time;
    private final String provider;
    private final String coorType;

    public BDLocation(Location location, String coorType) {
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.radius = location.getAccuracy();
        this.time = location.getTime();
        this.provider = location.getProvider();
        this.coorType = coorType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public long getTime() {
        return time;
    }

    public String getProvider() {
        return provider;
    }

    public String getCoorType() {
        return coorType;
    }
}
