/*
 * Hosts a Google map inside a fragment and drives it through a route-core bridge that is built
 * once the map is ready. onCreateView inflates the layout, checks Play services, adds the map view
 * and requests the map asynchronously. When the map arrives, configure builds the bridge and
 * applies options and UI settings, and afterInit is completed so callers can chain work. Options
 * set before the bridge exists are held and applied by configure on the next resume or visibility
 * change. A mode button cycles through MapMode states, any touch on the map drops back to MANUAL,
 * and a directions button appears when the options describe exactly one point.
 */
package pt.beware.wdaa.common;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.CFMapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.NotImplementedException;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.RoutePositioning;
import pt.beware.RouteCore.RoutePositioningListener;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.BaseRouteFragment;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.RouteCoreGoogleMapBridge;
import pt.beware.wdaa.old_stuff.Fragment;
import pt.beware.wdaa.util.Utils;

public class MySightMapFragment extends Fragment implements RoutePositioningListener {
    private static final String TAG = CodeUtils.getTag(MySightMapFragment.class);

    private GoogleMap map;
    private CFMapView mapView;
    @Nullable
    private BaseRouteCoreGoogleMapBridge mapBridge;
    /**
     * False when Play services are missing; mapView is then never created, so lifecycle forwarding
     * to it is skipped.
     */
    private boolean servicesAvailable;
    public BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

    /**
     * Starts in MANUAL and changes only through setMode, together with the button icon.
     */
    protected MapMode currentMode = MapMode.MANUAL;
    protected ImageButton modeButton;

    private String mTitle = "[MapFragment]";
    private ViewGroup viewGroup;
    /**
     * Set when options arrive before the bridge exists; the next onResume or setUserVisibleHint
     * then runs configure and clears it.
     */
    private boolean configureWhenIsShow;
    @Nullable
    private View overlayView;
    /**
     * Completed once the first map callback has configured the bridge; trySetResult keeps a later
     * completion from throwing.
     */
    TaskCompletionSource<Void> afterInit = new TaskCompletionSource<>();
    @Nullable
    private Button directionsButton;
    /**
     * Read from the hosting activity when the map arrives; decides whether configure registers for
     * position updates.
     */
    private boolean shouldTrackUser;

    @Nullable
    public BaseRouteCoreGoogleMapBridge getMapBridge() {
        return mapBridge;
    }

    /**
     * Put an empty view to cover the map.
     */
    public void setOnOverlayClickListener(View.OnClickListener listener) {
        // A non-null listener adds one full-size empty view over the map, created once and then
        // reused; a null listener removes it.
        if (listener != null) {
            if (overlayView == null) {
                overlayView = new View(getActivity());
                viewGroup.addView(overlayView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // Raised above the other children so that it receives the clicks instead of them.
                overlayView.bringToFront();
            }
            overlayView.setOnClickListener(listener);
        } else {
            ViewUtils.remove(overlayView);
            overlayView = null;
        }
    }

    public View getModeButton() {
        return modeButton;
    }

    /**
     * Use to execute code when the map is ready.
     */

    public Task<Void> afterInit() {
        return afterInit.getTask();
    }

    protected void configure() {
        // Runs again on each deferred configure and replaces the bridge; map may still be null
        // here, in which case the UI settings and the mode button are skipped.
        mapBridge = new RouteCoreGoogleMapBridge(mapView, map);

        if (mapOptions != null) mapBridge.setOptions(mapOptions);

        if (map != null && map.getUiSettings() != null) {
            map.getUiSettings().setZoomControlsEnabled(false);
            map.getUiSettings().setMapToolbarEnabled(false);
            setupModeButton();
        }

        // This is only true when the host implements RouteDisplayInterface, which
        // registerAsListener relies on for its cast.
        if (shouldTrackUser) registerAsListener();

        if (Registry.isB2B()) {
            mapBridge.setInitialState(new Runnable() {
                @Override
                public void run() {
                    // Animates unless the options ask to skip the first camera move. A single
                    // point starts in POINT mode, and anything else starts in ALL.
                    boolean animated = mapOptions == null || !mapOptions.skipInitialAnimation;
                    setMode(isSinglePoint() ? MapMode.POINT : MapMode.ALL, animated);

                }
            });
        }

    }

    public CFMapView getMapView() {
        return mapView;
    }

    public View getRootView() {
        return viewGroup;
    }

    @Nullable
    @Override
    protected String getScreenName() {
        return mTitle;
    }

    /**
     * Creates a screenNameBundle to be used to send arguments to {@link MySightMapFragment fragment}
     *
     * @param name of bundle
     */
    public static Bundle screenNameBundle(String name) {
        Bundle b = new Bundle();
        b.putString("title", name);
        return b;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString("title");
        } else {
            Log.i("No title!");
        }
        // A view that was already built is returned again instead of inflating a new map, which
        // keeps the existing map and bridge.
        if (viewGroup != null) {
            return ViewUtils.remove(viewGroup);
        }

        viewGroup = (ViewGroup) inflater.inflate(R.layout.layout_map_fragment, container, false);
        // Runs before the Play services check, so the directions button can show even when there
        // is no map.
        setupDirectionsButton(getPointIfSingle());

        servicesAvailable = GooglePlay.isAvailable(getActivity());
        if (!servicesAvailable) {
            GooglePlay.displayGooglePlayInstallerDialog(getActivity());
            return viewGroup;
        }

        configureWhenIsShow = false;

        mapView = createAndAttachMapView(viewGroup);

        mapView.onCreate(savedInstanceState);

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;

                if (getActivity() instanceof BaseRouteFragment.RouteDisplayInterface) {
                    shouldTrackUser = ((BaseRouteFragment.RouteDisplayInterface) getActivity()).shouldTrackUser();
                }

                configure();

                if (!shouldTrackUser && mapBridge != null) mapBridge.waitingToFocusOnAll = false;

                // Completed after configure, so tasks chained on afterInit find the bridge in
                // place.
                afterInit.trySetResult(null);
            }
        });

        return viewGroup;
    }

    protected void registerAsListener() {
        // Without a route, the shared LocationManager is started. With a route, this fragment
        // subscribes to route positioning, which onDestroy undoes.
        if (((BaseRouteFragment.RouteDisplayInterface) getActivity()).getRoute() == null) {
            LocationManager.getManager().start();
        } else {
            RoutePositioning.getOrFail().addListener(this);
        }
    }

    protected void setupModeButton() {
        modeButton = (ImageButton) viewGroup.findViewById(R.id.mode_button);
        Utils.setElevation(true, modeButton);
        ImageUtils.tint(modeButton, Color.DKGRAY);
        modeButton.setVisibility(View.VISIBLE);
        // The built-in location button is turned off, and the mode button stands in its place.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click moves to the next mode in the cycle defined by MapMode.next, which
                // depends on whether the options hold a single point.
                setMode(currentMode.next(isSinglePoint()));
            }
        });
    }

    /**
     * Sets the map mode and sets up the mode button icon.
     */
    public void setMode(MapMode mapMode) {
        setMode(mapMode, true);
    }

    /**
     * Sets the map mode and sets up the mode button icon.
     *
     * @param animated if the camera movement should be animated.
     */
    public void setMode(MapMode mapMode, boolean animated) {
        Log.d("MAPS", "Set map mode");
        // Without a bridge, only the button icon and currentMode change, so the mode is recorded
        // but the camera does not move.
        if (mapBridge != null) {

            switch (mapMode) {
                case USER:
                    mapBridge.setFollowingUser(true);
                    break;
                case MANUAL:
                    mapBridge.setFollowingUser(false);
                    break;

                case POINT:
                    // POINT with no single point leaves the camera and the following state
                    // untouched.
                    BaseRouteCoreGoogleMapBridge.MapItem point = getPointIfSingle();
                    if (point != null) {
                        mapBridge.setFollowingUser(false);
                        mapBridge.focusOnPoint(point, animated);
                    }
                    break;

                case ALL:
                    mapBridge.setFollowingUser(false);
                    point = getPointIfSingle();
                    if (point != null) {
                        // With one point, ALL frames both that point and the user; otherwise it
                        // fits all points.
                        mapBridge.focusOnPointAndUser(point, animated);
                    } else {
                        mapBridge.showAllPoints(animated);
                    }
                    break;
            }
        }

        setModeOnButton(mapMode);

        currentMode = mapMode;
    }

    private void setModeOnButton(MapMode m) {
        int res;
        switch (m) {
            case USER:
                res = R.drawable.map_user;
                break;

            case MANUAL:
                res = R.drawable.map_manual;
                break;

            case POINT:
                res = R.drawable.aug_reality;
                break;

            case ALL:
                // ALL shows a different icon when there is a single point, because the next press
                // then goes to POINT.
                if (getPointIfSingle() != null) {
                    res = R.drawable.map_next;
                    break;
                }
                res = R.drawable.map_all;
                break;

            default:
                // Reached only by a MapMode value not listed above.
                throw new NotImplementedException("Unknown MapMode");
        }

        if (modeButton != null) modeButton.setImageResource(res);
    }

    /**
     * Will setup the directions button on the menu if the mapOptions have a point for the directions.
     */
    @Nullable
    public Button setupDirectionsButton() {
        return setupDirectionsButton(getPointIfSingle());
    }

    /**
     * Will hide the directions button if it exists or do nothing otherwise.
     */
    public void hideDirectionsButton() {
        if (directionsButton != null) directionsButton.setVisibility(View.GONE);
    }

    @Nullable
    public Button getDirectionsButton() {
        return directionsButton;
    }

    /**
     * Sets up the button if it doesn't exist and resets its visibility and any onclick listeners.
     */
    @Nullable
    public Button getOrSetupDirectionsButton() {
        if (directionsButton == null) setupDirectionsButton();
        return directionsButton;
    }

    @Nullable
    protected Button setupDirectionsButton(@Nullable final BaseRouteCoreGoogleMapBridge.MapItem point) {
        // Without a single point nothing changes, and an existing button keeps its earlier state.
        if (point == null) return null;

        if (directionsButton == null) {
            directionsButton = (Button) viewGroup.findViewById(R.id.directions);
            assert directionsButton != null;
            BaseApp.theme().setColorsOnButtonOverWhite(directionsButton);
            Utils.setElevation(true, directionsButton);
        }
        // Text, visibility and listener are reset on every call, so the listener always targets
        // the latest point.
        directionsButton.setText(Localization.tf("Label_wdaa_get_directions"));
        directionsButton.setVisibility(View.VISIBLE);
        directionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The optional hook runs before the external directions screen is opened.
                if (mapOptions != null && mapOptions.onDirectionsListener != null)
                    mapOptions.onDirectionsListener.run();

                UrlUtils.Coordinates.OpenDirections.open(getActivity(), point.getName(), point.getItemLatitude(), point.getItemLongitude());
            }
        });

        return directionsButton;
    }

    public boolean isSinglePoint() {
        return getPointIfSingle() != null;
    }

    @Nullable
    protected BaseRouteCoreGoogleMapBridge.MapItem getPointIfSingle() {

        // Returns the one point the options describe. That is the point field alone when points is
        // null or empty, or the sole entry of points when point is null or equal to it. For
        // example, point A with points [A] gives A, point A with [B] gives null, and [A, B] gives
        // null.
        if (mapOptions == null) return null;

        RoutePoint point = mapOptions.point;
        List<? extends BaseRouteCoreGoogleMapBridge.MapItem> points = mapOptions.points;

        if (point != null && CollectionUtils.isEmpty(points)) return point;

        if (points != null && points.size() == 1 && (point == null || point.equals(points.get(0))))
            return points.get(0);

        return null;
    }

    private CFMapView createAndAttachMapView(ViewGroup parentView) {
        // Touches on the map drop any automatic mode, so the camera stops following while the user
        // pans.
        CFMapView newMapView = new CFMapView(getActivity(), new GoogleMapOptions());
        newMapView.setOnMapTouchListener(new CFMapView.MapTouchListener() {
            @Override
            public void onMapTouched(MotionEvent ev) {
                if (currentMode != MapMode.MANUAL) setMode(MapMode.MANUAL);
            }
        });
        // Index 0 places the map beneath the layout's other children.
        parentView.addView(newMapView, 0);
        // Initializes the Maps API so that its factory classes work before the map is ready.
        MapsInitializer.initialize(getActivity());
        return newMapView;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapBridge != null) mapBridge.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapBridge != null) mapBridge.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // MapView needs these lifecycle calls forwarded to it; they are skipped when no map view
        // was created.
        if (servicesAvailable) mapView.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (servicesAvailable) mapView.onDestroy();
        // registerAsListener's route listener goes with the fragment.
        RoutePositioning.removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapBridge != null) mapBridge.onResume();

        if (servicesAvailable) mapView.onResume();

        // Applies options that arrived before the bridge existed.
        if (configureWhenIsShow) {
            configure();
            configureWhenIsShow = false;
        }
    }

    /**
     * Route positioning events reach this fragment but are ignored; these callbacks do nothing.
     */
    @Override
    public void onLocationChanged(Location fix) {

    }

    @Override
    public void onEnteringStop(RoutePoint toStop) {

    }

    @Override
    public void onExitingStop(RoutePoint fromStop) {

    }

    @Override
    public void onEnteringPoint(Point toPoint) {

    }

    @Override
    public void onExitingPoint(RoutePoint fromPoint) {

    }

    @Override
    public void onSection(RoutePoint fromPoint, RoutePoint toPoint, double pathPercentage) {

    }

    public enum MapMode {
        MANUAL, USER, POINT, ALL;

        /**
         * Without a single point, MANUAL or USER goes to ALL, ALL goes to USER, and then back to
         * ALL. With one point, MANUAL or USER goes to POINT, POINT goes to ALL, and ALL goes back
         * to POINT.
         */
        public MapMode next(boolean isSinglePoint) {
            switch (this) {
                case USER:
                case MANUAL:
                    return isSinglePoint ? POINT : ALL;

                case ALL:
                    return isSinglePoint ? POINT : USER;

                case POINT:
                    return ALL;

                default:
                    throw new NotImplementedException("Not all cases implemented on the switch.");
            }

        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (configureWhenIsShow) {
            configure();
            configureWhenIsShow = false;
        } else if (isVisibleToUser && mapOptions != null && mapOptions.isDirty()) {
            setRCMapOptions(mapOptions);
        }
    }

    public void setRCMapOptions(BaseRouteCoreGoogleMapBridge.RCMapOptions options) {
        if (options == null) Log.w(TAG, "options == null");
        else {
            mapOptions = options;
            // With no bridge yet, the options wait for configure; otherwise they are applied at
            // once.
            if (mapBridge == null) configureWhenIsShow = true;
            else mapBridge.setOptions(options);
        }
    }

    @Nullable
    public GoogleMap getMap() {
        return map;
    }

    public Task<GoogleMap> getMapTask() {
        // Resolves at once when the map is already known, and otherwise when the map view's
        // callback delivers it; mapView must exist.
        if (map != null) return Task.forResult(map);

        final TaskCompletionSource<GoogleMap> source = new TaskCompletionSource<>();
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                source.setResult(googleMap);
            }
        });

        return source.getTask();
    }

    public void updateMap(List<? extends BaseRouteCoreGoogleMapBridge.MapItem> items) {
        // Items are ignored until the bridge exists.
        if (mapBridge == null) return;
        mapBridge.updateMap(items);

    }

    /**
     * Lets a host expose its map fragment, which may be null.
     */
    public interface MapFragmentContainer {
        @Nullable
        MySightMapFragment getMapFragment();
    }

    /**
     * Delegates to the map view, so it needs Play services and needs onCreateView to have run.
     */
    public ViewGroup getViewToDisallowInterceptTouchEvent() {
        return mapView.getViewToDisallowInterceptTouchEvent();
    }

    public void setViewToDisallowInterceptTouchEvent(ViewGroup viewToDisallowInterceptTouchEvent) {
        mapView.setViewToDisallowInterceptTouchEvent(viewToDisallowInterceptTouchEvent);
    }

}
