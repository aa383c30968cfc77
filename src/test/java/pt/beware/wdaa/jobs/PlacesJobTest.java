package pt.beware.wdaa.jobs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.beware.RouteCore.Metadata;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.AppHost.find;

/** B2B home PLACES row → places list with tabs, a tab filters, map with markers, marker → detail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class PlacesJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void placesRowOpensListTabsAndMap() {
        ActivityController<PlacesActivity> places = openPlacesFromHome();
        View root = places.get().getWindow().getDecorView();
        assertEquals(View.GONE, root.findViewById(R.id.loadingContainer).getVisibility()); // no re-sync in B2B
        // the PLACES and COLLECTIONS_PLACES places, one per original id (PLACES 501-505, 521, 522)
        List<Point> all = listed(root);
        assertEquals(7, all.size());
        // nearest first; a card shows its name and distance
        assertEquals("[" + all.get(0).getName() + ", 199 m]", AppHost.texts(find(root, GridView.class).getChildAt(0)).toString());
        // The card's bottom shade lies at its bottom, under the name and distance.
        View card = find(root, GridView.class).getChildAt(0);
        assertEquals(StartJobTest.bottomInWindow(card.findViewById(R.id.image)), StartJobTest.bottomInWindow(card.findViewById(R.id.shadow)));
        assertEquals("[All, Favourites, Top, Food, Monuments, Squares, Viewpoints]", AppHost.texts(root.findViewById(R.id.tabs)).toString());

        tap(root.findViewById(R.id.tabs), "Monuments");
        List<Point> shown = listed(root);
        assertEquals(2, shown.size());
        for (Point p : shown) {
            assertEquals("Monuments", p.getSubTypeName());
        }
        assertEquals("Monuments", Registry.getSelectedCategory());

        ((NavBar) places.get().findViewById(R.id.navbar)).getOuterRightButton().performClick();
        GoogleMap map = mapWithMarkers(places.get().getSupportFragmentManager(), R.id.mapContainer, 2);
        Marker marker = map.getMarkers().get(0);
        map.deliverMarkerClick(marker);
        map.deliverInfoWindowClick(marker);
        Intent detail = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        int id = detail.getIntExtra("content_id", -1);
        assertTrue("marker of " + id, id == 10001 || id == 10002);
    }

    /** The map of the fragment in the container, once the markers it places in the background are on it. */
    static GoogleMap mapWithMarkers(final FragmentManager fm, final int container, final int expected) {
        until("the map's markers", () -> {
            MySightMapFragment fragment = (MySightMapFragment) fm.findFragmentById(container);
            return fragment != null && fragment.getMap() != null && fragment.getMap().getMarkers().size() >= expected;
        });
        GoogleMap map = ((MySightMapFragment) fm.findFragmentById(container)).getMap();
        assertEquals(expected, map.getMarkers().size());
        return map;
    }

    /**
     * A new install: the app keeps its preferences, favourites, metadata and location managers in statics that outlive
     * the app of an earlier test in this JVM (a device process would start without them). Runs after
     * BaseApp.onCreate, so the registry is set up again as it did.
     */
    static void freshInstall() {
        try {
            for (Class<?> c : new Class<?>[]{Registry.class, FavoritesManager.class, Metadata.class,
                    pt.beware.wdaa.common.LocationManager.class, MySightLocationManager.class}) {
                for (String name : new String[]{"instance", "favorites", "manager"}) {
                    try {
                        java.lang.reflect.Field f = c.getDeclaredField(name);
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (NoSuchFieldException e) {
                        // not kept by this class
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Registry.initRegistry(); // as BaseApp did, now on this app's preferences
        // the database helper too outlives the app of an earlier test: no favourites yet
        for (Integer id : new ArrayList<>(FavoritesManager.getFavorites())) {
            FavoritesManager.setFavorite(id, false);
        }
    }

    /** The device's GPS fix: at the hotel, as a guest's phone would be. */
    static void deviceAtHotel() {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7139);
        here.setLongitude(-9.1394);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /** Launcher → sync → B2B home → tap of the PLACES row; the device has a GPS fix at the hotel unless not located. */
    static ActivityController<PlacesActivity> openPlacesFromHome() {
        return openPlacesFromHome(true);
    }

    static ActivityController<PlacesActivity> openPlacesFromHome(boolean located) {
        freshInstall();
        if (located) {
            deviceAtHotel();
        }
        AppHost.launch();
        ActivityController<B2BHomeActivity> home = AppHost.open(AppHost.waitForNextActivity(60000));
        AppHost.run(200);
        ListView menu = (ListView) home.get().findViewById(R.id.menuList);
        menu.getChildAt(menu.getHeaderViewsCount()).findViewById(R.id.selectorView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the row's pulse
        Intent next = AppHost.waitForNextActivity(3000);
        assertEquals(PlacesActivity.class.getName(), next.getComponent().getClassName());
        return openPlaces(next);
    }

    /** Opens the list and waits for its places (loaded in the background). */
    static ActivityController<PlacesActivity> openPlaces(Intent intent) {
        final ActivityController<PlacesActivity> places = AppHost.open(intent);
        final View root = places.get().getWindow().getDecorView();
        final boolean tabs = intent.getStringExtra("selected_category") == null;
        until("the places list", () -> find(root, GridView.class).getAdapter() != null
                && (!tabs || root.findViewById(R.id.tabRow).getVisibility() == View.VISIBLE));
        return places;
    }

    /** Runs the main looper until the condition holds (the app's background work may be slow on a busy machine). */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
            AppHost.run(50);
        }
        AppHost.run(100);
    }

    /** The places the list shows, in its order. */
    static List<Point> listed(View root) {
        GridView grid = find(root, GridView.class);
        List<Point> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.add((Point) grid.getAdapter().getItem(i));
        }
        return out;
    }

    /** A tap on the shown view whose text is the given one. */
    static void tap(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        AppHost.run(200);
    }

    static View findText(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
