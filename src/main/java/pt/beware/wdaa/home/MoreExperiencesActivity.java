/*
 * Shows a list of experiences of the type given in the launching intent, plus a nav bar button
 * that shows or hides a map of that list's points. The list fragment is added once and also acts
 * as the MapItemsProvider; after recreation it is found again by its class-name tag. Opening the
 * map builds options from the provider's current points, and tapping a point opens a place detail
 * screen. The map fragment is then swapped into a container, which closing hides and empties.
 */
package pt.beware.wdaa.home;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.List;

import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.old_stuff.MoreExperiencesFragment;
import pt.beware.wdaa.services.Configuration;

public class MoreExperiencesActivity extends FragmentActivity {


    public static final String TAG = "MoreExperiencesActivity";
    private NavBar navBar;
    private View mapContainer;
    private Drawable closeMap;
    private Drawable openMap;
    /**
     * Set only by setupMap, and closeMap removes this same instance, so a close must always follow
     * an open.
     */
    MySightMapFragment mapFragment;
    /**
     * Rebuilt on every map open from the provider's points at the time of the click.
     */
    private BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions;
    /**
     * The same object as the list fragment, taken either when it is created or by tag lookup after
     * recreation.
     */
    private MapItemsProvider provider;
    /**
     * Starts false and is flipped only in the button listener, after the map has been shown or
     * removed.
     */
    private boolean isMapOpen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_experiences);
        mapContainer = findViewById(R.id.mapContainer);
        // Both icons are fetched once; the nav bar starts with openMap and toggleButton swaps
        // between the two.
        closeMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
        openMap = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
        initNavbar();
        // A restored activity already has its fragment back in the manager, so adding another
        // would stack two lists; the tag lookup recovers the provider instead.
        if (savedInstanceState == null) setupFragment();
        else provider = (MapItemsProvider) getSupportFragmentManager().findFragmentByTag(MoreExperiencesFragment.class.getName());


    }

    private void initNavbar() {
        navBar = (NavBar) findViewById(R.id.navbar);
        navBar.noInnerRightButton();
        navBar.setBackButtonDrawable(ImageUtils.tint(getResources(), R.drawable.back2x, Configuration.getSubtitleColor()));
        navBar.setOuterRightButtonClickListener(mapButtonClickListener);
        navBar.setOuterRightButtonDrawable(openMap);
        navBar.noExitButton();
        navBar.noMenuButton();
        navBar.noLeftDownButton();
        navBar.setBackgroundColor(Configuration.getMainColor());
        // getStringExtra yields null when the launching intent has no experience_name.
        navBar.setTitle(getIntent().getStringExtra("experience_name"));
        navBar.setTextColor(Configuration.getSubtitleColor());
        navBar.getTitleView().setGravity(Gravity.CENTER);
    }

    private void setupFragment() {
        // A missing experience_type falls back to 0 and is passed to the fragment unchanged in its
        // arguments.
        int type = getIntent().getIntExtra("experience_type", 0);
        final Bundle bundle = new Bundle();
        bundle.putInt("experience_type", type);
        Fragment fragment = new MoreExperiencesFragment();
        fragment.setArguments(bundle);
        // The cast throws ClassCastException here unless MoreExperiencesFragment implements
        // MapItemsProvider.
        provider = (MapItemsProvider) fragment;
        // The class-name tag is the key onCreate uses to find this fragment again after
        // recreation.
        getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, MoreExperiencesFragment.class.getName()).commit();
    }

    private void setupMap() {
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);
        // The container is made visible because closeMap leaves it GONE; replace clears whatever
        // fragment it still holds.
        mapContainer.setVisibility(View.VISIBLE);
        getSupportFragmentManager().beginTransaction().replace(R.id.mapContainer, mapFragment).commit();
    }

    private void closeMap() {
        Log.d(TAG, "Remove map");
        mapContainer.setVisibility(View.GONE);
        // Removes the fragment from the latest setupMap call.
        getSupportFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    private void toggleButton() {
        // Reads isMapOpen before the listener flips it, so an open map gets the open icon back and
        // a closed map gets the close icon.
        navBar.setOuterRightButtonDrawable(isMapOpen ? openMap : closeMap);
    }

    /**
     * Supplies the points the map displays; the listener treats an empty list as nothing to show.
     */
    public interface MapItemsProvider {
        public List<BaseRouteCoreGoogleMapBridge.MapItem> getPoints();
    }

    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Icon update, map removal, then flag reset: this order lets toggleButton see the old
            // state.
            if (isMapOpen) {
                toggleButton();
                closeMap();
                isMapOpen = false;
            } else {
                // With no points the click does nothing, so the icon, flag and map all stay as
                // they were.
                if (!provider.getPoints().isEmpty()) {
                    mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(provider.getPoints());
                    // Each tapped point builds a place detail intent from its MapItem and starts
                    // that screen.
                    mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
                        @Override
                        public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
                            final Intent intent = Router.getPlaceDetailIntentBuilder(MoreExperiencesActivity.this)
                                    .mapItem(p)
                                    .build();

                            startActivity(intent);
                        }
                    });
                    toggleButton();
                    setupMap();
                    isMapOpen = true;
                }
            }

        }
    };

}
