package pt.beware.wdaa.jobs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.Season;
import pt.beware.wdaa.AppHost;

import static org.junit.Assert.assertEquals;

/**
 * CalendarManager's rules on the routes of a real sync (app 1470, COLLECTIONS): route 101 has no calendar rules;
 * route 104 runs from 2026-07-01 to 2026-10-31, in the season "summer", on "domingo" (Sundays, and the dates
 * assets/calendar.json lists as "domingo": 2026-08-15 is a Saturday holiday).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class CalendarManagerTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void routeRunsInItsPeriodSeasonAndDaysOnly() throws Exception {
        RouteCoreSyncTest.sync(Collections.singletonList(Route.AppSectionCode.COLLECTIONS), false);
        // The listing's calendar version loaded the asset calendar's seasons.
        TreeSet<String> seasons = new TreeSet<>();
        for (Season s : DatabaseHelper.getSeasonDao().queryForAll()) seasons.add(s.getName());
        assertEquals("[summer, winter]", seasons.toString());

        assertEquals("[101, 104]", validOn("2026-07-19"));  // a summer Sunday
        assertEquals("[101]", validOn("2026-07-22"));       // a Wednesday
        assertEquals("[101, 104]", validOn("2026-08-15"));  // a Saturday listed as "domingo"
        assertEquals("[101]", validOn("2026-06-28"));       // a summer Sunday before the start date
        assertEquals("[101]", validOn("2026-10-04"));       // a Sunday in the period, after summer
        RouteCore.getCore().getRoute(104).endDate = day("2026-07-12");
        assertEquals("[101]", validOn("2026-07-19"));       // after the end date
    }

    private static String validOn(String date) throws Exception {
        TreeSet<Integer> ids = new TreeSet<>();
        for (Route r : RouteCore.getCore().getValidRoutesOnDate(day(date))) {
            if (r.getAppSectionCode() == Route.AppSectionCode.COLLECTIONS) ids.add(r.getId());
        }
        return ids.toString();
    }

    /** Midnight of the day in the default time zone, as the app parses its calendar dates. */
    private static Date day(String date) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.UK).parse(date);
    }
}
