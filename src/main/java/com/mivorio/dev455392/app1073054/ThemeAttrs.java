/*
 * Works along two paths. getResourceId and getColor resolve one attribute against the context's
 * theme. obtainStyle loads the fixed STYLE_COLORS pair from a style resource, and
 * getForegroundColor and getSecondaryColor read that pair by index. The caller owns the returned
 * TypedArray and recycles it when done.
 */
package com.mivorio.dev455392.app1073054;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads the theme's attributes and the colours of the toolbar style (R.attr.toolbar_theme). */
public class ThemeAttrs {
    // Sorted ascending, as obtainStyledAttributes needs
    private static final int[] STYLE_COLORS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** The resource a theme attribute points at, or 0 when the theme does not set it. */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_COLORS);
    }

    /** The style's text colour, or -1 when it has none. */
    static int getForegroundColor(TypedArray style) {
        // Index 0 is textColorPrimary, the first entry of STYLE_COLORS; reordering that array
        // changes the colour each getter returns.
        return style.getColor(0, -1);
    }

    static int getSecondaryColor(TypedArray style, int fallback) {
        return style.getColor(1, fallback);
    }

    /** The colour of a theme attribute, or -1 when the theme does not set it. */
    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return -1;
        }
        // A colour written literally in the theme is returned as it is; otherwise the attribute
        // points at a colour resource, which is read through its resourceId.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT ? value.data : context.getResources().getColor(value.resourceId);
    }
}
