package pt.beware.RouteCore;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.misc.BaseDaoEnabled;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * ORM row that links a point to a stop of a route, the stop it belongs to on that route.
 */
@DatabaseTable(tableName = StopPoint.TABLE_NAME)
public class StopPoint extends BaseDaoEnabled<StopPoint, Integer> {
    public static final String TABLE_NAME = "stop_points";
    public static final String COLUMN_NAME_STOP = "stop_id";
    public static final String COLUMN_NAME_POINT = "point_id";
    private static final String TAG = CodeUtils.getTag(StopPoint.class);

    @DatabaseField(generatedId = true)
    int id;

    @DatabaseField(columnName = COLUMN_NAME_STOP, foreign = true, index = true)
    RoutePoint stop;

    @DatabaseField(columnName = COLUMN_NAME_POINT, foreign = true)
    Point point;

    @DatabaseField(columnName = Route.COLUMN_NAME_ID, foreign = true, index = true)
    Route route;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the database.
     */
    StopPoint() {
    }

    private StopPoint(RoutePoint stop, Point point) {
        this.stop = stop;
        this.point = point;
        this.route = stop.route;
    }

    /**
     * Stores a link between the stop and the point, on the route of the stop.
     */
    public static void set(RoutePoint stop, Point point) {
        DatabaseHelper.getStopPointDao().create(new StopPoint(stop, point));
    }

    /**
     * Deletes every link of the route. A failure is only logged.
     */
    public static void clearRoute(Route route) {
        RuntimeExceptionDao<StopPoint, Integer> dao = DatabaseHelper.getStopPointDao();
        try {
            DeleteBuilder<StopPoint, Integer> deleteBuilder = dao.deleteBuilder();
            deleteBuilder.where().eq(Route.COLUMN_NAME_ID, route.getId());
            int i = deleteBuilder.delete();
            Log.v(TAG, "Deleted " + i + " stop points of route " + route.getId());
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
        }
    }
}
