/*
 * Hosts the places screen. It sets up the navbar, a filter tab row, a location switcher and a
 * loading overlay, and places a PlacesFragment in the body. Filter types arrive as
 * SetFilterTypesEventPlaces on the EventBus and become tabs. A tab click posts FilterEventsEvnt
 * back on the bus and, while the map is open, redraws the map from the PointsProvider. A location
 * choice, or a resume in a B2C build after moving at least the registry's distance threshold,
 * syncs routes for the place sections through RouteInteractor while the overlay shows, then posts
 * UpdatePlacesEvent.
 */
package pt.beware.wdaa.places;

import android.animation.Animator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.google.android.gms.maps.model.Marker;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.RouteInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.Events.FilterEventsEvnt;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventPlaces;
import pt.beware.wdaa.agenda.views.ClariceAgendaActivity;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.customViews.ChangeLocationView;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.places.events.UpdatePlacesEvent;
import pt.beware.wdaa.services.Configuration;

/**
 * Implements MapFragmentContainer so that whoever holds this activity can reach the current map
 * fragment through getMapFragment.
 */
public class PlacesActivity extends CFActivity implements MySightMapFragment.MapFragmentContainer {
    /**
     * Bound to the main looper, so showLoading and hideLoading can be called from any thread and
     * still touch views on the UI thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private EventBus mBus;
    private View tabRow;
    private HorizontalTabView tabView;
    private ViewGroup mainContainer;
    private ChangeLocationView changeLocationView;
    /**
     * Rebuilt on every SetFilterTypesEventPlaces. Its indexes are the positions the tab click
     * listener receives, because updateTabs hands this same list to the tab view.
     */
    private List<HorizontalTabView.TabItem> tabs;
    /**
     * Index of the tab selected when the tabs are set up, taken from the saved category; it is 0
     * when no saved category matches.
     */
    private int currentPos;
    protected NavBar navBar;
    protected ImageCache imageCache;

    /**
     * The map button and the tab click listener both call pointsProvider without a null check, so
     * a provider must be set before either of them can run.
     */
    public void setPointsProvider(PointsProvider pointsProvider) {
        this.pointsProvider = pointsProvider;
    }


    /**
     * Queried afresh each time the map opens, and on each tab click while the map is open.
     */
    public interface PointsProvider {
        List<Point> getValidPoints();
    }

    private PointsProvider pointsProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.poi_newscreen);

        navBar = (NavBar) findViewById(R.id.navbar);
        imageCache = ImageCache.getInstance();

        // The tab row starts hidden and is only shown once filter types arrive on the bus.
        initTabs();

        mainContainer = (ViewGroup) findViewById(R.id.body_drawer);
        // B2B builds hide the location switcher and never give it items or a listener;
        // onBackPressed still queries it, so the view must exist in the layout.
        if (!Registry.isB2B()) {
            initChangeLocationButton();
        } else {
            changeLocationView = (ChangeLocationView) findViewById(R.id.changeLocationBtn);
            changeLocationView.setVisibility(View.GONE);
        }

        // Bus events registration
        mBus = EventBus.getDefault();
        // Registration lets onEventMainThread receive filter types; onDestroy undoes it.
        mBus.register(this);

        // The icons must be loaded before initNavBar, which sets mapOpen as the right button's
        // first drawable and tints it.
        mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);
        mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);
        mapContainer = findViewById(R.id.mapContainer);
        loadingContainer = findViewById(R.id.loadingContainer);
        ProgressBar bar = (ProgressBar) findViewById(R.id.progress);
        TextView message = (TextView) findViewById(R.id.message);
        loadingContainer.setBackgroundColor(Configuration.getSecondaryColor());
        message.setTextColor(Configuration.getSubtitleColor());
        message.setText("Updating places for your location...");

        initNavBar();

        // The fragment is only added on first creation; after a recreation the fragment manager
        // restores it, and replacing it here would discard the restored instance.
        if (savedInstanceState == null) {
            initFragment();
        }

        /*
         * Map
         */
        mapFragment = new MySightMapFragment();

        StatisticConstants.Places.list();
    }

    /**
     * Rebuilt on each map open with the provider's current points and the click handlers, then
     * handed to the new map fragment.
     */
    BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;

    @Override
    protected void onDestroy() {
        // The bus is unregistered before super.onDestroy, so no events are delivered to a
        // destroyed activity.
        Utils.unregisterBus(mBus, this);
        super.onDestroy();
    }

    // ---------------------------------------------------------------
    // ----------------------- Navbar methods ------------------------
    // ---------------------------------------------------------------

    private void initNavBar() {
        navBar = (NavBar) findViewById(R.id.navbar);

        navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        pt.beware.wdaa.util.Utils.setElevation(true, navBar);
        setupLeftNavbarButton();
        navBar.setOuterRightButtonDrawable(mapOpen);
        ImageUtils.tint(navBar.getOuterRightButton(), BaseApp.theme().getNavBarTextColor());
        navBar.setOuterRightButtonClickListener(mapButtonClickListener);
        navBar.getOuterRightButton().setScaleType(ImageView.ScaleType.FIT_CENTER);
        navBar.noExitButton();
        navBar.noInnerRightButton();
        navBar.noConciergeView();
        navBar.noLeftDownButton();
        navBar.setTextColor(BaseApp.theme().getNavBarTextColor());

        // Title precedence: the selected_category extra wins, then the screen name from the
        // extras, then the configured POI label. For example, a category extra "museums" gives the
        // title Localization.tf("museums") even when a screen name is present.
        String name = pt.beware.wdaa.util.Utils.getAppScreenName(getIntent().getExtras());
        if (name == null) {
            name = Configuration.getConfiguration().getPoiLabel("Label_wdaa_poi");
        }
        if (Registry.isB2C()) {
            navBar.getTitleView().setAllCaps(true);
        }
        final String category = getIntent().getStringExtra("selected_category");
        if (category != null) {
            name = Localization.tf(category);
        }
        setTitle(name);
    }

    /**
     * Protected so a subclass can replace the left button; by default it shows the back icon and
     * no menu.
     */
    protected void setupLeftNavbarButton() {
        navBar.setBackButtonDrawable(imageCache.getIcon(ImageCache.Icon.BACK));
        navBar.noMenuButton();
    }

    /** Sets global title and navbar title without a resId */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }

    // ---------------------------------------------------------------
    // ---------------------- Fragment methods -----------------------
    // ---------------------------------------------------------------

    private void initFragment() {
        PlacesFragment fragment = new PlacesFragment();
        FragmentManager fm = getSupportFragmentManager();
        // Tagged with the class name, so the fragment can later be found by tag.
        fm.beginTransaction().replace(R.id.new_realtabcontent, fragment, PlacesFragment.class.getName()).commit();
    }

    // ---------------------------------------------------------------
    // ---------------------- Change location methods ----------------
    // ---------------------------------------------------------------

    private void initChangeLocationButton() {
        // The index into items is the position onItemSelected receives; the same list is passed to
        // setItems, so the positions line up.
        final List<ChangeLocationView.MenuItem<MySightLocationManager.LOCATION>> items = ChangeLocationView.buildDefaultLocations(getResources());

        changeLocationView = (ChangeLocationView) findViewById(R.id.changeLocationBtn);

        ImageUtils.tint(changeLocationView, Color.WHITE);

        changeLocationView.setItemSelectedListener(new ChangeLocationView.MenuAdapter.OnItemSelected() {
            @Override
            public void onItemSelected(int pos) {
                changeLocationView.close();
                ChangeLocationView.MenuItem<MySightLocationManager.LOCATION> menuItem = items.get(pos);
                ChangeLocationView.saveSelectedLocation(pos, menuItem);
                changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(menuItem.getType()));
                // The dummy view is removed again when the sync finishes.
                changeLocationView.addDummyView();
                showLoading();
                // Passes force as true, whereas the resume path passes false; showLoading runs
                // again inside updatePlaces, which just restarts the fade.
                updatePlaces(LocationManager.getManager().getCurrentSelectedLocation(), true);
            }

        });

        // Restores the switcher icon from the persisted choice before the items are attached.
        setChangeLocationInitialState(items);

        changeLocationView.setRoot(mainContainer);

        changeLocationView.setItems(items);
    }

    /**
     * Validates the stored menu position against the item count. For example, a stored pos of 5
     * with 4 items, or -1, resets the registry to position 0 with CURRENT and shows the CURRENT
     * icon; pos 2 shows the icon of items[2]'s type.
     */
    private void setChangeLocationInitialState(List<ChangeLocationView.MenuItem<MySightLocationManager.LOCATION>> items) {
        MySightLocationManager.LOCATION locationType = Registry.getCurrentSelectedLocation();
        if (locationType == MySightLocationManager.LOCATION.CURRENT) {
            changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(MySightLocationManager.LOCATION.CURRENT));
        } else {
            int pos = Registry.getSelectedLocationMenuPos();
            if (pos < 0 || pos >= items.size()) {
                Registry.get().setLocationMenuPos(0).setCurrentSelectedLocation(MySightLocationManager.LOCATION.CURRENT);
                changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(MySightLocationManager.LOCATION.CURRENT));
            } else {
                ChangeLocationView.MenuItem<MySightLocationManager.LOCATION> item = items.get(pos);
                changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(item.getType()));
            }
        }
    }

    // ---------------------------------------------------------------
    // -------------------------- Tabs methods -----------------------
    // ---------------------------------------------------------------

    /**
     * Inits the filter types tabs
     */
    private void initTabs() {
        // Hidden until updateTabs receives a non-null list.
        tabRow = findViewById(R.id.tabRow);
        tabRow.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        tabRow.setVisibility(View.GONE);
        pt.beware.wdaa.util.Utils.setElevation(true, tabRow);

        tabView = (HorizontalTabView) findViewById(R.id.tabs);
        tabView.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        tabView.setSelectedIndicatorColors(BaseApp.theme().getNavBarTextColor());

        tabView.setTabClickListener(new HorizontalTabView.OnTabClickListener() {
            @Override public void onTabClick(ViewGroup viewGroup, View v, int pos) {

                // pos indexes the tabs list, since that is the list given to the tab view in
                // updateTabs.
                HorizontalTabView.TabItem item = tabs.get(pos);
                Log.d(TAG, "Clicked tab: " + item.getName());
                StatisticConstants.Places.filter(item.getName());

                ((SlidingTabStrip) viewGroup).setSelectedPos(pos);

                if (mBus != null) {
                    // Broadcasts the tab name on the bus so that subscribers can filter by it.
                    mBus.post(new FilterEventsEvnt(item.getName()));
                }

                // Only refreshes the map while it is shown; a closed map picks up new points the
                // next time it opens.
                if (isMapOpen) {
                    mapFragment.updateMap(pointsProvider.getValidPoints());
                }
            }
        });
    }

    /**
     * Updates the tabs
     * @param tabNames - The tabs
     */
    private void updateTabs(List<HorizontalTabView.TabItem> tabNames) {
        // A null list leaves the tab row as it was.
        if (tabNames != null) {

            Log.d("PLACES", "Update tabs with event types size: " + tabNames.size());
            Log.d("PLACES", "Current pos: " + currentPos);

            // setTabs and setup rebuild the tab views, so the selection, text colour and even
            // distribution are applied afterwards.
            tabView.setTabs(tabNames);
            tabView.setup();
            tabView.setSelectedPos(currentPos < 0 && currentPos >= tabNames.size() ? 0 : currentPos);

            tabView.setTextColor(BaseApp.theme().getNavBarTextColor());

            tabRow.setVisibility(View.VISIBLE);

            tabView.distributeEvenlyIfFits();
            // The scroll is posted so that it runs after layout, once the tab widths are known.
            tabView.post(new Runnable() {
                @Override public void run() {
                    tabView.scrollToTab(currentPos, 0);
                }
            });
        }
    }

    // ---------------------------------------------------------------
    // -------------------------- Map methods ------------------------
    // ---------------------------------------------------------------

    private Drawable mapOpen;
    private Drawable mapClose;
    private MySightMapFragment mapFragment;
    private View mapContainer;
    private View loadingContainer;

    /**
     * Location updates run only between onStart and onStop.
     */
    @Override protected void onStart() {
        super.onStart();
        LocationManager.getManager().start();
        BaseApp.analyticsScreen("PLACES_SCREEN");
    }

    @Override protected void onResume() {
        super.onResume();
        if (Registry.isB2C()) {
            // Only B2C builds check for a location change on every resume.
            checkForNewPlaces();
        }
    }

    @Override protected void onStop() {
        super.onStop();
        LocationManager.getManager().stop();
    }

    @Nullable @Override
    public MySightMapFragment getMapFragment() {
        return mapFragment;
    }

    private boolean isMapOpen;

    /**
     * Each click flips isMapOpen after closing or building the map, and toggleButton then reads
     * the flag: opening shows the mapClose icon, closing shows mapOpen.
     */
    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        public void onClick(View v) {

            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {

                // Get valid points to display on the map
                mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(pointsProvider.getValidPoints());

                mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
                    @Override
                    public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
                        // The cast relies on the map items being the Point objects given to
                        // displayPoints.
                        final Point valuePoint = (Point) p;
                        Router.getPlaceDetailIntentBuilder(PlacesActivity.this).point(valuePoint).start();
                    }

                    @Override
                    public void markerClicked(Marker marker) {

                    }
                });

                setupMap();
                isMapOpen = true;

                StatisticConstants.Places.mapList();
            }

            toggleButton();
        }
    };

    private void setupMap() {
        // A new fragment each time, because closeMap removes the previous one from the fragment
        // manager.
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    private void closeMap() {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        // Removes the instance installed by the latest setupMap, since mapFragment still refers to
        // it.
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    private void toggleButton() {
        navBar.setOuterRightButtonDrawable(isMapOpen ? mapClose: mapOpen);
    }
    // end of map methods

    @Override
    public void onBackPressed() {
        // Back first closes an open switcher menu, and only leaves the screen when no menu is
        // open.
        if (changeLocationView.isMenuOpen()) {
            changeLocationView.close();
        } else {
            super.onBackPressed();
        }
    }


    // ---------------------------------------------------------------
    // ---------------------- Places sync methods --------------------
    // ---------------------------------------------------------------

    private void checkForNewPlaces() {

        Location lastRequestLocation = Registry.getLastRequestLocation();
        Location currentLocation = LocationManager.getManager().getCurrentSelectedLocation();

        // With no current location nothing happens and the cached places stay as they are.
        if (currentLocation != null) {

            Log.d("PLACES", "Last request location is: " + lastRequestLocation);
            Log.d("PLACES", "Current location is: " + currentLocation);

            // Compared against Location.distanceTo, which returns meters. With a threshold of 500,
            // a move of 320 m syncs nothing, while 750 m triggers an update.
            int DISTANCE_THRESHOLD = Registry.getDistanceThreshold();

            // If lastRequestLocation is not null check if we need to update by comparing the current location with the last request.
            // If the last request was done at least the distance threshold away from the current position we should update places
            if (lastRequestLocation == null) {
                Log.d("PLACES", "Last request location is null update");
                updatePlaces(currentLocation, false);
            } else {
                float distance = lastRequestLocation.distanceTo(currentLocation);
                Log.d("PLACES", "Distance is " + distance + " meters");
                if (distance >= DISTANCE_THRESHOLD) {
                    Log.d("PLACES", "Update places");
                    updatePlaces(currentLocation, false);
                }
            }
        }
    }


    /**
     * Callers ignore the returned task; the loading overlay and the bus event carry the outcome to
     * the UI.
     */
    private Task<Void> updatePlaces(Location location, boolean force) {
        Log.d("PLACES", "Going to update places");
        showLoading();
        // Both the places and the collection places sections are synced in one call.
        final List<Route.AppSectionCode> appSectionCodes = CFListUtils.list(Route.AppSectionCode.PLACES, Route
                .AppSectionCode.COLLECTIONS_PLACES);

        RouteInteractor ri = BaseApp.interactorsFactory.getRouteInteractor();

        // The continuation runs when the sync finishes, successfully or not. It runs on the UI
        // thread because it touches views.
        return ri.syncRoutes(appSectionCodes, location, force).continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {
                // The overlay is hidden and the dummy view removed on every outcome. A failed or
                // cancelled task is returned unchanged so its error propagates, and in that case
                // no UpdatePlacesEvent is posted.
                hideLoading();
                changeLocationView.removeDummyView();
                if (task.isFaulted() || task.isCancelled()) {
                    return task;
                }
                Log.d("PLACES", "Places synced");
                // Posted only after a successful sync, for subscribers to reload their places.
                EventBus.getDefault().post(new UpdatePlacesEvent());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * At the start of the fade the alpha is reset to 0 and the view made visible, then it fades to
     * 1 over 300 ms.
     */
    private void showLoading() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingContainer.animate().alpha(1) // / Fade in
                        .setDuration(300)
                        .setListener(new AnimationUtils.SimpleAnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                loadingContainer.setAlpha(0);
                                loadingContainer.setVisibility(View.VISIBLE);
                            }
                        }).start();;
            }
        });
    }

    /**
     * Fades to 0 over 300 ms and then sets the view GONE. setListener replaces the listener left
     * by showLoading, so only the GONE step runs when this fade ends.
     */
    private void hideLoading() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingContainer.animate().alpha(0) // / Fade out
                        .setDuration(300)
                        .setListener(new AnimationUtils.SimpleAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                loadingContainer.setVisibility(View.GONE);
                            }
                        }).start();;
            }
        });
    }

    // ---------------------------------------------------------------
    // ----------------------- Bus listeners -------------------------
    // ---------------------------------------------------------------

    public void onEventMainThread(SetFilterTypesEventPlaces e) {

        // The list is rebuilt from scratch, so tab positions match the newest set of types.
        List<String> types = e.getTypes();
        tabs = new ArrayList<>();
        for (String t : types) {
            tabs.add(new ClariceAgendaActivity.Tab(t));
        }

        Log.d("PLACES", "Set filter types: " + types);

        // sort tabs
        Collections.sort(tabs, ClariceAgendaActivity.ALPHABETICAL_ORDER);

        // add all tab
        tabs.add(0, new ClariceAgendaActivity.AllTab());

        // add top tab
        if (e.isContainsTop()) {
            // Top goes at index 1, right after All.
            tabs.add(1, new ClariceAgendaActivity.TopTab());
        }

        // add fav tab
        if (Registry.isB2B()) {
            // Fav is also inserted at index 1, so with both present the order is All, Fav, Top,
            // then the sorted types.
            tabs.add(1, new ClariceAgendaActivity.FavTab());
        }

        // check if there is a saved pos
        currentPos = getSavedPos(tabs);

        updateTabs(tabs);
    }

    /**
     * Looks up the saved category with indexOf against a new Tab of that name. When indexOf finds
     * no equal tab it returns -1, which Math.max turns into 0, the All tab.
     */
    private int getSavedPos(List<HorizontalTabView.TabItem> tabs) {
        int currentPos = 0;
        String lastCategory = Registry.getSelectedCategory();

        if (lastCategory != null) {
            HorizontalTabView.TabItem tab = new ClariceAgendaActivity.Tab(lastCategory);
            Log.d("PLACES", "Last selected category: " + tab);
            if (tabs != null) {
                currentPos = Math.max(0, tabs.indexOf(tab));
            }
        }
        return currentPos;
    }

}
