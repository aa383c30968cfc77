/*
 * Drives the destination app's tutorial from launch to the city chooser. It jumps the ViewPager
 * page by page, checking which drawable each page shows and which indicator is active. On the last
 * page the indicators hide and the welcome button appears. Tapping the button sets the
 * seen_onboarding preference and leads through the splash to OnBoarding2Activity with NO_BACK set.
 * The second test goes back from the last page. The helpers read a drawable's source resource id
 * through Robolectric shadows.
 */
package pt.beware.wdaa.jobs;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renleren.common.utils.PreferencesManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.AppHost;
import pt.beware.wdaa.R;
import pt.beware.wdaa.SplashScreen;
import pt.beware.wdaa.onBoarding.OnBoarding2Activity;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The destination app's tutorial, from the launcher to the city chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class OnBoardingJobTest {

    @BeforeClass
    public static void backend() {
        AppHost.startBackend();
    }

    @Test
    public void fourPagesThenLetsGoRemembersAndGoesOn() {
        // The device must be set up as a destination install before launch for the launcher to
        // route to the tutorial.
        B2cHomeJobTest.destinationDevice();
        AppHost.launch();
        ActivityController<OnBoardingActivity> tutorial = B2cHomeJobTest.next(OnBoardingActivity.class);
        OnBoardingActivity a = tutorial.get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        View button = a.findViewById(R.id.welcomeButton);
        ViewGroup indicators = (ViewGroup) a.findViewById(R.id.indicators);

        assertEquals(4, pager.getAdapter().getCount());
        // Before any paging, the first indicator is already the active one.
        assertEquals(R.drawable.circle_indicator_active, background(indicators.getChildAt(0)));
        List<Integer> images = new ArrayList<>();
        // Each pass records the current page's image and then moves to page. So the loop records
        // pages 0 to 2, and page 3's image is added after it.
        for (int page = 1; page <= 3; page++) {
            images.add(shownImage(a, pager));
            assertEquals(View.GONE, button.getVisibility());
            // Jumps without smooth scrolling; the run lets the page-change callbacks settle.
            pager.setCurrentItem(page, false);
            AppHost.run(100);
            // Skipped for the last page, whose indicators are hidden. For page 2, indicator 2 must
            // be active and indicator 1 plain.
            if (page < 3) {
                // The indicator of the page shown is the active one, the page left is not.
                assertEquals(R.drawable.circle_indicator_active, background(indicators.getChildAt(page)));
                assertEquals(R.drawable.circle_indicator, background(indicators.getChildAt(page - 1)));
            }
        }
        images.add(shownImage(a, pager));
        assertEquals(List.of(R.drawable.on_boarding_imgs_1, R.drawable.on_boarding_imgs_2,
                R.drawable.on_boarding_imgs_3, R.drawable.on_boarding_imgs_4), images);

        // The last page: no indicators, the button instead.
        AppHost.run(500);
        assertEquals(View.GONE, indicators.getVisibility());
        assertEquals(View.VISIBLE, button.getVisibility());
        // Still false before the tap, which shows that the tap itself stores the flag.
        assertFalse(PreferencesManager.getSharedPreferences().getBoolean("seen_onboarding", false));

        button.performClick();
        assertTrue(PreferencesManager.getSharedPreferences().getBoolean("seen_onboarding", false));
        B2cHomeJobTest.next(SplashScreen.class);
        ActivityController<OnBoarding2Activity> chooser = B2cHomeJobTest.next(OnBoarding2Activity.class);
        // The chooser must be started with NO_BACK set.
        assertTrue(chooser.getIntent().getBooleanExtra("NO_BACK", false));
    }

    /** Swiped back from the last page: the indicators show again and the button goes. */
    @Test
    public void backFromTheLastPageShowsTheIndicatorsAgain() {
        B2cHomeJobTest.destinationDevice();
        AppHost.launch();
        OnBoardingActivity a = B2cHomeJobTest.next(OnBoardingActivity.class).get();
        ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
        // Jumps straight to the last page, then back to page 2, with a 500 ms run after each so
        // the visibility changes apply.
        pager.setCurrentItem(3, false);
        AppHost.run(500);
        pager.setCurrentItem(2, false);
        AppHost.run(500);
        assertEquals(View.VISIBLE, a.findViewById(R.id.indicators).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.welcomeButton).getVisibility());
    }

    /** The picture of the page shown (FragmentPagerAdapter names its pages by pager id and position). */
    private static int shownImage(OnBoardingActivity a, ViewPager pager) {
        // The page fragment's root view is taken as the ImageView itself.
        ImageView page = (ImageView) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem()).getView();
        // Gives the drawable resource the image was loaded from.
        return shadowOf(page.getDrawable()).getCreatedFromResId();
    }

    private static int background(View v) {
        // Returns 0 when there is no background. No resource id is 0, so 0 never equals an
        // expected drawable id.
        return v.getBackground() == null ? 0 : shadowOf(v.getBackground()).getCreatedFromResId();
    }
}
