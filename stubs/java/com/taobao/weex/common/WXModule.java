/*
 * Stand-in for the Weex host's module base class (the uni-app host is not served anywhere):
 * the host sets mWXSDKInstance and forwards the activity's life-cycle calls.
 */
package com.taobao.weex.common;

import android.content.Intent;

import com.taobao.weex.WXSDKInstance;

/**
 * Has only four life-cycle hooks; Weex's WXModule also offers pause, resume, back and
 * permission-result hooks.
 */
public class WXModule {
    public WXSDKInstance mWXSDKInstance;

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onActivityDestroy() {
    }

    public void onActivityStart() {
    }

    public void onActivityStop() {
    }
}
