/*
 * Shows an entity's detail screen inside a ContentDetailFragment. Once the fragment's init task
 * succeeds, it sets the title, fills the gallery, adds a grid of special requests and then a
 * tabbed ViewPager as header views of the fragment's scroll list. A copy of the tab strip is laid
 * over the screen just under the navbar and is shown while the scroll position is past the real
 * strip, so the tabs look pinned. Scrolling to a tab named in the intent waits for layout and for
 * any pager animation, which it tracks through viewPagerIsAnimating and
 * runnableAfterViewPagerAnimation.
 */
package pt.beware.wdaa.content;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.nineoldandroids.animation.Animator;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.Transformer;

import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.NavBarActivity;
import pt.beware.wdaa.R;
import pt.beware.wdaa.ResizableViewPager;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.SimpleAnimatorListener;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.entity.EntityActivity;
import pt.beware.wdaa.entity.EntityIntent;
import pt.beware.wdaa.entity.EntityPagerAdapter;
import pt.beware.wdaa.screens.AppViewTab;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ViewType;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.FragmentStatePagerWithIconAdapter;

public class EntityDetailActivity extends CFActivity implements ObservableScrollViewCallbacks, NavBarActivity {

    /**
     * Found in onCreate and hidden at once; nothing else in this class makes it visible.
     */
    MySightMapFragment overlayMapFragment;
    private ContentDetailFragment fragment;
    private ViewGroup rootView;
    private Entity entity;
    private SlidingTabLayout slidingTabLayout;
    private SlidingTabLayout slidingTabLayout2;
    /**
     * Scroll offset at which the real tab strip reaches the bottom of the navbar. It is set in the
     * layout callback in displayTabs, and while it is still 0 onScrollChanged does nothing.
     */
    private float slidingTabLayoutTop;
    private int selectedTabColor;
    /**
     * Deferred scrollToTab call, run when a pager animation ends. It is cleared when no scroll is
     * needed, and again 2000 ms after the first scroll attempt, so that later animations don't
     * scroll the list.
     */
    private Runnable runnableAfterViewPagerAnimation;
    private boolean viewPagerIsAnimating;
    private ResizableViewPager viewPager;
    private LinearLayout tabWrapper;
    /**
     * Created on the thread that builds the activity; it runs the delayed steps of the first
     * scroll to a tab.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entity_detail_fragment);
        rootView = (ViewGroup) findViewById(R.id.root);
        fragment = (ContentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
        overlayMapFragment = (MySightMapFragment) getSupportFragmentManager().findFragmentById(R.id.overlay_map_fragment);
        overlayMapFragment.getRootView().setVisibility(View.GONE);

        // Everything that needs the fragment's views or the entity waits for the init task. A
        // failure in any step skips the later onSuccess stages and reaches the final continueWith.
        fragment.getInitTask()
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override public Task<Void> then(Task<Void> task) throws Exception {
                        // The entity field is only set here, so it stays null until the fragment's
                        // init task has succeeded.
                        entity = Entity.getEntity();
                        setTitle(entity.getName());
                        fragment.getPlaceHeaderView().hideButton();
                        displayMultimedias();
                        // Returning the requests task makes the next stage wait until the request
                        // grid is added, so the tabs are added after it. The multimedia task is
                        // not chained, so the gallery may be filled later.
                        return displayRequests();
                    }
                })
                .onSuccess(new Continuation<Void, Void>() {
                    @Override public Void then(Task<Void> task) throws Exception {
                        displayTabs();
                        fragment.setAdapter(null);

                        // A negative index means no tab was asked for: the pager stays on its
                        // first page and the list is not scrolled.
                        int initialTabIndex = EntityIntent.getViewIndex(getIntent());
                        if (initialTabIndex >= 0) {
                            viewPager.setCurrentItem(initialTabIndex);
                            // Waits until tabWrapper has been laid out so that its Y is known,
                            // then waits 200 ms more before scrolling. After a further 2000 ms any
                            // pending deferred scroll is dropped.
                            CodeUtils.runOnceOnLayoutChange(tabWrapper, new CodeUtils.RunnableWithView<LinearLayout>() {
                                @Override public void run(LinearLayout view) {
                                    handler.postDelayed(new Runnable() {
                                        @Override public void run() {
                                            scrollToTab();
                                            handler.postDelayed(new Runnable() {
                                                @Override public void run() {
                                                    runnableAfterViewPagerAnimation = null;
                                                }
                                            }, 2000);
                                        }
                                    }, 200);
                                }
                            });
                        }

                        return null;
                    }
                })
                .continueWith(TaskUtils.LogErrorContinuation)
        ;
    }

    private void scrollToTab() {
        // Distance from the top of the tab wrapper to the bottom of the navbar. For example, a
        // wrapper at y=900 under a 120 px navbar gives 780 px to scroll.
        int distance = (int) tabWrapper.getY() - fragment.navbar.getHeight();
        // Under 50 px the strip counts as already in place, so nothing scrolls and any deferred
        // retry is dropped.
        if (distance < 50) {
            runnableAfterViewPagerAnimation = null;
        } else {
            // While a pager animation runs, the scroll is put off. The onAnimationEnd listener set
            // in displayTabs runs this runnable, which calls scrollToTab again and measures the
            // distance afresh.
            if (viewPagerIsAnimating) {
                runnableAfterViewPagerAnimation = new Runnable() {
                    @Override public void run() {
                        scrollToTab();
                    }
                };
            } else {
                fragment.scrollView.smoothScrollBy(distance, 1000);
            }
        }
    }

    private void setupMap() {
        fragment.setMapOptions(getHotelMapOptions(entity));
    }

    @Override
    public NavBar getNavBar() {
        return fragment.navbar;
    }

    /**
     * A null entity falls back to Entity.getEntity(). Returns null when that entity has no
     * location; otherwise the options show one point at its coordinates and turn on the user's
     * location.
     */
    @Nullable public static BaseRouteCoreGoogleMapBridge.RCMapOptions getHotelMapOptions(@Nullable Entity entity) {
        if (entity == null) entity = Entity.getEntity();

        RCLocation location = entity.getLocation();
        if (location == null) return null;

        BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions();
        mapOptions.setEnableMyLocation(true);
        mapOptions.displayPoint(new EntityActivity.HotelItem(entity.getName(), location.getLatitude(), location.getLongitude()));

        // A final copy is needed because the anonymous listener can only capture final locals, and
        // entity may have been reassigned above.
        final Entity finalEntity = entity;
        mapOptions.onDirectionsListener(new Runnable() {
            @Override public void run() {
                StatisticConstants.Accommodation.directions(finalEntity);
            }
        });
        return mapOptions;
    }

    /**
     * Loads the image list for the entity or its location, then passes it to the fragment's
     * gallery on the UI thread.
     */
    private Task<Void> displayMultimedias() {
        return EntityActivity.getEntityOrLocationMultimedias(entity).onSuccess(new Continuation<List<String>, Void>() {
            @Override public Void then(Task<List<String>> task) throws Exception {
                fragment.setupGallery(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private Task<Void> displayRequests() {
        // Reads the requests from Entity.getEntity(), the same source from which onCreate has just
        // set the entity field.
        ArrayList<Entity.EntityRequest> requests = Entity.getEntity().getEntityRequests();

        ArrayList<SmallContentAdapter.SmallContent<Entity.EntityRequest>> smallContents;

        // RequestToSmallContentTransformer turns each request into an image and name item, and
        // gives null for a request that has no type.
        smallContents = SmallContentAdapter.convert(3, requests, new RequestToSmallContentTransformer());

        SmallGridFragment.SmallContentClickedListener<Entity.EntityRequest> listener = new SmallGridFragment.SmallContentClickedListener<Entity.EntityRequest>() {
            @Override public void onContentClicked(Entity.EntityRequest content) {
                startActivity(RequestFormActivity.getIntent(EntityDetailActivity.this, content));
            }

            @Override public void onSeeAllClicked() {
                startActivity(Router.getRequestsIntent(EntityDetailActivity.this));
            }
        };

        String headerText = Localization.tf("Label_wdaa_requests_title", "Your special requests");

        // The grid view is added as a header only if makeSmallGrid produced one; a null view adds
        // nothing.
        return SmallGridFragment.makeSmallGrid(this, headerText, true, smallContents, listener)
                .onSuccess(new Continuation<View, Void>() {
                    @Override public Void then(Task<View> task) throws Exception {
                        View rootView = task.getResult();
                        if (rootView != null) fragment.addHeaderView(rootView);
                        return null;
                    }
                })
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    private void displayTabs() {
        // Create tab layout
        slidingTabLayout = new SlidingTabLayout(this);

        // The pager needs an id because a fragment state pager adapter places its fragments in the
        // container by its id.
        viewPager = new ResizableViewPager(this);
        viewPager.setId(R.id.pager);
        // Selecting any page scrolls the list so that the tab strip sits just under the navbar. It
        // uses the same distance as scrollToTab, but with no 50 px threshold and no check for a
        // running animation.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                int distance = (int) tabWrapper.getY() - fragment.navbar.getHeight();
                fragment.scrollView.smoothScrollBy(distance, 1000);
            }
        });
        tabWrapper = new LinearLayout(this);
        // MATCH_PARENT width. The strip is 50 dp tall. The pager starts at 500 dp and its
        // minimum height is raised in the layout callback below.
        tabWrapper.addView(slidingTabLayout, ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(50));
        tabWrapper.setOrientation(LinearLayout.VERTICAL);
        tabWrapper.addView(viewPager, ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(500));
        // Added after the requests grid, because onCreate only calls displayTabs once
        // displayRequests has finished.
        fragment.addHeaderView(tabWrapper);

        // Init tabs
        FragmentStatePagerWithIconAdapter pagerAdapter = EntityActivity.initTabs(slidingTabLayout, viewPager, fragment.getChildFragmentManager(), 0);

        // Hide tabs when there is only one
        slidingTabLayout.setVisibility(pagerAdapter.getCount() == 1 ? View.GONE : View.VISIBLE);

        // Tracks pager animations so that scrollToTab can defer. A cancel clears the flag without
        // running the deferred scroll, which stays pending until the next animation ends or the
        // 2000 ms reset clears it.
        pagerAdapter.setAnimationListener(new SimpleAnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                viewPagerIsAnimating = true;
            }

            @Override public void onAnimationEnd(Animator animation) {
                viewPagerIsAnimating = false;
                if (runnableAfterViewPagerAnimation != null) runnableAfterViewPagerAnimation.run();
            }

            @Override public void onAnimationCancel(Animator animation) {
                viewPagerIsAnimating = false;
            }
        });

        selectedTabColor = BaseApp.theme().colorOverWhite();
        slidingTabLayout.setSelectedIndicatorColors(selectedTabColor);
        slidingTabLayout.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
        // Once the strip is laid out, its Y on screen minus the navbar height gives the offset at
        // which it meets the navbar; a strip at 1100 px under a 120 px navbar gives 980. The
        // overlay copy is built only now, because it takes the strip's measured height.
        CodeUtils.runOnGlobalLayout(slidingTabLayout, new CodeUtils.RunnableWithView<SlidingTabLayout>() {
            @Override public void run(SlidingTabLayout view) {
                int h = ViewUtils.getVerticalPositionOfViewInActivity(EntityDetailActivity.this, view);
                slidingTabLayoutTop = h - fragment.navbar.getHeight();
                makeOverlayTabLayout();

                // The pager's minimum height fills what is left of the list below the navbar and
                // the strip, e.g. 1800 - 150 - 120 = 1530 px. This lets the list scroll far enough
                // for the strip to reach the navbar even when a page is short.
                int viewPagerHeight = fragment.scrollView.getMeasuredHeight()
                        - slidingTabLayout.getMeasuredHeight()
                        - fragment.navbar.getMeasuredHeight();
                viewPager.setMinimumHeight(viewPagerHeight);
            }
        });
    }

    /**
     * Returns the adapter's item at the first tab whose view type equals viewType. Only
     * EntityPagerAdapter and GenericActivity.ScreenPagerAdapter are searched; any other adapter,
     * or no match, gives null.
     */
    public Fragment getTabFragment(FragmentStatePagerWithIconAdapter pagerAdapter, ViewType viewType) {
        if (pagerAdapter instanceof EntityPagerAdapter) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ViewType tab = ((EntityPagerAdapter) pagerAdapter).getTab(i);
                if (tab == viewType) return pagerAdapter.getItem(i);
            }
            return null;
        } else if (pagerAdapter instanceof GenericActivity.ScreenPagerAdapter) {
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                AppViewTab tab = ((GenericActivity.ScreenPagerAdapter) pagerAdapter).get(i);
                if (tab.getAppView().getType() == viewType) return pagerAdapter.getItem(i);
            }
            return null;
        } else {
            return null;
        }
    }


    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Passes the title on to the fragment as well, so the fragment must already be found
        // before any call to this method.
        fragment.setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // The fragment handles back first; the activity only goes back when the fragment returns
        // false.
        if (!fragment.handleOnBackPressed()) {
            super.onBackPressed();
        }
    }


    @Override
    public void onScrollChanged(int y, boolean firstScroll, boolean dragging) {
        // Does nothing until both strips exist and the layout callback has measured the top
        // offset.
        if (slidingTabLayout == null || slidingTabLayout2 == null || slidingTabLayoutTop == 0) return;

        // At or past the offset the real strip is under the navbar, so the overlay copy is shown.
        // Each switch copies the horizontal scroll across so that the tab row doesn't jump, and
        // the visibility checks make the copy run once per crossing, not on every scroll event.
        if (y >= slidingTabLayoutTop) {
            if (slidingTabLayout2.getVisibility() != View.VISIBLE) {
                slidingTabLayout2.setVisibility(View.VISIBLE);
                slidingTabLayout2.setScrollX(slidingTabLayout.getScrollX());
            }
        } else {
            if (slidingTabLayout2.getVisibility() == View.VISIBLE) {
                slidingTabLayout2.setVisibility(View.GONE);
                slidingTabLayout.setScrollX(slidingTabLayout2.getScrollX());
            }
        }
    }

    @Override
    public void onDownMotionEvent() { }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) { }

    private void makeOverlayTabLayout() {

        slidingTabLayout2 = copySlidingTabLayout();
        // INVISIBLE rather than GONE, so the copy is still laid out; the one-time layout listener
        // below then sets it to GONE.
        slidingTabLayout2.setVisibility(View.INVISIBLE);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, slidingTabLayout.getHeight());
        // A top margin one pixel less than the navbar height; for example, a 120 px navbar gives a
        // 119 px margin.
        lp.topMargin = fragment.navbar.getHeight() - 1;

        // At index 1 the copy is drawn after child 0 of rootView and before any later children.
        rootView.addView(slidingTabLayout2, 1, lp);

        // An opaque background keeps list content that scrolls under the copy from showing
        // through.
        slidingTabLayout2.setBackgroundColor(Color.WHITE);

        CodeUtils.runOnceOnLayoutChange(slidingTabLayout2, new CodeUtils.RunnableWithView<SlidingTabLayout>() {
            @Override public void run(SlidingTabLayout view) {
                // Hide the copy tab layout
                view.setVisibility(View.GONE);
            }
        });
    }

    private SlidingTabLayout copySlidingTabLayout() {
        SlidingTabLayout slidingTabLayout2 = new SlidingTabLayout(this);
        // Attached to the same ViewPager as the real strip, so both strips are built from the same
        // pages.
        slidingTabLayout2.setViewPager(slidingTabLayout.getViewPager());
        final SlidingTabStrip newTabStrip = (SlidingTabStrip) slidingTabLayout2.getChildAt(0);
        final SlidingTabStrip sourceTabStrip = (SlidingTabStrip) slidingTabLayout.getChildAt(0);

        // Copy the source strip's tab weights once they are laid out
        CodeUtils.runOnLayoutChange(sourceTabStrip, new CodeUtils.CallableWithView<SlidingTabStrip>() {
            @Override public boolean run(SlidingTabStrip view) {
                if (view.getWeightSum() <= 0) return false;

                for (int i = 0; i < newTabStrip.getChildCount(); i++) {
                    LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) newTabStrip.getChildAt(i).getLayoutParams();
                    LinearLayout.LayoutParams lp1 = (LinearLayout.LayoutParams) sourceTabStrip.getChildAt(i).getLayoutParams();
                    if (lp1.weight == 0) return false;
                    // A width of 0 together with a weight makes LinearLayout share the width by
                    // weight, as the source tabs do.
                    lp2.width = 0;
                    lp2.weight = lp1.weight;
                }

                newTabStrip.setWeightSum(sourceTabStrip.getWeightSum());
                newTabStrip.requestLayout();
                return true;
            }
        });


        // selectedTabColor is already set, because displayTabs assigns it before registering the
        // layout callback that leads here.
        slidingTabLayout2.setSelectedIndicatorColors(selectedTabColor);
        slidingTabLayout2.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
        return slidingTabLayout2;
    }

    /**
     * Maps a request to a grid item made from its request type's image and name, and keeps the
     * request itself as the item's content.
     */
    private static class RequestToSmallContentTransformer implements Transformer<Entity.EntityRequest, SmallContentAdapter.SmallContent<Entity.EntityRequest>> {
        @Nullable @Override public SmallContentAdapter.SmallContent<Entity.EntityRequest> transform(Entity.EntityRequest input) {
            Configuration.RequestType requestType = input.getRequestType();
            // A request without a type gives null instead of an item.
            if (requestType == null) return null;
            return new SmallContentAdapter.SmallContent<>(requestType.getImage(), requestType.getName(), input);
        }
    }

}
