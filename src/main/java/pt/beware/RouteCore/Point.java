/*
 * Stores a geographic point in an ORMLite table and also receives it from Gson, holding
 * translation codes, coordinates, a trigger radius, a type, multimedia and ratings. Several values
 * are kept twice: as a JSON string column and as a parsed cache (trip profiles, experiences,
 * multimedia, additional info). Each cache is parsed on first get, and prepareUpdate, run by
 * update(), writes the caches back into the strings before the row is saved. Ratings come from
 * either a foreign collection or a JSON list and are saved with ids built from point id and rating
 * type. generateInstances turns a point with several coordinates into one point per coordinate.
 * Names are translated through Localization except for user points.
 */
package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.JSONDeserializable;
import com.renleren.common.utils.Log;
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
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import junit.framework.Assert;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;

/**
 * POI definition. POIs represent geografical points and have a collection of
 * generic informations (name, description, location, etc...)
 */
@DatabaseTable(tableName = Point.TABLE_NAME)

public class Point extends BaseDaoEnabled<Point, Integer> implements Multimedia.Contains, Cloneable, BaseRouteCoreGoogleMapBridge.MapItem, RouteCore.HasExperiences, RouteCore.ContentMultimedia, RouteCore.Requestable
{
    public static final String TABLE_NAME = "pois";
    public static final String ID_FIELD_NAME = "id";
    public static final String FIELD_NAME_ROUTE = "id_route";
    public static final String FIELD_NAME_SERVERID = "originalId";
    public static final String TYPE_URL = "EXTERNAL_URL";
    public static final String TYPE_FORM = "FORM";

    private static final String TAG = CodeUtils.getTag(Point.class);
    /** Reference for the name Comparator. */
    public static final Comparator<Point> NAME_COMPARATOR = new Comparator<Point>() {
        @Override
        public int compare(final Point lhs, final Point rhs)
        {
            return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
    };
    /**
     * Names equal apart from case are then ordered case-sensitively, so "ABC" sorts before "abc"
     * ('A' is 65 and 'a' is 97) and the order stays deterministic.
     */
    public static Comparator<Point> ALPHABETICAL_ORDER = new Comparator<Point>() {
        @Override
        public int compare(Point p1, Point p2)
        {
            int res = String.CASE_INSENSITIVE_ORDER.compare(p1.getName(), p2.getName());
            if (res == 0) {
                res = p1.getName().compareTo(p2.getName());
            }
            return res;
        }
    };
    /**
     * Filled by ORMLite when the row is loaded; getRatings and getRatingsTask copy it into
     * ratingsCache.
     */
    @SerializedName("_ratings") @ForeignCollectionField(eager = true) private ForeignCollection<RatingPoints> ratings;
    /**
     * Built once from the foreign collection and then reused, so later changes to the collection
     * are not seen through the getters.
     */
    ArrayList<RatingPoints> ratingsCache;
    @DatabaseField public String requestURL;
    /**
     * Trigger radius compared with distanceTo in isInside; default 15.
     */
    @DatabaseField int radius = 15;
    /**
     * Extra coordinates from the JSON "coords" array, consumed by generateInstances.
     */
    @SerializedName("coords") List<ExtraCoord> jsonCoords;
    /** Identifier from data storage. */
    @DatabaseField(id = true, columnName = ID_FIELD_NAME) Integer id;
    /** Foreign key to a route. */
    @DatabaseField(columnName = FIELD_NAME_ROUTE, foreign = true) @Nullable Route route;
    @DatabaseField(foreign = true) RoutePoint closestPoint;
    @DatabaseField @Nullable Integer originalId;
    /** Code for the name equivalent translation. */
    @DatabaseField protected String code_name;
    /** Code for the translation of the summary. */
    @DatabaseField protected String code_summary;
    /** Code for the description equivalent translation. */
    @DatabaseField protected String code_description;
    /**
     * Coordinates of exactly 0,0 are read by hasLocation as having no location.
     */
    @DatabaseField protected Double lat = 0.0;
    @SerializedName("long") @DatabaseField protected Double lng = 0.0;
    /** Location of the POI. */
    RCLocation location = null;
    @DatabaseField boolean isTop;
    @DatabaseField public String icon_link;
    @SerializedName("IsPoiFixed") @DatabaseField private boolean isFixed;
    /**
     * useGetSet makes ORMLite persist through getAdditionalInfoStr, so a parsed list with no
     * string still gets stored as JSON.
     */
    @Nullable @DatabaseField(useGetSet = true) private String additionalInfoStr;
    @Nullable private ArrayList<AdditionalInfo> additionalInfo;
    /** Multimedia object. Serialized. */
    @SerializedName("_m") @DatabaseField private String multimedia;
    /**
     * Parsed form of the multimedia string; while null, the string column is the source of truth.
     */
    @SerializedName("multimedia") @DatabaseField(dataType = DataType.SERIALIZABLE) private Multimedia multimediaObj;
    /** Type of the point. */
    @SerializedName("type") @DatabaseField String point_type;
    @DatabaseField String link;
    /** Trip profiles list JSON serialized. */
    @SerializedName("_tripProfiles") @DatabaseField private String tripProfiles;
    @SerializedName("tripProfiles") private ArrayList<Integer> tripProfiles_list;
    /** Experiences list JSON serialized. */
    @SerializedName("_experiences") @DatabaseField private String experiences;
    @SerializedName("experiences") private ArrayList<Integer> experiences_list;
    @SerializedName("ratings") ArrayList<RatingPoints> ratingsJSON;
    /** Label of the category of the point. */
    @DatabaseField String subTypeNameCode;
    /** Enumerate type. */
    PointType pointType;
    /**
     * First gallery URL cached by getFirstGalleryUrl and prepareUpdate.
     */
    protected String firstGalleryStringCache;
    @DatabaseField private boolean keep = false;
    /**
     * Null until setDistanceTo has been called.
     */
    @Nullable private Float lastDistance;

    public ArrayList<RatingPoints> getRatings()
    {
        // A null collection yields an empty list, so callers never get null.
        if (ratingsCache == null) {
            if (ratings == null) {
                ratingsCache = new ArrayList<RatingPoints>();
            }
            else {
                ratingsCache = new ArrayList<RatingPoints>(ratings);
            }
        }
        return ratingsCache;
    }

    /**
     * Three paths: a cached list is returned at once; a missing or eager collection is already
     * loaded, so it is copied on the calling thread; a lazy collection is copied on the executor
     * because iterating it reads the database.
     */
    public Task<ArrayList<RatingPoints>> getRatingsTask(final Executor executor)
    {
        final Task<ArrayList<RatingPoints>> task;
        if (ratingsCache != null) {
            task = Task.<ArrayList<RatingPoints>>forResult(ratingsCache);
        }
        else if (ratings == null || ratings.isEager()) {
            ratingsCache = (ratings == null) ? new ArrayList<RatingPoints>() : new ArrayList<RatingPoints>(ratings);
            task = Task.<ArrayList<RatingPoints>>forResult(ratingsCache);
        } else task = Task.<ArrayList<RatingPoints>>call(new Callable<ArrayList<RatingPoints>>() {
                    @Override
                    public ArrayList<RatingPoints> call() throws Exception
                    {
                        // Copying a lazy collection runs queries, so this must never run on the
                        // main thread.
                        Assert.assertFalse(CodeUtils.isMainThread());
                        ratingsCache = new ArrayList<RatingPoints>(ratings);
                        return ratingsCache;
                    }
                }, executor);
        return task;
    }

    /**
     * Links each JSON rating to this point and upserts it, so saving again overwrites rather than
     * duplicates. Example: point id 7 and rating type 3 give 7 × 2^32 + 3 = 30064771075.
     * ratingsJSON must be non-null.
     */
    public void savePointRatings()
    {
        RuntimeExceptionDao<RatingPoints, Long> ratingsDao = DatabaseHelper.getRatingsDao();
        Log.d("RATINGS ", "Ratings for " + getCodeName() + " are " + ratingsJSON);
        Log.d("POINT", "Save rating Point id " + getId());
        for (RatingPoints rate : ratingsJSON) {

            if (!ratingsJSON.isEmpty()) {
                Log.d("RATINGS ", "Saving " + this.getClass().getSimpleName() + " ratings " + ratingsJSON.size());

                // A rating's id holds the point id in its high 32 bits and the rating type in the
                // low ones, so each point and type has an id of its own.
                rate.setId(((long) this.getId() << 32) + rate.getRatingTypeId());
                rate.setPoint(this);

                ratingsDao.createOrUpdate(rate);
            }
        }
    }

    /**
     * Same id scheme as savePointRatings, but links each rating to the route point; the cast
     * requires this object to be a RoutePoint.
     */
    public void saveRoutePointRatings()
    {
        RuntimeExceptionDao<RatingPoints, Long> ratingsDao = DatabaseHelper.getRatingsDao();
        for (RatingPoints rate : ratingsJSON) {

            if (!ratingsJSON.isEmpty()) {
                Log.d("RATINGS", "Saving " + this.getClass().getSimpleName() + " ratings " + ratingsJSON.size());
                rate.setRoutePoint((RoutePoint) this);
                rate.setId(((long) this.getId() << 32) + rate.getRatingTypeId());
                ratingsDao.createOrUpdate(rate);
            }
        }
    }

    /**
     * Reads ratingTypeId by reflection from each element's own class, because getDeclaredField
     * does not search superclasses. It runs afterDeserialization before each insert. An empty list
     * does nothing.
     */
    protected static <T> void store(final RuntimeExceptionDao<T, Integer> dao, final ArrayList<T> ratingsJSON) throws NoSuchFieldException, IllegalAccessException
    {

        ArrayList<Integer> newList = new ArrayList<Integer>();
        Field idField = null;

        for (T rating : ratingsJSON) {
            Log.d("Ratings", rating.toString());
        }

        Log.d("Ratings", "Store " + ratingsJSON.size() + " ratings");

        for (T rating : ratingsJSON) {
            if (idField == null) {
                idField = rating.getClass().getDeclaredField("ratingTypeId");
            }
            if (rating instanceof JSONDeserializable) ((JSONDeserializable) rating).afterDeserialization();
            newList.add(idField.getInt(rating));
            // create inserts only; it never updates an existing row.
            dao.create(rating);
        }
    }

    public boolean hasContents()
    {
        // True if either the translated description or the first gallery URL has non-whitespace
        // text.
        return StringUtils.isNotBlank(getDescription()) || StringUtils.isNotBlank(getFirstGalleryUrl());
    }

    public void setKeep(boolean t)
    {
        // The flag is saved at once; a SQL failure is only logged, so the in-memory value can
        // differ from the stored row.
        keep = t;
        try {
            update();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    public boolean shouldKeep()
    {
        return keep;
    }

    public String getLink()
    {
        return link;
    }

    public void setDistanceTo(Location lastLocation)
    {
        // Caches the distance so lists can read it later through getLastDistance without
        // recomputing it.
        lastDistance = getLocation().distanceTo(lastLocation);
    }

    @Nullable public Float getLastDistance()
    {
        return lastDistance;
    }

    public boolean isTop()
    {
        return isTop;
    }

    public void fixIconLink(String baseUrl)
    {
        // Only links not starting with "http" (which also covers https) are prefixed. baseUrl is
        // prepended with no separator, so base "B/" and link "img/a.png" become "B/img/a.png".
        if (icon_link != null && !icon_link.startsWith("http")) icon_link = baseUrl + icon_link;
    }

    public static ArrayList<Point> generateInstances(Point poi)
    {
        List<ExtraCoord> en = poi.jsonCoords;
        // With no coordinates or a single one, the point is returned unchanged; a single entry
        // does not replace its lat and lng.
        if (en == null || en.size() <= 1) return CFListUtils.list(poi);

        final ArrayList<Point> pois = new ArrayList<>();
        int i = 0;

        // Removes the first entry from the JSON list itself, which changes the caller's list.
        ExtraCoord poi1 = en.remove(0);
        // Example: id 12 with three coordinates makes this point 12000. The clones copy 12000 and
        // add i, giving 12001 and 12002. Suffixes stay within 12000's block only up to 1000
        // coordinates.
        poi.id = poi.id * 1000 + i++;
        poi.lat = poi1.lat;
        poi.lng = poi1.lng;
        poi.radius = poi1.radius;
        // Cleared before cloning so the copies do not carry the coordinate list.
        poi.jsonCoords = null;
        pois.add(poi);

        for (ExtraCoord p : en) {
            try {
                // Cloned from the already updated first instance, so each copy starts with its id,
                // fields and references, then gets its own coordinates and radius.
                final Point poi2 = (Point) poi.clone();
                poi2.id = poi2.id + i++;
                poi2.lat = p.lat;
                poi2.lng = p.lng;
                poi2.radius = p.radius;
                pois.add(poi2);
            } catch (CloneNotSupportedException e) {
                throw new RuntimeException(e);
            }
        }

        return pois;
    }

    @Override public boolean hasLocation()
    {
        // A point at exactly 0,0 counts as having no location.
        return lat != 0 || lng != 0;
    }

    /** Check if POI is of type fixed. */
    public boolean isFixed()
    {
        return isFixed;
    }

    /**
     * Get distance to the given location.
     *
     * @param l location
     * @return distance
     */
    public float distanceTo(final Location l)
    {
        return getLocation().distanceTo(l);
    }

    /**
     * @return id of the point.
     */
    @Override public int getId()
    {
        return id;
    }

    /**
     * Check if given location is inside POI perimeter.
     *
     * @param l location
     * @return is inside
     */
    public boolean isInside(final Location l)
    {
        // A radius of 0 or 1 turns the check off; a distance equal to the radius counts as inside.
        return radius > 1 && distanceTo(l) <= radius;
    }

    /** Get radius. */
    public int getRadius()
    {
        return radius;
    }

    /**
     * Get location object of point.
     */
    @Override public RCLocation getLocation()
    {
        if (location == null) location = new RCLocation(lat, lng);
        return location;
    }

    /**
     * Get Route that it is associated with or generated from.
     *
     * @return Route object.
     */
    @Nullable public Route getRoute()
    {
        if (route == null) return null;

        // If points weren't loaded, reload from the DB
        if (route.route_points == null) route = RouteCore.getCore().getRoute(route.getId());

        return route;
    }

    public void setRoute(@Nullable final Route route)
    {
        this.route = route;
    }

    /**
     * Get multimedia object for this poi.
     */
    @Override public Multimedia getMultimedia()
    {
        // Parsed from the JSON column on first use and cached; prepareUpdate writes it back on
        // save.
        if (multimediaObj == null) multimediaObj = Multimedia.createMultimediaObject(multimedia);
        return multimediaObj;
    }

    @Override public Task<Multimedia> getMultimediaTask()
    {
        return getMultimediaTask(Task.BACKGROUND_EXECUTOR);
    }

    public Task<Multimedia> getMultimediaTask(final Executor executor)
    {
        // When the object is not cached yet, parsing runs on the given executor and its result
        // becomes the cache.
        if (multimediaObj != null) return Task.forResult(multimediaObj);
        else return Task.call(new Callable<Multimedia>() {
                    @Override public Multimedia call() throws Exception
                    {
                        multimediaObj = Multimedia.createMultimediaObject(multimedia);
                        return multimediaObj;
                    }
                }, executor);
    }

    @Nullable @Override public String getFirstGalleryUrl()
    {
        // A null result is not cached, so a point with no gallery recomputes it on each call.
        return firstGalleryStringCache == null ? (firstGalleryStringCache = getMultimedia().getFirstGalleryUrl()) : firstGalleryStringCache;
    }

    public Task<String> getFirstGalleryUrlTask(final Executor executor)
    {
        return (firstGalleryStringCache != null) ? Task.<String>forResult(firstGalleryStringCache) : getMultimediaTask(executor).onSuccess(new Continuation<Multimedia, String>() {
                    @Override public String then(Task<Multimedia> task) throws Exception
                    {
                        firstGalleryStringCache = task.getResult().getFirstGalleryUrl();
                        return firstGalleryStringCache;
                    }
                });
    }

    /**
     * Get list of experiences associated with the POI.
     */
    @Override @NonNull public ArrayList<Integer> getExperiences()
    {
        if (experiences_list == null) {
            // A stored list holding one empty string is treated as no experiences; malformed JSON
            // is logged and also gives an empty list.
            if (experiences == null || "[\"\"]".equals(experiences)) {
                experiences_list = new ArrayList<Integer>();
            }
            else {
                try {
                    final TypeToken<ArrayList<Integer>> tt = new TypeToken<ArrayList<Integer>>() {};
                    experiences_list = new Gson().fromJson(experiences, tt.getType());
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    experiences_list = new ArrayList<Integer>();
                }
            }
        }
        return experiences_list;
    }

    /**
     * Understand what type of POI it is.
     */
    public String getPointType()
    {
        return point_type;
    }

    /**
     * Understand what type of Point It is or well it is classified.
     *
     * @return Point Type.
     */
    public PointType getType()
    {
        // Cached after the first call. valueOf is case-sensitive, so "POI" maps to POI while
        // "poi", an unknown value or null all become OTHER.
        if (pointType == null) try {
            pointType = PointType.valueOf(point_type);
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "" + e.getMessage(), e);
            pointType = PointType.OTHER;
        }
        return pointType;
    }

    public String getCodeName()
    {
        return code_name;
    }

    public String getCodeSummary()
    {
        return code_summary;
    }

    public String getCodeDescription()
    {
        return code_description;
    }

    /**
     * Get coordinate latitude.
     */
    public Double getLat()
    {
        return lat;
    }

    /**
     * Get coordinate longitude.
     */
    public Double getLng()
    {
        return lng;
    }

    /**
     * Get distance to another POI. Returns -1 if the distance cannot be
     * calculated.
     *
     * @param another POI to calculate the distance
     * @return distance
     */
    public double distanceTo(final Point another)
    {
        return another == null ? -1 : distanceTo(another.getLocation());
    }

    /**
     * Get first file for selected multimedia type.
     *
     * @deprecated Inside Multimedia
     */
    @Nullable @Deprecated public File getFileFirstMultimedia(final String type)
    {
        return getMultimedia().getFirstFile(type);
    }

    @Nullable public Integer getOriginalId()
    {
        return originalId;
    }

    public int getAnyId()
    {
        // The server id wins when present; otherwise the local id is returned.
        return originalId != null ? originalId : id;
    }

    // ********************************************************************************
    // Locale dependent
    // ********************************************************************************

    /**
     * Get POI name, as localized if case.
     *
     * @return name
     */
    @Override public String getName()
    {
        // For user points the code fields hold literal text rather than translation keys, so they
        // are returned as they are.
        return getType() == PointType.user ? code_name : Localization.t(code_name);
    }

    /**
     * Get summary of POI, as localized if case.
     *
     * @return summary
     */
    public String getSummary()
    {
        // Unlike name and description, the summary is always passed through Localization, user
        // points included.
        return Localization.t(code_summary);
    }

    /**
     * Get POI description, as localized if case.
     *
     * @return description
     */
    @Override public String getDescription()
    {
        return getType() == PointType.user ? code_description : Localization.t(code_description);
    }

    public String getSubTypeNameCode()
    {
        return subTypeNameCode;
    }

    @NonNull public String getSubTypeName()
    {
        // Returns an empty string rather than null when there is no sub-type code.
        return (subTypeNameCode != null && !subTypeNameCode.isEmpty()) ? Localization.tf(subTypeNameCode) : "";
    }

    /** Check point category. */
    public boolean isOfType(final String cat)
    {
        // Case-insensitive, unlike getType; throws if point_type is null.
        return point_type.equalsIgnoreCase(cat);
    }

    /**
     * Actions to be performed after the object is retrieved.
     */
    public void performAfterJSONSerialization()
    {

        prepareUpdate();
    }

    // ********************************************************************************
    // Setters
    // ********************************************************************************

    public void setId(Integer id)
    {
        this.id = id;
    }

    public void setCodeName(String code)
    {
        this.code_name = code;
    }

    public void setCodeDescription(String desc)
    {
        this.code_description = desc;
    }

    public void setLatitude(Double latitude)
    {
        this.lat = latitude;
    }

    public void setLongitude(Double longitude)
    {
        this.lng = longitude;
    }

    public void setPointType(PointType t)
    {
        // Keeps the string column and the cached enum in step; a null type stores the string
        // "null", which getType later maps to OTHER.
        point_type = String.valueOf(t);
        pointType = t;
    }

    public RoutePoint getClosestPoint()
    {
        return closestPoint;
    }

    public void setClosestPoint(RoutePoint closestPoint)
    {
        this.closestPoint = closestPoint;
    }

    @Nullable public String getAdditionalInfoStr()
    {
        // A stored string takes precedence. Otherwise the parsed list is serialized, and an empty
        // or missing list gives null, so no column value is written.
        return additionalInfoStr != null
                ? additionalInfoStr
                : (additionalInfo == null || additionalInfo.isEmpty())
                        ? null
                        : new Gson().toJson(additionalInfo);
    }

    public void setAdditionalInfoStr(@Nullable String additionalInfoStr)
    {
        this.additionalInfoStr = additionalInfoStr;
    }

    @NonNull public List<AdditionalInfo> getAdditionalInfo()
    {
        // Parsed only once, when the list is absent and the string is not blank. Otherwise an
        // immutable empty list is returned, which callers must not add to.
        if (additionalInfo == null && StringUtils.isNotBlank(additionalInfoStr)) {
            final TypeToken<ArrayList<AdditionalInfo>> tt = new TypeToken<ArrayList<AdditionalInfo>>() {};
            additionalInfo = new Gson().fromJson(additionalInfoStr, tt.getType());
        }
        return additionalInfo == null ? Collections.<AdditionalInfo>emptyList() : additionalInfo;
    }

    @Override public int update() throws SQLException
    {
        // Runs first so the JSON columns reflect the current caches before ORMLite writes the row.
        prepareUpdate();
        return super.update();
    }

    /**
     * Prepare the update of the Point by serializing the trip profiles,
     * experiences and multimedia fields to JSON.
     */
    public void prepareUpdate()
    {
        Log.d(TAG, "Prepare Update");
        final Gson gson = new Gson();

        // Caches that were never loaded are still null, so their string columns keep the values
        // they held.
        if (tripProfiles_list != null) {
            tripProfiles = gson.toJson(tripProfiles_list);
        }
        if (experiences_list != null) {
            experiences = gson.toJson(experiences_list);
        }

        // If multimediaObj was never loaded, the stored JSON is kept as it is.
        if (multimediaObj != null) {
            multimedia = gson.toJson(multimediaObj);
        }

        // Fills firstGalleryStringCache while a base multimedia URL is configured.
        if (StringUtils.isNotBlank(RouteCore.getCore().getAnyBaseMultimediaUrl())) {
            getFirstGalleryUrl();
        }
    }

    @Override
    public boolean equals(final Object o)
    {
        // Equality is by id only; this throws if this point's id is null, while hashCode maps a
        // null id to 0.
        return o instanceof Point && id.equals(((Point) o).id);
    }

    @Override
    public int hashCode()
    {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString()
    {
        return "{P " + this.id + " " + this.getName() + " (" + this.point_type + ")}";
    }

    public static <T extends Point> void printPoints(final List<T> pois)
    {
        // Sorts the caller's list in place before logging.
        Collections.sort(pois, ALPHABETICAL_ORDER);

        for (Point loadPoi : pois) {
            Log.d("POINT", "Point " + loadPoi.getName());
        }
    }

    @Override public boolean isRequestable()
    {
        return Utils.isRequestable(this);
    }

    @Override public String getRequestURL()
    {
        // Blank or whitespace-only URLs come back as null.
        return StringUtils.stripToNull(requestURL);
    }

    @Override public int getRequestTypeId()
    {
        return requestTypeId;
    }

    @Override public Integer getRequestContentId()
    {
        // Same choice as getAnyId: the server id is preferred.
        return originalId != null ? originalId : id;
    }

    @DatabaseField public int requestTypeId;

    @Override public Double getItemLatitude()
    {
        return lat;
    }

    @Override public Double getItemLongitude()
    {
        return lng;
    }

    @Override public String getTitle()
    {
        return getName();
    }

    public static long count()
    {
        return DatabaseHelper.getPointRuntimeDao().countOf();
    }

    public static boolean isNotEmpty()
    {
        return count() > 0;
    }

    /**
     * One entry of the JSON "coords" array, with the same defaults as the point itself.
     */
    public static class ExtraCoord extends BaseDaoEnabled<ExtraCoord, Integer>
    {
        protected Double lat = 0.0;
        @SerializedName("long") protected Double lng = 0.0;
        int radius = 15;
    }

    /** Enumeration of the Types of the POIs. */
    public static enum PointType
    {
        /**
         * getType matches the stored type string against these names exactly, case included; OTHER
         * is its fallback.
         */
        Stop,
        publicity,
        Audio,
        pos,
        POI,
        fake,
        /** Used when the POI type is not a known one. */
        OTHER,
        nearby,
        event,
        _slave,
        user
    }

    /**
     * Rating row for one owner; each save method fills one of the four foreign references.
     * foreignAutoRefresh loads the referenced object when the rating is queried.
     */
    @DatabaseTable(tableName = "ratings")
    public static class RatingPoints extends BaseDaoEnabled<RatingPoints, Long>
    {
        @DatabaseField(columnName = "routePointId", foreign = true, foreignAutoRefresh = true) @Nullable RoutePoint routePoint;
        @DatabaseField(columnName = "pointId", foreign = true, foreignAutoRefresh = true) @Nullable Point point;
        @DatabaseField(columnName = "nearbyPointId", foreign = true, foreignAutoRefresh = true) @Nullable NearByPoint nearByPoint;
        @DatabaseField(columnName = "eventId", foreign = true, foreignAutoRefresh = true) @Nullable Event event;
        @DatabaseField float rating;
        @DatabaseField int ratingTypeId;
        /**
         * Composite key built by the save methods: owner id in the high 32 bits and rating type in
         * the low bits.
         */
        @DatabaseField(id = true) long rid;

        public int getRatingTypeId()
        {
            return ratingTypeId;
        }

        public float getRating()
        {
            return rating;
        }

        public void setId(long id)
        {
            rid = id;
        }

        public void setPoint(@Nullable Point point)
        {
            this.point = point;
        }

        public void setRoutePoint(@Nullable RoutePoint point)
        {
            this.routePoint = point;
        }

        @Nullable public RoutePoint getRoutePoint()
        {
            return routePoint;
        }

        @Nullable public Point getPoint()
        {
            return point;
        }

        @Nullable public NearByPoint getNearByPoint()
        {
            return nearByPoint;
        }

        @Nullable public Event getEvent()
        {
            return event;
        }

        @Override public String toString()
        {
            // Shows the first non-null owner, checked in the order route point, point, nearby
            // point, event.
            return new ToStringBuilder(this)
                    .append("rating", rating)
                    .append("type", ratingTypeId)
                    .append("point", routePoint != null ? routePoint : (point != null ? point : nearByPoint != null ? nearByPoint : event))
                    .toString();
        }
    }
}
