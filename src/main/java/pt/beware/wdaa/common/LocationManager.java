/*
 * Resolves the location the app should use, chosen by the registry's selection type. The choices
 * are the device's last known fix, the entity's location, or the location of a selected area
 * within the current location's areas. One lazily created manager is shared, and it remembers the
 * last matched area so the area list need not be scanned again.
 */
package pt.beware.wdaa.common;

import android.location.Location;
import android.support.annotation.Nullable;

import com.renleren.common.utils.Log;

import java.util.List;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

public class LocationManager extends MySightLocationManager {

    private static final String TAG = "LocationManager";
    private static LocationManager manager;

    public static LocationManager getManager() {
        if (manager == null) manager = new LocationManager();
        return manager;
    }

    @Nullable
    private LocationsB2C.Area cachedArea;

    @Nullable
    public Location getCurrentSelectedLocation() {
        LOCATION sl = Registry.getCurrentSelectedLocation();
        Location loc = null;
        Log.d(TAG, "Using location type: " + sl);

        switch (sl) {
            case CURRENT:
                loc = getLastLocation();
                break;

            case HOTEL:
                loc = Entity.getEntity().getLocation();
                break;

            case AREA:

                int areaId = Registry.getAreaId();

                if (cachedArea != null && cachedArea.getLocationId() == areaId) {
                    loc = cachedArea.getLocation();
                    break;
                }

                List<LocationsB2C.Area> areas = LocationsB2C.getAreas(Registry.getLocationId());
                // The break below leaves only this loop; when no area matches, loc stays null and
                // null is returned.
                for (LocationsB2C.Area a : areas) {
                    if (a.getLocationId() == areaId) {
                        cachedArea = a;
                        loc = cachedArea.getLocation();
                        break;
                    }
                }

        }
        if (loc != null) Log.d(TAG, "Using location: " + loc);
        return loc;
    }

}
