/*
 * updateHistogramYuvY copies the bin counts into the view's own array and asks for a redraw.
 * onDraw then scales every bar against the largest count.
 */
package com.nordevik.eagle.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a 256-bin luma (YUV Y) histogram as one vertical bar per bin, scaled so the tallest bin
 * fills the view height.
 */
public class HistogramView extends View {
    private final int[] mHist = new int[256];
    private final Paint mPaint = new Paint();

    public HistogramView(Context context) {
        this(context, null);
    }

    public HistogramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void updateHistogramYuvY(int[] hist256) {
        // Copies at most 256 values. With a shorter array the higher bins keep their old counts,
        // and values past 256 are dropped.
        System.arraycopy(hist256, 0, mHist, 0, Math.min(hist256.length, mHist.length));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int max = 0;
        for (int v : mHist) {
            max = Math.max(max, v);
        }
        // If every bin is zero nothing is drawn, which also avoids dividing by zero below.
        if (max == 0) {
            return;
        }
        float w = getWidth(), h = getHeight(), bin = w / mHist.length;
        for (int i = 0; i < mHist.length; i++) {
            // Example: with h = 200, max = 50 and a count of 25, the bar's top is at 200 - 100 =
            // 100, so it fills half the height.
            canvas.drawRect(i * bin, h - h * mHist[i] / max, (i + 1) * bin, h, mPaint);
        }
    }
}
