/*
 * Manages the route SQLite database through the ORMLite-based BaseDatabase. It keeps a lazily
 * created shared helper, lists the entity classes, upgrades old schemas and hands out typed
 * runtime DAOs that the entity classes use for their queries. An upgrade either rebuilds
 * everything or runs the per-version steps in ascending order, so an old install passes through
 * every later step in one onUpgrade call. Static helpers also place a bundled pre-populated copy
 * and build the device-specific file name.
 */
package pt.beware.RouteCore;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.BaseDatabase;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.LocalizationEntry;

public class DatabaseHelper extends BaseDatabase<DatabaseHelper> {

    public static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";
    public static final String DATABASE_NAME = "routeCore.db";

    private static final String TAG = CodeUtils.getTag(DatabaseHelper.class);
    private static final int DATABASE_VERSION = 69;
    private static final int POPULATED_DATABASE_VERSION = 3;

    /**
     * Creates the shared helper in the inherited sInstance field on the first call; later calls
     * return that same object.
     */
    public static DatabaseHelper getHelper() {
        if (sInstance == null) {
            sInstance = new DatabaseHelper();
        }
        return (DatabaseHelper) sInstance;
    }

    public DatabaseHelper() {
        super(CFApp.getContext(), DATABASE_NAME, DATABASE_VERSION);
    }

    /**
     * Entity classes handed to BaseDatabase; the nested Point.RatingPoints is listed like a
     * top-level entity.
     */
    @Override
    protected ArrayList<Class<? extends BaseDaoEnabled>> getClassList() {
        //noinspection unchecked
        return CFListUtils.list(Route.class, RoutePoint.class, Point.class, NearByPoint.class, Event.class,
                                  Point.RatingPoints.class, LocalizationEntry.class, Season.class, CustomDay.class, Metadata.class
            , StopPoint.class);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading DB from v" + oldVersion + " to v" + newVersion);

        // A downgrade, any old version below 62, or exactly 65 wipes and rebuilds the whole
        // database instead of migrating it, and the return keeps the step blocks below from
        // running. For example, an upgrade from 66 to 69 passes this check and then runs the
        // below-68 and below-69 steps.
        if (oldVersion > newVersion || oldVersion < 56 || oldVersion < 62 || oldVersion == 65) {
            recreateDatabase();
            return;
        }

        // updates

        if (oldVersion < 57) {
            getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN distance DOUBLE PRECISION;");
            getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN distance DOUBLE PRECISION;");
        }

        if (oldVersion < 59) {
            getRouteDao().executeRaw("ALTER TABLE `pois` ADD COLUMN additionalInfoStr VARCHAR;");
            getRouteDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN additionalInfoStr VARCHAR;");
        }

        // Creates the stop point table rather than altering columns; a failure is only logged, and
        // the later steps still run.
        if (oldVersion < 60) {
            try {
                TableUtils.createTable(connectionSource, StopPoint.class);
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        // Each table gets its own try block, so an error on pois is logged and does not stop the
        // route_points change or the later steps.
        if (oldVersion < 61) {
            try {
                getPointRuntimeDao().executeRaw("ALTER TABLE `pois` ADD COLUMN isFixed SMALLINT;");
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }

            try {
                getRoutePointDao().executeRaw("ALTER TABLE `route_points` ADD COLUMN isFixed SMALLINT;");
            } catch (Exception e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        // Rebuilds the route, route point, point, event and nearby tables as a whole. From 66 or
        // 67 the below-69 step then rebuilds Route a second time.
        if (oldVersion < 68) {
            try {
                recreateTables(connectionSource, Route.class, RoutePoint.class, Point.class, Event.class, NearByPoint.class);
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }

        // From 68, only this step runs, and it rebuilds just the Route table.
        if (oldVersion < 69) {
            try {
                recreateTables(connectionSource, Route.class);
            } catch (SQLException e) {
                Log.e(TAG, "" + e.getMessage(), e);
            }
        }
    }

    /**
     * Typed wrappers over the inherited getRTDao. RuntimeExceptionDao throws unchecked exceptions
     * instead of SQLException, so callers such as Metadata need no try blocks.
     */
    public static RuntimeExceptionDao<Route, Integer> getRouteDao() {
        return getRTDao(Route.class);
    }

    public static RuntimeExceptionDao<RoutePoint, Integer> getRoutePointDao() {
        return getRTDao(RoutePoint.class);
    }

    public static RuntimeExceptionDao<Point, Integer> getPointRuntimeDao() {
        return getRTDao(Point.class);
    }

    public static RuntimeExceptionDao<StopPoint, Integer> getStopPointDao() {
        return getRTDao(StopPoint.class);
    }

    public static RuntimeExceptionDao<Metadata, Integer> getMetadataDao() {
        return getRTDao(Metadata.class);
    }

    public static RuntimeExceptionDao<CustomDay, Integer> getCustomDayDao() {
        return getRTDao(CustomDay.class);
    }

    public static RuntimeExceptionDao<Season, Integer> getSeasonDao() {
        return getRTDao(Season.class);
    }

    public static RuntimeExceptionDao<LocalizationEntry, String> getLocalizationEntryDao() {
        return getRTDao(LocalizationEntry.class);
    }

    public static RuntimeExceptionDao<Point.RatingPoints, Long> getRatingsDao() {
        return getRTDao(Point.RatingPoints.class);
    }

    public static RuntimeExceptionDao<NearByPoint, Integer> getNearbyPointsDao() {
        return getRTDao(NearByPoint.class);
    }

    public static RuntimeExceptionDao<Event, Integer> getEventsDao() {
        return getRTDao(Event.class);
    }

    /**
     * Passes the bundled-copy version, which is kept apart from DATABASE_VERSION used for schema
     * upgrades, and returns whatever int the base method reports.
     */
    public static int placePrePopulatedDatabase(@NonNull String namePrefix, boolean fileIsObfuscated) {
        return BaseDatabase.placePrePopulatedDatabase(namePrefix, POPULATED_DATABASE_VERSION, fileIsObfuscated);
    }

    /**
     * A null or empty prefix gives plain routeCore.db; a prefix dev_ gives dev_routeCore.db.
     */
    @NonNull
    public static String getDbName(@Nullable String deviceDatabaseNamePrefix) {
        return StringUtils.defaultIfEmpty(deviceDatabaseNamePrefix, "") + DATABASE_NAME;
    }

}
