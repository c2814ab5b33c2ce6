// Stand-in for the Baidu location SDK's client options (no registry serves that SDK). It keeps the
// coordinate type and the scan span that LocationClient uses; the location mode and the boolean
// switches of the real SDK have no part in this stand-in and are accepted as they come.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    String coorType = "gcj02";
    int scanSpan = 0;

    public void setLocationMode(LocationMode mode) {
    }

    // coordinate type
    public void a(String coorType) {
        this.coorType = coorType;
    }

    // scan span in milliseconds
    public void a(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    public void a(boolean on) {
    }

    public void b(boolean on) {
    }

    public void c(boolean on) {
    }

    public void d(boolean on) {
    }

    public void e(boolean on) {
    }

    public void f(boolean on) {
    }

    public void g(boolean on) {
    }

    public void h(boolean on) {
    }
}
