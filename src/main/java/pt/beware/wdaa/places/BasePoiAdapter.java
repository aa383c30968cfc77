/*
 * Keeps a list of points sorted by their distance from the selected location and filters it by
 * category codes and a maximum distance. Location updates, whether from the listener or from
 * explicit calls, rewrite each point's distance in place, then re-sort and re-filter. Category and
 * distance settings are held in fields that filterItem reads for each item, so each filter call
 * only has to record the new settings and restart the adapter's filter. The list given to the
 * constructor is shared with the base adapter and is the one whose distances are updated.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UnitUtils;
import com.google.android.gms.maps.LocationSource;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.LocationManager;

public abstract class BasePoiAdapter<T extends Point, V extends View> extends CFArrayAdapter2<T, V> implements LocationSource.OnLocationChangedListener, FilterCategory.CategoryFilter, FilterCategory.DistanceFilter {
    private static final String TAG = CodeUtils.getTag(PlacesAdapter.class);
    private final List<T> objects;
    private static NumberFormat nf = new DecimalFormat("@#");
    private Location location;
    /**
     * Null means no category filter is active. Otherwise it holds the selected category codes.
     */
    @Nullable private TreeSet<String> catsSet;
    private SparseIntArray routesIdsColors;
    /**
     * Both fields hold the same limit, in kilometres and in metres. A value of zero or less
     * disables the distance filter.
     */
    private int maxDistanceKm;
    private int maxDistanceM;

    /**
     * The same list is kept here so distance updates reach the items the base adapter shows.
     * setInitialLocation runs from the constructor, so an override runs before the subclass's own
     * fields are set.
     */
    public BasePoiAdapter(Context context, List<T> objects) {
        super(context, objects);
        this.objects = objects;
        setInitialLocation();
    }

    /**
     * Seeds distances and ordering from the currently selected location. It does nothing when no
     * location is selected yet.
     */
    protected void setInitialLocation() {
        Location location = LocationManager.getManager().getCurrentSelectedLocation();
        if (location != null) {
            onLocationChanged(location);
        }
    }

    /**
     * Only stores the location, which addSorted(List) and setSorted later use. Distances and order
     * are left unchanged.
     */
    public void updateLocation() {
        this.location = LocationManager.getManager().getCurrentSelectedLocation();
    }

    public void useLocation() {
        LocationManager.getManager().addListenerAndLocate(this);
    }

    public void stopLocating() {
        LocationManager.getManager().removeListener(this);
    }

    /**
     * The fractional part is dropped before formatting, so 152.9 is passed on as 152. Null gives
     * an empty string.
     */
    protected static String distanceToText(@Nullable Float distanceTo) {
        return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
    }

    @Override
    public void onLocationChanged(Location location) {
        // Location.distanceTo is in metres, so a move of less than 100 m from the stored location
        // is ignored and the current order stays. For example, a new fix 60 m away returns here,
        // while one 150 m away re-sorts.
        if (location == null || (this.location != null && this.location.distanceTo(location) < 100)) {
            Log.v("nope");
            return;
        } else {
            Log.v("Location! " + location);
        }

        this.location = location;
        updateObjectLocations(location);
        sort();
    }

    public void updateObjectLocations() {
        updateObjectLocations(LocationManager.getManager().getCurrentSelectedLocation());
    }

    /**
     * After the distances change, the distance filter is applied again so items that have moved in
     * or out of range are updated. It is skipped while no limit is set.
     */
    private void updateObjectLocations(Location location) {
        if (location == null) {
            Log.d(TAG, "updateObjectLocations: No location");
            return;
        }

        Log.d("PLACES", "Update object location for " + location.getLatitude() + " lon " + location.getLongitude());
        for (T object : objects) {
            object.setDistanceTo(location);
        }

        if (maxDistanceKm > 0) {
            filter(maxDistanceKm);
        }
    }

    /**
     * Updates the point's distance from the current selected location, adds it, sorts and filters the adapter.
     * Falls back to the point's own location when there is no selected location.
     *
     * @param point the Point to add.
     */
    public void addSorted(@Nullable T point) {
        if (point != null) {
            Location location = LocationManager.getManager().getCurrentSelectedLocation();
            if (location == null) {
                location = point.getLocation();
            }
            point.setDistanceTo(location);
            add(point);
            sort();
            filter();
        }
    }

    /**
     * Distances are only refreshed when a location has been stored, not from the manager. Change
     * notifications are held back during the bulk add and turned on again before sorting and
     * filtering.
     */
    public void addSorted(List<T> result) {
        if (location != null) {
            for (T t : result) {
                t.setDistanceTo(location);
            }
        }
        setNotifyOnChange(false);
        addAll(result);
        setNotifyOnChange(true);
        sort();
        filter();
    }

    /**
     * Works like addSorted(List), but replaces the contents instead of appending to them.
     */
    public void setSorted(List<T> points) {
        if (location != null) {
            for (T t : points) {
                t.setDistanceTo(location);
            }
        }
        setNotifyOnChange(false);
        set(points);
        setNotifyOnChange(true);
        sort();
        filter();
    }

    public void sort() {
        sort(new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                // Commons Lang's compare puts null before any value, so points with no known
                // distance sort first, followed by the rest from nearest to farthest.
                return ObjectUtils.compare(lhs.getLastDistance(), rhs.getLastDistance());
            }
        });
    }

    public static <T extends Point> void openPoint(Context context, T point) {
        if (point.hasContents()) {
            Router.getPlaceDetailIntentBuilder(context).point(point).start();
        }
    }

    @Override
    public void filter(List<FilterCategory> selectedItems) {
        // An empty selection clears the category filter and filters with a null constraint.
        // Otherwise the selected codes replace any earlier set.
        synchronized (mLock) {
            if (selectedItems.isEmpty()) {
                catsSet = null;
                getFilter().filter(null);
            } else {
                catsSet = new TreeSet<>();
                for (FilterCategory category : selectedItems) {
                    catsSet.add(category.code);
                }
                filter();
            }
        }
    }

    /**
     * The value is in kilometres. For example, 5 becomes a limit of 5000 m, and 0 turns the
     * distance limit off.
     */
    @Override public void filter(int value) {
        maxDistanceKm = value;
        maxDistanceM = value * 1000;
        Log.i(TAG, "Distance Filter: " + maxDistanceM);
        filter();
    }

    public void filter() {
        // With three categories and a 5 km limit the constraint is "3-5000", and with no category
        // filter it is "-5000". filterItem does not read the constraint; the item checks use the
        // fields.
        getFilter().filter(""+(catsSet!=null?catsSet.size():"")+"-"+ maxDistanceM);
    }

    @Override
    protected boolean filterItem(@NonNull Point item, String constraint) {
        // A point passes only if both checks pass. While a category filter is set, points without
        // a subtype code are dropped. Points with no known distance always pass the distance
        // check.
        return (catsSet == null || (item.getSubTypeNameCode() != null && catsSet.contains(item.getSubTypeNameCode()))) &&
               (maxDistanceM <= 0 || item.getLastDistance() == null || item.getLastDistance() <= maxDistanceM);
    }


}
