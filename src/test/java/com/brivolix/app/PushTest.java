/*
 * Checks push behavior through JSON bridge calls on a started MainAct. Push on/off, alias and
 * device-token replies must match the app's own state. A notification click must start MainAct and
 * hand the message extras to the page once it finishes loading. A debug build must run the
 * SQLiteStudio database browser until the app terminates. Robolectric gives each test a new app,
 * so no push state carries from one test to the next.
 */
package com.brivolix.app;

import android.content.Intent;

import com.brivolix.app.act.main.MainAct;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;

import pl.com.salsoft.sqlitestudioremote.SQLiteStudioService;

import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Push settings and a notification click (the test plays the push service); the debug database browser
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void pushSettingsAnswerWhatTheServiceConfirmed() throws Exception {
        MainAct act = startMain();
        String status = "{\"operation\":\"doGetUmengPushStatus\"}";
        // Disable, read the status, then enable and read again, so each status read follows the
        // setting just made, in both directions.
        call(act, "{\"operation\":\"doSetUmengPushDisabled\"}");
        assertFalse(call(act, status).getBooleanValue("isPushEnabled"));
        call(act, "{\"operation\":\"doSetUmengPushEnabled\"}");
        assertTrue(call(act, status).getBooleanValue("isPushEnabled"));
        // The alias request is left without its closing brace so the two lines below can finish it
        // with and without aliasType; only the one carrying aliasType gets res_code 1.
        String alias = "{\"operation\":\"doSetUmengPushAlias\",\"alias\":\"u1\"";
        assertEquals(1, call(act, alias + ",\"aliasType\":\"uid\"}").getIntValue("res_code"));
        assertEquals(0, call(act, alias + "}").getIntValue("res_code"));
        // The token the page receives must be non-empty and equal to the one the app itself holds.
        String token = call(act, "{\"operation\":\"doGetUmengPushDeviceToken\"}").getString("deviceToken");
        assertFalse(token.isEmpty());
        assertEquals(app().umengGetDeviceToken(), token);
    }

    @Test
    public void notificationClickOpensMainActAndPageGetsParams() {
        UMessage msg = new UMessage();
        // The apostrophe in the value tests how the extras are quoted on their way into the page
        // script.
        msg.extra = Collections.singletonMap("k", "v'");
        // launchApp is what a tap on the notification runs; the intent it starts is read from the
        // app's shadow and used to build MainAct.
        PushAgent.getInstance(app()).getNotificationClickHandler().launchApp(app(), msg);
        Intent main = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), main.getComponent().getClassName());
        MainAct act = Robolectric.buildActivity(MainAct.class, main).setup().get();
        // Robolectric's web view never finishes a page by itself, so the finish is called here;
        // the extras reach the page only then.
        web(act).getWebViewClient().onPageFinished(systemWebView(act), "file:///android_asset/web/index.html");
        // The extras JSON goes to JSON.parse as a double-quoted string, so its inner double quotes
        // are escaped as \" while the apostrophe stays as it is.
        assertTrue(web(act).getLastLoadedUrl().contains("onNotifyUmengPushClickEvent(window.JSON.parse(\"{\\\"k\\\":\\\"v'\\\"}\"))"));
    }

    /** The app as built with DEBUG true in its config asset. */
    public static class DebugApp extends MyApplication {
        /**
         * Only config text holding exactly "\"DEBUG\": false", with that spacing, is switched;
         * every other asset passes through unchanged.
         */
        @Override
        public String getAssetsFileContent(String location) throws Exception {
            return super.getAssetsFileContent(location).replace("\"DEBUG\": false", "\"DEBUG\": true");
        }
    }

    @Test
    @Config(application = DebugApp.class)
    public void debugModeStartsAndStopsDatabaseBrowser() {
        assertTrue(app().configEnableDebug());
        assertTrue(SQLiteStudioService.b().isRunning());
        // onTerminate is called directly to end the app, and it must stop the browser.
        app().onTerminate();
        assertFalse(SQLiteStudioService.b().isRunning());
    }
}
