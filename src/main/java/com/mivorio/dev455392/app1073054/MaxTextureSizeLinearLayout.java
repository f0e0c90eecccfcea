/*
 * LinearLayout that reads the canvas's largest allowed bitmap width and height during its first
 * draw and stores them in TextureLimits' static fields for other code to use. The values are only
 * recorded on a hardware-accelerated canvas on API 14 or later, where these getters exist.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout normally skips onDraw, so drawing must be switched on for the limits to be
        // read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            TextureLimits.maxTextureWidth = canvas.getMaximumBitmapWidth();
            TextureLimits.maxTextureHeight = canvas.getMaximumBitmapHeight();
        }

        // Drawing is switched off after the first pass, so a first draw on a software canvas
        // leaves the limits unrecorded for good.
        setWillNotDraw(true);
    }

}
