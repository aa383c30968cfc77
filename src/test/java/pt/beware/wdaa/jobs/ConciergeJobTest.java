package pt.beware.wdaa.jobs;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.renleren.common.BaseDatabase;
import com.renleren.common.utils.PreferencesManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.BewareApi;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.concierge.DB.CMessage;
import pt.beware.wdaa.concierge.Pojos.Message;
import pt.beware.wdaa.concierge.services.CheckForNewMessagesService;
import pt.beware.wdaa.concierge.views.ConciergeActivity;
import pt.beware.wdaa.concierge.views.ConciergeAdapter;
import pt.beware.wdaa.services.AppDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hotel's concierge chat, from the home screen's nav bar button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class ConciergeJobTest {

    static final String HOTEL_WELCOME = "Hello Ana Silva, welcome to Hotel Baixa Demo! Write to us here whenever you need anything.";

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Before
    public void newChatUser() throws Exception {
        forgetChatUser();
    }

    @Test
    public void chatRegistersSendsAndShowsTheHotelsLaterMessage() throws Exception {
        ActivityController<B2BHomeActivity> home = startToHome();
        ActivityController<ConciergeActivity> chat = openChat(home.get());
        // The first poll brings the service state, which opens the input and starts the dialogue.
        until(() -> texts(chat).size() == 2, 20000);
        assertEquals("[Welcome! Our team is here to help you., What is your name?]", texts(chat).toString());
        assertTrue(input(chat).isEnabled());

        say(chat, "R2");
        say(chat, "Ana Silva");
        say(chat, "123");
        assertEquals("[R2, Please write a valid name., Ana Silva, What is your phone number?, 123, That phone number is not valid.]",
                texts(chat).subList(2, 8).toString());
        say(chat, "+351 912 345 678");
        until(() -> last(chat).equals("How can we help you?"), 30000);
        long registered = System.currentTimeMillis();
        assertTrue(texts(chat).contains(HOTEL_WELCOME));
        assertEquals("+351912345678", Registry.getConciergeUserCode());
        assertTrue(Registry.getConciergeId() > 0);

        // A message is stored as pending, sent, then stored with the server's date.
        say(chat, "Could I have a late check-out?");
        until(() -> !stored("Could I have a late check-out?").isPending(), 30000);
        until(() -> last(chat).equals("Could I have a late check-out?"), 20000);

        // Leaving the chat hands the polling over to the background service.
        chat.get().onBackPressed();
        assertTrue(chat.get().isFinishing());
        chat.pause().stop().destroy();
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertNotNull("no polling alarm", alarm);
        assertEquals(30000L, alarm.getIntervalMs());

        // The hotel side's next message is dated 20 s after registering; the service's poll finds it.
        Thread.sleep(Math.max(0, registered + 21000 - System.currentTimeMillis()));
        shadowOf(alarms).fireAlarm(alarm);
        runStartedService(CheckForNewMessagesService.class);
        TextView badge = (TextView) ((NavBar) home.get().findViewById(R.id.navbar)).getConciergeView().findViewById(R.id.messagesText);
        until(() -> badge.getVisibility() == View.VISIBLE, 30000);
        assertEquals("1", badge.getText().toString());

        // Back in the chat, the hotel's message is there and its link opens in the embedded web view.
        ActivityController<ConciergeActivity> again = openChat(home.get());
        until(() -> last(again).startsWith("Breakfast is served"), 20000);
        TextView row = messageView(again, texts(again).size() - 1);
        assertTrue(row.getText().toString(), row.getText().toString().endsWith(" - would you like a table booked for tomorrow?"));
        String url = (String) row.getTag();
        assertTrue(url, url.startsWith(AppHost.startBackend() + "/media/fac_restaurant.jpg"));
        Spanned text = (Spanned) row.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(row);
        AppHost.run(300);
        View webContainer = again.get().findViewById(R.id.webviewContainer);
        assertEquals(View.VISIBLE, webContainer.getVisibility());
        WebView web = (WebView) webContainer.findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Back closes the page, not the chat.
        again.get().onBackPressed();
        AppHost.run(200);
        assertEquals(View.GONE, webContainer.getVisibility());
        assertFalse(again.get().isFinishing());
    }

    @Test
    public void messageSentOfflineStaysPendingAndIsResentWhenTheNetworkReturns() {
        ActivityController<ConciergeActivity> chat = openChat(startToHome().get());
        register(chat);

        network(false);
        say(chat, "Is the pool open?");
        until(() -> PreferencesManager.getSharedPreferences().getBoolean("has_pending_messages", false), 30000);
        assertTrue(stored("Is the pool open?").isPending());

        network(true);
        until(() -> !stored("Is the pool open?").isPending(), 30000);
        until(() -> !PreferencesManager.getSharedPreferences().contains("has_pending_messages"), 20000);
        assertEquals("Is the pool open?", last(chat));
        // The chat's next poll doesn't bring the re-sent message back as a second one.
        tick(12000);
        assertEquals(1, java.util.Collections.frequency(texts(chat), "Is the pool open?"));
    }

    // ---- helpers shared by the concierge, profile and notification tests ----

    /**
     * The tests of this JVM share one sandbox, where the app's static singletons (the Registry's
     * preferences, the database helper) outlive a test: forget the chat user an earlier test left,
     * give the device a new id as a new install has (the replacement knows chat users by device),
     * and undo a network cut an earlier test may have left.
     */
    static void forgetChatUser() throws Exception {
        BewareApi.URL_PRODUCTION = AppHost.startBackend();
        MySightApi2.Get().setUseProdServer(true);
        Registry.clean("cusername", "cusercode", "cid", "Concierge_State", "email", "room_number");
        Registry.get().setDeviceId(UUID.randomUUID().toString());
        Field cached = Registry.class.getDeclaredField("cachedState");
        cached.setAccessible(true);
        cached.set(null, null);
        if (BaseDatabase.isInitialized()) AppDatabaseHelper.getCMessageDao().deleteBuilder().delete();
    }

    static ActivityController<B2BHomeActivity> startToHome() {
        AppHost.launch();
        Intent next = AppHost.waitForNextActivity(30000);
        assertNotNull("the splash opened no screen", next);
        ActivityController<B2BHomeActivity> home = AppHost.open(next);
        AppHost.run(200);
        return home;
    }

    /** Taps the nav bar's concierge button and opens the chat it starts. */
    static ActivityController<ConciergeActivity> openChat(B2BHomeActivity home) {
        ((NavBar) home.findViewById(R.id.navbar)).getConciergeView().performClick();
        Intent intent = AppHost.waitForNextActivity(2000);
        assertNotNull("the concierge button opened nothing", intent);
        assertEquals(ConciergeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ConciergeActivity> chat = AppHost.open(intent);
        // started for a result, as the button does
        shadowOf(chat.get()).setCallingActivity(home.getComponentName());
        return chat;
    }

    /** Runs the main looper with its clock moving (the chat polls on it), letting background work go on. */
    static void tick(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AppHost.run(10);
        }
    }

    static void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            tick(100);
        }
    }

    /** Answers the chat's first questions (name, phone) and waits for the registration. */
    static void register(ActivityController<ConciergeActivity> chat) {
        until(() -> last(chat).equals("What is your name?"), 20000);
        say(chat, "Ana Silva");
        say(chat, "+351 912 345 678");
        until(() -> last(chat).equals("How can we help you?"), 30000);
    }

    /**
     * Takes the device off the network (the backend can't be reached, no active network) or puts it
     * back, and lets the app hear of it as Android tells it: a connectivity broadcast.
     */
    static void network(boolean up) {
        BewareApi.URL_PRODUCTION = up ? AppHost.startBackend() : "http://127.0.0.1:9";
        MySightApi2.Get().setUseProdServer(true);
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.run(100);
    }

    static EditText input(ActivityController<ConciergeActivity> chat) {
        return (EditText) chat.get().findViewById(R.id.enterText);
    }

    /** Types a line and taps Send. */
    static void say(ActivityController<ConciergeActivity> chat, String line) {
        input(chat).setText(line);
        chat.get().findViewById(R.id.sendBtn).performClick();
        tick(300);
    }

    static List<String> texts(ActivityController<ConciergeActivity> chat) {
        ListView list = (ListView) chat.get().findViewById(R.id.list);
        List<String> out = new ArrayList<>();
        for (Message m : ((ConciergeAdapter) list.getAdapter()).getMessages()) {
            out.add(m.getMessage());
        }
        return out;
    }

    static String last(ActivityController<ConciergeActivity> chat) {
        List<String> texts = texts(chat);
        return texts.isEmpty() ? "" : texts.get(texts.size() - 1);
    }

    static TextView messageView(ActivityController<ConciergeActivity> chat, int position) {
        ListView list = (ListView) chat.get().findViewById(R.id.list);
        return (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.message);
    }

    static CMessage stored(String text) {
        List<CMessage> rows = AppDatabaseHelper.getCMessageDao().queryForEq("message", text);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    /** Runs the service the app last started, as Android would (IntentService: create, handle). */
    static <S extends IntentService> S runStartedService(Class<S> cls) {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("no service started", started);
        assertEquals(cls.getName(), started.getComponent().getClassName());
        S service = Robolectric.buildIntentService(cls, started).create().handleIntent().get();
        AppHost.run(100);
        return service;
    }
}
