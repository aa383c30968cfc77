/*
 * Wraps a Google map so that a route, a single route point with its nearby POIs, lists of map
 * items and caller-built markers can be drawn from one options object. setOptions copies an
 * RCMapOptions into fields and calls setup, which clears the map, draws route points, the route
 * line and markers, then starts background tasks that build marker images off the UI thread and
 * add them on it. Each placed item is recorded in two lookup maps: one by marker for focusing, one
 * by id string for info windows and click callbacks. Starting tracking in onStart and stopping it
 * in onStop share one lazily created location listener.
 */
package pt.beware.RouteCore.UI;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.DualHashBidiMap;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MapHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import junit.framework.Assert;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Point.PointType;
import pt.beware.RouteCore.R;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;

/**
 * This class is wrapper for google maps api to make placing routes along with radius easier. This class relies on
 * the Route class.
 */
public abstract class BaseRouteCoreGoogleMapBridge extends MapHelper {
    private static final String TAG = CodeUtils.getTag(BaseRouteCoreGoogleMapBridge.class);
    private static Typeface MARKER_INFO_TYPEFACE = Typeface.DEFAULT_BOLD;
    static LocationSource customLocationSource = null;
    /**
     * Display flags for the current setup: taken from the route when there is one, otherwise only
     * DISPLAY_MAP.
     */
    protected EnumSet<Route.MapOptions> mapOptions;
    protected int defaultColor = Color.BLACK;
    @Nullable
    protected Route route;
    private boolean myLocation = true;
    /**
     * Once set by a route with DISPLAY_RADIUS, this stays true for later setups, because setup
     * only ORs into it.
     */
    private boolean showPointRadius = false;
    private int margin;
    private MapContentType mapMode;
    private LocationSource.OnLocationChangedListener onLocationChangedListener;
    /**
     * The marker task started last; setup cancels it before starting new ones.
     */
    private AsyncTask<Void, Pair<MarkerOptions, MapItem>, Void> mAsyncTask;
    /**
     * Bumped by clearMarkers; each marker task keeps the value it started with and stops
     * publishing once the two differ. It is volatile because the background loop reads it off the
     * UI thread.
     */
    private volatile int mTaskGeneration;


    /**
     * Two-way map between placed markers and their items, so focusOnPoint can find the marker of
     * an item.
     */
    private DualHashBidiMap<Marker, MapItem> markers = new DualHashBidiMap<>();
    /**
     * Items keyed by the decimal string of their id, which is also the title given to markers
     * built here, so a tapped marker's title finds its item. A later item with the same id
     * replaces the earlier one.
     */
    private HashMap<String, MapItem> markers2 = new HashMap<>();

    @Nullable
    private Collection<? extends MapItem> points;
    @Nullable
    private Collection<MarkerOptions> markers2Draw;


    /**
     * PoiTypes to display on map
     */
    @NonNull
    private EnumSet<PointType> poiTypesToDisplay = EnumSet.of(PointType.POI);

    public BaseRouteCoreGoogleMapBridge(View view, GoogleMap map) {
        super(view, map);
    }

    public BaseRouteCoreGoogleMapBridge(View view, GoogleMap gMap, RCMapOptions options) {
        super(view, gMap);
        setOptions(options);
    }

    /**
     * Copies every display choice before clearing the dirty flag and calling setup, so setup reads
     * the new values; the dirty flag is false afterwards until a builder method sets it again.
     */
    public void setOptions(RCMapOptions opts) {
        options = opts;

        myLocation = opts.isEnableMyLocation();
        mapMode = opts.mode;
        route = opts.route;
        point = opts.point;
        points = opts.points;
        markers2Draw = opts.markers;
        userZoom = opts.userZoom;
        opts.setDirty(false);
        this.animateInitialCamera = !opts.skipInitialAnimation;

        setup();
    }

    protected void setup() {
        // With nothing to show, the map is left as is, without clearing markers or starting
        // tracking.
        if (route == null && point == null && points == null && markers2Draw == null) {
            Log.i(TAG, "Nothing to display on Map.");
        } else {
            clearMarkers();

            // Cancels the previous marker task so it stops publishing after clearMarkers.
            // mAsyncTask holds only the task started last; earlier ones stop through the
            // generation counter that clearMarkers moves on.
            if (mAsyncTask != null && mAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
                mAsyncTask.cancel(true);
            }

            if (route != null) {
                mapOptions = route.mapOptions();
            } else {
                mapOptions = EnumSet.of(Route.MapOptions.DISPLAY_MAP);
            }

            // With no route, mapOptions holds only DISPLAY_MAP, so this adds nothing to
            // showPointRadius.
            showPointRadius |= mapOptions.contains(Route.MapOptions.DISPLAY_RADIUS);

            if (!mapOptions.contains(Route.MapOptions.DISPLAY_MAP)) {
                Log.w(TAG, "mapOptions doesn't contain DISPLAY_MAP. Bailing out...");
            } else {

                // A fresh bounds builder per setup, so the bounds cover only what this setup
                // places.
                latLngBoundsBuilder = new LatLngBounds.Builder();

                // A mode whose object is missing, or a null mode, draws nothing here; the items in
                // points are still placed further down.
                if (mapMode == MapContentType.DISPLAY_ROUTE && route != null) {
                    // Place routePoints on the map
                    placeRoutePointsOnMap(route.getRoutePoints());

                    // Place POIs on the map
                    EnumSet<PointType> poiTypesToDisplay = EnumSet.of(PointType.POI, PointType.user);
                    List<Point> poisOfType = route.getPoisOfType(poiTypesToDisplay);
                    placePOISOnMapAsync(poisOfType);

                    // Place route line on the map
                    placeRouteLineOnMap(route);
                } else if (mapMode == MapContentType.DISPLAY_POINT_AND_POIS && point != null) {
                    placeRoutePointOnMap(point);
                    placePOISOnMapAsync(point.getClosestPoisOfType(poiTypesToDisplay));

                }
                
                if (gMap != null) {
                    if (options.listener != null) {
                        gMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                            @Override
                            public void onInfoWindowClick(Marker arg0) {
                                // Markers built here are titled with their item id, so a match
                                // means a placed item; any other marker, such as one from
                                // markers2Draw, goes to markerClicked.
                                MapItem point = markers2.get(arg0.getTitle());
                                if (point != null) {
                                    options.listener.routePointClicked(point);
                                } else {
                                    options.listener.markerClicked(arg0);
                                }
                            }
                        });
                    }

                    gMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
                        @Nullable
                        @Override
                        public View getInfoWindow(Marker marker) {
                            // Returning null keeps the default window frame; only the contents
                            // come from getInfoContents.
                            return null;
                        }

                        @Nullable
                        @Override
                        public View getInfoContents(Marker marker) {
                            // A marker with no known item gets null, which leaves the default
                            // contents for that marker.
                            MapItem mapItem = markers2.get(marker.getTitle());
                            View myContentsView = null;
                            if (mapItem != null) {
                                TextView textView = new TextView(getContext());
                                textView.setTypeface(MARKER_INFO_TYPEFACE);
                                textView.setText(mapItem.getName());
                                myContentsView = textView;
                                // Tick icon of 17 by 16 dp with 4 dp padding, drawn to the right
                                // of the name.
                                int h = ImageUtils.dp2px(16);
                                int w = ImageUtils.dp2px(17);
                                int padding = ImageUtils.dp2px(4);
                                Drawable tickMark = getResources().getDrawable(R.drawable.map_check);
                                if (tickMark != null) tickMark.setBounds(0, 0, w, h);
                                textView.setCompoundDrawables(null,null,tickMark,null);
                                textView.setCompoundDrawablePadding(padding);
                            }

                            return myContentsView;
                        }
                    });

                    // Caller-built markers widen the bounds but are not recorded in the lookup
                    // maps, so their clicks reach markerClicked unless their title equals an item
                    // id.
                    if (markers2Draw != null) {
                        for (MarkerOptions option : markers2Draw) {
                            latLngBoundsBuilder.include(option.getPosition());
                            gMap.addMarker(option);
                        }
                    }
                }

                LatLng center = new LatLng(0, 0);
                Log.d(TAG, "My location: " + myLocation);
                if (gMap != null && myLocation) {
                    gMap.setMyLocationEnabled(true);
                }

                // Called on every setup; the listener is created once, so repeated calls pass the
                // same instance to the manager.
                activateLocationTracking();

                // Place MapItems on the map
                placePOISOnMapAsync(points);

                Log.d(TAG, "Setup completed!");
            }
        }
    }

    protected abstract Bitmap getLocationBitmap();

    /**
     * Hides the built-in location dot and adds an image marker centred on the bitmap; it sits at
     * latitude and longitude zero until moved.
     */
    public void useCustomUserLocationMarker() {
        if (gMap != null) {
            gMap.setMyLocationEnabled(false);
            Bitmap bitmap = getLocationBitmap();
            myLocationMarker = gMap.addMarker(
                    new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .position(new LatLng(0, 0))
                            .anchor(0.5f, 0.5f)
            );
        }
    }

    /**
     * Null locations are dropped before reaching updateMyLocation.
     */
    public void activateLocationTracking() {
        if (onLocationChangedListener == null) {
            onLocationChangedListener = new LocationSource.OnLocationChangedListener() {

                @Override
                public void onLocationChanged(Location location) {
                    if (location != null) BaseRouteCoreGoogleMapBridge.this.updateMyLocation(location);
                }
            };
        }

        MySightLocationManager.getManager().activate(onLocationChangedListener);
    }

    /**
     * The background loop only builds marker options; adding markers and touching the lookup maps
     * and bounds happen in onProgressUpdate on the UI thread. initialState runs in onPostExecute,
     * or at once when there is nothing to place or no map.
     */
    private void placePOISOnMapAsync(final Collection<? extends MapItem> points) {
        if (points != null && gMap != null) {
            if (markers == null) Log.e(TAG+".placePOISOnMapAsync","markers == null");
            if (gMap == null) Log.e(TAG+".placePOISOnMapAsync","gMap == null");

            // Captured once so both callbacks can tell whether clearMarkers ran after this task
            // started.
            final int generation = mTaskGeneration;
            mAsyncTask = new AsyncTask<Void, Pair<MarkerOptions, MapItem>, Void>() {

                @Override
                protected Void doInBackground(Void... params) {

                    for (MapItem poi : points) {
                        // A changed generation ends the loop without cancelling, so onPostExecute
                        // still runs and calls initialState. A cancelled task skips onPostExecute,
                        // as AsyncTask calls onCancelled instead.
                        if (isCancelled() || generation != mTaskGeneration) break;

                        Log.d("MAP_BRIDGE", "Has location: " + poi.hasLocation());

                        // Items without a location are skipped and get no marker.
                        if (poi.hasLocation())
                            publishProgress(new Pair<>(makeMarkerOptions(poi), poi));
                    }
                    return null;
                }

                @SafeVarargs
                @Override
                protected final void onProgressUpdate(Pair<MarkerOptions, MapItem>... values) {
                    try {
                        // Checked again here because a clearMarkers may run between publishing and
                        // delivery; a stale update adds nothing.
                        if (generation != mTaskGeneration) return;
                        if (gMap != null) {
                            for (Pair val : values) {
                                if (val.first == null) Log.w(TAG+".placePOISOnMapAsync","value.first == null");
                                if (val.second == null) Log.w(TAG+".placePOISOnMapAsync","value.second == null");

                                final Marker marker = gMap.addMarker((MarkerOptions) val.first);
                                latLngBoundsBuilder.include(((MarkerOptions) val.first).getPosition());
                                // Nulled each time the builder grows, so any bounds or camera
                                // update derived from its earlier state is dropped.
                                latLngBounds = null;
                                cameraUpdateWithAllPoints = null;

                                markers.put(marker, (MapItem) val.second);
                                markers2.put(String.valueOf(((MapItem) val.second).getId()), (MapItem) val.second);
                                String id = marker.getId();
                            }
                        } else Log.e(TAG+".placePOISOnMapAsync","gMap == null!!!");
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage() + "", e);
                    }
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    Log.d(TAG, "placePOISOnMapAsync completed!");
                    initialState();
                }

            }.execute();
        } else {
            initialState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        activateLocationTracking();
    }

    @Override
    public void onStop() {
        super.onStop();
        MySightLocationManager.getManager().deactivate(onLocationChangedListener);
    }

    /**
     * Adds a plain marker and a red 2-pixel circle of the point's radius in metres for each
     * publicity point; these are not recorded in the lookup maps.
     */
    private void placePubOnMap(Route route) {
        if (gMap != null) {
            for (Point point : route.getPoisOfType(PointType.publicity)) {
                LatLng latLng = new LatLng(point.getLat(), point.getLng());
                gMap.addMarker(new MarkerOptions().position(latLng));
                CircleOptions circleOptions = new CircleOptions()
                        .center(latLng)   //set center
                        .radius(point.getRadius())   //set radius in meters
                        .strokeColor(Color.RED)
                        .strokeWidth(2);
                gMap.addCircle(circleOptions);
            }
        }
    }

    protected void placeRouteLineOnMap(Route route) {
        // The line is drawn only when the route's mapOptions include DISPLAY_ROUTE, and its
        // vertices widen the bounds too.
        if (gMap != null && mapOptions.contains(Route.MapOptions.DISPLAY_ROUTE)) {
            List<RCLocation> coordinates = route.getLine();
            PolylineOptions polylineOptions = new PolylineOptions();
            for (RCLocation coordinate : coordinates) {
                LatLng latLng = new LatLng(coordinate.getLatitude(), coordinate.getLongitude());
                polylineOptions.add(latLng);
                latLngBoundsBuilder.include(latLng);
            }
            // Alpha 0xAA is 170 of 255, so the line is about two-thirds opaque in the route's
            // colour; width is 5 dp.
            int color = ColorUtils.setAlphaComponent(route.getColor(), 0xAA);
            gMap.addPolyline(polylineOptions.width(ImageUtils.dp2px(5)).color(color));
        }
    }

    protected void placeRoutePointsOnMap(List<RoutePoint> routePoints) {
        for (RoutePoint point : routePoints) {
            placeRoutePointOnMap(point);
        }
    }

    /**
     * Stops get a marker, a POI stored as a route point throws a RuntimeException, and any other
     * type is passed over silently.
     */
    void placeRoutePointOnMap(RoutePoint point) {
        if (point != null) {
            switch (point.getType()) {
                case Stop:
                    placeMarker(point);
                    break;
                case POI:
                    throw new RuntimeException("POIs em Route Points????");
            }
        }
    }

    /**
     * Places only stops, and only when the route's mapOptions include DISPLAY_STOPS; otherwise the
     * array stays empty and nothing is placed. Hidden stops are skipped.
     */
    void placeRoutePointsOnMap() {
        if (route != null) {
            EnumSet<Route.MapOptions> options = route.mapOptions();

            SparseArray<RoutePoint> routePoints = new SparseArray<>();
            if (options.contains(Route.MapOptions.DISPLAY_STOPS)) {
                routePoints = route.getAllStops().clone();
            }

            // SparseArray is walked by index with valueAt, as its keys need not be consecutive.
            for (int i = 0; i < routePoints.size(); i++) {
                RoutePoint point = routePoints.valueAt(i);
                if (!point.isHidden()) {
                    placeMarker(point);
                }
            }
        }
    }

    /**
     * Uses the radius setting left by the last setup.
     */
    public void placeMarker(Point point) {
        placeMarker(point, showPointRadius);
    }

    /**
     * Places synchronously on the calling thread, unlike placePOISOnMapAsync, and records the
     * point in both lookup maps under its id.
     */
    public void placeMarker(Point point, boolean showRadius) {
        if (gMap != null) {
            LatLng latLng = new LatLng(point.getLat(), point.getLng());

            latLngBoundsBuilder.include(latLng);

            latLngBounds = null;
            cameraUpdateWithAllPoints = null;

            Log.d(TAG, "Place marker");
            AnchoredBitmap anchBmp = getPointImage(point);

            String title = String.valueOf(point.getId());
            Marker marker = gMap.addMarker(anchBmp.set(new MarkerOptions().position(latLng).title(title)));
            markers.put(marker, point);
            markers2.put(String.valueOf(point.getId()), point);

            if (showRadius) {
                CircleOptions circleOptions = new CircleOptions()
                        .center(latLng)   //set center
                        .radius(point.getRadius())   //set radius in meters
                        .strokeColor(defaultColor)
                        .strokeWidth(2);
                gMap.addCircle(circleOptions);
            }
        }
    }

    /**
     * Builds the marker only; the bounds take its position when it is placed, on the UI thread.
     */
    public MarkerOptions makeMarkerOptions(MapItem point) {
        LatLng latLng = new LatLng(point.getItemLatitude(), point.getItemLongitude());

        AnchoredBitmap anchBmp = getPointImage(point);
        return anchBmp.set(new MarkerOptions().position(latLng).title(String.valueOf(point.getId())));
    }

    /**
     * Balloon mode always uses the title balloon. Otherwise, POI mode or a non-route-point item
     * gets the POI image when it is a Point and the hotel image if not; only a route point outside
     * POI mode gets the route-point image. For example, a RoutePoint shown in DISPLAY_ROUTE mode
     * gets getRoutePointImage, but the same point in DISPLAY_POIS mode gets getPoiImage, since
     * RoutePoint is a Point here.
     */
    private AnchoredBitmap getPointImage(MapItem point) {
        return mapMode == MapContentType.DISPLAY_BALLOONS ? makeBalloonImage(point.getTitle()) :
                ((mapMode == MapContentType.DISPLAY_POIS) || !(point instanceof RoutePoint)) ?
                        ((point instanceof Point) ? getPoiImage(point) : getHotelImage(point)) : getRoutePointImage((RoutePoint) point);
    }

    protected abstract AnchoredBitmap getPoiImage(MapItem point);

    protected abstract AnchoredBitmap getHotelImage(MapItem hotel);

    protected abstract AnchoredBitmap getRoutePointImage(RoutePoint point);

    protected abstract AnchoredBitmap makeBalloonImage(String title);

    public void focusOnPoint(MapItem p) {
        focusOnPoint(p, true);
    }

    /**
     * Finds the marker through the two-way map; an item placed with no recorded marker just gets
     * the camera move. Following is turned off afterwards by passing null.
     */
    public void focusOnPoint(MapItem p, boolean animate) {
        zoomOnLocation(new LatLng(p.getItemLatitude(), p.getItemLongitude()), animate);
        Marker marker = markers.getKey(p);
        if (marker != null) {
            marker.showInfoWindow();
        }

        setFollowingUserAndPoint(null);
    }

    public void focusOnPointAndUser(@NonNull MapItem p, boolean animate) {
        // Fails with a JUnit assertion error on null before any camera work.
        Assert.assertNotNull(p);
        setFollowingUserAndPoint(new LatLng(p.getItemLatitude(), p.getItemLongitude()), animate);
    }

    /**
     * Order matters: clearMarkers retires any running task before the new one starts, so old
     * markers do not reappear on the cleared map.
     */
    public void updateMap(List<? extends MapItem> mapItems) {
        points = mapItems;
        clearMarkers();
        placePOISOnMapAsync(mapItems);
    }

    /**
     * Also retires every marker task started before, so none places markers on the cleared map.
     */
    @Override
    protected void clearMarkers() {
        super.clearMarkers();
        mTaskGeneration++;
    }

    /**
     * Items the bridge can place; the id string is used both as marker title and as the key for
     * info windows and clicks.
     */
    public interface MapItem {
        public int getId();

        public String getTitle();

        public String getName();

        public Double getItemLatitude();

        public Double getItemLongitude();

        /**
         * The async placement path adds only items for which this returns true.
         */
        public boolean hasLocation();
    }


    /**
     * An item with no data: every instance has id 0 and no location, so the async path never
     * places it.
     */
    public static class SimpleMapItem implements MapItem {
        @Override
        public int getId() {
            return 0;
        }

        @Nullable
        @Override
        public String getTitle() {
            return null;
        }

        @Nullable
        @Override
        public String getName() {
            return null;
        }

        @Nullable
        @Override
        public Double getItemLatitude() {
            return null;
        }

        @Nullable
        @Override
        public Double getItemLongitude() {
            return null;
        }

        @Override
        public boolean hasLocation() {
            return false;
        }
    }


    private enum MapContentType {
        DISPLAY_ROUTE, DISPLAY_POIS, DISPLAY_BALLOONS, DISPLAY_POINT_AND_POIS
    }


    /**
     * Empty click callbacks; subclasses override the ones they need.
     */
    public static class OnPointClick {
        public void routePointClicked(MapItem routePoint) {
        }

        public void markerClicked(Marker marker) {
        }
    }


    /**
     * Builder for what the bridge shows. Methods that change content or the listener set the dirty
     * flag, which setOptions clears once applied.
     */
    public static class RCMapOptions {
        private List<? extends MapItem> areas;
        @Nullable
        public Runnable onDirectionsListener;
        private int userZoom = 18;
        public boolean skipInitialAnimation = false;
        private Route route;
        public RoutePoint point;
        private MapContentType mode;
        private OnPointClick listener;
        public List<? extends MapItem> points;
        private Collection<MarkerOptions> markers;
        private boolean mDirty;
        private boolean enableMyLocation = true;

        public RCMapOptions() {
        }


        /**
         * Copies all fields except areas.
         */
        public RCMapOptions(RCMapOptions source) {
            this.route = source.route;
            this.point = source.point;
            this.mode = source.mode;
            this.listener = source.listener;
            this.points = source.points;
            this.markers = source.markers;
            this.userZoom = source.userZoom;
            this.mDirty = source.mDirty;
            this.enableMyLocation = source.enableMyLocation;
            this.onDirectionsListener = source.onDirectionsListener;
            this.skipInitialAnimation = source.skipInitialAnimation;
        }

        /**
         * Choosing a route clears any single point, so setup's route branch has no competing
         * point.
         */
        public RCMapOptions displayRoute(Route r) {
            this.route = r;
            this.point = null;
            this.mode = MapContentType.DISPLAY_ROUTE;
            this.mDirty = true;
            return this;
        }

        /**
         * The reverse of displayRoute: the route is cleared, and with no route setup uses the
         * default DISPLAY_MAP flags.
         */
        public RCMapOptions displayPointAndPois(RoutePoint p) {
            this.route = null;
            this.point = p;
            this.mode = MapContentType.DISPLAY_POINT_AND_POIS;
            mDirty = true;
            return this;
        }


        public RCMapOptions clickListener(OnPointClick l) {
            this.listener = l;
            mDirty = true;
            return this;
        }

        /**
         * Sets only the items and the mode; any route or point already set is kept.
         */
        public <T extends MapItem> RCMapOptions displayPoints(List<T> points) {
            this.points = points;
            this.mode = MapContentType.DISPLAY_POIS;
            mDirty = true;
            return this;
        }

        /**
         * Wraps one item in a new single-element list and uses POI mode, like displayPoints.
         */
        public <T extends MapItem> RCMapOptions displayPoint(T point) {
            List<T> list = new ArrayList<>();
            list.add(point);
            this.points = list;
            this.mode = MapContentType.DISPLAY_POIS;
            mDirty = true;
            return this;
        }

        /**
         * Leaves the mode unchanged; these markers are added in every mode once a map is present.
         */
        public RCMapOptions displayMarkers(Collection<MarkerOptions> markers) {
            this.markers = markers;
            mDirty = true;
            return this;
        }

        public int getUserZoom() {
            return userZoom;
        }

        public RCMapOptions userZoom(int userZoom) {
            this.userZoom = userZoom;
            mDirty = true;
            return this;
        }

        /**
         * This and the setters below do not set the dirty flag.
         */
        public RCMapOptions setEnableMyLocation(boolean enableMyLocation) {
            this.enableMyLocation = enableMyLocation;
            return this;
        }

        public boolean isEnableMyLocation() {
            return enableMyLocation;
        }

        public boolean isDirty() {
            return mDirty;
        }

        public void setDirty(boolean dirty) {
            mDirty = dirty;
        }

        public RCMapOptions onDirectionsListener(@Nullable Runnable r) {
            onDirectionsListener = r;
            return this;
        }

        public RCMapOptions skipInitialAnimation() {
            skipInitialAnimation = true;
            return this;
        }

        /**
         * Balloon mode draws every item as a balloon of its title, as chosen in getPointImage.
         */
        public RCMapOptions displayBalloons(List<? extends MapItem> points) {
            this.points = points;
            mode = MapContentType.DISPLAY_BALLOONS;
            return this;
        }
    }

    /**
     * The route point for DISPLAY_POINT_AND_POIS mode, copied from the options and null in other
     * modes.
     */
    @Nullable private RoutePoint point;
    private RCMapOptions options;
}
