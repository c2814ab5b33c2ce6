/*
 * Drives MainAct through AppTestSupport to check where the main page loads from and what happens
 * around a load. Page events are fed straight into the WebViewClient, and the loading dialog, the
 * load-fail tip and the injected bridge script are then read back. Config and shared-preference
 * entries are set before startMain, because the page address and window settings are read when the
 * activity starts.
 */
package com.brivolix.app.act.main;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.brivolix.app.AppTestSupport;
import com.brivolix.app.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The main page that the config names, its loading dialog, load-fail tip and window settings
@RunWith(RobolectricTestRunner.class)
public class MainPageTest {
    /**
     * Expected address when no downloaded bundle is recorded in preferences and web_source is not
     * remote.
     */
    private static final String LOCAL = "file:///android_asset/web/index.html";

    @Test
    public void loadsLocalPageThenShowsLoadFailTipWhoseImageReloads() {
        MainAct act = AppTestSupport.startMain();
        ShadowWebView web = AppTestSupport.web(act);
        // The default start loads the packaged asset page.
        assertEquals(LOCAL, web.getLastLoadedUrl());

        android.webkit.WebViewClient engine = web.getWebViewClient();
        android.webkit.WebView view = AppTestSupport.systemWebView(act);
        // Page start must raise the loading dialog, whose text view carries the loading message
        // checked next.
        engine.onPageStarted(view, LOCAL, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(act.getResourceId("id", "id_tv_loadingmsg"));
        assertEquals("正在获取信息", message.getText().toString());

        // An error reported before onPageFinished is what makes the finish show the fail tip
        // instead of hiding it.
        engine.onReceivedError(view, -2, "net error", LOCAL);
        // Finishing closes the loading dialog in both cases; here it also reveals the fail layout
        // and its image.
        engine.onPageFinished(view, LOCAL);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View image = act.findViewById(act.getResourceId("id", "tipImage"));
        assertEquals(View.VISIBLE, act.findViewById(act.getResourceId("id", "webViewLoadFail")).getVisibility());
        assertEquals(View.VISIBLE, image.getVisibility());

        // Counts are compared relative to the count before the click, so earlier reloads during
        // startup do not matter.
        int reloads = web.getReloadInvocations();
        image.performClick();
        assertEquals(reloads + 1, web.getReloadInvocations());
    }

    @Test
    public void finishedPageHidesTipAndGetsTheBridge() {
        MainAct act = AppTestSupport.startMain();
        // A finish with no prior error leaves the fail tip gone and evaluates the script that
        // defines the zybapp bridge object.
        AppTestSupport.web(act).getWebViewClient().onPageFinished(AppTestSupport.systemWebView(act), LOCAL);
        assertEquals(View.GONE, act.findViewById(act.getResourceId("id", "webViewLoadFail")).getVisibility());
        assertTrue(AppTestSupport.web(act).getLastEvaluatedJavascript().contains("window[\"zybapp\"]=make("));
        // a file page reads no other file or origin
        assertFalse(AppTestSupport.systemWebView(act).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(AppTestSupport.systemWebView(act).getSettings().getAllowUniversalAccessFromFileURLs());
    }

    @Test
    public void localPagePrefersDownloadedBundleThenLastBundle() {
        // The map replaces the preferences wholesale, so the second call still carries the
        // last-bundle entry alongside the new one.
        MyApplication app = AppTestSupport.app();
        Map<String, Object> prefs = new HashMap<>();
        prefs.put("web_local_bundle_last", "/data/last");
        app.sharedPreferencesSetMap(prefs);
        assertEquals("file:///data/last/web/index.html", AppTestSupport.web(AppTestSupport.startMain()).getLastLoadedUrl());

        prefs.put("web_local_bundle", "/data/new");
        app.sharedPreferencesSetMap(prefs);
        assertEquals("file:///data/new/web/index.html", AppTestSupport.web(AppTestSupport.startMain()).getLastLoadedUrl());
    }

    @Test
    public void remoteSourceGetsHostInFront() {
        MyApplication app = AppTestSupport.app();
        // A remote source prefixes the configured host to the same relative page path instead of a
        // file URL.
        app.configGetInfo().put("web_source", "remote");
        assertEquals(app.configGetHost() + "/web/index.html",
                AppTestSupport.web(AppTestSupport.startMain()).getLastLoadedUrl());
    }

    @Test
    public void landscapeAndFullscreenSettings() {
        MyApplication app = AppTestSupport.app();
        // Both window settings are taken from config at start, so they must be in place before
        // startMain.
        app.configGetInfo().put("main_window_direction", "landscape");
        app.configGetInfo().put("main_window_fullscreen", true);
        MainAct act = AppTestSupport.startMain();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, act.getRequestedOrientation());
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    }
}
