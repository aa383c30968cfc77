/*
 * Extends the shared database helper with this app's tables and a schema version stored in
 * preferences under WDAA_DB_V. When onAppUpdate runs it compares that stored version with
 * CURRENT_DB_VERSION. A missing version rebuilds the whole database, an older one recreates only
 * the tables changed since that version, and the new version is saved only once those steps
 * succeed. getClassList adds the app tables to the parent's list, clearSomeTablesToChangeEntity
 * empties route and event data in one transaction, and static accessors return a runtime-exception
 * DAO for each table.
 */
package pt.beware.wdaa.services;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.DB.Register;

public class AppDatabaseHelper extends DatabaseHelper {

    private static final String TAG = CodeUtils.getTag(AppDatabaseHelper.class);

    /**
     * Existing installs get new table definitions only when this number is raised and a matching
     * "wdaa_db_v < N" step is added in onAppUpdate; without both, their stored version already
     * matches and nothing is recreated.
     */
    private static final int CURRENT_DB_VERSION = 30;
    private static final String WDAA_DB_V = "WDAA_DB_V";

    /**
     * Lazily creates the instance kept in the parent's static sInstance and returns it cast to
     * this type.
     */
    public static AppDatabaseHelper getHelper() {
        if (sInstance == null) {
            sInstance = new AppDatabaseHelper();
        }
        return (AppDatabaseHelper) sInstance;
    }

    /**
     * Read once, when the helper is constructed; -1 means no version was ever saved, which
     * onAppUpdate treats as a first install. The field is not refreshed after onAppUpdate stores
     * the new version.
     */
    private int wdaa_db_v = PreferencesManager.getParameter(null, WDAA_DB_V, -1);

    public AppDatabaseHelper() {
        // With a stored version of 27 this logs "Existing version: 27. New version: 30", while an
        // install already at 30 logs only the existing version.
        String format = String.format("Initializing the Database. Existing version: %s.%s", wdaa_db_v, wdaa_db_v != CURRENT_DB_VERSION ? " New version: " + CURRENT_DB_VERSION : "");
        Log.i(TAG, format);
    }

    @Override
    protected void onAppUpdate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.i(TAG, "onAppUpdate. Existing: " + wdaa_db_v + " New:" + CURRENT_DB_VERSION);

        // Nothing runs when the stored version is equal to or higher than the current one.
        if (wdaa_db_v < CURRENT_DB_VERSION) {
            // No saved version: the whole database is rebuilt through the parent's
            // recreateDatabase.
            if (wdaa_db_v == -1) {
                // first install
                recreateDatabase(connectionSource);

            } else if (wdaa_db_v < CURRENT_DB_VERSION) {

                try {

                    // Each step checks the version at which those tables last changed and runs on
                    // its own, so an old install also passes through every later step. For
                    // example, stored version 20 recreates the tables of the <22, <23, <27, <29
                    // and <30 steps and skips <12 and <18.
                    if (wdaa_db_v < 12) recreateTables(connectionSource,
                            Configuration.ContentLevels.class, Configuration.RatingTypes.class, Configuration.TripProfile.class, Configuration.HospitalityType.class,
                            Configuration.Experience.class, Configuration.ExperienceType.class,
                            Entity.Facility.class, Entity.Service.class, Entity.Contact.class, CMessage.class);

                    if (wdaa_db_v < 18) recreateTables(connectionSource, EntityLocation.class);

                    if (wdaa_db_v < 22) recreateTables(connectionSource, Entity.EntityRequest.class, Event.class);

                    if (wdaa_db_v < 23) recreateTables(connectionSource, Configuration.RequestType.class);

                    if (wdaa_db_v < 27) recreateTables(connectionSource, Entity.class);

                    if (wdaa_db_v < 29) recreateTables(connectionSource, Configuration.class);

                    if (wdaa_db_v < 30) recreateTables(connectionSource, LocationsB2C.class);

                } catch (SQLException e) {
                    // A failed recreate is logged and the version below is not saved, so the
                    // steps run again on the next start.
                    Log.e(TAG, "" + e.getMessage(), e);
                    return;
                }
            }

            // Reached after a first-install rebuild or after every recreate step succeeded, so
            // completed upgrades are not repeated on later starts.
            PreferencesManager.setParameter(null, WDAA_DB_V, CURRENT_DB_VERSION);
        }
    }

    @Override
    protected ArrayList<Class<? extends BaseDaoEnabled>> getClassList() {
        // These app classes are appended to the classes the parent already manages, giving one
        // combined list.
        return CFListUtils.add(super.getClassList(), Entity.class, Configuration.class,
                Configuration.ContentLevels.class, Configuration.TripProfile.class, Configuration.HospitalityType.class, Configuration.RatingTypes.class,
                Configuration.Experience.class, Configuration.ExperienceType.class, Configuration.RequestType.class,
                Entity.Contact.class, Entity.Facility.class, Entity.Service.class, Entity.EntityRequest.class, LocationsB2C.class, EntityLocation.class, CMessage.class, Register.class);
    }

    /**
     * Deletes all data from the tables used to store an entity in order to use another entity.
     */
    public void clearSomeTablesToChangeEntity() throws SQLException {
        final ConnectionSource cs = getConnectionSource();
        // All clears run in one transaction, so if any of them throws, the earlier ones are rolled
        // back and the SQLException reaches the caller.
        TransactionManager.callInTransaction(cs, new Callable<Object>() {
            @Nullable
            @Override
            public Object call() throws Exception {
                // Routes, points, their links, events, nearby points, point ratings and the
                // configuration are emptied, while Entity and the other app tables keep their
                // rows.
                TableUtils.clearTable(cs, Route.class);
                TableUtils.clearTable(cs, Point.class);
                TableUtils.clearTable(cs, RoutePoint.class);
                TableUtils.clearTable(cs, Event.class);
                TableUtils.clearTable(cs, pt.beware.RouteCore.NearByPoint.class);
                TableUtils.clearTable(cs, Point.RatingPoints.class);
                TableUtils.clearTable(cs, Configuration.class);
                Log.d(TAG, "Data deleted");
                return null;
            }
        });
    }

    /**
     * Each accessor returns the parent's DAO for one table keyed by Integer; as a
     * RuntimeExceptionDao it reports database errors as unchecked exceptions instead of
     * SQLException.
     */
    public static RuntimeExceptionDao<Entity, Integer> getEntityDao() { return getRTDao(Entity.class);}
    public static RuntimeExceptionDao<Configuration, Integer> getConfigurationDao() { return getRTDao(Configuration.class);}
    public static RuntimeExceptionDao<Entity.Contact, Integer> getContactDao() { return getRTDao(Entity.Contact.class);}
    public static RuntimeExceptionDao<Entity.Facility, Integer> getFacilityDao() { return getRTDao(Entity.Facility.class);}
    public static RuntimeExceptionDao<Configuration.ContentLevels, Integer> getContentLevelsDao() { return getRTDao(Configuration.ContentLevels.class);}
    public static RuntimeExceptionDao<Configuration.TripProfile, Integer> getTripProfileDao() { return getRTDao(Configuration.TripProfile.class);}
    public static RuntimeExceptionDao<Configuration.HospitalityType, Integer> getHospitalityTypesDao() { return getRTDao(Configuration.HospitalityType.class);}
    public static RuntimeExceptionDao<Configuration.Experience, Integer> getExperiencesDao() { return getRTDao(Configuration.Experience.class);}
    public static RuntimeExceptionDao<Configuration.ExperienceType, Integer> getExperiencesTypesDao() { return getRTDao(Configuration.ExperienceType.class);}
    public static RuntimeExceptionDao<Entity.EntityRequest, Integer> getEntityRequestsDao() { return getRTDao(Entity.EntityRequest.class);}
    public static RuntimeExceptionDao<Configuration.RequestType, Integer> getRequestTypesDao() { return getRTDao(Configuration.RequestType.class);}
    public static RuntimeExceptionDao<Configuration.RatingTypes, Integer> getRatingsTypesDao() { return getRTDao(Configuration.RatingTypes.class);}
    public static RuntimeExceptionDao<Entity.Service, Integer> getServicesDao() { return getRTDao(Entity.Service.class);}
    public static RuntimeExceptionDao<LocationsB2C, Integer> getLocationsB2CDao() { return getRTDao(LocationsB2C.class);}
    public static RuntimeExceptionDao<EntityLocation, Integer> getLocationsB2CEntitiesDao() { return getRTDao(EntityLocation.class);}
    public static RuntimeExceptionDao<Register, Integer> getRegistersDao() { return getRTDao(Register.class);}
    public static RuntimeExceptionDao<CMessage, Integer> getCMessageDao() { return getRTDao(CMessage.class);}

}
