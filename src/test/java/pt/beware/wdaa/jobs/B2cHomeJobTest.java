package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.home.MoreExperiencesActivity;
import pt.beware.wdaa.onBoarding.OnBoarding2Activity;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The destination app's home — suggestions by time of day. Also holds the way to it that the other
 * destination tests share: the destination's app id as the PIN entry stores it, then the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class B2cHomeJobTest {

    /** The backend replacement's destination app (PIN 8080). */
    static final int DESTINATION_APP_ID = 1600;

    private long realNow;

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    /** home() sets the device's clock to 14:xx (the "Noon" slot), so the hour-bound rows are known. */
    @Before
    public void twoPm() {
        realNow = ExperienceUtils.nowCal.getTimeInMillis();
    }

    @After
    public void realClock() {
        ExperienceUtils.nowCal.setTimeInMillis(realNow);
    }

    @Test
    public void homeShowsSuggestionsForTheHourAndOpensThem() {
        ActivityController<HomeActivity> home = home("Friends", "Lisbon");
        HomeActivity a = home.get();

        assertEquals("Lisbon", ((TextView) a.findViewById(R.id.city_name)).getText().toString());
        assertEquals("[Now, Afternoon, Evening, Night, Morning]", AppHost.texts(a.findViewById(R.id.tabs)).toString());
        // The tab strip stands over the end of the grid's top spacer, just above the first row.
        GridView grid = (GridView) a.findViewById(R.id.gridExperiences);
        assertEquals(StartJobTest.bottomInWindow(grid.getChildAt(0)), StartJobTest.bottomInWindow(a.findViewById(R.id.tabRow)));
        // 14h: "Eat & drink" (07-23) and "Sightseeing" (09-19) are on; "Night out" (20-02) is not.
        assertEquals("[Eat & drink, Sightseeing]", rowHeaders(a).toString());
        waitFor("other suggestions", () -> {
            grid.setSelection(grid.getCount() - 1);
            return AppHost.texts(grid).contains("Other suggestions for you!");
        });
        AppHost.run(300);
        List<String> texts = AppHost.texts(grid);
        // The footer: the category tiles, the events tile (the events screen's name), one of the city's
        // collections, the city card with its weather.
        assertTrue(texts.toString(), texts.containsAll(List.of("Sights", "Nightlife", "Agenda", "Lisbon")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("-?\\d+ºC")));
        assertTrue(texts.toString(), texts.contains("Lisbon essentials") || texts.contains("Lisbon after dark")
                || texts.contains("Clarice's Lisbon"));

        // A suggestion opens its detail; the row's "more" page opens all suggestions of that type.
        grid.setSelection(0);
        AppHost.run(300);
        View row = row(grid, "Eat & drink");
        ViewPager pager = (ViewPager) row.findViewById(R.id.pager);
        clickFirst(pager, R.id.selectorView);
        assertEquals(ContentDetailActivity.class.getName(), nextStarted().getComponent().getClassName());
        pager.setCurrentItem(0);
        AppHost.run(300);
        clickFirst(pager, R.id.totalNumber);
        Intent more = nextStarted();
        assertEquals(MoreExperiencesActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(1, more.getIntExtra("experience_type", -1));
        assertEquals("Eat & drink", more.getStringExtra("experience_name"));
    }

    @Test
    public void tabsPickRowsByTheirHourAndSuggestionsNearAnAreaResync() {
        HomeActivity a = home("Friends", "Lisbon").get();
        // Each tab loads the rows of its reference hour; the end hour is not included, and "Night out"
        // runs past midnight.
        tab(a, "Evening");
        assertEquals("[Eat & drink]", rowHeaders(a).toString());
        tab(a, "Night");
        assertEquals("[Night out]", rowHeaders(a).toString());
        tab(a, "Morning");
        assertEquals("[Eat & drink, Sightseeing]", rowHeaders(a).toString());

        // "Suggestions near": the city's areas (no hotel chosen); an area re-syncs the places around it.
        ((View) a.findViewById(R.id.location_name).getParent()).performClick();
        openedMenuRow(a, "Alfama").performClick();
        assertEquals("Alfama", ((TextView) a.findViewById(R.id.location_name)).getText().toString());
        assertEquals(101, Registry.getAreaId());
        waitFor("places near Alfama", () -> Registry.getLastRequestLocation() != null
                && Registry.getLastRequestLocation().getLatitude() == 38.7118
                && a.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        assertEquals("[Eat & drink, Sightseeing]", rowHeaders(a).toString());

        // The places screen's menu too.
        PlacesActivity places = PlacesJobTest.openPlaces(Router.getPlaceListIntent(a)).get();
        places.findViewById(R.id.changeLocationBtn).performClick();
        openedMenuRow(places, "Belém");
    }

    /** The location menu, once open, lies on the screen: its first label whole, the button off the tab row. */
    private static View openedMenuRow(Activity a, String area) {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppHost.run(50);
        }
        View root = a.findViewById(R.id.body_drawer);
        TextView label = (TextView) viewWithText(root, "Near Your location");
        int[] at = new int[2];
        label.getLocationInWindow(at);
        assertTrue(at[0] + label.getTotalPaddingLeft() + label.getPaint().measureText(label.getText().toString()) <= root.getWidth());
        assertTrue(StartJobTest.bottomInWindow(label) <= root.getHeight());
        assertTrue(StartJobTest.topInWindow(a.findViewById(R.id.changeLocationBtn)) >= StartJobTest.bottomInWindow(a.findViewById(R.id.tabRow)));
        return row(root, area);
    }

    private static void tab(HomeActivity a, String name) {
        ViewGroup strip = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tabs)).getChildAt(0);
        viewWithText(strip, name).performClick();
        waitFor(name + " rows", () -> a.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        AppHost.run(500);
    }

    // ---- the way to the destination app, shared with the other destination tests ----

    /** As on a device that entered the destination's PIN earlier: what the PIN entry stores. */
    static void destinationDevice() {
        freshRegistry();
        try {
            BaseApp.clearAndSetNewPin(DESTINATION_APP_ID);
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One JVM runs every test, and the app's Registry singleton (initialised once) would keep the preferences
     * of an earlier test's application; a started process has its own: bind it to this test's application.
     */
    private static void freshRegistry() {
        try {
            java.lang.reflect.Field instance = Registry.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Registry.initRegistry();
    }

    /** Launcher → tutorial → its last page's button → the city and trip-profile chooser. */
    static ActivityController<OnBoarding2Activity> cityChooser() {
        destinationDevice();
        AppHost.launch();
        ActivityController<OnBoardingActivity> tutorial = next(OnBoardingActivity.class);
        ((ViewPager) tutorial.get().findViewById(R.id.pager)).setCurrentItem(3);
        AppHost.run(500);
        tutorial.get().findViewById(R.id.welcomeButton).performClick();
        next(SplashScreen.class);
        return next(OnBoarding2Activity.class);
    }

    /** ... a trip profile and a city tapped → sync → the B2C home with its suggestions loaded. */
    static ActivityController<HomeActivity> home(String profile, String city) {
        // At 14:xx every profile has rows (at some hours of the real clock a profile has none).
        ExperienceUtils.nowCal.set(Calendar.HOUR_OF_DAY, 14);
        ActivityController<OnBoarding2Activity> chooser = cityChooser();
        viewWithText(chooser.get().findViewById(R.id.profiles), profile).performClick();
        AppHost.run(600);
        row(chooser.get().getWindow().getDecorView(), city).findViewById(R.id.selectorView).performClick();
        next(SplashScreen.class);
        ActivityController<HomeActivity> home = next(HomeActivity.class);
        final HomeActivity a = home.get();
        waitFor("suggestions", () -> !rowHeaders(a).isEmpty() && a.findViewById(R.id.loadingContainer).getVisibility() == View.GONE);
        return home;
    }

    static <A extends Activity> ActivityController<A> next(Class<A> expected) {
        Intent next = AppHost.waitForNextActivity(30000);
        assertNotNull("no screen opened, expected " + expected.getSimpleName(), next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        ActivityController<A> screen = AppHost.open(next);
        AppHost.run(300);
        return screen;
    }

    /** The activity started last (without opening it). */
    static Intent nextStarted() {
        AppHost.run(400);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", next);
        return next;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            AppHost.run(100);
        }
    }

    /** The row of a list (or grid) whose view's text ends with this text. */
    static View row(View root, String text) {
        View v = viewWithText(root, text, true);
        while (v != null && !(v.getParent() instanceof android.widget.AbsListView)) {
            v = (View) v.getParent();
        }
        assertNotNull("no row " + text, v);
        return v;
    }

    /** The row of a city list (the tutorial's chooser, ChooseCityActivity). */
    static View cityRow(Activity screen, String city) {
        return row(screen.getWindow().getDecorView(), city);
    }

    static View viewWithText(View root, String text) {
        return viewWithText(root, text, false);
    }

    private static View viewWithText(View root, String text, boolean ending) {
        if (root instanceof TextView && (ending ? ((TextView) root).getText().toString().endsWith(text)
                : text.equals(((TextView) root).getText().toString()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text, ending);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> rowHeaders(HomeActivity a) {
        GridView grid = (GridView) a.findViewById(R.id.gridExperiences);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView header = (TextView) grid.getChildAt(i).findViewById(R.id.header);
            if (header != null && grid.getChildAt(i).findViewById(R.id.pager) != null) {
                headers.add(header.getText().toString());
            }
        }
        return headers;
    }

    /** Taps the first shown page of a row that holds a view with this id. */
    static void clickFirst(ViewPager pager, int id) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View target = page.getId() == id ? page : page.findViewById(id);
            if (target != null && page.getLeft() - pager.getScrollX() >= -1) {
                (id == R.id.totalNumber ? page : target).performClick();
                return;
            }
        }
        throw new AssertionError("no page to tap");
    }
}
