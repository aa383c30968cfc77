/*
 * Runs the augmented-reality camera view and picks which markers to show according to a mode
 * supplied by its delegate. Route modes listen to RoutePositioning and rebuild POI and stop
 * markers from location fixes, at most once per update interval. Point and manual modes take
 * location from LocationManager and receive markers through setPoints or setArLocations. Each way
 * of loading markers clears the shared ARData first and then sets the maximum zoom from the
 * farthest distance.
 */
package pt.beware.wdaa.ar;

import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.widget.Toast;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFApp;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UnitUtils;
import com.google.android.gms.maps.LocationSource;
import com.zenbetra.augmented_reality.activity.TargetedAugmentedReality;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.data.DataSource;
import com.zenbetra.augmented_reality.ui.Marker;
import com.zenbetra.augmented_reality.ui.Radar;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.mutable.MutableInt;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.RouteCoreHelper;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.LocationManager;

public class ArFragment extends TargetedAugmentedReality implements RoutePositioningListener, LocationSource.OnLocationChangedListener {

    //~ Static fields / initializers ===========================================================================================================

    public static final int UPDATE_INTERVAL_IN_MILLIS = 90000;
    /**
     * Divisor from meters to the value given to setMaxZoom: a farthest point at 2000 m gives 2.5.
     */
    public static final float M_TO_KM = 800;
    private static final String TAG = CodeUtils.getTag(ArFragment.class);
    public static final long MAX_DISTANCE_METERS = 200000000;

    private static final String locale = Locale.getDefault().getLanguage();

    /**
     * Zero or below keeps every point in sortAndFilter; a positive value keeps only that many
     * sorted points and is also passed when taking the closest stops in update.
     */
    public static int MAX_POINTS = -1;

    /**
     * getArMode is read once in onCreate; getPoints is consulted only in SPECIFIC_POINTS mode, and
     * setupAr is called only in MANUAL mode.
     */
    public static interface ARDataSourceDelegate {

        ArFragment.ARMode getArMode();

        List<Point> getPoints();

        void setupAr(ArFragment arFragment);
    }

    static {
        Radar.setPaddingY(60);
    }

    //~ Instance fields ========================================================================================================================

    private ArFragment.ARMode arMode;
    /**
     * Must be set through setDelegate before onCreate, unless the host activity implements the
     * interface, in which case onCreate replaces it with the activity.
     */
    @NonNull private ARDataSourceDelegate mDelegate;
    private String mTitle;
    private RoutePositioning routePositioning;
    /**
     * Publicity markers gathered in onEnteringPoint; appended on every update and dropped when a
     * stop is entered.
     */
    private List<Marker> otherPointsMarkers;
    /**
     * Time in milliseconds before which a fix won't trigger a refresh; zero means the next fix
     * refreshes and recomputes the zoom.
     */
    private long nextUpdate;

    //~ Methods (extended) =====================================================================================================================

    public void setDelegate(@NonNull ARDataSourceDelegate delegate) {
        this.mDelegate = delegate;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        if (UnitUtils.getSystem() == UnitUtils.System.IMPERIAL) {
            imperial();
        } else {
            metric();
        }

        Radar.circleImage = BitmapFactory.decodeResource(getResources(), R.drawable.radar_view);

        useCollisionDetection = true;
        super.onCreate(savedInstanceState);

        if (getArguments() != null) mTitle = getArguments().getString("title");

        // Location arrives instead through onLocationChanged, from LocationManager or
        // RoutePositioning as wired in onStart.
        setUsingBuiltInLocation(false);

        setMaxZoom(2f);


        Radar.icon = BitmapFactory.decodeResource(this.getResources(), R.drawable.star);

        // If the owner activity is ARDataSourceDelegate we set it as the delegate
        if (getActivity() instanceof ARDataSourceDelegate) mDelegate = (ARDataSourceDelegate) getActivity();

        // The mode is fixed for the fragment's life; the route modes register for route events
        // only if a RoutePositioning instance exists.
        arMode = mDelegate.getArMode();

        switch (arMode) {
            case CURRENT_STOP: {
                routePositioning = RoutePositioning.getInstance();
                if (routePositioning != null) routePositioning.addListener(this);

                break;
            }
            case CLOSEST_POINTS: {
                routePositioning = RoutePositioning.getInstance();

                if (routePositioning != null) routePositioning.addListener(this);

                break;
            }
            case SPECIFIC_POINTS:
                if (mDelegate.getPoints() != null) setPoints(mDelegate.getPoints());
                break;

            case MANUAL:
                // Called synchronously, so the delegate can load markers with setPoints or
                // setArLocations while the fragment is still being created.
                mDelegate.setupAr(this);
                break;
        }
    }

    @Override public void onStart() {
        super.onStart();

        // Makes the first fix after a restart refresh the markers and the zoom at once.
        nextUpdate = 0;

        // Location-based modes get fixes from LocationManager. The others listen to the route
        // again, since onStop removed them, and replay its current location once.
        if (arMode.isLocationRequired()) {
            LocationManager.getManager().activate(this);
        } else if (routePositioning != null) {
            routePositioning.addListener(this);
            onLocationChanged(routePositioning.getCurrentLocation());
        }
    }

    @Override public void onStop() {
        super.onStop();

        if (arMode.isLocationRequired()) {
            LocationManager.getManager().deactivate();
        } else if (routePositioning != null) {
            RoutePositioning.removeListener(this);
        }
    }

    //~ Enums ==================================================================================================================================

    public enum ARMode {
        CURRENT_STOP,
        CLOSEST_POINTS,
        SPECIFIC_POINTS,
        MANUAL;

        /**
         * True for SPECIFIC_POINTS and MANUAL, which onStart and onStop connect to
         * LocationManager; the route modes return false.
         */
        public boolean isLocationRequired() {
            return (this == SPECIFIC_POINTS || this == MANUAL);
        }
    }

    //~ Methods ================================================================================================================================

    public void setPoints(List<Point> points) {
        ARData.clearMarkers();
        MutableInt further = new MutableInt(-1);
        ArDataSource localData = new ArDataSource(getResources(), sortAndFilter(points, further));
        setMaxZoom(further.getValue() / M_TO_KM);
        ARData.addMarkers(localData.getMarkers());
    }

    /**
     * Markers are cleared at once but added only after the last known location arrives; the zoom
     * uses the place farthest from that location, and any failure goes to the logging
     * continuation.
     */
    public void setArLocations(final List<ArDataSource3.ArPlace> places) {
        ARData.clearMarkers();
        Task<Location> loc = MySightLocationManager.getManager().getLastLocationTask();
        loc.onSuccess(new Continuation<Location, Void>() {
            @Override public Void then(Task<Location> task) throws Exception {
                Location location = task.getResult();
                float maxDistance = -1;
                for (ArDataSource3.ArPlace place : places) {
                    float placeDistance = place.location.distanceTo(location);
                    if (placeDistance>maxDistance) maxDistance = placeDistance;
                }
                DataSource localData = new ArDataSource3(getResources(), places);
                setMaxZoom(maxDistance / M_TO_KM);
                ARData.addMarkers(localData.getMarkers());
                return null;
            }
        }).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * A current location of exactly 0,0 counts as unknown and falls back to the last
     * LocationManager fix, then to the centre of the points; in that last case nextUpdate is reset
     * so the next real fix refreshes. Each point is paired with its distance as an RCLocation, the
     * list is sorted and trimmed by MAX_POINTS, and the last entry's distance is written to
     * furtherOut, or 2000 when the list is empty.
     */
    private List<Point> sortAndFilter(Collection<Point> points, @Nullable MutableInt furtherOut) {
        int further = 2000;
        Location currentLocation = ARData.getCurrentLocation();
        if (currentLocation.getLatitude()==0 && currentLocation.getLongitude()==0) {
            Location lastLocation = LocationManager.getManager().getLastLocation();
            if (lastLocation!=null) {
                currentLocation = lastLocation;
            } else {
                currentLocation = RCLocation.getCenterOfPoints(points);
                nextUpdate = 0;
            }
        }

        List<RCLocation> list = new ArrayList<>();
        for (Point point : points) {
            list.add(new RCLocation(point, currentLocation));
        }
        Collections.sort(list);
        if (MAX_POINTS>0 && list.size()>MAX_POINTS) list = list.subList(0, MAX_POINTS);

        if (list.isEmpty()) Log.w(TAG, "No points to show");
        else further = (int)list.get(list.size()-1).distance;
        ArrayList<Point> newPoints = new ArrayList<>();
        for (RCLocation l : list) newPoints.add(l.stop);
        list.clear();
        Log.i(TAG, "New Points: " + points +" further: "+further);
        if (furtherOut!=null) furtherOut.setValue(further);
        return newPoints;
    }


    /**
     * Every non-null fix reaches the base class, but a refresh runs at most once per 90 s: route
     * modes rebuild their markers, and the zoom is recomputed only when nextUpdate was zero, as on
     * the first fix after onStart or after a fallback in sortAndFilter.
     */
    @Override public void onLocationChanged(@Nullable Location location) {
        if (location != null) {
            super.onLocationChanged(location);
            Log.v(TAG, "onLocationChanged");
            if (System.currentTimeMillis() >= nextUpdate) {
                if (arMode == ARMode.CURRENT_STOP || arMode == ARMode.CLOSEST_POINTS) {
                    update(location);
                }

                if (nextUpdate == 0) updateZoom();

                nextUpdate = System.currentTimeMillis() + UPDATE_INTERVAL_IN_MILLIS;

                super.onLocationChanged(location);
            }
        }
    }

    /**
     * Zooms to 1.2 times the farthest marker distance, so a farthest marker at 1000 m gives 1.5;
     * with no markers the distance stays at -1.
     */
    private void updateZoom() {
        double distance = -1;
        for (Marker m : ARData.getMarkers()) if (m.getDistance() > distance) distance = m.getDistance();
        setMaxZoom((float)(distance * 1.2 / M_TO_KM));
    }

    /**
     * Only publicity points are handled, and test devices show a toast; the point's markers join
     * otherPointsMarkers, and that whole list is added to ARData.
     */
    @Override public void onEnteringPoint(Point point) {
        if (point.getType() == Point.PointType.publicity) {
            if (CFApp.isTestDevice()) Toast.makeText(getActivity(), "PUBLICITY!!!", Toast.LENGTH_SHORT).show();

            if (otherPointsMarkers == null) otherPointsMarkers = new ArrayList<>();
            otherPointsMarkers.addAll(new ArDataSource(getResources(), CFListUtils.list(point)).getMarkers());
            ARData.addMarkers(otherPointsMarkers);
        }
    }

    /**
     * Markers already added to ARData stay until the next clear.
     */
    @Override public void onEnteringStop(RoutePoint stop) {
        otherPointsMarkers = null;
    }

    @Override public void onExitingPoint(RoutePoint point) {
    }

    @Override public void onExitingStop(RoutePoint stop) {
    }

    @Override public void onSection(RoutePoint stopBefore, RoutePoint stopAfter, double percentage) {
    }

    /**
     * Rebuilds all markers for the route modes: the route's POIs sorted around the user, the
     * closest original stops in CURRENT_STOP, then the publicity markers. The zoom divides the
     * farthest POI distance by 1000 in integer arithmetic before scaling, so 2500 m gives 2 × 1.5
     * = 3.0.
     */
    private void update(Location location) {
        ARData.clearMarkers();
        MutableInt further = new MutableInt(-1);
        List<Point> pois = sortAndFilter(routePositioning.getRoute().getPoisOfType(Point.PointType.POI), further);
        List<Marker> markers = new ArDataSource(getResources(), pois).getMarkers();

        if (arMode==ARMode.CURRENT_STOP) {
            List<RouteCoreHelper.OriginalStop> closestStops = RouteCoreHelper.getClosestStops(location);
            if (closestStops!=null) {
                ArDataSource2 source2 = new ArDataSource2(getResources(), CFListUtils.firsts(closestStops, MAX_POINTS));
                markers.addAll(source2.getMarkers());
            }
        }

        if (otherPointsMarkers!=null) markers.addAll(otherPointsMarkers);
        setMaxZoom((float)(further.getValue()/1000 * 1.5));
        Log.i(TAG, "Update. Markers: " + markers.size());
        ARData.addMarkers(markers);
    }

    /**
     * Replaces all markers with stop markers; the farthest distance is only logged, and the zoom
     * stays as it was.
     */
    public void setOriginalPoints(List<RouteCoreHelper.OriginalStop> points) {
        ARData.clearMarkers();
        int further=0;
        for (RouteCoreHelper.OriginalStop point : points) further = (int)Math.max(further, point.distance);
        Log.i(TAG, "New Points: " + points + " further: " + further);
        ArDataSource2 localData = new ArDataSource2(getResources(), points);
        ARData.addMarkers(localData.getMarkers());
    }

    @Override protected void markerTouched(Marker marker) {
        // Do nothing
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // mTitle comes from the "title" argument built by screenNameBundle and is null when the
        // fragment has no arguments.
        if (isVisibleToUser) BaseApp.analyticsScreen(mTitle);
    }

    public static Bundle screenNameBundle(String title) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        return bundle;
    }


}
