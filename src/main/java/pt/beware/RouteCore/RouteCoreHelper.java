package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.BewareApi;

/**
 * Sets RouteCore up for an app, and gives the app's views of the stored routes.
 */
public final class RouteCoreHelper {
    private static final String TAG = CodeUtils.getTag(RouteCoreHelper.class);

    /**
     * Translation keys of the "update the contents?" question. Apps may set their own keys.
     */
    public static String SHOULD_UPDATE = TranslationKeys.SHOULD_UPDATE;
    public static String YES = TranslationKeys.YES;
    public static String NO = TranslationKeys.NO;

    private static final Comparator<Route> ORDER_COMPARATOR = new Comparator<Route>() {
        @Override
        public int compare(Route lhs, Route rhs) {
            return lhs.getOrder() - rhs.getOrder();
        }
    };

    private RouteCoreHelper() {
    }

    /**
     * What RouteCore is set up with.
     */
    public static class RouteCoreConfigurationOptions {
        /** The database helper; it must declare its own static getHelper(). */
        public Class<? extends DatabaseHelper> helperClass;
        /** The multimedia types that are downloaded without being asked for. */
        public EnumSet<Multimedia.Type> typesToAutoDownload;
        public BewareApi.ServerType server;
        public int appId;
        public String customerId;
    }

    /**
     * State of the database after {@link #setupWithPrePopulatedDB}.
     */
    public enum DbState {
        /** The bundled database was placed now. */
        PRE_POPULATED,
        /** The installed database is as recent as the bundled one, and was kept. */
        UP_TO_DATE,
        /** The bundled database could not be placed; the installed or a new empty one is used. */
        NOT_PLACED,
        /** A clean sync was asked for: the bundled database was not used. */
        CLEAN_SYNC
    }

    /**
     * Creates the database helper, points the API at the server with the app's identity, and
     * starts RouteCore on the database.
     */
    public static void Configure(RouteCoreConfigurationOptions options) {
        createHelper(options);
        startCore(options);
    }

    /**
     * Like {@link #Configure}, but first puts the database bundled in the assets (prefix +
     * {@link DatabaseHelper#DATABASE_NAME}) in place, when it is newer than the installed one. With
     * cleanSync the bundled database is left out, and the data comes from the server only.
     */
    public static DbState setupWithPrePopulatedDB(String prefix, boolean cleanSync, RouteCoreConfigurationOptions options) {
        createHelper(options);

        final DbState state;
        if (cleanSync) {
            state = DbState.CLEAN_SYNC;
        } else {
            // The database must be placed before the helper opens it, which starting RouteCore does.
            final int placed = DatabaseHelper.placePrePopulatedDatabase(prefix, false);
            state = placed > 0 ? DbState.PRE_POPULATED : placed == 0 ? DbState.UP_TO_DATE : DbState.NOT_PLACED;
        }
        Log.i(TAG, "Database: " + state);

        startCore(options);
        return state;
    }

    private static void createHelper(RouteCoreConfigurationOptions options) {
        RouteCore.setHelperClass(options.helperClass);
        RouteCore.getHelperOrFail();
    }

    private static void startCore(RouteCoreConfigurationOptions options) {
        MySightApi2.Get().setup(options.server, options.customerId, options.appId);
        RouteCore.init(CFApp.getContext()).limitAutoDownloadTo = options.typesToAutoDownload;
    }

    /**
     * The collections: routes of the COLLECTIONS and COLLECTIONS_PLACES sections that have the
     * current language and run today.
     */
    public static ArrayList<Route> getRegularRoutes() {
        return getValidRoutesOfSections(EnumSet.of(Route.AppSectionCode.COLLECTIONS, Route.AppSectionCode.COLLECTIONS_PLACES));
    }

    /**
     * {@link #getRegularRoutes()} in the routes' order.
     */
    public static List<Route> getRegularRoutesSorted() {
        final ArrayList<Route> routes = getRegularRoutes();
        Collections.sort(routes, ORDER_COMPARATOR);
        return routes;
    }

    /**
     * Routes of the LOCAL_EXPERT section that have the current language and run today, in the
     * routes' order.
     */
    public static List<Route> getLocalExpertRoutes() {
        final ArrayList<Route> routes = getValidRoutesOfSections(EnumSet.of(Route.AppSectionCode.LOCAL_EXPERT));
        Collections.sort(routes, ORDER_COMPARATOR);
        return routes;
    }

    private static ArrayList<Route> getValidRoutesOfSections(EnumSet<Route.AppSectionCode> sections) {
        final ArrayList<Route> routes = new ArrayList<>();
        for (Route route : RouteCore.getValidRoutesForLanguage()) {
            if (sections.contains(route.getAppSectionCode())) routes.add(route);
        }
        return routes;
    }

    /**
     * The stops of the routes valid today, one per original stop (the same stop is stored once
     * for every route it is on), each with its routes and its distance to the location, closest
     * first. Stops on no valid route are left out.
     */
    public static List<OriginalStop> getClosestStops(Location location) {
        final List<OriginalStop> stops = new ArrayList<>();
        final List<RoutePoint> routePoints;
        try {
            final QueryBuilder<RoutePoint, Integer> qb = DatabaseHelper.getRoutePointDao().queryBuilder();
            qb.where().eq("point_type", Point.PointType.Stop.toString()).and().isNotNull(Point.FIELD_NAME_SERVERID);
            qb.groupBy(Point.FIELD_NAME_SERVERID);
            routePoints = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            return stops;
        }

        final RouteCore core = RouteCore.getCore();
        for (RoutePoint routePoint : routePoints) {
            final Route[] routes = core.getRoutesForPoint(routePoint);
            final OriginalStop stop = new OriginalStop(routePoint, location);
            if (routes != null) {
                for (Route route : routes) {
                    if (route != null) stop.routes.add(route);
                }
            }
            if (!stop.routes.isEmpty()) stops.add(stop);
        }
        Collections.sort(stops);
        return stops;
    }

    /**
     * A physical stop, shared by every route that goes through it.
     */
    public static class OriginalStop implements Comparable<OriginalStop> {
        private final RoutePoint stop;
        private final ArrayList<Route> routes = new ArrayList<>();
        /** Metres to the location it was found from. */
        public final float distance;

        OriginalStop(RoutePoint stop, Location location) {
            this.stop = stop;
            this.distance = stop.distanceTo(location);
        }

        public String getName() {
            return stop.getName();
        }

        public double getLatitude() {
            return stop.getLat();
        }

        public double getLongitude() {
            return stop.getLng();
        }

        public ArrayList<Route> getRoutes() {
            return routes;
        }

        @Override
        public int compareTo(@NonNull OriginalStop another) {
            return Float.compare(distance, another.distance);
        }

        @Override
        public String toString() {
            return getName() + " (" + (int) distance + " m, " + routes.size() + " routes)";
        }
    }
}
