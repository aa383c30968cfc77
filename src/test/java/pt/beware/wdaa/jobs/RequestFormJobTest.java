/*
 * Exercises request forms from the B2B home against the backend replacement that AppHost starts. A
 * shortcut, the hotel page's booking button or a generic screen's pager opens a
 * RequestsFormFragment; the helpers fill its fields with setText and click its send button.
 * Results are read in three ways: the latest dialog's texts, the pivot the form's shake sets on
 * invalid fields, and the request list the backend replacement keeps, reached by reflection
 * through AppHost's server and its protocol. Stored requests are counted before each send and
 * compared afterwards, because the list may already hold earlier requests. Two tests work the
 * form's DatePickerDialog, one of them under a shifted default time zone.
 */
package pt.beware.wdaa.jobs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.views.WebViewFragment;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.jobs.EntityJobTest.fragment;
import static pt.beware.wdaa.jobs.EntityJobTest.nextActivity;
import static pt.beware.wdaa.jobs.EntityJobTest.tapMenuRow;
import static pt.beware.wdaa.jobs.EntityJobTest.tapShortcut;
import static pt.beware.wdaa.jobs.EntityJobTest.withText;
import static pt.beware.wdaa.jobs.GenericJobTest.set;
import static pt.beware.wdaa.jobs.GenericJobTest.shownFields;

/** Request forms — a shortcut opens the form of its request type; a valid form registers the guest and posts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class RequestFormJobTest {

    /**
     * Every field id that tapSendAndSeeMarked inspects; a field missing from this array is never
     * reported as marked.
     */
    private static final int[] FIELDS = {R.id.name, R.id.phoneNumber, R.id.email, R.id.roomnumber, R.id.nrPeople, R.id.activity,
            R.id.delivery_hour, R.id.date, R.id.startdate, R.id.enddate, R.id.civilid, R.id.hour, R.id.airline, R.id.luggage,
            R.id.description};

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void shortcutFormRegistersGuestAndPostsRequest() throws Exception {
        B2BHomeActivity home = EntityJobTest.startAtHome().get();
        View form = openForm(tapShortcut(home, "Ask the front desk"), "Ask the front desk");
        // shownFields gives the labels of the visible fields, compared as a set, so their order
        // does not matter.
        assertEquals(set("Room number", "Description", "Name", "Phone number", "Email"), shownFields(form));
        // The description's hint names it; no untranslated title stands above it.
        assertFalse(AppHost.texts(form).contains("description"));
        assertEquals("Submit", ((TextView) form.findViewById(R.id.bookBtn)).getText().toString());

        // Counted before sending, so the check after it holds whatever earlier requests the
        // backend has stored.
        int before = storedRequests().size();
        // fill types name, phone, email and room number, and skips the room only when it is null.
        fill(form, "Ana Silva", "+351 912 345 678", "ana@example.com", "204");
        type(form, R.id.description, "Two extra pillows, please");
        send(form);

        assertEquals("[Request sent, Request accomplished, OK]", dialogTexts().toString());
        // The guest is registered to the concierge, and the replacement keeps the request.
        assertTrue(ConciergeUtils.isRegistered());
        List<String> stored = storedRequests();
        assertEquals(before + 1, stored.size());
        String request = stored.get(stored.size() - 1);
        // Each part is matched as a substring of the newest request's JSON text, so key order does
        // not matter.
        for (String part : new String[]{"\"applicationId\":1470", "\"type\":2", "\"userId\":" + Registry.getConciergeId(),
                "\"Room number\":\"204\"", "\"Description\":\"Two extra pillows, please\"", "\"Email\":\"ana@example.com\""}) {
            assertTrue(request, request.contains(part));
        }
        // A field this form does not show is not sent.
        assertTrue(request, !request.contains("Number of people"));

        // The next form offers the guest's name, phone, email and room again.
        form = openForm(tapShortcut(home, "Book a table"), "Book a table");
        // The new form comes prefilled with the guest details entered on the first one.
        assertEquals("[Ana Silva, +351 912 345 678, ana@example.com, 204]",
                values(form, R.id.name, R.id.phoneNumber, R.id.email, R.id.roomnumber).toString());
    }

    @Test
    public void invalidFieldsAreMarkedAndNothingIsSent() throws Exception {
        B2BHomeActivity home = EntityJobTest.startAtHome().get();
        int before = storedRequests().size();
        // GENERIC: every shown field is required, the description too.
        View form = openForm(tapShortcut(home, "Ask the front desk"), "Ask the front desk");
        fill(form, "", "", "", "");
        // With every field empty, each shown field is marked, the description included; ids builds
        // a sorted set to compare with the TreeSet that comes back.
        assertEquals(ids(R.id.name, R.id.phoneNumber, R.id.email, R.id.roomnumber, R.id.description), tapSendAndSeeMarked(form));
        fill(form, "Ana Silva", "+351 912 345 678", "ana@", "204");
        type(form, R.id.description, "A late check-out");
        // Only the email "ana@" is still invalid.
        assertEquals(ids(R.id.email), tapSendAndSeeMarked(form));
        fill(form, "Ana Silva", "+351 912 345 678", "ana@example.com", "   ");
        // A room number of blanks counts as missing.
        assertEquals(ids(R.id.roomnumber), tapSendAndSeeMarked(form));
        // No dialog means the form sent nothing.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(before, storedRequests().size());

        // ROOM_SERVICE_SELECTION: the description may stay empty.
        form = openForm(tapShortcut(home, "Room service", RequestFormActivity.class), "Room service");
        fill(form, "", "", "", "");
        assertEquals(ids(R.id.name, R.id.phoneNumber, R.id.email, R.id.nrPeople, R.id.delivery_hour, R.id.roomnumber),
                tapSendAndSeeMarked(form));
        fill(form, "Ana Silva", "+351 912 345 678", "ana@example.com", "204");
        type(form, R.id.nrPeople, "2");
        type(form, R.id.delivery_hour, "20:30");
        // An empty set means no field shook, so this tap sends the form; the run that follows lets
        // the post and its dialog complete.
        assertEquals(ids(), tapSendAndSeeMarked(form));
        AppHost.run(3000);
        assertEquals("Request sent", dialogTexts().get(0));
        assertEquals(before + 1, storedRequests().size());
    }

    @Test
    public void externalPageBookingButtonAndRefusedRequest() throws Exception {
        // startBackend returns the replacement's base URL, which the expected page URL is built
        // from.
        String base = AppHost.startBackend();
        B2BHomeActivity home = EntityJobTest.startAtHome().get();

        // A request type with an external URL opens that page in the web view.
        Intent spaBooking = tapShortcut(home, "Book a spa treatment");
        RequestFormActivity web = AppHost.<RequestFormActivity>open(spaBooking).get();
        AppHost.run(500);
        assertEquals("Book a spa treatment", web.getTitle().toString());
        WebView page = (WebView) fragment(web, WebViewFragment.class).getView().findViewById(R.id.webview);
        // The web view must have loaded the request type's external URL on the replacement's host.
        assertEquals(base + "/media/spa_booking.png", shadowOf(page).getLastLoadedUrl());

        // The hotel page's booking button opens the room booking form.
        home.findViewById(R.id.logoImage).performClick();
        EntityDetailActivity hotel = AppHost.<EntityDetailActivity>open(nextActivity(EntityDetailActivity.class)).get();
        AppHost.run(1500);
        withText(hotel.getWindow().getDecorView(), "Book now").performClick();
        View form = openForm(nextActivity(RequestFormActivity.class), "Book a room");
        assertEquals(set("Number of people", "Start date", "End date", "Description", "Name", "Phone number", "Email"),
                shownFields(form));

        // The spa screen's form is of a request type the hotel no longer takes: the replacement refuses it.
        int before = storedRequests().size();
        GenericActivity spa = AppHost.<GenericActivity>open(tapMenuRow(home, ScreenType.Unknown)).get();
        // The form sits on the pager's second page; false switches to it without a smooth scroll.
        spa.getPager().setCurrentItem(1, false);
        AppHost.run(500);
        form = fragment(spa, RequestsFormFragment.class).getView();
        // A null room leaves the room field untouched.
        fill(form, "Ana Silva", "+351 912 345 678", "ana@example.com", null);
        type(form, R.id.description, "Is the sauna open tonight?");
        send(form);
        // A refused request shows the failure dialog and leaves the stored count unchanged.
        assertEquals("[Request failed, The request could not be sent, OK]", dialogTexts().toString());
        assertEquals(before, storedRequests().size());
    }

    @Test
    public void pickedDateIsShownAsPickedInTheGuestsTimeZone() {
        B2BHomeActivity home = EntityJobTest.startAtHome().get();
        View form = openForm(tapShortcut(home, "Book a table"), "Book a table");
        // A guest whose day is not UTC's at this hour: west of UTC before 10:00 UTC, east of it after.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(utcHour < 10 ? "Pacific/Pago_Pago" : "Pacific/Kiritimati"));
        try {
            form.findViewById(R.id.date).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(2030, Calendar.MARCH, 15);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.run(100);
        } finally {
            TimeZone.setDefault(deviceZone);
        }
        // The date is shown as dd-MM-yyyy, exactly as it was picked, whatever the zone.
        assertEquals("15-03-2030", values(form, R.id.date).get(0));
    }

    @Test
    public void startDatePickerClosedUnpickedOpensOnTheNextTap() {
        B2BHomeActivity home = EntityJobTest.startAtHome().get();
        home.findViewById(R.id.logoImage).performClick();
        EntityDetailActivity hotel = AppHost.<EntityDetailActivity>open(nextActivity(EntityDetailActivity.class)).get();
        AppHost.run(1500);
        withText(hotel.getWindow().getDecorView(), "Book now").performClick();
        View form = openForm(nextActivity(RequestFormActivity.class), "Book a room");

        // Uses the touch-event tap rather than performClick, so the first tap focuses the field
        // the way a finger would.
        tap(form.findViewById(R.id.startdate));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue("no date picker", picker instanceof DatePickerDialog && picker.isShowing());
        // Cancelling closes the picker without a date being chosen.
        picker.cancel();
        AppHost.run(100);
        tap(form.findViewById(R.id.startdate));
        // After a cancel, the next tap must open the picker again.
        assertTrue("the picker did not open again", ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- helpers ----

    private static View openForm(Intent intent, String title) {
        assertEquals(RequestFormActivity.class.getName(), intent.getComponent().getClassName());
        RequestFormActivity activity = AppHost.<RequestFormActivity>open(intent).get();
        // Half a second lets the fragment attach and the title be set before it is read.
        AppHost.run(500);
        assertEquals(title, activity.getTitle().toString());
        return fragment(activity, RequestsFormFragment.class).getView();
    }

    /** A finger's tap: the first on a field focuses it, a later one clicks it. */
    private static void tap(View view) {
        // Both events share one down time and touch the view at (1, 1) in its own coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.run(100);
    }

    private static void fill(View form, String name, String phone, String email, String room) {
        type(form, R.id.name, name);
        type(form, R.id.phoneNumber, phone);
        type(form, R.id.email, email);
        if (room != null) type(form, R.id.roomnumber, room);
    }

    private static List<String> values(View form, int... ids) {
        List<String> values = new ArrayList<>();
        for (int id : ids) values.add(((TextView) form.findViewById(id)).getText().toString());
        return values;
    }

    private static void type(View form, int id, String text) {
        ((TextView) form.findViewById(id)).setText(text);
    }

    private static void send(View form) {
        form.findViewById(R.id.bookBtn).performClick();
        // Three seconds leave time for the post to complete and its dialog to appear.
        AppHost.run(3000);
    }

    /**
     * Taps send and returns the fields that shake (the form's mark of an invalid field). Under Robolectric the
     * shake ends at once; its trace is the pivot it sets on the view before it starts.
     */
    private static Set<Integer> tapSendAndSeeMarked(View form) {
        // Clearing every pivot first means only the fields shaken by this tap will show one.
        for (int id : FIELDS) form.findViewById(id).resetPivot();
        form.findViewById(R.id.bookBtn).performClick();
        // idleFor advances the main looper by 600 ms, past the shake the click starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Set<Integer> marked = new TreeSet<>();
        for (int id : FIELDS) {
            if (form.findViewById(id).isPivotSet()) marked.add(id);
        }
        return marked;
    }

    private static Set<Integer> ids(Integer... ids) {
        return new TreeSet<>(java.util.Arrays.asList(ids));
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails plainly when no dialog is showing instead of reading texts from a null or closed
        // one.
        assertTrue("no dialog shown", dialog != null && dialog.isShowing());
        return AppHost.texts(dialog.getWindow().getDecorView());
    }

    /** The request forms the backend replacement has stored, as JSON. */
    private static List<String> storedRequests() throws Exception {
        // The owner is null because AppHost's server field is static.
        Object server = field(AppHost.class, null, "server");
        Object protocol = field(server.getClass(), server, "protocol");
        List<String> out = new ArrayList<>();
        // Copies the backend's list before iterating, so the loop never walks the live list
        // itself.
        for (Object request : new ArrayList<>((List<?>) field(protocol.getClass(), protocol, "appRequests"))) {
            out.add(request.toString());
        }
        return out;
    }

    private static Object field(Class<?> cls, Object owner, String name) throws Exception {
        // getDeclaredField searches only the given class, not its superclasses.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
