/*
 * Turns user actions across the app's screens into analytics events, each sent as a category, an
 * action and often a label through BaseApp.analyticsEvents. The category and action strings are
 * private, so code outside this class can reach them only through the nested static classes, one
 * per area of the app. Each method in those classes fixes its category and action and takes the
 * label from the model object passed in, usually an id. Two helpers compute an action instead of
 * fixing it: actionFor maps a screen type, and Requests.actionFor maps a request content type plus
 * a form-or-web flag. No class here keeps state, so calls can come in any order.
 */
package pt.beware.wdaa.common.keys;

import android.support.annotation.Nullable;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.services.LocationsB2C;

/**
 * Every member is static, and each nested-class method only forwards to BaseApp.analyticsEvents.
 * The strings below are therefore the whole vocabulary of recorded events, and editing the text of
 * one changes what gets recorded for every caller of the methods that use it.
 */
public class StatisticConstants {

    //CATEGORIES
    private static final String kStatCategoryHome = "HOME";
    /**
     * Category strings, the first argument of every event. Some have the same text as other
     * constants: REQUESTS is also an action, and HOME, LOCAL_EXPERT and COLLECTIONS are also chat
     * sources. They are still separate constants, so editing one leaves the others unchanged.
     */
    private static final String kStatCategoryDestination = "DESTINATION";
    private static final String kStatCategoryExperiences = "EXPERIENCES";
    private static final String kStatCategoryTripConfig = "TRIP_CONFIG";
    private static final String kStatCategoryPlaces = "PLACES";
    private static final String kStatCategoryEvents = "EVENTS";
    private static final String kStatCategoryRequests = "REQUESTS";
    private static final String kStatCategoryAccommodations = "ACCOMMODATIONS";
    private static final String kStatCategoryCollections = "COLLECTIONS";
    private static final String kStatCategoryFavorites = "FAVORITES";
    private static final String kStatCategoryHamburguerMenu = "HAMBURGUER_MENU";
    private static final String kStatCategoryLocalExpert = "LOCAL_EXPERT";
    private static final String kStatCategoryChat = "CHAT";
    private static final String kStatCategoryCustom = "CUSTOM";

    //ACTIONS
    private static final String kStatActionSelectTripProfile = "SELECT_TRIP_PROFILE";
    /**
     * Action strings, the second argument. Several are shared across categories: SELECT is sent by
     * Destination, Places, Events, Requests, Accommodation, Collections and Chat. Reports must
     * split on category to tell those events apart.
     */
    private static final String kStatActionSelectCity = "SELECT_CITY";
    private static final String kStatActionSelectAccommodation = "SELECT_ACCOMMODATION";
    private static final String kStatActionSelectContentProfile = "SELECT_CONTENT_PROFILE";
    private static final String kStatActionSkipAccommodation = "SKIP_ACCOMMODATION";
    private static final String kStatActionSearch = "SEARCH";
    private static final String kStatActionMapAccommodation = "MAP_ACCOMMODATION";
    private static final String kStatActionSelect = "SELECT";
    private static final String kStatActionList = "LIST";
    private static final String kStatActionFilter = "FILTER";
    private static final String kStatActionMapList = "MAP_LIST";
    private static final String kStatActionFilterTime = "FILTER_TIME";
    private static final String kStatActionFilterPlace = "FILTER_PLACE";
    private static final String kStatActionMapDetail = "MAP_DETAIL";
    private static final String kStatActionOpenExpCollection = "OPEN_EXP_COLLECTION";
    private static final String kStatActionOpenExpEvent = "OPEN_EXP_EVENT";
    private static final String kStatActionOpenExpPlace = "OPEN_EXP_PLACE";
    private static final String kStatActionListExpBegin = "LIST_EXP_BEGIN";
    private static final String kStatActionListExpEnd = "LIST_EXP_END";
    private static final String kStatActionDirectionsGoogle = "DIRECTIONS_GOOGLE";
    private static final String kStatActionDirectionsApple = "DIRECTIONS_APPLE";
    private static final String kStatActionDirectionsCityMapper = "DIRECTIONS_CITYMAPPER";
    private static final String kStatActionFavorite = "FAVORITE";
    private static final String kStatActionRemoveFavorite = "REMOVE_FAVORITE";
    private static final String kStatActionSelectGroup = "SELECT_GROUP";
    private static final String kStatActionChangeCity = "CHANGE_CITY";
    private static final String kStatActionSelectWeather = "SELECT_WEATHER";
    private static final String kStatActionSelectSettings = "SELECT_SETTINGS";
    private static final String kStatActionSelectPlaces = "SELECT_PLACES";
    private static final String kStatActionSelectEvents = "SELECT_EVENTS";
    private static final String kStatActionSelectSuggestions = "SELECT_SUGGESTIONS";
    private static final String kStatActionSelectCollections = "SELECT_COLLECTIONS";
    private static final String kStatActionSelectLocalExpert = "SELECT_LOCAL_EXPERT";
    private static final String kStatActionSelectFavorites = "SELECT_FAVORITES";
    private static final String kStatActionSelectCustom = "SELECT_CUSTOM";
    private static final String kStatActionBooking = "BOOKING";
    private static final String kStatActionRegisterName = "REGISTER_NAME";
    private static final String kStatActionRegisterContact = "REGISTER_CONTACT";
    private static final String kStatActionSend = "SEND";
    private static final String kStatActionPost = "POST";
    private static final String kStatActionSelectURL = "SELECT_URL";
    private static final String kStatActionCityMapperLink = "LINK_CITYMAPPER";
    private static final String kStatActionExpSwipeLeft = "LIST_EXP_SWIPE_LEFT";
    private static final String kStatActionExpSwipeRight = "LIST_EXP_SWIPE_RIGHT";
    private static final String kStatActionOpenRoutePlace = "OPEN_ROUTE_PLACE";
    private static final String kStatActionEntityInfo = "ENTITIY_INFO";
    private static final String kStatActionContacts = "CONTACTS";
    private static final String kStatActionRequests = "REQUESTS";
    private static final String kStatActionFacilities = "FACILITIES";
    private static final String kStatActionFacilityDetail = "FACILITY_DETAIL";
    private static final String kStatActionListNearby = "LIST_NEARBY";
    private static final String kStatActionOpenNearby = "OPEN_NEARBY";
    private static final String kStatActionOpenFavorite = "OPEN_FAVORITE";
    private static final String kStatActionOpenLink = "OPEN_LINK";
    private static final String kStatActionRequestUber = "UBER_REQUEST";
    private static final String kStatActionTapContact = "CONTACT_TAP";
    private static final String kStatActionSelectGenericWebRequest = "SELECT_GENERIC_WEB_REQUEST";
    private static final String kStatActionSelectGenericFormRequest = "SELECT_GENERIC_FORM_REQUEST";
    private static final String kStatActionSelectPlaceWebRequest = "SELECT_PLACE_WEB_REQUEST";
    private static final String kStatActionSelectPlaceFormRequest = "SELECT_PLACE_FORM_REQUEST";
    private static final String kStatActionSelectEventWebRequest = "SELECT_EVENT_WEB_REQUEST";
    private static final String kStatActionSelectEventFormRequest = "SELECT_EVENT_FORM_REQUEST";
    private static final String kStatActionSelectCollectonWebRequest = "SELECT_COLLECTON_WEB_REQUEST";
    private static final String kStatActionSelectCollectonFormRequest = "SELECT_COLLECTON_FORM_REQUEST";
    private static final String kStatActionSelectEntityFormRequest = "SELECT_ENTITY_FORM_REQUEST";
    private static final String kStatActionSelectEntityWebRequest = "SELECT_ENTITY_WEB_REQUEST";
    private static final String kStatActionSelectViewFormRequest = "SELECT_VIEW_FORM_REQUEST";
    private static final String kStatActionSelectViewWebRequest = "SELECT_VIEW_WEB_REQUEST";
    private static final String kStatActionSelectEntity = "SELECT_ENTITY";

    /**
     * Builds a per-tab action name from the enum constant name of the tab type and the tab id, so
     * every tab gets its own action string. For a tab of type PLACES with id 12 the result is
     * "OPEN_PLACES_12". The id goes in through %s, so whatever getId returns appears in its string
     * form, as does the type: a type the app doesn't know gives "OPEN_null_<id>".
     */
    private static String analyticsForTab(AppView tab) {
        return String.format("OPEN_%s_%s", tab.getType(), tab.getId());
    }

    /**
     * Maps a screen type to the action that B2BHome.clickMenu sends; for example, PLACES gives
     * SELECT_PLACES and Unknown gives SELECT_CUSTOM. Only ENTITY, PLACES, COLLECTIONS, EVENTS,
     * LOCAL_EXPERT and Unknown have a case. A constant without a case leaves ret at null and the
     * method returns null. A null type throws NullPointerException, because switching on a null
     * enum reference does.
     */
    public static String actionFor(ScreenType type) {
        String ret = null;
        switch (type) {
            case ENTITY:
                ret = kStatActionSelectEntity;
                break;
            case PLACES:
                ret = kStatActionSelectPlaces;
                break;
            case COLLECTIONS:
                ret = kStatActionSelectCollections;
                break;
            case EVENTS:
                ret = kStatActionSelectEvents;
                break;
            case LOCAL_EXPERT:
                ret = kStatActionSelectLocalExpert;
                break;
            case Unknown:
                ret = kStatActionSelectCustom;
                break;
        }
        return ret;
    }


    /**
     * Screen names. Unlike the categories and actions they are public, and nothing in this class
     * sends them, so they can be referenced directly from any package.
     */
    public static final String kStatScreenOnboarding = "ONBOARDING_SCREEN";
    public static final String kStatScreenHome = "HOME_SCREEN";
    public static final String kStatScreenDestinations = "DESTINATIONS_SCREEN";
    public static final String kStatScreenDestinationDetail = "DESTINATION_DETAIL";
    public static final String kStatScreenTripProfile = "TRIP_PROFILE_SCREEN";
    public static final String kStatScreenConcierge = "CONCIERGE_SCREEN";
    public static final String kStatScreenAccommodations = "ACCOMMODATIONS_SCREEN";
    public static final String kStatScreenAccommodationDetail = "ACCOMMODATION_DETAIL_SCREEN";
    public static final String kStatScreenPlaces = "PLACES_SCREEN";
    public static final String kStatScreenPlacesMap = "PLACES_MAP_SCREEN";
    public static final String kStatScreenPlaceDetail = "PLACE_DETAIL_SCREEN";
    public static final String kStatScreenSettings = "SETTINGS_SCREEN";
    public static final String kStatScreenWeather = "WEATHER_SCREEN";
    public static final String kStatScreenEvents = "EVENTS_SCREEN";
    public static final String kStatScreenEventsMap = "EVENTS_MAP_SCREEN";
    public static final String kStatScreenEventDetail = "EVENT_DETAIL_SCREEN";
    public static final String kStatScreenCollectionDetail = "COLLECTIONS_DETAIL_SCREEN";
    public static final String kStatScreenCollectionDetailMap = "COLLECTIONS_DETAIL_MAP_SCREEN";
    public static final String kStatScreenCollections = "COLLECTIONS_SCREEN";
    public static final String kStatScreenLocalExpert = "LOCAL_EXPERT_SCREEN";
    public static final String kStatScreenFavorites = "FAVORITES_SCREEN";
    public static final String kStatScreenAccommodationsMap = "ACCOMMODATION_MAP_SCREEN";
    public static final String kStatScreenGroup = "GROUP_SCREEN";
    public static final String kStatScreenCustom = "CUSTOM_SCREEN";
    public static final String kStatScreenNearby = "NEARBY_SCREEN";

    //CHAT
    public static final String kChatSourceHome = "HOME";
    /**
     * Chat source names, kept apart from the CHAT category. Three of them share text with category
     * constants, but changing either copy doesn't affect the other.
     */
    public static final String kChatSourceFeatured = "FEATURED";
    public static final String kChatSourceLocalExpert = "LOCAL_EXPERT";
    public static final String kChatSourceCollections = "COLLECTIONS";

    /**
     * Labels for Hamburguer.changeCity, which sends YES for true and NO for false.
     */
    private static final String kStatLabelYes = "YES";
    private static final String kStatLabelNo = "NO";

    /**
     * Public label that Requests.openWeb and openForm send when their id is null, so those events
     * carry the upper-case text NULL instead of an id.
     */
    public static final String kStatLabelNull = "NULL";

    /**
     * HOME events with no label. settings sends exactly the same category and action as
     * B2BHome.clickSettings, so the two calls produce identical events.
     */
    public static class Home {
        public static void settings() {
            BaseApp.analyticsEvents(kStatCategoryHome, kStatActionSelectSettings);
        }

        public static void accommodation() {
            BaseApp.analyticsEvents(kStatCategoryHome, kStatActionSelectAccommodation);
        }
    }

    public static class Destination {
        public static void select(LocationsB2C destination) {
            // Labels the event with the destination's location id; a null destination throws
            // before anything is sent. TripConfig.selectCity sends the same label under
            // TRIP_CONFIG instead.
            BaseApp.analyticsEvents(kStatCategoryDestination, kStatActionSelect, destination.getLocationId());
        }
    }

    public static class Experiences {
        public static void filterTime(HomeActivity.Interval interval) {
            // Upper-cases the interval's name using the default locale before sending, so the
            // label's case doesn't depend on how getName spells it. A null interval or name throws
            // before anything is sent.
            BaseApp.analyticsEvents(kStatCategoryExperiences, kStatActionFilterTime, interval.getName().toUpperCase());
        }

        /**
         * Pairs with openListFromEnd: the action records whether the list was entered at its start
         * or its end. The class name goes out as given, not upper-cased, unlike the filter methods
         * of Places and Events.
         */
        public static void openListFromBegin(String className) {
            BaseApp.analyticsEvents(kStatCategoryExperiences, kStatActionListExpBegin, className);
        }

        public static void openListFromEnd(String className) {
            BaseApp.analyticsEvents(kStatCategoryExperiences, kStatActionListExpEnd, className);
        }

        /**
         * Chooses the action by testing isCollection before isEvent. An entry for which neither is
         * true is logged as a place, and one for which both are true is logged as a collection.
         * The label is the experience id in every case.
         */
        public static void open(ExperienceUtils.ExperienceEntry exp) {
            BaseApp.analyticsEvents(kStatCategoryExperiences,
                    exp.isCollection() ? kStatActionOpenExpCollection : exp.isEvent() ? kStatActionOpenExpEvent : kStatActionOpenExpPlace,
                    exp.getExperienceID());
        }
    }

    /**
     * Trip-setup events. selectTripProfile sends the raw int id, and selectAccommodation labels
     * with the entity's original id rather than getId. The remaining methods send no label.
     */
    public static class TripConfig {
        public static void selectTripProfile(int id) {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionSelectTripProfile, id);
        }

        public static void selectCity(LocationsB2C destination) {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionSelectCity, destination.getLocationId());
        }

        public static void selectAccommodation(EntityLocation entity) {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionSelectAccommodation, entity.getEntityOriginalId());
        }

        public static void selectContentLevel() {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionSelectContentProfile);
        }

        public static void map() {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionMapAccommodation);
        }

        public static void search() {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionSearch);
        }

        public static void skip() {
            BaseApp.analyticsEvents(kStatCategoryTripConfig, kStatActionSkipAccommodation);
        }
    }

    /**
     * Every labelled method here uses getAnyId of the point, while Favorites.open labels a point
     * with getOriginalId, so one place can appear under different ids in the two categories.
     * filter upper-cases the class name, and a null name throws NullPointerException.
     */
    public static class Places {
        public static void list() {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionList);
        }

        public static void filter(String className) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionFilter, className.toUpperCase());
        }

        public static void select(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionSelect, place.getAnyId());
        }

        public static void mapList() {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionMapList);
        }

        public static void addFavorite(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionFavorite, place.getAnyId());
        }

        public static void mapDetail(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionMapDetail, place.getAnyId());
        }

        public static void uber(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionRequestUber, place.getAnyId());
        }

        public static void citymapper(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionCityMapperLink, place.getAnyId());
        }

        public static void removeFavorite(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionRemoveFavorite, place.getAnyId());
        }

        public static void openLink(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionOpenLink, place.getAnyId());
        }

        /**
         * The directions action here is one fixed constant, so the event doesn't record which
         * directions app was chosen.
         */
        public static void directions(Point place) {
            BaseApp.analyticsEvents(kStatCategoryPlaces, kStatActionDirectionsGoogle, place.getAnyId());
        }


    }

    /**
     * Mirrors Places under EVENTS, with event.getId as the label. requestWeb and requestForm send
     * the event request actions directly rather than through Requests.actionFor, so they are filed
     * under EVENTS. Requests.openWeb with type EVENT files the same action under REQUESTS, so the
     * same action can show up in both categories.
     */
    public static class Events {
        public static void list() {
            BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionList);
        }

        /**
         * Upper-cases with the default locale, as Places.filter does; a null class name throws
         * NullPointerException.
         */
        public static void filter(String className) {
            BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionFilter, className.toUpperCase());
        }

        public static void select(Event event) {
            BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionSelect, event.getId());
        }

		public static void mapList() {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionMapList);
		}

		public static void openLink(Event event) {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionOpenLink, event.getId());
		}

		public static void mapDetail(Event event) {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionMapDetail, event.getId());
		}

		public static void uber(Event event) {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionRequestUber, event.getId());
		}

		public static void citymapper(Event event) {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionCityMapperLink, event.getId());
		}

		public static void requestWeb(Event event) {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionSelectEventWebRequest, event.getId());
		}
		public static void requestForm(Event event) {
			BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionSelectEventFormRequest, event.getId());
		}

        public static void directions(Event event) {
            BaseApp.analyticsEvents(kStatCategoryEvents, kStatActionDirectionsGoogle, event.getId());
        }
    }

    public static class Requests {

        /**
         * Package-private helper that picks one of eight actions: the content type picks the
         * family and opensForm picks form over web. For example, EVENT with true gives
         * SELECT_EVENT_FORM_REQUEST and GENERIC with false gives SELECT_GENERIC_WEB_REQUEST. A
         * type with no case leaves action null, and a null type throws NullPointerException in the
         * switch.
         */
        static String actionFor(RequestsFormFragment.RequestContentType type, boolean opensForm) {
            String action = null;
            switch (type) {
                case PLACE:
                    action = opensForm ? kStatActionSelectPlaceFormRequest : kStatActionSelectPlaceWebRequest;
                    break;
                case EVENT:
                    action = opensForm ? kStatActionSelectEventFormRequest : kStatActionSelectEventWebRequest;
                    break;
                case COLLECTION:
                    action = opensForm ? kStatActionSelectCollectonFormRequest : kStatActionSelectCollectonWebRequest;
                    break;
                case GENERIC:
                    action = opensForm ? kStatActionSelectGenericFormRequest : kStatActionSelectGenericWebRequest;
                    break;
            }
            return action;
        }

        /**
         * Labels the event with the id as decimal text, so 42 becomes "42", or with kStatLabelNull
         * when the id is null. A request opened without a content id is therefore still recorded.
         */
        public static void openWeb(RequestsFormFragment.RequestContentType type, @Nullable Long id) {
            BaseApp.analyticsEvents(kStatCategoryRequests, actionFor(type, false), id == null ? kStatLabelNull : String.valueOf(id));
        }

        /**
         * Same as openWeb but passes true to actionFor, so PLACE gives SELECT_PLACE_FORM_REQUEST
         * instead of SELECT_PLACE_WEB_REQUEST.
         */
        public static void openForm(RequestsFormFragment.RequestContentType type, @Nullable Long id) {
            BaseApp.analyticsEvents(kStatCategoryRequests, actionFor(type, true), id == null ? kStatLabelNull : String.valueOf(id));
        }

        /**
         * The four entity and view request methods bypass actionFor and label with the request
         * type's id. They differ only in their fixed action.
         */
        public static void openEntityForm(Configuration.RequestType requestType) {
            BaseApp.analyticsEvents(kStatCategoryRequests, kStatActionSelectEntityFormRequest, requestType.getId());
        }

        public static void openEntityWeb(Configuration.RequestType requestType) {
            BaseApp.analyticsEvents(kStatCategoryRequests, kStatActionSelectEntityWebRequest, requestType.getId());
        }

        public static void openViewForm(Configuration.RequestType requestType) {
            BaseApp.analyticsEvents(kStatCategoryRequests, kStatActionSelectViewFormRequest, requestType.getId());
        }

        public static void openViewWeb(Configuration.RequestType requestType) {
            BaseApp.analyticsEvents(kStatCategoryRequests, kStatActionSelectViewWebRequest, requestType.getId());
        }

        /**
         * select and send take any Number and pass it on unconverted, unlike openWeb and openForm,
         * which turn their id into text.
         */
        public static void select(Number id) {
            BaseApp.analyticsEvents(kStatCategoryRequests, kStatActionSelect, id);
        }

        public static void send(Number id) {
            BaseApp.analyticsEvents(kStatCategoryRequests, kStatActionSend, id);
        }
    }

    public static class Accommodation {
        public static void openTab(AppView screen) {
            // The tab id is sent twice, once inside the action built by analyticsForTab and once
            // as the label. For a tab with id 7, the action ends in _7 and the label is 7.
            // Custom.openTab sends the same pair under CUSTOM.
            BaseApp.analyticsEvents(kStatCategoryAccommodations, analyticsForTab(screen), screen.getId());
        }

        public static void info(Entity accommodation) {
            // The entity methods below label with the entity's getId, except contact, which labels
            // with the contact's reference code, and search, which sends no label.
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionEntityInfo, accommodation.getId());
        }

        public static void contacts(Entity accommodation) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionContacts, accommodation.getId());
        }

        public static void requests(Entity accommodation) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionRequests, accommodation.getId());
        }

        public static void facilities(Entity accommodation) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionFacilities, accommodation.getId());
        }

        public static void facilityDetail(Entity ent) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionFacilityDetail, ent.getId());
        }

        public static void listNearBy(Entity entity) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionListNearby, entity.getId());
        }

        public static void openNearBy(Entity place) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionOpenNearby, place.getId());
        }

        public static void select(Entity place) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionSelect, place.getId());
        }

        public static void citymapper(Entity place) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionCityMapperLink, place.getId());
        }

        public static void uber(Entity accommodation) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionRequestUber, accommodation.getId());
        }

        public static void mapDetail(Entity accommodation) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionMapDetail, accommodation.getId());
        }

        public static void contact(Entity.Contact contact) {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionTapContact, contact.getRefCode());
        }

        public static void search() {
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionSearch);
        }

        public static void directions(Entity place) {
            // As with Places and Events, a single directions action is sent whatever the route
            // target.
            BaseApp.analyticsEvents(kStatCategoryAccommodations, kStatActionDirectionsGoogle, place.getId());
        }

    }

    /**
     * Route events label with the route's original id, getOriginalRouteId; list sends no label.
     */
    public static class Collections {
        public static void openRoutePlace(Route route) {
            BaseApp.analyticsEvents(kStatCategoryCollections, kStatActionOpenRoutePlace, route.getOriginalRouteId());
        }

        public static void mapDetail(Route route) {
            BaseApp.analyticsEvents(kStatCategoryCollections, kStatActionMapDetail, route.getOriginalRouteId());
        }

        public static void select(Route route) {
            BaseApp.analyticsEvents(kStatCategoryCollections, kStatActionSelect, route.getOriginalRouteId());
        }

        public static void list() {
            BaseApp.analyticsEvents(kStatCategoryCollections, kStatActionList);
        }
    }

    public static class Favorites {
        public static void list() {
            BaseApp.analyticsEvents(kStatCategoryFavorites, kStatActionList);
        }

        public static void mapList() {
            BaseApp.analyticsEvents(kStatCategoryFavorites, kStatActionMapList);
        }

        public static void open(Point point) {
            // Labels with getOriginalId where Places uses getAnyId for the same Point type.
            BaseApp.analyticsEvents(kStatCategoryFavorites, kStatActionOpenFavorite, point.getOriginalId());
        }
    }

    /**
     * Menu selections with no label, except changeCity below.
     */
    public static class Hamburguer {
        public static void places() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectPlaces);
        }

        public static void events() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectEvents);
        }

        public static void weather() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectWeather);
        }

        public static void settings() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectSettings);
        }

        public static void suggestions() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectSuggestions);
        }

        public static void collections() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectCollections);
        }

        public static void localExpert() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectLocalExpert);
        }

        public static void favorites() {
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionSelectFavorites);
        }

        public static void changeCity(boolean change) {
            // Turns the boolean into text: true sends YES and false sends NO.
            BaseApp.analyticsEvents(kStatCategoryHamburguerMenu, kStatActionChangeCity, change ? kStatLabelYes : kStatLabelNo);
        }
    }

    public static class LocalExpert {
        public static void list() {
            BaseApp.analyticsEvents(kStatCategoryLocalExpert, kStatActionList);
        }
    }

    public static class Chat {
        /**
         * post labels with the numeric concierge id. select, registerName and registerPhone send
         * the text passed in, unchanged, as the label.
         */
        public static void post(int conciergeId) {
            BaseApp.analyticsEvents(kStatCategoryChat, kStatActionPost, conciergeId);
        }

        public static void select(String premise) {
            BaseApp.analyticsEvents(kStatCategoryChat, kStatActionSelect, premise);
        }

        public static void registerName(String name) {
            BaseApp.analyticsEvents(kStatCategoryChat, kStatActionRegisterName, name);
        }

        public static void registerPhone(String phone) {
            BaseApp.analyticsEvents(kStatCategoryChat, kStatActionRegisterContact, phone);
        }
    }

    public static class Custom {
        /**
         * Same as Accommodation.openTab, with the action built from the tab and the tab id as
         * label, so only the category tells the two events apart.
         */
        public static void openTab(AppView screen) {
            BaseApp.analyticsEvents(kStatCategoryCustom, analyticsForTab(screen), screen.getId());
        }
    }

    /**
     * Sends under the same HOME category as Home, so events from both classes share one category.
     */
    public static class B2BHome {

        public static void clickChooseGroup() {
            BaseApp.analyticsEvents(kStatCategoryHome, kStatActionSelectGroup);
        }

        public static void clickWeather() {
            BaseApp.analyticsEvents(kStatCategoryHome, kStatActionSelectWeather);
        }

        public static void clickSettings() {
            BaseApp.analyticsEvents(kStatCategoryHome, kStatActionSelectSettings);
        }

        public static void clickMenu(ScreenType type, Integer id) {
            // The action comes from the outer actionFor, so PLACES gives SELECT_PLACES and a type
            // without a case sends a null action. The id is passed as is and, being an Integer,
            // may itself be null.
            BaseApp.analyticsEvents(kStatCategoryHome, actionFor(type), id);
        }

    }


}
