/*
 * Adds a map toggle to the navigation bar of a fragment's activity, and shows or hides a lazily
 * created map fragment inside a container in the fragment's view. Setup runs when the fragment is,
 * or becomes, visible to the user. The toggle button is built only once, and each click flips its
 * selected state and the map's visibility. The map fragment is created and added on the first
 * show, displays the same points, and opens a point's detail screen when that point is tapped. The
 * fragment's activity must be a GenericActivity, because its nav bar is used throughout.
 */
package pt.beware.wdaa.b2b.view;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;

import java.util.List;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.screens.GenericActivity;

class MapInjector {

    private Fragment fragment;
    private List<NearByPoint> points;
    private int mapContainerId;
    private ViewGroup mapWrapper;
    private MySightMapFragment mapFragment;
    private GenericActivity genericActivity;
    /**
     * Built on the first setup that has points, then kept; being non-null is what stops later
     * setups from rebuilding the button and its listener.
     */
    private StateListDrawable outerRightButtonDrawable;

    public MapInjector(Fragment fragment, List<NearByPoint> points, int mapContainerId) {
        this.fragment = fragment;
        this.points = points;
        this.mapContainerId = mapContainerId;
        genericActivity = (GenericActivity) this.fragment.getActivity();
        // A fragment already visible at construction gets the button now; otherwise onUserVisible
        // sets it up later.
        if (fragment.getUserVisibleHint()) setupMapStuff();
    }

    /**
     * Becoming visible reruns setup, which after the first time only shows the existing button;
     * becoming hidden puts a spacer in the shared nav bar's right slot.
     */
    public void onUserVisible(boolean isVisibleToUser) {
        if (isVisibleToUser) setupMapStuff();
        else genericActivity.getNavBar().setSpaceOnRight();
    }

    public void setupMapStuff() {
        // Without a view the map container can't be found later, so nothing is set up yet; a later
        // visibility change retries.
        if (fragment.getView() == null) return;
        if (points != null) {
            if (outerRightButtonDrawable == null) {
                BitmapDrawable open = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
                BitmapDrawable close = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);
                outerRightButtonDrawable = new MSDrawable()
                        .normal(open)
                        .selected(close)
                        .build();
                genericActivity.getNavBar().setOuterRightButtonDrawable(outerRightButtonDrawable);

                View.OnClickListener outerRightButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The button starts unselected, so the first click selects it and shows
                        // the map; selected means the map is open.
                        if (v.isSelected()) {
                            v.setSelected(false);
                            showMap(false);
                        } else {
                            v.setSelected(true);
                            showMap(true);
                        }
                    }
                };

                NavBar navBar = genericActivity.getNavBar();
                navBar.setOuterRightButtonDrawable(outerRightButtonDrawable);
                ImageUtils.tint(navBar.getOuterRightButton(), BaseApp.theme().getNavBarTextColor());
                navBar.setOuterRightButtonClickListener(outerRightButtonClickListener);
                navBar.showOuterRightButton().setSelected(false);
            }
            showMapButton();
        }
    }

    public void showMapButton() {
        genericActivity.getNavBar().showOuterRightButton();
    }

    /**
     * The map fragment is created and added on the first call, whatever the value of show.
     */
    public void showMap(boolean show) {
        getMapWrapper().setVisibility(show ? View.VISIBLE : View.GONE);
        getMapFragment();
    }

    public View getMapWrapper() {
        if (mapWrapper == null) {
            // Looked up once and cached; this requires the fragment's view to exist.
            mapWrapper = (ViewGroup) fragment.getView().findViewById(mapContainerId);
        }
        return mapWrapper;
    }

    private MySightMapFragment getMapFragment() {
        if (mapFragment != null) return mapFragment;

        BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions =
                new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoints(points);
        mapOptions.clickListener(new BaseRouteCoreGoogleMapBridge.OnPointClick() {
            @Override
            public void routePointClicked(BaseRouteCoreGoogleMapBridge.MapItem p) {
                Router.getPlaceDetailIntentBuilder(genericActivity).point((Point) p).start();
            }
        });
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);

        getMapWrapper();

        // Added under the tag MAP into the container given by mapContainerId; commit is
        // asynchronous, so the map appears once the transaction runs.
        genericActivity.getSupportFragmentManager().beginTransaction().add(
                mapContainerId, mapFragment, "MAP")
                .commit();
        return mapFragment;
    }
}
