/*
 * Drives the chat user's profile screen with ConciergeJobTest's helpers: each test starts with the
 * chat user forgotten, opens the chat from the home and reaches the profile through the chat's
 * outer right navbar button. Saving is checked through the values Registry holds once the activity
 * finishes, and registration through the stored concierge id. One test edits a registered user's
 * profile; the other shows invalid input holding back the save until it is corrected.
 */
package pt.beware.wdaa.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.views.ConciergeActivity;
import pt.beware.wdaa.concierge.views.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.beware.wdaa.jobs.ConciergeJobTest.openChat;
import static pt.beware.wdaa.jobs.ConciergeJobTest.register;
import static pt.beware.wdaa.jobs.ConciergeJobTest.startToHome;
import static pt.beware.wdaa.jobs.ConciergeJobTest.tick;
import static pt.beware.wdaa.jobs.ConciergeJobTest.until;

/** The chat user's profile, from the chat's profile button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ProfileJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Before
    public void newChatUser() throws Exception {
        // Runs before every test so no earlier registration leaks in; the second test depends on
        // no concierge id being stored.
        ConciergeJobTest.forgetChatUser();
    }

    @Test
    public void editedProfileIsSavedAndTheUserRegisteredAgain() {
        ActivityController<ConciergeActivity> chat = openChat(startToHome().get());
        // register stores a concierge id, read here so it can be compared after the save.
        register(chat);
        int userId = Registry.getConciergeId();

        ActivityController<ProfileActivity> profile = openProfile(chat);
        // The fields start out with what register stored; email starts empty.
        assertEquals("Ana Silva", field(profile, R.id.name).getText().toString());
        assertEquals("+351912345678", field(profile, R.id.phoneNumber).getText().toString());
        assertEquals("", field(profile, R.id.email).getText().toString());
        // No room number is stored, so the room field is not offered.
        assertEquals(View.GONE, profile.get().findViewById(R.id.roomnumber).getVisibility());

        field(profile, R.id.name).setText("Ana Costa");
        field(profile, R.id.phoneNumber).setText("+351 913 000 111");
        field(profile, R.id.email).setText("ana@example.com");
        profile.get().findViewById(R.id.bookBtn).performClick();
        // until polls for up to 30000 ms; the activity finishes only once the save has completed.
        until(() -> profile.get().isFinishing(), 30000);

        assertEquals("Ana Costa", Registry.getConciergeUserName());
        assertEquals("+351 913 000 111", Registry.getConciergeUserCode());
        assertEquals("ana@example.com", Registry.getEmail());
        // Registered again on the replacement: the same chat user.
        assertEquals(userId, Registry.getConciergeId());
    }

    @Test
    public void invalidFieldsBlockSavingUntilCorrected() {
        ActivityController<ConciergeActivity> chat = openChat(startToHome().get());
        ActivityController<ProfileActivity> profile = openProfile(chat);
        View save = profile.get().findViewById(R.id.bookBtn);
        field(profile, R.id.name).setText("Ana Silva");
        field(profile, R.id.phoneNumber).setText("+351 912 345 678");
        field(profile, R.id.email).setText("ana@");
        // An alpha of 0.5 is the dimmed save button shown while the email "ana@" is invalid.
        assertEquals(0.5f, save.getAlpha(), 0f);
        save.performClick();
        // tick gives background work a second; the activity stays open and nothing reaches the
        // Registry.
        tick(1000);
        assertFalse(profile.get().isFinishing());
        assertNull(Registry.getEmail());
        // No concierge id, since this test never called register.
        assertFalse(Registry.getConciergeId() > 0);

        // Corrected, the profile is saved and registers a user who never chatted.
        field(profile, R.id.email).setText("ana@example.com");
        // The button returns to full alpha once every field is valid.
        assertEquals(1f, save.getAlpha(), 0f);
        save.performClick();
        until(() -> profile.get().isFinishing(), 30000);
        assertTrue(Registry.getConciergeId() > 0);
        assertEquals("Ana Silva", Registry.getConciergeUserName());
    }

    static ActivityController<ProfileActivity> openProfile(ActivityController<ConciergeActivity> chat) {
        ((NavBar) chat.get().findViewById(R.id.navbar)).getOuterRightButton().performClick();
        Intent intent = AppHost.waitForNextActivity(2000);
        assertNotNull("the profile button opened nothing", intent);
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return AppHost.open(intent);
    }

    static EditText field(ActivityController<ProfileActivity> profile, int id) {
        // The cast throws if the id belongs to a view that is not an EditText.
        return (EditText) profile.get().findViewById(id);
    }
}
