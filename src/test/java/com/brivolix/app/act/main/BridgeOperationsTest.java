/*
 * Exercises the MainAct bridge operations that work on the device alone: client info and config,
 * key-value store and user flag, dial, SMS and browser intents, SQL, the web view's layer type and
 * the status bar, screen capture, audio record and play, and logout. Each request is a JSON object
 * built by call and sent through AppTestSupport.call. The reply's res_code is 1 on success and 0
 * when a required field is empty or missing. MainAct's private recorder and player are read by
 * reflection to check their states.
 */
package com.brivolix.app.act.main;

import android.Manifest;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.CookieManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brivolix.app.AppTestSupport;
import com.brivolix.app.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// Bridge operations that need no outside service
@RunWith(RobolectricTestRunner.class)
public class BridgeOperationsTest {
    /**
     * JUnit makes a new instance of this class for each test, so every test has its own app and a
     * freshly started MainAct.
     */
    private final MyApplication app = AppTestSupport.app();
    private final MainAct act = AppTestSupport.startMain();

    /**
     * Builds the request from alternating key and value arguments; e.g.
     * call("doGetClientKeyValue", "key", "n") sends {"operation":"doGetClientKeyValue","key":"n"}.
     * Values keep their type, so 7 goes as a number. An odd number of arguments makes kv[i + 1]
     * fail, and a non-String key fails the cast.
     */
    private JSONObject call(String op, Object... kv) throws Exception {
        JSONObject json = new JSONObject();
        json.put("operation", op);
        for (int i = 0; i < kv.length; i += 2) {
            json.put((String) kv[i], kv[i + 1]);
        }
        return AppTestSupport.call(act, json.toJSONString());
    }

    /**
     * getIntValue gives 0 when res_code is absent, so a reply without it counts as a failure.
     */
    private static int code(JSONObject res) {
        return res.getIntValue("res_code");
    }

    @Test
    public void clientInfoAndConfig() throws Exception {
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals(version, call("doGetClientInfo").getString("clientVersion"));
        // The host is changed after start, yet the config reply must still equal the app's map, so
        // the reply is built from the live map at call time.
        app.configGetInfo().put("HOST", "http://127.0.0.1:1");
        JSONObject config = call("doGetClientConfig").getJSONObject("clientConfig");
        assertEquals(JSON.toJSON(app.configGetInfo()), config);
    }

    @Test
    public void keyValueAndUserFlagComeBack() throws Exception {
        // Before any flag is set, the reply carries an empty string rather than leaving the field
        // out.
        assertEquals("", call("doGetUserFlag").getString("userFlag"));
        assertEquals(1, code(call("doSetClientKeyValue", "key", "n", "value", 7)));
        assertEquals(7, call("doGetClientKeyValue", "key", "n").getIntValue("value"));
        assertEquals(1, code(call("doSetUserFlag", "userFlag", "u1")));
        assertEquals("u1", call("doGetUserFlag").getString("userFlag"));
        // required fields
        assertEquals(0, code(call("doSetClientKeyValue", "key", "", "value", 1)));
        assertEquals(0, code(call("doSetClientKeyValue", "key", "m")));
        assertEquals(0, code(call("doGetClientKeyValue", "key", "")));
        assertEquals(0, code(call("doSetUserFlag", "userFlag", "")));
    }

    @Test
    public void phoneSmsAndBrowserStartTheirActivities() throws Exception {
        // ACTION_DIAL opens the dialer with the number filled in; the tel: data is checked below.
        assertEquals(1, code(call("doCallPhone", "phone", "10086")));
        Intent dial = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        assertEquals(1, code(call("doSendSms", "smsPhoneOptional", "10010", "smsContent", "hi")));
        Intent sms = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10010", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));
        assertEquals(1, code(call("doOpenBrowser", "webUrl", "http://127.0.0.1/x")));
        Intent view = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://127.0.0.1/x", view.getDataString());
        // Neither failing call (an empty phone, or an SMS without content) may start anything,
        // which the null next activity confirms.
        assertEquals(0, code(call("doCallPhone", "phone", "")));
        assertEquals(0, code(call("doSendSms", "smsPhoneOptional", "1")));
        assertNull(shadowOf(act).getNextStartedActivity());
    }

    @Test
    public void sqlOtherWritesRowsAndSqlSelectReadsThem() throws Exception {
        // a new machine: no data folder
        File dir = new File("/data/data/" + app.getPackageName());
        new File(dir, "sqldroid.db").delete();
        dir.delete();
        // With the database file and its folder removed above, this first statement can succeed
        // only if they are made again.
        assertEquals(1, code(call("doSqlOther", "sql", "drop table if exists t")));
        call("doSqlOther", "sql", "create table t (id integer, name text)");
        // Params bind to the ? placeholders in order, so the apostrophe in "a'" goes in as data.
        // sqlInfo is 1 for this one-row insert.
        assertEquals(1, call("doSqlOther", "sql", "insert into t values (?, ?)", "params", new Object[]{1, "a'"}).getIntValue("sqlInfo"));
        call("doSqlOther", "sql", "insert into t values (2, null)");
        JSONObject res = call("doSqlSelect", "sql", "select id, name from t where id > ? order by id", "params", new Object[]{0});
        assertEquals(1, code(res));
        // Row 2's null name is left out of its object, so the expected rows are
        // {"id":1,"name":"a'"} and {"id":2}.
        assertEquals(JSON.parse("[{\"id\":1,\"name\":\"a'\"},{\"id\":2}]"), res.getJSONArray("sqlInfo"));
        // doSqlSelect refuses a statement that is not a query: it answers 0, and the select below
        // still finds both rows.
        assertEquals(0, code(call("doSqlSelect", "sql", "delete from t")));
        assertEquals(2, call("doSqlSelect", "sql", "select * from t").getJSONArray("sqlInfo").size());
    }

    @Test
    public void hardwareLayerAndStatusBar() throws Exception {
        View web = AppTestSupport.x5(act);
        // false gives the web view the software layer, and true gives it the hardware layer.
        call("doOpenHardwareLayer", "openHardwareLayer", false);
        assertEquals(View.LAYER_TYPE_SOFTWARE, web.getLayerType());
        call("doOpenHardwareLayer", "openHardwareLayer", true);
        assertEquals(View.LAYER_TYPE_HARDWARE, web.getLayerType());

        View decor = act.getWindow().getDecorView();
        // statusBarDarkText true sets SYSTEM_UI_FLAG_LIGHT_STATUS_BAR; false clears it, while the
        // color change still applies.
        call("doSetStatusBarColor", "statusBarColor", Color.RED, "statusBarDarkText", true);
        assertEquals(Color.RED, act.getWindow().getStatusBarColor());
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        call("doSetStatusBarColor", "statusBarColor", Color.BLUE, "statusBarDarkText", false);
        assertEquals(Color.BLUE, act.getWindow().getStatusBarColor());
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test
    @Config(qualifiers = "w40dp-h60dp") // a small screen keeps the reply short
    public void captureScreenReturnsPngAndSavesWhenAsked() throws Exception {
        // A requested save is expected here: capture.jpg in the public Pictures folder.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "capture.jpg");
        JSONObject res = call("doCaptureScreen", "needSave", false);
        byte[] png = Base64.decode(res.getString("screenBase64Str"), Base64.DEFAULT);
        // A PNG file begins with one signature byte followed by the letters PNG, so bytes 1 to 3
        // read "PNG".
        assertEquals("PNG", new String(png, 1, 3, "ISO-8859-1"));
        assertTrue(!saved.exists());
        assertEquals(1, code(call("doCaptureScreen", "needSave", true)));
        assertTrue(saved.length() > 0);
        // needSave is required; without it the call answers 0.
        assertEquals(0, code(call("doCaptureScreen")));
    }

    @Test
    public void recordAsksPermissionsThenRecordsAndPlays() throws Exception {
        // Without permissions the call answers 0 and asks for them, with READ_EXTERNAL_STORAGE
        // first.
        assertEquals(0, code(call("doStartRecordAudio")));
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        assertEquals(1, code(call("doStartRecordAudio")));
        // The recorder is a private MainAct field read through field(); its shadow gives state,
        // format and output path.
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field("recorder"));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertEquals(MediaRecorder.OutputFormat.AMR_NB, recorder.getOutputFormat());
        // what the microphone would have written
        byte[] amr = "#!AMR\n123".getBytes("ISO-8859-1");
        // Stop must return exactly these bytes, so the file at the recorder's output path is
        // filled before the call.
        Files.write(new File(recorder.getOutputPath()).toPath(), amr);
        String amrBase64 = call("doStopRecordAudio").getString("amrBase64Str");
        assertArrayEquals(amr, Base64.decode(amrBase64, Base64.DEFAULT));
        // Stopping also releases the recorder.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());

        // This path is registered with ShadowMediaPlayer as a 1000 ms clip with no prepare delay,
        // so the player can prepare and start on it.
        String playPath = app.getExternalFilesDir(Environment.DIRECTORY_PODCASTS).getAbsolutePath() + "play.amr";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playPath), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Playing decodes the base64 into playPath, the file compared on the next line.
        assertEquals(1, code(call("doStartPlayAudio", "amrBase64Str", amrBase64)));
        assertArrayEquals(amr, Files.readAllBytes(new File(playPath).toPath()));
        MediaPlayer player = (MediaPlayer) field("player");
        assertTrue(player.isPlaying());
        // Stopping the player releases it, which its shadow shows as state END.
        assertEquals(1, code(call("doStopPlayAudio")));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // An empty amrBase64Str answers 0.
        assertEquals(0, code(call("doStartPlayAudio", "amrBase64Str", "")));

        // leaving the window while recording and playing releases both
        call("doStartRecordAudio");
        recorder = shadowOf((MediaRecorder) field("recorder"));
        call("doStartPlayAudio", "amrBase64Str", amrBase64);
        player = (MediaPlayer) field("player");
        // onDestroy is called directly while recording and playing are both active.
        act.onDestroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void logoutClearsCookiesAndReloadsPage() throws Exception {
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "sid=1");
        assertEquals("sid=1", CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        String page = AppTestSupport.web(act).getLastLoadedUrl();
        // Loading about:blank first means the check below passes only if logout loads the page
        // again.
        AppTestSupport.systemWebView(act).loadUrl("about:blank");
        assertEquals(1, code(call("doUserLogout")));
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"));
        // Logout must load the page shown before about:blank, not simply reload the last URL.
        assertEquals(page, AppTestSupport.web(act).getLastLoadedUrl());
    }

    /**
     * Reads a private MainAct field by name; if the field is renamed, getDeclaredField throws
     * NoSuchFieldException.
     */
    private Object field(String name) throws Exception {
        Field f = MainAct.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(act);
    }
}
