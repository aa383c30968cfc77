// Stand-in for com.google.android.gms.maps.GoogleMapOptions of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps;

/**
 * Options of a new map view. The project makes it with no option set, which is the default map.
 */
public final class GoogleMapOptions {
}
