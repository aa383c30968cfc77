package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.ChooseGroupMemberActivity;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.jobs.PinJobTest.SYNC_MS;
import static pt.beware.wdaa.jobs.PinJobTest.enterPin;
import static pt.beware.wdaa.jobs.PinJobTest.follow;
import static pt.beware.wdaa.jobs.PinJobTest.startHome;

/**
 * A group app (pin 2024 -> application 1500) opens the member chooser: the group shows cities only,
 * each city lists its members (with the distance from the device), and the map shows them; choosing one
 * stores it with the group's branding and syncs to that member's B2B home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class GroupMemberJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @After
    public void endProcess() {
        PinJobTest.freshProcess();
    }

    @Test
    public void memberChosenFromTheCityListSyncsToItsHome() {
        devicePosition(41.1496, -8.6110); // Porto, about 800 m from the Porto member
        ChooseGroupMemberActivity chooser = groupChooser(startHome());

        // showCities only: the city level of the group's location tree, each with its member count.
        assertEquals("Select location", chooser.getTitle().toString());
        assertEquals("[[Lisbon, 1], [Porto, 1]]", rows(list(chooser)).toString());
        // The logo lies over the list's blank first header: the rows start where the logo ends.
        assertEquals(StartJobTest.bottomInWindow(chooser.findViewById(R.id.main_logo)), StartJobTest.bottomInWindow(list(chooser).getChildAt(0)));

        tap(list(chooser), "Porto");
        assertEquals("Choose your hotel", chooser.getTitle().toString());
        List<List<String>> members = rows(list(chooser));
        // The group's description heads the list, then the city's member with its distance.
        assertEquals("Two city hotels in Portugal.", members.get(0).get(0));
        assertEquals(1, members.size() - 1);
        assertEquals("Demo Ribeira Porto", members.get(1).get(0));
        assertTrue(members.get(1).toString(), members.get(1).get(1).matches("\\d+([.,]\\d+)? ?k?m"));

        tap(list(chooser), "Demo Ribeira Porto");
        follow(AppHost.waitForNextActivity(SYNC_MS), B2BHomeActivity.class);
        assertChosen(1502, "Demo Ribeira Porto");
    }

    @Test
    public void memberChosenOnTheMapSyncsToItsHome() {
        ChooseGroupMemberActivity chooser = groupChooser(startHome());
        tap(list(chooser), "Lisbon");

        // The map button shows the listed members as markers; a marker's info window chooses it.
        chooser.findViewById(R.id.concierge_bt).performClick();
        AppHost.run(500);
        GoogleMap map = mapOf(chooser);
        assertEquals(1, map.getMarkers().size());
        Marker marker = map.getMarkers().get(0);
        assertEquals("Demo Avenida Lisbon", marker.getTitle());
        assertEquals(38.7205, marker.getPosition().latitude, 1e-6);

        map.deliverInfoWindowClick(marker);
        follow(AppHost.waitForNextActivity(SYNC_MS), B2BHomeActivity.class);
        assertChosen(1501, "Demo Avenida Lisbon");
    }

    static void assertChosen(int memberId, String name) {
        assertEquals(memberId, Registry.getAppId());
        assertTrue(Registry.hasChoseMember());
        assertEquals(1500, Registry.getOriginalEntityId());
        assertNotNull("the group's logo is kept for the member's screens", Registry.getGroupLogo());
        assertEquals(name, Entity.getEntity().getName());
    }

    /** Hotel home -> pin of the group -> sync -> member chooser. */
    static ChooseGroupMemberActivity groupChooser(Activity home) {
        enterPin(home, "2024");
        return follow(AppHost.waitForNextActivity(SYNC_MS), ChooseGroupMemberActivity.class);
    }

    static void devicePosition(double lat, double lon) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(l);
    }

    /** The list of the chooser's current step. */
    static ListView list(ChooseGroupMemberActivity chooser) {
        Fragment f = chooser.getSupportFragmentManager().findFragmentById(R.id.container);
        return (ListView) f.getView().findViewById(R.id.list);
    }

    static List<List<String>> rows(ListView list) {
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppHost.texts(list.getChildAt(i));
            if (!texts.isEmpty()) out.add(texts);
        }
        return out;
    }

    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /** A tap on the row showing {@code text}: the row's own click listener, else the list's item click. */
    static void tap(ListView list, String text) {
        View row = row(list, text);
        if (row.hasOnClickListeners()) {
            row.performClick();
        } else {
            int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        }
        AppHost.run(500);
    }

    static GoogleMap mapOf(ChooseGroupMemberActivity chooser) {
        MySightMapFragment f = (MySightMapFragment) chooser.getSupportFragmentManager().findFragmentById(R.id.map);
        final GoogleMap[] map = new GoogleMap[1];
        f.getMapView().getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        AppHost.run(100);
        assertNotNull("no map", map[0]);
        return map[0];
    }
}
