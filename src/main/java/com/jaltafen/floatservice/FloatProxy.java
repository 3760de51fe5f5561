/*
 * Implements the AppHookProxy creation hook with an empty onCreate and holds a static Application
 * field.
 */
package com.jaltafen.floatservice;

import android.app.Application;

import io.dcloud.weex.AppHookProxy;

public class FloatProxy implements AppHookProxy {

    private static final String TAG = "####IM###";
    @Override
    public void onCreate(Application application) {}
    public static Application application2;
}
