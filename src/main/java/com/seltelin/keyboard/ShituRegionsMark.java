/*
 * Animates highlight boxes over a bitmap, adding one region per step and reporting each new frame
 * to a listener. highlightRegions schedules every step up front on the main thread. Each step
 * draws all regions added so far onto a fresh copy of the original bitmap, so the original is
 * never drawn on.
 */
package com.seltelin.keyboard;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ShituRegionsMark {

    public static class TextRegion {
        int x, y, w, h;
        String position;

        public TextRegion(int x, int y, int w, int h, String position) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.position = position;
        }
    }

    private Bitmap originalBitmap;
    private OnHighlightListener listener;

    public interface OnHighlightListener {
        void onRegionHighlighted(Bitmap bitmap, int index);
        void onAllRegionsHighlighted(Bitmap finalBitmap);
    }

    public ShituRegionsMark(Bitmap original) {
        this.originalBitmap = original;
    }

    public void setOnHighlightListener(OnHighlightListener listener) {
        this.listener = listener;
    }

    /**
     * Step i runs i * delay ms after the call. With 3 regions and a delay of 200, the steps run at
     * 0, 200 and 400 ms, and the last frame, showing all three regions, also goes to
     * onAllRegionsHighlighted. An empty list schedules nothing, so the listener is never called.
     */
    public void highlightRegions(List<TextRegion> regions, long delay) {
        List<TextRegion> validRegions = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper());

        for (int i = 0; i < regions.size(); i++) {
            int index = i;
            handler.postDelayed(() -> {
                // validRegions is touched only in these main-thread tasks, which run in order, so
                // it grows by one region per step.
                validRegions.add(regions.get(index));
                Bitmap current = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(current);

                for (TextRegion region : validRegions) {
                    drawHighlightRegion(canvas, region);
                }

                // The listener is read when each step runs, so it can be set after scheduling;
                // with none set, the frame is drawn and then discarded.
                if (listener != null) {
                    listener.onRegionHighlighted(current, index);
                    if (index == regions.size() - 1) {
                        listener.onAllRegionsHighlighted(current);
                    }
                }
            }, i * delay);
        }
    }

    private void drawHighlightRegion(Canvas canvas, TextRegion region) {
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);

        Paint strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3);
        strokePaint.setAntiAlias(true);

        // Only a position of "right", in any letter case, gets the first colour pair; null or any
        // other value gets the second.
        if ("right".equalsIgnoreCase(region.position)) {
            fillPaint.setColor(Color.parseColor("#8000FFFC"));
            strokePaint.setColor(Color.parseColor("#8000FFFC"));
        } else {
            fillPaint.setColor(Color.parseColor("#80FFFCA0"));
            strokePaint.setColor(Color.parseColor("#80FFFCA6"));
        }

        // Region 10,20,100,30 becomes the rectangle from (10,20) to (110,50). It is drawn filled
        // and then outlined, with an 8 px corner radius.
        RectF rect = new RectF(
                region.x,
                region.y,
                region.x + region.w,
                region.y + region.h);

        canvas.drawRoundRect(rect, 8, 8, fillPaint);
        canvas.drawRoundRect(rect, 8, 8, strokePaint);
    }
}
