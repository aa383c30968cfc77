// Stand-in for com.google.android.gms.maps.model.Circle of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps.model;

/**
 * A circle that is on a map. Made by GoogleMap.addCircle.
 */
public final class Circle {
    private final LatLng center;
    private final double radius;

    /**
     * Called by the stand-in map only.
     */
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }
}
