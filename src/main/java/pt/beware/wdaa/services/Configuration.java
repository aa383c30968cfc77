/*
 * Loads, stores and serves the app's single configuration record: colours, feature flags, labels,
 * locations, screens and several child lookup tables, persisted with ORMLite. A fetch takes a
 * ConfigurationData, from the one-shot fetchCache, the offline loader or the network API. Gson
 * fills nested entity and mobileApplication objects, and onFromJson flattens them into columns.
 * fetchConfiguration then upserts the row, deletes every other configuration row, saves each child
 * list through store, refreshes the object, caches it in the static field and posts it on the
 * EventBus when its visual fingerprint changed. getConfiguration serves that static instance,
 * reading the first database row when it is empty. The nested Location class builds static id and
 * level caches from that instance's locations tree.
 */
package pt.beware.wdaa.services;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.common.TranslationsJSON;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.old_stuff.MultimediaDownloader;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.screens.ViewType;

@DatabaseTable(tableName = Configuration.TABLE_NAME)
public class Configuration extends BaseDaoEnabled implements Comparable<Configuration>{

    private static final String TAG = CodeUtils.getTag(Configuration.class);
    protected static final String TABLE_NAME = "configuration";
    /**
     * Process-wide instance returned by getConfiguration. fetchConfiguration sets it after a
     * successful store, and clear() resets it so the next getConfiguration reads the database
     * again.
     */
    private static Configuration configuration;
    /**
     * One-shot result: the next fetchConfiguration uses it instead of calling the API and nulls it
     * at once, so a second fetch goes back to the API.
     */
    private static ConfigurationData fetchCache;

    public static final String FETCH_Configuration = "Fetch Configuration";

    /**
     * Primary key, copied from entity.id in onFromJson. isValid treats 0 as "no configuration",
     * and deleteOthers keeps only the row with this id.
     */
    @DatabaseField(id = true)
    int id;

    @DatabaseField
    public boolean isCalendar;

    /**
     * The hex* fields hold packed ARGB ints produced by Color.parseColor in onFromJson, not the
     * hex strings the server sends.
     */
    @DatabaseField
    int hexMain;

    @DatabaseField
    int hexBackground;

    @DatabaseField
    int hexInactive;

    @DatabaseField
    int hexSecondary;

    @DatabaseField
    int hexMainText;

    @DatabaseField
    int hexSubtitle;

    @DatabaseField
    String multimediaBackground;

    @DatabaseField
    String multimediaSplashScreen;

    @DatabaseField
    String logoBC;

    @DatabaseField
    String logoSC;

    /**
     * Serialized list of media URLs. getMultimediaFiles maps them to local file paths and
     * downloadMultimedias queues them for download.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> multimedias;

    @DatabaseField
    boolean showMeteo = true;

    @DatabaseField
    @Deprecated
    boolean showEvents = true;

    @DatabaseField
    @Deprecated
    boolean showFacilities = true;

    @DatabaseField
    @Deprecated
    boolean showPointsOfInterest = true;

    @DatabaseField
    @Deprecated
    boolean showRoutes = true;

    @DatabaseField
    @Deprecated
    boolean showNearBy = true;

    @DatabaseField
    boolean showSettings;

    @DatabaseField
    @Nullable
    String experiencesUrl;

    /**
     * Holds either the booking web URL (when the booking type code is "web") or the raw type code.
     * isBookingForm and getBookingUrl decide which one it is by its content.
     */
    @DatabaseField
    @Nullable
    String bookingConfig;

    @DatabaseField
    @Deprecated
    String shortNameCode;

    @DatabaseField
    String nameCode;
    /**
     * useGetSet makes ORMLite read and write this column through getLocationsJson and
     * setLocationsJson. The parsed locations list is therefore serialized lazily on save and
     * dropped on load.
     */
    @DatabaseField(useGetSet = true)
    String locationsJson;
    @DatabaseField
    String descriptionCode;
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    ArrayList<AppScreen> screens;

    @DatabaseField
    @Nullable
    String measurementSystem;

    /**
     * Filled by ORMLite from the child tables when the row is loaded or refreshed. The underscored
     * JSON names keep Gson from putting the plain server keys here; those arrays land in the *JSON
     * lists below.
     */
    @ForeignCollectionField
    @SerializedName(value = "_contentLevels")
    public ForeignCollection<ContentLevels> contentLevels;

    @ForeignCollectionField(orderColumnName = "id")
    @SerializedName(value = "_tripProfiles")
    public ForeignCollection<TripProfile> tripProfiles;

    @ForeignCollectionField
    @SerializedName(value = "_hospitalityTypes")
    public ForeignCollection<HospitalityType> hospitalityTypes;

    @ForeignCollectionField
    @SerializedName(value = "_experiences")
    public ForeignCollection<Experience> experiences;

    @ForeignCollectionField
    @SerializedName(value = "_experienceTypes")
    public ForeignCollection<ExperienceType> experienceTypes;

    @ForeignCollectionField
    @SerializedName(value = "_ratingTypes")
    public ForeignCollection<RatingTypes> ratingTypes;

    @ForeignCollectionField
    @SerializedName(value = "_requestTypes")
    public ForeignCollection<RequestType> requestTypes;

    /**
     * Server-side lists. They have no DatabaseField, so they live only on a freshly deserialized
     * object: onFromJson sets their back-references and the save* methods write them to the child
     * tables.
     */
    @SerializedName(value = "contentLevels")
    ArrayList<ContentLevels> contentLevelsJSON;

    @SerializedName(value = "tripProfiles")
    ArrayList<TripProfile> tripProfilesJSON;

    @SerializedName(value = "hospitalityTypes")
    ArrayList<HospitalityType> hospitalityTypesJSON;

    @SerializedName(value = "experiences")
    ArrayList<Experience> experiencesJSON;

    @SerializedName(value = "experienceTypes")
    ArrayList<ExperienceType> experienceTypesJSON;

    @SerializedName(value = "ratingTypes")
    ArrayList<RatingTypes> ratingsTypesJSON;

    @SerializedName(value = "requestTypes")
    ArrayList<RequestType> requestTypesJSON;

    @DatabaseField
    int entityTypeId;

    /**
     * JSON-only nested objects, not columns. onFromJson copies their values into the flat fields,
     * and only those survive in the database.
     */
    EntityApplication entity;
    MobileApplication mobileApplication;

    @DatabaseField
    boolean showCities;
    @DatabaseField
    boolean showContinents;
    @DatabaseField
    boolean showCountries;

    @DatabaseField
    @Deprecated
    @Nullable
    String eventLabelCode;
    @DatabaseField
    @Nullable
    String settingsLabelCode;
    @DatabaseField
    @Deprecated
    @Nullable
    String facilitiesLabelCode;
    @DatabaseField
    @Deprecated
    @Nullable
    String poiLabelCode;
    @DatabaseField
    @Deprecated
    @Nullable
    String routesLabelCode;
    @DatabaseField
    @Deprecated
    @Nullable
    String label = null;
    @DatabaseField
    @Deprecated
    @Nullable
    String nearByLabelCode;

    /**
     * Game id from the server. canHaveGame treats any value above 0 as a game being present.
     */
    @DatabaseField
    private int gameId = 0;

    @DatabaseField
    int applicationId;

    @DatabaseField
    int appId;

    /**
     * Alpha on a 0-255 scale, computed in onFromJson from a percentage with a further 90% factor.
     */
    @DatabaseField
    int opacityLevel;

    @DatabaseField
    @Nullable
    String bookingLabel;

    @DatabaseField
    private boolean cityMapperActive;

    @DatabaseField
    private boolean uberActive;

    @DatabaseField
    private boolean isShortcutBarVisible;

    /**
     * Comma-joined language codes, written in fetchConfiguration from the translation keys.
     * getLanguages splits them again.
     */
    @DatabaseField
    String languages;

    @DatabaseField
    private boolean hasInAppRequests;

    @DatabaseField
    private boolean hasInAppConcierge;

    /**
     * Chosen location name code. fetchConfiguration copies it from the previous instance so a
     * refresh does not lose it, and setLocationNameCode writes it straight to the database.
     */
    @DatabaseField
    private String locationNameCode;

    @DatabaseField
    @Nullable
    String memberSelectLabel;

    @DatabaseField
    @Nullable
    String memberChangeLabel;

    @DatabaseField
    @Nullable
    String memberChangeConfirmationLabel;

    private static boolean offlineAllowed = true;

    public boolean isShortcutBarVisible() {
        return isShortcutBarVisible;
    }

    public boolean isUberActive() {
        return uberActive;
    }

    public boolean isCityMapperActive() {
        return cityMapperActive;
    }

    @Nullable
    public String getMemberSelectLabel() {
        return memberSelectLabel;
    }

    @Nullable
    public String getMemberChangeLabel() {
        return memberChangeLabel;
    }

    @Nullable
    public String getMemberChangeConfirmationLabel() {
        return memberChangeConfirmationLabel;
    }

    public int getOpacityLevel() {return opacityLevel;}

    /**
     * Orders configurations by ascending id only. For ids 3 and 7 it returns -1, and for equal ids
     * it returns 0.
     */
    @Override
    public int compareTo(@NonNull Configuration another) {
        return (id < another.id) ? -1 : ((id == another.id) ? 0 : 1);
    }

    /**
     * Gson shape of the server's "entity" object. onFromJson copies its id, name, description,
     * logos and type into the outer configuration.
     */
    public static class EntityApplication {
        int id;
        String descriptionCode;
        String nameCode;
        int entityTypeId;
        String logoBC;
        String logoSC;

        @Override
        public String toString() {
            return "EntityApplication{" +
                    "descriptionCode='" + descriptionCode + '\'' +
                    ", id=" + id +
                    ", nameCode='" + nameCode + '\'' +
                    ", entityTypeId=" + entityTypeId +
                    ", logoBC='" + logoBC + '\'' +
                    ", logoSC='" + logoSC + '\'' +
                    '}';
        }
    }

    /**
     * Gson shape of the server's "mobileApplication" object. Colours arrive as hex strings. Gson
     * builds it through its no-argument constructor, so the initialized defaults (hasFacilities
     * and hasNearBy true, idgame 0) remain when a key is absent.
     */
    private static class MobileApplication {
        int id;
        String hexMain;
        String hexBackground;
        String hexSecondary;
        String hexInactive;
        String hexMainText;
        String hexSubtitle;
        String multimediaBackground;
        boolean hasMeteo;

        @Deprecated
        boolean hasEvents;
        @Deprecated
        String eventLabel;

        @Deprecated
        boolean hasFacilities = true;
        @Deprecated
        String facilitiesLabel;

        @Deprecated
        boolean hasPointsOfInterest;
        @Deprecated
        String poilabel;

        @Deprecated
        boolean hasRoutes;
        @Deprecated
        String routeslabel;

        boolean hasBooking;
        String bookingWebUrl;
        String bookingTypeCode;
        String bookingLabel;

        boolean hasSettings;
        String settingsLabel;

        @Deprecated
        boolean hasNearBy = true;
        @Deprecated
        String nearByLabel;

        boolean isCalendar;

        String measurementSystem;
        boolean showContinents;
        boolean showCountries;
        boolean showCities;
        int idgame = 0;
        String experiencesurl;

        boolean hasInAppRequests;
        boolean hasInAppConcierge;
        boolean hasShortcutBarVisible;

        boolean activateUber;
        boolean activateCityMapper;

        String memberSelectLabel;
        String memberChangeLabel;
        String memberChangeConfirmationLabel;

        /**
         * Percentage that onFromJson turns into opacityLevel. For example 100 gives
         * 100*0.01*255*0.90 = 229.5, truncated to 229, and 50 gives 114.
         */
        int opacityLevelInHomeButtons;
    }

    public Configuration() {
    }

    public EntityApplication getEntity() {
        return entity;
    }

    public static void setFetchCache(ConfigurationData fetchCache) {
        Configuration.fetchCache = fetchCache;
    }

    public static ConfigurationData getFetchCache() {
        return fetchCache;
    }

    /**
     * Runs after Gson deserialization (through ConfigurationData.afterDeserialization) to flatten
     * the nested objects. Each block runs only when its nested object is present, so fields not
     * covered keep their initial values.
     */
    public void onFromJson() {
        if (entity != null) {
            id = entity.id;
            nameCode = entity.nameCode;
            descriptionCode = entity.descriptionCode;
            logoBC = entity.logoBC;
            logoSC = entity.logoSC;
            entityTypeId = entity.entityTypeId;
            // Sets the back-reference on every child so ORMLite writes this configuration's id
            // into each child's foreign column. When entity is present, all seven JSON lists must
            // be non-null because they are iterated without a check.
            for (ContentLevels objContentLevels : contentLevelsJSON) {
                objContentLevels.configuration = this;
            }

            for (TripProfile objTripProfile : tripProfilesJSON) {
                objTripProfile.configuration = this;
            }
            for (HospitalityType objHospitalityType : hospitalityTypesJSON) {
                objHospitalityType.configuration = this;
            }
            for (Experience objExperience : experiencesJSON) {
                objExperience.configuration = this;
            }
            for (ExperienceType objExperiencesTypes : experienceTypesJSON) {
                objExperiencesTypes.configuration = this;
            }
            for (RatingTypes objRatingTypes : ratingsTypesJSON) {
                objRatingTypes.configuration = this;
            }
            for (RequestType objRequestType : requestTypesJSON) {
                objRequestType.configuration = this;
            }
        }
        if (mobileApplication != null ) {
            appId = mobileApplication.id;
            // A missing colour falls back to the given default. A present but malformed string
            // makes Color.parseColor throw IllegalArgumentException, which aborts the rest of the
            // flattening.
            hexBackground = parseColor(mobileApplication.hexBackground, "#242325");
            hexInactive = parseColor(mobileApplication.hexInactive, "#FFFFFF");
            hexMain = parseColor(mobileApplication.hexMain, "#EB645B");
            hexMainText = parseColor(mobileApplication.hexMainText, "#808080");
            hexSecondary = parseColor(mobileApplication.hexSecondary, "#FFFFFF");
            hexSubtitle = parseColor(mobileApplication.hexSubtitle, "#878585");
            isCalendar = mobileApplication.isCalendar;
            multimediaBackground = mobileApplication.multimediaBackground;
            showMeteo = mobileApplication.hasMeteo;
            showEvents = mobileApplication.hasEvents;
            eventLabelCode = mobileApplication.eventLabel;
            // stripToNull turns a blank or whitespace URL into null, so isExperiences reports
            // false rather than true for an empty string.
            experiencesUrl = StringUtils.stripToNull(mobileApplication.experiencesurl);
            showFacilities = mobileApplication.hasFacilities;
            facilitiesLabelCode = mobileApplication.facilitiesLabel;
            showPointsOfInterest = mobileApplication.hasPointsOfInterest;
            poiLabelCode = mobileApplication.poilabel;
            showRoutes = mobileApplication.hasRoutes;
            routesLabelCode = mobileApplication.routeslabel;
            bookingLabel = mobileApplication.bookingLabel;
            // With booking on, type "web" stores the web URL and any other type stores the code
            // itself. For example "form" stores "form", which isBookingForm matches. With booking
            // off, bookingConfig keeps its previous value.
            if (mobileApplication.hasBooking) {
                bookingConfig = "web".equals(mobileApplication.bookingTypeCode) ? mobileApplication.bookingWebUrl : mobileApplication.bookingTypeCode;
            }
            showSettings = mobileApplication.hasSettings;
            settingsLabelCode = mobileApplication.settingsLabel;
            showNearBy = mobileApplication.hasNearBy;
            nearByLabelCode = mobileApplication.nearByLabel;
            measurementSystem = mobileApplication.measurementSystem;
            showContinents = mobileApplication.showContinents;
            showCountries = mobileApplication.showCountries;
            showCities = mobileApplication.showCities;
            gameId = mobileApplication.idgame;
            hasInAppRequests = mobileApplication.hasInAppRequests;
            hasInAppConcierge = mobileApplication.hasInAppConcierge;
            isShortcutBarVisible = mobileApplication.hasShortcutBarVisible;
            uberActive = mobileApplication.activateUber;
            cityMapperActive = mobileApplication.activateCityMapper;
            // Blank member labels become null so the @Nullable getters return null rather than
            // whitespace.
            memberSelectLabel = StringUtils.stripToNull(mobileApplication.memberSelectLabel);
            memberChangeLabel = StringUtils.stripToNull(mobileApplication.memberChangeLabel);
            memberChangeConfirmationLabel = StringUtils.stripToNull(mobileApplication.memberChangeConfirmationLabel);
            // Casting truncates toward zero. For example 75 gives 75*0.01*255*0.90 = 172.125, so
            // opacityLevel becomes 172.
            opacityLevel = (int) (mobileApplication.opacityLevelInHomeButtons * 0.01 * 255 * 0.90); // 90% opacity
        }
    }

    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "RedundantIfStatement"})
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (!(o instanceof Configuration) || id != ((Configuration) o).id || !CodeUtils.equals(nameCode, ((Configuration) o).nameCode))
            return false;

        if (hexMain != ((Configuration) o).hexMain) return false;
        if (hexBackground != ((Configuration) o).hexBackground) return false;
        if (hexSecondary != ((Configuration) o).hexSecondary) return false;
        if (hexMainText != ((Configuration) o).hexMainText) return false;
        if (hexSubtitle != ((Configuration) o).hexSubtitle) return false;

        if (!CodeUtils.equals(multimediaBackground, ((Configuration) o).multimediaBackground))
            return false;

        if (!CodeUtils.equals(logoBC, ((Configuration) o).logoBC)) return false;
        if (!CodeUtils.equals(logoSC, ((Configuration) o).logoSC)) return false;
        // Assumes this.screens is non-null. The other side's list may be null, which simply makes
        // them unequal.
        if (!screens.equals(((Configuration) o).screens)) return false;

        return true;

    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, except screens, so objects that are equal still
        // produce equal hashes.
        return CodeUtils.hash(id, nameCode,
                hexMain, hexBackground, hexSecondary, hexMainText,
                hexSubtitle, multimediaBackground,
                logoBC, logoSC
        );
    }

    @Override
    public String toString() {
        // For id 12, appId 34, a translated name "Lisbon" and entity type 2, the result is
        // "12/34,Lisbon t:GROUP". An unknown type prints "No Type".
        String nameStr = String.valueOf(id);
        String appidStr = String.valueOf(appId);
        String textStr = Localization.tf(nameCode);
        EntityType eType = getEntityType();
        String typeStr = eType != null ? eType.toString() : "No Type";
        return String.format("%s/%s,%s t:%s", nameStr, appidStr, textStr, typeStr);
    }

    /**
     * Each save* method catches and logs every exception, so a failure in one child table does not
     * stop fetchConfiguration from saving the others.
     */
    public void saveContentLevels() {
        try {
            store(AppDatabaseHelper.getContentLevelsDao(), contentLevelsJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveTripProfile() {
        try {
            Log.d("INITIAL_FLOW", "Save trip profiles");
            store(AppDatabaseHelper.getTripProfileDao(), tripProfilesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveHospitalityTypes() {
        try {
            store(AppDatabaseHelper.getHospitalityTypesDao(), hospitalityTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveRatingsTypes() {
        try {
            store(AppDatabaseHelper.getRatingsTypesDao(), ratingsTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveExperiences() {
        try {
            store(AppDatabaseHelper.getExperiencesDao(), experiencesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveExperiencesTypes() {
        try {
            store(AppDatabaseHelper.getExperiencesTypesDao(), experienceTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public void saveRequestTypes() {
        try {
            store(AppDatabaseHelper.getRequestTypesDao(), requestTypesJSON);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    private static int parseColor(String color) {
        return Color.parseColor(color);
    }

    /**
     * Only null picks the default. An empty string is still passed to Color.parseColor.
     */
    private static int parseColor(String color, String defaultColor) {
        return Color.parseColor((color == null) ? defaultColor : color);
    }

    public String getNameCode() {
        return nameCode;
    }

    public String getName() {
        return Localization.t(nameCode);
    }

    public String getDescription() {
        return Localization.t(descriptionCode);
    }

    public String getLogoBC() {
        return logoBC;
    }

    public String getLogoSC() {
        return logoSC;
    }

    /**
     * Upserts each item, then deletes the rows whose id is not in the list, so the table ends up
     * matching the array. For example, a table holding ids 1, 2, 3 with an array of ids 2 and 4
     * ends with rows 2 and 4. The int "id" field is found by reflection on the first item's own
     * class (getDeclaredField does not search superclasses). A null array throws a
     * NullPointerException out to the caller.
     */
    protected static <T> void store(RuntimeExceptionDao<T, Integer> dao, ArrayList<T> array) throws NoSuchFieldException, IllegalAccessException {
        ArrayList<Integer> integers = new ArrayList<Integer>();
        Field idField = null;

        for (T item : array) {
            if (idField == null) idField = item.getClass().getDeclaredField("id");

            // Gives JSON-aware items a chance to finish setting themselves up before their id is
            // read and they are written.
            if (item instanceof JSONDeserializable) ((JSONDeserializable) item).afterDeserialization();

            integers.add(idField.getInt(item));

            dao.createOrUpdate(item);
        }

        //noinspection OverlyBroadCatchBlock
        try {
            // A failure here is only logged, so the upserted rows stay and stale rows remain until
            // a later store succeeds.
            DeleteBuilder<T, Integer> builder = dao.deleteBuilder();

            builder.where().notIn("id", integers);
            builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /// region Cache
    //////////////////////////////////////////////////////////////////////////////////////////////

    private void clearCache() {
        // Drops the lazily built caches (file paths, options, languages) so their getters rebuild
        // them from the current fields on next use.
        multimediaFiles = null;
        mOptions = null;
        langsCache = null;
    }

    //endregion Cache

    public ForeignCollection<ContentLevels> getContentLevels() {
        return contentLevels;
    }

    /**
     * Copies the ORMLite collection into a new list, in id order because of orderColumnName. Later
     * changes to the collection do not show in the copy.
     */
    public ArrayList<TripProfile> getTripProfiles() {
        return new ArrayList<TripProfile>(tripProfiles);
    }

    public ForeignCollection<HospitalityType> getHospitalityTypes() {
        return hospitalityTypes;
    }

    public ForeignCollection<Experience> getExperiences() {
        return experiences;
    }

    public ForeignCollection<ExperienceType> getExperienceTypes() {
        return experienceTypes;
    }

    public ForeignCollection<RequestType> getRequestTypes() {
        return requestTypes;
    }

    /**
     * Linear scan through the foreign collection. It returns the first type with that id, or null
     * when none matches.
     */
    @Nullable
    public RequestType getRequestTypeById(int id) {
        for (RequestType type : getRequestTypes()) {
            if (type.getId() == id) return type;
        }
        return null;
    }

    public ForeignCollection<RatingTypes> getRatings() {
        return ratingTypes;
    }

    /**
     * Same lookup as getRequestTypeById, but over the rating types collection.
     */
    @Nullable
    public RatingTypes getRatingType(int typeId) {
        for (RatingTypes types : ratingTypes) {
            if (types.getId() == typeId) return types;
        }
        return null;
    }

    /**
     * Reads every ExperienceType row from its table ordered by ascending priority, not just this
     * configuration's collection. Returns null if the query throws SQLException.
     */
    public List<ExperienceType> getMainOrderTypesExperiences() {

        List<ExperienceType> list = null;
        try {
            RuntimeExceptionDao<ExperienceType, Integer> daoExp = AppDatabaseHelper.getExperiencesTypesDao();
            QueryBuilder<ExperienceType, Integer> qbExp = daoExp.queryBuilder();
            qbExp.orderBy("priority", true);
            list = qbExp.query();

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return list;
    }

    /**
     * Splits without trimming: "en,pt" gives ["en","pt"] but "en, pt" gives ["en"," pt"]. A null
     * or empty column gives an empty array.
     */
    @NonNull
    public String[] getLanguages() {
        return languages != null && !languages.isEmpty()
                ? languages.split(",")
                : new String[0];
    }

    /**
     * Built once by getLangs and reset only by clearCache.
     */
    private ArrayList<LocalizationUtils.Lang> langsCache;

    /**
     * Builds one Lang per language code, lets LocalizationUtils decide region display across the
     * whole set, then sorts the list. Later calls return the same list instance.
     */
    public ArrayList<LocalizationUtils.Lang> getLangs() {
        if (langsCache == null) {
            String[] languages = getLanguages();
            langsCache = new ArrayList<LocalizationUtils.Lang>(languages.length);
            for (String language : languages) {
                langsCache.add(new LocalizationUtils.Lang(language));
            }
            LocalizationUtils.Lang.setShowRegions(langsCache);
            Collections.sort(langsCache);
        }
        return langsCache;
    }

    public int getID() {
        return id;
    }

    /**
     * Needs both the server flag and at least one valid event, so an enabled section with nothing
     * to show stays hidden.
     */
    public boolean canShowEvents() {
        return showEvents && EventFacade.validCount() > 0;
    }

    public boolean canShowGame() {
        return false;
    }

    public boolean canShowMeteo() {
        return showMeteo;
    }

    public int getEntityTypeID() {
        return entityTypeId;
    }

    /**
     * Because && binds tighter than ||, GROUP (2) can always change member. GROUP_MEMBER (3) can
     * do so only while the current app id differs from the original one. For example, type 3 with
     * ids 10 and 10 gives false.
     */
    public boolean canChangeMember() {
        return entityTypeId == 3 && Registry.getAppId() != Registry.getOriginalAppId() || entityTypeId == 2;
    }

    public EntityType getEntityType() {
        return EntityType.fromId(getEntityTypeID());
    }

    public boolean canShowSettings() {
        return showSettings;
    }

    public boolean canShowNearBy() {
        return showNearBy && NearByPoint.count() > 0;
    }

    public boolean canShowRoutes() {
        return showRoutes;
    }

    public boolean canShowLocalExpert() {
        return Registry.hasLocalExpert();
    }

    public boolean canShowPointsOfInterest() {
        return showPointsOfInterest;
    }

    @Nullable
    public String getExperiencesUrl() {
        return experiencesUrl;
    }

    public boolean isExperiences() {
        return experiencesUrl != null;
    }

    /**
     * ORMLite calls this when writing the column. If only the parsed list exists, it is serialized
     * once and kept in locationsJson.
     */
    @Nullable
    public String getLocationsJson() {
        if (locationsJson == null && locations != null) {
            locationsJson = new Gson().toJson(locations);
        }
        return locationsJson;
    }

    /**
     * ORMLite calls this when loading. Clearing locations forces getLocations to parse the new
     * JSON instead of returning a stale list.
     */
    public void setLocationsJson(String locationsJson) {
        this.locationsJson = locationsJson;
        locations = null;
    }

    /**
     * Parsed form of locationsJson. It is kept in step with the JSON by the two accessors above.
     */
    List<Location> locations;

    /**
     * Parses lazily with a TypeToken so Gson builds Location objects rather than generic maps.
     * Returns null when there is no JSON.
     */
    @Nullable
    public List<Location> getLocations() {
        if (locations == null && locationsJson != null){
            locations = new Gson().fromJson(locationsJson, new TypeToken<ArrayList<Location>>(){}.getType());
        }
        return locations;
    }

    /**
     * Searches only the top-level list, not nested children. Use Location.getLocation for a lookup
     * across the whole tree.
     */
    @Nullable
    public Location getLocation(int locationId) {
        for (Location location : ListUtils.emptyIfNull(getLocations())) {
            if (location.id == locationId) {
                return location;
            }
        }
        return null;
    }

    /**
     * Level 0 maps to continents, 1 to countries and 2 to cities. Any other level is inactive.
     */
    public boolean isLevelActive(int level) {
        switch (level) {
            case 0:
                return showContinents();
            case 1:
                return showCountries();
            case 2:
                return showCities();
        }
        return false;
    }

    /**
     * Stores the code and writes the whole row through BaseDaoEnabled.update. A SQLException is
     * logged, so the in-memory value can differ from the database after a failure.
     */
    public void setLocationNameCode(String nameCode) {
        locationNameCode = nameCode;
        try {
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    @Nullable
    public String getLocationName() {
        // tOtherLangs is used here instead of t. A null code returns null without calling
        // Localization.
        return locationNameCode == null ? null : Localization.tOtherLangs(locationNameCode);
    }

    public int getGameID() {
        return gameId;
    }

    public boolean canHaveGame() {
        return gameId > 0;
    }

    /**
     * Node of the server's location tree. Gson skips parent and entityCount because they are
     * transient. level stays -1 until addToCache derives it, unless the JSON supplies one.
     */
    public static class Location implements Comparable<Location> {
        public int id;

        public String nameCode;

        @Nullable
        public ArrayList<Location> locations;

        private transient Location parent;
        private transient int entityCount;

        public int level = -1;

        @Override
        public String toString() {
            return "EntityLocation:" + level + "," + getName() + "," + locations;
        }

        /**
         * Lists each cached level with its locations, indented by level*2+1 spaces. For level 1
         * and a 10-character entry, the entry is padded to 13 characters. Any exception, such as a
         * cache that was never built, returns a fixed error text instead.
         */
        public static String dump() {
            String msg = "";
            try {
                for (int i = 0; i < levelsCache.size(); i++) {
                    int level = levelsCache.keyAt(i);
                    List<Location> levelLocations = levelsCache.valueAt(i);
                    msg += "Level " + level + "\n";
                    for (Location location : levelLocations) {
                        String str = location.toSimpleString();
                        msg += StringUtils.leftPad(str, str.length() + level * 2 + 1) + "\n";
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
                msg = "Error creating dump message";
            }
            return msg;
        }

        /**
         * For level 1, id 7 and children A and B this gives "1/7:Name [A B ]". Each child name is
         * followed by a space.
         */
        public String toSimpleString() {
            String str = level + "/" + id + ":" + getName2() + " [";
            if (locations != null) {
                for (Location location1 : locations) {
                    str += location1.getName2() + " ";
                }
            }
            str += "]";
            return str;
        }

        public int getEntityCount() {
            return entityCount;
        }

        ///// CACHE
        /////////////////////////////////////////////////////////////////////////////////////////

        private static SparseArray<Location> locationCache;
        /**
         * Static caches keyed by location id and by level. They are built on first use from the
         * current configuration, and nothing in this class clears them.
         */
        private static SparseArray<List<Location>> levelsCache;

        @Nullable
        public static Location getLocation(int id) {
            // Id 0 returns null at once, without building the cache.
            if (id == 0) return null;
            getCache();
            return locationCache.get(id);
        }

        /**
         * Builds both caches from getConfiguration()'s locations on first call. It needs a
         * configuration to exist, otherwise getConfiguration returns null and the call fails.
         */
        private static void getCache() {
            if (locationCache == null) {
                locationCache = new SparseArray<Location>();
                levelsCache = new SparseArray<List<Location>>(3);
                addToCache(getConfiguration().getLocations());
            }
        }

        private static void addToCache(@Nullable List<Location> locations) {
            if (locations != null) {
                for (Location location : locations) {
                    addToCache(location);
                }
            }
        }

        /**
         * Keeps a level the JSON already set. Otherwise it derives the level from depth: no parent
         * gives 0, a parent with no parent gives 1, and anything deeper gives 2. A duplicate id
         * replaces the earlier entry in locationCache but is added to levelsCache again.
         */
        private static void addToCache(Location location) {
            if (location.level < 0) {
                if (location.parent == null) {
                    location.level = 0;
                } else if (location.parent.parent == null) {
                    location.level = 1;
                } else {
                    location.level = 2;
                }
            }
            addToLevelsCache(location);
            locationCache.put(location.id, location);
            if (location.locations != null) {
                for (Location location1 : location.locations) {
                    // The parent is set before the recursive call so the child's depth check above
                    // can see it.
                    location1.parent = location;
                    addToCache(location1);
                }
            }
        }

        /**
         * Creates the per-level list the first time a level appears, so levelsCache only holds
         * levels that have locations.
         */
        private static void addToLevelsCache(Location location) {
            List<Location> levelLocations = levelsCache.get(location.level);
            if (levelLocations == null) {
                levelLocations = new ArrayList<Location>();
                levelsCache.put(location.level, levelLocations);
            }
            levelLocations.add(location);
        }

        /**
         * Returns null, not an empty list, for a level with no locations.
         */
        public static List<Location> getAllAtLevel(int level) {
            getCache();
            return levelsCache.get(level);
        }

        //////////////////////////////////////////////////////////////////////////////////////////

        public String getName() {
            return Localization.tf(nameCode);
        }

        public String getName2() {
            return Localization.tOtherLangs(nameCode);
        }

        /**
         * Walks the subtree depth-first in pre-order, starting from a list built from this
         * location's own id. For A(1) with child B(2), where B has C(3), and a second child D(4),
         * the result is [1,2,3,4].
         */
        private ArrayList<Integer> getChildrenIds() {
            ArrayList<Integer> list = CFListUtils.list(id);
            getChildrenIds(locations, list);
            return list;
        }

        private void getChildrenIds(@Nullable ArrayList<Location> locations, ArrayList<Integer> list) {
            if (locations != null) {
                for (Location location : locations) {
                    list.add(location.id);
                    if (location.locations != null) {
                        getChildrenIds(location.locations, list);
                    }
                }
            }
        }

        /**
         * Compares localized names, so the order depends on the active translations and not on
         * ids.
         */
        @Override
        public int compareTo(@NonNull Location another) {
            return getName2().compareTo(another.getName2());
        }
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

    /**
     * True when any of the three location levels is enabled.
     */
    public boolean showLocations() {
        return showContinents || showCountries || showCities;
    }

    /**
     * Prefers the name of the EVENTS screen, then the translated legacy label code, and otherwise
     * returns null.
     */
    @Nullable
    public String getEventLabel() {
        return getLabelFromScreenOr(ScreenType.EVENTS, eventLabelCode);
    }

    @Nullable
    public String getEventLabel(String fallbackCode) {
        return getLabelOrFallback(getEventLabel(), fallbackCode);
    }

    /**
     * Translates the stored code only when one exists. A null code gives null, which the overload
     * below replaces with the fallback.
     */
    @Nullable
    public String getBookingLabel() {
        return bookingLabel != null ? Localization.t(bookingLabel) : null;
    }

    @Nullable
    public String getBookingLabel(String fallbackCode) {
        return getLabelOrFallback(getBookingLabel(), fallbackCode);
    }

    @Nullable
    public String getSettingsLabel() {
        return settingsLabelCode == null ? null : Localization.t(settingsLabelCode);
    }

    public String getSettingsLabel(String fallbackCode) {
        return getLabelOrFallback(getSettingsLabel(), fallbackCode);
    }

    @Nullable
    public String getPoiLabel() {
        return getLabelFromScreenOr(ScreenType.PLACES, poiLabelCode);
    }

    public String getPoiLabel(String fallbackCode) {
        return getLabelOrFallback(getPoiLabel(), fallbackCode);
    }

    @Nullable
    public String getRoutesLabel() {
        return getLabelFromScreenOr(ScreenType.COLLECTIONS, routesLabelCode);
    }

    public String getRoutesLabel(String fallbackCode) {
        return getLabelOrFallback(getRoutesLabel(), fallbackCode);
    }

    /**
     * The screen lookup goes through the static getConfiguration(), not this instance, so the
     * screen name comes from the cached configuration.
     */
    @Nullable
    public String getLabelFromScreenOr(ScreenType places, String labelCode) {
        String name = getConfiguration().getNameForScreen(places);
        return name != null ? name : (labelCode == null ? null : Localization.t(labelCode));
    }

    /**
     * A null, empty or whitespace-only translation is replaced by the translated fallback code.
     * For example "  " yields tf(fallbackCode).
     */
    protected static String getLabelOrFallback(@Nullable String translated, @NonNull String fallbackCode) {
        return !StringUtils.isNotBlank(translated) ? Localization.tf(fallbackCode) : translated;
    }

    public ArrayList<AppScreen> getScreens() {
        return screens;
    }

    /**
     * Returns the first screen with the id, or null. The screens list must be non-null.
     */
    @Nullable
    public AppScreen getScreen(int screenId) {
        for (AppScreen screen: screens){
            if(screen.getId() == screenId){
                return screen;
            }
        }
        return null;
    }

    /**
     * Null when either the screen or, through AppScreen.getView, the view is not found.
     */
    @Nullable
    public AppView getView(int screenId, int viewId){
        AppScreen screen = getScreen(screenId);
        return screen != null ? screen.getView(viewId) : null;
    }

    /**
     * Concatenates every screen's views in screen order into one list.
     */
    @NonNull
    private ArrayList<AppView> getAllViews() {
        return CFListUtils.flatMap(getScreens(), new Transformer<AppScreen, ArrayList<AppView>>() {
            @Override
            public ArrayList<AppView> transform(AppScreen screen) {
                return screen.getViews();
            }
        });
    }

    /**
     * Filters that flattened list down to the views whose hasShortcut is true, keeping their
     * order.
     */
    public List<AppView> getViewsWithShortcuts() {
        return ListUtils.select(getAllViews(), new Predicate<AppView>() {
            @Override
            public boolean evaluate(AppView view) {
                return view.hasShortcut();
            }
        });
    }

    /**
     * Returns the cached instance, otherwise the first configuration row. If reading the table
     * throws, every row is deleted so a later fetch starts from an empty table. Returns null when
     * no row exists, and callers such as the static colour getters need a non-null result.
     */
    public static Configuration getConfiguration() {
        if (configuration != null) return configuration;

        Configuration ent = null;
        final RuntimeExceptionDao<Configuration, Integer> dao = AppDatabaseHelper.getConfigurationDao();
        try {
            ent = CFListUtils.first(dao.queryForAll());
        } catch (Exception e) {
            Log.w(TAG, e);
            try {
                Log.i(TAG, "Clearing the Configuration table");
                dao.deleteBuilder().delete();
            } catch (SQLException e1) {
                Log.w(TAG, e1);
            }
        }

        if (ent == null) {
            Log.w(TAG, "No entity! Looking for json file.");
        } else{
            configuration = ent;
            // Applies the stored measurement system each time the instance is loaded from the
            // database, as fetchConfiguration does after a fetch.
            UnitUtils.setDefaultSystem(configuration.measurementSystem);
        }

        return configuration;
    }

    /**
     * Returns every Experience row whose id is in the given list, or null if the query throws
     * SQLException.
     */
    public List<Experience> getMainExperiencesByRoutes(ArrayList<Integer> experiencesIds) {
        List<Experience> list = null;
        try {
            RuntimeExceptionDao<Experience, Integer> daoExp = AppDatabaseHelper.getExperiencesDao();
            QueryBuilder<Experience, Integer> qbExp = daoExp.queryBuilder();
            qbExp.where().in("id", experiencesIds);
            list = qbExp.query();

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
        return list;
    }

    /**
     * Returns every Experience row with the given experience type id, or null if the query throws
     * SQLException.
     */
    public List<Experience> getMainExperiencesByTypes(int experienceType) {
        List<Experience> list = null;
        try {
            RuntimeExceptionDao<Experience, Integer> daoExp = AppDatabaseHelper.getExperiencesDao();
            QueryBuilder<Experience, Integer> qbExp = daoExp.queryBuilder();
            qbExp.where().eq("experienceTypeId", experienceType);
            list = qbExp.query();

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        return list;
    }

    /**
     * Builds a fingerprint by concatenating the visual fields without separators.
     * fetchConfiguration compares it before and after a fetch, and a null configuration gives "".
     */
    protected static String getConfigurationData(@Nullable Configuration e) {
        return e == null ? "" : "" + e.hexMain + e.hexBackground + e.hexSecondary + e.hexMainText + e.hexSubtitle + e.multimediaBackground + e.logoBC + e.logoSC;
    }

    /**
     * Deletes every configuration row whose id differs from ent's, so the table ends with at most
     * this one row.
     */
    protected static void deleteOthers(Configuration ent, RuntimeExceptionDao<Configuration, Integer> configurationDao) {
        try {
            DeleteBuilder<Configuration, Integer> builder = configurationDao.deleteBuilder();
            builder.where().ne("id", ent.id);
            builder.delete();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * The static colour getters read from getConfiguration() and so need a stored configuration.
     */
    public static int getMainColor() {
        return getConfiguration().hexMain;
    }

    public static int getInactiveColor() {
        return getConfiguration().hexInactive;
    }

    public static int getBackgroundColor() {
        return getConfiguration().hexBackground;
    }

    public static int getMainTextColor() {
        return getConfiguration().hexMainText;
    }

    public static int getSecondaryColor() {
        return getConfiguration().hexSecondary;
    }

    public static int getSubtitleColor() {
        return getConfiguration().hexSubtitle;
    }

    public String getMultimediaBackground() {
        return multimediaBackground;
    }

    public int getId() {
        return id;
    }

    public boolean isValid() {
        return id != 0;
    }

    /**
     * Resets only the in-memory instance. The database row stays, and getConfiguration reloads it
     * on the next call.
     */
    public static void clear() {
        configuration = null;
    }

    public static Task<Configuration> fetchConfiguration() {
        return fetchConfiguration(false);
    }

    /**
     * Without internet it skips the network and returns the stored configuration, which may be
     * null, as an already completed task.
     */
    public static Task<Configuration> tryFetchConfiguration() {
        return NetworkingUtils.hasInternet() ? fetchConfiguration(false) : Task.forResult(getConfiguration());
    }

    /**
     * Fetches silently and stores nothing. The result is true when nothing is cached or the
     * fetched id differs, and null data gives false with a toast.
     */
    public static Task<Boolean> hasConfigurationUpdate() {
        return API.getConfigurationSilent().onSuccess(new Continuation<ConfigurationData, Boolean>() {
            @Override
            public Boolean then(Task<ConfigurationData> task) throws Exception {
                final ConfigurationData data = task.getResult();
                if (data == null) {
                    Log.w(TAG, "NO ENTITY FROM JSON");
                    CodeUtils.toast("NO ENTITY FROM JSON");
                    return false;
                }
                return configuration == null || configuration.id != data.configuration.id;
            }
        });
    }

    public static Task<Configuration> fetchConfiguration(boolean offline) {
        final RuntimeExceptionDao<Configuration, Integer> configurationDao = AppDatabaseHelper.getConfigurationDao();
        // If the table was emptied behind the cached instance, the instance is dropped. The old
        // fingerprint then becomes "" and the change event fires after the fetch.
        if (configurationDao.countOf() <= 0 && configuration != null) configuration = null;

        // Snapshot taken before the fetch, compared with the new instance at the end to decide
        // whether to post it.
        final String oldData = getConfigurationData(configuration);
        Task<ConfigurationData> call;
        if (fetchCache != null) {
            call = Task.forResult(fetchCache);
            fetchCache = null;
        } else {
            call = offline ? API.loadConfiguration() : API.getConfiguration();
        }
        return call.onSuccess(new Continuation<ConfigurationData, Configuration>() {
            @Override
            public Configuration then(Task<ConfigurationData> task) throws Exception {
                final ConfigurationData data = task.getResult();
                if (data == null) {
                    Log.w(TAG, "NO ENTITY FROM JSON");
                    CodeUtils.toast("NO ENTITY FROM JSON");
                    // Throwing inside onSuccess turns the returned task into a faulted task, so
                    // callers see an error instead of a null configuration.
                    throw new RuntimeException("NO ENTITY FROM JSON");
                }
                Log.d("INITIAL_FLOW", "Data: " + data.configuration.getEntity());
                final Configuration conf = data.configuration;
                Log.i(TAG, "" + conf);

                // The translation set is filtered by the entity's name code, and its remaining
                // keys become the languages column.
                data.translations.retainLanguagesThatTranslateKey(conf.getNameCode());
                //noinspection ConstantConditions
                conf.languages = StringUtils.join(data.translations.keySet(), ",");
                // StringUtils.join returns null only for null input, so this branch stores "" when
                // the translations have no key set.
                if (conf.languages == null) {
                    conf.languages = "";
                    Log.w(TAG, "Entity " + conf.id + " has no translations for name " + conf.getNameCode());
                } else {
                    Log.i(TAG, "Languages for entity: " + conf.languages);
                }

                final RuntimeExceptionDao<Configuration, Integer> configurationDao = AppDatabaseHelper.getConfigurationDao();
                conf.applicationId = MySightApi2.Get().getAppId();
                // Keeps the location the user picked before the refresh, because the fresh server
                // object does not carry it.
                if (configuration != null && configuration.locationNameCode != null) {
                    conf.locationNameCode = configuration.locationNameCode;
                }
                // The parent row is written and other rows removed before the children, so the
                // child tables are filled against the surviving configuration id.
                configurationDao.createOrUpdate(conf);
                Log.d("INITIAL_FLOW", "Save data in database");

                deleteOthers(conf, configurationDao);

                conf.saveContentLevels();
                conf.saveTripProfile();
                conf.saveHospitalityTypes();
                conf.saveRatingsTypes();
                conf.saveExperiences();
                conf.saveExperiencesTypes();
                conf.saveRequestTypes();

                // An object built by Gson may have no DAO attached, so the refresh goes through
                // the DAO. Either way, refresh loads the row and its foreign collections from the
                // tables just written.
                if(conf.dao == null) AppDatabaseHelper.getConfigurationDao().refresh(conf);
                else conf.refresh();

                configuration = conf;

                // Only in B2B mode are the screen images passed to UIL for download.
                if (Registry.isB2B()) {
                    UIL.download(CFListUtils.map(conf.screens, new Transformer<AppScreen, String>() {
                        @Override
                        public String transform(AppScreen screen) {
                            return screen.getImage();
                        }
                    }));
                }

                UnitUtils.setDefaultSystem(conf.measurementSystem);

                // Removes the translations previously stored under this tag before storing the new
                // set, so keys dropped by the server do not linger.
                Localization.deleteTranslationsForConnection(TAG);
                data.translations.store(TAG);

                // Posts only when a colour, the background or a logo changed. Subscribers receive
                // the new Configuration object.
                if (!oldData.equals(getConfigurationData(configuration))) {
                    EventBus.getDefault().post(configuration);
                }

                Log.put("Configuration", configuration.toString());
                return configuration;
            }
        });
    }

    /**
     * Child table row keyed by server id. The transient back-reference is skipped by Gson and
     * stored by ORMLite as the configuration's id. The other child classes below follow the same
     * pattern.
     */
    @DatabaseTable(tableName = "tripProfiles")
    public static class TripProfile extends BaseDaoEnabled {
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        @DatabaseField(id = true)
        int id;

        @DatabaseField
        String nameCode;

        @DatabaseField
        String descriptionCode;

        @DatabaseField
        String imageURL;

        @DatabaseField
        String imageFileName;

        @DatabaseField
        String imageRefCode;

        @DatabaseField
        String imageRepositoryPath;

        @DatabaseField
        boolean isActive;

        public int getId() {
            return id;
        }

        public String getImageURL() {
            return imageURL;
        }

        public String getName() {
            return Localization.tf(nameCode);
        }

        public String getDescriptionCode() {
            return Localization.t(descriptionCode);
        }

        /**
         * Orders profiles by their translated names, so the order changes with the active
         * language.
         */
        @NonNull
        public static Comparator<TripProfile> getNameComparator() {
            return new Comparator<TripProfile>() {
                @Override
                public int compare(TripProfile lhs, TripProfile rhs) {
                    return lhs.getName().compareTo(rhs.getName());
                }
            };
        }
    }

    @DatabaseTable(tableName = "hospitalityTypes")
    public static class HospitalityType extends BaseDaoEnabled {
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        @DatabaseField(id = true)
        int id;
        @DatabaseField
        String nameCode;
        @DatabaseField
        boolean isActive;

        public int getId() {
            return id;
        }

        public String getName() {
            return Localization.t(nameCode);
        }
    }

    @DatabaseTable(tableName = "ratingTypes")
    public static class RatingTypes extends BaseDaoEnabled {
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        @DatabaseField(id = true)
        int id;

        @DatabaseField
        String name;

        @DatabaseField
        String nameCode;

        @DatabaseField
        int maxRatingValue;

        @DatabaseField
        String iconImagePath;

        @Override
        public String toString() {
            return "Configuration.RatingTypes(id=" + this.getId() + ", name=" + this.getName() + ")";
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIconImagePath() {
            return iconImagePath;
        }

        public String getNameCode() {
            return Localization.t(nameCode);
        }

        /**
         * Maps this row's id onto the supported rating services. For example id 2 gives
         * TRIPADVISOR, and an id with no matching enum gives null.
         */
        @Nullable
        public SupportedRatingType getType() {
            for (SupportedRatingType type :SupportedRatingType.values() ) {
                if(type.getType() == id) return type;
            }
            return null;
        }
    }

    public enum SupportedRatingType {
        FOURSQUARE(1),
        TRIPADVISOR(2),
        YELP(3),
        CLARICE(-1);

        private int mType;

        SupportedRatingType(int type) {
            mType = type;
        }

        public int getType() {
            return mType;
        }
    }

    /**
     * Numeric codes match the entityTypeId column. fromId returns null for any other code, which
     * toString shows as "No Type".
     */
    public enum EntityType {
        ENTITY(1),
        GROUP(2),
        GROUP_MEMBER(3),
        DESTINATION(4),
        HOSPITALITY(5);

        private int type;

        EntityType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        static EntityType fromId(int type) {
            switch (type) {
                case 1:
                    return ENTITY;
                case 2:
                    return GROUP;
                case 3:
                    return GROUP_MEMBER;
                case 4:
                    return DESTINATION;
                case 5:
                    return HOSPITALITY;
                default:
                    return null;
            }
        }
    }


    /**
     * Child table row for a content level. A level is active or inactive through its own flag.
     */
    @DatabaseTable(tableName = "contentLevels")
    public static class ContentLevels extends BaseDaoEnabled {

        @DatabaseField(foreign = true)
        transient Configuration configuration;

        @DatabaseField(id = true)
        int id;

        @DatabaseField
        String nameCode;

        @DatabaseField
        boolean isActive;

        public int getId() {
            return id;
        }

        public boolean isActive() {
            return isActive;
        }

        public String getName() {
            return Localization.t(nameCode);
        }

        @Override
        public String toString() {
            return "ContentLevels{" +
                    "configuration=" + configuration +
                    ", id=" + id +
                    ", nameCode='" + getName() + '\'' +
                    ", isActive=" + isActive +
                    '}';
        }
    }

    @DatabaseTable(tableName = "experiences")
    public static class Experience extends BaseDaoEnabled {
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        @DatabaseField
        int experienceTypeId;

        @DatabaseField(id = true)
        int id;

        @DatabaseField
        boolean isActive;

        @DatabaseField
        String nameCode;

        public int getId() {
            return id;
        }

        public int getExperienceTypeId() {
            return experienceTypeId;
        }

        public String getName() {
            return Localization.t(nameCode);
        }

        @Override
        public String toString() {
            return "Experiences{" +
                    "experienceTypeId=" + experienceTypeId +
                    ", id=" + id +
                    ", isActive=" + isActive +
                    '}';
        }
    }

    @DatabaseTable(tableName = "requestTypes")
    public static class RequestType extends BaseDaoEnabled {
        @DatabaseField(foreign = true)
        transient Configuration configuration;
        @DatabaseField(id = true)
        int id;
        @DatabaseField
        String nameCode;
        @DatabaseField
        String icon;
        @DatabaseField
        String image;
        @DatabaseField
        String formCode;
        @DatabaseField
        int formId;
        @DatabaseField
        String timeChange;
        @DatabaseField
        String requestButtonTextCode;

        public int getId() {
            return id;
        }
        public String getIcon() {
            return icon;
        }
        public String getImage() {
            return image;
        }
        public int getFormId() {
            return formId;
        }
        public String getFormCode() {
            return formCode;
        }
        public String getName() {
            return Localization.tf(nameCode);
        }
        public String getRequestButtonText() {
            return Localization.tf(requestButtonTextCode);
        }
    }

    /**
     * Child table row for an experience type. getMainOrderTypesExperiences sorts these rows by
     * priority.
     */
    @DatabaseTable(tableName = "experienceTypes")
    public static class ExperienceType extends BaseDaoEnabled {
        @DatabaseField(foreign = true)
        transient Configuration configuration;

        @DatabaseField
        int priority;

        @DatabaseField
        boolean isValidOnlyWhenInDestination;

        @DatabaseField
        String refCode;

        @DatabaseField(id = true)
        int id;

        @DatabaseField
        String beginHour;

        @DatabaseField
        String endHour;

        @DatabaseField
        String imageURL;

        @DatabaseField
        String nameCode;

        @DatabaseField
        boolean isActive;

        public String getName() {
            return Localization.t(nameCode);
        }

        public String beginHour() {
            return beginHour;
        }

        public String endHour() {
            return endHour;
        }

        public String imageURL() {
            return imageURL;
        }

        public int getID() {
            return id;
        }

        @Override
        public String toString() {
            return "ExperienceTypes{" +
                    "beginHour='" + beginHour + '\'' +
                    ", endHour='" + endHour + '\'' +
                    ", id=" + id +
                    ", name=" + nameCode +
                    '}';
        }
    }

    /**
     * Top-level JSON payload: the configuration plus its translations. afterDeserialization
     * flattens the configuration, so configuration must be non-null when it runs.
     */
    public static class ConfigurationData implements JSONDeserializable {
        public Configuration configuration;
        public TranslationsJSON translations;

        @Override
        public void afterDeserialization() {
            configuration.onFromJson();
        }
    }

    /*
    Flags the options available for the app.
     */
    public enum Options {
        /**
         * The options activeOptions reports. BOOKING is never added there, and GAME is never added
         * because canShowGame returns false.
         */
        EVENTS,
        FACILITIES,
        POINTS_INTEREST,
        BOOKING,
        SETTINGS,
        GAME,
        ROUTES
    }

    private EnumSet<Options> mOptions;

    /**
     * Rebuilds the set on every call and overwrites whatever setActiveOptions stored. Facilities
     * use the raw flag, the other options use their canShow* checks.
     */
    public EnumSet<Options> activeOptions() {
        mOptions = EnumSet.noneOf(Options.class);
        if (showFacilities) mOptions.add(Options.FACILITIES);
        if (canShowPointsOfInterest()) mOptions.add(Options.POINTS_INTEREST);
        if (canShowRoutes()) mOptions.add(Options.ROUTES);
        if (canShowEvents()) mOptions.add(Options.EVENTS);
        if (canShowSettings()) mOptions.add(Options.SETTINGS);
        if (canShowGame()) mOptions.add(Options.GAME);
        return mOptions;
    }

    public void setActiveOptions(EnumSet<Options> options) {
        mOptions = options;
    }

    /**
     * True only when bookingConfig holds the literal type code "form".
     */
    public boolean isBookingForm() {
        return "form".equals(bookingConfig);
    }

    /**
     * Any value starting with "http", including https, counts as a URL. Type codes such as "form"
     * give null.
     */
    @Nullable
    public String getBookingUrl() {
        return bookingConfig != null && bookingConfig.startsWith("http") ? bookingConfig : null;
    }

    @Nullable
    public String getBookingConfig() {
        return bookingConfig;
    }

    @Deprecated
    @Nullable
    public String getLabel() {
        return label;
    }

    private ArrayList<File> multimediaFiles;

    /**
     * Maps each URL to a local file named after the URL's last path segment. A null list gives an
     * empty result.
     */
    protected static ArrayList<File> convertUrlListToPathList(ArrayList<String> urlList) {

        ArrayList<File> newList = new ArrayList<File>();
        for (String multimedia : ListUtils.emptyIfNull(urlList)) {
            newList.add(ResourceUtils.getFullPath(NetworkingUtils.getLastSegmentOfURL(multimedia)));
        }

        return newList;
    }

    /**
     * Built once from multimedias and reused until clearCache resets it.
     */
    public List<File> getMultimediaFiles() {
        if (multimediaFiles == null) multimediaFiles = convertUrlListToPathList(multimedias);
        return multimediaFiles;

    }

    public boolean hasInAppRequests() {
        return hasInAppRequests;
    }

    public boolean hasInAppConcierge() {
        return hasInAppConcierge;
    }

    /**
     * Queues every multimedia URL, then the background and both logos, and starts one download for
     * all of them.
     */
    void downloadMultimedias() {
        MultimediaDownloader downloader = new MultimediaDownloader();

        if (multimedias !=null) {
            for (String url : multimedias) {
                downloader.addURL(url);
            }
        }
        downloader.addURL(multimediaBackground);
        downloader.addURL(logoBC);
        downloader.addURL(logoSC);
        downloader.download();
    }

    /**
     * Returns the first screen of the given type, or null when the list has none.
     */
    @Nullable
    public AppScreen getScreen(ScreenType screenType) {
        for (AppScreen screen: screens){
            if (screen.getType().equals(screenType)){
                return screen;
            }
        }
        return null;
    }

    /**
     * Stops at the first screen of the type and returns its view for viewType, even if that view
     * is null. Later screens of the same type are not searched.
     */
    @Nullable
    public AppView getViewOfScreen(ViewType viewType, ScreenType screenType) {
        for (AppScreen screen: screens){
            if (screen.getType().equals(screenType)){
                return screen.getView(viewType);
            }
        }
        return null;
    }

    /**
     * Null when no screen of the type exists, so getLabelFromScreenOr falls back to the legacy
     * label code.
     */
    @Nullable
    public String getNameForScreen(ScreenType screenType) {
        AppScreen screen = getScreen(screenType);
        return screen != null ? screen.getName() : null;
    }
}
