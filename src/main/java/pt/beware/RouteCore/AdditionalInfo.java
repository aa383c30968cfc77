package pt.beware.RouteCore;

import android.support.annotation.Nullable;

import java.io.Serializable;

/**
 * One extra item of a point's information (for example opening hours or prices), with an icon, a
 * text and an image. A point keeps the list of them as JSON in its additionalInfoStr column.
 */
public class AdditionalInfo implements Serializable {
    String name;
    @Nullable String description;
    @Nullable String icon;
    @Nullable String multimedia;

    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getIcon() {
        return icon;
    }

    /**
     * URL of the image, or null when it has none.
     */
    @Nullable
    public String getMultimedia() {
        return multimedia;
    }
}
