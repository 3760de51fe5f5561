/*
 * Stand-in for the EasyFloat float-window manager (not served by any registry): a small working
 * manager with the members the plug-in calls. Each float is a real WindowManager view kept by tag.
 * Drag, side snapping and animation are not rebuilt: their setters are accepted and do nothing.
 */
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lzf.easyfloat.anim.DefaultAnimator;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {

    private static final Map<String, FloatWindow> floats = new HashMap<>();

    private static class FloatWindow {
        final View view;
        final WindowManager.LayoutParams params;
        final WindowManager windowManager;

        FloatWindow(View view, WindowManager.LayoutParams params, WindowManager windowManager) {
            this.view = view;
            this.params = params;
            this.windowManager = windowManager;
        }
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    public static void show(String tag) {
        FloatWindow window = floats.get(tag);
        if (window != null) {
            window.view.setVisibility(View.VISIBLE);
        }
    }

    public static void hide(String tag) {
        FloatWindow window = floats.get(tag);
        if (window != null) {
            window.view.setVisibility(View.GONE);
        }
    }

    public static void dismiss(String tag) {
        FloatWindow window = floats.remove(tag);
        if (window != null) {
            window.windowManager.removeView(window.view);
        }
    }

    public static View getFloatView(String tag) {
        FloatWindow window = floats.get(tag);
        return window == null ? null : window.view;
    }

    /** Makes the float focusable, so that the app may read the clipboard. */
    public static void update(String tag) {
        setFocusable(tag, true);
    }

    /** Makes the float not focusable again, so that touches outside it reach the apps below. */
    public static void update2(String tag) {
        setFocusable(tag, false);
    }

    private static void setFocusable(String tag, boolean focusable) {
        FloatWindow window = floats.get(tag);
        if (window == null) {
            return;
        }
        if (focusable) {
            window.params.flags &= ~WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        } else {
            window.params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        window.windowManager.updateViewLayout(window.view, window.params);
    }

    public static class Builder {
        private final Context context;
        private String tag;
        private int layoutId;
        private OnInvokeView invokeView;
        private ShowPattern showPattern;
        private int gravity = Gravity.TOP | Gravity.START;
        private int offsetX;
        private int offsetY;
        private boolean matchWidth;
        private boolean matchHeight;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            this.layoutId = layoutId;
            this.invokeView = invokeView;
            return this;
        }

        public Builder setGravity(int gravity, int offsetX, int offsetY) {
            this.gravity = gravity;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            return this;
        }

        public Builder setLocation(int x, int y) {
            return setGravity(Gravity.TOP | Gravity.START, x, y);
        }

        public Builder setMatchParent(boolean width, boolean height) {
            this.matchWidth = width;
            this.matchHeight = height;
            return this;
        }

        public Builder setShowPattern(ShowPattern showPattern) {
            this.showPattern = showPattern;
            return this;
        }

        public Builder setDragEnable(boolean dragEnable) {
            return this;
        }

        /**
         * The flag is ignored here; in EasyFloat a true value lets an EditText inside the float
         * take focus and open the soft keyboard, while this float stays not focusable until update
         * is called.
         */
        public Builder hasEditText(boolean hasEditText) {
            return this;
        }

        public Builder setSidePattern(SidePattern sidePattern) {
            return this;
        }

        public Builder setLayoutChangedGravity(int gravity) {
            return this;
        }

        public Builder setAnimator(DefaultAnimator animator) {
            return this;
        }

        /** Adds the window; a tag that already has a live window gets no second one. */
        public void show() {
            if (floats.containsKey(tag)) {
                return;
            }
            View view = LayoutInflater.from(context).inflate(layoutId, null);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = showPattern == ShowPattern.ALL_TIME
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_APPLICATION;
            params.format = PixelFormat.RGBA_8888;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            params.width = matchWidth ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.height = matchHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = gravity;
            params.x = offsetX;
            params.y = offsetY;
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (invokeView != null) {
                invokeView.invoke(view);
            }
            // The window is added without any overlay-permission check; EasyFloat checks and
            // requests that permission before it shows a float outside the current activity.
            windowManager.addView(view, params);
            floats.put(tag, new FloatWindow(view, params, windowManager));
        }
    }
}
