/*
 * LinearLayout version of the scrim layout: it keeps the latest system-window insets and, after
 * its children, paints a drawable over the four inset strips. fitSystemWindows records the insets,
 * turns drawing on only if a drawable was set, and posts a redraw on the next animation frame. It
 * reads the same ScrimInsetsFrameLayout styleable and insetForeground attribute as the frame
 * version, so both share one XML attribute set. The drawable's callback is this view only between
 * attach and detach.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private InsetsCallback insetsCallback;
    private Rect insets;
    private Drawable scrimDrawable;
    /**
     * One Rect is reset for each of the four strips, so a frame allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    public static interface InsetsCallback {
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initAttributes(context, attributeSet, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        TypedArray attributes = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (attributes != null) {
            this.scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
            attributes.recycle();
            setWillNotDraw(true);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (this.insets != null && this.scrimDrawable != null) {
            int save = canvas.save();
            // The scroll offset keeps the strips on the visible edges. Example: width 720, height
            // 1280, insets left 48, top 50, right 0, bottom 0 gives a left strip of
            // (0,50,48,1280). The right and bottom strips come out empty.
            canvas.translate(getScrollX(), getScrollY());
            this.scrimBounds.set(0, 0, width, this.insets.top);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, height - this.insets.bottom, width, height);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
            this.scrimDrawable.setBounds(this.scrimBounds);
            this.scrimDrawable.draw(canvas);
            // Returns the canvas to its state before the translation.
            canvas.restoreToCount(save);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect rect) {
        // The field holds its own copy, independent of the Rect passed in.
        this.insets = new Rect(rect);
        // A missing drawable keeps drawing off, since draw would paint no scrim.
        setWillNotDraw(this.scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Consumes the insets, so they are not dispatched further.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.scrimDrawable != null) {
            // Lets the drawable request redraws of this view while it is attached. Detach clears
            // this callback again.
            this.scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.scrimDrawable != null) {
            this.scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
