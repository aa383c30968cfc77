/*
 * Process-wide location manager that forwards every fix to a static RoutePositioning built for the
 * current route. startNewRoute sets up the positioning, stores the route and then starts. start
 * uses the inherited real provider or, when useLine is set, replays the route's line as simulated
 * fixes posted on a handler. The onTimeout runnable, handed to AutoStopManager at route setup,
 * stops the manager. stop, deactivate and clear tear these parts down to different degrees.
 */
package pt.beware.RouteCore.UI;

import android.location.Location;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.renleren.common.utils.CFLocationManager;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePositioning;

/// LOCATION
public class MySightLocationManager extends CFLocationManager {

    private static final String TAG = CodeUtils.getTag(MySightLocationManager.class);

    /**
     * Goes through getManager, so it stops whichever manager is current when it fires.
     */
    static Runnable onTimeout = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Time out! Stopping");
            getManager().stop();
        }
    };

    private static MySightLocationManager manager;
    /**
     * Static and shared by every caller; clear sets it to null, and after that fixes are no longer
     * forwarded.
     */
    public static RoutePositioning routePositioning;
    /**
     * When true and a route is stored, start replays the route line instead of using the real
     * provider.
     */
    public static boolean useLine = false;

    public static MySightLocationManager getManager() {
        Log.d("LOCATION_MANAGER", "Get manager");
        if (manager == null) {
            manager = new MySightLocationManager();
        }
        return manager;
    }

    /**
     * True while simulated fixes are still being posted; the replay runnable clears it after the
     * last one.
     */
    private boolean testActive;
    private Route route;

    /**
     * Order matters: the route must be stored before start, because start checks it to choose
     * replay mode.
     */
    public static void startNewRoute(Route route) {
        // Setup values for route
        setupNewRoute(route);

        // Store route
        getManager().route = route;

        // Start location.
        getManager().start();
    }

    private void startTest() {
        // Makes the map bridge take its locations from this manager before the replay begins.
        BaseRouteCoreGoogleMapBridge.customLocationSource = this;
        testLine();
    }

    private static void setupNewRoute(@NonNull Route route) {
        // Fails fast on a null route, before any positioning is built.
        Assert.assertNotNull(route);
        routePositioning = RoutePositioning.initWithRoute(route);

        // Observers learn of the new static routePositioning through this event, which is posted
        // after it is assigned.
        EventBus.getDefault().post(new NewRoutePositioningEvent());

        AutoStopManager.get().setup(onTimeout);

        routePositioning.startCircle();
    }

    /**
     * Event to signal a new {@link #routePositioning} is available, to input into the observers.
     */
    public static class NewRoutePositioningEvent {}

    public void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        // TODO wtf if null
        if (routePositioning != null) routePositioning.onLocationChanged(location);
    }

    public void start() {
        if (useLine && route != null) {
            Log.v("Start Location with route");
            startTest();
        } else {
            Log.v("Start Location no route");
            super.start();
        }
    }

    public void stop() {
        if (useLine) {
            // In line mode, stopping cancels pending simulated fixes and any running real provider.
            if (handler != null) handler.removeCallbacksAndMessages(null);
            testActive = false;
            if (super.hasStarted()) super.stop();
        } else {
            super.stop();
        }
    }

    public void clear() {
        route = null;
        routePositioning = null;
    }

    @Override
    public void deactivate() {
        // Calls the parent's listener variant directly, so the route check in the override below
        // is skipped.
        super.deactivate(null);
    }

    @Override
    public void deactivate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
        super.deactivate(onLocationChangedListener);
        // With a route active, location keeps running after the map detaches, so positioning goes
        // on.
        if (route == null) stop();
    }

    public boolean hasStarted() {
        // Parsed as (no API client and replay running) or the parent has started.
        return mGoogleApiClient == null && testActive || super.hasStarted();
    }

    /// TEST

    private void testLine() {
        if (route.getLine().isEmpty()) {
            Log.t("NO LINE, NO TEST.");
            return;
        }

        final List<Location> locations = new ArrayList<>();

        final List<RCLocation> line = route.getLine();
        // Walks each segment; the last point is added after the loop, which relies on the
        // non-empty check above.
        for (int i = 0; i < line.size() - 1; i++) {
            RCLocation location = line.get(i);
            locations.add(location);

            final float distance = location.distanceTo(line.get(i + 1));
            // Segments longer than 25 m get interpolated fixes at factors 0, 0.25, 0.5 and 0.75,
            // so the factor-0 fix repeats the segment start.
            if (distance > 25) {
                // Calculate midpoints
                for (double d = 0; d < 0.9; d += 0.25) {
                    locations.add(calculateMidLocation(location, line.get(i + 1), d));
                }
            }
        }
        locations.add(line.get(line.size() - 1));

        final Iterator<Location> iterator = locations.iterator();

        // Cancels a previous replay's pending posts before a new handler takes over.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = new Handler();

        Runnable updateLocation = new Runnable() {
            public void run() {
                if (iterator.hasNext()) {
                    Log.v(TAG, "loc");
                    final Location location = iterator.next();
                    if (mapLocationChangedListener != null) mapLocationChangedListener.onLocationChanged(location);
                    if (routePositioning != null) routePositioning.onLocationChanged(location);
                    handler.postDelayed(this, 1500);
                } else {
                    testActive = false;
                }
            }
        };

        handler.postDelayed(updateLocation, 1000);
        testActive = true;
    }

    private static Location calculateMidLocation(RCLocation a, RCLocation b, double factor) {
        // Copies a's other fields, then interpolates latitude and longitude linearly: latitude 10
        // to 11 at factor 0.25 gives 10.25.
        Location mid = new Location(a);
        mid.setLatitude(a.getLatitude() + (b.getLatitude() - a.getLatitude()) * factor);
        mid.setLongitude(a.getLongitude() + (b.getLongitude() - a.getLongitude()) * factor);
        return mid;
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }

    public enum LOCATION {CURRENT, HOTEL, AREA, MAP}

}
