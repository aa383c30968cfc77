package pt.beware.wdaa.jobs;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.ShortcutAdapter;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.content.ContentDetailFragment;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.entity.EntityActivity;
import pt.beware.wdaa.entity.EntityIntent;
import pt.beware.wdaa.screens.ScreenType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home's logo → hotel page with gallery, name, special-requests grid and the ENTITY screen's tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class EntityJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void logoOpensHotelPageWithGalleryRequestsAndConfiguredTabs() {
        B2BHomeActivity home = startAtHome().get();
        home.findViewById(R.id.logoImage).performClick();
        Intent next = nextActivity(EntityDetailActivity.class);
        EntityDetailActivity page = AppHost.<EntityDetailActivity>open(next).get();
        AppHost.run(1500);

        assertEquals("Hotel Baixa Demo", page.getTitle().toString());
        ContentDetailFragment detail = (ContentDetailFragment) page.getSupportFragmentManager().findFragmentById(R.id.fragment);
        assertEquals(3, detail.getPlaceHeaderView().getGalleryView().getGalleryView().getAdapter().getCount());

        // Seven request types fill two rows of three: five of them, then "see all".
        android.widget.GridView requestGrid = (android.widget.GridView) page.findViewById(R.id.grid);
        assertEquals(6, requestGrid.getAdapter().getCount());
        assertEquals("both rows shown", 6, requestGrid.getChildCount());
        requestGrid.performItemClick(null, 0, 0);
        assertEquals(1, (int) RequestsFormFragment.builderWithBundle(nextActivity(RequestFormActivity.class).getExtras()).requestTypeId());
        requestGrid.performItemClick(null, 5, 5);
        nextActivity(pt.beware.wdaa.screens.GenericActivity.class);

        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        assertEquals("[About the hotel, Contacts, Facilities, Offers, Room service, Hotel map, Around the hotel, My requests]",
                titles(pager).toString());
        assertEquals(0, pager.getCurrentItem());

        // Info: description and services (its booking button: RequestFormJobTest).
        assertTrue(AppHost.texts(pageView(pager, 0)).containsAll(Arrays.asList(
                "A quiet hotel in the heart of downtown Lisbon, a few steps from the river.", "Laundry", "Bike rental")));

        // Contacts: phone, email and address.
        select(pager, 1);
        assertTrue(AppHost.texts(pageView(pager, 1)).containsAll(Arrays.asList(
                "+351 210 000 000", "reception@hotel-demo.example", "Rua Augusta 100, 1100-053 Lisboa")));

        // Facilities: rows sorted by name, a tap opens the row's description.
        select(pager, 2);
        ListView facilities = (ListView) pageView(pager, 2).findViewById(R.id.scrollview);
        View wifi = facilities.getAdapter().getView(facilities.getHeaderViewsCount(), null, facilities);
        assertEquals("Free Wi-Fi", AppHost.texts(wifi).get(0));
        View expandable = wifi.findViewById(R.id.expandable);
        assertEquals(View.GONE, expandable.getVisibility());
        wifi.findViewById(R.id.touchable).performClick();
        assertEquals(View.VISIBLE, expandable.getVisibility());

        // Offers: the view's contents, loaded from the replacement; a tap opens the offer.
        select(pager, 3);
        AppHost.run(1000);
        ListView offers = (ListView) ((ViewGroup) pageView(pager, 3)).getChildAt(0);
        assertEquals(2, offers.getAdapter().getCount());
        assertTrue(AppHost.texts(offers).contains("Spa afternoon"));
        offers.performItemClick(offers.getChildAt(0), 0, 0);
        nextActivity(ContentDetailActivity.class);

        // Around the hotel: the nearby points; a tap opens the point.
        select(pager, 6);
        AppHost.run(500);
        ListView nearby = (ListView) pageView(pager, 6).findViewById(R.id.list);
        assertEquals(4, nearby.getAdapter().getCount() - nearby.getHeaderViewsCount());
        nearby.getChildAt(nearby.getHeaderViewsCount()).findViewById(R.id.selectorView).performClick();
        nextActivity(ContentDetailActivity.class);

        // My requests: the grid of request types; a tap opens that type's form.
        select(pager, 7);
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) pageView(pager, 7).findViewById(R.id.scrollview);
        assertEquals(7, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);
        assertEquals(2, (int) RequestsFormFragment.builderWithBundle(nextActivity(RequestFormActivity.class).getExtras()).requestTypeId());
    }

    @Test
    public void viewIndexOpensThatTab() {
        B2BHomeActivity home = startAtHome().get();
        // The hotel page with a tab index, from the intent the app's router builds.
        EntityDetailActivity page = AppHost.<EntityDetailActivity>open(Router.getEntityIntent(home, 6)).get();
        AppHost.run(1500);
        assertEquals(6, ((ViewPager) page.findViewById(R.id.pager)).getCurrentItem());

        // EntityActivity, started with its intent: the same configured tabs, the index opens that tab.
        EntityActivity entity = AppHost.<EntityActivity>open(EntityIntent.getIntent(home, 2, EntityActivity.class)).get();
        AppHost.run(1000);
        ViewPager pager = (ViewPager) entity.findViewById(R.id.pager);
        assertEquals(titles((ViewPager) page.findViewById(R.id.pager)), titles(pager));
        assertEquals(2, pager.getCurrentItem());
        // The page scrolls under gallery and tabs: past its blank first header, the rows start under the tabs.
        ListView facilities = (ListView) pageView(pager, 2).findViewById(R.id.scrollview);
        assertEquals(StartJobTest.bottomInWindow(entity.findViewById(R.id.tabs)), StartJobTest.bottomInWindow(facilities.getChildAt(0)));
        // So do the offers, whose tap opens the offer under the tapped row.
        select(pager, 3);
        AppHost.run(1000);
        ListView offers = (ListView) ((ViewGroup) pageView(pager, 3)).getChildAt(0);
        assertEquals(StartJobTest.bottomInWindow(entity.findViewById(R.id.tabs)), StartJobTest.bottomInWindow(offers.getChildAt(0)));
        offers.performItemClick(offers.getChildAt(1), 1, 1);
        assertEquals(offers.getItemAtPosition(1), nextActivity(ContentDetailActivity.class).getParcelableExtra("parcel"));
        // Its map button shows the hotel on a map, and closes it again.
        // (the contacts tab's map has the same id: the activity's container is a child of its root)
        ViewGroup root = (ViewGroup) entity.findViewById(R.id.navbar).getParent();
        View mapContainer = root.getChildAt(1);
        assertEquals(R.id.mapContainer, mapContainer.getId());
        View mapButton = entity.findViewById(R.id.mapBtn);
        mapButton.performClick();
        AppHost.run(1000);
        assertEquals(View.VISIBLE, mapContainer.getVisibility());
        assertTrue("the map button is drawn over the map", root.indexOfChild(mapButton) > root.indexOfChild(mapContainer));
        com.google.android.gms.maps.GoogleMap map = GenericJobTest.map((pt.beware.wdaa.common.MySightMapFragment)
                entity.getSupportFragmentManager().findFragmentById(R.id.mapContainer));
        assertEquals(1, map.getMarkers().size());
        assertEquals(38.7139, map.getMarkers().get(0).getPosition().latitude, 1e-6);
        mapButton.performClick();
        assertEquals(View.GONE, mapContainer.getVisibility());

        // Without an index, the first tab.
        entity = AppHost.<EntityActivity>open(new Intent(home, EntityActivity.class)).get();
        AppHost.run(500);
        assertEquals(0, ((ViewPager) entity.findViewById(R.id.pager)).getCurrentItem());
    }

    // ---- helpers shared by the hotel page, configured screen and request form tests ----

    /** Launcher → sync from the replacement → the B2B home. */
    static ActivityController<B2BHomeActivity> startAtHome() {
        deviceAtHotel();
        AppHost.launch();
        Intent next = AppHost.waitForNextActivity(30000);
        assertNotNull("the splash opened no screen", next);
        assertEquals(B2BHomeActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<B2BHomeActivity> home = AppHost.open(next);
        AppHost.run(300);
        return home;
    }

    /** The device's GPS fix, at the hotel (the nearby list shows distances from it). */
    static void deviceAtHotel() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(38.7139);
        here.setLongitude(-9.1394);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /** The next activity the app starts, which must be of the class given. */
    static Intent nextActivity(Class<?> expected) {
        return ArJobTest.nextActivity(expected, 5000);
    }

    /** Taps the home menu row of that screen type, as a user does (the row pulses before it opens). */
    static Intent tapMenuRow(B2BHomeActivity home, ScreenType type) {
        ListView menu = (ListView) home.findViewById(R.id.menuList);
        ListAdapter adapter = menu.getAdapter();
        for (int i = menu.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            if (((B2BHomeActivity.HomeMenuItem) adapter.getItem(i)).getScreenType() == type) {
                menu.setSelection(i);
                AppHost.run(100);
                View row = menu.getChildAt(i - menu.getFirstVisiblePosition());
                row.findViewById(R.id.selectorView).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
                return AppHost.waitForNextActivity(5000);
            }
        }
        throw new AssertionError("no menu row " + type);
    }

    /** Taps the first home shortcut with that name. */
    static Intent tapShortcut(B2BHomeActivity home, String name) {
        return tapShortcut(home, name, null);
    }

    /** Taps the home shortcut with that name that opens that activity class (any, if null). */
    static Intent tapShortcut(B2BHomeActivity home, String name, Class<?> opens) {
        List<ShortcutAdapter.ShortcutItem> items = home.getShortcuts();
        for (int i = 0; i < items.size(); i++) {
            Intent intent = items.get(i).getIntent();
            if (name.equals(items.get(i).getName())
                    && (opens == null || opens.getName().equals(intent.getComponent().getClassName()))) {
                RecyclerView bar = (RecyclerView) home.getShortcutsView();
                bar.scrollToPosition(i);
                AppHost.run(100);
                bar.findViewHolderForAdapterPosition(i).itemView.performClick();
                return AppHost.waitForNextActivity(5000);
            }
        }
        throw new AssertionError("no shortcut " + name);
    }

    static List<String> titles(ViewPager pager) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(pager.getAdapter().getPageTitle(i)));
        }
        return titles;
    }

    static void select(ViewPager pager, int index) {
        pager.setCurrentItem(index, false);
        AppHost.run(300);
    }

    /** The view of the pager's page at that index (the page must be created). */
    static View pageView(ViewPager pager, int index) {
        Object page = pager.getAdapter().instantiateItem(pager, index);
        pager.getAdapter().finishUpdate(pager);
        return ((Fragment) page).getView();
    }

    /** The first fragment of that class in the activity, at any depth. */
    static <T> T fragment(FragmentActivity activity, Class<T> cls) {
        T found = fragment(activity.getSupportFragmentManager(), cls);
        assertNotNull("no " + cls.getSimpleName(), found);
        return found;
    }

    private static <T> T fragment(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (f == null) continue;
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = fragment(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    /** The shown view whose text is that, under root. */
    static View withText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
