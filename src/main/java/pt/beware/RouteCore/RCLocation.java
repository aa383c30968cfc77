package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;

/**
 * A Location with the extra values RouteCore works with: an index into a route line, a distance
 * and, for distances measured from a point, that point. Sorting orders by distance.
 */
public class RCLocation extends Location implements Comparable<RCLocation> {
    private static final String PROVIDER = "RouteCore";

    /** Metres. Along the line for a line vertex, from the point otherwise. */
    public float distance;
    /** Index into the route line, for locations that are on it. */
    public int index;
    /** The point the distance was measured from, if any. */
    @Nullable public Point stop;

    public RCLocation(double lat, double lng) {
        super(PROVIDER);
        setLatitude(lat);
        setLongitude(lng);
    }

    /**
     * A vertex of a route line. Its distance is the length of the line from its first vertex,
     * carried on from the previous vertex.
     */
    public RCLocation(double lat, double lng, @Nullable RCLocation previous, int index) {
        this(lat, lng);
        this.index = index;
        if (previous != null) distance = previous.distance + previous.distanceTo(this);
    }

    /**
     * The line vertex at index, with its distance to the stop.
     */
    public RCLocation(RoutePoint stop, RCLocation point, int index) {
        this(point.getLatitude(), point.getLongitude());
        this.stop = stop;
        this.index = index;
        distance = stop.distanceTo(point);
    }

    /**
     * The location of the point, with its distance to current.
     */
    public RCLocation(Point point, Location current) {
        this(point.getLat(), point.getLng());
        this.stop = point;
        distance = distanceTo(current);
    }

    /**
     * Average latitude and longitude of the points; (0, 0) when there are none.
     */
    public static RCLocation getCenterOfPoints(Collection<? extends Point> points) {
        double lat = 0, lng = 0;
        for (Point point : points) {
            lat += point.getLat();
            lng += point.getLng();
        }
        if (!points.isEmpty()) {
            lat /= points.size();
            lng /= points.size();
        }
        return new RCLocation(lat, lng);
    }

    @Override
    public int compareTo(@NonNull RCLocation another) {
        return Float.compare(distance, another.distance);
    }
}
