/*
 * Opens the B2C home for a travel profile and city, then checks the drawer's rows and header and
 * the screen that each one starts. A tap's result is read through started(), which lets the main
 * looper run long enough to pass the drawer's delay and then takes the next intent that was
 * started. Each tap is read before the next one is made, so an intent is never taken by the wrong
 * check. The last part opens the city's page and checks the contrast between its header colours.
 */
package pt.beware.wdaa.jobs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.agenda.views.RootClariceAgendaActivity;
import pt.beware.wdaa.b2b.view.B2BSettingsActivity;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.concierge.views.ProfileActivity;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.favorites.FavoritesActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.places.RootPlacesActivity;
import pt.beware.wdaa.weather.WeatherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The destination app's drawer, opened from the B2C home's menu button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class DrawerJobTest {

    /**
     * The backend is started once and shared by both tests.
     */
    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void drawerRowsAndHeaderOpenTheirScreens() {
        // "Friends" in Lisbon: places, an event, collections and insider tips.
        HomeActivity home = B2cHomeJobTest.home("Friends", "Lisbon").get();
        // The menu button sits inside the nav bar, so it is looked up there.
        home.findViewById(R.id.navbar).findViewById(R.id.menu_bt).performClick();
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.menuham);
        // The drawer slides on frames: each frame's draw lets it move on (computeScroll), as a screen would.
        B2cHomeJobTest.waitFor("the drawer open", () -> {
            // 16 ms is about one frame at 60 Hz; without computeScroll the drawer would never
            // settle open.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });

        ListView rows = (ListView) drawer.findViewById(R.id.navList);
        List<String> names = new ArrayList<>();
        // Only laid-out children are counted, so this relies on every row fitting the 760dp-high
        // screen set by the qualifiers.
        for (int i = 0; i < rows.getChildCount(); i++) {
            names.add(((TextView) rows.getChildAt(i).findViewById(R.id.item)).getText().toString());
        }
        assertEquals("[HOME, PLACES, AGENDA, COLLECTIONS, Insider Tips, SETTINGS]", names.toString());

        // Each row, as goToScreen dispatches it for six rows; home last (the row shown selected does nothing).
        List<String> opened = new ArrayList<>();
        // Positions follow the row order asserted above, for example 1 is PLACES and 5 is
        // SETTINGS.
        for (int pos : new int[]{1, 2, 3, 4, 5, 0}) {
            rows.getChildAt(pos).performClick();
            opened.add(started());
        }
        assertEquals(List.of(RootPlacesActivity.class.getName(), RootClariceAgendaActivity.class.getName(),
                CollectionListActivity.class.getName(), LocalExpertActivity.class.getName(),
                B2BSettingsActivity.class.getName(), HomeActivity.class.getName()), opened);

        // The header: city, weather, accommodation (none chosen yet: choose one), profile, my places.
        TextView city = (TextView) drawer.findViewById(R.id.destination);
        // The city is shown upper-cased, "LISBON" for "Lisbon".
        assertEquals("LISBON", city.getText().toString());
        String weather = ((TextView) drawer.findViewById(R.id.top_weather)).getText().toString();
        // Accepts text such as "SUNNY, 21ºC" or "CLEAR, -3ºC": capitals and spaces, a comma, then
        // a possibly negative whole number followed by ºC.
        assertTrue(weather, weather.matches("[A-Z ]+, -?\\d+ºC"));
        city.performClick();
        assertEquals(ContentDetailActivity.class.getName(), started());
        ((View) drawer.findViewById(R.id.top_weather).getParent()).performClick();
        assertEquals(WeatherActivity.class.getName(), started());
        drawer.findViewById(R.id.accommodation).performClick();
        assertEquals(EntitiesListActivity.class.getName(), started());
        drawer.findViewById(R.id.profile).performClick();
        assertEquals(ProfileActivity.class.getName(), started());
        drawer.findViewById(R.id.my_places).performClick();
        assertEquals(FavoritesActivity.class.getName(), started());

        // The city's page: the title (main colour) and the left text (subtitle colour) read on the place
        // header's band.
        city.performClick();
        // Same 400 ms wait as started(), then ContentDetailJobTest.open waits for the page's
        // content to load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ContentDetailActivity page = ContentDetailJobTest.open(B2cHomeJobTest.nextStarted());
        // The cast assumes the wrapper's background is a plain colour.
        int band = ((ColorDrawable) page.findViewById(R.id.wrapper).getBackground()).getColor();
        for (int id : new int[]{R.id.title, R.id.left_text}) {
            // Contrast ratio (lighter + 0.05) / (darker + 0.05) on relative luminance; white on
            // black gives 1.05 / 0.05 = 21, and 3 is the floor checked here.
            double a = Color.luminance(band) + 0.05;
            double b = Color.luminance(((TextView) page.findViewById(R.id.wrapper).findViewById(id)).getCurrentTextColor()) + 0.05;
            assertTrue("contrast", Math.max(a, b) / Math.min(a, b) >= 3);
        }
    }

    /** "Couple" in Lisbon has no event, so no agenda row: each row below it still opens its own screen. */
    @Test
    public void withoutAnAgendaRowEachRowOpensItsScreen() {
        HomeActivity home = B2cHomeJobTest.home("Couple", "Lisbon").get();
        // The rows are read without opening the drawer, since its list is laid out even while the
        // drawer is closed.
        ListView rows = (ListView) home.findViewById(R.id.menuham).findViewById(R.id.navList);
        List<String> names = new ArrayList<>();
        for (int pos = 0; pos < rows.getChildCount(); pos++) {
            names.add(((TextView) rows.getChildAt(pos).findViewById(R.id.item)).getText().toString());
        }
        assertEquals("[HOME, PLACES, COLLECTIONS, Insider Tips, SETTINGS]", names.toString());
        List<String> opened = new ArrayList<>();
        // In this list, 2, 3 and 4 are COLLECTIONS, Insider Tips and SETTINGS.
        for (int pos : new int[]{2, 3, 4}) {
            rows.getChildAt(pos).performClick();
            opened.add(started());
        }
        assertEquals(List.of(CollectionListActivity.class.getName(), LocalExpertActivity.class.getName(),
                B2BSettingsActivity.class.getName()), opened);
    }

    /** The screen the tap started, after the drawer's short delay. */
    private static String started() {
        // 400 ms covers the drawer's delay before it starts the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return B2cHomeJobTest.nextStarted().getComponent().getClassName();
    }
}
