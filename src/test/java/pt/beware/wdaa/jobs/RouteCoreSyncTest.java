package pt.beware.wdaa.jobs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;

import bolts.Task;
import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.common.Localization;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.BaseApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * RouteCore's route sync against the backend replacement (app 1470: routes 100 PLACES, 101 and 104 COLLECTIONS,
 * 102 COLLECTIONS_PLACES, 103 LOCAL_EXPERT): the listing diff per synced section, the description replacing a
 * route's points and stops, and the routes valid today in a language.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class RouteCoreSyncTest {

    private static final List<Route.AppSectionCode> COLLECTION_SECTIONS =
            java.util.Arrays.asList(Route.AppSectionCode.COLLECTIONS, Route.AppSectionCode.COLLECTIONS_PLACES);

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void listingDiffDescriptionsAndValidRoutes() throws Exception {
        AppHost.launch();
        assertNotNull("the splash sync did not finish", AppHost.waitForNextActivity(30000));
        RouteCore core = RouteCore.getCore();
        // The splash syncs PLACES, COLLECTIONS_PLACES and LOCAL_EXPERT: their routes, POIs and translations.
        assertEquals("[100, 102, 103]", sortedIds(core.getRoutesList()));
        assertEquals("[10001, 10002, 10003, 10004, 10005]", pointIds(core.getRoute(100).getPois()));
        assertEquals("[en, pt]", new TreeSet<>(Localization.languagesForKey("Route_name_100")).toString());
        assertEquals("Places to visit", Localization.t("Route_name_100"));
        // A point 10000 rated in type 2, stored as the sync stores a point: 10001's type 1 rating stays its own.
        Point rated = new com.google.gson.Gson().fromJson("{\"id\": 10000, \"ratings\": [{\"ratingTypeId\": 2, \"rating\": 3.0}]}", Point.class);
        DatabaseHelper.getPointRuntimeDao().create(rated);
        rated.savePointRatings();
        TreeSet<String> ratings = new TreeSet<>();
        for (Point.RatingPoints r : DatabaseHelper.getPointRuntimeDao().queryForId(10001).getRatings()) {
            ratings.add(r.getRatingTypeId() + "=" + r.getRating());
        }
        assertEquals("[1=8.9, 2=4.5]", ratings.toString());

        // A stray POI on 102: a same, downloaded route is not fetched again without force.
        Point stray = DatabaseHelper.getPointRuntimeDao().queryForId(10201);
        stray.setId(99001);
        DatabaseHelper.getPointRuntimeDao().create(stray);
        sync(COLLECTION_SECTIONS, false);
        // New 101 and 104 are stored with their descriptions; 100 and 103 (sections not synced) are kept.
        assertEquals("[100, 101, 102, 103, 104]", sortedIds(core.getRoutesList()));
        assertEquals("[10201, 10202, 99001]", pointIds(core.getRoute(102).getPois()));
        assertEquals("[10101, 10102, 10103, 10104]", pointIds(core.getRoute(101).getRoutePoints()));

        // 101 stored at another version, with a stray stop: the server's version replaces it.
        DatabaseHelper.getRouteDao().executeRaw("UPDATE routes SET version = ? WHERE id_route = ?", "0", "101");
        RoutePoint strayStop = DatabaseHelper.getRoutePointDao().queryForId(10104);
        strayStop.setId(99002);
        DatabaseHelper.getRoutePointDao().create(strayStop);
        sync(COLLECTION_SECTIONS, true);
        Route r101 = core.getRoute(101);
        assertEquals(1, r101.getVersion());
        assertEquals("[10101, 10102, 10103, 10104]", pointIds(r101.getRoutePoints()));
        assertEquals("{0=10101, 1=10103, 2=10104}", stops(r101));
        // Forced: the same route 102 is fetched again and its description replaces the stray POI.
        assertEquals("[10201, 10202]", pointIds(core.getRoute(102).getPois()));

        // Valid today in the current language, in the routes' order; 104 runs only on summer Sundays of 2026.
        assertEquals("[]", ids(RouteCore.getValidRoutesForLanguage("fr")));
        DatabaseHelper.getLocalizationEntryDao().executeRaw(
                "DELETE FROM LocalizationEntry WHERE key = ? AND lang = ?", "Route_name_102", "pt");
        Localization.setLanguage("pt");
        assertEquals("[100, 101, 103]", ids(RouteCore.getValidRoutesForLanguage()));
        Localization.setLanguage("en");
        assertEquals("[100, 101, 102, 103]", ids(RouteCore.getValidRoutesForLanguage()));
    }

    /** The app's own route sync (as the collections screen runs it), the main looper running meanwhile. */
    static void sync(List<Route.AppSectionCode> sections, boolean force) {
        Task<Void> task = BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(sections, force);
        long end = System.currentTimeMillis() + 30000;
        while (!task.isCompleted() && System.currentTimeMillis() < end) {
            AppHost.run(20);
        }
        assertEquals("sync finished", true, task.isCompleted());
        assertEquals(null, task.getError());
    }

    /** Route ids in the given order. */
    static String ids(Collection<Route> routes) {
        List<Integer> out = new ArrayList<>();
        for (Route r : routes) out.add(r.getId());
        return out.toString();
    }

    private static String sortedIds(Collection<Route> routes) {
        TreeSet<Integer> out = new TreeSet<>();
        for (Route r : routes) out.add(r.getId());
        return out.toString();
    }

    private static String stops(Route route) {
        android.util.SparseArray<RoutePoint> stops = route.getAllStops();
        java.util.Map<Integer, Integer> out = new java.util.TreeMap<>();
        for (int i = 0; i < stops.size(); i++) out.put(stops.keyAt(i), stops.valueAt(i).getId());
        return out.toString();
    }

    private static String pointIds(Collection<? extends Point> points) {
        TreeSet<Integer> out = new TreeSet<>();
        for (Point p : points) out.add(p.getId());
        return out.toString();
    }
}
