/*
 * Checks, under Robolectric and against the backend started once for the class, how the weather
 * builder answers current and daily requests. The first test checks that repeated requests for the
 * same place and units return the very same objects, and that a change of units makes a new
 * request. The second test checks that a city name takes priority over coordinates already set,
 * and that a request with no place fails with a fixed message. Each task is awaited through done.
 */
package pt.beware.wdaa.jobs;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import bolts.Task;
import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.weather.Meteo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The weather requests: what the weather builder caches, and when it must ask the service again. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class WeatherMeteoTest {

    @BeforeClass
    public static void backend() {
        // Runs once before any test, so both tests share one running backend.
        AppHost.startBackend();
    }

    @Test
    public void oneAnswerIsKeptForTheSamePlaceAndUnits() throws Exception {
        Meteo.Builder hotel = new Meteo.Builder().latLon(38.7139, -9.1394).metric();
        Meteo.Weather now = done(hotel.currentWeather());
        ArrayList<Meteo.Weather> days = done(hotel.forecastWeather());
        // Six days asked, today left out.
        assertEquals(5, days.size());
        // The first forecast day must be later than the current reading.
        assertTrue(days.get(0).getTimestamp() > now.getTimestamp());
        // Forecast days carry no current temperature, only a minimum and a maximum.
        assertEquals(null, days.get(0).getCurrent());
        assertTrue(days.get(0).getMin() < days.get(0).getMax());
        // Any real maximum in Kelvin is above 200, so a value under 60 shows the metric units were
        // applied.
        assertTrue("in ºC, not Kelvin", days.get(0).getMax() < 60);

        // Asked again: the kept answers, not new ones.
        assertSame(now, done(hotel.currentWeather()));
        // assertSame checks identity, so a fresh answer that is merely equal would fail here.
        assertSame(days, done(hotel.forecastWeather()));

        // Other units: asked for, in Fahrenheit; the metric answer is no longer kept.
        Meteo.Weather imperial = done(hotel.imperial().currentWeather());
        assertNotSame(now, imperial);
        // For example, 20 ºC gives 20 * 9 / 5 + 32 = 68 ºF; the tolerance of 0.5 allows for
        // rounding in the service data.
        assertEquals(now.getCurrent() * 9 / 5 + 32, imperial.getCurrent(), 0.5);
        // Switching back to metric gives a new object, so the earlier metric answer was dropped
        // when the units changed.
        assertNotSame(now, done(hotel.metric().currentWeather()));
    }

    @Test
    public void cityNameWinsOverCoordinatesAndAPlaceIsNeeded() throws Exception {
        Meteo.Builder builder = new Meteo.Builder().latLon(38.7139, -9.1394);
        double lisbonMax = done(builder.forecastWeather()).get(0).getMax();
        // Named Porto while still holding Lisbon's coordinates: Porto's weather.
        double portoMax = done(builder.cityName("Porto", "PT").forecastWeather()).get(0).getMax();
        // A delta of 0 requires an exact match with a request made by Porto's own coordinates.
        assertEquals(portoMax, done(new Meteo.Builder().latLon(41.1414, -8.6110).forecastWeather()).get(0).getMax(), 0);
        // This only proves the city name won if the data gives the two places different maxima.
        assertNotEquals(lisbonMax, portoMax, 0);

        try {
            new Meteo.Builder().currentWeather();
            fail("a request without a place");
        } catch (RuntimeException e) {
            // The exact message is checked, so any change to its wording breaks this test.
            assertEquals("City or coordinates are needed", e.getMessage());
        }
    }

    /**
     * Blocks until the task ends. A faulted task is turned into an AssertionError that carries its
     * error, so the test shows the cause instead of failing later on a null result.
     */
    private static <T> T done(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        if (task.isFaulted()) throw new AssertionError(task.getError());
        return task.getResult();
    }

}
