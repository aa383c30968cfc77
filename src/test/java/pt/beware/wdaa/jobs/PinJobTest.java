package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.b2b.view.ChooseGroupMemberActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;
import pt.beware.wdaa.services.Entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pt.beware.wdaa.AppHost.find;

/**
 * A pin switches the app to the pin's application id, clears the old data and syncs again. This build
 * (allowCustomerSet=false) offers the PIN dialog only by a triple tap on the member chooser's logo; on the
 * hotel home the tests open it as that tap does. The helpers here serve other job tests too.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class PinJobTest {

    static final long SYNC_MS = 40000;

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void wrongPinKeepsAppGroupPinOpensChooserAndDefaultGoesBack() {
        Activity home = startHome();

        // A pin the backend does not know: the lookup fails and the app stays as it was.
        enterPin(home, "9999");
        assertNull("a wrong pin opened a screen", AppHost.waitForNextActivity(3000));
        assertEquals(BuildConfig.APPID, Registry.getAppId());

        // Non-numeric input is ignored without asking the backend.
        enterPin(home, "12a");
        assertNull(AppHost.waitForNextActivity(1000));

        // The group's pin: full sync of application 1500, which is a group -> member chooser.
        enterPin(home, "2024");
        Intent splash = AppHost.waitForNextActivity(SYNC_MS);
        assertEquals(SplashScreen.class.getName(), splash.getComponent().getClassName());
        assertTrue(splash.getBooleanExtra("delete_data", false));
        assertEquals(1500, Registry.getAppId());
        assertEquals(1500, Registry.getOriginalAppId());
        Activity chooser = follow(splash, ChooseGroupMemberActivity.class);
        assertEquals("Demo Hotels Group", Entity.getEntity().getName());

        // Triple tap on the chooser's logo -> PIN dialog; "Default" goes back to the built-in app id.
        tripleTap(chooser.findViewById(R.id.main_logo));
        dialogButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent back = AppHost.waitForNextActivity(SYNC_MS);
        assertEquals(BuildConfig.APPID, Registry.getAppId());
        follow(back, B2BHomeActivity.class);
        assertEquals("Hotel Baixa Demo", Entity.getEntity().getName());
    }

    @Test
    public void destinationPinOpensTheB2CStart() {
        Activity home = startHome();
        enterPin(home, "8080");
        Intent splash = AppHost.waitForNextActivity(SYNC_MS);
        follow(splash, OnBoardingActivity.class);
        assertEquals(B2cHomeJobTest.DESTINATION_APP_ID, Registry.getAppId());
        assertFalse("a destination app is not B2B", Registry.isB2B());
    }

    @Test
    public void memberPinOpensThatHotelWhichCannotChangeMember() {
        enterPin(startHome(), "3141");
        Activity home = follow(AppHost.waitForNextActivity(SYNC_MS), B2BHomeActivity.class);
        assertEquals("Demo Avenida Lisbon", Entity.getEntity().getName());
        // A group member entered by its own pin is not inside its group: no change of member.
        assertEquals(android.view.View.GONE, home.findViewById(R.id.entities_btn).getVisibility());
        assertFalse(SettingsJobTest.rows(SettingsJobTest.openSettings(home)).contains("MEMBER"));
    }

    @After
    public void endProcess() {
        freshProcess();
    }

    // ---- helpers shared by other job tests ----

    /**
     * Robolectric keeps the app's static fields from test to test; a new process starts without them: the
     * registry's and language's preferences (of the earlier application), the database helper, the cached
     * configuration, entity, language, RouteCore options and the splash's first-run flag.
     */
    static void freshProcess() {
        try {
            com.renleren.common.BaseDatabase<?> db = com.renleren.common.BaseDatabase.tryGetHelper();
            if (db != null) db.close();
            setStatic(com.renleren.common.BaseDatabase.class, "sInstance", null);
            setStatic(Registry.class, "instance", null);
            setStatic(pt.beware.common.Localization.class, "s_preferences", null);
            pt.beware.common.Localization.clearCurrentLanguage();
            setStatic(SplashScreen.class, "firstTime", true);
            setStatic(Class.forName("pt.beware.wdaa.RouteCoreSetupHelper"), "options", null);
            pt.beware.wdaa.services.Configuration.clear();
            Entity.clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Launcher -> sync (hotel 1470) -> B2B home. */
    static Activity startHome() {
        AppHost.launch();
        return follow(AppHost.waitForNextActivity(SYNC_MS), B2BHomeActivity.class);
    }

    /** Opens the screen the app started (asserting its class); a splash is followed to the screen after it. */
    static <A extends Activity> A follow(Intent next, Class<A> expected) {
        assertNotNull("no screen opened", next);
        if (!expected.equals(SplashScreen.class) && SplashScreen.class.getName().equals(next.getComponent().getClassName())) {
            AppHost.open(next);
            next = AppHost.waitForNextActivity(SYNC_MS);
            assertNotNull("the splash opened no screen", next);
        }
        assertEquals(expected.getName(), next.getComponent().getClassName());
        Activity activity = AppHost.open(next).get();
        AppHost.run(300);
        return expected.cast(activity);
    }

    /** Opens the PIN dialog as the logo's triple tap does, types the pin and confirms. */
    static void enterPin(Activity over, String pin) {
        pt.beware.wdaa.Pin.showPinDialog(over);
        AppHost.run(100);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(pin);
        dialogButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
    }

    static void tripleTap(View view) {
        for (int i = 0; i < 3; i++) {
            long now = SystemClock.uptimeMillis();
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        }
        AppHost.run(100);
    }

    static View dialogButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        assertTrue("the dialog is not shown", dialog.isShowing());
        return ((AlertDialog) dialog).getButton(which);
    }
}
