package pt.beware.RouteCore;

import android.location.Location;

/**
 * Receives the events of {@link RoutePositioning} while the user goes along a route.
 */
public interface RoutePositioningListener {

    void onLocationChanged(Location location);

    void onEnteringStop(RoutePoint stop);

    void onExitingStop(RoutePoint stop);

    void onEnteringPoint(Point point);

    void onExitingPoint(RoutePoint point);

    /**
     * The user is between two stops, at the given fraction (0 to 1) of the line from stopBefore to
     * stopAfter.
     */
    void onSection(RoutePoint stopBefore, RoutePoint stopAfter, double percentage);
}
