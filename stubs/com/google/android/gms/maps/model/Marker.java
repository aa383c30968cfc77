// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker that is on a {@link GoogleMap}. Made by {@link GoogleMap#addMarker(MarkerOptions)}.
 */
public final class Marker {
    private final GoogleMap map;
    private final String id;
    private final String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private LatLng position;

    /**
     * Called by the stand-in map only.
     */
    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.anchorU = options.getAnchorU();
        this.anchorV = options.getAnchorV();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Shows this marker's info window (built by the map's info window adapter); the map shows one
     * info window at a time.
     */
    public void showInfoWindow() {
        map.showInfoWindowOf(this);
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    /**
     * Stand-in only (no such getter in the real API): the image, for tests.
     */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    /**
     * Stand-in only (no such getter in the real API): the anchor, for tests.
     */
    public float getAnchorU() {
        return anchorU;
    }

    /**
     * Stand-in only (no such getter in the real API): the anchor, for tests.
     */
    public float getAnchorV() {
        return anchorV;
    }

    @Override
    public String toString() {
        return "Marker{" + id + ", title=" + title + ", position=" + position + "}";
    }
}
