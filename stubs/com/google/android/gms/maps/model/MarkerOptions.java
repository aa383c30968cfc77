// Stand-in for com.google.android.gms.maps.model.MarkerOptions of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps.model;

/**
 * What a marker looks like and where it sits. A null icon is the default pin; the anchor is the
 * point of the image (fractions of its width and height) that sits on the position.
 */
public final class MarkerOptions {
    private LatLng position;
    private String title;
    private BitmapDescriptor icon;
    private float anchorU = 0.5f;
    private float anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }
}
