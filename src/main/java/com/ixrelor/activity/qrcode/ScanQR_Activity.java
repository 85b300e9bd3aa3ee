/*
 * Opens the phone camera in onResume and shows its preview once the SurfaceView's surface exists.
 * Each preview frame goes through ZXing's QR reader, and the first successful read returns
 * RESULT_OK with the text and finishes. onPause releases the camera, so every resume opens it
 * again. Leaving without a read keeps the default RESULT_CANCELED.
 */
package com.ixrelor.activity.qrcode;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads a QR code from the phone camera's preview and returns its text as the "QRCODE" extra.
 * The "type" extra "Portrait" turns the preview upright for a phone held upright.
 */
public class ScanQR_Activity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private SurfaceView previewView = null;
    private Camera camera = null;
    private final QRCodeReader reader = new QRCodeReader();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The orientation is fixed before the view is set, so the screen starts upright.
        if ("Portrait".equals(getIntent().getStringExtra("type")))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        previewView = new SurfaceView(this);
        setContentView(previewView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Camera.open gives null when the device has no back-facing camera; the screen then
        // closes.
        camera = Camera.open();
        if (camera == null) {
            finish();
            return;
        }
        if ("Portrait".equals(getIntent().getStringExtra("type")))
            camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        // surfaceCreated starts the preview once the holder's surface exists, so the camera must
        // be open before this callback can run.
        previewView.getHolder().addCallback(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before stopping so no frame arrives for a camera that is
            // being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Looks for a QR code in each preview frame (NV21: its luminance comes first) until one is
     * read.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The crop is the whole frame and uses only the first width × height bytes; for example,
        // 640 × 480 reads 307200 luminance bytes and ignores the colour data after them.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            setResult(RESULT_OK, new Intent().putExtra("QRCODE", result.getText()));
            finish();
        } catch (Exception notFound) {
        } finally {
            // Clears the reader's state so each frame is decoded on its own.
            reader.reset();
        }
    }
}
