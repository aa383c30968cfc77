/*
 * Checks that every activity declared in the manifest can be created and set up. The app is first
 * launched and synced up to the home. The test then gathers one intent per activity class: from
 * taps on each home menu row, from the app's intent builders, and from an intent the photo viewer
 * starts. Each declared activity is then built with its gathered intent, or with a plain intent
 * naming only its class. Every failure is collected, so one assertion reports all of them at once.
 */
package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.renleren.common.widgets.OverlayPhotoViewer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.agenda.views.ClariceAgendaDetailActivity;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.content.PlaceIntentBuilder;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EventFacade;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every activity of the manifest is created with its layout after a real sync, from the intent the app builds for
 * it (the home menu rows by taps; the others by the app's own intent builders and extras).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class ActivitiesCreateTest {

    @BeforeClass
    public static void backend() {
        // Must run before launch, so the app reads this backend's URL.
        AppHost.startBackend();
    }

    /** Screens only a destination or group app opens, created on that data by their job tests. */
    private static final List<String> OTHER_APPS = java.util.Arrays.asList(
            "pt.beware.wdaa.home.HomeActivity", "pt.beware.wdaa.onBoarding.OnBoarding2Activity", // B2cHomeJobTest
            "pt.beware.wdaa.b2b.view.ChooseGroupMemberActivity");                               // GroupMemberJobTest

    @Test
    public void everyManifestActivityIsCreated() throws Exception {
        // The location fix is simulated before launch, so screens that use the device's location
        // find one.
        deviceLocation(38.7139, -9.1394); // a phone with a location fix, near the hotel
        AppHost.launch();
        // The splash screen syncs and then starts the home. The home's intent is kept under its
        // own class name.
        Intent homeIntent = AppHost.waitForNextActivity(30000);
        Activity home = AppHost.open(homeIntent).get();
        AppHost.run(200);
        // Keyed by activity class name, in insertion order. A later intent for the same class
        // replaces the earlier one.
        Map<String, Intent> intents = new LinkedHashMap<>();
        intents.put(homeIntent.getComponent().getClassName(), homeIntent);
        ListView menu = (ListView) home.findViewById(R.id.menuList);
        // Starts after the header views and covers only the rows present as children of the list,
        // those laid out on screen.
        for (int i = menu.getHeaderViewsCount(); i < menu.getChildCount(); i++) {
            menu.getChildAt(i).findViewById(R.id.selectorView).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the row's pulse
            // A null here, when a tap starts no activity within 3 s, fails the test inside put.
            put(intents, AppHost.waitForNextActivity(3000));
        }
        // The synced data must hold point 10001. It serves as the place for the detail, AR,
        // gallery and photo-viewer intents.
        Point poi = RouteCore.getPointById(10001);
        put(intents, Router.getEntityIntent(home));
        put(intents, Router.getContactsIntent(home));
        put(intents, Router.getFavoritesIntent(home));
        put(intents, Router.getChoosePartnerIntent(home));
        put(intents, Router.getPlaceDetailIntentBuilder(home).point(poi).build());
        put(intents, new PlaceIntentBuilder(home, PlaceDetailActivity.class).mapItem(poi).build());
        put(intents, Router.getArIntent(home, poi));
        // get(0) needs the sync to have delivered at least one valid event and one entity request;
        // otherwise it throws.
        put(intents, ClariceAgendaDetailActivity.getIntent(home, EventFacade.getAllValid().get(0).getId()));
        put(intents, RequestFormActivity.getIntent(home, Entity.getEntity().getEntityRequests().get(0)));
        put(intents, new Intent(home, pt.beware.wdaa.customViews.gallery.ClariceDetailGallery.class)
                .putStringArrayListExtra(Constants.FILENAMES_LIST, poi.getMultimedia().getGalleryUrls()));
        put(intents, new Intent(home, pt.beware.wdaa.home.MoreExperiencesActivity.class)
                .putExtra("experience_type", 1).putExtra("experience_name", "Eat & drink"));
        // The photo viewer starts its own activity. Its intent is taken from the application's
        // queue of started activities.
        OverlayPhotoViewer.start(home, poi.getMultimedia().getGalleryUrls(), 0);
        put(intents, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        List<String> failures = new ArrayList<>();
        PackageManager pm = home.getPackageManager();
        // The activities the manifest declares, as the package manager reports them.
        ActivityInfo[] declared = pm.getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : declared) {
            if (info.name.equals(pt.beware.wdaa.SplashScreen.class.getName())) continue; // created by launch()
            if (OTHER_APPS.contains(info.name)) continue;
            // Activities the app opens with no extras (settings, weather, onboarding, menu entries) get a plain intent.
            Intent intent = intents.containsKey(info.name) ? intents.get(info.name)
                    : new Intent().setClassName(home, info.name);
            // Every Throwable is caught, errors included, so the remaining activities are still
            // tried.
            try {
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup();
                AppHost.run(100);
            } catch (Throwable t) {
                // Example entry: "places.PlaceDetailActivity: java.lang.NullPointerException at
                // …", with the package prefix removed.
                failures.add(info.name.replace("pt.beware.wdaa.", "") + ": " + rootCause(t));
            }
        }
        // Comparing with "" puts every failure, one per line, into the assertion message.
        assertEquals("", String.join("\n", failures));
    }

    private static void deviceLocation(double lat, double lng) {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * Throws a NullPointerException on a null intent, which fails the test.
     */
    private static void put(Map<String, Intent> intents, Intent intent) {
        intents.put(intent.getComponent().getClassName(), intent);
    }

    /**
     * Follows the cause chain to the innermost throwable. For an exception wrapping an inflate
     * error that wraps a NullPointerException, the result is the NullPointerException.
     */
    private static String rootCause(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        // Uses the innermost throwable's first stack frame, if it has one, to show where it was
        // thrown.
        StackTraceElement at = t.getStackTrace().length > 0 ? t.getStackTrace()[0] : null;
        return t + (at == null ? "" : " at " + at);
    }
}
