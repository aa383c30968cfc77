package com.renleren.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.android.AndroidDatabaseConnection;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.Callable;

import bolts.Task;

/**
 * OrmLite helper base. One helper serves the whole process: the subclass creates it in its static
 * getHelper() and stores it in sInstance, and the static methods here work on that instance.
 * <p>
 * onCreate creates a table for every class of getClassList(). The first time an instance opens
 * its database, onAppUpdate lets the subclass run its own version checks.
 */
public abstract class BaseDatabase<T extends BaseDatabase<T>> extends OrmLiteSqliteOpenHelper {

    private static final String TAG = CodeUtils.getTag(BaseDatabase.class);

    private static final String PREFERENCES_NAME = "BaseDatabase";
    private static final String INSTALLED_DB_VERSION = "INSTALLED_DB_VERSION";

    /**
     * The registered helper, set by the subclass. Null until then.
     */
    protected static BaseDatabase<?> sInstance;

    private boolean appUpdateChecked;

    public BaseDatabase(Context context, String databaseName, int databaseVersion) {
        super(context, databaseName, null, databaseVersion);
    }

    /**
     * Every class that gets a table in this database.
     */
    protected abstract ArrayList<Class<? extends BaseDaoEnabled>> getClassList();

    /**
     * Called once per instance, when its database is first opened, with a connection source that
     * works on that open database. Subclasses compare their own stored versions here.
     */
    protected void onAppUpdate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.d(TAG, "onAppUpdate: nothing to do for " + getDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        Log.i(TAG, "Creating database " + getDatabaseName());
        try {
            for (Class<?> c : getClassList()) {
                TableUtils.createTableIfNotExists(connectionSource, c);
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (appUpdateChecked) return;
        appUpdateChecked = true;

        // The database is still being opened, so the connection source can't open it again. Like
        // OrmLite's onCreate/onUpgrade, the open database is lent to it as a special connection.
        ConnectionSource cs = getConnectionSource();
        DatabaseConnection conn = cs.getSpecialConnection(null);
        boolean clearSpecial = false;
        if (conn == null) {
            conn = new AndroidDatabaseConnection(db, true);
            try {
                cs.saveSpecialConnection(conn);
                clearSpecial = true;
            } catch (SQLException e) {
                throw new IllegalStateException("Could not save special connection", e);
            }
        }
        try {
            onAppUpdate(db, cs);
        } finally {
            if (clearSpecial) {
                cs.clearSpecialConnection(conn);
            }
        }
    }

    // region Static access to the registered helper

    /**
     * The registered helper, or null when none was created yet.
     */
    @Nullable
    public static BaseDatabase<?> getHelper() {
        return sInstance;
    }

    /**
     * The registered helper if it exists and its database can be opened; null otherwise. Never
     * throws.
     */
    @Nullable
    public static BaseDatabase<?> tryGetHelper() {
        BaseDatabase<?> helper = sInstance;
        if (helper == null) return null;
        try {
            helper.getWritableDatabase();
            return helper;
        } catch (Exception e) {
            Log.w(TAG, "Database not available", e);
            return null;
        }
    }

    public static boolean isInitialized() {
        return sInstance != null;
    }

    @NonNull
    private static BaseDatabase<?> getHelperOrFail() {
        BaseDatabase<?> helper = sInstance;
        if (helper == null) throw new IllegalStateException("The database helper was not created yet");
        return helper;
    }

    /**
     * The cached RuntimeExceptionDao of the class, from the registered helper.
     */
    @NonNull
    public static <X, I> RuntimeExceptionDao<X, I> getRTDao(Class<X> clazz) {
        return getHelperOrFail().getRuntimeExceptionDao(clazz);
    }

    /**
     * The cached Dao of the class, from the registered helper. A SQLException is rethrown as a
     * RuntimeException.
     */
    @NonNull
    public static <X, I> Dao<X, I> getDao_(Class<X> clazz) {
        try {
            return DaoManager.createDao(getHelperOrFail().getConnectionSource(), clazz);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    // endregion

    // region Transactions and bulk operations

    /**
     * Runs the callable inside a database transaction on a background thread. An exception rolls
     * the transaction back and faults the task.
     */
    public static <V> Task<V> callInTransactionBackground(final Callable<V> callable) {
        final ConnectionSource cs = getHelperOrFail().getConnectionSource();
        return Task.callInBackground(new Callable<V>() {
            @Override
            public V call() throws Exception {
                return TransactionManager.callInTransaction(cs, callable);
            }
        });
    }

    /**
     * Creates or updates every object, all in one batch.
     */
    public static <X> void storeCollectionOnDao(@Nullable final Collection<X> objs, @NonNull final RuntimeExceptionDao<X, ?> dao) {
        if (objs == null || objs.isEmpty()) return;
        dao.callBatchTasks(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                for (X o : objs) {
                    dao.createOrUpdate(o);
                }
                return null;
            }
        });
    }

    /**
     * Deletes every row of the dao's table. A failure is only logged.
     */
    public static void deleteAll(@NonNull RuntimeExceptionDao<?, ?> dao) {
        try {
            TableUtils.clearTable(dao.getConnectionSource(), dao.getDataClass());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }

    /**
     * Drops the tables of the classes (if they exist) and creates them again, empty.
     */
    public static void recreateTables(ConnectionSource cs, Class<?>... classes) throws SQLException {
        for (Class<?> c : classes) {
            Log.i(TAG, "Recreating table of " + c.getSimpleName());
            TableUtils.dropTable(cs, c, true);
            TableUtils.createTable(cs, c);
        }
    }

    /**
     * Drops and creates every table of getClassList(), so the database ends up empty.
     */
    public void recreateDatabase() {
        recreateDatabase(getConnectionSource());
    }

    public void recreateDatabase(ConnectionSource connectionSource) {
        Log.i(TAG, "Recreating database " + getDatabaseName());
        try {
            recreateTables(connectionSource, getClassList().toArray(new Class<?>[0]));
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    // endregion

    // region Pre-populated database

    /**
     * Copies the asset namePrefix + database name over the registered helper's database file when
     * the file is missing or the version installed last is older than version. Call it before the
     * database is opened. An obfuscated asset is not placed.
     *
     * @return version when the file was placed now, 0 when the installed one is already current,
     * -1 when nothing could be placed
     */
    public static int placePrePopulatedDatabase(@NonNull String namePrefix, int version, boolean fileIsObfuscated) {
        BaseDatabase<?> helper = getHelperOrFail();
        Context context = CFApp.getContext();
        String dbName = helper.getDatabaseName();
        String assetName = namePrefix + dbName;
        File dbFile = context.getDatabasePath(dbName);

        SharedPreferences preferences = CFApp.getUserPreferences(PREFERENCES_NAME);
        String versionKey = INSTALLED_DB_VERSION + "_" + dbName;
        int installedVersion = preferences.getInt(versionKey, 0);

        if (dbFile.exists() && installedVersion >= version) {
            Log.d(TAG, "Pre-populated database v" + installedVersion + " already in place");
            return 0;
        }

        if (fileIsObfuscated) {
            Log.w(TAG, "Pre-populated database " + assetName + " is obfuscated; not placed");
            return -1;
        }

        File dir = dbFile.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "Could not create " + dir);
            return -1;
        }

        // Written to a temporary file first, so a failed copy never leaves half a database.
        try {
            FileUtils.writeReplacing(context.getAssets().open(assetName), dbFile, ".tmp");
        } catch (IOException e) {
            Log.e(TAG, "Could not place pre-populated database " + assetName, e);
            return -1;
        }

        preferences.edit().putInt(versionKey, version).apply();
        Log.i(TAG, "Placed pre-populated database " + assetName + " v" + version);
        return version;
    }

    // endregion
}
