/*
 * Checks the places list's filtering rules and how it remembers its tab, driving the app through
 * PlacesJobTest's helpers. openPlacesFromHome resets the statics and reaches the list from the B2B
 * home, tap and listed act on its tabs and grid, and openPlaces reopens the list from an intent.
 * Results are compared as the sorted original ids of the shown points, so the grid's own order
 * never affects an assertion.
 */
package pt.beware.wdaa.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of the places list: Top and Favourites tabs, tabs in any order, the remembered tab, the category extra. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class PlacesRulesTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void topAndFavouritesTabsAndTheTabIsRememberedOnReopen() {
        // openPlacesFromHome runs freshInstall first, which unsets every favourite, so the
        // Favourites tab below must start empty.
        ActivityController<PlacesActivity> places = PlacesJobTest.openPlacesFromHome();
        View root = places.get().getWindow().getDecorView();
        View tabs = root.findViewById(R.id.tabs);

        PlacesJobTest.tap(tabs, "Top");
        // The ids are sorted before comparing, so this checks which places show, not their order.
        assertEquals("[501, 502]", originalIds(PlacesJobTest.listed(root)));

        // no favourite yet: an empty list with its warning
        PlacesJobTest.tap(tabs, "Favourites");
        assertEquals(0, PlacesJobTest.listed(root).size());
        assertEquals(View.VISIBLE, warning(root).getVisibility());

        // each tab filters the whole list, whichever tabs came before it
        PlacesJobTest.tap(tabs, "All");
        assertEquals(7, PlacesJobTest.listed(root).size());
        PlacesJobTest.tap(tabs, "Viewpoints");
        assertEquals(View.GONE, warning(root).getVisibility());
        assertEquals("[505, 521, 522]", originalIds(PlacesJobTest.listed(root)));
        // The first activity is destroyed before reopening, so the tab can only come back from
        // state kept outside it.
        places.pause().stop().destroy();

        // the list opened again starts on the tab chosen last
        ActivityController<PlacesActivity> again = PlacesJobTest.openPlaces(places.getIntent());
        View root2 = again.get().getWindow().getDecorView();
        assertEquals("[505, 521, 522]", originalIds(PlacesJobTest.listed(root2)));
        // findText skips views that are not visible, so the tab must be both shown and selected.
        assertTrue(PlacesJobTest.findText(root2.findViewById(R.id.tabs), "Viewpoints").isSelected());
    }

    /** Also without a location fix (GPS off): the places show without a distance. */
    @Test
    public void categoryOfTheHomeShowsOnlyItsPlacesWithoutTabs() {
        // false means no GPS fix is simulated, so the cards can show no distance.
        ActivityController<PlacesActivity> places = PlacesJobTest.openPlacesFromHome(false);
        // When the intent carries a selected_category extra, openPlaces waits only for the grid's
        // adapter and not for the tab row.
        ActivityController<PlacesActivity> category = PlacesJobTest.openPlaces(Router.getPlaceListForCategoryIntent(places.get(), "Cat_monuments"));
        View root = category.get().getWindow().getDecorView();
        assertEquals("Monuments", category.get().getTitle().toString());
        assertEquals("[501, 502]", originalIds(PlacesJobTest.listed(root)));
        assertEquals(View.GONE, root.findViewById(R.id.tabRow).getVisibility());
        List<Point> shown = PlacesJobTest.listed(root);
        // Without a fix the card's second text is its Top label where a distance would stand.
        assertEquals("[" + shown.get(0).getName() + ", Top]", AppHost.texts(AppHost.find(root, GridView.class).getChildAt(0)).toString());
    }

    /** The list's empty-list warning, laid over it. */
    private static View warning(View root) {
        // Relies on the grid's parent holding the warning as its second child.
        return ((ViewGroup) AppHost.find(root, GridView.class).getParent()).getChildAt(1);
    }

    /**
     * Sorted ascending, so "[501, 502]" matches whatever order the list shows those places in.
     */
    private static String originalIds(List<Point> points) {
        List<Integer> ids = new ArrayList<>();
        for (Point p : points) {
            ids.add(p.getOriginalId());
        }
        java.util.Collections.sort(ids);
        return ids.toString();
    }
}
