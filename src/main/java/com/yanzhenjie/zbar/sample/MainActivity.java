/*
 * Runs a barcode/QR scan screen whose result goes back through a static JSCallback. The first
 * window-focus change builds the scan-line animator and asks for the camera permission. Once
 * permission is granted, the camera preview and the animator start together. Each decoded string
 * is either used to restart scanning (digits only) or wrapped in a success/result map that is
 * passed to myCallback after the activity finishes. A button toggles the flash by reading the
 * current flash mode from the shared CameraManager.
 */
package com.yanzhenjie.zbar.sample;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.taobao.weex.bridge.JSCallback;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.PermissionListener;
import com.yanzhenjie.zbar.camera.CameraManager;
import com.yanzhenjie.zbar.camera.CameraPreview;
import com.yanzhenjie.zbar.camera.ScanCallback;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * 扫描二维码/条形码.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Nothing in this class assigns it, so it has to be set before a non-numeric result arrives.
     */
    public static JSCallback myCallback;
    public static int FLASH_STATE;
    public static final int FLASH_OPEN = 8;
    public static final int FLASH_CLOSE = 9;


    private ImageView flashLight;
    private CameraPreview mPreviewView;
    private RelativeLayout mScanCropView;
    private ImageView mScanLine;

    /**
     * Stays null until the first focus change, so a null value also means scanning has never been
     * started.
     */
    private ValueAnimator mScanAnimator;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scan);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Expects the toolbar's first child to be a TextView; it is stretched to full width and
        // centred so the title sits in the middle.
        TextView mTitleText = (TextView) toolbar.getChildAt(0);
        mTitleText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        mTitleText.setGravity(Gravity.CENTER_HORIZONTAL);
        mPreviewView = findViewById(R.id.capture_preview);
        mScanCropView = findViewById(R.id.capture_crop_view);
        mScanLine = findViewById(R.id.capture_scan_line);

        mPreviewView.setScanCallback(resultCallback);

        /**闪光灯点击事件监听**/
        flashLight = findViewById(R.id.flashLight);
        flashLight.setOnClickListener(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The first onResume comes before any focus change, so the start is left to
        // onWindowFocusChanged; only later resumes restart scanning here.
        if (mScanAnimator != null)
        {
            startScanUnKnowPermission();
        }
    }

    @Override
    public void onPause()
    {
        stopScan();
        super.onPause();
    }

    private void startScanUnKnowPermission()
    {
        AndPermission
                .with(this)
                .permission(Manifest.permission.CAMERA)
                .callback(new PermissionListener()
                {
                    @Override
                    public void onSucceed(int requestCode, List<String> grantPermissions)
                    {
                        startScanWithPermission();
                    }

                    // A denial leaves the preview stopped and shows nothing.
                    @Override
                    public void onFailed(int requestCode, List<String> deniedPermissions)
                    {

                    }
                })
                .start();
    }

    private void startScanWithPermission()
    {
        // A false return means the camera could not be started; the dialog cannot be cancelled, so
        // OK, which closes the screen, is the only way out.
        if (mPreviewView.start())
        {
            mScanAnimator.start();
        } else
        {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.camera_failure)
                    .setMessage(R.string.camera_hint)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            finish();
                        }
                    })
                    .show();
        }
    }

    private void stopScan()
    {
        // A pause before the first focus change comes before the animator exists.
        if (mScanAnimator != null)
        {
            mScanAnimator.cancel();
        }
        mPreviewView.stop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (mScanAnimator == null)
        {
            // By the first focus change the crop view has been laid out, so its measured height is
            // real; for example, 525 gives a 0 to 500 sweep that runs 3000 ms down, then back up,
            // forever.
            int cropHeight = mScanCropView.getMeasuredHeight() - 25;
            mScanAnimator = ObjectAnimator.ofFloat(mScanLine, "translationY", 0, cropHeight).setDuration(3000);
            mScanAnimator.setInterpolator(new LinearInterpolator());
            mScanAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mScanAnimator.setRepeatMode(ValueAnimator.REVERSE);
            startScanUnKnowPermission();
        }
    }

    private ScanCallback resultCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(String result)
        {
            // The keys and values are all strings: success is "true" or "false", and result is the
            // text or "null".
            Map map = new HashMap();
            try
            {
                if (result == null || result.isEmpty())
                {
                    Toast.makeText(MainActivity.this, "扫描结果为空！", Toast.LENGTH_LONG).show();
                    map.put("success", "false");
                    map.put("result", "null");
                } else
                {
                    // Text that fits entirely in ISO-8859-1 is re-read as UTF-8 bytes; for
                    // example, the two characters "Ã©" become "é", while plain ASCII comes out
                    // unchanged.
                    if (Charset.forName("ISO-8859-1").newEncoder().canEncode(result)) {
                        result = new String(result.getBytes("ISO-8859-1"),"UTF-8");
                    }
                    map.put("success", "true");
                    map.put("result", result);
                }

                // Results made only of digits restart the preview and the animator instead of
                // returning.
                if (isNumeric(result))
                {
                    startScanWithPermission();
                    Log.d("扫描结果：", result);

                } else
                {
                    // finish only schedules the close, so the callback still runs right after it.
                    finish();
                    myCallback.invoke(map);
                    Log.d("扫描结果：", result);
                }
            } catch (Exception e)
            {
                // Any exception in decoding or delivery ends with scanning stopped and the screen
                // left open.
                Toast.makeText(MainActivity.this, "扫描出错了！", Toast.LENGTH_LONG).show();
                stopScan();
            }
        }
    };

    //判断数据是否全为数字
    public boolean isNumeric(String str)
    {
        // matches needs the whole string to be digits, so "12a" fails while "123" passes.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNumber = pattern.matcher(str);
        if (!isNumber.matches())
        {
            return false;
        } else
        {
            return true;
        }
    }

    // 点击事件
    @Override
    public void onClick(View v) {
        Log.d("info:", "点击闪光灯");
        int i = v.getId();

        if (i == R.id.flashLight) {
            Log.d("info:", "点击闪光灯");
            switchFlashLight();

        }
    }

    //切换闪光灯,同时改变闪光灯的图标
    public void switchFlashLight() {
        // Reads the mode from the CameraManager singleton's parameters rather than from
        // mPreviewView.
        String FlashMode = CameraManager.getInstance().getParameters().getFlashMode();
        // A camera without flash support has no flash mode, and there is nothing to switch.
        if (FlashMode == null) {
            return;
        }
        Log.d("switchFlashLight: ", FlashMode);
        // Only the off mode turns the light on; any other non-null mode, such as torch, turns it
        // off, and the icon is swapped to match.
        if (FlashMode.equals(Parameters.FLASH_MODE_OFF)) {//关闭状态,则开启
            mPreviewView.openFlashLight();
            flashLight.setImageResource(R.drawable.ic_open);

        } else {
            mPreviewView.closeFlashLight();
            flashLight.setImageResource(R.drawable.ic_close);
        }
    }

}
