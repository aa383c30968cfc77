package pt.beware.wdaa.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Launcher → sync from the backend replacement → B2B home with the configured menu rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class StartJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void splashSyncsAndOpensHotelHomeWithMenuRows() {
        AppHost.launch();
        Intent next = AppHost.waitForNextActivity(30000);
        assertNotNull("the splash opened no screen", next);
        assertEquals(B2BHomeActivity.class.getName(), next.getComponent().getClassName());

        ActivityController<B2BHomeActivity> home = AppHost.open(next);
        AppHost.run(200);
        ListView menu = (ListView) home.get().findViewById(R.id.menuList);
        ListAdapter adapter = menu.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = menu.getHeaderViewsCount(); i < adapter.getCount(); i++) {
            rows.add(((B2BHomeActivity.HomeMenuItem) adapter.getItem(i)).getScreenType().name());
        }
        // The configuration's screens of the types the menu shows, in the configuration's order.
        assertEquals("[PLACES, COLLECTIONS, EVENTS, LOCAL_EXPERT, Unknown]", rows.toString());
        // The list scrolls over the header photo: past its transparent first header, the rows start
        // where the photo ends.
        assertEquals(bottomInWindow(home.get().findViewById(R.id.logoImage)), bottomInWindow(menu.getChildAt(0)));
    }

    static int bottomInWindow(View view) {
        return topInWindow(view) + view.getHeight();
    }

    static int topInWindow(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1];
    }
}
