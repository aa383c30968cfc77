/*
 * Base for ORMLite entities that are synced and soft-deleted through an "active" column rather
 * than removed from their table. An instance stores itself with createOrUpdate after snapshotting
 * its hashCode and marking itself active. Static helpers batch these stores, flip the active flag
 * for a whole table or for rows matched or not matched by a column, and build queries that return
 * only active rows. The DAO comes from the one ORMLite set on the object or, failing that, from
 * BaseDatabase by runtime class. Parcelling writes only the id, and the Creator rebuilds the
 * object by querying the database for it.
 */
package pt.beware.common;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public abstract class BaseSync<T extends BaseSync,I> extends BaseDaoEnabled<T, I> implements CFListUtils.Id<I> {

    private static final String TAG = CodeUtils.getTag(BaseSync.class);

    /**
     * Persisted copy of hashCode(), refreshed on every store.
     */
    @DatabaseField
    protected int hashCode;

    /**
     * Soft-delete flag: store sets it true, the setActive helpers change it in bulk, and the query
     * helpers only return rows where it is true.
     */
    @DatabaseField
    protected boolean active;

    @Override @CallSuper
    public Dao<T, I> getDao() {
        // ORMLite sets this DAO on objects it loads; objects built by hand have none, so the DAO
        // is then looked up in BaseDatabase by the runtime class.
        Dao<T, I> dao = super.getDao();

        if (dao == null) {
            dao = BaseDatabase.getDao_((Class<T>) getClass());
        }

        return dao;
    }

    @NonNull
    private RuntimeExceptionDao<T, I> getRTDaoAuto() {
        return BaseDatabase.getRTDao((Class<T>) getClass());
    }

    /** @see RuntimeExceptionDao#createOrUpdate(Object) */
    public int store() {
        return store(getRTDaoAuto());
    }
    /** @see RuntimeExceptionDao#createOrUpdate(Object) */
    public int store(final RuntimeExceptionDao<T, I> dao) {
        // The snapshot is taken just before writing so the stored column matches the object's
        // current state; setting active to true revives a row that was deactivated earlier.
        hashCode = hashCode();
        active = true;
        // createOrUpdate inserts when no row has this id, otherwise updates it, and reports how
        // many rows changed.
        return dao.createOrUpdate((T) this).getNumLinesChanged();
    }



    /** Saves a list of objs, inserting new ones and updating existing ones. */
    public static <T extends BaseSync<T,I>, I> void store(@Nullable Collection<T> objs, @NonNull final RuntimeExceptionDao<T, I> dao) {
        if (objs != null && !objs.isEmpty()) {
            // Copying into a HashSet drops elements that are equal by equals/hashCode, so the same
            // entity is not written twice; the original order is lost.
            if (!(objs instanceof Set)) {
                objs = new HashSet<>(objs);
            }
            final Collection<T> finalObs = objs;
            // callBatchTasks runs every store as one batch instead of separate writes.
            dao.callBatchTasks(new Callable<Object>() {
                @Nullable @Override public Object call() throws Exception {
                    for (T o : finalObs) {
                        o.store(dao);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Removes the old objs and inserts the new ones.
     */
    public static <T> void deleteAndStore(final RuntimeExceptionDao<T, Integer> dao, final List<T> objects) {
        try {
            // A delete builder with no where clause removes every row of the table. A failure is
            // only logged, so the inserts below still run.
            dao.deleteBuilder().delete();
        } catch (SQLException e) {
            Log.w(TAG, "Error deleting objs for dao " + dao.getTableName(), e);
        }
        dao.callBatchTasks(new Callable<Void>() {
            @Override public Void call() throws Exception {
                for (T obj : objects) {
                    // Plain create is used, not createOrUpdate, so this relies on the table having
                    // been emptied first.
                    dao.create(obj);
                }
                return null;
            }
        });

    }

    @NonNull
    private static RuntimeExceptionDao<?, Object> getRTDao_() {
        return BaseDatabase.getRTDao(getSubclass());
    }

    private static Class<?> getSubclass() {
        return new Object(){}.getClass().getEnclosingClass();
    }

    @Nullable
    protected static <T, I> T queryForId(final RuntimeExceptionDao<T, Integer> dao, I id) {
        try {
            QueryBuilder<T, Integer> qb = dao.queryBuilder();
            // Produces "active = true AND id = ?"; queryForFirst returns the first match, or null
            // when none is active. Checked exceptions are rethrown unchecked.
            filterActiveAnd(qb.where()).eq("id", id);
            return qb.queryForFirst();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @NonNull
    protected static <T> List<T> queryForAll(final RuntimeExceptionDao<T, ?> dao) {
        try {
            return filterActive(dao.queryBuilder()).query();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Replaces the builder's where clause with only "active = true" and returns the same builder
     * for chaining.
     */
    private static <T, I> QueryBuilder<T, I> filterActive(QueryBuilder<T, I> qb) {
        try {
            qb.where().eq("active", true);
            return qb;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Appends "AND active = true" to a clause the caller has already started.
     */
    protected static <T, I> Where<T, I> andFilterActive(Where<T, I> where) {
        try {
            return where.and().eq("active", true);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the clause with "active = true AND", so the caller must add exactly one more
     * condition to finish it, as queryForId and queryByIds do.
     */
    protected static <T, I> Where<T, I> filterActiveAnd(Where<T, I> where) {
        try {
            return where.eq("active", true).and();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // region Generic Id or Column Queries
    @NonNull
    public static <T, I> List<T> queryByIds(List<I> ids, RuntimeExceptionDao<T, Integer> dao) {
        try {
            final QueryBuilder<T, Integer> builder = dao.queryBuilder();
            filterActiveAnd(builder.where()).in("id", ids);
            return builder.query();
        } catch (SQLException e) {
            Log.e("get(" + ids + ") -> " + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    public static <T, O> List<T> queryForEq(String columnName, O id, RuntimeExceptionDao<T, ?> dao) {
        try {
            QueryBuilder<T, ?> qb = dao.queryBuilder();
            filterActiveAnd(qb.where()).eq(columnName, id);
            return qb.query();
        } catch (SQLException e) {
            Log.e(CodeUtils.getTag(getSubclass()), "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }
    //endregion Generic

    @CallSuper
    public int refresh() {
        try {
            int result = 0;
            // With an injected DAO, BaseDaoEnabled refreshes this object in place and result stays
            // 0; otherwise the class's runtime-exception DAO refreshes it and its row count is
            // returned.
            if (super.getDao() != null) {
                super.refresh();
            } else {
                result = getRTDaoAuto().refresh((T) this);
            }
            return result;
        } catch (java.sql.SQLException e) {
            Log.e(CodeUtils.getTag(getClass()), "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    @CallSuper
    public int update() {
        try {
            // Goes through the DAO injected into this object; SQL errors are logged and rethrown
            // unchecked.
            return super.update();
        } catch (java.sql.SQLException e) {
            Log.e(CodeUtils.getTag(getClass()), "" + e.getMessage(), e);
            throw new RuntimeException(e);
        }
    }

    // region Static methods for all types
    /** Sets all records as inactive. */
    public static <I, T extends BaseSync<T, I>> int deactivateAll(RuntimeExceptionDao<T, I> dao) {
        return setActive(dao, false);
    }

    /** Sets all matching records as inactive. */
    public static <I, T extends BaseSync<T, I>> int deactivate(Iterable<I> list, RuntimeExceptionDao<T, I> dao) {
        return deactivate(dao, "id", list);
    }

    /** Sets all matching records as inactive. */
    public static <I, T extends BaseSync<T, I>> int deactivate(RuntimeExceptionDao<T, I> dao, String columnName, Iterable<I> list) {
        return setActiveIn(dao, columnName, list, false);
    }

    /** Sets all matching records to be active or inactive. */
    public static <I, T extends BaseSync<T, I>> int setActiveIn(RuntimeExceptionDao<T, I> dao, String columnName, Iterable<I> ids, boolean active) {
        UpdateBuilder<T, ?> updateBuilder = dao.updateBuilder();
        try {
            // Only rows whose column value is among ids are updated; the return value is the
            // number of rows changed.
            updateBuilder.updateColumnValue("active", active);
            updateBuilder.where().in(columnName, ids);
            return updateBuilder.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Sets all records active or inactive. */
    public static <I, T extends BaseSync<T, I>> int setActive(RuntimeExceptionDao<T, I> dao, boolean active) {
        return setActiveNotIn(dao, null, null, active);
    }

    /** Sets all records NOT matching to be active or inactive. */
    public static <I, T extends BaseSync<T, I>> int setActiveNotIn(RuntimeExceptionDao<T, I> dao, @Nullable String columnName, @Nullable Iterable<I> ids, boolean active) {
        UpdateBuilder<T, ?> updateBuilder = dao.updateBuilder();
        try {
            updateBuilder.updateColumnValue("active", active);
            // The NOT IN filter is added only when a column and at least one id are given;
            // otherwise every row is updated. For example, deactivateOthers(dao, emptyList)
            // deactivates the whole table.
            if (columnName != null && ids != null && ids.iterator().hasNext())  {
                updateBuilder.where().notIn(columnName, ids);
            }
            return updateBuilder.update();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** Deactivate all records not matching. */
    public static <I, T extends BaseSync<T, I>> int deactivateOthers(RuntimeExceptionDao<T, I> dao, Iterable<I> ids) {
        // Used after storing the ids a sync returned, to soft-delete every row the sync did not
        // mention.
        return setActiveNotIn(dao, "id", ids, false);
    }
    //endregion Static

    @NonNull
    public static <I, T extends BaseSync<T,I>> HashSet<I> getIds(List<T> stores) {
        // Equal ids collapse into one entry.
        HashSet<I> set = new HashSet<>();
        for (T store : stores) {
            set.add(store.getId());
        }
        return set;
    }

    // region Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        // Only the id goes into the parcel: Integer ids via writeInt, String ids via writeString;
        // any other id type throws.
        final I id = this.getId();
        if (id instanceof Integer) {
            dest.writeInt((Integer) id);
        } else
        if (id instanceof String) {
            dest.writeString((String) id);
        } else {
            throw new UnsupportedOperationException("Not implemented");
        }

    }

    public void readFromParcel(Parcel in) {
        // A BaseSync object can't be instantiated here, so reading is unsupported.
        throw new UnsupportedOperationException("Not implemented");
    }

    public int describeContents() {
        return 0;
    }

    /**
     * classId must name the same id type that writeToParcel wrote, or the read will not match. The
     * object is re-read from the database, so the receiver gets the stored row, not the sender's
     * unsaved changes, and the lookup does not check the active flag.
     */
    protected static <T,I> Parcelable.Creator<T> getCreator(final Class<T> clazz, final Class<I> classId) {
        return new Parcelable.Creator<T>() {

            @Override
            public T createFromParcel(Parcel in) {
                T car;
                if (classId.equals(Integer.class)) {
                    car = BaseDatabase.getRTDao(clazz).queryForId(in.readInt());
                } else
                if (classId.equals(String.class)) {
                    car = BaseDatabase.getRTDao(clazz).queryForId(in.readString());
                } else {
                    throw new UnsupportedOperationException("Not implemented");
                }
                return car;
            }
            public T[] newArray(int size) {
                // Generic arrays can't be created directly, so reflection builds one of the
                // concrete class.
                return (T[]) Array.newInstance(clazz, size);
            }
        };
    }
    // endregion

    @Override
    public abstract I getId();
}
