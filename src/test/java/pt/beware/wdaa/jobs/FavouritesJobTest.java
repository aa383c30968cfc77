/*
 * Robolectric tests of the favourites flow, run end to end against the test backend. Each test
 * starts in the places list from PlacesJobTest and marks the food market (content 504) through its
 * detail's nav bar toggle. It then opens the favourites screen, so that screen lists only what was
 * marked before it opened. One test checks the empty state and the grid row that opens
 * ContentDetailActivity. The other goes from the map marker into PlaceDetailActivity and on to its
 * full-screen gallery.
 */
package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.customViews.gallery.ClariceDetailGallery;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.favorites.FavoritesActivity;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Favourites and the legacy place detail with its full-screen gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class FavouritesJobTest {

    /**
     * Runs once before the class's tests, since both tests open screens that load their data
     * through AppHost.
     */
    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void favouritesListThePlacesMarkedInTheirDetail() {
        // The places Activity is the starting point that both openFavourites and
        // markFoodMarketFavourite are given.
        ActivityController<PlacesActivity> places = PlacesJobTest.openPlacesFromHome();
        // none yet: the empty state, whose button opens the places list
        View root = openFavourites(places.get()).getWindow().getDecorView();
        // Nothing is marked yet, so the grid is GONE and openFavourites has stopped waiting once
        // the empty container showed.
        assertEquals(View.GONE, root.findViewById(R.id.gridFavorites).getVisibility());
        // tap finds the button by its label, so this depends on the English text of the empty
        // state.
        PlacesJobTest.tap(root, "Let's go!");
        assertEquals(PlacesActivity.class.getName(), AppHost.waitForNextActivity(1000).getComponent().getClassName());

        markFoodMarketFavourite(places.get());
        root = openFavourites(places.get()).getWindow().getDecorView();
        // The expected string is the title followed by the single favourite's name and distance,
        // in screen order.
        assertEquals("[MY PLACES, Riverside Food Market, 961 m]", AppHost.texts(root).toString());
        GridView grid = (GridView) root.findViewById(R.id.gridFavorites);
        // The click goes to the row's selectorView rather than the grid item, because the row
        // handles its tap there.
        grid.getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent detail = AppHost.waitForNextActivity(1000);
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // -1 is the default for a missing extra, so a detail opened without an id fails here.
        assertEquals(10004, detail.getIntExtra("content_id", -1));
    }

    @Test
    public void favouritesMapMarkerOpensLegacyDetailAndItsGallery() {
        ActivityController<PlacesActivity> places = PlacesJobTest.openPlacesFromHome();
        markFoodMarketFavourite(places.get());
        FavoritesActivity favourites = openFavourites(places.get());
        ((NavBar) favourites.findViewById(R.id.navbarFAV)).getOuterRightButton().performClick();
        // The nav bar's outer right button switches favourites to its map; 1 is passed because
        // exactly one place is favourite.
        GoogleMap map = PlacesJobTest.mapWithMarkers(favourites.getSupportFragmentManager(), R.id.mapContainer, 1);
        Marker marker = map.getMarkers().get(0);
        // The marker click comes first so that its info window is open when the info window click
        // is delivered.
        map.deliverMarkerClick(marker);
        map.deliverInfoWindowClick(marker);
        Intent next = AppHost.waitForNextActivity(1000);
        assertEquals(PlaceDetailActivity.class.getName(), next.getComponent().getClassName());

        final PlaceDetailActivity screen = AppHost.<PlaceDetailActivity>open(next).get();
        // The wait also ends if the screen finishes, so the next assert reports a closed detail
        // instead of a missing name.
        PlacesJobTest.until("the legacy detail", () -> screen.isFinishing()
                || PlacesJobTest.findText(screen.getWindow().getDecorView(), "Riverside Food Market") != null);
        assertFalse("the legacy detail closed", screen.isFinishing());
        List<String> texts = AppHost.texts(screen.getWindow().getDecorView());
        // containsAll ignores order and any extra texts; the message prints every text on failure.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Riverside Food Market", "960 m", "Submit", "Dozens of stalls under one roof, open every day.")));
        assertTrue(texts.toString(), texts.toString().contains("/p504.html")); // the link
        // One nav bar; the distance bar on the photo's bottom edge; the open map under its button.
        assertFalse(screen.findViewById(R.id.navbar).isShown());
        // Equal bottoms in window coordinates put the distance bar on the gallery photo's bottom
        // edge.
        assertEquals(StartJobTest.bottomInWindow(screen.findViewById(R.id.gallery)), StartJobTest.bottomInWindow(screen.findViewById(R.id.bottomBar)));
        View mapButton = screen.findViewById(R.id.mapBtn);
        mapButton.performClick();
        AppHost.run(500);
        // The map must start at or below the button's bottom, so the button stays visible to close
        // it again.
        assertTrue("the map covers its close button", StartJobTest.topInWindow(screen.findViewById(R.id.mapContainer)) >= StartJobTest.bottomInWindow(mapButton));
        // This second click closes the map before the gallery is tapped.
        mapButton.performClick();
        AppHost.run(300);

        ViewGroup pager = (ViewGroup) screen.findViewById(R.id.pager);
        pager.getChildAt(0).performClick();
        Intent full = AppHost.waitForNextActivity(1000);
        assertEquals(ClariceDetailGallery.class.getName(), full.getComponent().getClassName());
        // Two file names are sent to the gallery, matching the two pages its pager reports below.
        assertEquals(2, full.getStringArrayListExtra(Constants.FILENAMES_LIST).size());
        ActivityController<ClariceDetailGallery> gallery = AppHost.open(full);
        AppHost.run(300);
        // The code slides the photos to the screen's middle.
        View photos = gallery.get().findViewById(R.id.gallery);
        // The photos' centre is the bottom minus half their height, and it must equal half the
        // decor height (integer division); a 1000 px decor needs the centre at 500.
        assertEquals(gallery.get().getWindow().getDecorView().getHeight() / 2, StartJobTest.bottomInWindow(photos) - photos.getHeight() / 2);
        ViewPager pages = (ViewPager) gallery.get().findViewById(R.id.pager);
        assertEquals(2, pages.getAdapter().getCount());
    }

    /**
     * Opens favourites from its Router intent and waits until either the grid or the empty
     * container is visible, so callers always see a loaded state.
     */
    static FavoritesActivity openFavourites(Activity from) {
        final FavoritesActivity favourites = AppHost.<FavoritesActivity>open(Router.getFavoritesIntent(from)).get();
        PlacesJobTest.until("the favourites", () -> favourites.findViewById(R.id.gridFavorites).getVisibility() == View.VISIBLE
                || favourites.findViewById(R.id.emptyContainer).getVisibility() == View.VISIBLE);
        return favourites;
    }

    /** In the places list, Food tab → the food market's detail → its favourite toggle. */
    static void markFoodMarketFavourite(Activity places) {
        View root = places.getWindow().getDecorView();
        // Only the tabs view is searched, so other views labelled Food cannot be tapped.
        PlacesJobTest.tap(root.findViewById(R.id.tabs), "Food");
        AppHost.find(root, GridView.class).getChildAt(0).findViewById(R.id.selectorView).performClick();
        ContentDetailActivity detail = ContentDetailJobTest.open(AppHost.waitForNextActivity(2000));
        ((NavBar) detail.findViewById(R.id.navbar)).getOuterRightButton().performClick();
        // The toggle must update FavoritesManager at once, before the detail closes.
        assertTrue(FavoritesManager.getFavorites().contains(504));
        // Back closes the detail, so the places Activity is in front again for the caller.
        detail.onBackPressed();
    }
}
