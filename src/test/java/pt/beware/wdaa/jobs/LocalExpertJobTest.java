/*
 * One Robolectric test opens the LOCAL_EXPERT screen from the hotel home and waits for its list.
 * It checks that the list holds a single route with its place count. Tapping the row must then
 * open ContentDetailActivity for content 103, showing the route's intro and its two tips.
 */
package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.screens.ScreenType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The LOCAL_EXPERT row of the hotel home lists the stored LOCAL_EXPERT routes (app 1470: 103, beside the
 * PLACES and COLLECTIONS_PLACES routes the splash also stored); a tap opens the route's detail with its tips.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class LocalExpertJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void insiderTipsRowListsLocalExpertRoutesAndOpensTheirDetail() {
        // openFromHome returns the Intent of the row's screen, and its class is checked before
        // that screen is opened.
        Intent intent = CollectionsJobTest.openFromHome(ScreenType.LOCAL_EXPERT);
        assertEquals(LocalExpertActivity.class.getName(), intent.getComponent().getClassName());
        Activity tips = AppHost.open(intent).get();
        ListView list = (ListView) tips.findViewById(R.id.list);
        // The rows may not be present straight away, so waitForRows allows up to 5000 ms.
        CollectionsJobTest.waitForRows(list, 5000);

        assertEquals("[Tips from our concierge]", CollectionsJobTest.names(list).toString());
        // The loading container being GONE shows the list is complete and not still loading.
        assertEquals(View.GONE, tips.findViewById(R.id.loadingContainer).getVisibility());
        List<String> texts = AppHost.texts(tips.getWindow().getDecorView());
        // subList(0, 3) checks the title, the route name and its place count in that order,
        // ignores any later texts, and throws if there are fewer than three.
        assertEquals("[Our tips, Tips from our concierge, 2 places]", texts.subList(0, 3).toString());

        list.getChildAt(0).findViewById(R.id.selectorView).performClick();
        Intent next = AppHost.waitForNextActivity(2000);
        assertEquals(ContentDetailActivity.class.getName(), next.getComponent().getClassName());
        // -1 is the default when the extra is missing, so a detail opened without an id fails
        // here.
        assertEquals(103, next.getIntExtra("content_id", -1));
        Activity detail = AppHost.open(next).get();
        // run(500) lets the detail fill its views before their texts are read.
        AppHost.run(500);
        assertTrue(AppHost.texts(detail.getWindow().getDecorView()).contains("A tavern and a fado house our team loves."));
        assertEquals("[Tasca do Chiado, Fado in Alfama]",
                CollectionsJobTest.shown((ListView) detail.findViewById(R.id.scrollview)).toString());
    }
}
