/*
 * Keeps the app's settings in one SharedPreferences store, which is obtained when initRegistry
 * first builds the singleton. Static getters read one key each and return a default when it is
 * absent. Instance setters write through an editor with apply() and return the registry, so calls
 * can be chained on get(). initRegistry has to run before any getter or setter, because prefs is
 * assigned only in the constructor. The concierge state is also held in memory as a parsed object;
 * setConciergeState updates that copy and clear resets it. setLocationSkipHospitality and
 * setHospitality each write several keys for one location choice.
 */
package pt.beware.wdaa.common;

import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Patterns;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.services.LocationsB2C;

/**
 * Stores and retrieves necessary values from {@link SharedPreferences}.
 */
@SuppressWarnings("ConstantConditions")
public final class Registry {

    private static final String TAG = "Registry";
    /**
     * Stays null until initRegistry runs, so get() returns null before that.
     */
    private static Registry instance;
    /**
     * Shared by every static getter and instance setter; it is assigned only by the constructor.
     */
    private static SharedPreferences prefs;
    /**
     * In-memory copy of the Concierge_State JSON. While it is null, each getConciergeState call
     * reads the store again, so a missing key is looked up on every call.
     */
    @Nullable
    static MessageData.ConciergeState cachedState;

    private Registry() {
        prefs = PreferencesManager.getSharedPreferences();
    }

    /**
     * Initiates the registry on the application.
     */
    public static synchronized void initRegistry() {
        Log.d("REGISTRY", "Init registry");
        // The method is synchronized, so concurrent first calls create only one instance; later
        // calls keep the existing instance and its prefs.
        if (instance == null) {
            instance = new Registry();
        }
    }

    /**
     * Get the singleton instance.
     *
     * @return Return the instance.
     */
    public static Registry get() {
        return instance;
    }

    public static int getAppId() {
        // Falls back to BuildConfig.APPID when no app id has been stored.
        return prefs.getInt("app_id", BuildConfig.APPID);
    }

    public static String getCustomerId() {
        return String.valueOf("CUSTOMER_ID_PLACEHOLDER");
    }

    /**
     * Gives "-1" when no trip profile has been stored.
     */
    public static String getTripProfileIdStr() {
        return String.valueOf(getTripProfileId());
    }

    public static int getTripProfileId() {
        return prefs.getInt("trip_profile_id", -1);
    }

    @Nullable
    public static String getMobileAppIdStr() {
        // -1 is the "unset" value and maps to null; a stored 42 becomes "42".
        int mobileAppId = getMobileAppId();
        return mobileAppId == -1 ? null : String.valueOf(mobileAppId);
    }

    public static int getMobileAppId() {
        return prefs.getInt("mobile_app_id", -1);
    }

    public static String getContentLevelId() {
        // Uses the toString form of the current entity's content levels, or an empty string when
        // there is no entity or it has no levels.
        return Entity.getEntity() != null && Entity.getEntity().getContentLevels() != null
                ? Entity.getEntity().getContentLevels().toString()
                : "";
    }

    @NonNull
    public static String getDeviceId() {
        return prefs.getString("uuid", "");
    }

    public static String getConciergeUserName() {
        return prefs.getString("cusername", "");
    }

    public static String getConciergeUserCode() {
        return prefs.getString("cusercode", "");
    }

    /**
     * Returns 0 when unset. A negative id passed to setConciergeId removes the key, so reading it
     * back also gives 0.
     */
    public static int getConciergeId() {
        return prefs.getInt("cid", 0);
    }

    public static int getDistanceThreshold() {
        // Comes from a constant and is never read from the store.
        return Constants.DISTANCE_THRESHOLD_VALUE;
    }

    public static Location getLastRequestLocation() {
        // setLastRequestLocation writes this as "lat:lon" under the key "distance_threshold". For
        // example "38.7:-9.1" gives latitude 38.7 and longitude -9.1. When nothing is stored the
        // method returns null.
        String lastRequestLocationStr = prefs.getString("distance_threshold", null);
        Location lastRequestLocation = null;
        if (lastRequestLocationStr != null) {
            String[] split = lastRequestLocationStr.split(":");
            lastRequestLocation = new Location("");
            lastRequestLocation.setLatitude(Double.parseDouble(split[0]));
            lastRequestLocation.setLongitude(Double.parseDouble(split[1]));
        }
        return lastRequestLocation;
    }

    @Nullable
    public static Configuration.TripProfile getCurrentProfile() {
        // Searches the configuration's trip profiles in order for the stored id and takes the
        // first match; it returns null when none matches, including the unset value -1.
        final int tripProfileId = getTripProfileId();
        final Configuration configurationDb = Configuration.getConfiguration();
        final List<Configuration.TripProfile> tripProfiles = configurationDb.getTripProfiles();
        Configuration.TripProfile currentProfile = null;

        for (Configuration.TripProfile profile : tripProfiles) {
            if (profile.getId() == tripProfileId) {
                currentProfile = profile;
                break;
            }
        }

        return currentProfile;
    }

    /**
     * This is an instance method, unlike most getters, so callers reach it through get().
     */
    public boolean isPartner() {
        return prefs.getBoolean("is_partner", false);
    }

    public static int getLocationId() {
        return prefs.getInt("locationID", -1);
    }

    public static String getHospitalityTypeId() {
        // Gives "-1" when unset.
        return String.valueOf(prefs.getInt("hospitality_type_id", -1));
    }

    public static String getOriginalEntityIdStr() {
        return String.valueOf(getOriginalEntityId());
    }

    public static int getOriginalEntityId() {
        return prefs.getInt("original_entity_id", -1);
    }

    public static int getOriginalAppId() {
        return prefs.getInt("original_app_id", -1);
    }

    public static boolean hasChoseEntity() {
        // The flag under "has_choose_entity" is written only by setChoseEntity and removed by
        // clear.
        return prefs.getBoolean("has_choose_entity", false);
    }

    public static boolean isOnBoardingCompleted() {
        // Reads "has_choose_location", which setOnBoardingCompleted sets to true.
        return prefs.getBoolean("has_choose_location", false);
    }

    public static String getBaseMultimediaUrl() {
        return prefs.getString("base_multimedia_url", null);
    }

    @Nullable
    public static MessageData.ConciergeState getConciergeState() {
        // The JSON is parsed with Gson only on the first call after a reset, and the same object
        // is reused after that.
        if (cachedState == null) {
            String json = prefs.getString("Concierge_State", null);
            cachedState = (json==null) ? null : new Gson().fromJson(json, MessageData.ConciergeState.class);
        }
        return cachedState;
    }

    public static boolean hasSkipped() {
        return prefs.getBoolean(Constants.SKIP, false);
    }

    public static String getSelectedCategory() {
        return prefs.getString("selected_category", null);
    }

    public static String getEventsSelectedCategory() {
        return prefs.getString("selected_category_events", null);
    }

    public static int getSelectedLocationMenuItem() {
        return prefs.getInt("selected_location_menu_item", 0);
    }

    public static boolean hasLocalExpert() {
        return prefs.getBoolean("has_local_expert", false);
    }

    public static boolean isLocalNotificationsActive() {
        return prefs.getBoolean("local_notifications_service", false);
    }

    public static boolean hasChoseMember() {
        return prefs.getBoolean("has_chose_member", false);
    }

    /**
     * Whether the app interacts in B2B or B2C mode; defaults to the build setting.
     *
     * @return True if B2B; false otherwise.
     */
    public static boolean isB2B() {
        return prefs.getBoolean("is_b2b", BuildConfig.IS_B2B);
    }

    public static boolean isB2C() {
        return !isB2B();
    }

    /**
     * Get a list of content levels.
     *
     * @return All content levels to be fetch in the application.
     */
    public static List<Integer> getContentLevels() {
        // setContentLevels stores the levels as a comma-joined string. For example "1,4,7" gives
        // [1, 4, 7]. An empty or absent value gives an empty list, and a non-numeric item throws
        // NumberFormatException.
        String contentLevels = prefs.getString("content_levels", "");
        ArrayList<Integer> contentLevelsList = new ArrayList<>();
        if (!contentLevels.isEmpty()) {
            String[] split = contentLevels.split(",");
            for (String level : split) {
                contentLevelsList.add(Integer.valueOf(level));
            }
        }
        return contentLevelsList;
    }

    @Nullable
    public static String getTimezoneName() {
        return prefs.getString("timezone_name", null);
    }

    public static int getSelectedLocationMenuPos() {
        return prefs.getInt("selected_location_menu_pos", 0);
    }

    public static MySightLocationManager.LOCATION getCurrentSelectedLocation() {
        // The value is the enum ordinal written by setCurrentSelectedLocation, and the default 0
        // is the first constant. An ordinal outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        int ordinal = prefs.getInt("current_selected_location", 0);
        return MySightLocationManager.LOCATION.values()[ordinal];
    }

    public static int getAreaId() {
        return prefs.getInt("area_id", 0);
    }


    @Nullable
    public static String getEmail() {
        return prefs.getString("email", null);
    }

    @Nullable
    public static String getRoomNumber() {
        // Any exception from the read, such as a value of another type stored under this key,
        // yields null.
        try {
            return prefs.getString("room_number", null);
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    public static String getGroupMultimedia() {
        return prefs.getString("GROUP_MULTIMEDIA", null);
    }

    @Nullable
    public static String getGroupLogo() {
        return prefs.getString("GROUP_LOGO", null);
    }

    public static int getGroupBackgroundColor() {
        // Returns 0 when unset or after setGroupBackgroundColor(null) removed the key.
        return prefs.getInt("GROUP_BG_COLOR", 0);
    }

    public static int getGroupForegroundColor() {
        return prefs.getInt("GROUP_FG_COLOR", 0);
    }

    @Nullable
    public static Integer getIntOrNull(String id) {
        // -1 is the absent value, so a stored -1 is also reported as null.
        int i = prefs.getInt(id, -1);
        return i == -1 ? null : i;
    }

    /**
     * Setters return the singleton, so writes can be chained on get().
     */
    public Registry setAppId(int appId) {
        prefs.edit().putInt("app_id", appId).apply();
        return instance;
    }

    public Registry setAllContentLevels() {
        // Collects the id of each content level in the current configuration and stores them all
        // through setContentLevels.
        ArrayList<Integer> contentLvlIds = new ArrayList<>();
        final Configuration configuration = Configuration.getConfiguration();
        final Collection<Configuration.ContentLevels> contentLevels = configuration.getContentLevels();
        for (Configuration.ContentLevels contentLevel : contentLevels) {
            contentLvlIds.add(contentLevel.getId());
        }
        return setContentLevels(contentLvlIds);
    }

    public Registry setContentLevels(Collection<Integer> contentLvlIds) {
        // For example [1, 4, 7] is stored as "1,4,7". An empty collection is stored as an empty
        // string, which getContentLevels reads back as an empty list.
        String contentLvls = StringUtils.join(contentLvlIds, ",");
        Log.d(TAG, "Set content levels: " + contentLvls);
        prefs.edit().putString("content_levels", contentLvls).apply();
        return instance;
    }

    public Registry setDeviceId(String uuid) {
        prefs.edit().putString("uuid", uuid).apply();
        // Returns this, which is the same object as the singleton.
        return this;
    }

    public Registry setConciergeId(int cid) {
        // A negative id removes the key instead of storing it; setHospitality relies on this by
        // passing -1.
        putIfPositive("cid", cid);
        return instance;
    }

    public Registry setConciergeUserName(@Nullable String cUsername) {
        // Android's editor treats a null value as removal, so getConciergeUserName then returns an
        // empty string.
        prefs.edit().putString("cusername", cUsername).apply();
        return instance;
    }

    public Registry setConciergeUserCode(@Nullable String cUserCode) {
        prefs.edit().putString("cusercode", cUserCode).apply();
        return instance;
    }

    public Registry setLastRequestLocation(Location location) {
        // Written as "lat:lon" using String.valueOf of each double, which is the format
        // getLastRequestLocation splits on ':'.
        String lastRequestLocation = String.valueOf(location.getLatitude()) + ":" + String.valueOf(location.getLongitude());
        prefs.edit().putString("distance_threshold", lastRequestLocation).apply();
        return instance;
    }

    public Registry setIsPartner(boolean isPartner) {
        prefs.edit().putBoolean("is_partner", isPartner).apply();
        return instance;
    }

    public Registry setTripProfile(int id) {
        prefs.edit().putInt("trip_profile_id", id).apply();
        return instance;
    }

    public Registry setLocationId(int id) {
        prefs.edit().putInt("locationID", id).apply();
        return instance;
    }

    public Registry setHospitalityTypeId(int id) {
        prefs.edit().putInt("hospitality_type_id", id).apply();
        return instance;
    }

    public Registry setOriginalEntityId(int id) {
        prefs.edit().putInt("original_entity_id", id).apply();
        return instance;
    }

    public Registry setMobileAppId(int id) {
        prefs.edit().putInt("mobile_app_id", id).apply();
        return instance;
    }

    public Registry setChoseEntity() {
        prefs.edit().putBoolean("has_choose_entity", true).apply();
        return instance;
    }

    public Registry setOnBoardingCompleted() {
        prefs.edit().putBoolean("has_choose_location", true).apply();
        return instance;
    }

    public Registry setBaseMultimediaUrl(String url) {
        prefs.edit().putString("base_multimedia_url", url).apply();
        return instance;
    }

    public Registry setConciergeState(MessageData.ConciergeState state) {
        // The cache is set before the write, so getConciergeState returns this object at once even
        // though apply() persists asynchronously.
        cachedState = state;
        String json = new Gson().toJson(state);
        Log.d(TAG, "State saved: " + json);
        prefs.edit().putString("Concierge_State", json).apply();
        return instance;
    }

    public Registry setSkip() {
        prefs.edit().putBoolean(Constants.SKIP, true).apply();
        return instance;
    }

    public Registry setSelectedCategory(String selectedCategory){
        prefs.edit().putString("selected_category",selectedCategory).apply();
        return instance;
    }

    public Registry setEventsSelectedCategory(String selectedCategory){
        prefs.edit().putString("selected_category_events",selectedCategory).apply();
        return instance;
    }

    public Registry setSelectedMenuItem(int selectedMenuItem){
        prefs.edit().putInt("selected_location_menu_item",selectedMenuItem).apply();
        return instance;
    }

    public Registry setLocalExpert(boolean has) {
        prefs.edit().putBoolean("has_local_expert", has).apply();
        return instance;
    }

    public Registry setChoseGroupMember(int groupId) {
        // The flag and the member id are written in one editor commit.
        prefs.edit().putBoolean("has_chose_member", true).putInt("group_member_id",groupId).apply();
        return instance;
    }

    public Registry setIsB2B(boolean isB2B) {
        prefs.edit().putBoolean("is_b2b", isB2B).apply();
         return instance;
    }

    public Registry setLocalNotificationsService() {
        prefs.edit().putBoolean("local_notifications_service", true).apply();
        return instance;
    }

    public Registry setOriginalAppId(int originalAppId) {
        prefs.edit().putInt("original_app_id", originalAppId).apply();
        return instance;
    }

    public Registry setTimezoneName(String name) {
        prefs.edit().putString("timezone_name", name).apply();
        return instance;
    }

    public Registry setLocationMenuPos(int pos) {
        prefs.edit().putInt("selected_location_menu_pos", pos).apply();
        return instance;
    }

    public Registry setCurrentSelectedLocation(MySightLocationManager.LOCATION value) {
        // Only the ordinal is stored, so reordering the enum's constants changes what earlier
        // stored values mean.
        prefs.edit().putInt("current_selected_location", value.ordinal()).apply();
        return this;
    }

    public Registry setAreaId(int id) {
        prefs.edit().putInt("area_id", id).apply();
        return this;
    }

    public Registry setEmail(String email) {
        // Only addresses matching Android's EMAIL_ADDRESS pattern are stored. Otherwise a warning
        // is logged and the previously stored email stays.
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            prefs.edit().putString("email", email).apply();
        } else {
            Log.w(TAG, "EMAIL " + email + " IS INVALID.");
        }
        return this;
    }

    public Registry setRoomNumber(String roomNumber) {
        prefs.edit().putString("room_number", roomNumber).apply();
        return this;
    }

    public Registry setGroupMultimedia(@Nullable String multimedia) {
        prefs.edit().putString("GROUP_MULTIMEDIA", multimedia).apply();
        return this;
    }

    public Registry setGroupLogo(@Nullable String logo) {
        prefs.edit().putString("GROUP_LOGO", logo).apply();
        return this;
    }

    public Registry setGroupBackgroundColor(@Nullable Integer color) {
        // Null removes the key, so getGroupBackgroundColor falls back to 0.
        if (color == null) {
            prefs.edit().remove("GROUP_BG_COLOR").apply();
        } else {
            prefs.edit().putInt("GROUP_BG_COLOR", color).apply();
        }
        return this;
    }

    public Registry setGroupForegroundColor(@Nullable Integer color) {
        // Null removes the key, so getGroupForegroundColor falls back to 0.
        if (color == null) {
            prefs.edit().remove("GROUP_FG_COLOR").apply();
        } else {
            prefs.edit().putInt("GROUP_FG_COLOR", color).apply();
        }
        return this;
    }

    public void putIfPositive(String id, int i) {
        // Only negative values remove the key; 0 and anything above it are stored.
        if (i < 0) {
            prefs.edit().remove(id).apply();
        } else {
            prefs.edit().putInt(id, i).apply();
        }
    }

    public static boolean hasKey(String key) {
        return prefs.contains(key);
    }

    /**
     * Erases a set of keys from the {@code SharedPreferences}.
     *
     * @param keys List of keys.
     */
    public static void clean(String... keys) {
        // All removals share one editor and a single apply().
        SharedPreferences.Editor edit = prefs.edit();
        for (String key : keys) {
            edit.remove(key);
        }
        edit.apply();
    }

    /**
     * Clears the registry.
     */
    public static void clear() {
        // Removes the session and choice keys. Keys not listed survive, for example uuid, app_id,
        // content_levels, is_b2b, base_multimedia_url, distance_threshold, original_app_id,
        // area_id, local_notifications_service and sync.
        clean(
                Constants.SKIP,
                "has_choose_location",
                "has_choose_entity",
                "selected_category",
                "selected_category_events",
                "has_chose_member",
                "clarice_welcome",
                "is_partner",
                "mobile_app_id",
                "GROUP_LOGO",
                "GROUP_MULTIMEDIA",
                "original_entity_id",
                "timezone_name",
                "trip_profile_id",
                "cusername",
                "cusercode",
                "cid",
                "locationID",
                "hospitality_type_id",
                "Concierge_State",
                "selected_location_menu_item",
                "has_local_expert",
                "email",
                "room_number",
                "GROUP_BG_COLOR",
                "GROUP_FG_COLOR",
                "group_member_id",
                "current_selected_location",
                "selected_location_menu_pos"
        );
        // Concierge_State was just removed, and without this reset getConciergeState would keep
        // returning the old object.
        cachedState = null;
    }

    public static void print() {
        // Logs every stored key and value, followed by a separator and then the derived values.
        Log.d(TAG, prefs.getAll().toString());
        Log.d(TAG, "\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014");
        Log.d(TAG, "CustomerId: " + getCustomerId());
        Log.d(TAG, "AppId: " + getAppId());
        Log.d(TAG, "DeviceId: " + getDeviceId());
        Log.d(TAG, "TripProfileId: " + getTripProfileIdStr());
        Log.d(TAG, "ContentLevels: " + getContentLevels());
        Log.d(TAG, "LocationId: " + getLocationId());
        Log.d(TAG, "OriginalEntityId: " + getOriginalEntityIdStr());
        Log.d(TAG, "MobileAppId: " + getMobileAppIdStr());
        Log.d(TAG, "CUsername: " + getConciergeUserName());
        Log.d(TAG, "CUsercode: " + getConciergeUserCode());
        Log.d(TAG, "ConciergeId: " + getConciergeId());
    }

    public static boolean shouldShowClariceWelcome() {
        // Defaults to true until setClariceWelcomeDisplayed stores false; clear removes the key,
        // so the welcome becomes due again.
        return prefs.getBoolean("clarice_welcome", true);
    }

    public Registry setClariceWelcomeDisplayed() {
        prefs.edit().putBoolean("clarice_welcome", false).apply();
        return this;
    }

    @Nullable
    public static Date getLastSuccessfulSync() {
        // The value is stored as epoch milliseconds; 0 or absent means no sync has been recorded,
        // and the method returns null.
        long sync = prefs.getLong("sync", 0);
        return sync == 0 ? null : new Date(sync);
    }

    public Registry setLastSuccessfulSync() {
        // Records the current time in epoch milliseconds.
        prefs.edit().putLong("sync", new Date().getTime()).apply();
        return this;
    }

    public Registry clearLastSuccessfulSync() {
        prefs.edit().remove("sync").apply();
        return this;
    }

    public Registry setLocationSkipHospitality(LocationsB2C location) {
        // Steps in order: all configuration content levels, then the location id, then the
        // location's entity id stored as the mobile app id, then the skip flag.
        setAllContentLevels();
        setLocationId(location.getLocationId());
        setMobileAppId(location.getEntityId());
        setSkip();
        return this;
    }

    public Registry setHospitality(EntityLocation firstLocation) {
        // The skip flag is cleared first, so hasSkipped turns false once a hospitality location
        // has been chosen.
        clean(Constants.SKIP);
        setIsPartner(firstLocation.isPartner());
        setHospitalityTypeId(firstLocation.getHospitalityTypeId());
        setOriginalEntityId(firstLocation.getEntityOriginalId());
        setMobileAppId(firstLocation.getMobileApplicationId());
        // Passing -1 goes through putIfPositive and removes any stored concierge id.
        setConciergeId(-1);
        return this;
    }
}
