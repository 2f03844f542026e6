package com.prirorio.xfiles.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One horizontal bar of six segments, each as wide as its percentage of the view's width:
 * images, videos, APKs, documents, remaining, system.
 */
public class CustomStorageProgressBar extends View {
    // Green, blue, orange, purple, grey, red.
    private static final int[] COLORS = {0xFF4CAF50, 0xFF2196F3, 0xFFFF9800, 0xFF9C27B0, 0xFFBDBDBD, 0xFFF44336};
    private final Paint paint = new Paint();
    private float[] percentages = new float[6];

    public CustomStorageProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPercentages(float[] percentages) {
        this.percentages = percentages;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = 0;
        for (int i = 0; i < percentages.length; i++) {
            float right = left + getWidth() * percentages[i] / 100f;
            paint.setColor(COLORS[i]);
            canvas.drawRect(left, 0, right, getHeight(), paint);
            left = right;
        }
    }
}
