package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renleren.common.utils.UnitUtils;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.B2BSettingsActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.contentLevel.ContentLevelDialogFragment;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.onBoarding.OnBoarding2Activity;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pt.beware.wdaa.jobs.PinJobTest.SYNC_MS;
import static pt.beware.wdaa.jobs.PinJobTest.follow;
import static pt.beware.wdaa.jobs.PinJobTest.startHome;

/**
 * The home's settings button lists the rows this hotel (B2B, not a group, two languages, no customer
 * PIN in this build) enables; units switch the measuring system, "rate" opens the store, "update now"
 * clears the data and syncs again with all media.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class SettingsJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @After
    public void endProcess() {
        PinJobTest.freshProcess();
    }

    @Test
    public void hotelSettingsRowsWorkAndUpdateNowResyncs() {
        Activity home = startHome();
        // A hotel (not a group) has no change-member button.
        assertEquals(View.GONE, home.findViewById(R.id.entities_btn).getVisibility());
        B2BSettingsActivity settings = openSettings(home);
        assertEquals("Settings", settings.getTitle().toString());
        assertEquals("[LANGUAGE, UNITS, CONTENTS, RATE]", rows(settings).toString());
        assertEquals("Units", label(settings, "UNITS"));
        String version = ((TextView) settings.findViewById(R.id.versionNumber)).getText().toString();
        assertTrue(version, version.startsWith("GuestU version 2.2.0 build "));

        // One control a row: a spinner to choose from, or a button to press.
        assertEquals(View.GONE, row(settings, "UNITS").getChildAt(1).getVisibility());
        assertEquals(View.GONE, row(settings, "RATE").getChildAt(2).getVisibility());

        // Units: the spinner lists the systems; choosing one stores it.
        Spinner units = (Spinner) row(settings, "UNITS").getChildAt(2);
        assertEquals(UnitUtils.getSystem().ordinal(), units.getSelectedItemPosition());
        units.setSelection(UnitUtils.System.IMPERIAL.ordinal());
        AppHost.run(200);
        assertEquals(UnitUtils.System.IMPERIAL, UnitUtils.getSystem());

        // Rate: the store page of this app.
        button(settings, "RATE").performClick();
        Intent store = AppHost.waitForNextActivity(1000);
        assertEquals("market://details?id=" + settings.getPackageName(), store.getDataString());

        // Update now: the routes are cleared at once, then the splash syncs everything again.
        assertEquals("Update now", button(settings, "CONTENTS").getText().toString());
        button(settings, "CONTENTS").performClick();
        assertEquals(0, DatabaseHelper.getRouteDao().countOf());
        Intent sync = AppHost.waitForNextActivity(1000);
        assertEquals(SplashScreen.class.getName(), sync.getComponent().getClassName());
        assertTrue(sync.getBooleanExtra("download_all", false));
        follow(sync, B2BHomeActivity.class);
        assertTrue(DatabaseHelper.getRouteDao().countOf() > 0);
    }

    @Test
    public void destinationSettingsOfferTutorialTripProfileAndContentLevel() {
        // The destination app's way to its home (see B2cHomeJobTest): tutorial -> city and trip profile -> sync.
        OnBoarding2Activity cities = B2cHomeJobTest.cityChooser().get();
        B2cHomeJobTest.viewWithText(cities.findViewById(R.id.profiles), "Friends").performClick();
        AppHost.run(600);
        B2cHomeJobTest.cityRow(cities, "Lisbon").findViewById(R.id.selectorView).performClick();
        HomeActivity home = follow(AppHost.waitForNextActivity(SYNC_MS), HomeActivity.class);
        // The drawer's settings row opens the same settings screen.
        B2BSettingsActivity settings = follow(new Intent(home, B2BSettingsActivity.class), B2BSettingsActivity.class);
        assertEquals("[LANGUAGE, UNITS, CONTENTS, TUTORIAL, PROFILE, CONTENT_LEVEL, RATE]", rows(settings).toString());

        button(settings, "TUTORIAL").performClick();
        assertEquals(OnBoardingActivity.class.getName(), AppHost.waitForNextActivity(1000).getComponent().getClassName());

        assertEquals("All", button(settings, "CONTENT_LEVEL").getText().toString());
        button(settings, "CONTENT_LEVEL").performClick();
        AppHost.run(300);
        assertTrue(settings.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ContentLevelDialogFragment);

        // Another trip profile, saved: the row shows it and a full sync starts.
        Button profile = button(settings, "PROFILE");
        assertEquals("Friends", profile.getText().toString());
        profile.performClick();
        AppHost.run(300);
        View dialog = ((android.support.v4.app.DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("tripProfileDialog")).getView();
        GroupMemberJobTest.tap((ListView) dialog.findViewById(R.id.list), "Couple");
        dialog.findViewById(R.id.button).performClick();
        assertEquals("Couple", profile.getText().toString());
        assertEquals("1", Registry.getTripProfileIdStr());
        assertTrue(AppHost.waitForNextActivity(1000).getBooleanExtra("delete_data", false));
    }

    /** The home's (or the chooser's) settings button. */
    static B2BSettingsActivity openSettings(Activity from) {
        from.findViewById(R.id.leftdown_bt).performClick();
        return follow(AppHost.waitForNextActivity(SYNC_MS), B2BSettingsActivity.class);
    }

    static ListView list(B2BSettingsActivity settings) {
        return (ListView) settings.findViewById(R.id.list);
    }

    /** The rows (SettingsAdapter.AvailableSettings names), in list order. */
    static List<String> rows(B2BSettingsActivity settings) {
        ListView list = list(settings);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(String.valueOf(list.getAdapter().getItem(i)));
        }
        return out;
    }

    static android.view.ViewGroup row(B2BSettingsActivity settings, String name) {
        ListView list = list(settings);
        int i = rows(settings).indexOf(name);
        assertTrue("no row " + name + " in " + rows(settings), i >= 0);
        return (android.view.ViewGroup) list.getChildAt(i - list.getFirstVisiblePosition());
    }

    static String label(B2BSettingsActivity settings, String name) {
        return ((TextView) row(settings, name).getChildAt(0)).getText().toString();
    }

    static Button button(B2BSettingsActivity settings, String label) {
        View b = row(settings, label).getChildAt(1);
        assertEquals(View.VISIBLE, b.getVisibility());
        return (Button) b;
    }
}
