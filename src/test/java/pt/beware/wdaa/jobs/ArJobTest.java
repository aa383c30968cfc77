package pt.beware.wdaa.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renleren.common.utils.UnitUtils;
import com.zenbetra.augmented_reality.data.ARData;
import com.zenbetra.augmented_reality.ui.Marker;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.List;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.ar.ArActivity;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.content.ContentDetailActivity;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.common.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pt.beware.wdaa.AppHost.find;
import static pt.beware.wdaa.AppHost.waitFor;

/**
 * The AR view from a place's detail and from the hotel page. Robolectric's shadows stand in for the
 * camera feature, the accelerometer, the compass and the GPS; the test feeds them and draws the AR view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class ArJobTest {

    /** The hotel (1470); Santa Justa Lift, the nearest place of its list, is 200 m south of it. */
    private static final double HOTEL_LAT = 38.7139, HOTEL_LON = -9.1394;

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    /** A new process: no location singletons or AR state kept from an earlier test of this JVM. */
    @Before
    public void freshProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{LocationManager.class, MySightLocationManager.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("manager");
            f.setAccessible(true);
            f.set(null, null);
        }
        ARData.clearMarkers();
        ARData.setCurrentLocation(new Location("none"));
    }

    @Test
    public void placeDetailArButtonShowsThePlaceWhereTheCameraLooks() {
        compatibleDevice();
        deviceAt(HOTEL_LAT, HOTEL_LON);
        Activity detail = openFirstPlace(startAtHome());
        assertEquals("Santa Justa Lift", AppHost.texts(detail.getWindow().getDecorView()).get(0));
        withText(detail.getWindow().getDecorView(), "Augmented reality").performClick();
        ActivityController<ArActivity> ar = AppHost.open(nextActivity(ArActivity.class));
        waitFor(() -> !ARData.getMarkers().isEmpty());

        assertEquals("Santa Justa Lift", ar.get().getTitle().toString());
        List<Marker> markers = ARData.getMarkers();
        assertEquals(1, markers.size());
        Marker lift = markers.get(0);
        assertEquals("Santa Justa Lift", lift.getName());
        // 200 m due south of the device.
        assertEquals(200, lift.getDistance(), 2);
        assertEquals(-200, lift.getRelativePosition().getY(), 2);
        assertEquals(0, lift.getRelativePosition().getX(), 1);
        // The radar reaches a quarter beyond the farthest marker (its zoom: metres / 800, in km).
        assertEquals(200 / 800.0, ARData.getRadius(), 0.005);

        // Held upright facing south: the place is straight ahead, in the middle of the view, on the radar.
        View view = augmentedView(ar.get());
        // The camera view fills the screen, under the translucent nav bar.
        assertEquals(ar.get().getWindow().getDecorView().getHeight(), view.getHeight());
        face(false, 1);
        draw(view);
        assertTrue(lift.isInView());
        assertTrue(lift.isOnRadar());
        assertEquals(view.getWidth() / 2f, lift.getScreenPosition().getX(), 1);
        assertEquals(view.getHeight() / 2f, lift.getScreenPosition().getY(), 1);

        // Turned round to the north: the place is behind the camera.
        face(true, 80);
        draw(view);
        assertFalse(lift.isInView());

        // The zoom bar at its lowest: the radar's radius no longer reaches the place.
        face(false, 80);
        ((SeekBar) ((ViewGroup) view.getParent()).getChildAt(2)).setProgress(0);
        draw(view);
        assertTrue(lift.isInView());
        assertFalse(lift.isOnRadar());
    }

    @Test
    public void hotelPageArButtonShowsTheHotel() {
        compatibleDevice();
        // 100 m south of the hotel.
        deviceAt(HOTEL_LAT - 0.0009, HOTEL_LON);
        B2BHomeActivity home = startAtHome();
        home.findViewById(R.id.logoImage).performClick();
        EntityDetailActivity page = AppHost.<EntityDetailActivity>open(nextActivity(EntityDetailActivity.class)).get();
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        waitFor(() -> pager.getChildCount() > 0 && findText(pager.getChildAt(0), "Laundry") != null);
        // Distances in the units chosen in the settings.
        UnitUtils.setSystem(UnitUtils.System.IMPERIAL);
        withText(pager.getChildAt(0), "Augmented reality").performClick();
        Intent intent = nextActivity(ArActivity.class);
        assertTrue(intent.getBooleanExtra("entity", false));
        ActivityController<ArActivity> ar = AppHost.open(intent);
        waitFor(() -> !ARData.getMarkers().isEmpty());

        assertEquals("Hotel Baixa Demo", ar.get().getTitle().toString());
        List<Marker> markers = ARData.getMarkers();
        assertEquals(1, markers.size());
        Marker hotel = markers.get(0);
        assertEquals("Hotel Baixa Demo", hotel.getName());
        assertEquals(100, hotel.getDistance(), 2);
        assertEquals(100, hotel.getRelativePosition().getY(), 2);
        assertEquals("328 ft", ARData.formatDistance(hotel.getDistance()));

        View view = augmentedView(ar.get());
        face(true, 1);
        draw(view);
        assertTrue(hotel.isInView());
        assertTrue(hotel.isOnRadar());
        assertEquals(view.getWidth() / 2f, hotel.getScreenPosition().getX(), 1);
    }

    @Test
    public void deviceWithoutCompassOffersNoArButton() {
        // A camera and an accelerometer, but no magnetic field sensor.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        deviceAt(HOTEL_LAT, HOTEL_LON);
        B2BHomeActivity home = startAtHome();
        Activity detail = openFirstPlace(home);
        List<String> texts = AppHost.texts(detail.getWindow().getDecorView());
        assertTrue(texts.contains("Directions"));
        assertFalse(texts.contains("Augmented reality"));

        home.findViewById(R.id.logoImage).performClick();
        EntityDetailActivity page = AppHost.<EntityDetailActivity>open(nextActivity(EntityDetailActivity.class)).get();
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        waitFor(() -> pager.getChildCount() > 0 && findText(pager.getChildAt(0), "Laundry") != null);
        texts = AppHost.texts(pager.getChildAt(0));
        assertTrue(texts.contains("Laundry"));
        assertFalse(texts.contains("Augmented reality"));
    }

    // ---- helpers ----

    /** A phone with a back camera, an accelerometer and a compass. */
    static void compatibleDevice() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    static void deviceAt(double lat, double lon) {
        android.location.LocationManager lm = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(android.location.LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    /**
     * The phone held upright in portrait (gravity along the screen's y axis), its camera (the screen's -z
     * axis) towards the north or the south: the compass reads the horizontal field along -z or +z. Each
     * reading is sent `times` times, as the sensors keep reporting.
     */
    static void face(boolean north, int times) {
        SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < times; i++) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{0, 9.81f, 0}).build());
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                    sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), new float[]{0, 0, north ? -30 : 30}).build());
        }
    }

    /** The view the markers are drawn on: the one over the camera preview. */
    static View augmentedView(ArActivity ar) {
        ViewGroup root = (ViewGroup) ar.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        return root.getChildAt(1);
    }

    static void draw(View view) {
        assertTrue(view.getWidth() > 0);
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static B2BHomeActivity startAtHome() {
        AppHost.launch();
        B2BHomeActivity home = AppHost.<B2BHomeActivity>open(nextActivity(B2BHomeActivity.class, 60000)).get();
        AppHost.run(200);
        return home;
    }

    /** Home → PLACES row → the first (nearest) place of the list → its detail. */
    static Activity openFirstPlace(B2BHomeActivity home) {
        ListView menu = (ListView) home.findViewById(R.id.menuList);
        menu.getChildAt(menu.getHeaderViewsCount()).findViewById(R.id.selectorView).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the row's pulse
        Activity places = AppHost.open(AppHost.waitForNextActivity(3000)).get();
        waitFor(() -> find(places.getWindow().getDecorView(), GridView.class) != null
                && find(places.getWindow().getDecorView(), GridView.class).getChildCount() > 0);
        GridView grid = find(places.getWindow().getDecorView(), GridView.class);
        grid.getChildAt(0).findViewById(R.id.selectorView).performClick();
        Activity detail = AppHost.open(nextActivity(ContentDetailActivity.class)).get();
        waitFor(() -> findText(detail.getWindow().getDecorView(), "Directions") != null);
        return detail;
    }

    static Intent nextActivity(Class<?> expected) {
        return nextActivity(expected, 3000);
    }

    static Intent nextActivity(Class<?> expected, long timeoutMs) {
        Intent next = AppHost.waitForNextActivity(timeoutMs);
        assertNotNull("no activity started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static TextView withText(View root, String text) {
        TextView found = findText(root, text);
        assertNotNull("no \"" + text + "\" shown", found);
        return found;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
