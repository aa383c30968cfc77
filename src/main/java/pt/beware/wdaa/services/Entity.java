/*
 * Models the app's single entity in two forms: server JSON read with Gson and SQLite rows read
 * with ORMLite. It also nests the contact, facility, service, request and location types that hang
 * off it. A server response arrives as EntityData, whose afterDeserialization calls onFromJson to
 * flatten the nested application settings into persisted fields. fetchEntity or getEntityV2 then
 * writes the entity and its child tables through storeEntity and publishes the result in the
 * static entity field. Most readers go through getEntity, which lazily loads the first stored row.
 * Parsed locations, members, languages and content levels are cached per instance and rebuilt from
 * their stored JSON text.
 */
package pt.beware.wdaa.services;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.webkit.URLUtil;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UnitUtils;
import com.renleren.common.utils.UrlUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;

/**
 * One row per entity, although deleteOthers keeps the table down to the latest one. Ordering is by
 * id alone, while equals and hashCode compare the id, name code, five of the six colours,
 * background image and logos, so HexInactive changes are ignored by both.
 */
@DatabaseTable(tableName = Entity.TABLE_NAME)
public class Entity extends BaseDaoEnabled implements Comparable<Entity> {

    /**
     * Public event/label constant for this fetch; it is not read by the code in this class.
     */
    public static final String FETCH_ENTITY = "Fetch Entity";
    /**
     * Tag for logging and for the translation connection that fetchEntity deletes and re-stores.
     */
    private static final String TAG = CodeUtils.getTag(Entity.class);
    protected static final String TABLE_NAME = "entity";
    @DatabaseField(id = true) int id;
    @DatabaseField public boolean isCalendar;
    /**
     * The "_contacts" JSON name keeps Gson from writing the server's "contacts" array into this
     * ORMLite collection; that array lands in contactsJSON instead, and the collection is filled
     * when the row is refreshed or loaded from the database.
     */
    @SerializedName("_contacts") @ForeignCollectionField(orderColumnName = "id") ForeignCollection<Contact> contacts;
    /**
     * Contacts as parsed from JSON; saveContacts converts and writes these into the contact table.
     */
    @SerializedName("contacts") ArrayList<Contact> contactsJSON;
    /**
     * Database-backed facilities; the server's "facilities" array goes to facilitiesJSON because
     * of the renamed key.
     */
    @SerializedName("_facilities") @ForeignCollectionField public ForeignCollection<Facility> facilities;
    @SerializedName("facilities") ArrayList<Facility> facilitiesJSON;
    /**
     * Database-backed services; the JSON "services" array is kept in servicesJSON and written by
     * saveServices.
     */
    @SerializedName("_services") @ForeignCollectionField public ForeignCollection<Service> services;
    @SerializedName("services") ArrayList<Service> servicesJSON;
    /**
     * Requests read back from the EntityRequests table; the JSON copy arrives as
     * application.entityRequests under the "requestTypes" key.
     */
    @SerializedName("_requestTypesEntities") @ForeignCollectionField public ForeignCollection<EntityRequest> entityRequests;
    /**
     * Nested settings block that exists only on a freshly parsed object; onFromJson copies it into
     * the flat persisted fields, so it is null on rows loaded from the database.
     */
    @Nullable EntityApplication application;
    /**
     * Filled in by fetchEntity from the sync API's app id, not from the JSON.
     */
    @DatabaseField int applicationId;
    /**
     * Comma-separated language codes, built from the translation keys during a fetch and split by
     * getLanguages.
     */
    @DatabaseField String languages;
    /**
     * Persisted through getLocationsJson/setLocationsJson because of useGetSet, so ORMLite stores
     * the serialized location tree rather than the parsed list.
     */
    @SuppressWarnings("unused") @DatabaseField(useGetSet = true) String locationsJson;
    /**
     * Parsed location tree, rebuilt lazily from locationsJson by getLocations and dropped whenever
     * the JSON text is set.
     */
    @Nullable List<Location> locations;
    @DatabaseField String multimediaBackground;
    /**
     * Stored as a Java-serialized blob; getMultimediaUrls turns a null value into an empty list.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) private ArrayList<String> multimedias;
    private ArrayList<File> multimediaFiles;
    @DatabaseField String nameCode;
    @DatabaseField String descriptionCode;
    @DatabaseField @Deprecated String shortNameCode;
    /**
     * Persisted JSON text of the content levels; the plain JSON "contentLevels" array is read into
     * contentLevels_list because this field uses the underscore name.
     */
    @SerializedName("_contentLevels") @DatabaseField private String contentLevels;
    /**
     * Lazily parsed cache of contentLevels, filled by getContentLevels or directly by Gson.
     */
    @SerializedName("contentLevels") private ArrayList<Integer> contentLevels_list;
    @DatabaseField String logoBC;
    @DatabaseField String logoSC;
    /**
     * Colours are stored as the packed ints returned by Color.parseColor, copied from application
     * hex strings in onFromJson.
     */
    @DatabaseField int HexMain;
    @DatabaseField int HexInactive;
    @DatabaseField int HexBackground;
    @DatabaseField int HexSecondary;
    @DatabaseField int HexMainText;
    @DatabaseField int HexSubtitle;
    @DatabaseField private String locationNameCode;
    /**
     * Persisted through its getter and setter, which keep this text and the parsed entityMembers
     * list in step.
     */
    @DatabaseField(useGetSet = true) private String entityMembersStr;
    /**
     * Group members from the JSON "groupmembers" key; getEntityMembers reparses them from
     * entityMembersStr when loaded from the database.
     */
    @SerializedName("groupmembers") private ArrayList<EntityMember> entityMembers;
    @DatabaseField private boolean isNearbyInHome;
    @DatabaseField private int entityTypeId;
    /**
     * The show flags start as true so a parsed or loaded object without application data keeps
     * these sections visible; onFromJson overwrites them with the application values.
     */
    @DatabaseField boolean showMeteo = true;
    @DatabaseField boolean showEvents = true;
    @DatabaseField @Nullable String eventLabelCode;
    @DatabaseField @Nullable String experiencesUrl;
    @DatabaseField boolean showFacilities = true;
    @DatabaseField @Nullable String facilitiesLabelCode;
    @DatabaseField boolean showPointsOfInterest = true;
    @DatabaseField @Nullable String poiLabelCode;
    @DatabaseField boolean showRoutes = true;
    @DatabaseField @Nullable String routesLabelCode;
    @DatabaseField boolean showNearBy = true;
    @DatabaseField @Nullable String nearByLabelCode;
    @DatabaseField @Nullable String measurementSystem;
    @DatabaseField boolean showSettings;
    @DatabaseField @Nullable String settingsLabelCode;
    @DatabaseField boolean showContinents;
    @DatabaseField boolean showCountries;
    @DatabaseField boolean showCities;
    @DatabaseField @Deprecated @Nullable String label = null;
    /**
     * Zero means no game; canHaveGame needs a positive id.
     */
    @DatabaseField private int gameId = 0;
    @DatabaseField int appId;
    @DatabaseField
    private boolean uberActive;
    @DatabaseField
    private boolean cityMapperActive;
    @DatabaseField private boolean hasInAppConcierge;
    @DatabaseField private boolean hasInDestinationAppConcierge;
    @DatabaseField private boolean hasInAppRequests;
    @DatabaseField private boolean hasInDestinationAppRequests;
    /**
     * Sorted languages built once by getLangs; cleared together with the other per-instance
     * caches.
     */
    private ArrayList<LocalizationUtils.Lang> langsCache;
    private static boolean offlineAllowed = true;

    public boolean isUberActive() {
        return uberActive;
    }

    public boolean isCityMapperActive() {
        return cityMapperActive;
    }

    /**
     * Process-wide current entity, set by fetchEntity and getEntityV2, lazily loaded by getEntity
     * and reset by clear; the static colour getters all read it.
     */
    private static Entity entity;
    /**
     * One-shot response handed in from elsewhere; the next fetchEntity uses it instead of a
     * network call and nulls it.
     */
    private static EntityData fetchCache;
    private EnumSet<Options> mOptions;

    public static void setFetchCache(@Nullable EntityData data) {
        fetchCache = data;
    }

    public static EntityData getFetchCache() {
        return fetchCache;
    }

    public boolean canShowRequests() {
        // Requests show only when the build or configuration enables in-app requests, the entity
        // enables destination requests, and at least one request row is loaded.
        return (Registry.isB2B() || Configuration.getConfiguration().hasInAppRequests()) &&
                hasInDestinationAppRequests() &&
                !getEntityRequests().isEmpty();
    }

    @SuppressWarnings("unused")
    public void onFromJson() {
        // Serializes the parsed location tree at once so the text field persisted by ORMLite is
        // already filled when the row is created.
        if (locations != null) {
            locationsJson = new Gson().toJson(locations);
        }
        // Everything below depends on the application block; without it the colours stay 0 and the
        // child lists get no back-reference.
        if (application != null) {
            appId = application.id;
            // Each colour falls back to a fixed hex string when the server omits it;
            // Color.parseColor throws IllegalArgumentException on text it cannot parse.
            HexBackground = parseColor(application.HexBackground, "#242325");
            HexInactive = parseColor(application.HexInactive, "#FFFFFF");
            HexMain = parseColor(application.HexMain, "#EB645B");
            HexMainText = parseColor(application.HexMainText, "#808080");
            HexSecondary = parseColor(application.HexSecondary, "#FFFFFF");
            HexSubtitle = parseColor(application.HexSubtitle, "#878585");
            hasInAppConcierge = application.hasInAppConcierge;
            hasInAppRequests = application.hasInAppRequests;
            isCalendar = application.isCalendar;
            multimediaBackground = application.multimediaBackground;
            // The content levels become JSON text here so they persist in the contentLevels
            // column.
            if (contentLevels_list != null) contentLevels = new Gson().toJson(contentLevels_list);
            // Each child gets this entity as its foreign key, which ORMLite needs to write the
            // entity_id column when store creates the rows.
            for (Contact contact : contactsJSON) {
                contact.entity = this;
            }
            for (Facility facility : facilitiesJSON) {
                facility.entity = this;
            }
            for (Service service : servicesJSON) {
                service.entity = this;
            }
            for (EntityRequest entityRequest : application.entityRequests) {
                entityRequest.entity = this;
            }
            this.showMeteo = application.hasMeteo;
            this.showEvents = application.hasEvents;
            this.eventLabelCode = application.eventLabel;
            // Blank or whitespace-only URLs become null, so isExperiences is false for them.
            this.experiencesUrl = StringUtils.stripToNull(application.experiencesurl);
            this.showFacilities = application.hasFacilities;
            this.facilitiesLabelCode = application.facilitiesLabel;
            this.showPointsOfInterest = application.hasPointsOfInterest;
            this.poiLabelCode = application.poilabel;
            this.showRoutes = application.hasRoutes;
            this.routesLabelCode = application.routeslabel;
            this.showSettings = application.hasSettings;
            this.settingsLabelCode = application.settingsLabel;
            this.showNearBy = application.hasNearBy;
            this.nearByLabelCode = application.nearByLabel;
            this.measurementSystem = application.measurementSystem;
            this.showContinents = application.showContinents;
            this.showCountries = application.showCountries;
            this.showCities = application.showCities;
            this.gameId = application.idgame;
            this.isNearbyInHome = application.isNearbyInHome;
            this.entityTypeId = application.entityTypeId;
            this.uberActive = application.activateUber;
            this.cityMapperActive = application.activateCityMapper;
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Entity && id == ((Entity) o).id && CodeUtils.equals(nameCode, ((Entity) o).nameCode) &&
                HexMain == ((Entity) o).HexMain && HexBackground == ((Entity) o).HexBackground &&
                HexSecondary == ((Entity) o).HexSecondary && HexMainText == ((Entity) o).HexMainText && HexSubtitle == ((Entity) o).HexSubtitle &&
                CodeUtils.equals(multimediaBackground, ((Entity) o).multimediaBackground) && CodeUtils.equals(logoBC, ((Entity) o).logoBC) &&
                CodeUtils.equals(logoSC, ((Entity) o).logoSC);
    }

    @Override
    public int hashCode() {
        return CodeUtils.hash(id, nameCode, HexMain, HexBackground, HexSecondary, HexMainText, HexSubtitle, multimediaBackground, logoBC, logoSC);
    }

    @Override
    public int compareTo(@NonNull Entity entity) {
        // Ascending by id, e.g. ids 3 and 7 give -1; ints are compared directly so no subtraction
        // overflow can occur.
        return id < entity.id ? -1 : id == entity.id ? 0 : 1;
    }

    private static int parseColor(String hex, String defaultColor) {
        // A null hex string takes the supplied default.
        return Color.parseColor(hex != null ? hex : defaultColor);
    }

    public String getTranslatedName(TranslationsJSON translations) {
        return translations.getSomeTranslation(nameCode);
    }

    public String getName() {
        return Localization.t(nameCode);
    }

    public String getDescription() {
        return Localization.t(descriptionCode);
    }

    public int getApplicationId() {
        return applicationId;
    }

    @Nullable
    public String getEventLabel() {
        // Null when the entity has no custom label code, letting the overload below fall back to a
        // default.
        return eventLabelCode != null ? Localization.t(eventLabelCode) : null;
    }

    @Nullable
    public String getEventLabel(String defaultCode) {
        return getLabelOrFallback(getEventLabel(), defaultCode);
    }

    @Nullable
    public String getBookingEmail() {
        // Uses the first contact whose converted type is BookingMail.
        final Contact contact = getContact(Contact.Type.BookingMail);
        return contact != null ? contact.getContact() : null;
    }

    @NonNull
    public List<String> getMultimediaUrls() {
        return ListUtils.emptyIfNull(multimedias);
    }

    public boolean hasInAppConcierge() {
        return hasInAppConcierge;
    }

    public boolean hasInAppDestinationConcierge() {
        return hasInDestinationAppConcierge;
    }

    public boolean hasInDestinationAppRequests() {
        return hasInDestinationAppRequests;
    }

    public String getLogoBC() {
        return logoBC;
    }

    public String getLogoSC() {
        return logoSC;
    }

    @Override
    public String toString() {
        // Uses appId, which is filled from the application block, rather than the row id.
        return String.format("[Entity:%s %s]", appId, getName());
    }

    // ############ STORE ############

    //region Store

    public void saveContacts() {
        try {
            // Converts the raw JSON contacts first; store calls afterDeserialization again, which
            // does nothing then because each contact's contactType was cleared on the first pass.
            for (Contact contact : contactsJSON) contact.afterDeserialization();

            Log.d("ENTITY", "Save contacts: " + contactsJSON);

            // Replaces the whole contact table with the parsed contacts.
            store(AppDatabaseHelper.getContactDao(), contactsJSON);
        } catch (Exception e) {
            // Failures are logged and swallowed, so storeEntity goes on to save the other tables.
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveFacilities() {
        try {
            store(AppDatabaseHelper.getFacilityDao(), facilitiesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveServices() {
        try {
            store(AppDatabaseHelper.getServicesDao(), servicesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveEntityRequests() {
        try {
            // Reads the requests from the nested application block, so this works only on an
            // object that came from JSON.
            store(AppDatabaseHelper.getEntityRequestsDao(), application.entityRequests);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Queues every image URL from the entity and its stored children and starts one download;
     * contacts, facilities and services must be loaded, as they are after storeEntity refreshes
     * the row.
     */
    void downloadMultimedias() {
        MultimediaDownloader downloader = new MultimediaDownloader();
        for (String e : getMultimediaUrls()) downloader.addURL(e);
        for (Contact e : contacts) downloader.addURL(e.multimedia);
        for (Facility e : facilities) downloader.addURL(e.multimedia);
        for (Service e : services) downloader.addURL(e.multimedia);
        downloader.download();
    }

    /**
     * Replaces an entire table: every existing row is deleted, not only this entity's, then each
     * entry is post-processed and inserted.
     */
    protected static <T> void store(final RuntimeExceptionDao<T, Integer> database, final ArrayList<T> entries) {
        try {
            database.deleteBuilder().delete();
            // Clears ORMLite's object cache so objects of deleted rows are not handed back for the
            // new ids.
            database.clearObjectCache();

            ArrayList<T> list = new ArrayList<>();
            for (T e : entries) {
                // Entries that need post-processing after Gson are completed just before insert,
                // so stored rows hold converted values.
                if (e instanceof JSONDeserializable) ((JSONDeserializable) e).afterDeserialization();
                database.create(e);
            }

        } catch (SQLException e) {
            // A failed delete stops the whole store and is only logged as a warning, leaving the
            // table as it was before the call.
            Log.w(TAG, e);
        }
    }

    //endregion

    // ############ DB/JSON ############

    //region DB/JSON

    private void clearCache() {
        // Drops the lazily built per-instance values so the next read rebuilds them.
        multimediaFiles = null;
        mOptions = null;
        langsCache = null;
    }

    public ForeignCollection<Facility> getFacilities() {
        return facilities;
    }

    public ForeignCollection<Contact> getContacts() {
        return contacts;
    }

    public boolean hasRequests() {
        return CollectionUtils.isNotEmpty(getEntityRequests());
    }

    @NonNull
    public ArrayList<EntityRequest> getEntityRequests() {
        // Always a new copy, so callers can modify it without touching the ORMLite collection; a
        // null collection gives an empty list.
        return entityRequests == null ? new ArrayList<EntityRequest>() : new ArrayList<>(entityRequests);
    }

    public ArrayList<Contact> getContacts(final Contact.Type type) {
        // Copies first, because CollectionUtils.filter removes non-matching items from the list it
        // is given.
        ArrayList<Contact> conts = new ArrayList<>(contacts);
        CollectionUtils.filter(conts, new Predicate<Contact>() {
            @Override
            public boolean evaluate(Contact object) {
                return object.getType() == type;
            }
        });
        return conts;
    }

    @Nullable
    public Contact getContact(Contact.Type contactType) {
        for (Contact c : contacts) if (c.getType() == contactType) return c;
        return null;
    }

    @SuppressWarnings("ConstantConditions") @NonNull
    public String[] getLanguages() {
        // An empty or null value gives a zero-length array; "en,pt" gives two codes.
        if (this.languages != null && !this.languages.isEmpty()) return this.languages.split(",");
        else
            return new String[0];
    }

    public ArrayList<LocalizationUtils.Lang> getLangs() {
        // Built once per instance; the region display is decided over the whole list before
        // sorting.
        if (langsCache == null) {
            String[] languages = getLanguages();
            langsCache = new ArrayList<>(languages.length);
            for (String code : languages) langsCache.add(new LocalizationUtils.Lang(code));
            LocalizationUtils.Lang.setShowRegions(langsCache);
            Collections.sort(langsCache);
        }

        return langsCache;
    }

    public ArrayList<Integer> getContentLevels() {
        if (contentLevels_list == null) {
            // Null text or stored text holding a single empty string both mean no levels, so an
            // empty list is cached.
            if (contentLevels == null || "[\"\"]".equals(contentLevels))
                contentLevels_list = new ArrayList<>();
            else {
                try {
                    contentLevels_list = new Gson().fromJson(contentLevels, new TypeToken<ArrayList<Integer>>() {}.getType());
                } catch (JsonSyntaxException e) {
                    // On malformed JSON the stored text is dropped and this call returns null; the
                    // next call finds no text and caches an empty list.
                    Log.e(TAG, "" + e.getMessage(), e);
                    contentLevels = null;
                }
            }
        }
        return contentLevels_list;
    }

    //endregion

    // ############ ACCESSORS ############

    //region Accessors

    public boolean canShowMeteo() {
        return showMeteo;
    }

    public boolean canShowNearBy() {
        // Needs both the flag and at least one stored nearby point.
        return showNearBy && NearByPoint.count() > 0;
    }

    public boolean canShowFacilities() {
        // Checks the facilities of the static current entity, not of this instance.
        return showFacilities && CollectionUtils.isNotEmpty(getEntity().facilities);
    }

    @NonNull
    public List<EntityMember> getEntityMembers() {
        // This returns an empty list when there is no member data, so isGroup reports false.
        if (this.entityMembers == null) {
            if (this.getEntityMembersStr() == null) return new ArrayList<EntityMember>();
            // Parsed members are kept, so later calls skip Gson; a JSON null literal parses to
            // null and yields a fresh empty list each time.
            this.entityMembers = new Gson().fromJson(this.getEntityMembersStr(), new TypeToken<ArrayList<EntityMember>>() {}.getType());
            if (this.entityMembers == null) return new ArrayList<EntityMember>();
        }
        return this.entityMembers;
    }

    @Nullable
    public String getExperiencesUrl() {
        return experiencesUrl;
    }

    public boolean isExperiences() {
        // True only for a non-blank URL, since onFromJson strips blanks to null.
        return experiencesUrl != null;
    }

    @Nullable
    public String getLocationsJson() {
        // Used by ORMLite when writing the row; serializes the parsed tree if the text was never
        // set.
        if (locationsJson == null && locations != null) locationsJson = new Gson().toJson(locations);
        return locationsJson;
    }

    public void setLocationsJson(String locationsJson) {
        this.locationsJson = locationsJson;
        // ORMLite calls this when reading a row, so the parsed tree is reset and rebuilt from the
        // new text on the next getLocations.
        this.locations = null; //clear old
    }

    @Nullable
    private List<Location> getLocations() {
        if (locations == null && locationsJson != null) {
            // Parses lazily and stamps each node with its depth: top level 0, second 1, third 2;
            // deeper nodes keep -1.
            locations = new Gson().fromJson(locationsJson, new TypeToken<ArrayList<Location>>() {}.getType());
            for (Location l1 : locations) {
                l1.level = 0;
                if (l1.locations != null) for (Location l2 : l1.locations) {
                    l2.level = 1;
                    if (l2.locations != null) for (Location l3 : l2.locations) l3.level = 2;
                }
            }
        }
        return locations;
    }

    @Nullable
    public String getEntityMembersStr() {
        // Serializes the member list on demand so the column is filled when a JSON-parsed entity
        // is first stored.
        if (this.entityMembersStr == null && this.entityMembers != null)
            this.entityMembersStr = new Gson().toJson(this.entityMembers);
        return this.entityMembersStr;
    }

    public void setEntityMembersStr(String entityMembersStr) {
        // Parses before storing the text, keeping the list and text in step when ORMLite reads a
        // row.
        this.entityMembers = new Gson().fromJson(entityMembersStr, new TypeToken<ArrayList<EntityMember>>() {}.getType());
        this.entityMembersStr = entityMembersStr;
    }

    public boolean isLevelActive(int level) {
        boolean b;
        // Level 0 asks continents, 1 countries, 2 cities; any other level is inactive.
        switch (level) {
            case 0:
                b = showContinents();
                break;
            case 1:
                b = showCountries();
                break;
            case 2:
                b = showCities();
                break;
            default:
                b = false;
        }
        return b;
    }

    public void setLocationNameCode(String locationName) {
        this.locationNameCode = locationName;
        try {
            // Persists the new location right away through the row's DAO; a failure is logged and
            // the field keeps the new value in memory.
            this.update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    @Nullable
    public String getLocationName() {
        // Null when no location was chosen; fetchEntity carries this value over to a refreshed
        // entity.
        return locationNameCode == null ? null : Localization.tOtherLangs(locationNameCode);
    }

    public int getGameID() {
        return gameId;
    }

    public boolean canHaveGame() {
        // Game ids above zero count as a game; zero is the default when the JSON has none.
        return gameId > 0;
    }

    @Nullable
    public String getSettingsLabel() {
        return settingsLabelCode == null ? null : Localization.t(settingsLabelCode);
    }

    public String getSettingsLabel(String defaultCode) {
        return getLabelOrFallback(getSettingsLabel(), defaultCode);
    }

    @Nullable
    public String getNearByLabel() {
        return nearByLabelCode == null ? null : Localization.t(nearByLabelCode);
    }

    public String getNearByLabel(String defaultCode) {
        return getLabelOrFallback(getNearByLabel(), defaultCode);
    }

    @Nullable
    public String getFacilitiesLabel() {
        return facilitiesLabelCode == null ? null : Localization.t(facilitiesLabelCode);
    }

    public String getFacilitiesLabel(String defaultCode) {
        return getLabelOrFallback(getFacilitiesLabel(), defaultCode);
    }

    protected static String getLabelOrFallback(@Nullable String code, @NonNull String defaultCode) {
        // Takes an already-translated label; a null or blank one is replaced by the translation of
        // defaultCode.
        return StringUtils.isNotBlank(code) ? code : Localization.tf(defaultCode);
    }

    public static Entity getEntity() {
        // Loads once and caches; while the table is empty it stays null and every call queries
        // again.
        if (entity == null) {
            final List<Entity> list = AppDatabaseHelper.getEntityDao().queryForAll();
            if (list.isEmpty()) Log.w(TAG, "No entity! Looking for json file.");
            else {
                // Takes the first row; storeEntity removes other entities, so there is normally
                // only one.
                entity = list.get(0);
                if (entity == null) {
                    Log.w(TAG, "No entity!");
                } else {
                    // Applies the entity's measurement system as the app-wide default as soon as
                    // it is loaded.
                    UnitUtils.setDefaultSystem(entity.measurementSystem);
                }
            }
        }
        return entity;
    }

    /**
     * Gets the entity object when the app is first launched.
     * If there are exceptions, it will re-create the database, but only the Entity table.
     *
     * @return Entity or null
     */
    @SuppressWarnings("ConstantConditions")
    @Nullable
    public static Entity getEntityFirstTime() {
        Entity _entity;
        try {
            // Any exception from the first load, such as a table that cannot be read, leads to
            // rebuilding only the Entity table and returning null.
            _entity = getEntity();
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            try {
                BaseDatabase.recreateTables(AppDatabaseHelper.getEntityDao().getConnectionSource(), Entity.class);
            } catch (SQLException ex) {
                Log.e(TAG, "" + ex.getMessage(), ex);
            }
            _entity = null;
        }
        return _entity;
    }

    protected static String getEntityData(@Nullable final Entity e) {
        // Builds a fingerprint of the visual fields that fetchEntity compares before and after a
        // fetch; a null entity gives an empty string, so any fetched entity counts as changed.
        return e == null ? "" : e.HexMain + "" + e.HexBackground + "" + e.HexSecondary + "" + e.HexMainText + "" + e.HexSubtitle + e.multimediaBackground + "" + e.logoBC + "" + e.logoSC;
    }

    protected static void deleteOthers(Entity ent, RuntimeExceptionDao<Entity, Integer> dao) {
        try {
            final DeleteBuilder<Entity, Integer> otherEntities = dao.deleteBuilder();
            // Deletes every row whose id differs from the given entity.
            otherEntities.where().ne("id", ent.id);
            otherEntities.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public static int getMainColor() {
        // The colour getters dereference getEntity() directly, so they need a stored or fetched
        // entity to exist.
        return getEntity().HexMain;
    }

    public static int getInactiveColor() {
        return getEntity().HexInactive;
    }

    public static int getBackgroundColor() {
        return getEntity().HexBackground;
    }

    public static int getMainTextColor() {
        return getEntity().HexMainText;
    }

    public static int getSecondaryColor() {
        return getEntity().HexSecondary;
    }

    public static int getSubtitleColor() {
        return getEntity().HexSubtitle;
    }

    public String getMultimediaBackground() {
        return multimediaBackground;
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        // Zero is the int default, so an object never filled from JSON or the database is not
        // valid.
        return id != 0;
    }

    public boolean isGroup() {
        return CollectionUtils.isNotEmpty(getEntityMembers());
    }

    public boolean showCities() {
        return showCities;
    }

    public boolean showContinents() {
        return showContinents;
    }

    public boolean showCountries() {
        return showCountries;
    }

    public boolean showLocations() {
        // Locations show when any of the three levels is enabled.
        return showContinents || showCountries || showCities;
    }

    //endregion

    // ############ STATIC ############

    //region Static

    public static void clear() {
        // Forces the next getEntity to read the database again.
        entity = null;
    }

    /**
     * Alias for {@code fetchEntity(false)}.
     *
     * @see #fetchEntity(boolean)
     */
    public static Task<Entity> fetchEntity() {
        return fetchEntity(false);
    }

    /**
     * Tries to get the entity from the server.
     * If there's no connection, uses cached stuff.
     */
    public static Task<Entity> tryFetchEntity() {
        // Without a connection this returns the cached or stored entity, which may be null.
        return NetworkingUtils.hasInternet() ? Entity.fetchEntity(false) : Task.forResult(getEntity());
    }

    public static Task<Boolean> hasEntityUpdate() {
        // Asks the server silently and reports true when nothing is cached yet or the server's
        // entity id differs from the cached one.
        return API.getEntitySilent().onSuccess(new Continuation<EntityData, Boolean>() {
            @Override
            public Boolean then(Task<EntityData> task) throws Exception {
                EntityData data = task.getResult();
                // A null response is shown as a toast and treated as no update.
                if (data == null) {
                    Log.w(TAG, "NO ENTITY FROM JSON");
                    CodeUtils.toast("NO ENTITY FROM JSON");
                    return false;
                }

                return entity == null || entity.id != data.entity.id;
            }
        });
    }

    public static Task<Entity> getEntityFromDB() {
        Log.d("ENTITY", "GET FROM DB");
        // Reads in the background and returns the first row; it does not set the static entity.
        return Task.callInBackground(new Callable<Entity>() {
            public Entity call() throws Exception {
                RuntimeExceptionDao<Entity, Integer> dao = AppDatabaseHelper.getEntityDao();
                List<Entity> all = dao.queryForAll();
                return all.get(0);
            }
        });
    }

    public static Task<Entity> getEntityV2() {
        // Stores translations, derives the language list, writes the entity and its children and
        // makes it current; unlike fetchEntity it sets no application id and posts no change
        // event.
        return API.getEntity().onSuccess(new Continuation<EntityData, Entity>() {
            @Override
            public Entity then(Task<EntityData> task) throws Exception {
                Log.d("ENTITY", "GOT ENTITY FROM SERVER");
                final EntityData entityData = task.getResult();
                // Failures from the API task skip this continuation, since onSuccess passes errors
                // through.
                final Entity ent = entityData.entity;

                entityData.translations.store();
                UnitUtils.setDefaultSystem(ent.measurementSystem);

                parseTranslations(ent, entityData);
                storeEntity(ent);

                entity = ent;

                ent.downloadMultimedias();

                Log.d("ENTITY", "FINISHED PROCESSING ENTITY");
                return ent;
            }
        });
    }

    private static void storeEntity(Entity ent) {
        Log.d("ENTITY", "STORE ENTITY");
        RuntimeExceptionDao<Entity, Integer> dao = AppDatabaseHelper.getEntityDao();
        // Inserts or updates by id before pruning the other entities and rewriting the child
        // tables.
        dao.createOrUpdate(ent);

        // Deletes entries from other entities.
        deleteOthers(ent, dao);

        // Each child save runs in its own try block, so one failing table does not stop the
        // others.
        ent.saveContacts();
        ent.saveFacilities();
        ent.saveServices();
        ent.saveEntityRequests();
        // Reloads the row so its foreign collections show the child rows just written, which
        // downloadMultimedias then reads.
        dao.refresh(ent);
    }

    private static void parseTranslations(Entity ent, EntityData entityData) {
        Log.d("ENTITY", "PARSE TRANSLATIONS");
        Log.d("ENTITY", "ENTITY DATA: " + entityData.translations);

        // We verify that the lang has the entity name to know if it has translations
        for (final Map.Entry<String, HashMap<String, String>> entry : entityData.translations.entrySet()) {
            Log.d("ENTITY", "Key: " + entry.getKey() + " value: " + entry.getValue());
            // A language counts only if its table contains the entity's name code; codes are
            // appended to whatever languages already holds, e.g. "en" then "pt" gives "en,pt".
            if (entry.getValue().containsKey(ent.nameCode)) {
                if (StringUtils.isBlank(ent.languages)) ent.languages = entry.getKey();
                else ent.languages = ent.languages + "," + entry.getKey();
            }
        }

        Log.d("ENTITY", "LANGUAGES: " + ent.languages);

    }

    /**
     * Gets the entity from the fetch cache or from a new request and stores it in the database.
     *
     * @return the entity object
     */
    @SuppressWarnings("ConstantConditions")
    public static Task<Entity> fetchEntity(final boolean allowOffline) {
        final Task<EntityData> realTask;

        // When the table is empty but an entity is still cached, the cache is dropped so the
        // fingerprint below treats the fetch as a change.
        if (AppDatabaseHelper.getEntityDao().countOf() <= 0 && entity != null) entity = null;

        // The fingerprint is captured before the fetch so the continuation can tell whether
        // colours, images or logos changed.
        final String existingData = getEntityData(entity);
        if (fetchCache != null) {
            // A pre-supplied response is used exactly once and cleared so the next call goes to
            // the API.
            realTask = Task.forResult(fetchCache);
            fetchCache = null;
        } else {
            // The flag chooses between the two API loaders; the result may be null and is checked
            // in the continuation.
            realTask = allowOffline ? API.loadEntity() : API.getEntity();
        }

        final Continuation<EntityData, Entity> continuation = new Continuation<EntityData, Entity>() {
            @Override
            public Entity then(Task<EntityData> task) throws Exception {
                EntityData entityData = task.getResult();

                // A null response fails the task after a toast, and the outer continuation
                // rethrows it.
                if (entityData == null) {
                    CodeUtils.toast("NO ENTITY FROM JSON");
                    throw new RuntimeException("NO ENTITY FROM JSON");
                }

                Entity ent = entityData.entity;

                //delete old translations
                Localization.deleteTranslationsForConnection(TAG);

                // This SAVES the translations!
                entityData.translations.store(TAG);
                // Drops languages that lack the entity's name key before the language list is
                // built from the remaining keys.
                entityData.translations.retainLanguagesThatTranslateKey(ent.nameCode);

                ent.languages = StringUtils.join(entityData.translations.keySet(), ",");
                // A null join result is stored as an empty string, which getLanguages reads as no
                // languages.
                if (ent.languages == null) {
                    ent.languages = "";
                    Log.w(TAG, "Entity " + ent.id + " has no translations for name " + ent.nameCode);
                } else Log.i(TAG, "Languages for entity: " + ent.languages);

                ent.applicationId = MySightApi2.Get().getAppId();

                // Keeps the location chosen on the previous entity so a refresh does not lose it.
                if (entity != null && entity.locationNameCode != null) ent.locationNameCode = entity.locationNameCode;

                storeEntity(ent);

                // Made current only after storing, so getEntity and the static getters see the
                // stored version.
                entity = ent;

                // Blank measurement values become null before being set as the unit default.
                UnitUtils.setDefaultSystem(StringUtils.stripToNull(ent.measurementSystem));

                // Subscribers get the entity over EventBus only when the visual fingerprint
                // differs from the one taken before the fetch.
                if (!existingData.equals(getEntityData(entity))) EventBus.getDefault().post(entity);

                Log.put("Entity", entity.toString());

                entity.downloadMultimedias();

                return entity;
            }
        };

        return realTask
                .onSuccess(continuation)
                .continueWith(new Continuation<Entity, Entity>() {
                    @Override
                    public Entity then(Task<Entity> task) throws Exception {
                        if (TaskUtils.hasErrors(TAG, "Error requesting Entity", task)) throw task.getError();
                        return task.getResult();
                    }
                });

    }

    @NonNull
    public static ArrayList<Entity.Location> getLocations(Entity mEntity) {
        boolean showsContinents = mEntity.showContinents();
        boolean showsCountries = mEntity.showCountries();
        // Starts at the highest enabled level: continents if shown, else countries, else cities,
        // even when cities are off too.
        int level = showsContinents ? 0 :
                showsCountries ? 1 :
                        2;

        List<Location> allAtLevel = Location.getAllAtLevel(level);

        return cleanAndSortLocations(allAtLevel);
    }

    public static ArrayList<Location> cleanAndSortLocations(List<Location> allAtLevel) {
        // Works on a copy so the caller's list is not changed.
        ArrayList<Location> list = new ArrayList<>(allAtLevel);
        Iterator<Location> locationIterator = list.iterator();

        while (locationIterator.hasNext()) {
            Location next = locationIterator.next();
            // Drops locations with no members anywhere below them; the counts are cached on each
            // location.
            if (next.getEntityCount() == 0) locationIterator.remove();
        }

        // Sorts by name in other languages, as Location.compareTo does.
        Collections.sort(list);
        return list;
    }

    public boolean hasLocations() {
        // False when the entity has no location JSON or the tree is empty.
        return getLocations() != null && !getLocations().isEmpty();
    }


    public boolean isNearbyInHome() {
        return isNearbyInHome;
    }

    public int getEntityTypeId() {
        return entityTypeId;
    }

    @Nullable
    public RCLocation getLocation() {
        // Reads the coordinates contact of the static current entity, not of this instance.
        final Entity object = getEntity();
        Contact contact = object.getContact(Contact.Type.Coordinates);

        return contact != null ? contact.getLocation() : null;
    }

    @Nullable
    public String getSite() {
        // Null when there is no site contact or it cannot be turned into a URL.
        final Contact contact = getContact(Contact.Type.Site);
        return contact == null ? null : contact.getURL();
    }

    //endregion

    public enum Options {EVENTS, FACILITIES, POINTS_INTEREST, BOOKING, SETTINGS, GAME, ROUTES}

    /**
     * Contact row linked to its entity; JSON rows carry a nested contactType that
     * afterDeserialization turns into the stored type, name code, image and ref code.
     */
    @DatabaseTable(tableName = "contact")
    public static class Contact extends BaseDaoEnabled implements JSONDeserializable {

        @DatabaseField(id = true) int id;
        @DatabaseField @Deprecated @Nullable String nameCode;
        @DatabaseField String multimedia;
        @DatabaseField @Nullable String contact;
        @DatabaseField String refCode;
        @DatabaseField Type type;
        /**
         * Transient keeps Gson from serializing the back-reference, which would loop back into the
         * entity.
         */
        @DatabaseField(foreign = true) transient Entity entity;
        /**
         * Only set on parsed JSON, not stored, and cleared once converted.
         */
        ContactType contactType;

        @Override
        public String toString() {
            return "Entity.Contact(" + getContact() + ", " + getType() + ")";
        }

        public String getMultimedia() {
            return multimedia;
        }

        public Type getType() {
            return type;
        }

        public enum Type {Social, Address, Coordinates, Email, Phone, Review, Other, Site, BookingMail}

        public String getRefCode() {
            return refCode;
        }

        /**
         * Gets the body of the contact.
         * <p>
         * Can be the whole Social Link.
         *
         * @return the body
         */
        @Nullable
        public String getContact() {
            // Social and review links are shortened for display; the other types return the stored
            // text.
            switch (type) {
                case Social:
                case Review:
                    return UrlUtils.simplifyUrlForDisplay(contact);
                default:
                    return contact;
            }
        }

        /**
         * Gets an actual URL if the contact is i.e. a URL or an email.
         *
         * @return a URL or null of the contact doesn't represent a valid URL.
         */
        @Nullable
        public String getURL() {
            String url = null;
            switch (type) {
                case Coordinates:
                    // Coordinates become a map URL labelled with the current entity's name.
                    url = UrlUtils.Coordinates.urlForCoordinates(Entity.getEntity().getName(), contact);
                    break;
                case Email:
                    url = UrlUtils.urlForEmail(contact);
                    break;
                case Phone:
                    url = UrlUtils.urlForTel(contact);
                    break;
                default:
                    if (contact != null) {
                        if (URLUtil.isNetworkUrl(contact)) {
                            url = contact;
                        } else {
                            String trim = contact.trim();
                            if (!trim.contains(" ")) {
                                try {
                                    url = new URI("http://" + contact).toString();
                                } catch (URISyntaxException e) {
                                    // Text the URI parser rejects is logged and gives null.
                                    Log.w(TAG, e);
                                }
                            }
                        }
                    }
            }
            return url;
        }

        @Nullable
        public RCLocation getLocation() {
            if (contact != null && type == Type.Coordinates) {
                // Expects exactly "lat,lon", e.g. "38.722345,-9.139336"; any other number of parts
                // gives null.
                String[] split = contact.split(",");
                if (split.length == 2) {
                    double latitude = Double.parseDouble(split[0]);
                    double longitude = Double.parseDouble(split[1]);
                    return new RCLocation(latitude, longitude);
                }
            }
            return null;
        }

        @Override
        public void afterDeserialization() {
            if (contactType != null) {
                nameCode = contactType.nameCode;
                multimedia = contactType.multimedia;
                // The first set flag wins in the order review, social, address, coordinates; with
                // none set the type starts as Other and is refined below.
                type = contactType.isReview ? Type.Review : contactType.isSocial ? Type.Social : contactType.isAddress ? Type.Address : contactType.isCoordinates ? Type.Coordinates : Type.Other;
                this.contact = contact != null ? contact.trim() : null;
                if (this.type == Type.Coordinates) {
                    // Decimal commas become dots, then a "lat||lon" pair is cut to six decimals
                    // and joined by a comma: "38,7223456789||-9,1393366" becomes
                    // "38.722345,-9.139336", the form getLocation splits.
                    this.contact = contact != null ? contact.replace(",", ".").replaceAll("([-\\d]+\\.\\d{1,6})\\d*\\|\\|([-\\d]+\\.\\d{1,6})\\d*", "$1,$2") : null;
                } else if (this.type == Type.Other) {
                    if ("BookingMail".equals(contactType.refCode)) {
                        this.type = Type.BookingMail;
                    } else if ("SITE".equals(contactType.refCode)) {
                        this.type = Type.Site;
                    } else if ("EMAIL".equals(contactType.refCode)) {
                        this.type = Type.Email;
                    } else if ("TELEPHONE".equals(contactType.refCode)) {
                        this.type = Type.Phone;
                    } else if (contact != null && contact.matches("[^@]*@[^@]+\\.[^@]+")) {
                        type = Type.Email;
                    } else if (contact != null && contact.matches("[0-9 .()+]+")) {
                        type = Type.Phone;
                    } else Log.w(TAG, "Contact type " + contactType.refCode + " isn't being handled!");
                }

                this.refCode = contactType.refCode;

                // Social handles that are not yet links are turned into profile URLs for the
                // Instagram ref codes and for Twitter; other networks keep the raw text.
                if (contact != null && type == Type.Social && !contact.startsWith("http") && refCode != null) {
                    switch (refCode) {
                        case "ISTAGRAM":
                        case "INSTAGRAM":
                            contact = UrlUtils.Instagram.getUserUrl(contact);
                            break;
                        case "TWITTER":
                            contact = UrlUtils.Twitter.getUserUrl(contact);
                            break;
                    }
                }

                // Clearing this also makes a second afterDeserialization call a no-op, which
                // matters because both saveContacts and store call it.
                contactType = null; // allow GC
            }
        }

        /**
         * Shape of the nested contact type in the JSON, used only during conversion.
         */
        private static class ContactType {
            String nameCode;
            String refCode;
            String multimedia;
            boolean isReview;
            boolean isSocial;
            boolean isAddress;
            boolean isCoordinates;
        }
    }

    /**
     * Facility row tied to an entity by foreign key; text fields are translation codes resolved on
     * read.
     */
    @DatabaseTable(tableName = "facilities")
    public static class Facility extends BaseDaoEnabled {

        @DatabaseField(id = true) int id;
        @DatabaseField String nameCode;
        @DatabaseField String descriptionCode;
        @DatabaseField String multimedia;
        @DatabaseField String multimediaFacility;
        @DatabaseField(foreign = true) Entity entity;
        @DatabaseField @Nullable String link;

        @Override
        public String toString() {
            return "Entity.Facility(id=" + id + ")";
        }

        public String getName() {
            return Localization.t(this.nameCode);
        }

        @SuppressWarnings("ConstantConditions")
        @Nullable
        public String getDescription() {
            // Null when there is no description code instead of translating a null key.
            return descriptionCode == null ? null : Localization.t(descriptionCode);
        }

        public String getIconURL() {
            return multimedia;
        }

        @Nullable
        public String getMultimediaURL() {
            return multimediaFacility;
        }

        @Nullable
        public String getLink() {
            // The stored link is passed through UrlUtils.filterHttp before it is returned.
            return UrlUtils.filterHttp(link);
        }

    }

    /**
     * Service row tied to an entity; summary and description are translation codes.
     */
    @DatabaseTable(tableName = "services")
    public static class Service extends BaseDaoEnabled {

        @DatabaseField(id = true) int id;
        @DatabaseField String summaryCode;
        @DatabaseField String descriptionCode;
        @DatabaseField @Nullable String multimedia;
        @DatabaseField(foreign = true) transient Entity entity;

        @Override
        public String toString() {
            return "Entity.Service(id=" + id + ")";
        }

        @Nullable
        public String getMultimedia() {
            return multimedia;
        }

        public String getSummary() {
            return Localization.t(summaryCode);
        }

        public String getDescription() {
            return Localization.t(descriptionCode);
        }
    }

    /**
     * Request rows get generated ids, so each store of a new list inserts fresh rows after the
     * table was emptied.
     */
    @DatabaseTable(tableName = "EntityRequests")
    public static class EntityRequest extends BaseDaoEnabled {

        @DatabaseField(generatedId = true) Integer id;
        @DatabaseField(foreign = true) public Entity entity;
        @DatabaseField int requestTypeId;
        @DatabaseField String email;
        @DatabaseField String requestURL;
        @DatabaseField String timeChange;
        @DatabaseField int mobileApplicationId;

        @Override
        public String toString() {
            return "Entity.EntityRequest(requestTypeId=" + this.getRequestTypeId() + ")";
        }

        public Integer getId() {
            return id;
        }

        public int getRequestTypeId() {
            return requestTypeId;
        }

        public String getEmail() {
            return email;
        }

        public String getRequestURL() {
            return requestURL;
        }

        @Nullable
        public Configuration.RequestType getRequestType() {
            // Looks the type up in the global configuration by id; null when it has none with that
            // id.
            return Configuration.getConfiguration().getRequestTypeById(requestTypeId);
        }
    }

    /**
     * Node of the continent, country and city tree parsed from the entity's location JSON; level
     * is set from its depth by Entity.getLocations and the derived values are cached on the node.
     */
    public static class Location implements Comparable<Location> {
        public int id;
        public String nameCode;
        @Nullable public ArrayList<Location> locations;
        public int level = -1;
        /**
         * -1 means not computed yet; transient keeps the cache out of Gson output.
         */
        private transient int entityCount = -1;
        /**
         * Cached result of computeChildren, also kept out of JSON.
         */
        transient private ChildrenOfLocation children;

        @NonNull
        public ChildrenOfLocation getChildren() {
            if (children == null) {
                children = computeChildren();
            }
            return children;
        }

        @NonNull
        private ChildrenOfLocation computeChildren() {
            // Cities always list members.
            if (level == 2) return ChildrenOfLocation.withMembers(getMembers());
            else {
                final Entity e = getEntity();
                boolean showCountries = e.showCountries();
                boolean showCities = e.showCities();

                final int nextLevel = level + 1;

                // Below a continent: direct countries if countries show, else every descendant
                // (countries and cities alike) if only cities show, else members.
                if (nextLevel == 1) {
                    if (showCountries) {
                        return ChildrenOfLocation.withLocations(locations);
                    } else if (showCities) {
                        return ChildrenOfLocation.withLocations(getAllSubLocations());
                    }
                } else {
                    // Below a country, cities are listed only if cities show; otherwise the
                    // members are listed.
                    if (showCities) {
                        return ChildrenOfLocation.withLocations(locations);
                    }
                }

                return ChildrenOfLocation.withMembers(getMembers());
            }
        }

        @Override
        public String toString() {
            return "EntityLocation:" + level + "," + getName() + "," + locations;
        }

        public String toSimpleString() {
            String r = level + "/" + id + ":" + getName2() + " [";
            if (locations != null) for (Location l : locations) r += l.getName2() + " ";
            r += "]";

            return r;
        }

        public int getEntityCount() {
            // Counted once and reused, so later member changes are not reflected.
            if (entityCount == -1) {
                entityCount = getMembers().size();
            }
            return entityCount;
        }

        @Nullable
        private Location findLocationId(int id) {
            // Depth-first search of the descendants, checking each child before going deeper.
            if (locations != null) for (Location l : locations) {
                if (l.id == id) return l;
                Location locationId = l.findLocationId(id);
                if (locationId != null) return locationId;
            }
            return null;
        }

        @Nullable
        public static Location getLocation(int id) {
            // Ids of zero or below never match; the search walks the static entity's tree.
            if (id <= 0) return null;
            List<Location> locations = entity.getLocations();
            if (locations != null) for (Location l : locations) {
                if (l.id == id) return l;
                Location location = l.findLocationId(id);
                if (location != null) return location;
            }
            return null;
        }

        public static List<Location> getAllAtLevel(int level) {
            List<Location> locations = entity.getLocations();
            if (locations == null) locations = new ArrayList<>();
            else {
                // Continents or countries without a locations list contribute nothing. Any level
                // other than 0 or 1 flattens down to cities.
                if (level != 0) {
                    // Flattens one level: the children of every continent form the country list.
                    ArrayList<Location> countries = new ArrayList<>();
                    for (Location l : locations) if (l.locations != null) countries.addAll(l.locations); // add country locations
                    locations = countries;
                    if (level != 1) {
                        // A second pass gives the cities for any level other than 0 and 1.
                        ArrayList<Location> cities = new ArrayList<>();
                        for (Location l : locations) if (l.locations != null) cities.addAll(l.locations); // add cities
                        locations = cities;
                    }

                }
            }
            return locations;
        }

        public String getName() {
            return Localization.tf(nameCode);
        }

        public String getName2() {
            return Localization.tOtherLangs(nameCode);
        }

        public ArrayList<EntityMember> getMembers() {
            // A member belongs if its location is this node or any descendant; e.g. continent 1
            // with country 5 holding city 9 matches location ids 1, 5 and 9.
            final ArrayList<Integer> ids = getChildrenIds();
            final ArrayList<EntityMember> members = new ArrayList<>();
            for (EntityMember m : getEntity().getEntityMembers()) if (ids.contains(m.locationId)) members.add(m);
            return members;
        }

        private ArrayList<Integer> getChildrenIds() {
            // Starts with this node's own id before adding every descendant.
            ArrayList<Integer> ids = CFListUtils.list(id);
            getChildrenIds(locations, ids);
            return ids;
        }

        private void getChildrenIds(@Nullable ArrayList<Location> locations, ArrayList<Integer> ids) {
            if (locations != null) for (Location l : locations) {
                ids.add(l.id);
                if (l.locations != null) getChildrenIds(l.locations, ids);
            }
        }

        @Override
        public int compareTo(@NonNull Location another) {
            // Sorts by the other-language name of each location.
            return getName2().compareTo(another.getName2());
        }

        public int getId() {
            return id;
        }

        @NonNull
        public ArrayList<Location> getAllSubLocations() {
            final ArrayList<Location> ret;
            if (locations != null) {
                // Direct children come first, then the descendants of each child.
                ret = new ArrayList<>(locations);
                for (Location line : locations) ret.addAll(line.getAllSubLocations());
            } else
                ret = new ArrayList<>();

            return ret;
        }

        /**
         * Holds what a location shows below it: sub-locations or members; each factory sets one
         * side and leaves the other null.
         */
        public static class ChildrenOfLocation {
            ArrayList<Location> locations;
            ArrayList<EntityMember> members;

            private ChildrenOfLocation(@Nullable ArrayList<Location> locations, @Nullable ArrayList<EntityMember> members) {
                this.locations = locations;
                this.members = members;
            }

            static ChildrenOfLocation withLocations(@Nullable ArrayList<Location> locations) {
                return new ChildrenOfLocation(locations, null);
            }

            static ChildrenOfLocation withMembers(ArrayList<EntityMember> members) {
                return new ChildrenOfLocation(null, members);
            }

            public boolean containsLocations() {
                // False also when the locations passed to withLocations were null.
                return locations != null;
            }

            public boolean containsMembers() {
                return members != null;
            }

            public ArrayList<Location> getLocations() {
                return locations;
            }

            public ArrayList<EntityMember> getMembers() {
                return members;
            }
        }

    }

    /**
     * Top-level response: the entity and its translation tables.
     */
    public static class EntityData implements JSONDeserializable {

        public Entity entity;
        public TranslationsJSON translations;

        @Override
        public void afterDeserialization() {
            // Runs after Gson parsing so the nested application block is flattened before the
            // entity is used or stored.
            entity.onFromJson();
        }
    }

    /**
     * Nested settings block from the JSON, read only by onFromJson.
     */
    private static class EntityApplication {

        public boolean activateUber;
        public boolean activateCityMapper;
        int id;
        int entityTypeId;
        String HexMain;
        String HexInactive;
        String HexBackground;
        String HexSecondary;
        String HexMainText;
        String HexSubtitle;
        boolean hasInAppConcierge;
        public boolean hasInAppRequests;
        boolean isCalendar;
        String multimediaBackground;
        @SerializedName("requestTypes") ArrayList<EntityRequest> entityRequests;
        boolean hasSettings;
        boolean hasMeteo;
        boolean hasEvents;
        String eventLabel;
        String experiencesurl;
        /**
         * These two default to true, so the sections stay on when the JSON leaves the key out.
         */
        boolean hasFacilities = true;
        String facilitiesLabel;
        boolean hasPointsOfInterest;
        String poilabel;
        boolean hasRoutes;
        String routeslabel;
        boolean hasNearBy = true;
        String nearByLabel;
        String settingsLabel;
        String measurementSystem;
        boolean showContinents;
        boolean showCountries;
        boolean showCities;
        int idgame = 0;
        boolean isNearbyInHome;
    }

}
