package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Works like ImageView but adjusts either the width or height to preserve the aspect ratio of
 * the image and match the size of the other dimension (so you can do width="match_parent" height="wrap_content"
 * with the ImageView yet have the wrap happen properly with the correct image aspect ratio).<br>
 * <br>
 * The available size can also be limited by an ancestor view with these attributes:
 * <code>parentViewId</code> tells your layout which view to base your AspectRatioImageView on.
 * <code>widthRatio</code> tells your layout what percent of the view's width to use such as <code>1.0</code> to set the width to be 100% of the specified view.
 * <code>heightRatio</code>  tells your layout what percent of the view's height to use such as <code>2.0</code> to set the height to be 200% (2 times) the specified view.
 */

public class AspectRatioImageView extends ImageView {

    private final boolean adjustHeightToWidth;
    private final boolean adjustWidthToHeight;

    private final int parentViewId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustViewBounds is a bit set. Bit 1 lets height follow width, bit 2 lets width follow
        // height, and 3 fits the image inside both.
        adjustHeightToWidth = (ta.getInt(R.styleable.AspectRatioImageView_adjustViewBounds, 0) & 1) == 1;
        adjustWidthToHeight = (ta.getInt(R.styleable.AspectRatioImageView_adjustViewBounds, 0) & 2) == 2;

        // NO_ID means no ancestor limit. Ratios default to 1.0.
        parentViewId = ta.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding_horizontal = getPaddingLeft() + getPaddingRight();
        int padding_vertical = getPaddingTop() + getPaddingBottom();
        double actual_width = MeasureSpec.getSize(widthMeasureSpec) - padding_horizontal;
        double actual_height = MeasureSpec.getSize(heightMeasureSpec) - padding_vertical;

        double fixedView_width = -1, fixedView_height = -1;
        // When both ratios are 1.0, parentViewId is ignored entirely.
        if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            //this will limit the views width or height in relation to the parent views width or height
            View parentView = null;
            ViewParent p = getParent();
            // Walks up to the nearest ancestor with that id and stops at the view root. If none is
            // found, the size is not limited.
            while (p instanceof View) {
                View v = (View) p;
                if (v.getId() == parentViewId) {
                    parentView = v;
                    break;
                } else {
                    p = v.getParent();
                }
            }

            if (parentView != null) {
                ViewGroup.LayoutParams params = parentView.getLayoutParams();
                if (params != null) {
                    // An explicit pixel size is used directly. Otherwise the ancestor's last
                    // measured size is used, which is 0 before its first measure pass and then
                    // gives no limit.
                    if (params.width > 0) {
                        fixedView_width = params.width;
                    } else {
                        //this will be either wrap_content or match_parent so we have to find it's actual size
                        fixedView_width = parentView.getMeasuredWidth();
                    }
                    //adjust with ratio
                    fixedView_width = fixedView_width * widthRatio - padding_horizontal;
                    if (params.height > 0) {
                        fixedView_height = params.height * heightRatio - padding_vertical;
                    } else {
                        //this will be either wrap_content or match_parent so we have to find it's actual size
                        fixedView_height = parentView.getMeasuredHeight() * heightRatio - padding_vertical;
                    }
                    // Limits only shrink the content size, never enlarge it. For example, an
                    // ancestor measured at 400 with widthRatio 0.5 and padding 20 caps the width
                    // at 180. A non-positive limit is ignored.
                    if (fixedView_width > 0 && actual_width > fixedView_width) {
                        actual_width = fixedView_width;
                    }
                    if (fixedView_height > 0 && actual_height > fixedView_height) {
                        actual_height = fixedView_height;
                    }
                }
            }
        }

        Drawable mDrawable = getDrawable();
        if (mDrawable != null) {
            if (adjustWidthToHeight && adjustHeightToWidth) {
                double intrinsicWidth = mDrawable.getIntrinsicWidth();
                double intrinsicHeight = mDrawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so they fall back to normal
                // ImageView measuring.
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Uses the smaller scale so the image fits both sides. For example, a 200x100
                    // image in 300x300 gets scales 1.5 and 3, uses 1.5, and becomes 300x150.
                    double sx = Math.abs(actual_width / intrinsicWidth);
                    double sy = Math.abs(actual_height / intrinsicHeight);
                    sx = Math.min(sx, sy);
                    intrinsicWidth *= sx;
                    intrinsicHeight *= sx;
                    // Adding 0.5 before the int cast rounds to nearest. Padding is added back
                    // because the content sizes exclude it.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (intrinsicWidth + 0.5) + padding_horizontal, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (intrinsicHeight + 0.5) + padding_vertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeightToWidth) {
                double intrinsicWidth = mDrawable.getIntrinsicWidth();
                double intrinsicHeight = mDrawable.getIntrinsicHeight();
                if (intrinsicWidth > 0) {
                    // Width stays as given and height follows the image ratio. For example, a
                    // 400x300 image at content width 200 gives 150.5, which becomes 150 plus
                    // vertical padding.
                    double desiredHeight = (intrinsicHeight * actual_width / intrinsicWidth) + 0.5;
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) desiredHeight + padding_vertical, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidthToHeight) {
                double intrinsicWidth = mDrawable.getIntrinsicWidth();
                double intrinsicHeight = mDrawable.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    // Height stays as given and width follows the image ratio.
                    double desiredWidth = (intrinsicWidth * actual_height / intrinsicHeight) + 0.5;
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) desiredWidth + padding_horizontal, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Without a drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
