package com.brivolix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.brivolix.app.act.main.MainAct;
import com.brivolix.app.act.welcome.WelcomeAct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in its host, as README shows: the real MyApplication from the manifest, the
 * launcher WelcomeAct, its splash to its end, then MainAct. Prints what is shown and writes
 * target/start-welcome.png and target/start-main.png. Not part of the normal test run (it asserts nothing):
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        ActivityController<WelcomeAct> welcome = Robolectric.buildActivity(WelcomeAct.class).setup();
        System.out.println("shown: " + welcome.get().getClass().getSimpleName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        picture(welcome.get(), "start-welcome.png");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        android.content.Intent next = shadowOf(welcome.get()).getNextStartedActivity();
        ActivityController<MainAct> main = Robolectric.buildActivity(MainAct.class, next).setup();
        MainAct act = main.get();
        com.tencent.smtt.sdk.WebView x5 = act.findViewById(act.getResourceId("id", "webView"));
        ShadowWebView web = shadowOf((android.webkit.WebView) x5.getView());
        System.out.println("shown: " + act.getClass().getSimpleName());
        System.out.println("url: " + web.getLastLoadedUrl());
        // the engine's page-finished call, which the host does not make
        web.getWebViewClient().onPageFinished((android.webkit.WebView) x5.getView(), web.getLastLoadedUrl());
        picture(act, "start-main.png");
    }

    private static void picture(Activity act, String name) throws Exception {
        View root = act.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File png = new File(System.getProperty("user.dir"), "target/" + name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
    }
}
