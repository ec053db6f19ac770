package com.brameto.laguavrillavignemp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

// Reads values out of the current theme and the app's settings.
public class ThemeUtils {
    /**
     * The order matters: getTextColor reads index 0 and getSecondaryTextColor reads index 1.
     */
    private static final int[] TEXT_COLOR_ATTRS = {
            android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    // The resource an attribute of the theme points at, or 0 when the theme has none.
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * The colour an attribute of the theme resolves to, or black when the theme has none.
     */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : Color.BLACK;
    }

    // The text colours of a style, for getTextColor and getSecondaryTextColor.
    public static TypedArray obtainStyle(Context context, int styleResId) {
        // The caller owns the returned TypedArray and must recycle it.
        return context.obtainStyledAttributes(styleResId, TEXT_COLOR_ATTRS);
    }

    public static int getTextColor(TypedArray style) {
        return style.getColor(0, Color.BLACK);
    }

    public static int getSecondaryTextColor(TypedArray style, int defaultColor) {
        return style.getColor(1, defaultColor);
    }

    public static boolean isColumnAdjustmentEnabled(Context context) {
        // This is a resource, so its value can differ by configuration.
        return context.getResources().getBoolean(R.bool.grid_column_adjustment);
    }

    // The width in pixels that the columns of a grid should add up to.
    public static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}
