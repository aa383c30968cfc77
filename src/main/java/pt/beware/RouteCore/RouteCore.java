/*
 * Keeps one process-wide instance that owns the locally stored route catalogue. It reads and
 * writes routes, route points and POIs through ORMLite DAOs from DatabaseHelper, and caches three
 * things in memory: a map of routes by id, the routes valid today, and a point-to-routes mapping.
 * init must run before getCore or getInstance return anything, and many static helpers call
 * getCore().getRoute, which fills the route map lazily. Syncing fetches a route listing from
 * MySightApi2, deletes or stores routes against the local table, then fetches each route's
 * description and writes its points, POIs and translations before the map is rebuilt. Multimedia
 * helpers scan stored text columns with a file-extension regex and queue downloads for files that
 * are neither packaged nor already on disk. An atomic flag keeps at most one online translations
 * request in flight.
 */
package pt.beware.RouteCore;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.io.File;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.RouteCore.Sync.RouteDescriptionJSON;
import pt.beware.RouteCore.Sync.RouteListingJSON;
import pt.beware.common.Localization;
import pt.beware.common.LocalizationEntry;
import pt.beware.common.TranslationsJSON;

public class RouteCore {

    /**
     * Metadata key written by checkMultimedia: true when no file remains to download, false right
     * after downloads have been queued.
     */
    public static final String DOWNLOADED = "Downloaded";
    public final static String ROUTE_SCHEDULES = "routeSchedules";
    public final static String CALENDAR_VERSION = "calendarVersion";
    public static boolean GET_CLOSEST_POINT_FROM_RADIUS = false;
    /**
     * Read only by arePoisAssociatedByRadius, which also needs the route's own isPoisByRadius to
     * be true.
     */
    public static boolean CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS = true;
    public static final int MAX_RETRIES = 10;
    @Nullable public static Callable<Task<Void>> additionalSync = null;
    /**
     * Assigned only in init, so getCore and getInstance return null until init has run.
     */
    static private RouteCore instance;
    /**
     * Reflective handle to a static getHelper method on the chosen DatabaseHelper class. It is
     * invoked with a null receiver, so that method must be static.
     */
    private static Method databaseHelperMethod;
    private static final String TAG = "RouteCore";
    public Context context;
    /**
     * Route cache keyed by id_route. Null means not loaded yet: getRoutes fills it, while clear
     * and clearCaches set it back to null.
     */
    @Nullable HashMap<Integer, Route> routes;
    /**
     * Routes valid at the moment this list was first computed. A later change of date is not
     * reflected until the caches are cleared.
     */
    @Nullable ArrayList<Route> validRoutes;
    /**
     * Maps a route point's originalId to the valid routes that contain a point with that id. It is
     * built on first use by getRoutesForPoint and dropped by clearCaches.
     */
    @Nullable private SparseArray<Route[]> routePointMapping;
    private File basePath;
    /**
     * First non-blank base URL found among the routes, cached by getAnyBaseMultimediaUrl.
     * clearCaches does not reset it.
     */
    private String baseMultimediaUrl;
    /**
     * Default type filter used by the multimedia methods that take no filter. When it is null or
     * empty, getPattern falls back to image extensions.
     */
    public EnumSet<Multimedia.Type> limitAutoDownloadTo;
    /**
     * True while an online translations request is running; set by compareAndSet and reset when
     * that request completes.
     */
    private AtomicBoolean requestingTranslations = new AtomicBoolean();

    private RouteCore(Context context) {
        this.context = context;
        // The default helper class is applied only when none has been chosen, so a class set
        // earlier through setHelperClass is kept.
        if (databaseHelperMethod == null) setHelperClass(DatabaseHelper.class);
    }

    public interface Requestable {
        boolean isRequestable();

        String getRequestURL();

        Integer getRequestContentId();

        int getRequestTypeId();
    }

    public interface HasExperiences {
        ArrayList<Integer> getExperiences();

        RCLocation getLocation();

        @Deprecated String getFirstGalleryUrl();

        String getName();
    }

    public interface Content {
        String getName();

        String getDescription();
    }

    public interface ContentMultimedia extends Content {
        Task<Multimedia> getMultimediaTask();
    }

    /**
     * Deletes in this order: POIs, stop points, route points, routes, then all localization
     * entries. An SQLException from any delete skips the remaining deletes, the translations
     * reload and the cache clearing.
     */
    public void deleteAllRouteData() {
        try {
            DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
            DatabaseHelper.getStopPointDao().deleteBuilder().delete();
            DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
            DatabaseHelper.getRouteDao().deleteBuilder().delete();
            DatabaseHelper.getLocalizationEntryDao().deleteBuilder().delete();
            // Starts an offline translations load whose returned task is ignored, so this method
            // does not wait for it. On success that load also starts an online request.
            RouteCore.getCore().getAppTranslations(true);
            // Must follow the deletes so the next getRoutes reads the now-empty tables instead of
            // returning Route objects that no longer exist in the database.
            clearCaches();
            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Same sequence as deleteAllRouteData, except that the LocalizationEntry table is kept.
     */
    public void deleteAllRouteDataExceptTranslations() {
        try {
            DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
            DatabaseHelper.getStopPointDao().deleteBuilder().delete();
            DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
            DatabaseHelper.getRouteDao().deleteBuilder().delete();
            RouteCore.getCore().getAppTranslations(true);
            clearCaches();
            Log.i(TAG, "Deleted stuff!");
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * With a route, both clauses are combined by and(2); without one, only the type filter
     * applies. Grouping by originalId returns one row per POI even when the same POI is stored for
     * several routes. Any SQLException yields an empty list.
     */
    static public List<Point> getRoutePoisOfType(@Nullable Route route, String poiType) {
        List<Point> pois;
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            final Where<Point, Integer> where = qb.where();
            where.eq("point_type", poiType);
            if (route != null) {
                where.eq("id_route", route.getId());
                where.and(2);
            }
            qb.groupBy("originalId");
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Unlike getRoutePoisOfType, rows are not grouped, so a POI stored for several routes appears
     * once per route. An SQLException yields an empty list.
     */
    static public List<Point> getPoisOfType(String poiType) {
        List<Point> pois;
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            qb.where().eq("point_type", poiType);
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Returns the points from a group of app sections.
     *
     * @param sections The app sections to get points from
     * @return List of the points in the sections requested
     */
    static public List<Point> getPointsOfAppSection(List<Route.AppSectionCode> sections) {
        // Loads every POI and every route point into memory. A point is kept only if its route is
        // in the cached route map and that route has an app section code contained in sections.
        final RuntimeExceptionDao<Point, Integer> pointsDao = DatabaseHelper.getPointRuntimeDao();
        final RuntimeExceptionDao<RoutePoint, Integer> routePointsDao = DatabaseHelper.getRoutePointDao();
        final List<Point> points = pointsDao.queryForAll();
        points.addAll(routePointsDao.queryForAll());
        Log.d("PLACES", "Got points with size: " + points.size());
        final List<Point> pointsToReturn = new ArrayList<>();
        for (Point p : points) {
            if (p.getRoute() != null) {
                // The lookup goes through the cached map, so the section code comes from the
                // loaded Route and not from the point's own route reference. A point whose route
                // is missing from the map is dropped.
                final Route r = RouteCore.getCore().getRoute(p.getRoute().getId());
                Log.d("PLACES", "Selected route for point: " + r);
                if (r != null && r.getAppSectionCode() != null) {
                    if (sections.contains(r.getAppSectionCode())) {
                        pointsToReturn.add(p);
                    }
                }
            }
        }
        return pointsToReturn;
    }

    static public List<Point> getPoisOfType(Point.PointType... pointType) {
        List<Point> pois;
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            // The cast passes the enum array itself as the varargs list of IN values, not as one
            // single element.
            qb.where().in("point_type", (Object[]) pointType);
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    static public List<Point> getPoisOfTypeFiltered(List<String> subtypes, Point.PointType... pointType) {
        Log.d("PLACES", "Get Pois");
        List<Point> pois;
        QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
        try {
            // A point must match both a listed subtype and a listed type. An SQLException yields
            // an empty list.
            qb.where().in("subTypeNameCode", subtypes).and().in("point_type", (Object[]) pointType);
            pois = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            pois = new ArrayList<>();
        }
        return pois;
    }

    /**
     * Caches are cleared before the database is recreated so no in-memory Route refers to dropped
     * rows. getHelperOrFail throws a RuntimeException if no helper method is set.
     */
    public void reset() {
        clearCaches();
        getHelperOrFail().recreateDatabase();
    }

    @NonNull static public List<String> getAvailableLanguagesFromRoutes() {
        List<String> langs;
        try {
            RuntimeExceptionDao<LocalizationEntry, String> locDao = DatabaseHelper.getLocalizationEntryDao();

            // Lists each distinct language that has at least one route name entry; the key prefix
            // ties the entry to a route name.
            final String lang = "SELECT DISTINCT lang FROM LocalizationEntry WHERE \"key\" LIKE 'Route_name_%'";
            final GenericRawResults<Object[]> rawResults = locDao.queryRaw(lang, new DataType[]{DataType.STRING});

            langs = new ArrayList<>();

            final List<Object[]> results = rawResults.getResults();

            for (Object[] result : results) {
                langs.add((String) result[0]);
            }

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // Any SQLException yields an empty list rather than null, matching the NonNull
            // annotation.
            langs = new ArrayList<>();
        }

        return langs;
    }

    public static List<RoutePoint> getRoutePoints() {
        RuntimeExceptionDao<RoutePoint, Integer> pointDao = DatabaseHelper.getRoutePointDao();
        // Reads every route point row with no filtering by route, type or validity.
        return pointDao.queryForAll();
    }

    @Nullable static public Route getRouteById(Integer id) {
        // Null or non-positive ids return null without touching the database.
        if (id == null || id <= 0) return null;
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        return routeDao.queryForId(id);
    }

    @Nullable static public Route getRouteByOriginalId(int originalId) {
        if (originalId <= 0) return null;

        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        // Several rows may share an original id; the first item CFListUtils.first gives from the
        // query result is returned.
        return CFListUtils.first(routeDao.queryForEq("original_route_id", originalId));
    }

    static public boolean hasValidRoutesForLanguage() {
        // Builds the whole list for the current language only to test whether it is empty.
        return !getValidRoutesForLanguage().isEmpty();
    }

    /**
     * Initializes RouteCore.
     *
     * @param context Any context
     * @return The instance of RouteCore
     */
    static RouteCore init(Context context) {
        // The instance is assigned before setups runs, because code reached from getRoutes may
        // call getCore. Localization is initialised before the routes are loaded.
        instance = new RouteCore(context);
        Localization.init();
        instance.setups();
        return instance;
    }

    /**
     * Setups some remaining values after RouteCore initialization
     */
    private void setups() {
        // Preloads the route map so the first getRoute call does not hit the database.
        getRoutes();
    }

    /**
     * Returns the same object as getCore, null before init.
     */
    public static RouteCore getInstance() {
        return instance;
    }

    public static RouteCore getCore() {
        return instance;
    }

    @Nullable
    public static DatabaseHelper getHelper() {
        // Returns null when no helper method is set. Any reflection failure is logged and rethrown
        // as a RuntimeException.
        DatabaseHelper helper = null;
        if (databaseHelperMethod != null)
            try {
                helper = (DatabaseHelper) databaseHelperMethod.invoke(null);
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
                throw new RuntimeException(e);
            }
        return helper;
    }

    public static DatabaseHelper getHelperOrFail() {
        // Same as getHelper, except that a missing helper method throws instead of returning null.
        if (databaseHelperMethod == null) throw new RuntimeException("databaseHelperMethod not set");
        try {
            return (DatabaseHelper) databaseHelperMethod.invoke(null);
        } catch (Exception e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    static void setHelperClass(Class<? extends DatabaseHelper> c) {
        try {
            // getDeclaredMethod sees only methods declared on c itself, not inherited ones, so the
            // chosen class must declare its own getHelper. If it does not, a RuntimeException is
            // thrown.
            databaseHelperMethod = c.getDeclaredMethod("getHelper");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }

    }

    @Nullable public Route getRoute(Integer id) {
        // A null id is rejected explicitly. Unknown ids return null after the map has been loaded
        // once.
        if (id == null) throw new NullPointerException("ID is Null!");
        if (routes == null) getRoutes();
        assert routes != null;
        return routes.get(id);
    }

    @SuppressLint("UseSparseArrays")
    public Collection<Route> getRoutes() {
        Collection<Route> routeList = null;
        Log.d("MULTIMEDIA_URL", "Get routes " + routes);
        if (routes == null) {
            routes = new HashMap<>();
            RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();

            try {
                routeList = routeDao.queryForAll();
            } catch (RuntimeException e) {
                try {
                    Log.w(TAG, "Failed to load routes. Deleting the data and starting with empty");
                    routeDao.deleteBuilder().delete();
                    DatabaseHelper.getRoutePointDao().deleteBuilder().delete();
                    DatabaseHelper.getPointRuntimeDao().deleteBuilder().delete();
                } catch (SQLException e1) {
                    Log.e(TAG, "Failed to delete route data!", e1);
                }
            }
            if (routeList != null) {
                for (Route route : routeList) {
                    routes.put(route.id_route, route);
                    // Each route's multimedia path is the full path for "route_" plus its id; for
                    // id 12 that is Utils.getFullPath("route_12").
                    route.setMultimediaPath(Utils.getFullPath("route_" + route.getId()));
                }
            }
        }
        if (routeList == null)
            routeList = routes.values();
        return routeList;
    }

    public ArrayList<Route> getRoutesList() {
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        // Always queries the table directly, independent of the cache.
        ArrayList<Route> routeList = (ArrayList<Route>) routeDao.queryForAll();

        for (Route route : routeList)
            route.setMultimediaPath(Utils.getFullPath("route_" + route.getId()));

        // Row count is compared with the cached map; for 5 rows against 4 cached routes, the
        // caches are cleared and the map is reloaded.
        if (routeList.size() != getRoutes().size()) {
            clearCaches();
            getRoutes();
        }

        return routeList;
    }

    public ArrayList<Route> getValidRoutes() {
        // Computed once per cache lifetime against the current date.
        if (validRoutes == null) {
            validRoutes = getValidRoutesOnDate(new Date());
        }

        return validRoutes;
    }

    /**
     * Get routes where a translation for the current app language exists, and is valid today.
     *
     * @return A list of data from valid routes
     */
    @NonNull static public List<Route> getValidRoutesForLanguage() {
        return getValidRoutesForLanguage(Localization.getCurrentLanguage());
    }

    /**
     * Same filter as getValidRoutesForLanguage, but RANDOM() gives a new order on each call. The
     * language code is lower-cased before binding.
     */
    static public List<Route> getValidRoutesForLanguageSortedByExpTypes(@NonNull String lang) {
        if (lang == null) throw new RuntimeException("Code must not be null!");

        List<Route> validRoutes = new ArrayList<>();

        // The join keeps only routes whose code_name equals a route-name key translated into lang;
        // DISTINCT removes repeats when several entries match.
        final String sqlQuery = "SELECT DISTINCT routes.id_route " +
                "FROM LocalizationEntry join routes on key = code_name " +
                "WHERE key like \"Route_name_%\" and lang = ? " +
                "ORDER BY RANDOM()";

        try {
            RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
            List<String> resultRaw;
            GenericRawResults<String> rawResults = routeDao.queryRaw(sqlQuery, new RawRowMapper<String>() {

                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    return resultColumns[0];
                }
            }, lang.toLowerCase());

            resultRaw = rawResults.getResults();

            Date now = new Date();

            // Before 2015 the date check only shows a toast; routes are still filtered against the
            // device date.
            if (Calendar.getInstance().get(Calendar.YEAR) < 2015) {
                // Presume the user's phone has the wrong date
                CodeUtils.toast("Your phone seems to have a wrong date.");
            }

            for (String id : resultRaw) {
                // Ids arrive as strings from the raw row mapper. Routes absent from the cached map
                // come back null and are skipped.
                Route r = RouteCore.getCore().getRoute(Integer.parseInt(id));
                if (r != null && CalendarManager.isRouteValidOnDate(r, now)) {
                    validRoutes.add(r);
                }
            }
        } catch (SQLException e) {
            // After an SQLException the routes collected so far are returned, which is an empty
            // list when the query itself failed.
            Log.e(TAG, "" + e.getMessage(), e);
        }

        return validRoutes;
    }

    /**
     * Get routes where a translation for the given code exists, and is valid today.
     *
     * @param lang The not null language code to get
     * @return A list of data from valid routes
     */
    @NonNull static public List<Route> getValidRoutesForLanguage(@NonNull String lang) {
        // Same matching as the random variant, ordered by num_order ascending. Clearing the DAO's
        // object cache first makes later DAO reads build new Route objects rather than reuse
        // cached instances.
        if (lang == null) throw new RuntimeException("Code must not be null!");

        final List<Route> validRoutes = new ArrayList<>();
        final String sqlQuery = "SELECT DISTINCT routes.id_route FROM LocalizationEntry join routes on key = code_name WHERE " +
                "key like \"Route_name_%\" and lang = ? ORDER BY num_order ASC";

        try {
            final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
            routeDao.clearObjectCache();
            final List<String> resultRaw = routeDao.queryRaw(sqlQuery, new RawRowMapper<String>() {
                @Override
                public String mapRow(String[] columnNames, String[] resultColumns) throws SQLException {
                    return resultColumns[0];
                }
            }, lang.toLowerCase()).getResults();
            Log.d("ROUTES", "Ids size: " + resultRaw.size());
            Date now = new Date();
            if (Calendar.getInstance().get(Calendar.YEAR) < 2015) {
                // Presume the user's phone has the wrong date
                CodeUtils.toast("Your phone seems to have a wrong date.");
            }
            for (String id : resultRaw) {
                Log.d("ROUTES", "Get route for id: " + id);
                // Goes through the in-memory map, so only routes loaded by getRoutes can be
                // returned; a route inserted after the last load yields null here.
                final Route r = getInstance().getRoute(Integer.parseInt(id));
                Log.d("ROUTES", "Route is valid: " + r);
                if (r != null && CalendarManager.isRouteValidOnDate(r, now)) {
                    validRoutes.add(r);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }

        return validRoutes;
    }

    /**
     * Filters the cached routes with CalendarManager for the given date, without touching the
     * validRoutes cache.
     */
    public ArrayList<Route> getValidRoutesOnDate(Date date) {
        ArrayList<Route> routes = new ArrayList<>();
        for (Route route : getRoutes()) {
            if (CalendarManager.isRouteValidOnDate(route, date))
                routes.add(route);
        }
        return routes;
    }

    @Nullable static public RoutePoint getRoutePointById(int id) {
        RuntimeExceptionDao<RoutePoint, Integer> pointDao = DatabaseHelper.getRoutePointDao();
        return pointDao.queryForId(id);
    }

    @Nullable
    static public Point getPointById(int id) {
        // Route points are tried first, so an id that exists in both tables returns the route
        // point. Otherwise the POI table is queried.
        Point point = getRoutePointById(id);
        if (point == null) {
            RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();
            point = pointDao.queryForId(id);
        }
        return point;
    }

    @Nullable static public RoutePoint getRoutePointByOriginalId(int id) {
        RoutePoint point;
        try {
            RuntimeExceptionDao<RoutePoint, Integer> pointDao = DatabaseHelper.getRoutePointDao();
            QueryBuilder<RoutePoint, Integer> qb = pointDao.queryBuilder();
            // Returns the first route point with this original id, or null when none exists or the
            // query fails.
            qb.where().eq("originalId", id);
            point = qb.queryForFirst();

        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            point = null;
        }

        return point;
    }

    /**
     * Gets a poi by its original id
     *
     * @param id The original id of the poi
     * @return The poi
     */
    @Nullable public Point getPoiByOriginalId(int id) {
        Point point;
        try {
            RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();
            QueryBuilder<Point, Integer> qb = pointDao.queryBuilder();
            // The second clause passes the cached Route objects as IN values for the foreign
            // id_route column, so only POIs of loaded routes match; and(2) joins both clauses.
            final Where<Point, Integer> where = qb.where();
            where.eq("originalId", id);
            where.in("id_route", getRoutes());
            where.and(2);
            point = qb.queryForFirst();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            point = null;
        }
        return point;
    }

    public static void printAllRoutes() {
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        for (Route r : routeDao.queryForAll()) {
            Log.i(TAG, "—— " + r.toString());
        }
    }

    /**
     * Offline mode is forced when the caller asks for it or Localization has nothing loaded.
     * Offline calls bypass the flag; online calls proceed only if they switch the flag from false
     * to true, otherwise a completed null task is returned. For example, with empty Localization
     * and offlineOnly false, an offline load runs first and its success starts an online one.
     */
    public Task<Object> getAppTranslations(boolean offlineOnly) {
        boolean offline = offlineOnly || Localization.isEmpty();
        // Final copy of the mode, needed inside the anonymous continuations.
        final boolean isOffline = offline;
        Task<Object> t;
        if (offline || requestingTranslations.compareAndSet(false, true)) {
            t = MySightApi2.getAppTranslations(offline)
                    .onSuccess(new Continuation<TranslationsJSON.TranslationsContainerJSON, Void>() {
                        @Nullable
                        @Override
                        public Void then(Task<TranslationsJSON.TranslationsContainerJSON> task) throws Exception {
                            // An empty result is turned into an error so the continueWith step
                            // logs and rethrows it.
                            if (task.getResult() == null) throw new RuntimeException("Translations returned nothing!");
                            task.getResult().translations.store("APP");
                            // If it was an offline call, get online too
                            if (isOffline) getAppTranslations(false);
                            return null;
                        }
                    })
                    .continueWith(new Continuation<Void, Object>() {
                        @Override
                        public Object then(Task<Void> task) throws Exception {
                            // Only the online path set the flag, so only it resets it. This
                            // happens before the error check, so a failed request does not block
                            // later ones.
                            if (!isOffline) requestingTranslations.set(false);
                            if (TaskUtils.hasErrors(TAG, "handleAppTranslations error", task)) {
                                throw task.getError();
                            }
                            return task.getResult();
                        }
                    });
        } else {
            Log.v(TAG, "Skipping app translations");
            t = Task.forResult(null);
        }

        return t;
    }

    /**
     * Online-only variant. The finally block resets the flag even when storing throws. Results are
     * stored only when TaskUtils.logTaskError reports no error for the fetch.
     */
    public Task<Void> getOnlineAppTranslations() {
        Task<Void> t;
        if (requestingTranslations.compareAndSet(false, true)) {
            t = MySightApi2.getAppTranslations(false)
                    .continueWith(new Continuation<TranslationsJSON.TranslationsContainerJSON, Void>() {
                        @Override
                        public Void then(Task<TranslationsJSON.TranslationsContainerJSON> task) throws Exception {
                            try {
                                if (!TaskUtils.logTaskError(task)) {
                                    task.getResult().translations.store("APP");
                                }
                            } finally {
                                requestingTranslations.set(false);
                            }
                            return null;
                        }
                    });
        } else {
            Log.v(TAG, "Skipping app translations");
            t = Task.forResult(null);
        }
        return t;
    }

    @Deprecated
    private boolean isDifferentFromCurrent(Route route) {
        Route r2 = getRoute(route.getId());
        // True when the route is not cached, its version differs from the cached one, or the
        // cached copy is marked NOT_DOWNLOADED.
        return r2 == null || r2.version != route.version || r2.downloadStatus == Route.DownloadStatus.NOT_DOWNLOADED;
    }

    /**
     * Public counterpart of clearCaches with the same effect. baseMultimediaUrl is kept.
     */
    public void clear() {
        routes = null;
        validRoutes = null;
        routePointMapping = null;
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getStopPointDao().clearObjectCache();
    }

    /**
     * Drops all three in-memory caches and the ORMLite object caches of the four point and route
     * DAOs, so the next reads rebuild objects from the database.
     */
    private void clearCaches() {
        routes = null;
        validRoutes = null;
        routePointMapping = null;
        DatabaseHelper.getRoutePointDao().clearObjectCache();
        DatabaseHelper.getRouteDao().clearObjectCache();
        DatabaseHelper.getPointRuntimeDao().clearObjectCache();
        DatabaseHelper.getStopPointDao().clearObjectCache();
    }

    /**
     * Only routes whose app section code is in codes are deleted; the others in the list stay in
     * the database.
     */
    void deleteRoutes(List<Route> routesToDelete, List<Route.AppSectionCode> codes) {
        for (Route route : routesToDelete) {
            if (codes.contains(route.getAppSectionCode())) {
                Log.d("INITIAL_FLOW", "Deleting " + route.getName());
                deleteRoute(route);
            }
        }
    }

    void deleteRoutes(List<Route> routesToDelete) {
        for (Route route : routesToDelete) deleteRoute(route);
    }

    /**
     * Order: stop points, route points, POIs, translations for the route's connection, cache
     * entry, then the route row. validRoutes and routePointMapping are left as they are;
     * processRoutesFromServer clears all caches after its deletions.
     */
    void deleteRoute(Route route) {
        RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        StopPoint.clearRoute(route);
        deleteRoutePoints(route);
        deletePOIs(route);
        Localization.deleteTranslationsForConnection(route.getTranslationConnection());
        if (routes != null) routes.remove(route.id_route);
        long beforeCount = routeDao.countOf();
        // The id is captured before the delete so the log line can report it.
        int id = route.id_route;
        routeDao.delete(route);
        Log.v(TAG, "Deleted route " + id + ". Table count before: " + beforeCount + " now: " + routeDao.countOf());
    }

    private static void deletePOIs(Route route) {
        // A null route is ignored. Every POI row with this route's id is removed, and an
        // SQLException is logged without being rethrown.
        if (route != null) {
            RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();
            try {
                DeleteBuilder<Point, Integer> deletePoints = pointDao.deleteBuilder();
                long beforeCount = pointDao.countOf();
                Where<Point, Integer> where = deletePoints.where();
                where.eq("id_route", route.getId());
                int i = deletePoints.delete();
                Log.v(TAG, "Deleted " + i + " pois. Table count before: " + beforeCount + " now: " + pointDao.countOf());
                Log.d("INITIAL_FLOW", "Deleted " + i + " points");
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    private static void deleteRoutePoints(Route route) {
        // Same pattern as deletePOIs, applied to the route_points table.
        if (route != null) {
            RuntimeExceptionDao<RoutePoint, Integer> routePointDao = DatabaseHelper.getRoutePointDao();
            try {
                DeleteBuilder<RoutePoint, Integer> deleteRPs = routePointDao.deleteBuilder();
                long beforeCount = routePointDao.countOf();
                Where<RoutePoint, Integer> where = deleteRPs.where();
                where.eq("id_route", route.getId());
                int i = deleteRPs.delete();
                Log.v(TAG, "Deleted " + i + " route points. Table count before: " + beforeCount + " now: " + routePointDao.countOf());
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    public static void finish() {
        // Releases the ORMLite helper held through OpenHelperManager, which closes it once its
        // usage count drops to zero.
        OpenHelperManager.releaseHelper();
    }

    public Task<Integer> checkMultimediaAsync() {
        // Runs on the Bolts background executor. The limitAutoDownloadTo field is read when the
        // task runs, not when it is scheduled.
        return Task.callInBackground(new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return checkMultimedia(limitAutoDownloadTo, null);
            }
        });
    }

    public int checkMultimedia() {
        return checkMultimedia(limitAutoDownloadTo, null);
    }

    public int checkMultimedia(EnumSet<Multimedia.Type> limitAutoDownloadTo) {
        return checkMultimedia(limitAutoDownloadTo, null);
    }


    /**
     * Builds the download list from the database when none is given. The return value is the
     * number of downloads: with 3 missing files, FileDownloader receives 3 downloads, Downloaded
     * is set to false and 3 is returned. With 0, Downloaded is set to true and nothing is started.
     */
    public int checkMultimedia(@Nullable EnumSet<Multimedia.Type> limitAutoDownloadTo, @Nullable Collection<FileDownloader.Download> downloads) {
        if (downloads == null) {
            downloads = getStuffToDownload(limitAutoDownloadTo);
        }
        Log.d("MULTIMEDIA", "Check multimedia download " + downloads.size() + " multimedias");
        int nfiles = downloads.size();

        Log.i(TAG, "Requesting " + nfiles + " files.");

        for (FileDownloader.Download download : downloads) {
            Log.v(TAG, String.valueOf(download.file));
        }

        if (nfiles == 0) {
            Metadata.getMetadata().put(DOWNLOADED, true);
        } else {
            FileDownloader.downloadFiles(downloads);
            Metadata.getMetadata().put(DOWNLOADED, false);
        }
        return nfiles;
    }

    public Collection<FileDownloader.Download> getStuffToDownload() {
        return getStuffToDownload(limitAutoDownloadTo);
    }

    public Collection<FileDownloader.Download> getStuffToDownload(@Nullable EnumSet<Multimedia.Type> limitAutoDownloadTo) {
        Collection<FileDownloader.Download> res;

        // With no routes loaded, nothing is scanned and an empty list is returned.
        if (getRoutes().isEmpty()) {
            res = new ArrayList<>();
        } else {
            final HashSet<FileDownloader.Download> downloads = new HashSet<>();
            res = downloads;
            final File destinationFolder = Utils.getFullPath("");
            assert destinationFolder != null;
            final String baseUrl = getAnyBaseMultimediaUrl();
            final Pattern pattern = getPattern(limitAutoDownloadTo);
            try {
                // UNION removes duplicate strings across all the multimedia, extra info and icon
                // columns before scanning.
                final String query = "SELECT multimedia FROM routes where multimedia is not NULL\n" +
                        "union \n" +
                        "Select multimedia from route_points where multimedia is not NULL\n" +
                        "union \n" +
                        "select multimedia from pois where multimedia is not NULL\n" +
                        "union \n" +
                        "select multimedia from events where multimedia is not NULL\n" +
                        "union \n" +
                        "select additionalInfoStr from pois where additionalInfoStr is not NULL\n" +
                        "union \n" +
                        "select additionalInfoStr from route_points where additionalInfoStr is not NULL\n" +
                        "union \n" +
                        "select DISTINCT icon_link from pois where icon_link is not NULL\n" +
                        "union \n" +
                        "select DISTINCT icon_link from route_points where icon_link is not NULL";

                final List<String[]> results = DatabaseHelper.getRouteDao().queryRaw(query).getResults();
                for (String[] result : results) {
                    // Uses find, so a single stored value can yield several names. For example,
                    // ["a.jpg","b.png"] yields a.jpg and then b.png, because the quotes end each
                    // candidate.
                    Matcher matcher = pattern.matcher(result[0]);
                    while (matcher.find()) {
                        processStrToDownload(downloads, destinationFolder, baseUrl, matcher.group(1));
                    }
                }

                // Audio files from translations are added only when the filter explicitly contains
                // AUDIO; a null filter skips this step.
                if (limitAutoDownloadTo != null && limitAutoDownloadTo.contains(Multimedia.Type.AUDIO)) {
                    List<String> mp3s = getAllMultimediaFilesForCurrentLang(pattern);
                    if (mp3s != null) {
                        for (String mp3 : mp3s) {
                            processStrToDownload(downloads, destinationFolder, baseUrl, mp3);
                        }
                    }
                }
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
            // Ensures the destination folder exists before the caller hands these downloads to
            // FileDownloader.
            destinationFolder.mkdirs();
        }
        return res;
    }

    public Collection<FileDownloader.Download> filenameListToDownloads(Collection<String> filenames) {
        HashSet<FileDownloader.Download> downloads = new HashSet<>(filenames.size());
        String baseUrl = getAnyBaseMultimediaUrl();
        // Targets the app's external files directory rather than Utils.getFullPath, unlike
        // getStuffToDownload.
        File destinationFolder = context.getExternalFilesDir(null);

        for (String url : filenames) {
            processStrToDownload(downloads, destinationFolder, baseUrl, url);
        }
        return downloads;
    }

    protected static Pattern getPattern(@Nullable EnumSet<Multimedia.Type> filter) {
        Pattern pattern;

        // A null or empty filter falls back to common image extensions. Otherwise each type's
        // toString becomes one alternative, so members that print as mp3 and mp4 give the
        // alternatives mp3 and mp4. Matching is case-insensitive in both cases.
        if (filter == null || filter.isEmpty()) {
            pattern = Pattern.compile("([^\"]+\\.(?:jpg|jpeg|gif|bmp|png))", Pattern.CASE_INSENSITIVE);
        } else {
            String exts = StringUtils.join(filter, "|");
            pattern = Pattern.compile("([^\"]+\\.(?:" + exts + "))", Pattern.CASE_INSENSITIVE);
        }
        return pattern;
    }

    public String getAnyBaseMultimediaUrl() {
        // A cached non-blank value is returned without touching the routes.
        if (StringUtils.isNotBlank(baseMultimediaUrl)) return baseMultimediaUrl;

        final Collection<Route> routes = getRoutes();
        Log.d("MULTIMEDIA_URL", "Routes size: " + routes.size());
        // With no routes, an empty string is returned and nothing is cached, so a later call will
        // try again.
        if (routes.isEmpty()) return "";

        final Iterator<Route> iterator = getRoutes().iterator();

        // Stops at the first route whose base URL is non-blank; if none has one, the field ends
        // with the last route's value, which may be blank or null.
        while (StringUtils.isBlank(baseMultimediaUrl) && iterator.hasNext()) {
            baseMultimediaUrl = iterator.next().getBaseMultimediaUrl();
        }
        if (StringUtils.isBlank(baseMultimediaUrl))
            Log.w(TAG, new RuntimeException("No BaseMultimediaURL found on routes!"));
        return baseMultimediaUrl;
    }

    protected static void processStrToDownload(HashSet<FileDownloader.Download> downloads, File destinationFolder, String baseUrl, String s) {
        // Spaces are encoded before both the URL and the local file name are derived, so both
        // contain %20.
        s = s.replace(" ", "%20");
        final String fileName;
        final String path;
        // Values starting with http, including https, are used as given and named after their last
        // URL segment. Other values are appended to baseUrl: for base B and "img/a b.png", the URL
        // is B plus "img/a%20b.png" and the file is that same relative name under
        // destinationFolder.
        if (s.startsWith("http")) {
            fileName = NetworkingUtils.getLastSegmentOfURL(s);
            path = s;
        } else {
            fileName = s;
            path = baseUrl + fileName;
        }

        // Skips names that UIL finds in the package, then files already present on disk.
        if (!UIL.existsOnPackage(fileName)) {
            File file = new File(destinationFolder, fileName);

            if (!file.exists()) {
                downloads.add(new FileDownloader.Download(path, file));
            }
        }
    }

    @Nullable
    public static List<String> getAllMultimediaFilesForCurrentLang(@Nullable Pattern pattern) {
        List<String> mp3s;
        try {
            RuntimeExceptionDao<LocalizationEntry, String> locEntDao = DatabaseHelper.getLocalizationEntryDao();
            QueryBuilder<LocalizationEntry, String> qb = locEntDao.queryBuilder();
            qb.selectRaw("translation");
            // With no current language, "%" matches every language.
            final String lang = StringUtils.defaultString(Localization.getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + lang);
            qb.where().like("translation", "%.mp3").and().like("lang", lang);
            final GenericRawResults<String[]> rawResults = locEntDao.queryRaw(qb.prepareStatementString());
            mp3s = new ArrayList<>();
            final List<String[]> results = rawResults.getResults();
            for (String[] result : results) {
                // Uses matches, so the pattern must cover the whole translation string, unlike the
                // find-based scan in getStuffToDownload. Null is returned on SQLException.
                if (pattern == null || pattern.matcher(result[0]).matches()) mp3s.add(result[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            mp3s = null;
        }
        return mp3s;
    }

    @Nullable
    public HashSet<String> getAllMp3ForCurrentLang(Route r) {
        HashSet<String> mp3s;

        long startTime = SystemClock.uptimeMillis();

        String connection = r.getTranslationConnection();
        try {
            long extTime = SystemClock.uptimeMillis();

            // Check local media files

            List<String> assets = FileUtils.assetsFileList(context.getResources(), null);
            // The asset list is not filtered by extension; only the external listing is limited to
            // mp3 files, matched case-insensitively.
            List<String> ext = FileUtils.extFileList(null, Pattern.compile(".*\\.mp3", Pattern.CASE_INSENSITIVE));

            Collection path = CFListUtils.merge(assets, ext);
            HashSet<String> pathSet = new HashSet<>(path);

            extTime = SystemClock.uptimeMillis() - extTime;

            // Filter the requested files

            long bdTime = SystemClock.uptimeMillis();

            RuntimeExceptionDao<LocalizationEntry, String> locEntDao = DatabaseHelper.getLocalizationEntryDao();

            QueryBuilder<LocalizationEntry, String> qb = locEntDao.queryBuilder();
            qb.selectRaw("translation");
            final String lang = StringUtils.defaultString(Localization.getCurrentLanguage(), "%");
            Log.v(TAG, "getAllMultimediaFilesForCurrentLang: " + lang);
            // Unlike getAllMultimediaFilesForCurrentLang, entries are also restricted to this
            // route's translation connection.
            qb.where().like("translation", "%.mp3").and().like("lang", lang).and().eq("connection", connection);

            String query = qb.prepareStatementString();
            final List<String[]> results = locEntDao.queryRaw(query).getResults();
            bdTime = SystemClock.uptimeMillis() - bdTime;

            long compTime = SystemClock.uptimeMillis();

            mp3s = new HashSet<>();
            for (String[] result : results) {
                // Comparison is by exact string, so a translation is excluded only if the listings
                // contain that same string.
                if (!pathSet.contains(result[0])) mp3s.add(result[0]);
            }

            compTime = SystemClock.uptimeMillis() - compTime;

            long totalTime = SystemClock.uptimeMillis() - startTime;

            Log.d(TAG, "getAllMp3ForCurrentLang - Total: %s ms ; Gathering Existing: %s ms ; BD: %s ms ; Comparison: %s ms", totalTime, extTime, bdTime, compTime);
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            mp3s = null;
        }
        return mp3s;
    }

    /**
     * Collects icon links from both POI tables and queues each URL whose last path segment is
     * neither in files nor already a file in destinationFolder.
     */
    private static void addPointLinkIcons(Collection<FileDownloader.Download> downloads, File destinationFolder, HashSet<String> files) {
        final String query = "select DISTINCT icon_link from pois where icon_link is not NULL\n" +
                "union\n" +
                "select DISTINCT icon_link from route_points where icon_link is not NULL";

        final RuntimeExceptionDao<Point, Integer> dao = DatabaseHelper.getPointRuntimeDao();
        final GenericRawResults<String[]> results = dao.queryRaw(query);
        // The column index is looked up by name rather than assumed to be zero.
        final Integer col = Arrays.asList(results.getColumnNames()).indexOf("icon_link");
        try {
            for (String[] result : results.getResults()) {
                final String url = result[col];
                final String name = url.substring(url.lastIndexOf("/") + 1);
                if (!files.contains(name)) {
                    // Links without an http prefix are logged and skipped, since no base URL is
                    // applied here.
                    if (!url.startsWith("http")) {
                        Log.w(TAG, new RuntimeException("Missing protocol! " + url));
                        continue;
                    }
                    File file = new File(destinationFolder, name);
                    if (!file.exists()) {
                        downloads.add(new FileDownloader.Download(url, file));
                    }
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Stop points are always cleared. When postponeInserts is false, old route points and POIs are
     * deleted first; otherwise existing rows stay and are overwritten by createOrUpdate.
     */
    private void updateWithRouteDescription(final Route route, RouteDescriptionJSON newDescription, boolean postponeInserts) {
        final RuntimeExceptionDao<RoutePoint, Integer> routePointDao = DatabaseHelper.getRoutePointDao();
        final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();

        StopPoint.clearRoute(route);

        if (!postponeInserts) {
            // Cleanup
            deleteRoutePoints(route);
            deletePOIs(route);
        }

        // Set it on the new details

        RoutePoint stop = null;
        int stopNumber = 0;
        final ArrayList<RoutePoint> routePoints = new ArrayList<>();
        // Each point gets its list index as order. Stops are numbered from 0; non-stop points
        // before the first stop are hidden, later ones get the latest stop as parent. For example,
        // [A, S1, B, S2, C] gives A hidden, S1 stop 0, B under S1, S2 stop 1 and C under S2.
        for (int i = 0; i < newDescription.routePoints.size(); i++) {
            final RoutePoint point = newDescription.routePoints.get(i);
            point.setOrder(i);
            point.setRoute(route);

            if (point.isStop()) {
                stop = point;
                point.stopNumber = stopNumber;
                stopNumber++;
            } else if (stop == null) {
                // Points before any stop are hidden
                point.setHidden(true);
            } else {
                point.parent_stop = stop;
            }
            point.fixIconLink(route.getBaseMultimediaUrl());
            routePoints.add(point);
        }

        // Writes all route points inside one ORMLite batch, saving each point's ratings right
        // after the point itself.
        routePointDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (RoutePoint rp : routePoints) {
                    routePointDao.createOrUpdate(rp);
                    rp.saveRoutePointRatings();
                }
                return null;
            }
        });

        final ArrayList<Point> pointsToSave = new ArrayList<>();
        for (final Point poi : newDescription.pois) {
            poi.fixIconLink(route.getBaseMultimediaUrl());
            poi.setRoute(route);
            // addPoi may return a different object, or null; only non-null return values are
            // saved.
            final Point p = route.addPoi(poi);
            if (p != null) pointsToSave.add(p);
        }
        final RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();

        pointDao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (Point poi : pointsToSave) {
                    pointDao.createOrUpdate(poi);
                    poi.savePointRatings();
                }
                return null;
            }
        });


        // The line, TEXT_DOWNLOADED status and base URL are set before the single update; refresh
        // then reloads the route from its row.
        route.setLine(newDescription.mapPoint);
        Log.d("MULTIMEDIA_URL", "Url received from server: " + newDescription.baseMultimediaUrl);
        route.setDownloadStatus(Route.DownloadStatus.TEXT_DOWNLOADED);
        route.setBaseMultimediaUrl(newDescription.baseMultimediaUrl);
        routeDao.update(route);
        routeDao.refresh(route);

        // Only invisible_sequence routes are split. A failure is logged so the translations below
        // are still stored.
        if (route.getType() == Route.RouteType.invisible_sequence) {
            try {
                route.splitLine(routePointDao);
            } catch (Exception e) {
                Log.e(TAG, "Exception on splitLine", e);
            }
        }

        Log.d("TRANSLATIONS2", "Begin write");
        // Translations are written last, under the route's translation connection.
        Localization.storeTranslations(newDescription.translations, route.getTranslationConnection());
        Log.d("TRANSLATIONS2", "End write");
    }

    private static boolean arePoisAssociatedByRadius(Route route) {
        return CAN_ASSOCIATE_POIS_TO_STOPS_USING_RADIUS && route.isPoisByRadius();
    }

    public File getBasePath() {
        // A missing path is logged with a stack trace, but null is still returned.
        if (basePath == null) {
            Log.e(TAG, "Roadbook path NOT set!", new IllegalStateException());
        }
        return basePath;
    }

    public void setBasePath(File basePath) {
        this.basePath = basePath;
    }

    /**
     * Downloads the multimedia files of this route and stores them under the path.
     *
     * @param route The route to download files from
     */
    public void downloadRouteMultimedia(Route route) {
        downloadRouteMultimedia(route, limitAutoDownloadTo);
    }

    /**
     * Downloads the multimedia files of this route with the given media type limitations, and stores them under the path.
     *
     * @param route          The route to download files from
     * @param typeFilterWhat The limitations on the media types to download
     */
    public static void downloadRouteMultimedia(Route route, EnumSet<Multimedia.Type> typeFilterWhat) {
        // File names come from the route itself, filtered by type. An empty destination folder
        // resolves to the root returned by Utils.getFullPath.
        Set<String> pictures = gatherFileReferences(route, typeFilterWhat);
        String baseMultimediaUrl = route.getBaseMultimediaUrl();
        String destinationFolder = "";

        downloadFiles(pictures, baseMultimediaUrl, destinationFolder);
    }

    /**
     * Gathers the references to the files related to this route and the given type limitations.
     *
     * @param route          The info to gather the references from
     * @param typeFilterWhat The limits to downloading the files
     * @return The set of file names
     */
    private static Set<String> gatherFileReferences(Route route, EnumSet<Multimedia.Type> typeFilterWhat) {
        Set<String> pictures;
        Log.v(TAG, "gatherFileReferences downloadRouteMultimedia " + route.getId());

        pictures = new HashSet<>();

        // A null filter passes a null pattern straight to getAllMultimediaReferences.
        Pattern pattern = typeFilterWhat == null ? null : Multimedia.getPatternForTypes(typeFilterWhat);
        long startTime = System.currentTimeMillis();
        pictures.addAll(route.getAllMultimediaReferences(pattern));
        long duration = System.currentTimeMillis() - startTime;
        Log.d(TAG, "gatherFileReferences downloadRouteMultimedia " + route.getId() + " getAllMultimediaReferences " + typeFilterWhat + " time " + duration + "ms");

        return pictures;
    }

    /**
     * Downloads the files given the baseMultimediaUrl, and stores them under destinationFolder.
     * Will not download the files that already exist.
     */
    private static void downloadFiles(Set<String> pictures, String baseMultimediaUrl, String destinationFolder) {
        File destFolder = Utils.getFullPath(destinationFolder);
        destFolder.mkdirs();

        List<FileDownloader.Download> toDownload = new ArrayList<>();

        for (String i : pictures) {
            // Null entries and names without a dot are skipped.
            if (i == null || !i.contains(".")) continue;

            String filename = i.replace(" ", "%20");
            // The URL uses the space-encoded name, while the local file uses Utils.machinify of
            // the raw name.
            String machinify = Utils.machinify(i);

            File f = new File(destFolder, machinify);
            // File.length is 0 both for a missing file and for an empty one, so both are
            // downloaded again.
            if (f.length() == 0) {
                toDownload.add(new FileDownloader.Download(baseMultimediaUrl + filename, f));
            }
        }

        int nfiles = toDownload.size();
        Log.i(TAG, "Requested " + nfiles + " files.");

        if (nfiles != 0) {
            FileDownloader.downloadFiles(toDownload);
        }
    }

    /**
     * Returns the local id of the first route point with this server id, or null when none exists
     * or the query fails.
     */
    @Nullable public static Integer convertPointServerIDToID(int serverID) {
        String[] res;
        try {
            final QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            qb.selectColumns("id");
            qb.where().eq("originalId", serverID);

            res = qb.queryRawFirst();
            if (res != null && res.length > 0) {
                return Integer.parseInt(res[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }

        return null;
    }

    /**
     * Returns the order of the point from the id returned by the server
     *
     * @param serverID original id of the point (from server side)
     * @return The order of the route point or null if it don't exist in local database.
     */
    @Nullable public static Integer convertPointServerIDToOrder(String serverID) {
        String[] res;
        try {
            final QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            qb.selectColumns("order");
            // Same lookup as convertPointServerIDToID, but reads the order column and takes the
            // server id as a string.
            qb.where().eq("originalId", serverID);

            res = qb.queryRawFirst();
            if (res != null && res.length > 0) {
                return Integer.parseInt(res[0]);
            }
        } catch (SQLException e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    @Nullable public Route[] getRoutesForPoint(RoutePoint routePoint) {
        // Built once from a group_concat of route ids per originalId. Each array is sized to all
        // routes listing the point but filled only with valid ones from index 0, so "3,7,9" with
        // route 7 not valid gives [r3, r9, null]; callers must skip null entries.
        if (routePointMapping == null) {
            RuntimeExceptionDao<RoutePoint, Integer> rpdao = DatabaseHelper.getRoutePointDao();
            try {

                final QueryBuilder<RoutePoint, Integer> qb = rpdao.queryBuilder();
                qb.selectRaw("originalId", "group_concat(id_route, \",\") as routes");
                qb.groupBy("originalId");

                final String s = qb.prepareStatementString();
                final GenericRawResults<String[]> strings = rpdao.queryRaw(s);

                routePointMapping = new SparseArray<>();

                final SparseArray<Route> validRoutesMap = new SparseArray<>();
                for (Route route : getValidRoutes()) {
                    validRoutesMap.put(route.getId(), route);
                }

                for (String[] string : strings) {
                    final String[] split = string[1].split(",");
                    final Route[] routes = new Route[split.length];
                    int i2 = 0;
                    for (int i1 = 0, splitLength = split.length; i1 < splitLength; i1++) {
                        int s1 = Integer.parseInt(split[i1]);
                        if (validRoutesMap.indexOfKey(s1) >= 0) {
                            routes[i2++] = validRoutesMap.get(s1);
                        }
                    }
                    routePointMapping.put(Integer.valueOf(string[0]), routes);
                }

            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
                // SQL failures are fatal here, unlike most queries in this class.
                throw new RuntimeException(e);
            }
        }
        // Returns null for an originalId that has no route points.
        return routePointMapping.get(routePoint.getOriginalId());
    }

    public static long pointCount() {
        // Sum of route point rows and POI rows in a single scalar query.
        return DatabaseHelper.getRoutePointDao().queryRawValue("SELECT " +
                "(SELECT COUNT(*) FROM route_points) " +
                "+ (select count(*) from pois)");
    }

    /**
     * The listing is processed on the background executor because that step writes to the
     * database. Route descriptions are then fetched, and TaskUtils' continuation handles errors
     * from any stage. When force is true, routes already stored are fetched again.
     */
    public Task<Void> syncRoutes(@Nullable final ArrayList<Integer> routeTypeIds, final ArrayList<Integer> poiTypeIds, final Location location, final List<Route.AppSectionCode> codes, final boolean force) {
        return MySightApi2.getRouteListing(routeTypeIds)
                .onSuccess(new Continuation<RouteListingJSON, List<Route>>() {
                    @Override
                    public List<Route> then(Task<RouteListingJSON> task) throws Exception {
                        return processRouteListing(task.getResult(), codes, force);
                    }
                }, Task.BACKGROUND_EXECUTOR)
                .onSuccessTask(new Continuation<List<Route>, Task<Void>>() {
                    @Override
                    public Task<Void> then(Task<List<Route>> listTask) throws Exception {
                        Log.d("INITIAL_FLOW", "Download route list");
                        return getRouteDescription(listTask.getResult(), routeTypeIds, poiTypeIds, location, codes);
                    }
                })
                .continueWith(TaskUtils.getPassThruLogErrorContinuation())
                ;
    }

    private Task<Void> getRouteDescription(List<Route> result, @Nullable ArrayList<Integer> routeTypeIds, final ArrayList<Integer> poiTypeIds, final Location location, List<Route.AppSectionCode> appSectionCodes) {
        Log.d("INITIAL_FLOW", "Going to download " + result.size() + " routes");
        final List<Task<Void>> tasks = new ArrayList<>();
        for (Route route : result) {
            Log.d("INITIAL_FLOW", "Route type: " + route.getAppSectionCode().name());
            // Only routes in the requested app sections are fetched; their tasks run concurrently
            // and are joined by whenAll.
            if (appSectionCodes.contains(route.getAppSectionCode())) {
                tasks.add(fetchRouteDescriptionTask(route, routeTypeIds, poiTypeIds, location));
            }
        }
        return Task.whenAll(tasks).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                Log.d("INITIAL_FLOW", "Updating routes in memory");
                // Setting routes to null makes getRoutes read the table again, including the newly
                // written descriptions.
                routes = null;
                getRoutes();
                return null;
            }
        });
    }

    /**
     * Returns the new routes plus stored routes that are not downloaded. For example, with new [A]
     * and existing [B downloaded, C not], the result is [A, C], or [A, B, C] when force is true.
     */
    private List<Route> processRouteListing(RouteListingJSON result, final List<Route.AppSectionCode> appSectionCodes, boolean force) {
        // Get incoming route list
        final ArrayList<Route> newRouteList = result.getRoutes();
        Log.d("INITIAL_FLOW", "Routes received " + newRouteList.size() + " routes");

        List<Route> newRouteList2 = ListUtils.select(newRouteList, new Predicate<Route>() {
            @Override
            public boolean evaluate(Route route2) {
                // Drops incoming routes whose app section was not requested.
                return appSectionCodes.contains(route2.getAppSectionCode());
            }
        });

        Log.d("INITIAL_FLOW", "Going to process " + newRouteList2.size() + " routes");

        // Check modified/new routes by comparing with local list.
        final CFListUtils.ListComparator<Route> routeListComparator = processRoutesFromServer(newRouteList2, appSectionCodes);

        // Store the translations of the listing

        result.getTranslations().store();
        // The calendar version from the listing is handed to CalendarManager, which route validity
        // checks use.
        CalendarManager.update(result.getCalendarVersion());

        Log.d(TAG, routeListComparator.toString());

        // Add the NEW routes and those without media downloaded.

        final List<Route> toDownloadList = routeListComparator.newObjects;

        for (Route r : routeListComparator.sameObjects) {
            if (!r.isDownloaded() || force) toDownloadList.add(r);
        }

        return toDownloadList;
    }

    private CFListUtils.ListComparator<Route> processRoutesFromServer(Collection<Route> newRouteList, List<Route.AppSectionCode> appSectionCodes) {
        final RuntimeExceptionDao<Route, Integer> routeDao = DatabaseHelper.getRouteDao();
        // Compares a fresh database read with the incoming list. deleteRoutes removes only routes
        // whose section is among the requested codes, so stored routes of other sections are kept.
        final CFListUtils.ListComparator<Route> routeListComparator1 = CFListUtils.ListComparator.compute2(getRoutesList(), newRouteList);
        final List<Route> toDelete = routeListComparator1.oldObjects;
        deleteRoutes(toDelete, appSectionCodes);

        Log.d("INITIAL_FLOW", "Novas rotas: " + routeListComparator1.newObjects.size());

        // New ones must be added
        for (Route r : routeListComparator1.newObjects) {
            // New routes start as NOT_DOWNLOADED with no media state, so the description fetch and
            // media checks treat them as fresh.
            r.setDownloadStatus(Route.DownloadStatus.NOT_DOWNLOADED);
            r.setMediaDownloaded(null);

            // If hackBoostType is set, use it as the type
            if (r.hackBoostType != null && !r.hackBoostType.isEmpty()) {
                r.type = r.hackBoostType;
                r.hackBoostType = null;
                r.rType = null;
            }
        }
        DatabaseHelper.storeCollectionOnDao(routeListComparator1.newObjects, routeDao);

        // Clears all caches after deletions and inserts so later reads reflect the new table
        // contents.
        clearCaches();

        return routeListComparator1;
    }

    private Task<Void> fetchRouteDescriptionTask(final Route route, @Nullable ArrayList<Integer> routeTypeIds, final ArrayList<Integer> poiTypeIds, final Location location) {

        // Requests the description by id_route with the same type filters and location passed to
        // syncRoutes.
        final Task<RouteDescriptionJSON> t = MySightApi2.getRouteDescription(route.id_route, routeTypeIds, poiTypeIds, location);

        return t.onSuccess(new Continuation<RouteDescriptionJSON, Void>() {
            @Override
            public Void then(Task<RouteDescriptionJSON> task) throws Exception {
                RouteDescriptionJSON r = task.getResult();
                Log.d("INITIAL_FLOW", "Downloaded route: %s with: %s points and %s routePoints", route.getName(), r.pois.size(), r.routePoints.size());
                // postponeInserts is false, so old points and POIs are deleted before the new ones
                // are written.
                updateWithRouteDescription(route, r, false);
                return null;
            }
        }).continueWith(TaskUtils.getLogErrorContinuation(TAG, "Error requesting route " + route));
    }

    public void setBaseMultimediaUrlIfNull(String baseUrl) {
        // Sets the URL only when the field is null, not when it is blank, although
        // getAnyBaseMultimediaUrl treats blank as unset.
        if (this.baseMultimediaUrl == null) this.baseMultimediaUrl = baseUrl;
    }

}
