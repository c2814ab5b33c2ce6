/*
 * Checks MainAct's device operations through the bridge. These cover picking a picture from the
 * camera or the album with an optional crop, accelerometer events while enabled, vibration, GPS
 * status and fixes, Baidu location from the last known fix, and the event codes of
 * LocationForwarder. Later answers reach the page in two ways: picture replies through lastReply,
 * and sensor and location events as page calls visible in the web view's last loaded URL. Statics
 * holding one app's objects are reset before each test so that every new app builds its own.
 */
package com.brivolix.app.act.main;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.util.location.GpsHelper;
import com.brivolix.app.util.location.LocationCallback;
import com.brivolix.app.util.location.LocationForwarder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static android.app.Activity.RESULT_OK;
import static android.location.LocationManager.GPS_PROVIDER;
import static android.location.LocationProvider.*;
import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Picture, accelerometer, vibration, GPS and Baidu location through the bridge
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Before
    public void forgetLastApp() throws Exception {
        // statics made for one process's app, while each test here is a new app with new paths
        Field f = GpsHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        // Clearing the singleton makes the next GpsHelper come from this test's app.
        f.set(null, null);
        // FileProvider caches its path setup per authority in this static map; clearing it makes
        // content URIs resolve against the current app's folders.
        f = FileProvider.class.getDeclaredField("sCache");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
    }

    /**
     * Wraps the text after "operation": into a request; e.g. op(act,
     * "\"doPhoneVibrate\",\"timeMills\":300") sends
     * {"operation":"doPhoneVibrate","timeMills":300}.
     */
    private static JSONObject op(MainAct act, String args) throws Exception {
        return call(act, "{\"operation\":" + args + "}");
    }

    private static String url(MainAct act) {
        return web(act).getLastLoadedUrl();
    }

    // checks the choice dialog's items, clicks item i, returns the started intent
    private static Intent choose(MainAct act, int i) {
        // The latest dialog must list the camera item first and the album item second; clicking
        // position i then starts that source's activity.
        ListView list = ShadowDialog.getLatestDialog().findViewById(act.getResourceId("id", "repayment_list"));
        ListAdapter a = list.getAdapter();
        assertEquals("拍照上传", ((TextView) a.getView(0, null, list)).getText().toString());
        assertEquals("从本地相册选择", ((TextView) a.getView(1, null, list)).getText().toString());
        list.performItemClick(null, i, i);
        return shadowOf(act).getNextStartedActivity();
    }

    /**
     * Decodes the picture reply and checks only its width, which is enough to tell which bitmap
     * was sent.
     */
    private static void assertPicture(JSONObject res, int width) {
        byte[] png = Base64.decode(res.getString("pictureBase64Str"), Base64.DEFAULT);
        assertEquals(width, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void cameraPictureIsCroppedThenSent() throws Exception {
        MainAct act = startMain();
        // With needCrop, the call itself returns null; the answer comes later, after the picture
        // activities return.
        assertNull(op(act, "\"doGetPicture\",\"needCrop\":true"));
        Intent cam = choose(act, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://" + act.getPackageName(), out.toString().substring(0, 10 + act.getPackageName().length()));
        // The camera returns no data; the picture sits at the output URI, which the crop request
        // then receives as its data.
        shadowOf(act).receiveResult(cam, RESULT_OK, null);
        Intent crop = shadowOf(act).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(out, crop.getData());
        // No reply yet: the page is answered only after the crop.
        assertNull(lastReply(act));
        Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        // The crop returns its bitmap in the "data" extra; a width of 30 in the reply shows that
        // this bitmap was sent.
        shadowOf(act).receiveResult(crop, RESULT_OK, new Intent().putExtra("data", cropped));
        assertPicture(lastReply(act), 30);
        // Without needCrop, the call answers 0.
        assertEquals(0, op(act, "\"doGetPicture\"").getIntValue("res_code"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumPictureIsReadWithoutCrop() throws Exception {
        MainAct act = startMain();
        op(act, "\"doGetPicture\",\"needCrop\":false");
        Intent pick = choose(act, 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked file is a 60 by 40 PNG, so a width of 60 in the reply shows the file was read
        // without cropping.
        File file = new File(Environment.getExternalStorageDirectory(), "p.png");
        try (FileOutputStream o = new FileOutputStream(file)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(act).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // With needCrop false, no crop activity follows the pick.
        assertNull(shadowOf(act).getNextStartedActivity());
        assertPicture(lastReply(act), 60);
    }

    @Test
    public void accelerometerEventsWhileEnabledAndVibration() throws Exception {
        // A fake accelerometer is added to the shadow SensorManager before MainAct starts, so
        // MainAct can find it.
        SensorManager sm = app().getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sm).addSensor(acc);
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().pause().resume().get(); // as under a dialog
        op(act, "\"doSetAccelerometerSensor\",\"sensorAccelerometerEnabled\":true");
        // While enabled, the values 1, 2, 3 reach the page as
        // onNotifyAccelerometerEvent(1.0,2.0,3.0).
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{1, 2, 3}).build());
        assertTrue(url(act).contains("onNotifyAccelerometerEvent(1.0,2.0,3.0)"));
        op(act, "\"doSetAccelerometerSensor\",\"sensorAccelerometerEnabled\":false");
        // After disabling, the 4, 5, 6 event must not reach the page, so the last URL still
        // carries the first values.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{4, 5, 6}).build());
        assertTrue(url(act).contains("(1.0,2.0,3.0)"));

        assertEquals(1, op(act, "\"doPhoneVibrate\",\"timeMills\":300").getIntValue("res_code"));
        // The vibrator shadow records the requested 300 ms; without timeMills the call answers 0.
        assertEquals(300, shadowOf(app().getSystemService(Vibrator.class)).getMilliseconds());
        assertEquals(0, op(act, "\"doPhoneVibrate\"").getIntValue("res_code"));
    }

    @Test
    public void gpsLocationAndStatusReachPage() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = app().getSystemService(LocationManager.class);
        // GPS starts out disabled, so enabling GPS location opens the location source settings
        // from the app context.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
        MainAct act = Robolectric.buildActivity(MainAct.class).setup().pause().resume().get();
        op(act, "\"doSetGpsLocation\",\"gpsLocationEnabled\":true");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());
        assertFalse(op(act, "\"doGetGpsSensorStatus\"").getBooleanValue("gpsSensorStatus"));
        // doGetGpsSensorStatus reflects the provider's enabled state at the time of the call.
        shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
        assertTrue(op(act, "\"doGetGpsSensorStatus\"").getBooleanValue("gpsSensorStatus"));

        Location loc = new Location(GPS_PROVIDER);
        loc.setLatitude(31.5);
        shadowOf(lm).simulateLocation(loc);
        idle();
        assertTrue(url(act), url(act).contains("onNotifyGpsLocationEvent") && url(act).contains("31.5"));
        // This is the listener MainAct registered for GPS; it maps AVAILABLE to 'normal' and
        // OUT_OF_SERVICE to 'invalid'.
        LocationListener l = shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).get(0);
        l.onStatusChanged(GPS_PROVIDER, AVAILABLE, null);
        assertTrue(url(act).contains("onNotifyGpsStatusEvent('normal')"));
        l.onStatusChanged(GPS_PROVIDER, OUT_OF_SERVICE, null);
        assertTrue(url(act).contains("onNotifyGpsStatusEvent('invalid')"));
    }

    @Test
    public void forwarderEventCodes() {
        List<Object> got = new ArrayList<>();
        // Records each callback in order: provider event codes as numbers, statuses as "s" plus
        // the status, and locations as themselves.
        LocationForwarder f = new LocationForwarder(new LocationCallback() {
            public void onProviderEvent(int event) { got.add(event); }
            public void onLocationUpdate(Location location) { got.add(location); }
            public void onStatusUpdate(String p, int status, Bundle b) { got.add("s" + status); }
        });
        Location loc = new Location(GPS_PROVIDER);
        f.onProviderEnabled(GPS_PROVIDER);
        f.onProviderDisabled(GPS_PROVIDER);
        for (int s : new int[]{OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE, AVAILABLE, 7}) {
            f.onStatusChanged(GPS_PROVIDER, s, null);
        }
        f.onLocationChanged((Location) null);
        f.onLocationChanged(loc);
        // Enabled gives 0 and disabled gives 1. Each status is passed on first, followed by event
        // code 2, 3 or 4 for OUT_OF_SERVICE, TEMPORARILY_UNAVAILABLE and AVAILABLE. The unknown
        // status 7 gets no event code. The null location is dropped, and only loc is passed on.
        assertEquals(Arrays.asList(0, 1, "s0", 2, "s1", 3, "s2", 4, "s7", loc), got);
    }

    @Test
    public void baiduLocationAsksPermissionAndSendsLastKnownLocation() throws Exception {
        LocationManager lm = app().getSystemService(LocationManager.class);
        Location loc = new Location(GPS_PROVIDER);
        loc.setLatitude(22.5);
        shadowOf(lm).setLastKnownLocation(GPS_PROVIDER, loc);
        MainAct act = startMain();
        // An empty coorType answers 0.
        assertEquals(0, op(act, "\"doSetBaiduLocation\",\"baiduLocationEnabled\":true,\"coorType\":\"\"").getIntValue("res_code"));
        // With coorType bd09ll, the call asks for ACCESS_FINE_LOCATION and sends the GPS last
        // known fix (latitude 22.5) with the coorType in the payload.
        op(act, "\"doSetBaiduLocation\",\"baiduLocationEnabled\":true,\"coorType\":\"bd09ll\"");
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(url(act), url(act).contains("onNotifyBaiduLocationEvent") && url(act).contains("\"coorType\":\"bd09ll\"") && url(act).contains("22.5"));
        // After disabling, a new fix at 40.25 must not reach the page.
        op(act, "\"doSetBaiduLocation\",\"baiduLocationEnabled\":false");
        loc.setLatitude(40.25);
        shadowOf(lm).simulateLocation(loc);
        idle();
        assertFalse(url(act).contains("40.25"));
    }
}
