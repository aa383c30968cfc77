/*
 * Declares a lookup from a fixed set of color types to an ARGB color int.
 */
package pt.beware.wdaa.common;

import android.support.annotation.ColorInt;

/**
 * Provides the app's colors by type.
 */
public interface Colorizer {
    @ColorInt
    public int getColor(ColorTypes type);

    public enum ColorTypes {
        MAIN_COLOR, SUBTITLE_COLOR,
        TITLE_COLOR, MAIN_TEXT,
        BACKGROUND, SECONDARY, INACTIVE_COLOR
    }
}
