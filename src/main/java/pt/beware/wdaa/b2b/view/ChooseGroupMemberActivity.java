/*
 * Picks and runs the first screen of a group: a language list when the entity has more than one
 * language and none is set yet, a location list when the entity has and shows locations, and the
 * member list otherwise. The fragments report choices back through the listener callbacks here,
 * and each choice pushes the next fragment onto the back stack while the title, back button and
 * map button are updated to match. The map is a fragment added on first use, shown in place of the
 * list and fed with marker options that are rebuilt whenever a member list is prepared. The logo
 * above the list is measured after layout so the current fragment can size its header, and it
 * moves with the list's scroll.
 */
package pt.beware.wdaa.b2b.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.renleren.common.CFActivity;
import com.renleren.common.CFApp;
import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.LocalizationUtils;
import com.renleren.common.utils.MapHelper;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.SetupHelpers;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.screens.ActivityWithHeader;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class ChooseGroupMemberActivity extends CFActivity implements ChooseDestinationFragment.OnLocationClickListener,
        ChooseMembersFragment.OnClickListener, LocationSource.OnLocationChangedListener,
        ActivityWithHeader, ChooseLanguageFragment.OnLanguageClickListener {

    /**
     * The fragment currently in the container, set by setFragment and pushFragment; the logo
     * runnable passes the logo height to it.
     */
    private BaseFragment fragment;

    private ImageView logoView;
    private BitmapDrawable open_map_icon;
    private BitmapDrawable close_map_icon;
    private MySightMapFragment mapFragment;
    private View fragView;
    private View mapView;
    /**
     * True while the map replaces the list; the map button click and onBackPressed both branch on
     * it.
     */
    private boolean isMapVisible;

    private NavBar navBar;
    /**
     * Marker icon built once by getIcon and reused for every marker.
     */
    private MapHelper.AnchoredBitmap anchoredBitmap;
    /**
     * Created on the first updateMapOptions call; the marker list inside it is replaced on each
     * later call, and it is handed to the map fragment each time the map opens.
     */
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
    /**
     * Makes sure the GROUP_SCREEN analytics event is sent at most once for each activity instance,
     * however many member lists are opened.
     */
    private boolean sentScreenAnalytics;
    private Entity entity = Entity.getEntity();

    /**
     * Runs after a layout pass; while the logo still has zero height it registers again for the
     * next layout, and once it has a height it passes that height to the current fragment.
     */
    private CodeUtils.RunnableWithView<ImageView> runnable = new CodeUtils.RunnableWithView<ImageView>() {
        @Override
        public void run(ImageView view) {
            if (view.getHeight() == 0) {
                listenToLogoHeight();
            } else {
                fragment.updateHeaderHeight(view.getHeight());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_choose_destination);

        // The cache is cleared before initNavBar, so the nav bar icons fetched below come from the
        // cache after the clear.
        ImageCache.getInstance().clear();

        initNavBar();
        logoView = (ImageView) findViewById(R.id.main_logo);
        SetupHelpers.setupLogoView(logoView);

        // Local variable that shadows the field; setFragment copies it into the field.
        BaseFragment fragment;

        // The language list comes first only when there is a choice to make (more than one
        // language) and no language is set.
        if (entity.getLangs().size() > 1 && Localization.getCurrentLanguage() == null) {
            ArrayList<LocalizationUtils.Lang> langs = entity.getLangs();
            fragment = getLanguagesFragment(langs);
        } else if (entity.hasLocations() && entity.showLocations()) {
            fragment = getLocationFragment();
        } else {
            // With no screen before it the member list is the root, so it gets no back button but
            // does get the map and settings buttons.
            fragment = getMemberFragment(null);
            showMapButton();
            navBar.noBackButton();
            showSettingsButton();
        }
        setFragment(fragment);
        setTitleByFragment(fragment);

        // Listener is removed again in onStop; onLocationChanged ignores the updates.
        LocationManager.getManager().addListenerAndLocate(this);

        listenToLogoHeight();
    }

    private void showSettingsButton() {
        navBar.showLeftDownNav();
        navBar.setLeftDownButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.SETTINGS));
        navBar.setLeftDownButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(CFApp.getContext(), B2BSettingsActivity.class));
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navBar.setTitle(title);
    }

    private void listenToLogoHeight() {
        CodeUtils.runOnGlobalLayout(logoView, runnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocationManager.getManager().removeListener(this);
    }

    /**
     * Map button starts fully transparent but VISIBLE, so setMapButtonVisible can reveal it later
     * just by animating alpha.
     */
    private void initNavBar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noButtons();
        navBar.setDefaultColors();
        navBar.setDefaultBackButton();
        open_map_icon = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
        close_map_icon = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);

        navBar.setInnerRightButtonDrawable(open_map_icon);
        ImageUtils.tint(navBar.getInnerRightButton(), BaseApp.theme().getNavBarTextColor());
        navBar.getInnerRightButton().setAlpha(0f);
        navBar.getInnerRightButton().setVisibility(View.VISIBLE);
        navBar.setInnerRightButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A transparent button still takes clicks, so the map only toggles when it is
                // already open or the container holds a member list.
                if (isMapVisible || getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChooseMembersFragment) {
                    toggleMap();
                }
            }
        });

        // NO_BACK only makes the back button transparent; it still takes clicks.
        boolean noBack = getIntent().getBooleanExtra("NO_BACK", false);
        if (noBack) {
            navBar.getBackButton().setAlpha(0f);
        }

        navBar.getTitleView().setGravity(Gravity.CENTER);

        navBar.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * On the first open the map fragment is added to R.id.map and the map and list views are
     * looked up once; later toggles reuse them. Closing can't come first, because isMapVisible is
     * false until the first open. The options are applied again on every open, so the markers come
     * from the latest updateMapOptions call.
     */
    @SuppressLint("CommitTransaction")
    private void toggleMap() {
        if (isMapVisible) {
            isMapVisible = false;
            mapView.setVisibility(View.GONE);
            fragView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.VISIBLE);
            navBar.setInnerRightButtonDrawable(open_map_icon);
        } else {
            isMapVisible = true;
            navBar.setInnerRightButtonDrawable(close_map_icon);
            if (mapFragment == null) {
                mapFragment = new MySightMapFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.map, mapFragment)
                        .commit();
                mapView = findViewById(R.id.map);
                fragView = findViewById(R.id.container);
            }
            mapFragment.setRCMapOptions(mapOptions);
            mapView.setVisibility(View.VISIBLE);
            fragView.setVisibility(View.GONE);
            logoView.setVisibility(View.GONE);
        }

    }

    /**
     * Replaces the container without a back stack entry, tagged with the class name; onCreate uses
     * it for the root screen.
     */
    private void setFragment(BaseFragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getName())
                .commit();
        this.fragment = fragment;
    }

    /**
     * A location whose children are locations opens another location level; otherwise its own
     * members are listed.
     */
    @Override
    public void onLocationClicked(Entity.Location location) {

        Entity.Location.ChildrenOfLocation children = location.getChildren();

        if (children.containsLocations()) {
            pushFragment(getLocationFragment(children.getLocations()));
        } else {
            pushFragment(getMemberFragment(children.getMembers()));
        }
    }

    /**
     * A null list means all entity members. The map options are refreshed before the fragment is
     * built, so the map shows the same members as the list.
     */
    private ChooseMembersFragment getMemberFragment(List<EntityMember> members) {
        if (members == null) members = entity.getEntityMembers();
        updateMapOptions(members);

        if (!sentScreenAnalytics) {
            sentScreenAnalytics = true;
            BaseApp.analyticsScreen("GROUP_SCREEN");
        }

        return ChooseMembersFragment.newInstance(entity.getDescription(), members, this);
    }

    /**
     * The marker click listener is installed only once. It matches the marker title against the
     * names of all entity members, not only the listed ones, and the first match wins.
     */
    private void updateMapOptions(List<EntityMember> members) {
        if (mapOptions == null) {
            mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions();
            mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
                @Override
                public void markerClicked(Marker marker) {
                    String title = marker.getTitle();
                    for (EntityMember entityMember : entity.getEntityMembers()) {
                        if (entityMember.getEntityName().equals(title)) {
                            onMemberClicked(entityMember);
                            break;
                        }
                    }
                }
            });
        }

        // The marker list is rebuilt on every call, and members without a location are skipped;
        // for example, three members where one has no location give two markers.
        final ArrayList<MarkerOptions> markerOptionsList = new ArrayList<>();
        for (EntityMember entityMember : members) {
            CFLocation location = entityMember.getLocation();
            if (location != null) {
                LatLng position = MapHelper.LL(location);
                MarkerOptions markerOptions = new MarkerOptions().title(entityMember.getEntityName()).position(position);
                markerOptionsList.add(getIcon().set(markerOptions));
            }
        }
        mapOptions.displayMarkers(markerOptionsList);
    }

    /**
     * Maps is initialized before the first icon is made; the tinted pin is anchored at its bottom
     * centre and cached for later markers.
     */
    @NonNull
    private MapHelper.AnchoredBitmap getIcon() {
        if (anchoredBitmap == null) {
            MapsInitializer.initialize(getApplicationContext());
            Bitmap bitmap = ImageUtils.tintBitmap(getResources(), R.drawable.local, BaseApp.theme().colorOverWhite());
            anchoredBitmap = new MapHelper.AnchoredBitmap(bitmap, MapHelper.AnchorPlacement.CENTER_BOTTOM);
        }
        return anchoredBitmap;
    }

    /**
     * Stores the chosen member app-wide, then starts the sync screen from the router.
     */
    @Override
    public void onMemberClicked(EntityMember member) {
        BaseApp.setNewMember(member);
        startActivity(Router.getSyncIntent(CFApp.getContext()));
    }

    private ChooseLanguageFragment getLanguagesFragment(ArrayList<LocalizationUtils.Lang> langs) {
        return ChooseLanguageFragment.newInstance(this, langs);
    }

    @Nullable
    private ChooseDestinationFragment getLocationFragment() {
        ArrayList<Entity.Location> locations = Entity.getLocations(entity);
        return locations.isEmpty() ? null : getLocationFragment(locations);
    }

    private ChooseDestinationFragment getLocationFragment(List<Entity.Location> locations) {
        return ChooseDestinationFragment.newInstance(locations, this, true);
    }

    /**
     * Slides the new screen in and adds a back stack entry so back slides it out again. The back
     * button is shown, the map button only for member lists, and the title follows the new
     * fragment.
     */
    private void pushFragment(BaseFragment f) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(R.id.container, f, f.getClass().getName())
                .addToBackStack("")
                .commit();
        showBackButton();
        if (f instanceof ChooseMembersFragment) showMapButton();
        fragment = f;
        setTitleByFragment(f);
    }

    /**
     * An open map is closed first. Otherwise the top screen is popped, the back button fades out
     * once the stack is empty, the title follows whatever is now in the container, and the map
     * button fades out.
     */
    @Override
    public void onBackPressed() {
        if (isMapVisible) {
            toggleMap();
        } else {
            super.onBackPressed();
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) hideBackButton();
            setTitleByFragment();
            hideMapButton();
        }
    }

    private void setTitleByFragment() {
        setTitleByFragment(getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /**
     * The title is chosen by exact class; any other fragment, such as the member list, gets the
     * configured member label with "Choose a member" as the last fallback.
     */
    private void setTitleByFragment(Fragment fragment) {
        if (fragment == null) return;

        Class aClass = fragment.getClass();
        if (aClass == ChooseLanguageFragment.class)
            setTitle(Localization.tOtherLangs("Label_wdaa_select_language"));
        else if (aClass == ChooseDestinationFragment.class)
            setTitle(Localization.tf("Label_wdaa_select_location"));
        else
            setTitle(Localization.ttf(Configuration.getConfiguration().getMemberSelectLabel(), "Label_wdaa_settings_chooseamember", "Choose a member"));
    }

    private void hideMapButton() {
        setMapButtonVisible(false);
    }

    private void showMapButton() {
        setMapButtonVisible(true);
    }

    /**
     * Only alpha is animated, over 250 ms, and visibility is left unchanged.
     */
    private void setMapButtonVisible(boolean visible) {
        navBar.getInnerRightButton().animate().alpha(visible ? 1f : 0f).setDuration(250).start();
    }

    public void hideBackButton() {
        setBackButtonAlpha(0f);
    }

    public void showBackButton() {
        setBackButtonAlpha(1f);
    }

    /**
     * Fades the back button over 250 ms; like the map button, it keeps its visibility.
     */
    public void setBackButtonAlpha(float alpha) {
        navBar.getBackButton().animate().alpha(alpha).setDuration(250).start();
    }

    @Override public void onLocationChanged(Location location) {
    }

    /**
     * Height comes from SetupHelpers, which holds the last logo height recorded there.
     */
    @Override public int headerHeight() {
        return SetupHelpers.getLastLogoHeight();
    }

    /**
     * Shifts the logo up by the scroll offset so it moves with the list content.
     */
    @Override public void onScrollChanged(int scrollY) {
        logoView.setTranslationY(-scrollY);
    }

    /**
     * Continues as onCreate would after a language choice, but pushes the screen so back returns
     * to the language list.
     */
    @Override public void onLanguageSelected(LocalizationUtils.Lang language) {
        if (entity.hasLocations() && entity.showLocations()) {
            pushFragment(getLocationFragment());
        } else {
            pushFragment(getMemberFragment(null));
        }
    }

}
