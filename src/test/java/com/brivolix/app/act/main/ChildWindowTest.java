/*
 * Covers MainChildAct, the activity that shows one web URL under a title bar. The tests check how
 * doOpenWebview starts it with its extras and which title the bar shows. They also check how the
 * left button, the right button and the back key go back in history or finish.
 */
package com.brivolix.app.act.main;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// The child window opened by a page, its title bar, back and close
@RunWith(RobolectricTestRunner.class)
public class ChildWindowTest {
    private static final String URL = "http://127.0.0.1/child.html";

    /**
     * Builds a child that loads URL; with a null title, the page's own title is used.
     */
    private static MainChildAct child(String title) {
        Intent i = new Intent(app(), MainChildAct.class).putExtra("web_url", URL).putExtra("title", title);
        return Robolectric.buildActivity(MainChildAct.class, i).setup().get();
    }

    private static String title(MainChildAct c) {
        // Returns the title bar's text, found by resource name.
        return ((TextView) c.findViewById(c.getResourceId("id", "actionbar_name"))).getText().toString();
    }

    private static void click(MainChildAct c, String id) {
        c.findViewById(c.getResourceId("id", id)).performClick();
    }

    private static void back(MainChildAct c) {
        // The back key goes to onKeyDown directly, without dispatching through the window.
        c.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void openWebviewStartsChildShowingItsTitle() throws Exception {
        MainAct main = startMain();
        // webUrl, webParams and title go into the started intent as web_url, web_params and title.
        assertEquals(1, call(main, "{\"operation\":\"doOpenWebview\",\"webUrl\":\"" + URL
                + "\",\"webParams\":\"a=1\",\"title\":\"子页\"}").getIntValue("res_code"));
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MainChildAct.class.getName(), i.getComponent().getClassName());
        assertEquals(URL, i.getStringExtra("web_url"));
        assertEquals("a=1", i.getStringExtra("web_params"));
        MainChildAct c = Robolectric.buildActivity(MainChildAct.class, i).setup().get();
        assertEquals("子页", title(c));
        // a given title is kept over the page's
        web(c).getWebChromeClient().onReceivedTitle(systemWebView(c), "页");
        assertEquals("子页", title(c));
    }

    @Test
    public void pageTitleFillsTitleBarWhenNoneGiven() {
        MainChildAct c = child(null);
        assertEquals(URL, web(c).getLastLoadedUrl());
        web(c).getWebChromeClient().onReceivedTitle(systemWebView(c), "页面标题");
        assertEquals("页面标题", title(c));
    }

    @Test
    public void backButtonAndKeyGoBackElseFinish() {
        MainChildAct c = child("t");
        ShadowWebView web = web(c);
        // With history present, the left button and the back key both go back, giving 2 goBack
        // calls and no finish.
        web.setCanGoBack(true);
        click(c, "actionbar_btn_left");
        back(c);
        assertEquals(2, web.getGoBackInvocations());
        assertFalse(c.isFinishing());
        web.setCanGoBack(false);
        // Once no history is left, back finishes the child.
        back(c);
        assertTrue(c.isFinishing());

        c = child("t");
        // On a new child with no history, the left button finishes at once.
        click(c, "actionbar_btn_left");
        assertTrue(c.isFinishing());

        c = child("t");
        // The right button closes the child even when history exists.
        web(c).setCanGoBack(true);
        click(c, "actionbar_btn_right");
        assertTrue(c.isFinishing());
    }
}
