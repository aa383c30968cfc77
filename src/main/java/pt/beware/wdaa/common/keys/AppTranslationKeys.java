/*
 * Holds the string keys the app uses for its labels and messages, grouped by area as the section
 * markers show, plus one method that pushes four of them into static fields of the RouteCore
 * library's RouteCoreHelper and Utils classes. Every member is static and the class cannot be
 * instantiated, so callers read the constants directly. The string value, not the constant's name,
 * is what a lookup with these keys compares. Several names differ from their values, so search by
 * value when tracing where a text comes from.
 */
package pt.beware.wdaa.common.keys;

import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.Utils;

public final class AppTranslationKeys {
    /**
     * Its value lacks the Label_wdaa_ prefix that most keys below share, and like every value here
     * it must match its entry character for character.
     */
    public static final String AR_HI = "ar_hi";

    // GENERAL
    public static final String YES = "Label_wdaa_yes";
    /**
     * YES and NO are two of the four keys that spread() copies into RouteCoreHelper, so changing
     * either value affects that library as well as this app.
     */
    public static final String NO = "Label_wdaa_no";
    public static final String LOADING = "Label_wdaa_loading";
    public static final String LOADING_SUGGESTIONS = "Label_wdaa_loading_suggestions";
    public static final String AGENDA = "Label_wdaa_agenda";
    public static final String CHANGE_CITY = "Label_wdaa_change_city";
    /**
     * The constant name and the key differ here: CHANGE resolves to the settings_change entry, so
     * searching for the key by the constant's name finds nothing.
     */
    public static final String CHANGE = "Label_wdaa_settings_change";
    public static final String UNAVAILABLE = "Label_wdaa_unvailable";
    /**
     * DOWNLOAD maps to the update_now key rather than a download key, another case where name and
     * value part ways.
     */
    public static final String DOWNLOAD = "Label_wdaa_update_now";
    public static final String LATER = "Label_wdaa_later";
    public static final String JUST_TELL_CLARICE = "Label_wdaa_just_tell_clarice";
    public static final String JUST_CHAT_WITH_CLARICE = "Label_wdaa_just_chat_with_clarice";
    public static final String CHAT_WITH_CLARICE = "Label_wdaa_chat_with_Clarice";
    /**
     * MUST_UPDATE, UPDATE_NOT_COMPLETED and SHOULD_UPDATE are three separate keys. Only
     * SHOULD_UPDATE is handed to RouteCoreHelper by spread(), and UPDATE_NOT_COMPLETED is one of
     * the few values without the Label_wdaa_ prefix.
     */
    public static final String MUST_UPDATE = "Label_wdaa_must_update_contents";
    public static final String UPDATE_NOT_COMPLETED = "update_uncompleted";
    public static final String SHOULD_UPDATE = "Label_wdaa_content_update";
    public static final String CURRENT_PLACE = "Label_wdaa_current_place";
    public static final String EXPERIENCES = "Label_wdaa_experiences";
    public static final String RATE_ON_APP_STORE = "Label_wdaa_RateUsOnTheAppStore";
    public static final String MORE_ENTITY_INFORMATION = "Label_wdaa_more_entity_information";
    public static final String AUGMENTED_REALITY = "Label_wdaa_augmented_reality";
    public static final String WEATHER = "Label_wdaa_weather";
    public static final String DESTINATION_NOT_ON_THE_LIST = "Label_wdaa_destination_not_on_the_list";
    public static final String WANT_SOME_CITY_TIPS = "Label_wdaa_want_some_city_tips";
    public static final String GET_DIRECTIONS = "Label_wdaa_get_directions";
    public static final String NEARBY = "Label_wdaa_nearby";
    public static final String CANCEL = "Label_wdaa_cancel";
    public static final String NEW_POINT_NEEDS_NAME = "Label_wdaa_new_point_needs_name";
    public static final String GO = "Label_wdaa_Go";
    public static final String NEW_POINT = "Label_wdaa_new_point_of_interest";
    public static final String SAVE_POINT = "Label_wdaa_save_point";
    public static final String CHANGE_PARTNER = "Label_wdaa_change_partner";
    public static final String SELECT_LANGUAGE = "Label_wdaa_select_language";
    public static final String LANGUAGE = "Label_wdaa_language";
    public static final String MAP = "Label_wdaa_map";
    public static final String LIST = "Label_wdaa_list";
    public static final String NO_POINTS = "Label_wdaa_no_points";
    public static final String LINKS_CRITICS = "Label_wdaa_links_critics";
    public static final String TUTORIAL = "Label_wdaa_tutorial";
    public static final String USER_PROFILE = "Label_wdaa_user_profile";
    public static final String MY_PLACES = "Label_wdaa_my_places";
    /**
     * NEW_PIN and NEW_POINT above point at different keys, settings_insertnewpin and
     * new_point_of_interest, so they can carry different texts even though the names read alike.
     */
    public static final String NEW_PIN = "Label_wdaa_settings_insertnewpin";
    public static final String INFORMATIONS = "Label_wdaa_informations";
    public static final String CHOOSE_A_MEMBER = "Label_wdaa_settings_chooseamember";
    public static final String DOWNLOAD_ROUTE_AUDIOS = "Label_wdaa_download_route_audios";
    public static final String FAVORITES = "Label_wdaa_favorites";
    public static final String NO_FAVORITES = "Label_wdaa_no_favorites";
    /**
     * This is the only key spread() places in Utils rather than RouteCoreHelper; its value becomes
     * Utils.NO_INTERNET.
     */
    public static final String NO_INTERNET = "Label_wdaa_no_internet";
    public static final String UNIT = "Label_wdaa_units";
    public static final String METRIC = "Label_wdaa_metric";
    public static final String IMPERIAL = "Label_wdaa_imperial";
    public static final String LOCATING = "Label_wdaa_locating";
    public static final String CONTACTS = "Label_wdaa_contacts";
    public static final String FREE = "Label_wdaa_free";
    public static final String NEAR = "Label_wdaa_near";
    /**
     * Another unprefixed value: the key is the bare word route, unlike ROUTES further down, which
     * uses Label_wdaa_routes.
     */
    public static final String ROUTE = "route";
    public static final String GO_UBER = "Label_wdaa_ride_with_uber";
    public static final String GO_CITYMAPPER = "Label_wdaa_view_citymapper";
    public static final String OPEN_WEBSITE = "Label_wdaa_view_website";
    public static final String SAVE = "Label_wdaa_save";
    public static final String SELECT_POINT = "Label_wdaa_change_route_point";
    public static final String POI = "Label_wdaa_poi";
    public static final String YOUR_LOCATION = "Label_wdaa_your_location";
    public static final String CONTENT_TOP = "Label_wdaa_contents_top";
    public static final String NO_CONTENTS_AVAILABLE = "Label_wdaa_no_contents_available";
    public static final String CONTENTS_NUMBER_PLACES = "Label_wdaa_contents_numberplaces";
    public static final String HELP_BOOK = "Label_wdaa_help_book";
    public static final String CONTENT_ALL = "Label_wdaa_contents_all";
    public static final String BOOK = "Label_wdaa_request_book";
    public static final String CONTENTS = "Label_wdaa_content";
    public static final String GAMES = "Label_wdaa_games";
    public static final String RESPOND_INQUIRY = "Label_wdaa_respond_inquiry";
    public static final String INQUIRY_UNAVAILABLE = "Label_wdaa_inquiry_unavailable";
    public static final String SELECT_LOCATION = "Label_wdaa_select_location";


    // SERVICE
    public static final String FORM_NAME = "Label_wdaa_form_name";
    /**
     * FORM_ACTIVITY, FORM_APARTMENT and FORM_MESSAGE resolve to request_ keys rather than form_
     * keys, as do the pickup, drop-off, car type and delivery hour fields further down.
     */
    public static final String FORM_ACTIVITY = "Label_wdaa_request_activity";
    public static final String FORM_APARTMENT = "Label_wdaa_request_apartment";
    public static final String FORM_MESSAGE = "Label_wdaa_request_message";
    public static final String REQUESTS_TAB = "Label_wdaa_requests_tab";
    public static final String REQUESTS_TITLE = "Label_wdaa_requests_title";
    public static final String EVENT_LOCATION = "Label_wdaa_event_location";
    /**
     * BOOKING_START_DATE and BOOKING_END_DATE use the start_date and end_date keys, while
     * FORM_START_DATE and FORM_END_DATE just below use form_ keys. The two pairs are independent
     * entries, so rewording one leaves the other unchanged.
     */
    public static final String BOOKING_START_DATE = "Label_wdaa_start_date";
    public static final String BOOKING_END_DATE = "Label_wdaa_end_date";
    public static final String FORM_START_DATE = "Label_wdaa_form_start_date";
    public static final String FORM_END_DATE = "Label_wdaa_form_end_date";
    public static final String FORM_DATE = "Label_wdaa_form_date";
    public static final String FORM_HOUR = "Label_wdaa_form_hour";
    public static final String FORM_NUMBER_PERSONS = "Label_wdaa_form_number_persons";
    public static final String FORM_EMAIL = "Label_wdaa_form_email";
    public static final String FORM_PHONE_NUMBER = "Label_wdaa_form_phone_number";
    public static final String SUBMIT = "Label_wdaa_submit";
    public static final String COMPLETED = "Label_wdaa_completed";
    public static final String CANCELED = "Label_wdaa_canceled";
    public static final String FILTER = "Label_wdaa_filter";
    public static final String ABOUT_US = "Label_wdaa_about_us";
    public static final String INFO = "Label_wdaa_info";
    public static final String BOOKING_DESTINATION = "Label_wdaa_booking_destination";
    public static final String BOOKING_PAX = "Label_wdaa_pax";
    public static final String BOOKING_TEL = "Label_wdaa_tel";
    public static final String BOOKING_HEADER = "Label_wdaa_booking_header";
    public static final String BOOKING_REQUEST = "Label_wdaa_request";
    public static final String BOOKING = "Label_wdaa_booking";
    public static final String FORM_CIVIL_ID = "Label_wdaa_form_civil_id";
    public static final String FORM_ROOM_NUMBER = "Label_wdaa_form_room_number";
    public static final String REQUEST_SENT = "Label_wdaa_request_sent";
    public static final String FORM_LUGGAGE = "Label_wdaa_form_luggage";
    public static final String FORM_PICKUP_DATE = "Label_wdaa_request_pick_up_date";
    public static final String FORM_DROPOFF_DATE = "Label_wdaa_request_drop_off_date";
    public static final String FORM_TYPE_CAR = "Label_wdaa_request_type_car";
    public static final String FORM_DELIVERY_HOUR = "Label_wdaa_request_delivery_hour";
    /**
     * REQUEST_FAILED and REQUEST_FAILED_TITLE are separate keys, so a failure's title and body
     * text come from two entries.
     */
    public static final String REQUEST_FAILED = "Label_wdaa_request_failed";
    public static final String REQUEST_ACCOMPLISHED = "Label_wdaa_request_accomplished";
    public static final String REQUEST_FAILED_TITLE = "Label_wdaa_request_failed_title";
    public static final String HOTEL = "Label_wdaa_hotel";
    public static final String FORM_AIRLINE = "Label_wdaa_form_airline";
    public static final String FORM_DESCRIPTION = "Label_wdaa_form_description";

    // CONCIERGE
    public static final String CONCIERGE_SEND = "Label_wdaa_concierge_screen_sendbutton";
    /**
     * All values here share the Label_wdaa_concierge_ prefix and are split into _screen_, _input_
     * and _msg_ groups by their key text. The phone prompt and its repeat are separate keys.
     */
    public static final String CONCIERGE_TITLE = "Label_wdaa_concierge_screen_title";
    public static final String CONCIERGE_ASK_FOR_NAME = "Label_wdaa_concierge_msg_askforname";
    public static final String CONCIERGE_ASK_FOR_PHONE = "Label_wdaa_concierge_msg_askforphone";
    public static final String CONCIERGE_ASK_FOR_PHONE_AGAIN = "Label_wdaa_concierge_msg_askforphoneagain";
    public static final String CONCIERGE_EDIT_HINT = "Label_wdaa_concierge_input_placeholder_text";
    public static final String CONCIERGE_INVALID_NAME = "Label_wdaa_concierge_msg_invalidname";
    public static final String CONCIERGE_INVALID_PHONE = "Label_wdaa_concierge_msg_invalidphone";
    public static final String CONCIERGE_WELCOME = "Label_wdaa_concierge_msg_welcome";
    public static final String CONCIERGE_MSG_HELP = "Label_wdaa_concierge_msg_help";


    // B2C
    public static final String UPDATE = "Label_wdaa_update";
    /**
     * UPDATE_CONTENT, UPDATE_ALL and UPDATING_CONTENTS are keys distinct from UPDATE, so each text
     * can be reworded alone.
     */
    public static final String UPDATE_CONTENT = "Label_wdaa_update_content";
    public static final String ROUTES = "Label_wdaa_routes";
    public static final String CHOOSE_A_PARTNER = "Label_wdaa_choose_a_partner";
    public static final String DOWNLOADING_PICTURES = "Label_wdaa_downloading_pictures";
    public static final String DOWNLOADING_ROUTE_AUDIOS = "Label_wdaa_downloading_audios";
    public static final String UPDATING_CONTENTS = "Label_wdaa_updating_contents";
    public static final String UPDATE_ALL = "Label_wdaa_update_all";
    public static final String SEE_ALL = "Label_wdaa_see_all";
    public static final String SUGGESTIONS_NEAR = "Label_wdaa_suggestions_near";
    /**
     * CHANGE_MEMBER uses the home_change_member key, unlike CHOOSE_A_MEMBER in the general
     * section, which uses a settings_ key.
     */
    public static final String CHANGE_MEMBER = "Label_wdaa_home_change_member";
    public static final String SETTINGS = "Label_wdaa_settings";
    public static final String POPUP_SWITCH_MEMBER = "Label_wdaa_popup_switch_group_member";
    public static final String SELECT_MEMBER = "Label_wdaa_select_member";
    public static final String SELECT_PROFILE_AND_CITY = "Label_wdaa_select_profile_and_city";
    public static final String USER_POINT = "Label_wdaa_user_point";
    /**
     * ROUTES_HI resolves to routes_screen, a different key from ROUTES above.
     */
    public static final String ROUTES_HI = "Label_wdaa_routes_screen";
    public static final String PROFILE = "Label_wdaa_profile";
    public static final String PROJECTS = "Label_wdaa_projects";
    public static final String INSTALLATIONS = "Label_wdaa_instalations";
    public static final String INSERT_TITLE = "Label_wdaa_insert_title";


    /**
     * Copies four values into public static fields of RouteCoreHelper and Utils, so those classes
     * use these keys in place of whatever the fields held before. It only assigns, so calling it
     * more than once sets the same values again. It must run before the library reads those
     * fields, and anything that assigns them afterwards replaces these values.
     */
    public static void spread() {
        // Forces translation override on RouteCore
        RouteCoreHelper.SHOULD_UPDATE = SHOULD_UPDATE;
        RouteCoreHelper.YES = YES;
        RouteCoreHelper.NO = NO;
        Utils.NO_INTERNET = NO_INTERNET;
    }

    /**
     * The constructor is private and empty, so the class cannot be instantiated and every member
     * is reached statically.
     */
    private AppTranslationKeys() {
    }
}
