package pt.beware.wdaa.jobs;

import android.content.Intent;
import pt.beware.wdaa.screens.UnknownTypeFragment;
import android.widget.TextView;
import android.view.View;
import android.webkit.WebView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.B2BNearbyListFragment;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.concierge.views.WebViewFragment;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.entity.ContactsFragment;
import pt.beware.wdaa.entity.RequestsEntityFragment;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.jobs.EntityJobTest.fragment;
import static pt.beware.wdaa.jobs.EntityJobTest.nextActivity;
import static pt.beware.wdaa.jobs.EntityJobTest.tapMenuRow;
import static pt.beware.wdaa.jobs.EntityJobTest.tapShortcut;
import static pt.beware.wdaa.jobs.EntityJobTest.titles;

/** Configured screens in GenericActivity — a custom screen's menu row, and the home shortcuts of single views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class GenericJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void customScreenRowAndViewShortcutsOpenTheirViews() {
        String base = AppHost.startBackend();
        B2BHomeActivity home = EntityJobTest.startAtHome().get();

        // The menu row of a screen of a type the app has no own screen for: one tab per view.
        GenericActivity spa = open(tapMenuRow(home, ScreenType.Unknown));
        assertEquals("Spa", spa.getTitle().toString());
        assertEquals("[Treatments, Ask the spa, Virtual tour]", titles(spa.getPager()).toString());
        assertTrue(spa.isTabBarVisible());
        // The web view tab loads its URL, translated for the app's language.
        WebView web = (WebView) fragment(spa, WebViewFragment.class).getView().findViewById(R.id.webview);
        assertEquals(base + "/media/spa_treatments_en.png", shadowOf(web).getLastLoadedUrl());
        // The form tab shows its request type's form (ENQUIRE: the message and the contact fields).
        spa.getPager().setCurrentItem(1, false);
        AppHost.run(300);
        View form = fragment(spa, RequestsFormFragment.class).getView();
        assertEquals(set("Message", "Name", "Phone number", "Email"), shownFields(form));
        // A view of a type the app doesn't know gets the placeholder that says so.
        spa.getPager().setCurrentItem(2, false);
        AppHost.run(300);
        assertEquals("Virtual tour\n\nVIRTUAL_TOUR is not yet supported.",
                ((TextView) fragment(spa, UnknownTypeFragment.class).getView()).getText().toString());
        // The web view tab, which the pager has removed by now, takes no Back even with a page to go back to.
        shadowOf(web).setCanGoBack(true);
        spa.onBackPressed();
        assertTrue(spa.isFinishing());

        // A view's shortcut opens that view alone, without the tab bar.
        GenericActivity contacts = open(tapShortcut(home, "Contacts"));
        assertEquals("Contacts", contacts.getTitle().toString());
        assertEquals(1, contacts.getPager().getAdapter().getCount());
        assertFalse(contacts.isTabBarVisible());
        assertTrue(AppHost.texts(fragment(contacts, ContactsFragment.class).getView()).contains("+351 210 000 000"));

        GenericActivity requests = open(tapShortcut(home, "My requests"));
        android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) fragment(requests, RequestsEntityFragment.class)
                .getView().findViewById(R.id.scrollview);
        assertEquals(7, grid.getAdapter().getCount());

        // Nearby: the list, and the nav bar's map button shows the points on a map; a marker's window opens the point.
        GenericActivity nearby = open(tapShortcut(home, "Around the hotel"));
        View list = fragment(nearby, B2BNearbyListFragment.class).getView().findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        nearby.getNavBar().getOuterRightButton().performClick();
        AppHost.run(1000);
        assertEquals(View.GONE, list.getVisibility());
        GoogleMap map = map(fragment(nearby, MySightMapFragment.class));
        List<Marker> markers = map.getMarkers();
        assertEquals(4, markers.size());
        map.deliverInfoWindowClick(markers.get(0));
        nextActivity(ContentDetailActivity.class);
    }

    private static GenericActivity open(Intent intent) {
        assertEquals(GenericActivity.class.getName(), intent.getComponent().getClassName());
        GenericActivity activity = AppHost.<GenericActivity>open(intent).get();
        AppHost.run(1000);
        return activity;
    }

    static GoogleMap map(MySightMapFragment fragment) {
        final AtomicReference<GoogleMap> map = new AtomicReference<>();
        fragment.getMapView().getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) {
                map.set(googleMap);
            }
        });
        AppHost.run(100);
        return map.get();
    }

    /** The labels of the form's shown fields (the description has its label as hint), sorted. */
    static java.util.Set<String> shownFields(View form) {
        int[][] fields = {{R.id.name, R.id.name_label}, {R.id.phoneNumber, R.id.phoneNumber_label},
                {R.id.email, R.id.email_label}, {R.id.roomnumber, R.id.roomnumber_label}, {R.id.nrPeople, R.id.nrPeople_label},
                {R.id.activity, R.id.activity_label}, {R.id.delivery_hour, R.id.delivery_hour_label}, {R.id.date, R.id.date_label},
                {R.id.startdate, R.id.startdate_label}, {R.id.enddate, R.id.enddate_label}, {R.id.civilid, R.id.civilid_label},
                {R.id.hour, R.id.hour_label}, {R.id.airline, R.id.airline_label}, {R.id.luggage, R.id.luggage_label},
                {R.id.description, 0}};
        java.util.Set<String> shown = new java.util.TreeSet<>();
        for (int[] f : fields) {
            android.widget.TextView field = (android.widget.TextView) form.findViewById(f[0]);
            if (field.getVisibility() != View.VISIBLE) continue;
            shown.add(String.valueOf(f[1] == 0 ? field.getHint() : ((android.widget.TextView) form.findViewById(f[1])).getText()));
        }
        return shown;
    }

    static java.util.Set<String> set(String... labels) {
        return new java.util.TreeSet<>(Arrays.asList(labels));
    }
}
