/*
 * Shows the detail screen for the current entity: an image gallery header, a row of tabs over a
 * pager, and a map that a button toggles in place of the tabs. onCreate wires everything up.
 * Gallery URLs come from the entity itself or, when it has none, from a background lookup of a
 * stored location, and are applied on the UI thread. The tab adapter comes from initTabs.
 * Fragments report scrolling through onScrollChanged, which slides the header views and fades the
 * nav bar. Tab changes and map opening are announced on the default EventBus as
 * SetScrollListenerEvent.
 */
package pt.beware.wdaa.entity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.widgets.GalleryPlus;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.screens.ActivityWithHeader;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppViewTab;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.util.FragmentStatePagerWithIconAdapter;
import pt.beware.wdaa.util.Utils;

public class EntityActivity extends CFActivity implements RequestsEntityFragment.RequestListener, ActivityWithHeader {

    /**
     * Fetched once when the activity is constructed; every method here, including the map and
     * gallery code, uses this same instance.
     */
    private final Entity entity = Entity.getEntity();
    /**
     * Last tab position seen by pageSelectedTop, so an event is posted only when the selection
     * actually changes.
     */
    private int mSelectedPos;
    private Drawable mapCloseDrawable;
    private Drawable mapOpenDrawable;
    private View gradient;
    private GalleryPlus gallery;
    /**
     * How far the content can scroll before the tabs reach the bottom of the nav bar;
     * onScrollChanged divides scrollY by it to get the nav bar alpha.
     */
    private int flexibleSpace;
    private final int navbarHeight = ImageUtils.dp2px(50);
    private final int headerHeight = ImageUtils.dp2px(250);
    private SlidingTabLayout tabLayout;
    protected NavBar navBar;
    private View mapContainer;
    private ImageButton mapBtn;
    /**
     * Toggled only by mapBtn; the icon shows the action the next tap will take (open icon while
     * closed).
     */
    private boolean isMapOpen;
    private MySightMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newentityactive);

        ImageCache imageCache = ImageCache.getInstance();
        mapCloseDrawable = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);
        mapOpenDrawable = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);

        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.setDefaultColors();
        navBar.noButtons();
        navBar.setDefaultBackButton();
        navBar.setTitle(entity.getName());
        navBar.setSpaceOnRight();

        tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        gallery = (GalleryPlus) findViewById(R.id.gallery_plus);
        gradient = findViewById(R.id.gradient);

        StatisticConstants.Accommodation.select(entity);
        BaseApp.analyticsScreen("ACCOMMODATION_DETAIL_SCREEN");
        initGallery();

        // The extra is -1 when the intent carries no tab index, so max() turns that into 0 and the
        // first tab is shown.
        int viewIndex = EntityIntent.getViewIndex(getIntent());
        int currentItem = Math.max(0, viewIndex);
        initTabs(tabLayout, pager, getSupportFragmentManager(), currentItem);

        tabLayout.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
        int color = BaseApp.theme().getNavBarTextColor();
        tabLayout.setSelectedIndicatorColors(color);
        tabLayout.setTextColor(color);
        tabLayout.setPageSelectedListener(pageSelectedTop);

        // Initial estimate of 250dp - 50dp = 200dp, used until the global-layout callback below
        // replaces it with the measured position of the tabs.
        flexibleSpace = headerHeight - navbarHeight;

        mapContainer = findViewById(R.id.mapContainer);
        mapBtn = (ImageButton) findViewById(R.id.mapBtn);
        mapBtn.setImageDrawable(mapOpenDrawable);
        mapBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only hides the container, so mapFragment is kept and reopening skips
                // setupMap.
                if (isMapOpen) {
                    closeMap();
                    isMapOpen = false;
                    mapBtn.setImageDrawable(mapOpenDrawable);
                } else {
                    isMapOpen = true;
                    mapBtn.setImageDrawable(mapCloseDrawable);
                    // Announces position 0 with scroll 0 before the map takes the place of the
                    // tabs.
                    EventBus.getDefault().post(new SetScrollListenerEvent(0, 0));
                    if (mapFragment == null) setupMap();
                    else {
                        mapContainer.setVisibility(View.VISIBLE);
                        tabLayout.setVisibility(View.GONE);
                    }

                    StatisticConstants.Accommodation.mapDetail(entity);
                }
            }
        });

        // Runs after layout so getY() returns the real on-screen position; flexibleSpace becomes
        // the distance from the tabs' top down to the nav bar's bottom edge.
        CodeUtils.runOnGlobalLayout(tabLayout, new CodeUtils.RunnableWithView<SlidingTabLayout>() {
            @Override
            public void run(SlidingTabLayout view) {
                EntityActivity.this.flexibleSpace = (int) (view.getY() - navbarHeight);
            }
        });
    }

    /**
     * Only swaps visibility back; the click handler updates isMapOpen and the button icon itself.
     */
    private void closeMap() {
        mapContainer.setVisibility(View.GONE);
        tabLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Builds map options with my-location enabled and one point for the entity plus a directions
     * callback for statistics, then shows the container in place of the tabs and attaches the
     * fragment.
     */
    private void setupMap() {
        mapFragment = new MySightMapFragment();
        BaseRouteCoreGoogleMapBridge.RCMapOptions opt = new BaseRouteCoreGoogleMapBridge.RCMapOptions();
        opt.setEnableMyLocation(true);
        RCLocation location = entity.getLocation();
        if (location != null) {
            // Wraps the entity name and coordinates as the single point the map displays.
            HotelItem hotelItem = new HotelItem(entity.getName(), location.getLatitude(), location.getLongitude());
            opt.displayPoint(hotelItem);
            opt.onDirectionsListener(new Runnable() {
                @Override
                public void run() {
                    StatisticConstants.Accommodation.directions(entity);
                }
            });
            mapFragment.setRCMapOptions(opt);

            mapContainer.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.GONE);
            // replace() leaves this fragment as the only one in mapContainer.
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.mapContainer, mapFragment)
                    .commit();
        }
    }

    /**
     * The continuation runs on Task.UI_THREAD_EXECUTOR because it touches views; the gradient is
     * set only after the URLs arrive.
     */
    private void initGallery() {
        gallery.getGalleryView().scaleUp();
        Task<List<String>> task = getEntityOrLocationMultimedias(entity);
        task.onSuccess(new Continuation<List<String>, Void>() {
            @Override
            public Void then(Task<List<String>> task) throws Exception {
                gallery.setupWithZoomForUrls(task.getResult(), EntityActivity.this);
                gradient.setBackground(Utils.shadeDrawable(150, 0, 0, 100));
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Returns an already-completed task when the entity has its own URLs and a background task
     * otherwise, so callers handle both cases the same way through onSuccess.
     */
    public static Task<List<String>> getEntityOrLocationMultimedias(Entity entity) {
        Task<List<String>> task;
        List<String> entityUrls = entity.getMultimediaUrls();
        if (!entityUrls.isEmpty()) {
            task = Task.forResult(entityUrls);
        } else {
            // get locationImage
            task = getLocation();
        }
        return task;
    }

    /**
     * Picks the adapter, attaches it to the pager and tabs, selects currentItem and logs analytics
     * for it. Returns the adapter so callers can query it.
     */
    public static FragmentStatePagerWithIconAdapter initTabs(SlidingTabLayout tabLayout, ViewPager pager, final FragmentManager supportFragmentManager, int currentItem) {
        AppScreen screen = null;
        if (Registry.isB2B()) {
            screen = Configuration.getConfiguration().getScreen(ScreenType.ENTITY);
        }

        final FragmentStatePagerWithIconAdapter adapter;
        // A configured screen is only looked up for B2B. A found screen, or any app that is not
        // B2C, uses the screen adapter; B2C without a screen falls back to EntityPagerAdapter.
        if (screen != null || !Registry.isB2C()) {
            ArrayList<AppViewTab> tabs = GenericActivity.tabsFromScreen(screen);
            adapter = new GenericActivity.ScreenPagerAdapter(supportFragmentManager, tabs);
            // Each later page change logs analytics through the adapter built in this branch, so
            // the cast matches.
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    ((GenericActivity.ScreenPagerAdapter) adapter).analytics(position);
                }
            });
        } else {

            adapter = new EntityPagerAdapter(supportFragmentManager);
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    ((EntityPagerAdapter) adapter).analytics(position);
                }
            });
        }

        // The adapter must be set before setViewPager, because the tab layout builds its tabs from
        // the pager's adapter.
        pager.setAdapter(adapter);
        tabLayout.setViewPager(pager);
        tabLayout.distributeEvenlyIfFits();
        // Skipped with zero pages, so nothing indexes an empty tab list.
        if (adapter.getCount() > 0) {
            pager.setCurrentItem(currentItem);
            // the listener isn't called for the initial page, so log it here
            if (adapter instanceof EntityPagerAdapter)
                ((EntityPagerAdapter) adapter).analytics(currentItem);
            else ((GenericActivity.ScreenPagerAdapter) adapter).analytics(currentItem);
        }

        return adapter;
    }

    private static Task<List<String>> getLocation() {
        Log.d("HOTEL_DETAIL", "Get location image");
        return Task.callInBackground(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                // Reads the "locationID" preference with default 0; if no LocationsB2C matches, an
                // empty list is returned and the gallery gets no URLs.
                int locationID = PreferencesManager.getParameter(null, "locationID", 0);
                LocationsB2C locationsB2C = LocationsB2C.getByID(locationID);
                List<String> list = (locationsB2C != null) ? CFListUtils.list(new String[]{locationsB2C.getImageURL()}) : new ArrayList<String>();
                return list;
            }
        });
    }

    /**
     * Moves the gradient, gallery, tabs and map button up by scrollY together. Alpha is scrollY /
     * flexibleSpace clamped to 0..1: with flexibleSpace 200 and scrollY 100, alpha is 0.5.
     */
    @Override
    public void onScrollChanged(int scrollY) {
        ViewHelper.setTranslationY(gradient, -scrollY);
        ViewHelper.setTranslationY(gallery, -scrollY);
        ViewHelper.setTranslationY(tabLayout, -scrollY);
        ViewHelper.setTranslationY(mapBtn, -scrollY);

        float alpha = ScrollUtils.getFloat((float) scrollY / flexibleSpace, 0, 1);
        int color = ScrollUtils.getColorWithAlpha(alpha, BaseApp.theme().getNavBarBackgroundColor());

        // A Y of 0 is excluded, so views not yet laid out are not pinned. Once the tabs reach the
        // nav bar they are held at navbarHeight and the nav bar goes fully opaque with elevation;
        // below that the nav bar is tinted by alpha, without elevation.
        if (tabLayout.getY() != 0 && tabLayout.getY() <= navbarHeight) {
            tabLayout.setY(navbarHeight);
            navBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            Utils.setElevation(true, navBar);
            Utils.setElevation(true, tabLayout);
        } else if (tabLayout.getY() >= navbarHeight) {
            navBar.setBackgroundColor(color);
            Utils.setElevation(false, navBar);
            Utils.setElevation(false, tabLayout);
        }

        // B2B themes also recolor the nav bar contents by the same alpha.
        if (Registry.isB2B()) BaseApp.theme().changeNavBarColors(navBar, alpha);
    }

    /**
     * Called by the requests fragment; opens the request form for the chosen request.
     */
    @Override
    public void request(Entity.EntityRequest request) {
        Intent intent = RequestFormActivity.getIntent(this, request);
        startActivity(intent);
    }

    /**
     * Reports the fixed 250dp header so fragments can offset their content below it.
     */
    @Override
    public int headerHeight() {
        return headerHeight;
    }

    /**
     * Map point with fixed coordinates. hasLocation is always true, so setupMap builds one only
     * when the entity has a location. getName and getTitle both return the title.
     */
    public static class HotelItem extends BaseRouteCoreGoogleMapBridge.SimpleMapItem {

        private String title;
        private Double lon;
        private Double lat;

        public HotelItem(String title, Double lat, Double lon) {
            this.title = title;
            this.lon = lon;
            this.lat = lat;
        }

        @Override
        public boolean hasLocation() {
            return true;
        }

        @Override
        public Double getItemLongitude() {
            return lon;
        }

        @Override
        public Double getItemLatitude() {
            return lat;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getName() {
            return title;
        }
    }

    /**
     * Posts an event with the new position and scroll 0 only when the selected tab differs from
     * the last one; reselecting the same tab posts nothing.
     */
    private SlidingTabLayout.OnPageSelected pageSelectedTop = new SlidingTabLayout.OnPageSelected() {
        @Override
        public void onPageSelected(int pos, SlidingTabStrip slidingTabStrip) {
            Log.d("HOTELS", "Page selected top pos: " + pos);
            if (mSelectedPos != pos) {
                mSelectedPos = pos;
                EventBus.getDefault().post(new SetScrollListenerEvent(mSelectedPos, 0));
            }
            mSelectedPos = pos;
        }
    };

    /**
     * Inner class carrying a tab position and scroll offset on the EventBus; both posts shown here
     * use scroll 0.
     */
    public class SetScrollListenerEvent {

        int pos;
        int scroll;

        SetScrollListenerEvent(int pos, int scroll) {
            this.scroll = scroll;
            this.pos = pos;
        }

        public int getPos() {
            return pos;
        }

        public int getScroll() {
            return scroll;
        }
    }

}
