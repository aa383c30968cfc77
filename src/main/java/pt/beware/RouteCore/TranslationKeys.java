/*
 * Holds the string keys used to look up translated labels, plus a few plain English texts in the
 * constants ending in _FB or _FALLBACK. A lookup works only when the key text is identical,
 * including case and any trailing space. Callers should therefore use these constants rather than
 * retyped literals. The class holds nothing but constants and cannot be instantiated.
 */
package pt.beware.RouteCore;

/**
 * Constants for the keys to the translation elements.
 */
@SuppressWarnings("WeakerAccess")
public final class TranslationKeys {
    /**
     * The private constructor leaves the class usable only as a namespace for its constants.
     */
    private TranslationKeys() {
    }
    public static final String ALL = "all";
    public static final String APRIL_TO_OCTOBER = "april_to_october";
    public static final String AR_HI = "ar_hi";
    public static final String AUTO_STOP_TIME = "auto_stop_time";
    public static final String BEST = "best";
    public static final String CANCEL = "cancel";
    /**
     * This value is capitalised, unlike most keys, so it matches only a label stored with that
     * exact case.
     */
    public static final String CANCELED = "Canceled";
    public static final String CHANGE_LOCATION = "change_location";
    /**
     * The string value is what gets matched, not the constant name, so the constant can be renamed
     * but the string must stay as it is.
     */
    public static final String CHILDREN_5_10 = "childer_5_10";
    public static final String CHOOSE = "choose";
    public static final String CHOOSE_STOP_TO_ASSOCIATE = "choose_stop_to_associate";
    public static final String CLEAR_HISTORY = "clear_history";
    /**
     * The trailing space is part of the key and is needed for the lookup to match.
     */
    public static final String CLOSE = "close ";
    public static final String CODE_ALREADY_EXISTS = "code_already_exists";
    public static final String CODE_ALREADY_EXISTS_HI = "code_already_exists_hi";
    public static final String CODE_NOT_RECOGNIZED = "code_not_recognized";
    public static final String CODE_NOT_RECOGNIZED_HI = "code_not_recognized_hi";
    public static final String COULDNT_UPDATE_TRY_LATER = "couldnt_update_try_later";
    public static final String DESCRIPTION = "description";
    public static final String DISCOUNTS = "discounts";
    /**
     * The trailing space belongs to the key, as it does for CLOSE.
     */
    public static final String DONE = "done ";
    public static final String DOWNLOADING_PICTURES = "downloading_pictures";
    /**
     * This is English display text rather than a key, paired with DOWNLOADING_PICTURES above.
     */
    public static final String DOWNLOADING_PICTURES_FB = "Downloading pictures…";
    public static final String DOWNLOAD_AUDIOS = "download_audios";
    public static final String DOWNLOAD_AUDIO_HI = "download_audio_hi";
    public static final String DO_YOU_REMOVE_PICTURE = "do_you_remove_picture";
    public static final String DO_YOU_WANT_CLEAR = "do_you_want_clear";
    public static final String DO_YOU_WANT_DOWNLOAD_AUDIOS = "do_you_want_download_audios";
    public static final String DO_YOU_WANT_TO_CREATE_POI = "do_you_want_to_create_poi";
    public static final String DO_YOU_WANT_TO_STOP = "do_you_want_to_stop";
    public static final String EAST_ROUTE = "east_route";
    public static final String ERROR_HI = "error_hi";
    public static final String EVERY_25_MINUTES = "every_25_minutes";
    public static final String FACEBOOK = "facebook";
    public static final String FIND_STOP = "find_stop";
    public static final String FIRST_BUS_9_AM = "first_bus_9_am";
    public static final String FOR_CHILDREN_UNDER = "for_children_under";
    /**
     * Java identifiers cannot start with a digit, so the constant spells the number out while the
     * key keeps "48_hours".
     */
    public static final String FOURTY_EIGHT_HOURS = "48_hours";
    public static final String GALLERY_HI = "gallery_hi";
    public static final String GPS = "gps";
    public static final String HYBRID = "hybrid";
    public static final String INFORMATIONS_HI = "informations_hi";
    public static final String INFO_HI = "info_hi";
    public static final String INSERT_TITLE = "insert_title";
    public static final String LANGUAGE = "language";
    public static final String LANGUAGES_HI = "languages_hi";
    public static final String LAST_BUS_7_PM = "last_bus_7_pm";
    /**
     * This value is capitalised, like CANCELED, and matches only that exact case.
     */
    public static final String LIST = "List";
    public static final String MAP = "map";
    /**
     * The key is longer than the constant name suggests; code that builds the key text by hand
     * must use the full value.
     */
    public static final String NEW_POINT = "new_point_of_interest";
    public static final String NEW_POINT_NEEDS_NAME = "new_point_needs_name";
    public static final String NO = "no";
    public static final String NOTICE = "notice";
    public static final String NOT_SPECIFIC = "not_specific";
    public static final String NOVEMBER_TO_MARCH = "november_to_march";
    public static final String NO_CONTENTS = "no_contents";
    public static final String NO_DISCOUNTS = "no_discounts";
    public static final String NO_INTERNET = "no_internet";
    /**
     * This is a full English sentence rather than a key. It is paired with NO_INTERNET, whose
     * value is also held by Utils.NO_INTERNET.
     */
    public static final String NO_INTERNET_FALLBACK = "You are not connected to the Internet.";
    public static final String OK = "ok";
    public static final String PICTURE = "picture";
    public static final String PICTURE_SAVED_SUCCESSFULLY_PHOTO_ALBUM = "picture_saved_sucessful_photo_album";
    public static final String PICTURE_SENT_TO_FACEBOOK = "picture_sent_to_facebook";
    /**
     * The trailing space is part of the key.
     */
    public static final String PLEASE_INSERT_CODE_DPOINT = "please_insert_code_dpoint ";
    public static final String POINTS_OF_INTEREST = "points_of_interest";
    public static final String PRICES = "prices";
    public static final String PRICES_HI = "prices_hi";
    public static final String ROUTE = "route";
    public static final String ROUTES = "routes";
    public static final String ROUTES_HI = "routes_hi";
    public static final String SATELLITE = "satellite";

    /**
     * The deprecated SAVE_PONT below points to this same value, so old references still resolve to
     * the same key.
     */
    public static final String SAVE_POINT = "save_point";
    /** @deprecated Renamed to {@link #SAVE_POINT} */
    @Deprecated
    public static final String SAVE_PONT = SAVE_POINT;

    /**
     * The trailing space is part of the key.
     */
    public static final String SAVING_TO_PHOTOS_ALBUM = "saving_to_photos_album ";
    public static final String SCHEDULES = "schedules";
    public static final String SCHEDULES_HI = "schedules_hi";
    public static final String SENDING_PICTURE = "sending_picture";
    public static final String SETTINGS_HI = "settings_hi";
    /**
     * The name and value differ here: SHOULD_UPDATE carries "content_update".
     */
    public static final String SHOULD_UPDATE = "content_update";
    public static final String SPOT = "spot";
    public static final String START_HI = "start_hi";
    public static final String SUCCESS = "success";
    public static final String SUMMER = "summer";
    public static final String THERE_ARE_NO_ROUTES_FOR_LANGUAGE = "there_are_no_routes_for_language";
    /**
     * The value is shorter than the constant name: "no_vending_spots".
     */
    public static final String THERE_ARE_NO_VENDING_SPOTS = "no_vending_spots";
    public static final String TOUR_SALES = "tour_sales";
    public static final String TOUR_SALES_HI = "tour_sales_hi";
    /**
     * The string is matched exactly as written, whatever the constant name suggests.
     */
    public static final String TO_PROCEED_YOU_MUST = "to_proced_you_must";
    public static final String UNABLE_SAVE_PHOTO_ALBUM = "unable_save_photo_album";
    public static final String UNABLE_TO_SEND_TO_FACEBOOK = "unable_to_send_to_facebook";
    public static final String UPDATE_COMPLETED = "update_completed";
    /**
     * This is English display text paired with UPDATE_COMPLETED.
     */
    public static final String UPDATE_COMPLETED_FB = "Update Completed.";
    /**
     * The value uses "uncompleted" while the name uses NOT_COMPLETED.
     */
    public static final String UPDATE_NOT_COMPLETED = "update_uncompleted";
    /**
     * This is English display text paired with UPDATE_NOT_COMPLETED.
     */
    public static final String UPDATE_NOT_COMPLETED_FB = "Update uncompleted…";
    public static final String UPDATING_CONTENTS = "updating_contents";
    /**
     * This is English display text paired with UPDATING_CONTENTS.
     */
    public static final String UPDATING_CONTENTS_FB = "Updating Contents…";
    public static final String WARNING = "warning";
    public static final String WINTER = "winter";
    public static final String YES = "yes";
    public static final String YOU_CAN_DOWNLOAD_AUDIO_LATER_HI = "you_can_download_audio_later_hi";
}
