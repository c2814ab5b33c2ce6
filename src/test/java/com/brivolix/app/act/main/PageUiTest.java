/*
 * Exercises MainAct's user-facing behaviour by calling its key handler and the WebView's chrome
 * client, download listener and chooser callbacks directly. Dialog answers are given by clicking
 * the latest AlertDialog's buttons and then idling the main looper. Results that leave the
 * activity (file chooser, permission request, opened file) are read from Robolectric's activity
 * shadow, and answers come back through receiveResult. The download tests depend on whether
 * storage permissions were granted before startMain.
 */
package com.brivolix.app.act.main;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.*;
import static android.app.Activity.*;
import static android.app.DownloadManager.*;
import static android.content.DialogInterface.*;
import static android.webkit.WebChromeClient.FileChooserParams.*;
import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// MainAct's back key, page dialogs, file upload, download, fullscreen video
@RunWith(RobolectricTestRunner.class)
public class PageUiTest {
    /**
     * Download and page address passed to the listeners; nothing is fetched from it.
     */
    private static final String URL = "http://127.0.0.1/f/report.pdf";

    /**
     * Sends only the key-down event, which is all the back handling under test reacts to.
     */
    private static void back(MainAct act) {
        act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * Idling after the click lets the dialog's listener run before the test reads the JsResult.
     */
    private static void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Minimal chooser parameters in which only the mode differs between calls; the single empty
     * accept type stands for any type.
     */
    private static WebChromeClient.FileChooserParams input(int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[] {""}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void backKeyGoesBackThenAsksTwiceBeforeLeaving() {
        MainAct act = startMain();
        web(act).setCanGoBack(true);
        back(act);
        assertEquals(1, web(act).getGoBackInvocations());
        web(act).setCanGoBack(false);
        back(act);
        assertEquals("再按一次退出应用..", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        back(act);
        assertTrue(act.isFinishing());
    }

    @Test
    public void backKeyReloadsWhenConfigAsks() {
        app().configGetInfo().put("refresh_on_backkey", true);
        MainAct act = startMain();
        int reloads = web(act).getReloadInvocations();
        back(act);
        back(act);
        assertEquals(reloads + 2, web(act).getReloadInvocations());
        assertFalse(act.isFinishing());
    }

    @Test
    public void pageDialogsReturnTheUsersAnswer() {
        MainAct act = startMain();
        WebChromeClient chrome = web(act).getWebChromeClient();
        android.webkit.WebView view = systemWebView(act);
        // Results built with no-op receivers keep their confirm or cancel state, which the
        // assertions read back.
        JsResult alert = new JsResult(r -> {}), yes = new JsResult(r -> {}), no = new JsResult(r -> {});
        JsPromptResult typed = new JsPromptResult(r -> {});

        // The alert is reported as handled and its result confirmed as soon as the dialog is
        // shown, without any button press.
        assertTrue(chrome.onJsAlert(view, URL, "提醒", alert));
        assertEquals("提醒", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(alert.getResult());

        chrome.onJsConfirm(view, URL, "确认?", yes);
        press(BUTTON_POSITIVE);
        assertTrue(yes.getResult());
        chrome.onJsConfirm(view, URL, "确认?", no);
        // The neutral button cancels the confirm rather than answering false.
        press(BUTTON_NEUTRAL);
        assertTrue(shadowOf(no).wasCancelled());

        // The prompt's edit text starts with the page's default value, and positive returns
        // whatever text it holds then.
        chrome.onJsPrompt(view, URL, "名字?", "默认", typed);
        EditText et = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        assertEquals("默认", et.getText().toString());
        et.setText("张三");
        press(BUTTON_POSITIVE);
        assertEquals("张三", typed.getStringResult());
    }

    @Test
    public void fileChooserHandsBackOneOrManyFilesAndNullOnCancel() {
        MainAct act = startMain();
        WebChromeClient chrome = web(act).getWebChromeClient();
        List<Uri[]> got = new ArrayList<>();
        Uri a = Uri.parse("content://media/1"), b = Uri.parse("content://media/2");

        // Single mode answers with the Intent's data Uri, wrapped in a one-element array.
        assertTrue(chrome.onShowFileChooser(systemWebView(act), got::add, input(MODE_OPEN)));
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        shadowOf(act).receiveResult(chooser, RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[] {a}, got.get(0));

        chrome.onShowFileChooser(systemWebView(act), got::add, input(MODE_OPEN_MULTIPLE));
        chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        // For multiple mode the chooser wraps a pick Intent that asks for several items.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks arrive as ClipData, and each item's Uri goes into the array in order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent many = new Intent();
        many.setClipData(clip);
        shadowOf(act).receiveResult(chooser, RESULT_OK, many);
        assertArrayEquals(new Uri[] {a, b}, got.get(1));

        chrome.onShowFileChooser(systemWebView(act), got::add, input(MODE_OPEN));
        // A cancelled chooser still calls the callback, with null, so the page's input is
        // released.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivityForResult().intent, RESULT_CANCELED, null);
        assertEquals(3, got.size());
        assertNull(got.get(2));
    }

    @Test
    public void downloadWithoutPermissionShowsInfoAndAsks() {
        MainAct act = startMain();
        // Without storage permissions the download is not queued; a hint dialog appears and
        // permissions are requested with code 102.
        web(act).getDownloadListener().onDownloadStart(URL, "ua", null, "application/pdf", 1);
        TextView hint = ShadowDialog.getLatestDialog().findViewById(act.getResourceId("id", "dialog_tv_hint"));
        assertEquals("操作权限不足,请开通权限后重试!", hint.getText().toString());
        assertEquals(102, shadowOf(act).getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE}, shadowOf(act).getLastRequestedPermission().requestedPermissions);
        assertEquals(0, shadowOf(act.getSystemService(DownloadManager.class)).getRequestCount());
    }

    /** The system's download provider records the type; the host's cursor lacks that column. */
    @Implements(DownloadManager.class)
    public static class Provider extends ShadowDownloadManager {
        /**
         * Returns a fixed type for any id so the opened file's type can be checked.
         */
        @Implementation
        protected String getMimeTypeForDownloadedFile(long id) { return "application/pdf"; }
    }

    @Test
    @Config(shadows = Provider.class)
    public void downloadEnqueuesThenCompletionOpensTheFile() {
        // Granting before startMain lets the download go straight to DownloadManager.
        shadowOf(app()).grantPermissions(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE);
        MainAct act = startMain();
        web(act).getDownloadListener().onDownloadStart(URL, "ua", null, "application/pdf", 1);
        DownloadManager dm = act.getSystemService(DownloadManager.class);
        // The query finds the request the listener queued, whose id the completion broadcast must
        // carry.
        Cursor cur = dm.query(new Query());
        assertTrue(cur.moveToFirst());
        long id = cur.getLong(cur.getColumnIndex(COLUMN_ID));
        Request req = shadowOf(dm).getRequest(id);
        assertEquals(URL, shadowOf(req).getUri().toString());

        // Marking the request successful is what lets the completion handler open the file.
        shadowOf(req).setStatus(STATUS_SUCCESSFUL);
        Intent done = new Intent(ACTION_DOWNLOAD_COMPLETE).putExtra(EXTRA_DOWNLOAD_ID, id);
        // Android hands the registering activity to onReceive (the host its base context)
        for (BroadcastReceiver r : shadowOf(app()).getReceiversForIntent(done)) {
            r.onReceive(act, done);
        }
        // Completion starts a view Intent with the download's type and a content address ending in
        // the download id.
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getData().toString().endsWith("/" + id));
    }

    @Test
    public void customViewFillsFrameAndHidesAgain() {
        MainAct act = startMain();
        WebChromeClient chrome = web(act).getWebChromeClient();
        // The web view is hidden while the custom view is shown; the counter records calls to the
        // custom-view callback.
        View x5 = x5(act), video = new View(act);
        int[] hidden = new int[1];
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(act.findViewById(act.getResourceId("id", "webViewFrame")), video.getParent());
        assertEquals(View.GONE, x5.getVisibility());

        // Hiding removes the custom view, shows the web view again and calls the callback exactly
        // once.
        chrome.onHideCustomView();
        assertNull(video.getParent());
        assertEquals(View.VISIBLE, x5.getVisibility());
        assertEquals(1, hidden[0]);
    }
}
