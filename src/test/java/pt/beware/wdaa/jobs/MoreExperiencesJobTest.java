package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.home.MoreExperiencesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The more-experiences screen, opened with the extras the home's experience row puts on its intent
 * ({@code experience_type}, {@code experience_name}), after a real sync of app 1470. Type 2 ("Sightseeing",
 * experiences 21 and 22) holds places, the Tiles exhibition and the "Best viewpoints" collection; the food
 * market, the wine tasting and the music nights are of other types.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class MoreExperiencesJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void listsEveryContentOfTheTypeAndOpensItsDetail() {
        FragmentActivity screen = open(2, "Sightseeing");
        assertEquals("Sightseeing", ((NavBar) screen.findViewById(R.id.navbar)).getTitleView().getText().toString());
        GridView grid = grid(screen);
        List<String> names = names(grid);
        assertTrue(names.toString(), names.containsAll(Arrays.asList("Lisbon Cathedral", "St George's Castle",
                "Commerce Square", "Santa Justa Lift", "São Pedro de Alcântara Viewpoint", "Senhora do Monte Viewpoint",
                "Tiles exhibition", "Best viewpoints")));
        for (String other : new String[]{"Riverside Food Market", "Wine tasting", "Fado night", "Jazz at the bar"}) {
            assertFalse(other + " is not sightseeing", names.contains(other));
        }

        int event = names.indexOf("Tiles exhibition");
        grid.getAdapter().getView(event, null, grid).findViewById(R.id.selectorView).performClick();
        Intent detail = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(14003, detail.getIntExtra("content_id", -1));

        // The map shows the places and events (collections have no single place); a marker opens its detail.
        ((NavBar) screen.findViewById(R.id.navbar)).getOuterRightButton().performClick();
        AppHost.run(1000);
        GoogleMap map = ((MySightMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.mapContainer)).getMap();
        int points = 0;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ExperienceUtils.ExperienceContent<?>) grid.getAdapter().getItem(i)).getContent() instanceof Point) points++;
        }
        assertEquals(points, AgendaJobTest.markers(map).size());
        map.deliverInfoWindowClick(map.getMarkers().get(0));
        Intent place = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), place.getComponent().getClassName());
    }

    @Test
    public void withoutATypeNothingIsListedAndNoMapOpens() {
        FragmentActivity screen = open(null, "Nothing");
        assertEquals(0, grid(screen).getAdapter() == null ? 0 : grid(screen).getAdapter().getCount());
        ((NavBar) screen.findViewById(R.id.navbar)).getOuterRightButton().performClick();
        AppHost.run(500);
        assertEquals(View.GONE, screen.findViewById(R.id.mapContainer).getVisibility());
        assertEquals(null, screen.getSupportFragmentManager().findFragmentById(R.id.mapContainer));
    }

    /** Recreated from its saved state (as on a rotation), the screen's map button still opens the map. */
    @Test
    public void afterRecreationTheMapButtonOpensTheMap() {
        ActivityController<FragmentActivity> screen = controller(2, "Sightseeing");
        screen.recreate();
        AppHost.run(1500);
        ((NavBar) screen.get().findViewById(R.id.navbar)).getOuterRightButton().performClick();
        AppHost.run(1000);
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.mapContainer).getVisibility());
    }

    /** Launcher → sync → hotel home, then the screen as the home's experience row starts it. */
    static FragmentActivity open(Integer type, String name) {
        return controller(type, name).get();
    }

    static ActivityController<FragmentActivity> controller(Integer type, String name) {
        Activity home = AppHost.open(CollectionsJobTest.startToHome()).get();
        // The home that shows experience rows drops the contents cached by an earlier screen before it loads them.
        ExperienceUtils.allRoutesExp = null;
        Intent i = new Intent(home, MoreExperiencesActivity.class);
        if (type != null) i.putExtra("experience_type", (int) type);
        i.putExtra("experience_name", name);
        ActivityController<FragmentActivity> screen = AppHost.open(i);
        AppHost.run(1500);
        return screen;
    }

    static GridView grid(Activity screen) {
        return AgendaJobTest.find(screen.findViewById(R.id.container), GridView.class);
    }

    static List<String> names(GridView grid) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Object content = ((ExperienceUtils.ExperienceContent<?>) grid.getAdapter().getItem(i)).getContent();
            out.add(content instanceof Point ? ((Point) content).getName() : ((pt.beware.RouteCore.Route) content).getName());
        }
        return out;
    }
}
