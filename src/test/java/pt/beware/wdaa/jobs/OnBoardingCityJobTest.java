package pt.beware.wdaa.jobs;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ShadowGoogleApiAvailability;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.chooseEntity.EntitiesListActivity;
import pt.beware.wdaa.city.ChooseCityActivity;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.onBoarding.OnBoarding2Activity;
import pt.beware.wdaa.tripType.ChooseTripTypeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The destination app's trip profile and city, then the B2C home; the legacy choosers when started. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp", shadows = ShadowGoogleApiAvailability.class)
public class OnBoardingCityJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void profileAndCityStoredThenSyncOpensHome() {
        ActivityController<OnBoarding2Activity> chooser = B2cHomeJobTest.cityChooser();
        OnBoarding2Activity a = chooser.get();

        // The configuration's four profiles (Couple, Family, Friends, Solo) in the places the screen gives them.
        ViewGroup profiles = (ViewGroup) a.findViewById(R.id.profiles);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < profiles.getChildCount(); i++) {
            names.add(((Button) profiles.getChildAt(i)).getText().toString());
        }
        assertEquals("[Family, Solo, Couple, Friends]", names.toString());

        // One profile selected at a time; the last tapped is stored.
        B2cHomeJobTest.viewWithText(profiles, "Solo").performClick();
        B2cHomeJobTest.viewWithText(profiles, "Couple").performClick();
        AppHost.run(600);
        assertFalse(profiles.getChildAt(1).isSelected());
        assertTrue(profiles.getChildAt(2).isSelected());
        assertEquals(1, Registry.getTripProfileId());
        // The list's colour shows through the header; the chosen profile is still on the screen.
        assertNull(a.findViewById(R.id.root).getBackground());
        View chosen = profiles.getChildAt(2);
        int bottom = StartJobTest.bottomInWindow(chosen);
        assertTrue("chosen profile ends at " + bottom, StartJobTest.topInWindow(chosen) >= 0 && bottom <= a.getWindow().getDecorView().getHeight());

        // A profile tapped scrolls to the replacement's cities, with their number of places.
        assertEquals("[Lisbon, Sintra]", new TreeSet<>(cityNames(a)).toString());
        assertEquals("3 Experiences", ((TextView) B2cHomeJobTest.cityRow(a, "Sintra").findViewById(R.id.txtPlaces)).getText().toString());

        B2cHomeJobTest.cityRow(a, "Sintra").findViewById(R.id.selectorView).performClick();
        assertEquals(11, Registry.getLocationId());
        assertEquals(1602, Registry.getMobileAppId());
        assertTrue(Registry.hasSkipped());
        assertTrue(Registry.isOnBoardingCompleted());
        assertEquals("[1, 2]", Registry.getContentLevels().toString());
        B2cHomeJobTest.next(SplashScreen.class);
        HomeActivity home = B2cHomeJobTest.next(HomeActivity.class).get();
        assertEquals("Sintra", ((TextView) home.findViewById(R.id.city_name)).getText().toString());

        // The next start goes straight to the home: no tutorial, no chooser.
        AppHost.launch();
        B2cHomeJobTest.next(HomeActivity.class);

        // ChooseCityActivity (no caller in the app): the stored cities; a tap keeps the city, then the hotels.
        ActivityController<ChooseCityActivity> cities = AppHost.open(new Intent(RuntimeEnvironment.getApplication(), ChooseCityActivity.class));
        B2cHomeJobTest.waitFor("cities", () -> cityNames(cities.get()).size() == 2);
        B2cHomeJobTest.cityRow(cities.get(), "Lisbon").findViewById(R.id.selectorView).performClick();
        assertEquals(10, Registry.getLocationId());
        assertEquals(EntitiesListActivity.class.getName(), B2cHomeJobTest.nextStarted().getComponent().getClassName());

        // ChooseTripTypeActivity (no caller either): Next does nothing until a profile is picked.
        ChooseTripTypeActivity trip = AppHost.<ChooseTripTypeActivity>open(
                new Intent(RuntimeEnvironment.getApplication(), ChooseTripTypeActivity.class)).get();
        AppHost.run(300);
        trip.findViewById(R.id.btnNext).performClick();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ListView list = (ListView) trip.findViewById(R.id.listTrip);
        assertEquals(4, list.getChildCount());
        // The title bar (brought to the front) lies at the top, the list below it.
        assertEquals(StartJobTest.bottomInWindow(trip.findViewById(R.id.navbarchoosetrip)), StartJobTest.topInWindow(list));
        list.getChildAt(2).performClick();
        trip.findViewById(R.id.btnNext).performClick();
        assertEquals(3, Registry.getTripProfileId());
        assertEquals(SplashScreen.class.getName(), B2cHomeJobTest.nextStarted().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "pt-w360dp-h760dp")
    public void onAPortugueseDeviceTheCitiesHaveTheirPortugueseNames() {
        OnBoarding2Activity a = B2cHomeJobTest.cityChooser().get();
        B2cHomeJobTest.viewWithText(a.findViewById(R.id.profiles), "Casal").performClick();
        AppHost.run(600);
        assertEquals("[Lisboa, Sintra]", new TreeSet<>(cityNames(a)).toString());
    }

    private static List<String> cityNames(android.app.Activity a) {
        List<String> names = new ArrayList<>();
        collect(a.getWindow().getDecorView(), names);
        return names;
    }

    private static void collect(View v, List<String> out) {
        if (v.getId() == R.id.txtNameLocation) {
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
