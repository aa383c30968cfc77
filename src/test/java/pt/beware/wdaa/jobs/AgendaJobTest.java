package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pt.beware.RouteCore.Event;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.Pin;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.agenda.views.ClariceAgendaActivity;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.views.WebViewFragment;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.common.Localization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The EVENTS row of the hotel home shows the agenda. App 1470's events, dated relative to today:
 * Tiles exhibition (Culture, day-3 to day+20), Fado night (Music, today), Jazz at the bar (Music, day+2),
 * Wine tasting (Food &amp; wine, day+5) and the Craft market (Markets, day-9 to yesterday, over).
 * Member 1502 has an experiences URL: its EVENTS screen shows that page instead.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class AgendaJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void eventsRowListsCurrentEventsByDateWithTypeTabsAndOpensTheDetail() {
        Intent intent = CollectionsJobTest.openFromHome(ScreenType.EVENTS);
        assertEquals(ClariceAgendaActivity.class.getName(), intent.getComponent().getClassName());
        Activity agenda = open(intent);

        assertEquals("What's on", ((NavBar) agenda.findViewById(R.id.navbar)).getTitleView().getText().toString());
        // Events still on today or later, by start date; the market that ended yesterday is left out.
        assertEquals("[Tiles exhibition, Fado night, Jazz at the bar, Wine tasting]", events(agenda).toString());
        // One tab per type of those events, "All" first.
        assertEquals("[All, Culture, Food & wine, Music]", tabs(agenda).toString());
        // The first row's range (two days, months and times) gets the size its DateView measures.
        View range = eventsList(agenda).getChildAt(0).findViewById(R.id.dateView);
        range.measure(0, 0);
        assertEquals(range.getMeasuredHeight(), range.getHeight());
        assertEquals(range.getMeasuredWidth(), range.getWidth());

        eventsList(agenda).getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent next = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(14003, next.getIntExtra("content_id", -1));
        Activity detail = AppHost.open(next).get();
        AppHost.run(500);
        List<String> texts = AppHost.texts(detail.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Tiles exhibition"));
        assertTrue(texts.toString(), texts.contains(DateUtils.formatDateRange(detail, day(-3), day(20) + 1,
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE)));
    }

    @Test
    public void chosenTabFiltersTheListAndTheMapAndIsRememberedNextTime() {
        Activity home = AppHost.open(CollectionsJobTest.startToHome()).get();
        AppHost.run(200);
        ActivityController<FragmentActivity> first = AppHost.open(CollectionsJobTest.tapMenuRow(home, ScreenType.EVENTS));
        FragmentActivity agenda = first.get();
        AppHost.run(1000);

        tap(agenda.findViewById(R.id.tabs), "Music");
        assertEquals("[Fado night, Jazz at the bar]", events(agenda).toString());
        assertEquals("Music", Registry.getEventsSelectedCategory());

        // The map shows the listed events; a tap on a marker's window opens that event.
        ((NavBar) agenda.findViewById(R.id.navbar)).getOuterRightButton().performClick();
        AppHost.run(1000);
        GoogleMap map = ((MySightMapFragment) agenda.getSupportFragmentManager().findFragmentById(R.id.mapContainer)).getMap();
        List<String> titles = new ArrayList<>();
        for (Marker m : markers(map)) titles.add(m.getTitle());
        assertEquals("[14001, 14002]", titles.toString());
        map.deliverInfoWindowClick(map.getMarkers().get(1));
        Intent detail = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(14002, detail.getIntExtra("content_id", -1));

        first.pause().stop().destroy(); // back to the home
        // Opened again: the Music tab is chosen and filters; "All" shows every event again.
        Activity again = open(CollectionsJobTest.tapMenuRow(home, ScreenType.EVENTS));
        assertEquals("[Fado night, Jazz at the bar]", events(again).toString());
        assertTrue(findText(again.findViewById(R.id.tabs), "Music").isSelected());
        tap(again.findViewById(R.id.tabs), "All");
        assertEquals(4, events(again).size());

        // In Portuguese the All tab reads "Todos", and it still shows every event.
        Localization.setLanguage("pt");
        try {
            Activity pt = open(CollectionsJobTest.tapMenuRow(home, ScreenType.EVENTS));
            tap(pt.findViewById(R.id.tabs), "Todos");
            assertEquals(4, events(pt).size());
        } finally {
            Localization.setLanguage("en");
        }
    }

    @Test
    public void tabsTappedInQuickSuccessionLeaveTheLastTabsMarkersOnly() {
        FragmentActivity agenda = (FragmentActivity) open(CollectionsJobTest.openFromHome(ScreenType.EVENTS));
        ((NavBar) agenda.findViewById(R.id.navbar)).getOuterRightButton().performClick();
        AppHost.run(1000);
        GoogleMap map = ((MySightMapFragment) agenda.getSupportFragmentManager().findFragmentById(R.id.mapContainer)).getMap();
        markers(map);

        // "All" is tapped before the markers of "Music" are placed: those are not placed any more.
        findText(agenda.findViewById(R.id.tabs), "Music").performClick();
        findText(agenda.findViewById(R.id.tabs), "All").performClick();
        List<String> titles = new ArrayList<>();
        for (Marker m : markers(map)) titles.add(m.getTitle());
        assertEquals("[14003, 14001, 14002, 14004]", titles.toString());
    }

    @Test
    public void memberWithExperiencesUrlShowsThatPageInstead() {
        Activity home = AppHost.open(CollectionsJobTest.startToHome()).get();
        AppHost.run(200);
        // Porto member 1502 through its PIN: full sync, then its home.
        Activity memberHome = pin(home, "2718", AlertDialog.BUTTON_POSITIVE);
        assertEquals(1502, Registry.getAppId());
        try {
            FragmentActivity agenda = (FragmentActivity) open(CollectionsJobTest.tapMenuRow(memberHome, ScreenType.EVENTS));
            WebViewFragment page = (WebViewFragment) agenda.getSupportFragmentManager().findFragmentByTag("BOOKING_FRAGMENT");
            assertNotNull("no experiences page", page);
            WebView web = find(page.getView(), WebView.class);
            assertEquals(AppHost.startBackend() + "/media/experiences_1502.png", shadowOf(web).getLastLoadedUrl());
            assertNull("the agenda list is shown too", agenda.findViewById(R.id.eventsList));
        } finally {
            // Back to the built-in hotel ("Default"): the app's statics outlive this test in the JVM.
            pin(memberHome, null, AlertDialog.BUTTON_NEUTRAL);
        }
    }

    /** The PIN dialog (as the logo's triple tap opens it): types the pin, presses the button, follows the sync. */
    static Activity pin(Activity over, String pin, int button) {
        Pin.showPinDialog(over);
        AppHost.run(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (pin != null) find(dialog.getWindow().getDecorView(), EditText.class).setText(pin);
        dialog.getButton(button).performClick();
        AppHost.open(AppHost.waitForNextActivity(PinJobTest.SYNC_MS)); // the splash
        Activity home = AppHost.open(AppHost.waitForNextActivity(PinJobTest.SYNC_MS)).get();
        AppHost.run(200);
        return home;
    }

    // ---- helpers ----

    static Activity open(Intent intent) {
        Activity agenda = AppHost.open(intent).get();
        AppHost.run(1000);
        return agenda;
    }

    static ListView eventsList(Activity agenda) {
        return (ListView) agenda.findViewById(R.id.eventsList);
    }

    static List<String> events(Activity agenda) {
        ListView list = eventsList(agenda);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Event) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    static List<String> tabs(Activity agenda) {
        List<String> out = new ArrayList<>();
        for (String t : AppHost.texts(agenda.findViewById(R.id.tabs))) out.add(t);
        return out;
    }

    /** The markers on a map, once the ones placed in the background are there. */
    static List<Marker> markers(GoogleMap map) {
        long end = System.currentTimeMillis() + 5000;
        while (map.getMarkers().isEmpty() && System.currentTimeMillis() < end) AppHost.run(100);
        AppHost.run(300);
        return map.getMarkers();
    }

    /** A tap on the shown view whose text is the given one. */
    static void tap(View root, String text) {
        View v = findText(root, text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        AppHost.run(300);
    }

    static View findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        return v instanceof ViewGroup ? child(v, text, null) : null;
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        return v instanceof ViewGroup ? child(v, null, type) : null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T child(View v, String text, Class<T> type) {
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            Object found = text != null ? findText(g.getChildAt(i), text) : find(g.getChildAt(i), type);
            if (found != null) return (T) found;
        }
        return null;
    }

    /** Midnight of today + days, in the device's zone. */
    static long day(int days) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTimeInMillis();
    }
}
