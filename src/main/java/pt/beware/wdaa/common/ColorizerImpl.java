/*
 * Supplies app colors through a lazily created singleton. init creates the single instance on its
 * first call and returns that same instance afterwards. getColor maps each color type to the
 * matching color held by Configuration.
 */
package pt.beware.wdaa.common;

import android.graphics.Color;

import pt.beware.wdaa.services.Configuration;

public class ColorizerImpl implements Colorizer {
    private static Colorizer instance = null;

    private ColorizerImpl() {
    }

    /**
     * Synchronized, so concurrent first calls cannot build two instances.
     */
    public static synchronized Colorizer init() {
        if (instance == null) {
            instance = new ColorizerImpl();
        }
        return instance;
    }

    // ------------------------------------------------------------------------
    // Public Interface
    // ------------------------------------------------------------------------

    @Override
    public int getColor(ColorTypes type) {
        int r;

        switch (type) {
            // Main and title colors return the same configured value.
            case MAIN_COLOR:
            case TITLE_COLOR:
                r = Configuration.getMainColor();
                break;
            case SUBTITLE_COLOR:
                r = Configuration.getSubtitleColor();
                break;
            case MAIN_TEXT:
                r = Configuration.getMainTextColor();
                break;
            case BACKGROUND:
                r = Configuration.getBackgroundColor();
                break;
            case SECONDARY:
                r = Configuration.getSecondaryColor();
                break;
            case INACTIVE_COLOR:
                r = Configuration.getInactiveColor();
                break;
            // Any type without a case gets opaque magenta (alpha 255, red 255, green 0, blue 255).
            default:
                r = Color.argb(255, 255, 0, 255);
        }

        return r;
    }
}
