/*
 * Runs one end-to-end scenario from the hotel home through push registration, a delivered push,
 * the local notification service and connectivity events. It first polls the backend that AppHost
 * starts until that backend holds this install's push token for app 1470. It then broadcasts a GCM
 * receive intent, runs the service that receives it and checks the posted notification and the
 * screen its tap opens. Next it runs LocalNotificationsService and matches the title's suffix
 * against the stored points. Finally it registers the test on the default EventBus so that onEvent
 * fills internetStates while the network goes off and on again.
 */
package pt.beware.wdaa.jobs;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;
import pt.beware.RouteCore.Point;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.common.InternetStateEvent;
import pt.beware.wdaa.concierge.services.LocalNotificationsService;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.old_stuff.GcmIntentService;
import pt.beware.wdaa.services.AppDatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.jobs.ConciergeJobTest.network;
import static pt.beware.wdaa.jobs.ConciergeJobTest.runStartedService;
import static pt.beware.wdaa.jobs.ConciergeJobTest.startToHome;
import static pt.beware.wdaa.jobs.ConciergeJobTest.until;

/** Push registration and pushes, the local notification service, the internet-state event. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class NotificationsJobTest {

    /**
     * The local notification's title is this prefix followed by a point's name, trailing space
     * included. The name is cut off by the prefix length, so a title of the prefix plus "Lisbon
     * Cathedral" yields "Lisbon Cathedral".
     */
    private static final String LOCAL_TITLE = "Hi it's Clarice, check this out ";

    /**
     * Only onEvent fills this list, and only while the test is registered on the bus. JUnit makes
     * a new instance for each test method, so the list starts empty.
     */
    private final List<Boolean> internetStates = new ArrayList<>();

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Before
    public void newChatUser() throws Exception {
        // Each test starts without the chat user stored by an earlier test.
        ConciergeJobTest.forgetChatUser();
    }

    /**
     * greenrobot EventBus delivers posts to public methods named onEvent by their parameter type,
     * so this receives every InternetStateEvent posted while registered.
     */
    public void onEvent(InternetStateEvent e) {
        internetStates.add(e.isOnline());
    }

    @Test
    public void pushRegistrationPushesLocalNotificationAndNetworkState() throws Exception {
        startToHome();
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The home registers this install's push token on the replacement.
        String token = InstanceID.getInstance(app).getToken(pt.beware.wdaa.old_stuff.Config.GCM_PROJECT_NUMBER, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        // Registration happens asynchronously after the home opens, so this polls the backend's
        // state for up to 20000 ms.
        until(() -> hasServerToken(token), 20000);

        // A push reaches Google's receiver, which hands it to the app's listener: its alert is shown.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", pt.beware.wdaa.old_stuff.Config.GCM_PROJECT_NUMBER).putExtra("alert", "Your room is ready."));
        AppHost.run(100);
        // Robolectric records the service the receiver started but does not run it. The intent is
        // taken here, and the service is built and run by hand below.
        Intent push = shadowOf(app).getNextStartedService();
        assertNotNull("the push reached no service", push);
        assertEquals(GcmIntentService.class.getName(), push.getComponent().getClassName());
        // Flags 0 and start id 1. The notification is expected to be posted synchronously within
        // startCommand.
        Robolectric.buildService(GcmIntentService.class, push).create().startCommand(0, 1);
        Notification pushed = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
        assertEquals("Your room is ready.", pushed.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Its tap starts the app again (through the splash's sync).
        assertEquals(SplashScreen.class.getName(), shadowOf(pushed.contentIntent).getSavedIntent().getComponent().getClassName());

        // The local notification service shows a random point; its tap opens that point's detail.
        app.startService(new Intent(app, LocalNotificationsService.class));
        // Runs the service the previous line queued, so its notification exists before it is read.
        runStartedService(LocalNotificationsService.class);
        Notification local = shadowOf(notifications).getNotification(LocalNotificationsService.NOTIFICATION_ID);
        String title = local.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
        assertTrue(title, title.startsWith(LOCAL_TITLE));
        String name = title.substring(LOCAL_TITLE.length());
        Point point = null;
        for (Point p : AppDatabaseHelper.getPointRuntimeDao().queryForAll()) {
            // Every stored point is scanned. If two points share the name, the last one wins.
            if (name.equals(p.getName())) point = p;
        }
        assertNotNull(name, point);
        String description = point.getDescription();
        // The text is the description cut to 80 characters: a 120-character description shows its
        // first 80, while a 50-character one shows whole.
        assertEquals(description.length() > 80 ? description.substring(0, 80) : description,
                local.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(local.contentIntent).getSavedIntent();
        assertEquals(ContentDetailActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<ContentDetailActivity> detail = AppHost.open(tap);
        AppHost.run(500);
        assertTrue(AppHost.texts(detail.get().getWindow().getDecorView()).toString(),
                AppHost.texts(detail.get().getWindow().getDecorView()).contains(name));

        // Connectivity changes are posted as the internet state.
        EventBus.getDefault().register(this);
        // The finally block unregisters even if a network toggle throws. Otherwise this instance
        // would stay subscribed on the shared default bus for later tests.
        try {
            network(false);
            network(true);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // Exactly two states, in this order. Any further InternetStateEvent posted during
        // registration or the toggles would make this fail.
        assertEquals("[false, true]", internetStates.toString());
    }

    /** Whether the backend replacement holds this push token for the hotel's app (its state, read in place). */
    @SuppressWarnings("unchecked")
    private static boolean hasServerToken(String token) {
        try {
            // The server is a static field, so the owner is null. Each level is read from the
            // runtime class of the object found at the level above.
            Object server = read(AppHost.class, null, "server");
            Object protocol = read(server.getClass(), server, "protocol");
            // Locks the protocol object so the iteration does not interleave with code that
            // changes the tokens map under the same monitor.
            synchronized (protocol) {
                for (JsonObject t : ((Map<Integer, JsonObject>) read(protocol.getClass(), protocol, "tokens")).values()) {
                    // Both the token and the application id must match. The same token stored for
                    // another app does not count.
                    if (token.equals(t.get("token").getAsString()) && "1470".equals(t.get("applicationId").getAsString())) {
                        return true;
                    }
                }
            }
            return false;
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test at once instead of reading as false and
            // letting until time out.
            throw new IllegalStateException(e);
        }
    }

    private static Object read(Class<?> cls, Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared in cls itself, not inherited ones.
        // setAccessible lifts private access.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
