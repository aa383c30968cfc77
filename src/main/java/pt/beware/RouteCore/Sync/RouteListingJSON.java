package pt.beware.RouteCore.Sync;

import com.renleren.common.utils.JSONDeserializable;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import pt.beware.RouteCore.Route;
import pt.beware.common.TranslationsJSON;

/** A JSON "object" to store the route listing. */
public class RouteListingJSON implements JSONDeserializable {

    TranslationsJSON translations;

    ArrayList<Route> routes;

    /**
     * Mapped from the JSON field "calendar_version".
     */
    @SerializedName("calendar_version")
    int calendarVersion;

    /**
     * Gets the routes.
     *
     * @return the routes
     */
    public ArrayList<Route> getRoutes() {
        return routes;
    }


     /**
     * Gets the calendar version.
     *
     * @return the calendar version.
     */
    public int getCalendarVersion() {
        return calendarVersion;
    }


     /**
     * Gets the translations.
     *
     * @return the translations
     */
    public TranslationsJSON getTranslations() {
        return translations;
    }

    /**
     * Needs both routes and translations to be non-null, or this throws.
     */
    public String toString() {
        return "[RouteJSON R:" + routes.size() + " calV: " + calendarVersion + " translations: " + translations.size() + "]";
    }

    /**
     * Routes may be absent; nothing runs then.
     */
    public void afterDeserialization() {
        if (routes != null) {
            for (Route r : routes) r.performAfterJSONSerialization();

        }
    }
}
