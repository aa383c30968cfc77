package pt.beware.RouteCore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A point of a route, in the order the route goes through them. Stops (type Stop) are numbered
 * from 0 in that order; the other points belong to the stop before them, and points before the
 * first stop are hidden. A stop can hold the part of the route line that leads to the next stop.
 */
@DatabaseTable(tableName = RoutePoint.TABLE_NAME)
public class RoutePoint extends Point implements Comparable<RoutePoint> {
    public static final String TABLE_NAME = "route_points";
    public static final String COLUMN_NAME_PARENT_STOP = "parent_stop_id";
    public static final String COLUMN_NAME_CLOSEST_POINT = "closestPoint_id";
    private static final String TAG = CodeUtils.getTag(RoutePoint.class);

    /** Position of the point in the route. */
    @DatabaseField int order;
    /** Number of the stop, from 0; only set on stops. */
    @DatabaseField int stopNumber;
    /** The stop this point belongs to; not set on stops and hidden points. */
    @DatabaseField(columnName = COLUMN_NAME_PARENT_STOP, foreign = true) @Nullable RoutePoint parent_stop;
    @DatabaseField boolean hidden;
    /** First and last index of this stop's part of the route line, when the line is split. */
    @DatabaseField @Nullable Integer lineStart;
    @DatabaseField @Nullable Integer lineEnd;
    /** Set on the stop with the highest number when the route indexes its points. */
    boolean isLast;
    /** Set by RoutePositioning when the user enters this stop. */
    boolean visited;

    public boolean isStop() {
        return getType() == PointType.Stop;
    }

    public int getStopNumber() {
        return stopNumber;
    }

    /**
     * @param humanReadable Count from 1, as stops are shown to the user, instead of from 0.
     */
    public int getStopNumber(boolean humanReadable) {
        return humanReadable ? stopNumber + 1 : stopNumber;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isLast() {
        return isLast;
    }

    public boolean isNotVisited() {
        return !visited;
    }

    /**
     * Sets this stop's part of the route line, as indexes into {@link Route#getLine()}.
     */
    public void setLine(int start, int end) {
        lineStart = start;
        lineEnd = end;
    }

    /**
     * This stop's part of the route line; empty when the line was not split.
     */
    @NonNull
    public List<RCLocation> getLine() {
        final Route route = getRoute();
        if (lineStart == null || lineEnd == null || route == null) return new ArrayList<>();
        return route.getSubLine(lineStart, lineEnd);
    }

    /**
     * The points of the route that belong to this stop.
     */
    public List<RoutePoint> getNonStops() {
        return DatabaseHelper.getRoutePointDao().queryForEq(COLUMN_NAME_PARENT_STOP, getId());
    }

    /**
     * The POIs of the given types that are closest to this stop. With
     * {@link RouteCore#GET_CLOSEST_POINT_FROM_RADIUS} they are the ones linked to it by
     * {@link StopPoint} (those inside the route's radius); otherwise the ones whose closest point is
     * this stop. A query failure gives an empty list.
     */
    public List<Point> getClosestPoisOfType(EnumSet<PointType> types) {
        List<Point> closest;
        try {
            final QueryBuilder<Point, Integer> qb = DatabaseHelper.getPointRuntimeDao().queryBuilder();
            if (RouteCore.GET_CLOSEST_POINT_FROM_RADIUS) {
                final QueryBuilder<StopPoint, Integer> linked = DatabaseHelper.getStopPointDao().queryBuilder();
                linked.selectColumns(StopPoint.COLUMN_NAME_POINT).where().eq(StopPoint.COLUMN_NAME_STOP, getId());
                qb.where().in(ID_FIELD_NAME, linked);
            } else {
                qb.where().eq(COLUMN_NAME_CLOSEST_POINT, getId());
            }
            closest = qb.query();
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            closest = new ArrayList<>();
        }

        final List<Point> pois = new ArrayList<>();
        for (Point poi : closest) {
            if (types.contains(poi.getType())) pois.add(poi);
        }
        return pois;
    }

    /**
     * Orders by position in the route.
     */
    @Override
    public int compareTo(@NonNull RoutePoint another) {
        return order - another.order;
    }
}
