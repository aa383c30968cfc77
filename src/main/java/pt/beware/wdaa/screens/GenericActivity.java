/*
 * Shows one app screen as swipeable tabs, one tab per AppView. onCreate binds the layout views and
 * reads the AppScreen from the intent extras, closing the activity when none is found. Otherwise
 * it sets the nav bar title, builds the pager and reports a screen event. ScreenPagerAdapter turns
 * each AppViewTab into a fragment chosen by the view's resolved ViewType, and a page change
 * listener reports each selected tab. The tab bar is hidden when there is exactly one page.
 */
package pt.beware.wdaa.screens;

import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.CFActivity;

import java.util.ArrayList;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.NavBarActivity;
import pt.beware.wdaa.R;
import pt.beware.wdaa.b2b.view.B2BNearbyListFragment;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.common.requests.RequestsFormFragment;
import pt.beware.wdaa.concierge.views.WebViewFragment;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.entity.ContactsFragment;
import pt.beware.wdaa.entity.FacilitiesFragment;
import pt.beware.wdaa.entity.InfoFragment;
import pt.beware.wdaa.entity.RequestsEntityFragment;
import pt.beware.wdaa.util.FragmentStatePagerWithIconAdapter;
import pt.beware.wdaa.util.PagerAdapterWithIcon;
import pt.beware.wdaa.util.Utils;

public class GenericActivity extends CFActivity implements NavBarActivity {

    /**
     * Assigned by GenericActivity_ViewBinding when ButterKnife.bind runs in onCreate; null before
     * that and after unbind.
     */
    @BindView(R.id.navbar) NavBar navBar;
    @BindView(R.id.pager) ViewPager pager;
    @BindView(R.id.tabRow) SlidingTabLayout tabBar;

    @Override public NavBar getNavBar() {return navBar;}

    private ScreenPagerAdapter adapter;
    /**
     * Last page index reported by the tab bar's selection listener.
     */
    private int currentPos;

    private SlidingTabLayout.OnPageSelected onPageSelected = new SlidingTabLayout.OnPageSelected() {
        @Override
        public void onPageSelected(int pos, SlidingTabStrip tabStrip) {
            if (currentPos != pos) {
                currentPos = pos;
            }
        }
    };

    public ViewPager getPager() { return pager;}

    @Override protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_screen);

        // Must follow setContentView, because binding looks the views up in the inflated layout.
        ButterKnife.bind(this);

        AppScreen screen = Utils.getAppScreen(getIntent().getExtras());

        // finish() does not end onCreate, so the else branch keeps the nav bar and pager setup
        // from running without a screen.
        if (screen == null) finish();
        else {

            initNavBar(screen.getName());

            initPager(screen);

            // A screen with id 12, for example, is reported as CUSTOM_SCREEN_12.
            BaseApp.analyticsScreen("CUSTOM_SCREEN_"+ screen.getId());
        }
    }

    private void initNavBar(String screenName) {

        navBar.noButtons();

        navBar.setDefaultColors();

        navBar.setDefaultBackButton();

        navBar.setSpaceOnRight();

        setTitle(screenName);

        Utils.setElevation(true, navBar);
    }

    private void initPager(AppScreen screen) {

        // getAdapter also fills the adapter field that the listener below reads, so it has to run
        // first.
        pager.setAdapter(getAdapter(screen));

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override public void onPageSelected(int position) {
                AppView appView = adapter.get(position).getAppView();
                StatisticConstants.Custom.openTab(appView);
            }
        });

        // With exactly one page the tab bar is hidden; any other count, zero included, takes the
        // themed tab bar setup.
        if (pager.getAdapter().getCount() == 1) {
            tabBar.setVisibility(View.GONE);
        } else {
            tabBar.setViewPager(pager);
            tabBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            tabBar.setTextColor(BaseApp.theme().getNavBarTextColor());
            tabBar.setSelectedIndicatorColors(BaseApp.theme().getNavBarTextColor());
            tabBar.setPageSelectedListener(onPageSelected);
            tabBar.distributeEvenlyIfFits();
            Utils.setElevation(true, tabBar);
        }
    }

    /**
     * A null screen yields an empty list rather than null. Each tab's name is read once, here.
     */
    @NonNull public static ArrayList<AppViewTab> tabsFromScreen(@Nullable AppScreen screen) {
        ArrayList<AppViewTab> tabs;
        if (screen == null) {
            tabs = new ArrayList<>();
        } else {
            ArrayList<AppView> views = screen.getViews();
            tabs = new ArrayList<>();
            for (AppView view : views) tabs.add(new AppViewTab(view));
        }
        return tabs;
    }

    public ScreenPagerAdapter getAdapter(AppScreen screen) {
        // Built once per activity: later calls ignore the screen argument and return the first
        // adapter.
        if (adapter == null) {
            ArrayList<AppViewTab> tabs = tabsFromScreen(screen);
            adapter = new ScreenPagerAdapter(getSupportFragmentManager(), tabs);
        }
        return adapter;
    }

    /**
     * Updates the nav bar title as well as the activity's own title.
     */
    @Override public void setTitle(CharSequence title) {
        navBar.setTitle(title);
        super.setTitle(title);
    }

    public boolean isTabBarVisible() {
        return tabBar.getVisibility() == View.VISIBLE;
    }

    public static class ScreenPagerAdapter extends FragmentStatePagerWithIconAdapter implements PagerAdapterWithIcon {

        /**
         * Page position n maps to tabs.get(n).
         */
        private ArrayList<AppViewTab> tabs;

        public ScreenPagerAdapter(FragmentManager fragmentManager, ArrayList<AppViewTab> tabs) {
            super(fragmentManager);
            this.tabs = tabs;

        }

        public AppViewTab get(int index) {
            return tabs.get(index);
        }

        @Override public Fragment getItem(int position) {
            AppViewTab appView = tabs.get(position);
            return getFragmentForView(appView.getAppView());
        }

        /**
         * A type the app doesn't know (null) gets the placeholder, as does any type not listed.
         */
        private Fragment getFragmentForView(AppView appView) {

            Fragment fragment;

            // Checked before the switch, because switching on a null enum throws
            // NullPointerException. For a view named Info with code X, the message is "Info", a
            // blank line, then "X is not yet supported."
            if (appView.getType() == null) {
                return UnknownTypeFragment.instantiate(appView.getName() + "\n\n" + appView.getViewContentTypeCode() + " is not yet supported.");
            }
            switch (appView.getType()) {

                case WEBVIEW:
                    // getWebViewURL localizes the URL code and may return null.
                    fragment = WebViewFragment.newInstance(appView.getWebViewURL());
                    break;

                case ENTITY_INFO:
                    fragment = new InfoFragment();
                    break;

                case FACILITIES:
                    fragment = new FacilitiesFragment();
                    break;

                case CONTACTS:
                    fragment = new ContactsFragment();
                    break;

                case NEARBY:
                    fragment = B2BNearbyListFragment.newInstance();
                    break;

                case REQUESTS:
                    fragment = new RequestsEntityFragment();
                    break;

                case FORM:
                    // requestTypeId is Nullable and is passed on as is.
                    fragment = RequestsFormFragment.builder()
                            .requestTypeId(appView.getRequestTypeId())
                            .instantiate();
                    break;

                case GENERIC_CONTENT:
                    // Only this case hands the AppView itself to its fragment; InfoFragment,
                    // FacilitiesFragment, ContactsFragment and RequestsEntityFragment get no
                    // arguments.
                    fragment = GenericContentFragment.instantiate(appView);
                    break;

                // ViewType values not listed above get the same placeholder as an unresolved type.
                default:
                    fragment = UnknownTypeFragment.instantiate(appView.getName() + "\n\n" + appView.getViewContentTypeCode() + " is not yet supported.");
                    break;
            }

            return fragment;
        }

        @Override public CharSequence getPageTitle(int position) {
            return tabs.get(position).getName();
        }

        @Override public int getCount() { return tabs.size(); }

        /**
         * Reports to StatisticConstants.Accommodation, while the page listener in initPager
         * reports to StatisticConstants.Custom.
         */
        public void analytics(int position) {
            StatisticConstants.Accommodation.openTab(get(position).getAppView());
        }

        /**
         * 0 means the tab has no icon, as for a type the app doesn't know (null).
         */
        @Override @DrawableRes public int getPageIcon(int position) {
            // The switch below would throw on null, hence this guard.
            if (tabs.get(position).getAppView().getType() == null) return 0;
            switch (tabs.get(position).getAppView().getType()) {

                // Only ENTITY_INFO, FACILITIES, CONTACTS, NEARBY and REQUESTS have icons; every
                // other type returns 0.
                case WEBVIEW:
                    return 0;

                case ENTITY_INFO:
                    return  R.drawable.rooms;

                case FACILITIES:
                    return R.drawable.facilities;

                case CONTACTS:
                    return R.drawable.hotel_ic_contacts;

                case NEARBY:
                    return R.drawable.hotel_ic_nearby;

                case REQUESTS:
                    return R.drawable.icon_booking;

                case FORM:
                    return 0;

                case GENERIC_CONTENT:
                    return 0;

                default:
                    return 0;
            }
        }
    }
}
