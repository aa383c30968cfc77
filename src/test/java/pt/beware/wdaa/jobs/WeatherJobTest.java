/*
 * Drives the B2B home's clock bar and the weather screen it opens, against the backend
 * replacement, and checks what they show against answers fetched straight from the same weather
 * service. Each test launches the app and opens the home from the next activity intent; the
 * helpers then compare temperatures and forecast cells with the JSON the service returns for the
 * hotel's coordinates. Before each test, two static fields are cleared by reflection and the
 * default time zone is set to New York, then restored afterwards. The tests cover metric and
 * imperial units, a hotel without coordinates, and a connection that is lost and comes back.
 */
package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.UnitUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.B2BSettingsActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.Utils;
import pt.beware.wdaa.weather.WeatherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.AppHost.waitFor;
import static pt.beware.wdaa.jobs.ArJobTest.nextActivity;

/**
 * The B2B home's clock and current weather, and the weather screen its weather button opens: today
 * and the next five days for the hotel's coordinates, from the replacement's weather service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class WeatherJobTest {

    /** The hotel's coordinates (app 1470) as the weather request gives them. */
    static final String HOTEL = "lat=38.71390&lon=-9.13940";
    /**
     * The zone used to compute the expected clock and forecast dates; the first test checks that
     * the sync cached this same zone name.
     */
    static final ZoneId LISBON = ZoneId.of("Europe/Lisbon");

    /**
     * Holds the default zone saved before each test, so restoreZone can put it back;
     * TimeZone.setDefault is JVM-wide and would otherwise leak into later tests.
     */
    private TimeZone deviceZone;

    @BeforeClass
    public static void backend() {
        // service() also calls startBackend() and uses its return value as the base URL, so its
        // requests reach the same replacement the app uses.
        AppHost.startBackend();
    }

    /** A new process: no weather builder or network listener kept from an earlier test; a phone set to New York time. */
    @Before
    public void freshProcess() throws Exception {
        // Nulls the cached weather builder so each test's screens build their own instead of
        // reusing one from an earlier test.
        java.lang.reflect.Field f = Utils.class.getDeclaredField("sWeatherBuilder");
        f.setAccessible(true);
        f.set(null, null);
        // Nulls the stored network receiver, so the offline test's connectivity broadcasts reach
        // only the current run's state.
        f = NetworkingUtils.class.getDeclaredField("networkReceiver");
        f.setAccessible(true);
        f.set(null, null);
        // New York is four or five hours off Lisbon all year, so a clock formatted in the phone's
        // zone would fail assertHotelTime.
        deviceZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void weatherButtonOpensTodayAndForecastAtHotelTime() throws Exception {
        B2BHomeActivity home = startAtHome();
        // The sync cached the hotel's time zone; the clock shows the hotel's time, not the phone's.
        assertEquals("Europe/Lisbon", Registry.getTimezoneName());
        View bar = home.findViewById(R.id.timeContainer);
        String clock = ((TextView) bar.findViewById(R.id.time)).getText().toString();
        assertHotelTime(clock);
        TextView weather = (TextView) bar.findViewById(R.id.weather);
        assertEquals(View.VISIBLE, weather.getVisibility());
        JSONObject now = service("weather", "metric");
        // A delta of 1 covers rounding to whole degrees; for example, a service value of 17.6
        // shown as 17ºC or 18ºC passes.
        assertEquals(now.getJSONObject("main").getDouble("temp"), degrees(weather.getText(), "C"), 1);

        bar.performClick();
        Activity screen = AppHost.open(nextActivity(WeatherActivity.class)).get();
        // Waits until the clock, today and the last forecast cell are filled in ºC before any
        // check reads them.
        waitFor(() -> loaded(screen, "C"));
        assertHotelTime(((TextView) screen.findViewById(R.id.time)).getText().toString());
        assertEquals(weather.getText().toString(), text(screen.findViewById(R.id.today), R.id.current));
        // The forecast skips today: the next five days, each with its minimum and maximum.
        assertForecast(screen, service("forecast/daily", "metric"), "C");
        // The nav bar lies at the top, over the photo; the clock starts below it.
        View navbar = screen.findViewById(R.id.navbar), time = screen.findViewById(R.id.time);
        // The navbar's bottom equals its height only if its top sits at window y 0.
        assertEquals(navbar.getHeight(), StartJobTest.bottomInWindow(navbar));
        // Bottom minus height gives the clock's top, which must lie at or below the navbar's
        // bottom.
        assertTrue(StartJobTest.bottomInWindow(time) - time.getHeight() >= navbar.getHeight());
        // A day's minimum stands under its maximum (side by side they don't fit the narrow cell).
        View cell = screen.findViewById(R.id.forecast0);
        // Max's bottom equal to min's top means the two are stacked vertically with no gap, with
        // min underneath.
        assertEquals(cell.findViewById(R.id.max).getBottom(), cell.findViewById(R.id.min).getTop());
    }

    @Test
    public void imperialChosenInSettingsGivesFahrenheit() throws Exception {
        B2BHomeActivity home = startAtHome();
        home.findViewById(R.id.leftdown_bt).performClick();
        Activity settings = AppHost.open(nextActivity(B2BSettingsActivity.class)).get();
        AppHost.run(300);
        Spinner units = unitSpinner(settings.getWindow().getDecorView());
        assertNotNull("no units row", units);
        // Metric is the starting system, so the later switch is a real change.
        assertEquals(UnitUtils.System.METRIC, units.getSelectedItem());
        // Selecting by ordinal assumes the spinner lists the systems in enum order.
        units.setSelection(UnitUtils.System.IMPERIAL.ordinal());
        AppHost.run(300);
        assertEquals(UnitUtils.System.IMPERIAL, UnitUtils.getSystem());
        settings.finish();

        home.findViewById(R.id.timeContainer).performClick();
        Activity screen = AppHost.open(nextActivity(WeatherActivity.class)).get();
        // Waiting for the ºF suffix confirms the screen loaded with the newly stored system rather
        // than with stale metric text.
        waitFor(() -> loaded(screen, "F"));
        JSONObject now = service("weather", "imperial");
        assertEquals(now.getJSONObject("main").getDouble("temp"),
                degrees(text(screen.findViewById(R.id.today), R.id.current), "F"), 1);
        assertForecast(screen, service("forecast/daily", "imperial"), "F");
    }

    @Test
    public void hotelWithoutCoordinatesShowsNoWeatherAndTheScreenCloses() throws Exception {
        AppHost.launch();
        Intent next = nextActivity(B2BHomeActivity.class, 60000);
        // The hotel's data as if it came without its coordinates contact.
        assertTrue(Entity.getEntity().getContact(Entity.Contact.Type.Coordinates).delete() == 1);
        B2BHomeActivity home = AppHost.<B2BHomeActivity>open(next).get();
        View bar = home.findViewById(R.id.timeContainer);
        // Only the clock is waited for, because the weather label never becomes visible here.
        waitFor(() -> text(bar, R.id.time).length() > 0);
        assertEquals(View.GONE, bar.findViewById(R.id.weather).getVisibility());
        // The clock still runs on the time zone cached by the sync.
        assertHotelTime(((TextView) bar.findViewById(R.id.time)).getText().toString());

        bar.performClick();
        Activity screen = AppHost.open(nextActivity(WeatherActivity.class)).get();
        // Finishing right after opening means the screen closes itself during creation when there
        // are no coordinates.
        assertTrue(screen.isFinishing());
        assertEquals("No Entity coordinates set.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlineTheScreenSaysSoAndLoadsOnceTheConnectionIsBack() throws Exception {
        B2BHomeActivity home = startAtHome();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the connection can be restored later in the test.
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);

        home.findViewById(R.id.timeContainer).performClick();
        Activity screen = AppHost.open(nextActivity(WeatherActivity.class)).get();
        // Even offline, the clock, today and forecast cells end up in ºC before the toast is
        // checked.
        waitFor(() -> loaded(screen, "C"));
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Remaining registered on the EventBus is how the screen keeps waiting for the connection.
        assertTrue(EventBus.getDefault().isRegistered(screen));

        // A change while still offline: nothing. Connected: the screen loads again and stops listening.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.run(300);
        // A connectivity broadcast while still offline leaves the registration in place.
        assertTrue(EventBus.getDefault().isRegistered(screen));
        shadowOf(cm).setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Unregistering after the connection returns marks the reload; the forecast is then
        // checked against fresh service data.
        waitFor(() -> !EventBus.getDefault().isRegistered(screen));
        assertForecast(screen, service("forecast/daily", "metric"), "C");
    }

    // ---- helpers ----

    static B2BHomeActivity startAtHome() {
        AppHost.launch();
        // A 60-second wait allows for the full splash sync before the home intent appears.
        B2BHomeActivity home = AppHost.<B2BHomeActivity>open(nextActivity(B2BHomeActivity.class, 60000)).get();
        View bar = home.findViewById(R.id.timeContainer);
        // Both the weather label and the clock must be ready, so callers see a loaded bar.
        waitFor(() -> bar.findViewById(R.id.weather).getVisibility() == View.VISIBLE && text(bar, R.id.time).length() > 0);
        return home;
    }

    /** The replacement's answer to the same request the app makes for the hotel. */
    static JSONObject service(String path, String units) throws Exception {
        // cnt=6 asks for today plus five days; assertForecast reads entries 1 to 5 and skips entry
        // 0, which is today.
        URL url = new URL(AppHost.startBackend() + "/data/2.5/" + path + "?" + HOTEL + "&units=" + units + "&cnt=6");
        try (InputStream in = url.openStream(); Scanner s = new Scanner(in, "UTF-8")) {
            // The "\\A" delimiter makes the whole stream a single token, so next() returns the
            // full JSON body; try-with-resources closes the scanner and the stream.
            return new JSONObject(s.useDelimiter("\\A").next());
        }
    }

    /** The short time of day in Lisbon, as the clock shows it (this minute or the one before). */
    static void assertHotelTime(String clock) {
        DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
        format.setTimeZone(TimeZone.getTimeZone(LISBON));
        long now = System.currentTimeMillis();
        // Both candidates are upper-cased, so the clock must show any AM/PM marker in upper case;
        // the previous minute is accepted in case the minute changed between rendering and this
        // check.
        String thisMinute = format.format(new Date(now)).toUpperCase();
        String lastMinute = format.format(new Date(now - 60000)).toUpperCase();
        assertTrue(clock + " is not Lisbon time " + thisMinute, clock.equals(thisMinute) || clock.equals(lastMinute));
    }

    static void assertForecast(Activity screen, JSONObject forecast, String unit) throws Exception {
        JSONArray list = forecast.getJSONArray("list");
        int[] cells = {R.id.forecast0, R.id.forecast1, R.id.forecast2, R.id.forecast3, R.id.forecast4};
        DateTimeFormatter dayMonth = DateTimeFormatter.ofPattern("dd/MM");
        for (int i = 0; i < cells.length; i++) {
            View cell = screen.findViewById(cells[i]);
            // Cell i shows list entry i + 1; for example, forecast0 holds tomorrow, with the
            // subtitle set to Lisbon's date plus one day as dd/MM.
            JSONObject day = list.getJSONObject(i + 1).getJSONObject("temp");
            assertEquals(LocalDate.now(LISBON).plusDays(i + 1).format(dayMonth), text(cell, R.id.subtitle));
            // "%.0f" rounds to whole degrees, so a max of 21.4 is expected as "21ºC".
            assertEquals(String.format(Locale.US, "%.0fº%s", day.getDouble("max"), unit), text(cell, R.id.max));
            assertEquals(String.format(Locale.US, "%.0fº%s", day.getDouble("min"), unit), text(cell, R.id.min));
        }
    }

    /** The clock, today and the last forecast day shown, in that unit. */
    static boolean loaded(Activity screen, String unit) {
        // All three must hold; forecast4's minimum is the last cell, so its unit shows the
        // forecast has fully loaded.
        return text(screen.findViewById(R.id.today), R.id.current).endsWith(unit)
                && text(screen.findViewById(R.id.forecast4), R.id.min).endsWith(unit)
                && text(screen.getWindow().getDecorView(), R.id.time).length() > 0;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** "17ºC" → 17. */
    static double degrees(CharSequence text, String unit) {
        String t = text.toString();
        // Only an optional minus sign and whole digits are accepted before the degree sign; "-3ºF"
        // gives -3.0.
        assertTrue(t + " is not in º" + unit, t.matches("-?\\d+º" + unit));
        return Double.parseDouble(t.substring(0, t.indexOf('º')));
    }

    static Spinner unitSpinner(View v) {
        // The units spinner is found by its first item being a UnitUtils.System rather than by an
        // id, searching depth-first in child order.
        if (v instanceof Spinner && ((Spinner) v).getAdapter() != null && ((Spinner) v).getAdapter().getCount() > 0
                && ((Spinner) v).getAdapter().getItem(0) instanceof UnitUtils.System) {
            return (Spinner) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner found = unitSpinner(((ViewGroup) v).getChildAt(i));
                if (found != null) return found;
            }
        }
        // Null when no matching spinner exists in this subtree, which lets the caller's
        // assertNotNull report a missing units row.
        return null;
    }
}
