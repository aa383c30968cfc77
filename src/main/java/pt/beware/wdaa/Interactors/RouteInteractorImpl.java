/*
 * Syncs routes through RouteCore using the Registry's content levels and its single trip profile.
 * When no location is given, B2B mode uses 0,0. Other modes try the selected location, then the
 * entity location of the original entity id, then the Registry's B2C location, and fall back to
 * 0,0. After a successful sync outside B2B mode the location used is stored in the Registry as the
 * last request location.
 */
package pt.beware.wdaa.Interactors;

import android.location.Location;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.EntityLocation;
import pt.beware.wdaa.services.LocationsB2C;

public class RouteInteractorImpl implements RouteInteractor {

    private static final String TAG = CodeUtils.getTag(RouteInteractorImpl.class);

    @Override
    public Task<Void> syncRoutes(final List<Route.AppSectionCode> appSectionCodeList, boolean force) {
        Log.d(TAG, "Sync routes");

        Task<Void> task;

        // B2B skips the location lookup entirely, but the zero coordinates are still sent to
        // RouteCore.
        if (Registry.isB2B()) {
            task = syncRoutes(appSectionCodeList, new RCLocation(0.0, 0.0), force);

        } else {

            Location currentLocation = LocationManager.getManager().getCurrentSelectedLocation();
            if (currentLocation == null) {
                Log.d(TAG, "We don't have a location, get hotel location");

                // Integer.valueOf throws NumberFormatException if the stored id string is not a
                // number, and it does so right away, before any Task exists.
                EntityLocation entity = EntityLocation.getByOriginaEntitylId(Integer.valueOf(Registry.getOriginalEntityIdStr()));

                if (entity != null) {

                    Log.d(TAG, "We choose location: " + entity.getName());
                    currentLocation = entity.getLocation();
                    Log.d(TAG, "We have location: " + currentLocation);
                } else {
                    // If for some reason there isn't an EntityLocation, fall back to the registry's location.
                    LocationsB2C loc = LocationsB2C.getByID(Registry.getLocationId());
                    if (loc != null) {
                        currentLocation = loc.getLocation();
                    }
                }
            }

            // Reached when every source gave nothing; the sync still runs with a 0,0 point, which
            // routeSync then records as the last request location.
            if (currentLocation == null) {
                Log.w(TAG, "syncRoutes: NO LOCATION!");
                currentLocation = new RCLocation(0.0, 0.0);
            }

            task = syncRoutes(appSectionCodeList, currentLocation, force);
        }
        return task;
    }

    @Override
    public Task<Void> syncRoutes(final List<Route.AppSectionCode> appSectionCodeList,
                                 Location location, boolean force) {
        // Copied into a new ArrayList because routeSync and RouteCore take ArrayList parameters.
        ArrayList<Integer> contentLevels = new ArrayList<>(Registry.getContentLevels());
        //We only have 1 profile possible
        ArrayList<Integer> tripProfiles = CFListUtils.list(new Integer[]{Registry.getTripProfileId()});

        return routeSync(location, contentLevels, tripProfiles, appSectionCodeList, force);
    }

    private Task<Void> routeSync(final Location loc, ArrayList<Integer> contentLevels,
                                 ArrayList<Integer> tripProfiles, List<Route.AppSectionCode> appSectionCodes,
                                 boolean force) {
        Log.d(TAG, "Route sync for: " + appSectionCodes);
        // onSuccess lets a failed RouteCore sync pass its error through and leaves the last
        // request location unchanged.
        return RouteCore.getCore().syncRoutes(contentLevels, tripProfiles, loc, appSectionCodes, force).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // The mode is read again when the sync completes; in B2B mode even an explicitly
                // passed location is not recorded.
                if (!Registry.isB2B()) {
                    Log.d(TAG, "Sets the request location for lat: %s lon: %s", loc.getLatitude(), loc.getLongitude());
                    Registry.get().setLastRequestLocation(loc);
                }
                return null;
            }
        });
    }

}
