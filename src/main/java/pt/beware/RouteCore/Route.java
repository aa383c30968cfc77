/*
 * Holds one route: an ORMLite row in the "routes" table, which Gson can also fill from JSON
 * through the SerializedName keys. Many list and object fields are caches built on first use.
 * Route points are indexed three ways by indexRoutePoints, JSON string columns are parsed into
 * lists by their getters, and the stored line string is parsed into location lists by getLines.
 * splitLine cuts the line into one segment per stop, and computeMapBounds derives the map center
 * and span from the same line. After a Gson parse, performAfterJSONSerialization copies the
 * JSON-only list, date and color fields into their stored columns, so those columns hold nothing
 * until it runs.
 */
package pt.beware.RouteCore;

import android.graphics.Color;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.util.SparseArray;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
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
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONObject;

import pt.beware.common.BaseSync;
import pt.beware.common.Localization;

/**
 * Represents one Route.
 * To get the managed objects:
 * <ul>
 * <li>List of route points: {@link #getRoutePoints()} or {@link #getAllStops()}</li>
 * <li>Multimedia associated to this route: {@link #getMultimedia()}</li>
 * <li>Map line (list of locations): {@link #getLine()} or {@link #getLines()}</li>
 * </ul>
 */
@DatabaseTable(tableName = Route.TABLE_NAME)
public class Route extends BaseSync<Route, Integer> implements Comparable<Route>, Multimedia.Contains, Localization.Connection, RouteCore.HasExperiences, RouteCore.ContentMultimedia, RouteCore.Requestable {
    /**
     * Separates coordinate pairs inside one line string; convertSingleLine then splits each pair
     * on a space, longitude first.
     */
    public static final String LINE_COORDINATE_LIST_SPLITTER = ",";
    private static final String TAG = CodeUtils.getTag(Route.class);
    public static final String TABLE_NAME = "routes";
    public static final String COLUMN_NAME_ID = "id_route";

    /**
     * Primary key; equals, hashCode, compareTo, the translation key and the folder names are all
     * built from it.
     */
    @DatabaseField(columnName = COLUMN_NAME_ID, id = true)
    Integer id_route;

    /**
     * Returned by getRequestContentId and shown beside the local id in toString.
     */
    @DatabaseField
    Integer originalRouteId;

    @DatabaseField
    String code_name;

    @DatabaseField
    int contentLevelId;

    @DatabaseField
    String contentLevelName;

    @DatabaseField
    String contentLevelNameCode;

    @DatabaseField
    String code_description;

    @DatabaseField
    @Deprecated
    String code_schedule;

    @DatabaseField
    public Double distance;

    @DatabaseField
    private int requestTypeId;

    @DatabaseField
    private String requestURL;

    /**
     * Stays white unless performAfterJSONSerialization finds a three-entry color map.
     */
    @DatabaseField
    int colorValue = Color.WHITE;


    /**
     * Filled from start_date by performAfterJSONSerialization; calendarToString prints the date
     * range only when this is set.
     */
    @DatabaseField
    public Date startDate;

    @DatabaseField
    public Date endDate;

    /**
     * Raw date strings that only JSON fills; they are not columns, so only the converted Date
     * fields survive a database round trip.
     */
    private String start_date;
    private String end_date;

    /**
     * Compared against Location.distanceTo in addPoiToAllStopsInsideRadius; zero or below turns
     * off radius mode in isPoisByRadius.
     */
    @DatabaseField
    public int poiFenceRadius;

    /**
     * Either one coordinate list or, when it starts with "[", a JSON array of such lists; getLines
     * reads both forms.
     */
    @DatabaseField
    private String line;

    @DatabaseField
    int num_order;

    /**
     * Null until refresh loads it; indexRoutePoints copies it into the list and the three index
     * arrays.
     */
    @ForeignCollectionField
    ForeignCollection<RoutePoint> route_points;

    /**
     * Loaded eagerly with the row, yet still refreshed when null before the POI methods use it.
     */
    @ForeignCollectionField(eager = true)
    @Nullable
    ForeignCollection<Point> pois;

    private Collection<? extends Point> nonStops;

    /**
     * Expected to hold "red", "green" and "blue" keys from JSON; read only by
     * performAfterJSONSerialization.
     */
    Map<String, Integer> color;

    @DatabaseField
    private String contentCategoryName;

    @DatabaseField
    private String contentCategoryIcon;

    @DatabaseField
    int version;

    /**
     * The underscored JSON keys fill this and the next string columns directly, while the plain
     * keys fill the matching list fields further down.
     */
    @SerializedName("_valid_days")
    @DatabaseField
    private String valid_days;

    @SerializedName("_tripProfiles")
    @DatabaseField
    private String tripProfiles;

    @SerializedName("_experiences")
    @DatabaseField
    private String experiences;

    @DatabaseField
    private String valid_seasons;

    // Object
    private List<String> availableLanguages;
    /**
     * Caches for getLines and getLine; setLine clears both so the next read parses the new string.
     */
    private ArrayList<List<RCLocation>> linesObj;
    private ArrayList<RCLocation> lineObj;

    @SerializedName("experiences")
    private ArrayList<Integer> experiences_list;

    @SerializedName("valid_days")
    private ArrayList<String> valid_days_list;

    @SerializedName("tripProfiles")
    private ArrayList<Integer> tripProfiles_list;

    @SerializedName("seasons")
    private ArrayList<String> valid_seasons_list;

    /**
     * Either filled by Gson from "multimedia" or built lazily from the stored multimedia string.
     */
    @SerializedName("multimedia")
    private Multimedia multimediaObj;

    @DatabaseField
    private String multimediaStr;

    private File multimediaPath;

    @SerializedName("type")
    String hackBoostType;

    /**
     * Caches for getAllMultimediaReferences and getAllNonExistentMultimediaReferences; each is
     * built once and never rebuilt.
     */
    private Set<String> files;
    private Set<String> missingFiles;
    /**
     * Keyed by each point's order; SparseArray keeps keys ascending, so iterating by index walks
     * the route in order.
     */
    SparseArray<RoutePoint> orderedRoutePoints;
    private ArrayList<RoutePoint> routePointsList;
    /**
     * Keyed by stop number and holds stops only; getAllStops and getStopCount treat an empty array
     * as not yet built.
     */
    SparseArray<RoutePoint> stopsByStopNumber;
    /**
     * Keyed by route point id.
     */
    SparseArray<RoutePoint> indexedRoutePoints;
    private Location lineCenter;
    private Pair<Integer, Integer> mapSpan;
    private File fullRoutePath;

    // AppSectionCode
    @DatabaseField
    private String appSectionCode;
    /**
     * Parsed form of appSectionCode, kept out of serialization.
     */
    transient AppSectionCode appSectionCodeCache;

    @DatabaseField
    private String exec_time;

    /**
     * Serialized multimedia JSON; performAfterJSONSerialization rewrites it from the parsed
     * Multimedia object.
     */
    @SerializedName("_m")
    @DatabaseField
    private String multimedia;

    /**
     * Stored as a serialized File so the first gallery lookup is skipped when the row already
     * carries it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    @Nullable
    private File firstGalleryCache;

    @DatabaseField
    boolean seenDescription;

    /**
     * Enum name of the route type, defaulting to "sequential"; getType parses and caches it in
     * rType.
     */
    @SerializedName("routeTypeCode")
    @DatabaseField
    String type = RouteType.sequential.toString();

    RouteType rType;

    @DatabaseField
    private String baseMultimediaUrl;

    @DatabaseField
    String code_summary;

    @DatabaseField
    DownloadStatus downloadStatus = DownloadStatus.NOT_DOWNLOADED;

    /**
     * Non-null means the media has been downloaded; isMediaDownloaded checks only for null.
     */
    @DatabaseField
    @Nullable
    String mediaDownloaded = null;

    /**
     * Set by splitLine when a stop could not be matched on the line, and appended to toString
     * output.
     */
    private String warning;

    public Route() {
    }

    public Route(JSONObject metadata, JSONObject data) {}

    public Collection<? extends Point> getNonStops() {
        // Builds the index when needed, then returns a new list of every route point's non-stop
        // points, in sorted route point order.
        if (routePointsList == null) indexRoutePoints();
        ArrayList<RoutePoint> points = new ArrayList<>();
        for (RoutePoint routePoint : routePointsList) {
            points.addAll(routePoint.getNonStops());
        }
        return points;
    }

    public int getRouteId() {
        return id_route;
    }

    public AppSectionCode getAppSectionCode() {
        // AppSectionCode.valueOf throws IllegalArgumentException for a name that is not a
        // constant; the parsed value is cached after the first success.
        if (appSectionCodeCache == null && appSectionCode != null) appSectionCodeCache = AppSectionCode.valueOf(appSectionCode);
        return appSectionCodeCache;
    }

    public void setNonStops(Collection<? extends Point> nonStops) {
        this.nonStops = nonStops;
    }

    @Override
    public String getTranslationConnection() {
        // Id and version together form the key, so route 12 at version 3 gives "Route-12-3" and a
        // new version uses new translations.
        return "Route-" + id_route + "-" + version;
    }

    public RoutePoint getPointById(int id) {
        // Rebuilds when the id index is missing or no stops were found; both arrays are set by the
        // same indexRoutePoints call, so stopsByStopNumber is not null here once
        // indexedRoutePoints is.
        if (indexedRoutePoints == null || stopsByStopNumber.size() == 0) indexRoutePoints();
        return indexedRoutePoints.get(id);
    }

    public RoutePoint getPointByPosition(int position) {
        if (orderedRoutePoints == null) indexRoutePoints();
        return orderedRoutePoints.get(position);
    }

    /** Organizes the lists */
    private void indexRoutePoints() {
        // The foreign collection is null until loaded, so refresh reloads the row; if it is still
        // null, this logs and returns, leaving any earlier indexes as they were.
        if (route_points == null) {
            refresh();
            if (route_points == null) {
                Log.wtf(TAG, "There are no stops?");
                return;
            }
        }

        // Each call replaces all four structures, so callers holding an earlier array keep seeing
        // the old contents.
        routePointsList = new ArrayList<>(route_points);
        indexedRoutePoints = new SparseArray<>(routePointsList.size());
        orderedRoutePoints = new SparseArray<>(routePointsList.size());
        stopsByStopNumber = new SparseArray<>();
        for (RoutePoint point : routePointsList) {
            // A later point with the same order or id replaces the earlier one in that index.
            orderedRoutePoints.put(point.order, point);
            indexedRoutePoints.put(point.id, point);
            if (point.isStop()) stopsByStopNumber.put(point.getStopNumber(), point);
        }
        if (stopsByStopNumber.size() == 0) Log.wtf(TAG, "There are no stops?");
        else stopsByStopNumber.valueAt(stopsByStopNumber.size() - 1).isLast = true;
        // Sorting happens after the indexes are filled and touches only the list, using
        // RoutePoint's own ordering.
        Collections.sort(routePointsList);
    }

    public List<RoutePoint> getRoutePointsOfType(String type) {
        List<RoutePoint> list = new ArrayList<>();
        // Builds the indexes first when no indexing accessor has run yet.
        if (orderedRoutePoints == null) indexRoutePoints();
        // orderedRoutePoints is keyed by order, so the result comes out in route order.
        for (int i = 0; i < orderedRoutePoints.size(); i++) {
            RoutePoint point = orderedRoutePoints.valueAt(i);
            if (point.isOfType(type)) list.add(point);
        }
        return list;
    }

    /**
     * For a certain Point, associate it to all the stops of the Route.
     *
     * @param point The Point to be associated
     */
    public void addPoiToAllStops(final Point point) {
        // Null points are ignored; no_sequence routes return before any stop link is made and
        // before the point is added to pois.
        if (point == null) return;
        if (pois == null) refresh();
        if (getType() == RouteType.no_sequence) return;
        final SparseArray<RoutePoint> allStops = getAllStops();

        // All links are made inside one callBatchTasks call on the stop-point DAO rather than as
        // separate writes.
        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (int i = 0; i < allStops.size(); i++) {
                    StopPoint.set(allStops.valueAt(i), point);
                }
                return null;
            }
        };

        DatabaseHelper.getStopPointDao().callBatchTasks(callable);
        pois.add(point);
    }

    public void addPoiToAllStopsInsideRadius(final Point point) {
        if (point == null) return;
        if (pois == null) refresh();
        if (getType() == RouteType.no_sequence) return;
        final SparseArray<RoutePoint> allStops = getAllStops();

        Callable<Void> callable = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (int i = 0; i < allStops.size(); i++) {
                    RoutePoint point1 = allStops.valueAt(i);
                    float distance = point1.getLocation().distanceTo(point.getLocation());
                    // Strictly below the radius: with a radius of 50, a stop exactly 50 away is
                    // not linked, and the point is still added to pois even if no stop matched.
                    if (distance < poiFenceRadius) {
                        StopPoint.set(point1, point);
                    }
                }
                return null;
            }
        };

        DatabaseHelper.getStopPointDao().callBatchTasks(callable);
        pois.add(point);
    }

    @Override
    public int getRequestTypeId() {
        return requestTypeId;
    }

    @Override
    public String getRequestURL() {
        return requestURL;
    }

    @Override
    public boolean isRequestable() {
        return Utils.isRequestable(this);
    }

    @Override
    public Integer getRequestContentId() {
        return originalRouteId;
    }

    /** ends in save */
    public void savePoi (final Point poi) {
        // createOrUpdate inserts the point or updates the row with its id.
        RuntimeExceptionDao<Point, Integer> pointDAO = DatabaseHelper.getPointRuntimeDao();
        pointDAO.createOrUpdate(poi);
    }

    public Point addPoi(final Point p) {
        // Picks the nearest stop by Location.distanceTo; on equal distances the lower stop number
        // wins because only a strictly smaller distance replaces the best.
        if (p == null) return null;
        if (pois == null) refresh();

        // no_sequence routes return the point without setting closestPoint; the same happens when
        // there are no stops.
        if (getType() == RouteType.no_sequence) return p;

        SparseArray<RoutePoint> allStops = getAllStops();
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < allStops.size(); i++) {
            RoutePoint point = allStops.valueAt(i);
            float distance = point.getLocation().distanceTo(p.getLocation());
            if (distance < bestDistance) {
                bestDistance = distance;
                p.closestPoint = allStops.valueAt(i);
            }
        }
        return p;
    }

    public void addPoi(final Point p, int originalIDRoutePoint) {
        if (p == null) return;
        // Links the point to the stop whose original id matches; the first match in stop-number
        // order wins.
        if (pois == null) refresh();
        SparseArray<RoutePoint> allStops = getAllStops();
        for (int i = 0; i < allStops.size(); i++) {
            if (allStops.valueAt(i).getOriginalId() == originalIDRoutePoint) {
                p.closestPoint = allStops.valueAt(i);
                break;
            }
        }
        // Falls back to the nearest stop when no stop has that original id. Both paths save the
        // point.
        if (p.closestPoint == null) {
            savePoi(addPoi(p));
            return;
        } else savePoi(p);
    }

    public List<Point> getPoisOfType(Point.PointType type) {
        // Filters getPois, so in radius mode each call runs a new database query.
        ArrayList<Point> pois = new ArrayList<>();
        for (Point poi : getPois()) {
            if (poi.getType() == type) {
                pois.add(poi);
            }
        }
        return pois;
    }

    public List<Point> getPoisOfType(EnumSet<Point.PointType> types) {
        ArrayList<Point> pois = new ArrayList<>();
        for (Point poi : getPois()) {
            if (types.contains(poi.getType())) {
                pois.add(poi);
            }
        }
        return pois;
    }

    public SparseArray<RoutePoint> getAllPointsOrdered() {
        // Returns the shared index, so changes made by callers show up for every other reader
        // until the next rebuild.
        if (orderedRoutePoints == null) indexRoutePoints();
        return orderedRoutePoints;
    }

    public SparseArray<RoutePoint> getRoutePointsById() {
        // Does not build the index; it stays null until another accessor has run indexRoutePoints.
        return indexedRoutePoints;
    }

    /**
     * @return Points ordered by stop number.
     * @see #getStop(int)
     */
    public SparseArray<RoutePoint> getAllStops() {
        // An empty stop index counts as unbuilt, so a route without stops runs indexRoutePoints,
        // and possibly a refresh, on every call.
        if (stopsByStopNumber == null || stopsByStopNumber.size() == 0) indexRoutePoints();
        return stopsByStopNumber;
    }

    public int getStopCount() {
        int ret = 0;
        // Without a built stop index, this counts the stop rows with this route id in the
        // database. A query failure is logged and yields 0.
        if (stopsByStopNumber == null || stopsByStopNumber.size() == 0) {
            try {
                RuntimeExceptionDao<RoutePoint, Integer> routePointRuntimeDao = DatabaseHelper.getRoutePointDao();
                QueryBuilder<RoutePoint, Integer> stopsQuery = routePointRuntimeDao.queryBuilder();
                stopsQuery.setCountOf(true);
                // The stop type name is passed as a SelectArg, so it is bound as a query parameter
                // rather than pasted into the SQL.
                stopsQuery.where().eq(Route.COLUMN_NAME_ID, id_route).and().eq("point_type", new SelectArg(Point.PointType.Stop.name()));
                // countOf returns a long, which is narrowed to int.
                ret = (int) (long) routePointRuntimeDao.countOf(stopsQuery.prepare());
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        } else ret = stopsByStopNumber.size();
        return ret;
    }

    @Nullable
    public RoutePoint getStop(int number) {
        // Only a null index triggers a build here; a number with no stop returns null.
        if (stopsByStopNumber == null) indexRoutePoints();
        return stopsByStopNumber.get(number);
    }

    @Override
    @SuppressWarnings("StringBufferReplaceableByString")
    public String toString() {
        // Shows "-" for the point count until the list is built, and puts any splitLine warning on
        // its own line.
        return String.format("%s • #%s/%s %s %s • Pnts:%s %s",
                Localization.anyTranslation(code_name), originalRouteId, id_route, getType().toShortString(), appSectionCode,
                routePointsList != null ? routePointsList.size() : "-", warning != null ? "\n" + warning : "");
    }

    @Override
    public Integer getId() {
        return id_route;
    }

    public Integer getOriginalRouteId() {
        return originalRouteId;
    }

    public String getCodeName() {
        return code_name;
    }

    public int getcontentLevelId() {
        return contentLevelId;
    }

    public String getcontentLevelName() {
        return contentLevelName;
    }

    public String getcontentLevelNameCode() {
        return contentLevelNameCode;
    }

    public String getCodeSummary() {
        return code_summary;
    }

    public String getCodeDescription() {
        return code_description;
    }

    public DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public void setDownloadStatusAndUpdate(DownloadStatus downloadStatus) {
        this.downloadStatus = downloadStatus;
        updateAndRefresh();
    }

    private void updateAndRefresh() {
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        // The object caches of all three DAOs are cleared first, so the refresh below reads this
        // row from the database instead of reusing cached instances.
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        routeDao.update(this);
        routeDao.refresh(this);
    }

    public RouteType getType() {
        if (rType == null) {
            // A missing type falls back to sequential; a name that is not a RouteType constant
            // makes valueOf throw.
            if (type != null) rType = RouteType.valueOf(type);
            else rType = RouteType.sequential;
        }
        return rType;
    }

    public EnumSet<MapOptions> mapOptions() {
        EnumSet<MapOptions> options;
        // Sequential routes show the map, line and stops; invisible_sequence and no_sequence show
        // only the map; the indoor and expanded types get an empty set.
        switch (getType()) {
            case sequential:
                options = EnumSet.of(MapOptions.DISPLAY_MAP, MapOptions.DISPLAY_ROUTE, MapOptions.DISPLAY_STOPS);
                break;
            case invisible_sequence:
                options = EnumSet.of(MapOptions.DISPLAY_MAP);
                break;
            case no_sequence:
                options = EnumSet.of(MapOptions.DISPLAY_MAP);
                break;
            default:
                options = EnumSet.noneOf(MapOptions.class);
                break;
        }
        return options;
    }

    public String getContentCategoryName() {
        return Localization.tf(contentCategoryName);
    }

    public String getContentCategoryIcon() {
        return contentCategoryIcon;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPoisByRadius() {
        // Radius mode needs both the RouteCore switch and a positive fence radius.
        return RouteCore.CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS && poiFenceRadius > 0;
    }

    public int getVersion() {
        return version;
    }

    // Multimedia:
    @Override
    @NonNull
    public Multimedia getMultimedia() {
        // Parsed from the multimedia string on first call and then reused by every later call.
        if (multimediaObj == null) multimediaObj= Multimedia.createMultimediaObject(multimedia);
        return multimediaObj;
    }

    @Override
    @NonNull
    public Task<Multimedia> getMultimediaTask() {
        // Returns at once when cached; otherwise it parses on a Bolts background thread and stores
        // the result in the same field.
        if (multimediaObj != null) return Task.forResult(multimediaObj);
        return Task.callInBackground(new Callable<Multimedia>() {
            @Override
            public Multimedia call() throws Exception {
                multimediaObj= Multimedia.createMultimediaObject(multimedia);
                return multimediaObj;
            }
        });
    }

    /** Gets the File of the first gallery file */
    @Nullable
    public File getFirstGallery() {
        // A null result is not cached, so the lookup is retried on each call until a gallery file
        // exists.
        if (firstGalleryCache == null) firstGalleryCache = getMultimedia().getFirstFile("gallery");
        return firstGalleryCache;
    }

    @Nullable
    public String getFirstGalleryString() {
        File first = getFirstGallery();
        return first != null ? first.getName() : null;
    }

    @Override
    public String getFirstGalleryUrl() {
        return getMultimedia().getFirstGalleryUrl();
    }

    public Set<String> getAllMultimediaReferences() {
        return getAllMultimediaReferences(null);
    }

    public Set<String> getAllMultimediaReferences(@Nullable Pattern extension) {
        // Built once from the route, its route points, its POIs and the current language's
        // RouteCore files; the extension given on later calls has no effect.
        if (files == null) {
            files = Multimedia.GetAllFiles(extension, this, getRoutePoints(), getPois());
            files.addAll(RouteCore.getAllMultimediaFilesForCurrentLang(extension));
        }
        return files;
    }

    /**
     * Gets all non existent Multimedia files of this route.
     * @return Set of the files that are still missing.
     */
    public Set<String> getAllNonExistentMultimediaReferences(Pattern extension) {
        if (downloadStatus != DownloadStatus.ALL_DOWNLOADED) {
            // missingFiles is cached after the first call, so the extension passed to later calls
            // is ignored.
            if (missingFiles == null) {
                missingFiles = Multimedia.GetAllNonExistentFiles(extension, this, getRoutePoints(), getPois());

                List<String> fileNames = RouteCore.getAllMultimediaFilesForCurrentLang(extension);
                if (fileNames != null) {
                    for (String filename : fileNames) {
                        if (!Utils.getFullPath(filename).exists()) {
                            missingFiles.add(filename);
                        }
                    }
                }
                // Only the in-memory status changes here; nothing is written to the database.
                if (missingFiles.isEmpty()) downloadStatus = DownloadStatus.ALL_DOWNLOADED;
            }
        } else if (missingFiles == null) {
            // A route already marked fully downloaded gets an empty set without any file check.
            missingFiles = new HashSet<>();
        }

        return missingFiles;
    }

    // **************************
    // Additional Items
    // ***************************'

    public int getOrder() {
        return num_order;
    }

    public List<RoutePoint> getRoutePoints() {
        if (routePointsList == null) indexRoutePoints();
        return routePointsList;
    }

    public Collection<Point> getPois() {
        if (isPoisByRadius()) {
            // In radius mode POIs are matched on the route id column and fetched fresh on every
            // call; otherwise the eager foreign collection is returned.
            return DatabaseHelper.getPointRuntimeDao().queryForEq(Route.COLUMN_NAME_ID, this.id_route);
        } else {
            if (pois == null) refresh();
            return pois;
        }
    }

    @Override
    public int refresh() {
        try {
            // Wraps any exception from the base refresh in a RuntimeException, so getters that
            // refresh need no checked-exception handling.
            return super.refresh();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public List<Point> getPoisCloserThan(Location location, int distanceLimit) {
        List<Point> l = new ArrayList<>();
        for (Point p : getPois()) {
            // The limit is inclusive: a point at exactly distanceLimit is returned.
            if (p.distanceTo(location) <= distanceLimit) {
                l.add(p);
            }
        }
        return l;
    }

    public boolean isDownloaded() {
        // Text-only and full downloads both count as downloaded.
        return downloadStatus == DownloadStatus.TEXT_DOWNLOADED || downloadStatus == DownloadStatus.ALL_DOWNLOADED;
    }

    public boolean isMediaDownloaded() {
        return mediaDownloaded != null;
    }

    public String getMediaDownloaded() {
        return mediaDownloaded;
    }

    public void setMediaDownloaded(@Nullable String b) {
        mediaDownloaded = b;
    }

    public ArrayList<String> getValidDays() {
        if (valid_days_list == null) {
            // A JSON array holding one empty string is treated like a missing value and gives an
            // empty list.
            if (valid_days != null && !"[\"\"]".equals(valid_days)) {
                try {
                    Gson gson = new Gson();

                    java.lang.reflect.Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                    valid_days_list = gson.fromJson(valid_days, listType);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    valid_days = null;
                }
            } else valid_days_list = new ArrayList<>();
        }
        return valid_days_list;
    }

    public ArrayList<Integer> getTripProfiles() {
        if (tripProfiles_list == null) {
            // Same parsing rules as getValidDays, with integer elements.
            if (tripProfiles != null && !"[\"\"]".equals(tripProfiles)) {
                try {
                    Gson gson = new Gson();

                    java.lang.reflect.Type listType = new TypeToken<ArrayList<Integer>>() {}.getType();
                    tripProfiles_list = gson.fromJson(tripProfiles, listType);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    tripProfiles = null;
                }
            } else tripProfiles_list = new ArrayList<>();
        }
        return tripProfiles_list;
    }

    @Override
    public ArrayList<Integer> getExperiences() {
        if (experiences_list == null) {
            // Same parsing rules as getValidDays, with integer elements.
            if (experiences != null && !"[\"\"]".equals(experiences)) {
                try {
                    Gson gson = new Gson();

                    java.lang.reflect.Type listType = new TypeToken<ArrayList<Integer>>() {}.getType();
                    experiences_list = gson.fromJson(experiences, listType);
                } catch (JsonSyntaxException e) {
                    Log.e(TAG, "" + e.getMessage(), e);
                    experiences = null;
                }
            } else experiences_list = new ArrayList<>();
        }
        return experiences_list;
    }

    public ArrayList<String> getValidSeasons() {
        if (valid_seasons_list == null) {
            if (valid_seasons != null && !"[\"\"]".equals(valid_seasons)) {
                // Unlike the other list getters, there is no catch here, so malformed JSON throws
                // JsonSyntaxException to the caller.
                Gson gson = new Gson();

                java.lang.reflect.Type listType = new TypeToken<ArrayList<String>>() {}.getType();
                valid_seasons_list = gson.fromJson(valid_seasons, listType);
            } else valid_seasons_list = new ArrayList<>();
        }
        return valid_seasons_list;
    }

    public String calendarToString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        return code_name + " S:" + getValidSeasons() + " D:" + getValidDays() +
                (startDate != null ? " [" + df.format(startDate) + " > " + df.format(endDate) + "]" : "");
    }

    public void setLine(String line) {
        // Clearing both caches makes the next getLines or getLine reparse the new string.
        this.line = line;
        this.lineObj = null;
        this.linesObj = null;
    }

    public ArrayList<List<RCLocation>> getLines() {
        if (linesObj == null) {
            linesObj = new ArrayList<>();

            // The empty result is cached, so the warning is logged once until setLine is called.
            if ((line == null || line.isEmpty())) {
                Log.w(TAG, toString() + "It seems that there is no line. One will be made for you.");
                return linesObj;
            }

            if (this.line.startsWith("[")) {
                // Each array entry is one coordinate list and becomes its own segment; empty
                // entries are skipped.
                List<String> lines = new Gson().fromJson(this.line, new TypeToken<List<String>>(){}.getType());
                for (String line1 : lines) {
                    ArrayList<RCLocation> list = convertSingleLine(line1);
                    if (list != null) linesObj.add(list);
                }
            } else {
                ArrayList<RCLocation> list = convertSingleLine(this.line);
                if (list != null) linesObj.add(list);
            }
        }
        return linesObj;
    }

    public ArrayList<RCLocation> getLine() {
        // Concatenates the segments in order; the index given to each RCLocation in
        // convertSingleLine counts from zero within its own segment.
        if (lineObj == null) {
            lineObj = new ArrayList<>();
            for (List<RCLocation> rcLocations : getLines()) {
                lineObj.addAll(rcLocations);
            }
        }
        return lineObj;
    }

    @Nullable
    private ArrayList<RCLocation> convertSingleLine(String line1) {
        ArrayList<RCLocation> lineObj1;
        // An empty string gives null, so callers skip it instead of adding an empty segment.
        if (line1.isEmpty()) return null;

        lineObj1 = new ArrayList<>();
        // Example: "-9.14 38.71,-9.15 38.72" gives two pairs; an input made only of commas splits
        // to nothing because trailing empty parts are dropped.
        String[] coordinates = line1.split(LINE_COORDINATE_LIST_SPLITTER);
        if (coordinates.length == 0) {
            Log.w(TAG, this + "Can't split the line.");
            return null;
        }

        RCLocation previous = null;
        double latitude, longitude;
        for (int i = 0; i < coordinates.length; i++) {
            String coordinate = coordinates[i];
            String[] parts = coordinate.split(" ");
            // Each pair must be two numbers separated by one space, longitude then latitude;
            // anything else throws while parsing.
            latitude = Double.parseDouble(parts[1]);
            longitude = Double.parseDouble(parts[0]);

            // NaN pairs are skipped, and each kept point is linked to the previous kept point.
            if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
                previous = new RCLocation(latitude, longitude, previous, i);
                lineObj1.add(previous);
            }
        }
        return lineObj1;
    }

    public void splitLine(RuntimeExceptionDao<RoutePoint, Integer> dao) {
        // Walks the merged line once, matching stops in stop-number order, and gives each stop the
        // index range of the line it covers.
        List<RCLocation> line = getLine();

        SparseArray<RoutePoint> stops = getAllStops();
        if (stops.size() == 0) {
            return;
        }

        int stop = 0;
        int start = 0;
        RoutePoint stp, prev = null;
        stp = stops.valueAt(stop);
        for (int i = 0; i < line.size(); i++) {
            RCLocation point = line.get(i);
            // Line points before the current stop's first inside point are skipped.
            if (!stp.isInside(point)) continue;

            RCLocation pointMin = new RCLocation(stp, point, i);

            // Iterates over next `10` line points when are all inside the Radius
            inner:
            for (int j = i + 1; j < i + 10 && j < line.size(); j++) {
                RCLocation point2 = line.get(j);
                RCLocation rcLocation = new RCLocation(stp, point2, j);

                if (rcLocation.distance > stp.radius) {
                    break inner;
                }

                if (rcLocation.distance < pointMin.distance) {
                    pointMin = rcLocation;
                }
            }
            // Moving i to the boundary means the next stop is searched only after it, so one line
            // point cannot open two stops.
            i = pointMin.index;

            // Closes the line of the previous stop
            if (stop > 0) {
                prev.setLine(start, i);
                start = i;
            }

            stop++;
            if (stop == stops.size()) {
                // When there are no more stops, end the current stop, save and leave.
                stp.setLine(start, line.size() - 1);
                if (dao != null) for (int j = 0; j < stops.size(); j++) {
                    dao.update(stops.valueAt(j));
                }
                return;
            }
            prev = stp;
            stp = stops.valueAt(stop);
        }

        // Reached only when some stop never matched; the stops are still saved with whatever
        // ranges were set, and the warning names the unmatched stop.
        for (int i = 0; i < stops.size(); i++) {
            RoutePoint stop1 = stops.valueAt(i);
            Log.v(TAG, stop1.toString() + " " + stop1.getLine().size());
        }
        if (dao != null) for (int i = 0; i < stops.size(); i++) {
            dao.update(stops.valueAt(i));
        }

        Log.e(TAG, "NOT ALL MAP POINTS HAVE BEEN ASSIGNED TO STOPS! COULD NOT MATCH STOP " + stp);
        warning = "Line Problem @ Point " + stp.getStopNumber(true);
    }

    public Location getCenter() {
        // Computed together with the span on first need and cached; a later setLine does not clear
        // these values.
        if (lineCenter == null) computeMapBounds();

        return lineCenter;
    }

    public Pair<Integer, Integer> getMapSpan() {
        if (mapSpan == null) computeMapBounds();
        return mapSpan;
    }

    protected void computeMapBounds() {
        double minLatitude;
        double maxLatitude;
        double minLongitude;
        double maxLongitude;
        double latitude;
        double longitude;

        // Integer bounds act as sentinels so the first line point replaces them.
        minLatitude = Integer.MAX_VALUE;
        maxLatitude = Integer.MIN_VALUE;

        minLongitude = Integer.MAX_VALUE;
        maxLongitude = Integer.MIN_VALUE;

        for (RCLocation geoPoint : getLine()) {
            latitude = geoPoint.getLatitude();
            longitude = geoPoint.getLongitude();

            maxLatitude = Math.max(latitude, maxLatitude);
            minLatitude = Math.min(latitude, minLatitude);

            maxLongitude = Math.max(longitude, maxLongitude);
            minLongitude = Math.min(longitude, minLongitude);

        }

        lineCenter = new Location("");
        lineCenter.setLatitude(((maxLatitude + minLatitude) / 2));
        lineCenter.setLongitude((maxLongitude + minLongitude) / 2);

        // Spans are in millionths of a degree, latitude first: latitudes from 38.70 to 38.72 give
        // about 20000.
        Integer spanX = (int) ((maxLatitude - minLatitude) * 1E6);
        Integer spanY = (int) ((maxLongitude - minLongitude) * 1E6);

        mapSpan = new Pair<>(spanX, spanY);
    }

    @Override
    public int compareTo(@NonNull Route another) {
        // Orders routes by ascending id by subtracting ids.
        return id_route - another.id_route;
    }

    public RoutePoint getFirstStop() {
        // The stop with the lowest stop number, read from the shared stop index.
        return getAllStops().valueAt(0);
    }

    @Override
    public String getName() {
        // A route without a name shows as its id, for example "R:12".
        return code_name == null ? "R:" + id_route : Localization.t(code_name);
    }

    public String getSummary() {
        return Localization.t(code_summary);
    }

    // Description of this route
    @Override
    public String getDescription() {
        return Localization.t(code_description);
    }

    @Deprecated
    public String getSchedule() {
        return Localization.t(code_schedule);
    }

    public List<String> getAvailableLanguages() {
        if (availableLanguages == null) availableLanguages = Localization.languagesForKey(code_name);
        return availableLanguages;
    }

    private File getFullRoutePath() {
        if (fullRoutePath == null) fullRoutePath = Utils.getFullPath(getRoutePath());
        return fullRoutePath;
    }

    private String getRoutePath() {
        // Same folder name as getRouteFolderName but with a trailing slash, so it can be used as a
        // path prefix.
        return "route_" + id_route + "/";
    }

    @Override
    public boolean equals(Object o) {
        // Two rows count as equal only when both id and version match, which is also what hashCode
        // combines.
        return o instanceof Route && id_route.equals(((Route) o).id_route) && version == ((Route) o).version;
    }

    @Override
    public int hashCode() {
        return CodeUtils.hash(id_route, version);
    }

    public void performAfterJSONSerialization() {
        // Both dates are converted only when a start string exists; if one fails, the error is
        // logged and the other may already be set.
        if (start_date != null) {
            try {
                startDate = CalendarManager.convertDate(start_date);
                endDate = CalendarManager.convertDate(end_date);
            } catch (ParseException e) {
                Log.e(TAG, "Exception", e);
            }
        }

        // Each list from JSON is written back to its string column so the database keeps it; lists
        // that JSON did not supply leave the columns as they are.
        if (valid_seasons_list != null)
        valid_seasons = new Gson().toJson(valid_seasons_list);

        if (valid_days_list != null)
        valid_days = new Gson().toJson(valid_days_list);

        if (tripProfiles_list != null)
        tripProfiles = new Gson().toJson(tripProfiles_list);

        if (experiences_list != null)
        experiences = new Gson().toJson(experiences_list);

        // Builds the Multimedia object if needed and stores its JSON, then fills the first-gallery
        // cache that is stored with the row.
        multimedia = getMultimedia().toJson();
        getFirstGallery(); // Hack for caching first gallery.

        // Only a map with exactly three entries sets the color; any other size keeps the current
        // value.
        if (color != null && color.size() == 3) {
            colorValue = Color.rgb(color.get("red"), color.get("green"), color.get("blue"));
        }
    }

    public List<RCLocation> getSubLine(Integer start, Integer end) {
        // The end is inclusive unless it already equals the line length: start 40 and end 80 give
        // 41 points, and an end equal to the size runs to the last point. The result is a view of
        // the cached line list.
        return getLine().subList(start, end == getLine().size() ? end : end + 1);
    }

    public void setMultimediaPath(File multimediaPath) {
        this.multimediaPath = multimediaPath;
        // The path must not be null; the row is updated only when the absolute path differs from
        // the stored one, which avoids a database write when nothing changed.
        final String path = multimediaPath.getAbsolutePath();
        if (!path.equals(multimediaStr)) {
            multimediaStr = path;
            update();
        }
    }

    public String getBaseMultimediaUrl() {
        return baseMultimediaUrl;
    }

    public void setBaseMultimediaUrl(String baseMultimediaUrl) {
        this.baseMultimediaUrl = baseMultimediaUrl;
    }

    public String getRouteFolderName() {
        return "route_" + id_route;
    }

    public int getColor() {
        return colorValue;
    }

    public String getExecTime() {
        // Shows "-" when no execution time is stored.
        return exec_time != null ? exec_time : "-";
    }

    @Nullable
    public Double getDistance() {
        // Zero or negative distances are reported as absent.
        return distance != null && distance > 0 ? distance : null;
    }

    @Nullable
    public Integer getDistanceInMeters() {
        // Multiplies by 1000 and truncates, so 2.5 gives 2500 and 0.0014 gives 1.
        return distance != null && distance > 0 ? (int) (distance * 1000) : null;
    }

    public boolean hasSeenDescription() {
        return seenDescription;
    }

    public void setSeenDescription(boolean seenDescription) {
        this.seenDescription = seenDescription;
        // Saved to the database at once through update.
        update();
    }

    public enum AppSectionCode {
        PLACES, COLLECTIONS, COLLECTIONS_PLACES, LOCAL_EXPERT
    }

    public enum RouteType {
        sequential,
        invisible_sequence,
        no_sequence,
        sequential_indoor,
        no_sequence_indoor,
        expanded;

        public String toShortString() {
            String s;
            switch (this) {
                case sequential: s = "seq"; break;
                case invisible_sequence: s = "inv. seq"; break;
                case no_sequence: s = "no seq"; break;
                case sequential_indoor: s = "seq indoor"; break;
                case no_sequence_indoor: s = "no seq indoor"; break;
                case expanded: s = "expanded"; break;
                default: s = "wtf??"; break;
            }
            return s;
        }
    }

    public enum MapOptions {
        DISPLAY_ROUTE,
        DISPLAY_ALL_POINTS,
        DISPLAY_STOPS,
        DISPLAY_RADIUS,
        DISPLAY_ONLY_NEXT,
        DISPLAY_MAP,
    }

    public enum DownloadStatus {
        NOT_DOWNLOADED, TEXT_DOWNLOADED, ALL_DOWNLOADED, DOWNLOAD_FAILED, DOWNLOADING;

        public String shortText() {
            String s;
            switch (this) {
                case NOT_DOWNLOADED: s="¬D"; break;
                case TEXT_DOWNLOADED: s="Txt"; break;
                case ALL_DOWNLOADED: s="D"; break;
                case DOWNLOAD_FAILED: s="¬DX"; break;
                case DOWNLOADING: s="D…"; break;
                default: s="¿D?"; break;
            }
            return s;
        }
    }

    public static List<Route> getRoutesList(RouteType guided) {
        // Returns the routes whose type column holds the given enum name; a query failure is
        // logged and every route is returned unfiltered.
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        QueryBuilder<Route, Integer> queryBuilder = routeDao.queryBuilder();
        List<Route> r;

        try {
            queryBuilder.where().eq("type", guided.toString());
            r = queryBuilder.query();
        } catch (SQLException e) {
            Log.w(TAG, e);
            r = routeDao.queryForAll();

        }
        return r;
    }

    @Override
    public RCLocation getLocation() {
        // A route's location is taken from its lowest-numbered stop.
        return getFirstStop().getLocation();
    }
}
