/*
 * Drives a group member's home through the change-member flow and checks what each path leaves
 * behind. The home button asks first: Cancel keeps app id 1501, while Change restores the group's
 * id 1500, clears the chosen member, passes through the splash to the chooser and leaves no routes
 * stored. The settings member row does the same without a dialog. The last test maps each kind of
 * error to its alert text. Navigation and dialog helpers come from PinJobTest, GroupMemberJobTest
 * and SettingsJobTest, and every test starts from memberHome.
 */
package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import com.renleren.common.utils.NetworkingUtils;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.b2b.model.ChangeLocationInteractorImpl;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.B2BSettingsActivity;
import pt.beware.wdaa.b2b.view.ChooseGroupMemberActivity;
import pt.beware.wdaa.common.Registry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static pt.beware.wdaa.jobs.GroupMemberJobTest.groupChooser;
import static pt.beware.wdaa.jobs.GroupMemberJobTest.list;
import static pt.beware.wdaa.jobs.GroupMemberJobTest.tap;
import static pt.beware.wdaa.jobs.PinJobTest.SYNC_MS;
import static pt.beware.wdaa.jobs.PinJobTest.dialogButton;
import static pt.beware.wdaa.jobs.PinJobTest.follow;
import static pt.beware.wdaa.jobs.PinJobTest.startHome;

/**
 * A group member's home offers to change member (home button, asking first; settings row, not asking):
 * the member's data is cleared, the group's app id restored, and the splash leads to the chooser again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class ChangeLocationJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @After
    public void endProcess() {
        // Runs after each test, since every test changes the Registry's app id and chosen member,
        // and the next test expects to start from the hotel home.
        PinJobTest.freshProcess();
    }

    @Test
    public void homeButtonAsksThenReturnsToTheChooser() {
        B2BHomeActivity home = memberHome();
        TextView change = (TextView) home.findViewById(R.id.entities_btn);

        // Cancel keeps the member.
        change.performClick();
        // Lets the click's dialog appear before its texts are read.
        AppHost.run(1000);
        java.util.List<String> asked = AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dialog's first text repeats the button's label; its button labels sit at positions 2
        // and 3 of the texts.
        assertEquals(change.getText().toString(), asked.get(0));
        assertEquals("[Cancel, Change]", asked.subList(2, 4).toString());
        dialogButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // No activity started after Cancel, so the member and its app id stay as they were.
        assertNull(AppHost.waitForNextActivity(1000));
        assertEquals(1501, Registry.getAppId());

        change.performClick();
        AppHost.run(1000);
        dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming starts the splash, which syncs again; SYNC_MS bounds the wait.
        Intent sync = AppHost.waitForNextActivity(SYNC_MS);
        assertEquals(SplashScreen.class.getName(), sync.getComponent().getClassName());
        assertChangedBack();
        follow(sync, ChooseGroupMemberActivity.class);
        // Once the chooser is reached, none of the member's routes are left in the database.
        assertEquals(0, DatabaseHelper.getRouteDao().countOf());
    }

    @Test
    public void settingsMemberRowChangesWithoutAsking() {
        B2BSettingsActivity settings = SettingsJobTest.openSettings(memberHome());
        // A member of a group whose configuration lets it change member: the member row comes first.
        assertEquals("[MEMBER, LANGUAGE, UNITS, CONTENTS, RATE]", SettingsJobTest.rows(settings).toString());
        // The row's label is the name of the member chosen in memberHome.
        assertEquals("Demo Avenida Lisbon", SettingsJobTest.button(settings, "MEMBER").getText().toString());

        SettingsJobTest.button(settings, "MEMBER").performClick();
        Intent sync = AppHost.waitForNextActivity(SYNC_MS);
        assertChangedBack();
        follow(sync, ChooseGroupMemberActivity.class);
    }

    @Test
    public void failedServerCheckExplainsWhy() {
        // A bare activity is enough to host the dialog; no app screen or sync is needed.
        Activity activity = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        String noConnection = "No connection available, at the moment is not possible to change member, please try again later.";
        // The server's own failure is told apart from a missing connection, though both are IOExceptions.
        assertEquals("At the moment GuestU is not available, please try again later.",
                alert(activity, new NetworkingUtils.ServerUnavailableException("503")));
        assertEquals(noConnection, alert(activity, new IOException("down")));
        assertEquals(noConnection, alert(activity, new NetworkingUtils.NotConnectedException()));
        assertEquals("boom", alert(activity, new IllegalStateException("boom")));
        // With B2B off, the same connection message speaks of "your location" where it said
        // "member".
        Registry.get().setIsB2B(false); // a destination app speaks of the location
        assertEquals(noConnection.replace("member", "your location"), alert(activity, new IOException()));
    }

    private static String alert(Activity activity, Exception error) {
        // show() is needed before the lookup, because the message view is only created once the
        // dialog is shown.
        AlertDialog dialog = ChangeLocationInteractorImpl.changeLocationBuildAlertForError(activity, error).show();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Hotel home -> pin of the group -> chooser -> Lisbon -> its member -> sync -> the member's home. */
    private static B2BHomeActivity memberHome() {
        // groupChooser(startHome()) goes from the hotel home through the group's pin to the
        // chooser.
        ChooseGroupMemberActivity chooser = groupChooser(startHome());
        tap(list(chooser), "Lisbon");
        tap(list(chooser), "Demo Avenida Lisbon");
        // Choosing the member starts a sync, and then its home opens.
        B2BHomeActivity home = follow(AppHost.waitForNextActivity(SYNC_MS), B2BHomeActivity.class);
        assertEquals(1501, Registry.getAppId());
        return home;
    }

    private static void assertChangedBack() {
        // 1500 is the group's app id and 1501 the member's, as memberHome checks.
        assertEquals(1500, Registry.getAppId());
        assertFalse(Registry.hasChoseMember());
    }

}
