/*
 * Follows a scan from start to finish: the page's doBarScanOpen call starts ScanAct, preview
 * frames are pushed into the activity's camera, and its result is passed back into MainAct, whose
 * reply to the page carries scanResult. The camera is read from ScanAct's private field, so the
 * frame size matches the preview size the activity chose. Camera permission decides whether
 * ScanAct opens the camera or asks for it first.
 */
package com.brivolix.app.act.scan;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.brivolix.app.act.main.MainAct;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.brivolix.app.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// doBarScanOpen -> ScanAct decodes a camera frame -> scanResult to the page
@RunWith(RobolectricTestRunner.class)
public class ScanActTest {
    /**
     * The open call gives no immediate reply (null); the answer reaches the page only after
     * ScanAct returns.
     */
    private static Intent openScan(MainAct main) throws Exception {
        assertNull(call(main, "{\"operation\":\"doBarScanOpen\"}"));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanAct.class.getName(), open.getComponent().getClassName());
        return open;
    }

    @Test
    public void qrCodeInPreviewFrameGoesToPage() throws Exception {
        MainAct main = startMain();
        Intent open = openScan(main);
        // Permission is granted before ScanAct is built so that setup opens the camera instead of
        // asking.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ScanAct scan = Robolectric.buildActivity(ScanAct.class, open).setup().get();
        Field f = ScanAct.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera cam = (Camera) f.get(scan);
        Camera.Size size = cam.getParameters().getPreviewSize();
        // For a 640x480 preview the frame is 460800 bytes, of which the first 307200 are the Y
        // plane.
        int w = size.width, h = size.height;
        // NV21 frame: a white Y plane, then neutral chroma
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, w * h, (byte) 255);
        // A blank frame holds no code, so the activity must keep scanning; a clone is sent because
        // the array is drawn on afterwards.
        shadowOf(cam).invokePreviewCallback(frame.clone());
        assertFalse(scan.isFinishing());

        // The code is rendered at the full frame size and its dark modules are written as Y value
        // 0 on the white plane.
        BitMatrix qr = new QRCodeWriter().encode("scanned code", BarcodeFormat.QR_CODE, w, h);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (qr.get(x, y)) {
                    frame[y * w + x] = 0;
                }
            }
        }
        shadowOf(cam).invokePreviewCallback(frame);
        assertTrue(scan.isFinishing());
        assertEquals(RESULT_OK, shadowOf(scan).getResultCode());
        // Handing ScanAct's result Intent to MainAct makes the page reply with the decoded text.
        shadowOf(main).receiveResult(open, RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("scanned code", lastReply(main).getString("scanResult"));
    }

    @Test
    public void cameraPermissionAskedAndBackGivesEmptyScanResult() throws Exception {
        MainAct main = startMain();
        Intent open = openScan(main);
        // Without camera permission, setup requests it, and CAMERA is the first requested entry.
        ScanAct scan = Robolectric.buildActivity(ScanAct.class, open).setup().get();
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Backing out cancels, and MainAct then replies with an empty scanResult rather than no
        // reply.
        scan.onBackPressed();
        assertTrue(scan.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(scan).getResultCode());
        shadowOf(main).receiveResult(open, RESULT_CANCELED, shadowOf(scan).getResultIntent());
        assertEquals("", lastReply(main).getString("scanResult"));
    }
}
