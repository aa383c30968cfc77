/*
 * Hosts the agenda screen in one of two modes chosen by Entity: an experiences mode showing only a
 * web page, or an agenda mode with a list fragment, category tabs and a toggleable map. In agenda
 * mode the activity is registered on the default EventBus, a SetFilterTypesEventAgenda builds the
 * tabs, and a tab click posts FilterEventsEvnt with the tab name and refreshes an open map. Map
 * points come from an EventsProvider given through setEventsProvider. The bus is unregistered on
 * destroy and before opening an event's detail from the map, then registered again in onResume.
 */
package pt.beware.wdaa.agenda.views;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.Events.FilterEventsEvnt;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventAgenda;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.concierge.views.WebViewFragment;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class ClariceAgendaActivity extends CFActivity {
    private static final String TAG = "AgendaActivity";

    private NavBar navBar;
    private HorizontalTabView tabView;
    private MenuHam menu;
    private final int color = BaseApp.theme().getNavBarTextColor();

    /**
     * Default bus; onResume checks the registration because a map point click unregisters before
     * opening a detail screen.
     */
    private EventBus mBus = EventBus.getDefault();

    ClariceAgendaFragment agendaFragment;

    private int currentPos;
    MySightMapFragment mapFragment;
    private View mapContainer;
    /**
     * True only while the map fragment is attached; mapFragment is assigned in setupMap before
     * this flag is raised.
     */
    private boolean isMapOpen;
    private ImageCache imageCache;
    private Drawable mapOpen;
    private Drawable mapClose;
    /**
     * Source of the map's events; while it is null the map button cannot open the map.
     */
    private EventsProvider mEventsProvider;
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
    /**
     * Filter tabs in display order with All first; their indexes match the positions reported by
     * tab clicks. Null until the first filter-types event arrives.
     */
    private List<HorizontalTabView.TabItem> tabs;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageCache = ImageCache.getInstance();
        // Experiences mode shows only the web fragment; it never registers on the bus, builds tabs
        // or looks up the map container.
        if (Entity.getEntity().isExperiences()) {
            setContentView(R.layout.activity_b2b_booking);
            initNavBars();
            Entity e = Entity.getEntity();
            Fragment f = WebViewFragment.newInstance(e.getExperiencesUrl());

            FragmentManager fm = getSupportFragmentManager();
            fm.beginTransaction().add(R.id.container, f, "BOOKING_FRAGMENT").commit();
        } else {
            setContentView(R.layout.activity_clarice_agenda);
            mBus.register(this);

            // After a restore the fragment manager brings the list fragment back itself, so one is
            // added only on first creation.
            if (savedInstanceState == null) {
                setupFragment();
            }
            mapContainer = findViewById(R.id.mapContainer);
            // Icons are loaded before initNavBars, which puts mapOpen on the outer right button.
            mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);
            mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);
            initNavBars();
            initTabs();

            menu = (MenuHam) findViewById(R.id.menuham);
            navBar.setMenuButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    FrameLayout body = (FrameLayout) findViewById(R.id.body_drawerRouteList);
                    menu.openLayout(body);
                }
            });
        }
        StatisticConstants.Events.list();
        BaseApp.analyticsScreen("EVENTS_SCREEN");
    }

    @Override
    protected void onResume () {
        super.onResume();
        // Restores the registration dropped when a map point opened an event detail; the
        // isRegistered check avoids a second registration, which EventBus rejects.
        if (!Entity.getEntity().isExperiences() && !mBus.isRegistered(this)) {
            mBus.register(this);
        }
    }

    @Override
    protected void onDestroy () {
        Utils.unregisterBus(mBus, this);
        super.onDestroy();
    }


    public void setEventsProvider (EventsProvider eventsProvider) {
        mEventsProvider = eventsProvider;
    }

    /**
     * Create a new {@link ClariceAgendaFragment} to be placed in the activity layout
     */
    private void setupFragment () {
        FragmentManager fm = getSupportFragmentManager();
        // Reuses a fragment already held under the class-name tag; the replace uses the same tag
        // so later lookups find it.
        agendaFragment = (ClariceAgendaFragment) fm.findFragmentByTag(ClariceAgendaFragment.class.getName());

        // The list fragment gets an empty argument bundle.
        Bundle args = new Bundle();
        if (agendaFragment == null) {
            Log.d(TAG, "We don't have a fragment yet, create");
            agendaFragment = ClariceAgendaFragment.newInstance(args);
        }
        fm.beginTransaction().replace(R.id.container, agendaFragment, ClariceAgendaFragment.class.getName()).commit();
        Log.d(TAG, "Added fragment");
    }

    /**
     * Initialize (or reinitialize) the NavBars.
     */
    private void initNavBars () {
        // Needs imageCache, and mapOpen for the map button icon, loaded beforehand. The title
        // falls back to the configured agenda label when the intent extras give no screen name.
        navBar = (NavBar) findViewById(R.id.navbar);
        pt.beware.wdaa.util.Utils.setElevation(true, navBar);
        navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        navBar.noLeftDownButton();
        navBar.noExitButton();
        navBar.noConciergeView();
        navBar.noInnerRightButton();
        pt.beware.wdaa.util.Utils.setElevation(true, navBar);

        setupLeftNavbarButton(navBar, imageCache);

        ImageUtils.tint(navBar.getOuterRightButton(), BaseApp.theme().getNavBarTextColor());
        navBar.setOuterRightButtonDrawable(mapOpen);
        navBar.getOuterRightButton().setScaleType(ImageView.ScaleType.FIT_CENTER);
        navBar.setOuterRightButtonClickListener(mapButtonClickListener);

        navBar.setTextColor(color);
        navBar.getTitleView().setGravity(Gravity.CENTER);
        if (Registry.isB2C()) {
            navBar.getTitleView().setAllCaps(true);
        }

        String name = pt.beware.wdaa.util.Utils.getAppScreenName(getIntent().getExtras());
        if (name == null) {
            name = Configuration.getConfiguration().getEventLabel("Label_wdaa_agenda");
        }
        setTitle(name);

        Log.d(TAG, "Initialized navbars");
    }

    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick (View view) {

            // Toggles the map. Closing needs no provider, but opening needs an EventsProvider;
            // without one isMapOpen stays false and toggleButton reapplies the open icon.
            Log.d(TAG, "Change fragment to map with events: " + (mEventsProvider != null ? mEventsProvider.getValidEvents() : null));
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else if (mEventsProvider != null) {
                // Map points are the provider's valid events at the moment of opening; later tab
                // clicks pass fresh lists through updateMap.
                mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(mEventsProvider.getValidEvents());
                mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
                    @Override
                    public void routePointClicked (BaseRouteCoreGoogleMapBridge.MapItem item) {
                        // Bus delivery stops before leaving for the detail screen and is restored
                        // by onResume on return.
                        Utils.unregisterBus(mBus, ClariceAgendaActivity.this);
                        startActivity(Router.getEventDetailIntent(ClariceAgendaActivity.this, item.getId()));
                    }
                });
                setupMap();
                StatisticConstants.Events.mapList();
                isMapOpen = true;
            }
            toggleButton();
        }
    };

    protected void setupLeftNavbarButton (NavBar navBar, ImageCache imageCache) {
        navBar.setBackButtonDrawable(imageCache.getIcon(ImageCache.Icon.BACK));
        navBar.noMenuButton();
    }

    @Override
    public void setTitle (CharSequence title) {
        // Also copies the title to navBar, so this must not run before initNavBars has assigned
        // it.
        super.setTitle(title);
        navBar.setTitle(title);
    }

    /**
     * Case-insensitive name order with a case-sensitive tie-break, so names differing only in case
     * still get a fixed order. Example: art, Music, Art sorts to Art, art, Music, since 'A'
     * precedes 'a'.
     */
    public static Comparator<HorizontalTabView.TabItem> ALPHABETICAL_ORDER = new Comparator<HorizontalTabView.TabItem>() {
        public int compare (HorizontalTabView.TabItem tab1, HorizontalTabView.TabItem tab2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(tab1.getName(), tab2.getName());
            if (res == 0) {
                res = tab1.getName().compareTo(tab2.getName());
            }
            return res;
        }
    };

    /**
     * Initialize the view-tab.
     */
    private void initTabs () {
        tabView = (HorizontalTabView) findViewById(R.id.tabs);
        // Stays hidden until updateTabs receives a tab list.
        tabView.setVisibility(View.GONE);
        pt.beware.wdaa.util.Utils.setElevation(true, tabView);
        tabView.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        tabView.setSelectedIndicatorColors(color);
        tabView.setTabClickListener(new HorizontalTabView.OnTabClickListener() {
            @Override
            public void onTabClick (ViewGroup viewGroup, View v, int pos) {
                // pos indexes tabs directly, which holds because tabs is the same list passed to
                // setTabs.
                HorizontalTabView.TabItem item = tabs.get(pos);

                Log.d(TAG, "Clicked tab: " + item);
                StatisticConstants.Events.filter(item.getName());
                ((SlidingTabStrip) viewGroup).setSelectedPos(pos);

                // Posted before the map refresh, so subscribers that EventBus delivers on this
                // thread have run before getValidEvents is read.
                if (mBus != null)
                    mBus.post(new FilterEventsEvnt(item.getName()));

                if (isMapOpen)
                    mapFragment.updateMap(mEventsProvider.getValidEvents());
            }
        });
    }

    /**
     * A null list leaves the tab view as it was.
     */
    private void updateTabs (List<HorizontalTabView.TabItem> tabNames) {
        if (tabNames != null) {
            tabView.setVisibility(View.VISIBLE);
            tabView.setTabs(tabNames);
            tabView.setTabSelected(0);
            tabView.setup();
            tabView.setSelectedPos(currentPos >= 0 || currentPos < tabNames.size() ? currentPos : 0); // reset position
            tabView.setTextColor(color);
            tabView.distributeEvenlyIfFits();
            // The scroll is queued on the view's message queue, so it runs after the tab strip set
            // up above has been handled.
            tabView.post(new Runnable() {
                @Override
                public void run () {
                    tabView.scrollToTab(currentPos, 0);
                }
            });
        }
    }

    private void resetNavBar (NavBar navBar) {
        navBar.noLeftDownButton();
        navBar.noExitButton();
        navBar.noConciergeView();
        navBar.noInnerRightButton();
    }


    public static class Tab implements HorizontalTabView.TabItem {
        private String tabName;

        public Tab (String tabName) {
            this.tabName = tabName;
        }

        @Override
        public String getName () {
            return tabName;
        }

        /**
         * Equality needs the same runtime class and equal names, so an AllTab never equals a plain
         * Tab with the same label. tabName must not be null or equals and hashCode throw.
         */
        @Override
        public boolean equals (Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Tab tab = (Tab) o;

            return tabName.equals(tab.tabName);

        }

        @Override
        public int hashCode () {
            return tabName.hashCode();
        }
    }

    /**
     * Tab labeled with the localized top label, falling back to TOP.
     */
    public static class TopTab extends Tab {
        public TopTab () {
            super(getTopName());
        }

        @NonNull
        public static String getTopName () {
            return Localization.tf("Label_wdaa_contents_top", "TOP");
        }
    }

    /**
     * Tab labeled with the localized favorites label, falling back to FAVORITES.
     */
    public static class FavTab extends Tab {
        public FavTab () {
            super(getFavName());
        }

        @NonNull
        public static String getFavName () {
            return Localization.tf("Label_wdaa_favorites", "FAVORITES");
        }
    }

    /**
     * Tab labeled with the localized all label, falling back to ALL; it is always placed first.
     */
    public static class AllTab extends Tab {
        public AllTab () {
            super(getAllName());
        }

        @NonNull
        public static String getAllName () {
            return Localization.tf("Label_wdaa_contents_all", "ALL");
        }
    }

    /**
     * Called by the EventBus when it receives the Types/Categories/Tags available to filter the Agenda/Places Lists
     *
     * @param e The Types/Categories/Tags to filter the list by
     */
    public void onEventMainThread (SetFilterTypesEventAgenda e) {
        Log.d(TAG, "Set filter types: " + e.getTypes());

        // Each filter-types event rebuilds the tab list from scratch.
        tabs = new ArrayList<>();

        // Add all tabs
        for (String t : e.getTypes()) {
            tabs.add(new Tab(t));
        }

        // Sorting happens before AllTab is inserted so All always stays at index 0. Example: types
        // music and Art become All, Art, music.
        Collections.sort(tabs, ALPHABETICAL_ORDER);
        tabs.add(0, new AllTab());

        // The last selected category's position is restored before the tabs are shown.
        currentPos = getSavedPos(tabs);
        updateTabs(tabs);
    }

    /**
     * Returns the saved category's index in tabs, or 0, the All tab, when nothing is saved or no
     * tab matches. Example: saved music with tabs All, Art, music gives 2. A saved name equal to
     * the All label also gives 0, since Tab equality checks the class.
     */
    private int getSavedPos (List<HorizontalTabView.TabItem> tabs) {
        int i = 0;
        String lastCategory = Registry.getEventsSelectedCategory();
        if (lastCategory != null) {
            Tab tab = new Tab(lastCategory);
            Log.d(TAG, "Last selected category: " + tab);
            if (tabs != null && !tabs.isEmpty() && tabs.contains(tab)) {
                i = tabs.indexOf(tab);
            }
        }
        return i;
    }

    private void setupMap () {
        // A new map fragment is built on every opening and replaces whatever is in mapContainer.
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    private void closeMap () {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        // Removes the fragment from the last setupMap; the field still points to it afterwards.
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    private void toggleButton () {
        // The icon follows isMapOpen, so this runs after the flag has changed.
        navBar.setOuterRightButtonDrawable(isMapOpen ? mapClose : mapOpen);
    }

    /**
     * Supplies the events the map shows; each implementation decides which events are valid.
     */
    public interface EventsProvider {
        List<Event> getValidEvents ();
    }

}
