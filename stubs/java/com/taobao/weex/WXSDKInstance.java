/*
 * Stand-in for the Weex host's page instance (the uni-app host is not served anywhere):
 * it only carries the Context the module runs in.
 */
package com.taobao.weex;

import android.content.Context;

public class WXSDKInstance {
    private final Context context;

    public WXSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
