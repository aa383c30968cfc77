package pt.beware.wdaa.jobs;

import android.content.Intent;
import pt.beware.RouteCore.Utils;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.renleren.common.widgets.GalleryPlus;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.places.PlacesActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A place of the list → its detail: title, gallery, description, info rows, audio, footer, favourite. */
@RunWith(RobolectricTestRunner.class)
// The content package is instrumented: Robolectric makes its classes public, as Android's runtime lets
// EventBus reach the audio button's handler in its package-private class (the desktop VM doesn't).
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class, instrumentedPackages = "pt.beware.wdaa.content")
public class ContentDetailJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void placeOfTheListOpensItsDetail() {
        ActivityController<PlacesActivity> places = PlacesJobTest.openPlacesFromHome();
        View root = places.get().getWindow().getDecorView();
        PlacesJobTest.tap(root.findViewById(R.id.tabs), "Food");
        GridView grid = AppHost.find(root, GridView.class);
        grid.getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent next = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), next.getComponent().getClassName());
        final ContentDetailActivity screen = open(next);
        assertEquals("Riverside Food Market", screen.getTitle().toString());
        List<String> rows = rows(screen);
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("[ Play Audio ]", "Dozens of stalls under one roof, open every day.",
                "Opening hours", "Every day, 12:00 to 23:00", "Prices", "View website", "Submit")));
        final GalleryPlus.GalleryView gallery = AppHost.find(screen.getWindow().getDecorView(), GalleryPlus.GalleryView.class);
        PlacesJobTest.until("the gallery", () -> gallery.getAdapter() != null);
        assertEquals(2, gallery.getAdapter().getCount());

        // the map of its place
        Fragment content = screen.getSupportFragmentManager().findFragmentById(R.id.fragment);
        GoogleMap map = PlacesJobTest.mapWithMarkers(content.getChildFragmentManager(), R.id.mapview, 1);
        assertEquals(38.7069, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        // the favourite toggle of the nav bar stores the place's original id, a second tap clears it
        View fav = ((NavBar) screen.findViewById(R.id.navbar)).getOuterRightButton();
        fav.performClick();
        assertTrue(FavoritesManager.getFavorites().contains(504));
        assertTrue(fav.isSelected());
        fav.performClick();
        assertFalse(FavoritesManager.getFavorites().contains(504));

        // the audio button downloads the place's audio, plays it and shows it playing (the device
        // decodes the file: Robolectric's media player is told its length)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Utils.getFullPath("p504.mp3").getPath()),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        final View play = footer(screen, "[ Play Audio ]");
        play.performClick();
        PlacesJobTest.until("the audio playing", play::isSelected);

        footer(screen, "View website").performClick();
        Intent site = AppHost.waitForNextActivity(1000);
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertTrue(site.getDataString(), site.getDataString().endsWith("/p504.html"));
        footer(screen, "Submit").performClick();
        assertEquals(RequestFormActivity.class.getName(), AppHost.waitForNextActivity(1000).getComponent().getClassName());
    }

    /** Opens the detail and waits for its content (loaded in the background), or for it to close. */
    static ContentDetailActivity open(Intent intent) {
        final ContentDetailActivity screen = AppHost.<ContentDetailActivity>open(intent).get();
        final ListView list = (ListView) screen.findViewById(R.id.scrollview);
        // shown: more rows than the header alone
        PlacesJobTest.until("the detail", () -> screen.isFinishing() || list.getAdapter() != null && list.getAdapter().getCount() > 1);
        return screen;
    }

    /** A header or footer view of the detail list showing the text. */
    static View footer(ContentDetailActivity activity, String text) {
        ListView list = (ListView) activity.findViewById(R.id.scrollview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = PlacesJobTest.findText(list.getAdapter().getView(i, null, list), text);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The texts of every row of the detail list: headers, rows and footers, shown or scrolled away. */
    static List<String> rows(ContentDetailActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.scrollview);
        ListAdapter adapter = list.getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.addAll(AppHost.texts(adapter.getView(i, null, list)));
        }
        return out;
    }
}
