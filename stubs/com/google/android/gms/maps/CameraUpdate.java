// Stand-in for com.google.android.gms.maps.CameraUpdate of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by CameraUpdateFactory and applied by GoogleMap.moveCamera/animateCamera.
 */
public abstract class CameraUpdate {
    CameraUpdate() {
    }

    /**
     * The camera position this update gives on the given map.
     */
    abstract CameraPosition apply(GoogleMap map);
}
