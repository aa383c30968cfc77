// Stand-in for com.google.android.gms.maps.OnMapReadyCallback of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
