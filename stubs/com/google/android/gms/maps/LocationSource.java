// Stand-in for com.google.android.gms.maps.LocationSource of the Google Maps Android API.
// The maps client is not used here: it draws nothing and never calls back without Google Play
// services and its map renderer, which these machines don't have. Only the members the project calls.
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of location fixes: after activate, it hands each new fix to the listener until
 * deactivate.
 */
public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
