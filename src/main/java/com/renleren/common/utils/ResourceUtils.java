/*
 * Static helpers for colours, screen width, app file paths and text size from dimension resources.
 */
package com.renleren.common.utils;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.DimenRes;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;

public class ResourceUtils {

    /**
     * The colour with each RGB channel reduced by the fraction (0.25 = 25% darker); alpha kept.
     */
    @ColorInt
    public static int computeDarkerColor(@ColorInt int color, double fraction) {
        // With fraction 0.25, f is 0.75, so a red of 201 becomes round(150.75) = 151.
        double f = 1 - fraction;
        return Color.argb(Color.alpha(color),
                (int) Math.round(Color.red(color) * f),
                (int) Math.round(Color.green(color) * f),
                (int) Math.round(Color.blue(color) * f));
    }

    /**
     * Text colours: pressed when pressed, disabled (if not 0) when disabled, normal otherwise.
     */
    public static ColorStateList createDualColorStateList(@ColorInt int normal, @ColorInt int pressed, @ColorInt int disabled) {
        // A disabled colour of 0 means no disabled state, so transparent black cannot be used for
        // it.
        if (disabled != 0) {
            return new ColorStateList(
                    new int[][]{{-android.R.attr.state_enabled}, {android.R.attr.state_pressed}, {}},
                    new int[]{disabled, pressed, normal});
        }
        return new ColorStateList(
                new int[][]{{android.R.attr.state_pressed}, {}},
                new int[]{pressed, normal});
    }

    public static int displayWidth() {
        // Read from the system resources, so no context is needed.
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /**
     * The file in the app's storage for a file name.
     */
    @Nullable
    public static File getFullPath(@Nullable String fileName) {
        return pt.beware.RouteCore.Utils.getFullPath(fileName);
    }

    public static void setTextSize(TextView textView, @DimenRes int dimen) {
        // getDimension already returns pixels, so the px unit keeps the size from being scaled a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources().getDimension(dimen));
    }
}
