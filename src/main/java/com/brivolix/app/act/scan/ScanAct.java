/*
 * Scans barcodes from the camera preview and returns the first decoded text to the caller as the
 * "barCode" extra with RESULT_OK. The camera is opened on resume once CAMERA permission is held,
 * asking for it first if needed, and released on pause. Every preview frame goes through one
 * reused zxing reader, and a frame with no barcode just waits for the next one. Denied permission
 * or a camera failure finishes with RESULT_CANCELED.
 */
package com.brivolix.app.act.scan;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;

import com.brivolix.app.MyActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/**
 * 条码扫描: 相机预览的每一帧交给zxing解码, 第一个结果以"barCode"返回
 */
@SuppressWarnings("deprecation")
public class ScanAct extends MyActivity implements Camera.PreviewCallback {
    private static final int REQ_CAMERA = 1;

    private SurfaceView previewView = null;
    private Camera camera = null;
    private final MultiFormatReader reader = new MultiFormatReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getResourceId("layout", "app_act_scan"));
        previewView = (SurfaceView) findViewById(getResourceId("id", "scan_preview"));
        // Set up front so that leaving by back, by denied permission or by camera failure reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
            return;
        }
        openCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_CAMERA && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        closeCamera();
    }

    private void openCamera() {
        // onResume and onRequestPermissionsResult can both reach here, so an already open camera
        // is kept rather than opened twice.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(previewView.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            // Any failure, including no camera being available, leaves nothing open and ends the
            // scan as cancelled.
            closeCamera();
            finish();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            // The callback is cleared before release so no frame arrives for a released camera;
            // nulling the field lets openCamera open it again on the next resume.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    // 预览帧为NV21格式, 前width*height字节为亮度
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        // Frames already queued after a result has called finish are dropped, so the first result
        // is not replaced.
        if (isFinishing()) {
            return;
        }
        Camera.Size size = cam.getParameters().getPreviewSize();
        try {
            // The crop 0,0,width,height covers the whole frame without mirroring; e.g. a 640x480
            // preview reads its first 307200 bytes.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                    0, 0, size.width, size.height, false);
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            Intent intent = new Intent();
            intent.putExtra("barCode", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception notFound) {
            // 本帧没有可识别的条码, 等待下一帧
        } finally {
            // Clears the reader's kept state after every frame, whether or not it decoded.
            reader.reset();
        }
    }
}
