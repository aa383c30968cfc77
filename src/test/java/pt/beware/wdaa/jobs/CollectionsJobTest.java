package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.common.BewareApi;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.screens.ScreenType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The COLLECTIONS row of the hotel home lists the collections (routes with stops), syncing them from the
 * backend replacement; a tap opens the collection's detail with its stops in route order.
 * Data (app 1470): 101 COLLECTIONS with 4 route points (3 stops), 102 COLLECTIONS_PLACES with places only (no stops),
 * 104 COLLECTIONS valid in summer only. The splash does not sync the COLLECTIONS section.
 * The static helpers here are shared by other job tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class CollectionsJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void collectionsRowSyncsListsCollectionsAndOpensDetailWithOrderedStops() {
        Intent intent = openFromHome(ScreenType.COLLECTIONS);
        assertEquals(CollectionListActivity.class.getName(), intent.getComponent().getClassName());
        Activity list = AppHost.open(intent).get();
        ListView view = (ListView) list.findViewById(R.id.list);
        waitForRows(view, 15000);

        assertEquals("[Old town walk]", names(view).toString());
        assertEquals(View.GONE, list.findViewById(R.id.loadingContainer).getVisibility());
        List<String> texts = AppHost.texts(list.getWindow().getDecorView());
        assertEquals("Walks", texts.get(0)); // the screen's name from the configuration
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("3 places", "01:30")));

        view.getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent next = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(101, next.getIntExtra("content_id", -1));
        Activity detail = AppHost.open(next).get();
        AppHost.run(500);
        assertTrue(AppHost.texts(detail.getWindow().getDecorView()).contains("Old town walk"));
        // The stops and the point between them, in route order.
        assertEquals("[Commerce Square, Along Rua da Madalena, Lisbon Cathedral, St George's Castle]",
                shown((ListView) detail.findViewById(R.id.scrollview)).toString());
        // A stop's name lies on its photo (the cell paints it for a photo), the stops' line beside the photo.
        ListView stops = (ListView) detail.findViewById(R.id.scrollview);
        View stop = stops.getChildAt(stops.getHeaderViewsCount());
        View photo = stop.findViewById(R.id.image);
        View title = stop.findViewById(R.id.title);
        assertTrue(StartJobTest.bottomInWindow(title) <= StartJobTest.bottomInWindow(photo)
                && StartJobTest.topInWindow(title) >= StartJobTest.topInWindow(photo));
        assertTrue(stop.findViewById(R.id.line_bottom).getRight() <= photo.getLeft());
    }

    @Test
    public void withTheBackendDownTheStoredCollectionsStayListed() {
        Activity home = AppHost.open(startToHome()).get();
        AppHost.run(200);
        ListView first = (ListView) AppHost.open(tapMenuRow(home, ScreenType.COLLECTIONS)).get().findViewById(R.id.list);
        waitForRows(first, 15000);

        String url = BewareApi.URL_PRODUCTION;
        BewareApi.URL_PRODUCTION = "http://127.0.0.1:9"; // the backend stops answering
        try {
            Activity again = AppHost.open(tapMenuRow(home, ScreenType.COLLECTIONS)).get();
            AppHost.run(3000);
            // The stored list is shown first; the failed sync leaves it as it is.
            assertEquals("[Old town walk]", names((ListView) again.findViewById(R.id.list)).toString());
            assertEquals(View.GONE, again.findViewById(R.id.loadingContainer).getVisibility());
        } finally {
            BewareApi.URL_PRODUCTION = url;
        }
    }

    // ---- helpers shared by other job tests ----

    /** Launcher → sync (hotel 1470) → B2B home, then a tap on the home menu row of the given screen type. */
    static Intent openFromHome(ScreenType type) {
        ActivityController<B2BHomeActivity> home = AppHost.open(startToHome());
        AppHost.run(200);
        return tapMenuRow(home.get(), type);
    }

    /** Launcher → sync: the intent of the hotel home the splash opens. */
    static Intent startToHome() {
        AppHost.launch();
        Intent next = AppHost.waitForNextActivity(40000);
        assertNotNull("the splash opened no screen", next);
        assertEquals(B2BHomeActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    static Intent tapMenuRow(Activity home, ScreenType type) {
        freshAnimationHandler();
        ListView menu = (ListView) home.findViewById(R.id.menuList);
        for (int pos = menu.getHeaderViewsCount(); pos < menu.getAdapter().getCount(); pos++) {
            Object item = menu.getAdapter().getItem(pos);
            if (item instanceof B2BHomeActivity.HomeMenuItem && ((B2BHomeActivity.HomeMenuItem) item).getScreenType() == type) {
                // the row as the list binds it (it may lie below the fold)
                menu.getAdapter().getView(pos, null, menu).findViewById(R.id.selectorView).performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the row's pulse
                Intent next = AppHost.waitForNextActivity(3000);
                assertNotNull("the " + type + " row opened nothing", next);
                return next;
            }
        }
        throw new AssertionError("no menu row " + type);
    }

    /**
     * The pulse animation (nineoldandroids) keeps its frame handler and running animations in static ThreadLocals of
     * the main thread; those left by an earlier test in this JVM (made on its looper and clock) stall a new one.
     * A fresh process has none.
     */
    static void freshAnimationHandler() {
        for (String name : new String[]{"sAnimationHandler", "sAnimations", "sPendingAnimations", "sDelayedAnims",
                "sEndingAnims", "sReadyAnims"}) {
            try {
                java.lang.reflect.Field f = com.nineoldandroids.animation.ValueAnimator.class.getDeclaredField(name);
                f.setAccessible(true);
                ((ThreadLocal<?>) f.get(null)).remove();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void waitForRows(ListView list, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (list.getAdapter().getCount() == 0 && System.currentTimeMillis() < end) {
            AppHost.run(100);
        }
        AppHost.run(200);
    }

    /** The names of the routes a list holds. */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Route) list.getAdapter().getItem(i)).getName());
        }
        return out;
    }

    /** The names of the points a detail's list holds, in list order. */
    static List<String> shown(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Point) out.add(((Point) item).getName());
        }
        return out;
    }
}
