/*
 * Checks one event detail screen. The home is opened first through the start-up helper, then the
 * detail is opened for event 14002 straight from its intent builder. The test reads the navbar
 * title, the shown texts, two private fields of the DateView through reflection, and view bounds
 * in window coordinates. It then taps the map button twice, to add and then remove a map fragment
 * nested inside the screen's container fragment.
 */
package pt.beware.wdaa.jobs;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Layout;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.agenda.views.ClariceAgendaDetailActivity;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.customViews.DateView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The agenda's own event detail: {@code ClariceAgendaDetailActivity.getIntent(context, id)} after a real
 * sync shows that event (app 1470's "Jazz at the bar", on today + 2), its date, and its place on a map.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class AgendaDetailJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void agendaDetailShowsTheEventItsDateAndItsMap() throws Exception {
        // The home is opened before the detail, and the detail intent is built with the home as
        // its context.
        FragmentActivity home = (FragmentActivity) AppHost.open(CollectionsJobTest.startToHome()).get();
        FragmentActivity detail = (FragmentActivity) AppHost.open(ClariceAgendaDetailActivity.getIntent(home, 14002)).get();
        // One second of looper work lets the detail load before anything is read.
        AppHost.run(1000);

        assertEquals("Jazz at the bar", ((NavBar) detail.findViewById(R.id.navbar)).getTitleView().getText().toString());
        List<String> texts = AppHost.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("A trio plays standards on the terrace."));
        // One day: the date shows that day alone.
        DateView date = (DateView) detail.findViewById(R.id.dateView);
        // Calendar in the device's zone, moved two days ahead. On the 30th of a 31-day month, for
        // example, the expected text is "1".
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        assertEquals(String.valueOf(day.get(Calendar.DAY_OF_MONTH)), drawn(date, "mStartDayLayout"));
        // Reads the DateView's private flag through reflection.
        assertFalse((Boolean) field(date, "hasEndDate"));
        // The date is painted white for the photo: it lies on it.
        View photo = detail.findViewById(R.id.eventImage);
        // Passes when the date's top and bottom edges in the window both lie within the photo's.
        assertTrue("date off the photo", StartJobTest.topInWindow(date) >= StartJobTest.topInWindow(photo) && StartJobTest.bottomInWindow(date) <= StartJobTest.bottomInWindow(photo));

        // The map button adds a map with the event on it, and a second tap removes it.
        View mapButton = detail.findViewById(R.id.mapBtn);
        mapButton.performClick();
        AppHost.run(1000);
        // The map fragment is a child of the fragment shown in R.id.container, so it is looked up
        // in two steps.
        Fragment frag = detail.getSupportFragmentManager().findFragmentById(R.id.container);
        MySightMapFragment map = (MySightMapFragment) frag.getChildFragmentManager().findFragmentById(R.id.mapContainer);
        GoogleMap google = map.getMap();
        // markers waits up to 5 s for markers placed in the background.
        assertEquals(1, AgendaJobTest.markers(google).size());
        // 1e-6 is the allowed difference from the expected latitude.
        assertEquals(38.7139, google.getMarkers().get(0).getPosition().latitude, 1e-6);
        // Passes only when the map container's top in the window is at or below the button's
        // bottom edge.
        assertTrue("the map covers its close button", StartJobTest.topInWindow(detail.findViewById(R.id.mapContainer)) >= StartJobTest.bottomInWindow(mapButton));
        mapButton.performClick();
        AppHost.run(300);
        // After the second tap, the container is gone and no fragment is left in it.
        assertEquals(View.GONE, detail.findViewById(R.id.mapContainer).getVisibility());
        assertEquals(null, frag.getChildFragmentManager().findFragmentById(R.id.mapContainer));
    }

    /**
     * Returns the text of a private Layout field of the DateView.
     */
    private static String drawn(DateView view, String layout) throws Exception {
        return ((Layout) field(view, layout)).getText().toString();
    }

    /**
     * getDeclaredField looks only at the object's exact runtime class, so a field declared in a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
