/*
 * Builds the category options a places filter offers. Each category is keyed by a translation
 * code, shows its localized text and may carry a PNG icon name. getCategoriesFromPointList reduces
 * a list of points to one category per distinct non-empty code. The two nested interfaces are
 * callbacks that receive the chosen categories or a distance.
 */
package pt.beware.wdaa.places;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.common.Localization;

public class FilterCategory implements Comparable<FilterCategory> {
    public final String code;
    @Nullable public final String icon;
    private final String name;
    public boolean selected;

    public FilterCategory(String code, String icon) {
        assert code != null;
        this.code = code;
        this.name = Localization.t(code);
        // Appends ".png" unless the name already ends in "png": "pin" becomes "pin.png", "pin.png"
        // stays as is, and a null icon stays null.
        this.icon = icon != null ? icon + (icon.endsWith("png") ? "" : ".png") : null;
    }

    /**
     * Traverses a list of points getting their categories
     */
    public static Collection<FilterCategory> getCategoriesFromPointList(List<? extends Point> points) {
        Map<String, FilterCategory> categories = new HashMap<>();
        if (!points.isEmpty()) {
            // The first point's type decides for the whole list whether codes come from the event
            // name, through a cast to Event, or from the subtype name code.
            Point.PointType type = points.get(0).getType();
            for (Point point : points) {
                String categoryNameCode;
                if (type == Point.PointType.event) {
                    categoryNameCode = ((Event) point).getEventNameCode();
                } else {
                    categoryNameCode = point.getSubTypeNameCode();
                }
                String categoryIcon = point.icon_link;
                // Null or empty codes produce no category, and for a repeated code the icon of the
                // first point seen is kept.
                if (StringUtils.isNotEmpty(categoryNameCode)) {
                    if (!categories.containsKey(categoryNameCode)) {
                        categories.put(categoryNameCode, new FilterCategory(categoryNameCode, categoryIcon));
                    }
                }
            }
        }

        return categories.values();
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return CodeUtils.hash(code);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FilterCategory && code.equals(((FilterCategory) o).code);
    }

    @Override
    public int compareTo(@NonNull FilterCategory another) {
        // Ordering follows the localized display name, while equals and hashCode depend only on
        // code.
        return name.compareTo(another.name);
    }

    public interface CategoryFilter {
        void filter(List<FilterCategory> categories);
    }

    public interface DistanceFilter {
        void filter(int distance);
    }
}
