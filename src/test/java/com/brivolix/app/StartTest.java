/*
 * Covers the start of the app. The application object from the manifest must load its config and
 * set up its crash handler, SQL proxy, weixin API and push token. WelcomeAct must then start
 * MainAct and finish once its splash time has passed.
 */
package com.brivolix.app;

import android.content.Intent;
import android.os.Looper;

import com.brivolix.app.act.main.MainAct;
import com.brivolix.app.act.welcome.WelcomeAct;
import com.brivolix.app.util.crash.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// The app's start, from the manifest's MyApplication through the splash to MainAct
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void applicationLoadsConfigAndInstallsHelpers() {
        MyApplication app = AppTestSupport.app();
        // MyApplication.me() must return the same object Robolectric created from the manifest.
        assertSame(app, MyApplication.me());
        assertEquals("local", app.configGetInfo().get("web_source"));
        assertTrue(app.configGetHost().startsWith("http://"));
        // The crash handler must be installed as the default handler for uncaught exceptions on
        // every thread.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        assertNotNull(app.sqlProxyGet());
        assertNotNull(app.weixinGetApi());
        assertTrue(app.umengGetDeviceToken().length() > 0);
    }

    @Test
    public void splashFadesInThenHandsOnToMainAct() {
        WelcomeAct welcome = AppTestSupport.start(WelcomeAct.class);
        assertTrue(!welcome.isFinishing());
        // 1600 ms of main-looper time is enough for the splash to end; before that, the welcome
        // screen must not be finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
