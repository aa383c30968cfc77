/*
 * Covers choosing a partner hotel from the B2C home of a Couple trip to Lisbon. Tapping the
 * title's parent starts EntitiesListActivity, which must list only Lisbon's three hotels. The test
 * then checks the three-letter search threshold, a search with no match and the restore on cancel.
 * The map toggle must show three markers titled by the hotels' ids. A tapped hotel is stored as
 * the partner, and the app re-syncs through the splash to a home titled with that hotel. names
 * reads the rows currently laid out in the list.
 */
package pt.beware.wdaa.jobs;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.home.HomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the partner hotel from the B2C home's title; search, map, and the re-sync with it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class PartnerHotelJobTest {

    /**
     * Compared as the toString of a TreeSet of the shown names, so row order does not matter and
     * duplicate rows collapse into one.
     */
    private static final String LISBON_HOTELS = "[Alfama Demo Apartments, Demo Avenida Lisbon, Hotel Baixa Demo]";

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void titleOpensHotelsNearTheCitySearchMapAndChoiceResyncs() {
        HomeActivity home = B2cHomeJobTest.home("Couple", "Lisbon").get();
        TextView title = ((NavBar) home.findViewById(R.id.navbar)).getTitleView();
        // Upper-cased so that the title's letter case does not affect the check.
        assertEquals("CHOOSE YOUR HOTEL", title.getText().toString().toUpperCase());
        ((View) title.getParent()).performClick();
        // The click only records a started activity. It is opened here from that intent.
        ActivityController<EntitiesListActivity> list = AppHost.open(B2cHomeJobTest.nextStarted());
        EntitiesListActivity a = list.get();
        // The list fills asynchronously, so this waits until at least one row is laid out.
        B2cHomeJobTest.waitFor("hotels", () -> !names(a).isEmpty());
        // The city's hotels (not Sintra's).
        assertEquals(LISBON_HOTELS, new TreeSet<>(names(a)).toString());

        // Fewer than three letters: no search. Three or more: the hotels whose name holds them.
        EditText search = (EditText) a.findViewById(R.id.searchInput);
        // "Al" has two letters, so no search runs: the full list stays and the progress indicator
        // does not show.
        search.requestFocus();
        search.setText("Al");
        AppHost.run(500);
        assertEquals(LISBON_HOTELS, new TreeSet<>(names(a)).toString());
        assertFalse(a.findViewById(R.id.searchProgress).getVisibility() == View.VISIBLE);
        // "Alfama" has six letters, so a search runs. Only one hotel name contains it.
        search.setText("Alfama");
        B2cHomeJobTest.waitFor("search result", () -> names(a).size() == 1);
        assertEquals("[Alfama Demo Apartments]", names(a).toString());
        // Nothing found: the list stays, the empty notice shows.
        search.setText("Sintra");
        // No Lisbon hotel's name contains "Sintra", so the empty notice appears while the previous
        // result rows stay.
        B2cHomeJobTest.waitFor("empty notice", () -> a.findViewById(R.id.emptyContainer).getVisibility() == View.VISIBLE);
        assertEquals("[Alfama Demo Apartments]", names(a).toString());
        a.findViewById(R.id.cancel).performClick();
        // Advances the main looper's clock by one second so that work posted with a delay after
        // cancel runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(LISBON_HOTELS, new TreeSet<>(names(a)).toString());

        // The map shows the listed hotels.
        ((NavBar) a.findViewById(R.id.navbarEntities)).getOuterRightButton().performClick();
        AppHost.run(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.mapContainer).getVisibility());
        MySightMapFragment map = (MySightMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        // The map may be null until ready and markers are added later, so this waits for both.
        B2cHomeJobTest.waitFor("markers", () -> map.getMap() != null && map.getMap().getMarkers().size() == 3);
        List<String> markers = new ArrayList<>();
        for (Marker m : map.getMap().getMarkers()) {
            markers.add(m.getTitle());
        }
        // (a marker of the map bridge is titled by its point's id)
        assertEquals("[1470, 1501, 1604]", new TreeSet<>(markers).toString());
        ((NavBar) a.findViewById(R.id.navbarEntities)).getOuterRightButton().performClick();
        // The button toggles the map, so a second click closes it before a row is tapped.
        AppHost.run(300);

        // A hotel tapped: stored as the partner, then the app syncs again and the home shows it.
        B2cHomeJobTest.row(a.findViewById(R.id.listEntities), "Demo Avenida Lisbon").performClick();
        // Choosing a partner clears the skipped flag. 1501 is the same id as the tapped hotel's
        // marker.
        assertFalse(Registry.hasSkipped());
        assertEquals(1501, Registry.getMobileAppId());
        assertTrue(Registry.get().isPartner());
        B2cHomeJobTest.next(SplashScreen.class);
        HomeActivity partnerHome = B2cHomeJobTest.next(HomeActivity.class).get();
        // The title is set only after the re-sync loads the partner, so it is polled.
        B2cHomeJobTest.waitFor("partner's name", () -> "Demo Avenida Lisbon".equals(partnerHome.getTitle().toString()));
    }

    private static List<String> names(EntitiesListActivity a) {
        ListView list = (ListView) a.findViewById(R.id.listEntities);
        List<String> names = new ArrayList<>();
        // getChildCount counts only the rows laid out, not all the adapter's items. A child
        // without a name view adds nothing.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.txtNameLocation);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }


}
