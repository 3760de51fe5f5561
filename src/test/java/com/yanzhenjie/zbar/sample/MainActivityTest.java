/*
 * Drives the scan activity under Robolectric: each test grants the camera permission, installs a
 * JSCallback into the static MainActivity.myCallback that records every answer, and builds the
 * activity. A camera exists only once focusWithCamera registers one with ShadowCamera, and the
 * window-focus call is what starts the camera and the scan line. showCode then pushes a generated
 * QR frame through the shadow camera's preview callback and idles the main looper so the posted
 * result is handled. Private fields are read by reflection, so renaming mScanAnimator or
 * CameraManager's camera breaks the helpers.
 */
package com.yanzhenjie.zbar.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.taobao.weex.bridge.JSCallback;
import com.yanzhenjie.zbar.camera.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Collects answers from both invoke and invokeAndKeepAlive, so a test sees every answer
     * whichever method the activity uses.
     */
    private final List<Object> results = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Granted before the activity is built, so its permission check already passes when setup
        // runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // myCallback is static, so each test installs a fresh callback before setup; otherwise
        // answers would go to the previous test's list.
        MainActivity.myCallback = new JSCallback() {
            public void invoke(Object data) {
                results.add(data);
            }

            public void invokeAndKeepAlive(Object data) {
                results.add(data);
            }
        };
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // CameraManager's instance is static and keeps its open camera until closed; pausing lets
        // the activity run its pause path before the next test builds a new one.
        controller.pause();
    }

    private void focusWithCamera() {
        // Camera info for id 0 makes Camera.getNumberOfCameras() return at least one, so
        // CameraManager.open can succeed when focus arrives.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        activity.onWindowFocusChanged(true);
    }

    private boolean scanLineRuns() {
        return ReflectionHelpers.<ValueAnimator>getField(activity, "mScanAnimator").isStarted();
    }

    private Camera camera() {
        return ReflectionHelpers.getField(CameraManager.getInstance(), "camera");
    }

    /** Feeds the open camera one preview frame showing a QR code of the text. */
    private void showCode(String text) throws Exception {
        Camera camera = camera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square whose side equals the preview height, so it fits inside the frame's
        // left part whatever the width.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        // Holds a YUV 4:2:0 frame: width × height luminance bytes followed by half as many chroma
        // bytes; a 640×480 preview, for example, needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // 128 is neutral chroma, so the chroma tail carries no colour; the loop below overwrites
        // only the luminance plane.
        Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Columns at or beyond the square's side are painted white, and a set BitMatrix
                // cell becomes a dark pixel.
                boolean dark = x < size.height && code.get(x, y);
                frame[y * size.width + x] = (byte) (dark ? 0 : 255);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // The decoded text is posted to the main thread, so the looper must be idled before the
        // result reaches the activity.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithACentredTitleAndScansAfterTheFirstFocus() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.getChildAt(0);
        assertEquals("扫一扫", title.getText().toString());
        assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, title.getLayoutParams().width);
        // The pause and resume come before any focus, so the asserts check that the scan still
        // starts on the first focus after that cycle.
        controller.pause().resume();
        focusWithCamera();
        assertTrue(scanLineRuns());
        assertTrue(shadowOf(camera()).isPreviewing());
    }

    @Test
    public void aTextCodeReachesTheCallerAndANumericOneRestartsTheScan() throws Exception {
        focusWithCamera();
        // The numeric code yields no answer and the activity stays open; the next frame can only
        // be decoded if scanning was restarted.
        showCode("1234567890");
        assertTrue(results.isEmpty());
        assertFalse(activity.isFinishing());
        showCode("https://example.com/好友");
        assertEquals(1, results.size());
        Map<?, ?> result = (Map<?, ?>) results.get(0);
        // The success flag is the string "true", not a Boolean.
        assertEquals("true", result.get("success"));
        assertEquals("https://example.com/好友", result.get("result"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void flashButtonSwitchesTheTorchAndItsIcon() {
        focusWithCamera();
        ImageView flash = activity.findViewById(R.id.flashLight);
        flash.performClick();
        // The first click switches the torch off and shows ic_close; the second turns it on and
        // shows ic_open.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraManager.getInstance().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_close, shadowOf(flash.getDrawable()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraManager.getInstance().getParameters().getFlashMode());
        assertEquals(R.drawable.ic_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
        Camera.Parameters noFlash = camera().getParameters();
        // Removing flash-mode leaves the camera without a flash mode; the click must then keep the
        // ic_open icon.
        noFlash.remove("flash-mode");
        camera().setParameters(noFlash);
        flash.performClick();
        assertEquals(R.drawable.ic_open, shadowOf(flash.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutACameraTheFailureDialogFinishesTheActivity() {
        // No camera info is registered here, so no camera opens and the focus call shows the
        // failure dialog instead of scanning.
        activity.onWindowFocusChanged(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
