/*
 * Stand-in for the zbar sample's camera preview (the served zbar camera 1.0.0 decodes with a
 * native library for phones only and has no flash calls): shows the camera's preview, decodes
 * its frames with ZXing core and hands the text to the ScanCallback on the main thread.
 */
package com.yanzhenjie.zbar.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

public class CameraPreview extends FrameLayout implements Camera.PreviewCallback {
    private final SurfaceView surfaceView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScanCallback scanCallback;
    private boolean scanning;

    public CameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScanCallback(ScanCallback callback) {
        this.scanCallback = callback;
    }

    /** Opens the camera and scans its frames; false when no camera opens. */
    public boolean start() {
        Camera camera = CameraManager.getInstance().open();
        if (camera == null) {
            return false;
        }
        try {
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (IOException e) {
            return false;
        }
        scanning = true;
        camera.setPreviewCallback(this);
        camera.startPreview();
        return true;
    }

    public void stop() {
        scanning = false;
        CameraManager.getInstance().close();
    }

    public void openFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void closeFlashLight() {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        Camera camera = CameraManager.getInstance().getCamera();
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!scanning || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false);
        Result result;
        try {
            result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        }
        scanning = false;
        final String text = result.getText();
        mainHandler.post(() -> {
            if (scanCallback != null) {
                scanCallback.onScanResult(text);
            }
        });
    }
}
