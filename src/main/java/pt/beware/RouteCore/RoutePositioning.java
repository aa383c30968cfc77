package pt.beware.RouteCore;

import android.location.Location;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the user along one route. Each location is checked against the stops and the other
 * points of the route (inside their radius or not), and, between stops, against the route line;
 * the listeners are told when a stop or point is entered or left and where between two stops the
 * user is. One instance exists at a time: the one of the route started last.
 */
public class RoutePositioning {
    private static final String TAG = CodeUtils.getTag(RoutePositioning.class);
    @Nullable private static RoutePositioning instance;

    private final Route route;
    private final SparseArray<RoutePoint> stops;
    /** The non-stop route points and the POIs of the route. */
    private final List<Point> points = new ArrayList<>();
    private final boolean[] insidePoints;
    private final CopyOnWriteArrayList<RoutePositioningListener> listeners = new CopyOnWriteArrayList<>();
    private boolean tracking;
    @Nullable private Location currentLocation;
    @Nullable private RoutePoint currentStop;

    private RoutePositioning(Route route) {
        this.route = route;
        stops = route.getAllStops();
        for (RoutePoint routePoint : route.getRoutePoints()) {
            if (!routePoint.isStop()) points.add(routePoint);
        }
        points.addAll(route.getPois());
        insidePoints = new boolean[points.size()];

        // Sections need each stop's part of the line. Only invisible sequences get it stored on
        // sync, so other routes are split here, in memory.
        if (stops.size() > 0 && stops.valueAt(0).lineStart == null && !route.getLine().isEmpty()) {
            route.splitLine(null);
        }
    }

    /**
     * Replaces the current instance with one for the route. Tracking starts with
     * {@link #startCircle()}.
     */
    public static RoutePositioning initWithRoute(Route route) {
        instance = new RoutePositioning(route);
        Log.i(TAG, "Positioning on " + route);
        return instance;
    }

    @Nullable
    public static RoutePositioning getInstance() {
        return instance;
    }

    public static RoutePositioning getOrFail() {
        if (instance == null) throw new IllegalStateException("No route positioning. Call initWithRoute first.");
        return instance;
    }

    public void addListener(RoutePositioningListener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Removes the listener from the current instance, if there is one.
     */
    public static void removeListener(RoutePositioningListener listener) {
        if (instance != null) instance.listeners.remove(listener);
    }

    /**
     * Starts a new round of the route: every stop counts as not visited again, and locations are
     * tracked from now on.
     */
    public void startCircle() {
        for (int i = 0; i < stops.size(); i++) {
            stops.valueAt(i).visited = false;
        }
        currentStop = null;
        for (int i = 0; i < insidePoints.length; i++) insidePoints[i] = false;
        tracking = true;
    }

    /**
     * Later locations are kept as the current one, but no more events are sent.
     */
    public void stopTracking() {
        tracking = false;
    }

    @Nullable
    public Location getCurrentLocation() {
        return currentLocation;
    }

    public Route getRoute() {
        return route;
    }

    public void onLocationChanged(Location location) {
        currentLocation = location;
        if (!tracking) return;

        for (RoutePositioningListener listener : listeners) listener.onLocationChanged(location);

        updateStop(location);
        updatePoints(location);
        if (currentStop == null) updateSection(location);
    }

    /**
     * When stops overlap, the one with the lowest number wins.
     */
    private void updateStop(Location location) {
        RoutePoint inside = null;
        for (int i = 0; i < stops.size() && inside == null; i++) {
            if (stops.valueAt(i).isInside(location)) inside = stops.valueAt(i);
        }
        if (inside == currentStop) return;

        final RoutePoint left = currentStop;
        currentStop = inside;
        if (left != null) {
            for (RoutePositioningListener listener : listeners) listener.onExitingStop(left);
        }
        if (inside != null) {
            Log.d(TAG, "Entering stop " + inside);
            inside.visited = true;
            for (RoutePositioningListener listener : listeners) listener.onEnteringStop(inside);
        }
    }

    /**
     * Leaving is reported for route points only; POIs report entering.
     */
    private void updatePoints(Location location) {
        for (int i = 0; i < points.size(); i++) {
            final Point point = points.get(i);
            final boolean inside = point.isInside(location);
            if (inside == insidePoints[i]) continue;

            insidePoints[i] = inside;
            if (inside) {
                for (RoutePositioningListener listener : listeners) listener.onEnteringPoint(point);
            } else if (point instanceof RoutePoint) {
                for (RoutePositioningListener listener : listeners) listener.onExitingPoint((RoutePoint) point);
            }
        }
    }

    /**
     * Finds the line vertex closest to the location and the stop whose part of the line holds it.
     * The fraction is the length of the line from that stop to the vertex over the length of the
     * stop's part.
     */
    private void updateSection(Location location) {
        final List<RCLocation> line = route.getLine();
        if (line.isEmpty()) return;

        int nearest = 0;
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < line.size(); i++) {
            final float distance = line.get(i).distanceTo(location);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = i;
            }
        }

        for (int i = 0; i < stops.size() - 1; i++) {
            final RoutePoint stop = stops.valueAt(i);
            if (stop.lineStart == null || stop.lineEnd == null || nearest < stop.lineStart || nearest > stop.lineEnd) continue;

            double done = 0, total = 0;
            for (int j = stop.lineStart; j < stop.lineEnd; j++) {
                final float length = line.get(j).distanceTo(line.get(j + 1));
                total += length;
                if (j < nearest) done += length;
            }
            final double percentage = total > 0 ? done / total : 0;
            final RoutePoint next = stops.valueAt(i + 1);
            for (RoutePositioningListener listener : listeners) listener.onSection(stop, next, percentage);
            return;
        }
    }
}
