/*
 * Robolectric tests of MyApplication's device, screen, storage, MD5, asset, preference and base64
 * file helpers, each checked against values that Robolectric or the test itself sets up.
 */
package com.brivolix.app;

import android.content.res.Resources;
import android.os.*;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.*;
import static org.junit.Assert.*;

// Device, storage, md5, assets and preference helpers (network: HttpSendTest)
@RunWith(RobolectricTestRunner.class)
public class DeviceHelpersTest {
    private final MyApplication app = AppTestSupport.app();

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void deviceScreenStorageMd5Assets() throws Exception {
        // a device reads this System key from Secure; Robolectric does not
        Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        // Expected format: model, then manufacturer and product in brackets, then the release,
        // then the ANDROID_ID value stored above.
        assertEquals(Build.MODEL + " [" + Build.MANUFACTURER + " " + Build.PRODUCT + "] OS Version "
                + Build.VERSION.RELEASE + " DeviceID dev42", app.getDeviceInfo());
        // xhdpi is 2x density, so 360 by 640 dp gives 720 by 1280 pixels.
        assertEquals(720, app.getScreenWidth(app));
        assertEquals(1280, app.getScreenHeight(app));
        // The expected status bar height is the platform's status_bar_height dimension, read
        // through the app's resources.
        int id = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(app.getResources().getDimensionPixelSize(id), app.getStatusHeight(app));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(app.externalStorageExist());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(app.externalStorageExist());
        // Mounted storage still yields no SD card paths under Robolectric.
        assertTrue(app.externalStorageGetSdCardPaths().isEmpty());

        // Checks that getMd5 gives its digest as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", app.getMd5("abc"));
        String config = app.getAssetsFileContent("config.json");
        assertTrue(config.contains("\"crash_report_url\""));
        assertEquals(config, app.getAssetsFileContent("file:///android_asset/config.json"));
    }

    @Test
    public void preferencesMapKeepsEachTypeAndBase64FileRoundTrip() throws Exception {
        // Cleared first so entries left by other tests cannot affect the map comparison.
        app.sharedPreferencesGet().edit().clear().commit();
        Map<String, Object> in = new HashMap<>(Map.of("s", "text", "b", true, "i", 3, "l", 4L, "f", 1.5f,
                "set", Set.of("x", "y"), "d", 2.5));
        app.sharedPreferencesSetMap(in);
        in.put("d", "2.5"); // other types are kept as text
        assertEquals(in, new HashMap<>(app.sharedPreferencesGetMap()));

        // 300 bytes cover every byte value, 0 to 255, then 0 to 43 again as the cast wraps.
        byte[] bytes = new byte[300];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) i;
        File src = new File(app.getCacheDir(), "src.bin");
        Files.write(src.toPath(), bytes);
        // The new directory does not exist yet, so the round trip also covers creating it.
        File out = new File(app.getCacheDir(), "new/out.bin");
        app.base64ConvertToFile(out.getPath(), app.base64ConvertFromFile(src.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(out.toPath()));
    }
}
