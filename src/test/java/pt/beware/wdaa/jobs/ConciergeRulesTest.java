/*
 * Drives the concierge chat through Robolectric against a backend that is started once for the
 * class, with the chat user forgotten before each test so that every test begins unregistered. The
 * chat is stepped through with helpers shared with ConciergeJobTest: open, say a line, wait for a
 * condition, then read the last line or all shown texts. The polling service is tested by firing
 * the next alarm held by the shadow AlarmManager and then running the service that the alarm
 * started.
 */
package pt.beware.wdaa.jobs;

import android.app.AlarmManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.services.CheckForNewMessagesService;
import pt.beware.wdaa.concierge.views.ConciergeActivity;
import pt.beware.wdaa.services.AppDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.jobs.ConciergeJobTest.last;
import static pt.beware.wdaa.jobs.ConciergeJobTest.network;
import static pt.beware.wdaa.jobs.ConciergeJobTest.openChat;
import static pt.beware.wdaa.jobs.ConciergeJobTest.register;
import static pt.beware.wdaa.jobs.ConciergeJobTest.runStartedService;
import static pt.beware.wdaa.jobs.ConciergeJobTest.say;
import static pt.beware.wdaa.jobs.ConciergeJobTest.startToHome;
import static pt.beware.wdaa.jobs.ConciergeJobTest.texts;
import static pt.beware.wdaa.jobs.ConciergeJobTest.tick;
import static pt.beware.wdaa.jobs.ConciergeJobTest.until;

/** The rules the concierge chat rests on: its first-use dialogue, a failed registration, the polling service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ConciergeRulesTest {

    /**
     * Runs once before any test, so every test in the class shares the same backend.
     */
    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Before
    public void newChatUser() throws Exception {
        // Without this reset, a registration left by an earlier test would skip the name and phone
        // questions these tests rely on.
        ConciergeJobTest.forgetChatUser();
    }

    @Test
    public void failedRegistrationForgetsNameAndPhoneAndStartsOver() {
        ActivityController<ConciergeActivity> chat = openChat(startToHome().get());
        until(() -> last(chat).equals("What is your name?"), 20000);
        say(chat, "Ana Silva");
        // The network is turned off only after the name is given, so it is the registration sent
        // with the phone number that fails.
        network(false);
        say(chat, "+351 912 345 678");
        // A failed registration empties the chat, so waiting for no shown text is the sign that
        // the failure has been handled.
        until(() -> texts(chat).isEmpty(), 30000);
        assertFalse(ConciergeUtils.hasUsername());
        assertFalse(ConciergeUtils.hasPhoneNumber());
        assertFalse(ConciergeUtils.isRegistered());
        assertEquals(0, AppDatabaseHelper.getCMessageDao().countOf());
        // The next line is typed only once the send button works again.
        until(() -> chat.get().findViewById(pt.beware.wdaa.R.id.sendBtn).isEnabled(), 20000);

        // The next line is taken as the name again.
        network(true);
        say(chat, "Ana Silva");
        // Checked straight after saying the name, with no wait, so the question must already be
        // shown by then.
        assertEquals("What is your phone number?", last(chat));
        assertEquals("Ana Silva", Registry.getConciergeUserName());
    }

    @Test
    public void theServiceFetchesMessagesWhenNoneIsStoredYet() throws Exception {
        ActivityController<ConciergeActivity> chat = openChat(startToHome().get());
        // Completes the first-use dialogue, so the service later finds a registered user.
        register(chat);
        chat.get().onBackPressed();
        // The chat goes through its whole shutdown, so the service runs with no chat screen open.
        chat.pause().stop().destroy();
        // The device holds no message yet, as on the first poll after the concierge was set.
        AppDatabaseHelper.getCMessageDao().deleteBuilder().delete();

        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Firing the alarm only starts the service; runStartedService then runs it.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        runStartedService(CheckForNewMessagesService.class);
        until(() -> AppDatabaseHelper.getCMessageDao().countOf() > 0, 20000);
        // The first stored message must be the hotel's welcome fetched from the backend.
        assertEquals(ConciergeJobTest.HOTEL_WELCOME, AppDatabaseHelper.getCMessageDao().queryForAll().get(0).getMessage());
    }

    @Test
    public void unansweredWelcomeIsNotRepeatedAndTheServiceStopsForUnregisteredUsers() {
        // The home is kept so that the chat can be opened a second time from the same screen.
        ActivityController<B2BHomeActivity> home = startToHome();
        ActivityController<ConciergeActivity> chat = openChat(home.get());
        until(() -> last(chat).equals("What is your name?"), 20000);
        chat.get().onBackPressed();
        chat.pause().stop().destroy();

        // A stored log of only the welcome and its question is not added to again: they are shown once.
        ActivityController<ConciergeActivity> again = openChat(home.get());
        until(() -> texts(again).size() >= 2, 20000);
        // Waits a further 1500 on top of the two lines, so a repeated welcome would have time to
        // appear.
        tick(1500);
        List<String> shown = new ArrayList<>(texts(again));
        // Sorting removes the display order from the check; toString of the two sorted lines gives
        // the bracketed, comma-separated text.
        Collections.sort(shown);
        assertEquals("[Welcome! Our team is here to help you., What is your name?]", shown.toString());
        // Two rows means reopening the chat stored nothing new.
        assertEquals(2, AppDatabaseHelper.getCMessageDao().countOf());
        again.get().onBackPressed();
        again.pause().stop().destroy();

        // Leaving the chat schedules the polling service; with no one registered it cancels itself.
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        runStartedService(CheckForNewMessagesService.class);
        // No alarm left means the service cancelled its own schedule.
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
