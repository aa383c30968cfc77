package pt.beware.RouteCore.Sync;

import android.location.Location;
import android.support.annotation.Nullable;

import bolts.Task;

import com.renleren.common.ApiClient;
import com.renleren.common.VolleyApiClient;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.BewareApi;
import pt.beware.common.TranslationsJSON;

public class MySightApi2 extends BewareApi {
    private static String sTAG = CodeUtils.getTag(MySightApi2.class);
    protected static MySightApi2 sInstance;

    static {
        // This API's production and staging urls, set before the instance is created.
        URL_PRODUCTION = System.getProperty("wdaa.server.url", "http://api-prd.example");
        URL_STAGING = System.getProperty("wdaa.server.url", "http://api-qa.example");
        sInstance = new MySightApi2();
    }

    /**
     * Returns the single instance built in the static block.
     */
    public static MySightApi2 Get() {
        return sInstance;
    }

    private MySightApi2(ApiClient apiClient) {
        super(apiClient);
    }

    private MySightApi2() {
        this(new VolleyApiClient());
    }

    /**
     * Fetches the translations within the API.
     */
    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations() {
        return sInstance.get("translationlabels=true",
                             TranslationsJSON.TranslationsContainerJSON.class);
    }

    /**
     * When true, reads the bundled translationlabels.json instead of calling the API.
     */
    public static Task<TranslationsJSON.TranslationsContainerJSON> getAppTranslations(boolean sLoadOfflineFile) {
        if (sLoadOfflineFile) {
            return sInstance.load("translationlabels.json",
                                  TranslationsJSON.TranslationsContainerJSON.class);
        } else {
            return getAppTranslations();
        }
    }

    /**
    * Fetches the list of routes.
    *
    * @param contentLevels Only fetch the intended content levels.
    * @return A RouteListingJSON with a list of Route metadata.
    */
    public static Task<RouteListingJSON> getRouteListing(@Nullable ArrayList<Integer> contentLevels) {
        // An unset "is_b2b" preference counts as true, so the plain listing without filters is the
        // default.
        boolean isB2B = PreferencesManager.getSharedPreferences().getBoolean("is_b2b", true);
        Log.d("API_API", "Is B2B: " + isB2B);
        if (isB2B) {
            return sInstance.get("routelisting=true", RouteListingJSON.class);
        } else {
            // Both ids fall back to 0 when the preference is unset, and 0 is then sent as is.
            int locationID = PreferencesManager.getParameter(null, "locationID", 0);
            int tripProfile = PreferencesManager.getParameter(null, "trip_profile_id", 0);
            Log.d("API_API", "Trip profile: " + tripProfile);
            // Parameters are joined with ";" into a single query string.
            return sInstance.get("routelisting=true;tripprofiles=" + tripProfile + ";locationid=" + locationID + ";contentlevels=" + getQueryParamFromList(contentLevels), RouteListingJSON.class);
        }
    }

    /**
     * A single element is sent bare and anything else in brackets: [3] gives "3", [1, 2] gives
     * "[1,2]", an empty list gives "[]".
     */
    public static String getQueryParamFromList(@Nullable List<?> list) {
        if (list != null && list.size() == 1) {
            return String.valueOf(list.get(0));
        } else {
            return "[" + StringUtils.join(list, ',') + "]";
        }
    }

    /**
     * Fetches the description of a route.
     *
     * @param destination ID of the route.
     * @param tripProfileIDs The tripProfileIDs this route uses. Only one is expected, but can take more.
     * @param refLocation The reference location, sent as latitude and longitude.
     * @param contentLevels Only fetch the intended content levels.
     * @return A RouteDescriptionJSON for the required route.
     */
    public static Task<RouteDescriptionJSON> getRouteDescription(int destination,
                                                                 @Nullable ArrayList<Integer> contentLevels,
                                                                 ArrayList<Integer> tripProfileIDs,
                                                                 Location refLocation) {
        boolean isB2B = PreferencesManager.getSharedPreferences().getBoolean("is_b2b", true);
        // In B2B mode only the route id is sent; content levels, trip profiles and location are
        // ignored.
        if (isB2B) {
            return sInstance.get("routedescription=true;routeid=" + destination, RouteDescriptionJSON.class);
        } else {
            // refLocation is dereferenced on this branch, so it must not be null here.
            String tripProfiles = getQueryParamFromList(tripProfileIDs);
            String contentLevelString = getQueryParamFromList(contentLevels);
            return sInstance.get("routedescription=true;routeid=" + destination + ";contentlevels=" + contentLevelString + ";tripprofiles=" + tripProfiles + ";reflatitude=" + refLocation.getLatitude() + ";reflongitude=" + refLocation.getLongitude(), RouteDescriptionJSON.class);
        }
    }
}
