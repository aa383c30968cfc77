/*
 * Shows a four-page launch tutorial in a ViewPager, each page an OnBoardingFragment showing one
 * image. A page listener keeps the dot indicators in step with the current page. On the last page
 * it swaps the dots for a "Let's Go!" button that scales in, and leaving that page hides the
 * button again. Tapping the button stores seen_onboarding as true in shared preferences and starts
 * the activity from Router.getSyncIntent.
 */
package pt.beware.wdaa.onBoarding;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.PreferencesManager;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.customViews.SwipeDirectionViewPager;

/**
 * OnBoarding for launch time.
 */
public class OnBoardingActivity extends FragmentActivity {
    /**
     * Index of the last page; it must stay equal to PAGES - 1 in PagerAdapter.
     */
    private static final int LAST_POS = 3;
    private static final String TAG = "OnBoardingActivity";
    private ViewPager mPager;
    private Button mButton;
    private LinearLayout indicators;
    /**
     * The page selected before the current one, starting at 0; it is used to clear the old dot and
     * to notice when the user leaves the last page.
     */
    private int mLastPos;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);
        mButton = (Button) findViewById(R.id.welcomeButton);
        indicators = (LinearLayout) findViewById(R.id.indicators);
        mPager = (ViewPager) findViewById(R.id.pager);

        initButton();
        initViewPager();

        BaseApp.analyticsScreen("ONBOARDING_SCREEN");
    }

    private void initViewPager() {
        final PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(final int i) {
                Log.d(TAG, "Selected page " + i);
                // Reaching the last page hides the dots and animates the button in. Moving off it
                // brings the dots back, cancels any running animation and resets the button to
                // hidden at zero scale, so the next arrival animates from nothing again.
                if (i == LAST_POS) {
                    hideIndicators();
                    showButton();
                } else if (mLastPos == LAST_POS) {
                    indicators.setVisibility(View.VISIBLE);
                    mButton.animate().cancel();
                    mButton.setVisibility(View.GONE);
                    mButton.setScaleX(0);
                    mButton.setScaleY(0);
                }
                // Must run before mLastPos is updated, because it uses mLastPos to clear the
                // previous dot.
                setIndicatorSelected(i);
                mLastPos = i;
            }
        });
        ((SwipeDirectionViewPager) mPager).setAllowedSwipeDirection(SwipeDirectionViewPager.SwipeDirection.all);
        mPager.setAdapter(adapter);
    }

    private void hideIndicators() {
        indicators.setVisibility(View.GONE);
    }

    private void initButton() {
        mButton.setVisibility(View.GONE);
        mButton.setText("Let's Go!");
        mButton.setTextColor(Color.WHITE);
        mButton.setScaleX(0);
        mButton.setScaleY(0);
        mButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        SharedPreferences prefs = PreferencesManager.getSharedPreferences();
                        // The flag is written with apply(), which saves in the background, and
                        // then the next activity starts.
                        prefs.edit().putBoolean("seen_onboarding", true).apply();
                        startActivity(Router.getSyncIntent(OnBoardingActivity.this));
                    }
                });

    }

    /**
     * The button stays GONE until the scale animation starts; the listener then makes it visible,
     * so it grows from zero to full size over 350 ms.
     */
    private void showButton() {
        if (mButton != null) {
            mButton.animate()
                    .scaleY(1)
                    .scaleX(1)
                    .setDuration(350)
                    .setListener(new AnimationUtils.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationStart(final Animator animation) {
                            mButton.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void setIndicatorSelected(final int i) {
        if (indicators != null) {
            indicators.getChildAt(i).setBackgroundResource(R.drawable.circle_indicator_active);
            indicators.getChildAt(mLastPos).setBackgroundResource(R.drawable.circle_indicator);
        }
    }

    private class PagerAdapter extends FragmentPagerAdapter {
        /**
         * Page count. Each position maps to the image at the same index in imagesResIds, so both
         * must stay four long.
         */
        private final int PAGES = 4;
        private int[] imagesResIds = new int[]{R.drawable.on_boarding_imgs_1,
                                               R.drawable.on_boarding_imgs_2,
                                               R.drawable.on_boarding_imgs_3,
                                               R.drawable.on_boarding_imgs_4};

        PagerAdapter(FragmentManager fm) {super(fm);}

        /**
         * Passes the page's image resource id to the fragment under the key image_res_id.
         */
        @Override public Fragment getItem(int position) {
            final Bundle args = new Bundle();
            args.putInt("image_res_id", imagesResIds[position]);
            return OnBoardingFragment.newInstance(args);
        }

        @Override public int getCount() {
            return PAGES;
        }
    }
}
