/*
 * Renders a route's stops as a vertical column of diagram stop views. For sequential routes, it
 * also animates a marker down that column as positioning callbacks arrive. onCreateView gets the
 * route from the host activity, builds one stop view per stop and records each row's top pixel
 * offset in positions. That array later drives both the marker's jump to a stop and its movement
 * between stops. Subclasses supply the stop view, its height, the marker's left margin and its
 * bitmap. Tracking is registered in onStart and removed in onDestroyView, only when the route is
 * sequential.
 */
package pt.beware.RouteCore.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.LocationSource;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;

/**
 * A Fragment showing the stops of a given {@link pt.beware.RouteCore.Route}, using a custom UI (diagram view).
 * <p/>
 * Assumes that the Activity implements {@link RouteDisplayInterface}.
 */
public abstract class BaseRouteFragment extends Fragment
        implements RoutePositioningListener, BaseDiagramStop.OnRoutePointClickListener {

    /**
     * Fixed ID lets a marker already in the location layout be found and reused instead of being
     * added again.
     */
    public static final int LOCATION_VIEW_ID = 562;
    public static final int SIZE_DP = 30;
    /**
     * Converted from 30 dp to pixels once, at class load.
     */
    public static final int SIZE_PX = ImageUtils.dp2px(SIZE_DP);
    private static final String TAG = CodeUtils.getTag(BaseRouteFragment.class);
    protected static int layout_id = 0;

    /**
     * Keyed sparse array from the route; it is walked by index, so index i is the i-th row in the
     * column.
     */
    private SparseArray<RoutePoint> allStops;
    private SparseArray<BaseDiagramStop> allDiagramStopInterfaces = new SparseArray<>();

    protected Route route;

    protected ScrollView scrollView;
    protected LinearLayout scrollParent;

    //// User location view + Tracking

    private boolean doTracking;
    private boolean hasReachedRouteFinalle = false;
    /**
     * Top pixel offset of each stop row, i * stopViewHeight; with a height of 120 px the third
     * stop (index 2) sits at 240.
     */
    private int[] positions;

    private ImageView locationView;
    private FrameLayout.LayoutParams locationViewLayoutParams;
    private List<Point> points;
    /**
     * Read once when the fragment instance is built; both positions and onSection scale by it.
     */
    private final int stopViewHeight = getViewHeight();
    /**
     * Last accepted fix, the reference point for the 100 m threshold in onLocationChanged.
     */
    private Location location;
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    private Handler handler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.b2c_route_fragment, container, false);

        scrollView = (ScrollView) layout.findViewById(R.id.scrollview);
        scrollParent = (LinearLayout) scrollView.getParent();

        final ViewGroup pointsLayout = (ViewGroup) scrollView.findViewById(R.id.points_layout);
        final FrameLayout locationLayout = (FrameLayout) scrollView.findViewById(R.id.location_layout);

        // Setup for route and setup touch listener:

        RouteDisplayInterface activity = (RouteDisplayInterface) getActivity();
        // The host activity must implement RouteDisplayInterface, or this cast fails.
        route = activity.getRoute();

        allStops = route.getAllStops();
        positions = new int[allStops.size()];

        // Only sequential routes get the marker, the visited-state selection and the positioning
        // listener.
        doTracking = route.getType() == Route.RouteType.sequential;

        final int leftMargin = getLeftMargin();

        // Seeds the stop distances and the 100 m reference with the manager's last fix, if there
        // is one.
        location = MySightLocationManager.getManager().getLastLocation();

        for (int i = 0; i < allStops.size(); i++) {
            final RoutePoint stop = allStops.valueAt(i);
            positions[i] = i * stopViewHeight;
            if (location != null) stop.setDistanceTo(location);
            BaseDiagramStop stopView = makeDiagramStop(scrollView.getContext(), null);
            stopView.setOnClickListener(this);
            // The connecting line is drawn for every row except the last.
            stopView.drawLine(i < allStops.size() - 1);
            stopView.setupWithRoutePoint(route, stop);
            if (doTracking) {
                // Visited stops are shown as selected.
                stopView.setSelected(!stop.isNotVisited());
            }
            pointsLayout.addView(stopView);
        }

        if (doTracking) {
            setupUserLocationViewIfNeeded(leftMargin, locationLayout);
        }

        return layout;
    }

    protected abstract BaseDiagramStop makeDiagramStop(Context context, @Nullable BaseDiagramStop o);

    protected abstract int getLeftMargin();

    protected abstract int getViewHeight();

    @Override
    public void onStart() {
        super.onStart();
        if (doTracking) {
            RoutePositioning rp = RoutePositioning.getInstance();
            if (rp != null) rp.addListener(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onStart and is guarded by the same flag.
        if (doTracking) RoutePositioning.removeListener(this);
        super.onDestroyView();
    }

    private void setupUserLocationViewIfNeeded(final int leftMargin, FrameLayout locationLayout) {
        // A marker already in the layout is reused as is; only a newly made one gets the bitmap, a
        // place at the first stop and the subclass's left margin.
        locationView = (ImageView) locationLayout.findViewById(LOCATION_VIEW_ID);
        if (locationView == null) {
            locationView = new ImageView(locationLayout.getContext());
            locationView.setId(LOCATION_VIEW_ID);

            locationView.setImageBitmap(getLocationBitmap());
            locationLayout.addView(locationView, new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

            locationViewLayoutParams = (FrameLayout.LayoutParams) locationView.getLayoutParams();
            // With no stops, the marker keeps its default top.
            if (positions.length == 0) { // WTF?
                Log.wtf(TAG, new RuntimeException("positions.length == 0"));
            } else locationViewLayoutParams.topMargin = positions[0];
            locationViewLayoutParams.leftMargin = leftMargin;
            locationView.setLayoutParams(locationViewLayoutParams);
        }
    }

    public abstract Bitmap getLocationBitmap();

    void moveLocationViewToPointOrder(int order) {
        // Orders at or beyond the number of stops are ignored.
        if (order < positions.length) {
            int top = positions[order];
            moveLocationViewToPixel(top);
        }
    }

    void moveLocationViewToPixel(final int top) {
        // Animates the top margin from its current value to the target over 200 ms, reapplying the
        // params on each frame so the marker slides instead of jumping.
        final ValueAnimator anim = ValueAnimator.ofInt(locationViewLayoutParams.topMargin, top);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                locationViewLayoutParams.topMargin = (Integer) valueAnimator.getAnimatedValue();
                locationView.setLayoutParams(locationViewLayoutParams);
            }
        });
        anim.setDuration(200).start();
    }

    @Override
    public void onLocationChanged(final Location location) {
        // Only accept location changes if the difference is 100m or more
        if (location == null || (this.location != null && this.location.distanceTo(location) < 100)) {
            Log.v("nope");
            return;
        }

        Log.v("Location! " + location);

        // Only accepted fixes replace the reference, so small moves add up: two 60 m steps in one
        // direction give one ignored fix, then one accepted at 120 m.
        this.location = location;
        updateObjectLocations(location);
    }

    /**
     * Refreshes each stop's distance to the new fix; no view is redrawn here.
     */
    private void updateObjectLocations(Location location) {
        for (int i = 0; i < allStops.size(); i++) {
            final RoutePoint stop = allStops.valueAt(i);
            stop.setDistanceTo(location);
        }
    }

    @Override
    public void onEnteringStop(RoutePoint stop) {
        if (stop == null) {
            Log.wtf(TAG, "stop is null :|");
            return;
        }
        Log.d(TAG, stop.getName());
        Toast.makeText(getActivity(), stop.getName(), Toast.LENGTH_SHORT).show();

        // The stop number is used as the row index into positions.
        final int stopId = stop.getStopNumber();
        moveLocationViewToPointOrder(stopId);

    }

    @Override
    public void onExitingStop(RoutePoint stop) {}

    @Override
    public void onEnteringPoint(Point point) {}

    @Override
    public void onExitingPoint(RoutePoint point) {}

    @Override
    public void onSection(final RoutePoint stopBefore, RoutePoint stopAfter, double ratio) {
        // Places the marker a fraction of one row below the stop before: with a height of 120 px,
        // order 2 and ratio 0.5 this gives 240 + 60 = 300.
        int newPosition = (int) (positions[stopBefore.getOrder()] + (stopViewHeight * ratio));
        moveLocationViewToPixel(newPosition);
    }

    /**
     * Stops the shared positioning and detaches this fragment; does nothing when no positioning
     * instance exists.
     */
    private void stopReceivingPositionUpdates() {
        RoutePositioning rp = RoutePositioning.getInstance();
        if (rp != null) {
            rp.stopTracking();
            RoutePositioning.removeListener(this);
        }
    }

    /**
     * @return The fragment's {@link pt.beware.RouteCore.Route}, from the Activity via {@link pt.beware.RouteCore.UI.BaseRouteFragment.RouteDisplayInterface#getRoute()}.
     */
    public Route getRoute() {
        return route;
    }

    /**
     * Interface to be implemented by the activity to be able to pass data between the activity and the fragment(s).
     */
    public interface RouteDisplayInterface {
        public Route getRoute();
        public boolean shouldTrackUser();
    }
}
