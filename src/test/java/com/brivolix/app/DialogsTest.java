/*
 * Robolectric tests that MyApplication's dialog helpers, shown over a freshly built MainAct, fill
 * in their texts, show or hide parts, run the given listeners and close themselves on a click.
 * Views are found by resource name, and each dialog is taken as the latest one shown.
 */
package com.brivolix.app;

import android.app.*;
import android.view.View;
import android.widget.*;
import com.brivolix.app.act.main.MainAct;
import com.brivolix.app.act.welcome.WelcomeAct;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Dialog helpers of MyApplication on a MainAct
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    private final MyApplication app = AppTestSupport.app();
    /**
     * JUnit makes a new instance for each test, so each test gets its own MainAct.
     */
    private final MainAct act = AppTestSupport.startMain();

    private View view(Dialog d, String id) { return d.findViewById(act.getResourceId("id", id)); }

    private String text(View v) { return ((TextView) v).getText().toString(); }

    @Test
    public void infoDialogTextsAndButtons() {
        StringBuilder clicks = new StringBuilder();
        app.dialogInfo(act, "标题", "提示", true, v -> clicks.append("e"), v -> clicks.append("c"));
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("标题", text(view(d, "dialog_tv_title")));
        assertEquals("提示", text(view(d, "dialog_tv_hint")));
        // Cancel runs the second listener, appending "c", and dismisses the dialog.
        view(d, "dialog_btn_cancel").performClick();
        assertFalse(d.isShowing());

        // With false, the cancel button and the title are both hidden even though a title is
        // given.
        app.dialogInfo(act, "标题", "提示", false, v -> clicks.append("e"), null);
        d = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, view(d, "dialog_btn_cancel").getVisibility());
        assertEquals(View.GONE, view(d, "dialog_tv_title").getVisibility());
        view(d, "dialog_btn_ensure").performClick();
        assertFalse(d.isShowing());
        // Cancel in the first dialog and then ensure in the second give "ce".
        assertEquals("ce", clicks.toString());
    }

    @Test
    public void overdueDialogOpensActivityAndFinishesHost() {
        app.dialogOverdue(act, WelcomeAct.class);
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("您尚未登录, 请先进行登录", text(view(d, "dialog_tv_hint")));
        view(d, "dialog_btn_ensure").performClick();
        assertEquals(WelcomeAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The looper is drained before checking that the host is finishing.
        AppTestSupport.idle();
        assertTrue(act.isFinishing());
    }

    @Test
    public void alertLoadingAndSelectDialogs() {
        int[] hits = new int[3];
        // The positive and negative listeners count into hits[0] and hits[1]; hits[2] later
        // records the selected position.
        app.dialogAlert(act, true, "t", "m", (di, w) -> hits[0]++, (di, w) -> hits[1]++, null);
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是", text(a.getButton(AlertDialog.BUTTON_POSITIVE)));
        assertEquals("否", text(a.getButton(AlertDialog.BUTTON_NEGATIVE)));
        a.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Draining the looper lets the click's listener run before the counts are checked.
        AppTestSupport.idle();
        assertArrayEquals(new int[]{0, 1, 0}, hits);

        // A null message falls back to the default loading text.
        app.dialogLoadingShow(act, null);
        assertEquals("正在获取信息", text(view(ShadowDialog.getLatestDialog(), "id_tv_loadingmsg")));
        app.dialogLoadingShow(act, "稍候");
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals("稍候", text(view(d, "id_tv_loadingmsg")));
        // Hiding dismisses the latest loading dialog.
        app.dialogLoadingHide();
        assertFalse(d.isShowing());

        app.dialogSelect(act, (p, v, pos, id) -> hits[2] = pos, "选择", new Object[]{"甲", "乙"});
        d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) view(d, "repayment_list");
        // The adapter's view for position 1 shows the second item, "乙".
        View item = list.getAdapter().getView(1, null, list);
        assertEquals("乙", text(item.findViewById(act.getResourceId("id", "tv_repayment"))));
        // Clicking position 1 stores 1 and closes the dialog.
        list.performItemClick(item, 1, 1);
        assertEquals(1, hits[2]);
        assertFalse(d.isShowing());
    }
}
