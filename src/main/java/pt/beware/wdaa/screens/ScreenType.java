package pt.beware.wdaa.screens;

import android.support.annotation.Nullable;

/**
 * The types of menu screen, named by the code each configuration screen carries.
 */
public enum ScreenType {
    /** The entity (hotel) screen, whose views are the entity tabs and shortcuts */
    ENTITY,
    /** The list of places */
    PLACES,
    /** The list of collections (routes) */
    COLLECTIONS,
    /** The events agenda */
    EVENTS,
    /** The local expert routes */
    LOCAL_EXPERT,
    /** Any other code: a custom screen shown through its views */
    Unknown;

    /**
     * Matches the code against the constant names, ignoring case. A code no constant has gives
     * Unknown; a null code (screens built in the app) gives null.
     */
    @Nullable
    public static ScreenType fromCode(@Nullable String code) {
        if (code == null) return null;
        for (ScreenType type : values()) {
            if (type != Unknown && type.name().equalsIgnoreCase(code)) return type;
        }
        return Unknown;
    }
}
