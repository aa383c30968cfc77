/*
 * Shared string keys, date patterns and numeric settings used across the app. In the code shown,
 * DATE_PATTERN configures MessageMapper's UTC parser, and CUSERNAME and CUSERCODE are the keys
 * that ConciergeUtils looks up in Registry. Only the string values matter to code that reads
 * stored data. Several values differ from their constant names, so changing a value, not a name,
 * is what affects matching.
 */
package pt.beware.wdaa.concierge.Utils;

public class Constants {

    public static final String POINT_KEY = "point";

    public static final String AREA_ID = "area_id";
    public static final String APP_ID = "app_id";
    public static final String LOCATION_ID = "locationID";
    public static final String FORM_ID = "form_id";
    public static final String REQUEST_TYPE_ID = "request_id";
    public static final String COUNTRY_ID = "country_id";
    public static final String SPLASHSCREEN_IMAGE_FN = "splashscreen_image.png";
    public static final String HOSPITALITY_TYPE_ID = "hospitality_type_id";
    public static final String SKIP_CONTENT_LEVELS = "skip_content_levels";
    public static final String TIMEZONE_NAME = "timezone_name";
    public static final String CLARICE_WELCOME = "clarice_welcome";
    /**
     * Has milliseconds and no zone field. MessageMapper copies it into its formatter once, when
     * that class loads, so reassigning this field afterwards does not change how MessageMapper
     * parses.
     */
    public static String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSS";
    /**
     * Same as DATE_PATTERN but without milliseconds.
     */
    public static String EXP_DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Date only, with no time of day.
     */
    public static String EVENT_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Unlike REPEAT_TIME_SERVICE, this is a mutable int, and the code shown states no unit for it.
     */
    public static int REPEAT_TIME = 10000;

    public static final String ENTITY = "entity";
    public static final String ENTITY_ID = "entity_id";
    public static final String CURRENT_SELECTED_LOCATION = "current_selected_location";
    public static String FILENAMES_LIST = "filenames_list";
    public static String GALLERY_POSITION = "gallery_position";
    public final static String BASE_MULTIMEDIA_URL = "base_multimedia_url";
    public static final String EXTERNAL_URL = "EXTERNAL_URL";
    public static final String EXPERIENCE_TYPE = "experience_type";
    public static final String EXPERIENCE_NAME = "experience_name";
    public static final String PARCELABLE = "parcel";
    public static final String IS_NEARBY = "is_nearby";
    public static final String TRIP_PROFILE_ID = "trip_profile_id";

    public static final String URL = "url";
    /**
     * The stored values here, "has_choose_location" and the like, differ from the constant names.
     * Lookups match on these strings, so keep them as they are.
     */
    public static final String HAS_CHOOSEN_LOCATION = "has_choose_location";
    public static final String HAS_CHOSE_ENTITY = "has_choose_entity";
    public static final String HAS_CHOOSE_CONTENT_LEVEL = "has_choose_content_level";
    /**
     * The constant name and its key string "welcome_msg_set" differ. Only the string is what gets
     * stored and compared.
     */
    public static final String POPULATED = "welcome_msg_set";

    /**
     * ConciergeUtils.hasUsername and hasPhoneNumber check for these keys with Registry.hasKey.
     * Changing either value changes which stored entry those checks look for.
     */
    public static final String CUSERNAME = "cusername";
    public static final String CUSERCODE = "cusercode";
    public static final String UUID = "uuid";
    public static final String SEEN_ONBOARDING = "seen_onboarding";
    public static final String DOWNLOAD_ALL = "download_all";

    public static final String IMAGE_RES_ID = "image_res_id";
    public static final String SELECTED_LOCATION_MENU_ITEM = "selected_location_menu_item";
    public static final String SELECTED_LOCATION_MENU_POS = "selected_location_menu_pos";
    public static final String CID = "cid";

    public static final String IS_PARTNER = "is_partner";
    public static final String IS_B2B = "is_b2b";
    public static final String errorPost = "errorPost";

    public static final String SELECTED_CATEGORY = "selected_category";
    public static final String SELECTED_CATEGORY_EVENTS = "selected_category_events";
    public static final String HAS_LOCAL_EXPERT = "has_local_expert";

    public static final String SCREEN_ID = "SCREEN_ID";
    public static final String CONTENT_ID = "content_id";
    public static final String CONTENT_TYPE = "content_type";
    public static final String EVENT_ID = "event_id";
    public static final String EVENT_NAME = "event_name";
    public static final String LOCAL_NOTIFICATIONS_SERVICE_ACTIVE = "local_notifications_service";
    public static final String SCREEN_VIEW_ID = "VIEW_ID";

    public static final String CUSTOM_SCREEN = "CUSTOM_SCREEN";
    public static final String TITLE = "TITLE";
    public static final String GROUP_LOGO = "GROUP_LOGO";
    public static final String GROUP_BG_COLOR = "GROUP_BG_COLOR";
    public static final String GROUP_FG_COLOR = "GROUP_FG_COLOR";
    public static final String GROUP_MULTIMEDIA = "GROUP_MULTIMEDIA";
    public static final String HAS_CHOSE_MEMBER = "has_chose_member";
    public static final String GROUP_MEMBER_ID = "group_member_id";

    public static final String CONTENT_LEVELS = "content_levels";
    public static final String MESSAGING_USER_ID = "messaging_user_id";
    public static final String EMAIL = "email";
    public static final String ROOM_NUMBER = "room_number";
    public static final String SYNC = "sync";
    public static final String DELETE_DATA = "delete_data";
    public static String SKIP = "skip";

    public static final String MOBILE_APP_ID = "mobile_app_id";

    public static final String HAS_PENDING_MESSAGES = "has_pending_messages";
    /**
     * A plain count of 20, defined here with no unit.
     */
    public static final int MESSAGES_LIMIT = 20;
    /* 30 seconds */
    public static final long REPEAT_TIME_SERVICE = 30 * 1000;
    /**
     * Paired by name with DISTANCE_THRESHOLD_KEY below, which is a separate string key.
     */
    public static final int DISTANCE_THRESHOLD_VALUE = 300;
    public static final String DISTANCE_THRESHOLD_KEY = "distance_threshold";

    public static final String ORIGINAL_APP_ID = "original_app_id";
    public static final String ORIGINAL_ENTITY_ID = "original_entity_id";

    /* CONCIERGE */
    public static final String CONCIERGE_STATE = "Concierge_State";

    /**
     * The value ends with a space, so any text appended to it follows after that space.
     */
    public static final String CONTACT_CLICK = "Contact ";

    /**
     * A non-static inner class that only groups cache key strings. Compile-time string constants
     * are allowed in it, and they are reached as Constants.IMAGE_CACHE_KEYS.BLURRED_CITY_IMAGE
     * without creating an instance.
     */
    public abstract class IMAGE_CACHE_KEYS {
        public static final String BLURRED_CITY_IMAGE = "blurred_city_image";
        public static final String LOCATION_PIN_BLACK = "location_pin_black";
    }

}
