package pt.beware.wdaa.jobs;

import android.content.Intent;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** What the detail shows per content: a collection's stops, a route point's audio without favourite, missing content. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class ContentDetailRulesTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void collectionStopsRoutePointAudioAndMissingContent() {
        ActivityController<PlacesActivity> places = PlacesJobTest.openPlacesFromHome();

        // a collection: its stops in order, each with its description, below the collection's own
        ContentDetailActivity collection = open(Router.getCollectionDetailIntent(places.get(), 103));
        assertEquals("Tips from our concierge", collection.getTitle().toString());
        List<String> rows = ContentDetailJobTest.rows(collection);
        assertTrue(rows.toString(), rows.indexOf("Tasca do Chiado") > rows.indexOf("A tavern and a fado house our team loves."));
        assertTrue(rows.toString(), rows.indexOf("Fado in Alfama") > rows.indexOf("Tasca do Chiado"));
        assertTrue(rows.contains("A small house where the singers are neighbours."));

        // a stop of a collection is no favourite: the nav bar has no toggle
        Intent stop = Router.getPlaceDetailIntentBuilder(places.get()).routePoint(RouteCore.getPointById(10301)).build();
        ContentDetailActivity routePoint = open(stop);
        assertEquals("Tasca do Chiado", routePoint.getTitle().toString());
        assertEquals(View.INVISIBLE, ((NavBar) routePoint.findViewById(R.id.navbar)).getOuterRightButton().getVisibility());

        // a place that isn't there, or no content at all: the screen closes
        assertTrue(open(Router.getPlaceDetailIntentBuilder(places.get()).pointId(999999).build()).isFinishing());
        assertTrue(open(new Intent(places.get(), ContentDetailActivity.class)).isFinishing());
    }

    private static ContentDetailActivity open(Intent intent) {
        return ContentDetailJobTest.open(intent);
    }
}
