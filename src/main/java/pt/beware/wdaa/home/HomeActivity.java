/*
 * Builds and runs the home screen: a grid of experiences filtered by time-of-day tabs, a header
 * with location and city controls, and a footer of further suggestions. onCreate sets up the views
 * in a fixed order and creates the adapters on a background thread. On the UI thread it then
 * attaches the adapters to the grid, shows the loading overlay, loads rows for the current hour
 * and builds the footer. Tab clicks and location changes all end in
 * initExperiencesAndRefreshAdapter, whose updateAdapter hides the overlay and reveals the footer.
 * The nested OtherSuggestions builds the footer's views, and Interval is the model behind each
 * tab.
 */
package pt.beware.wdaa.home;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.CFActivity;
import com.renleren.common.RoundedCornerLayout;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableGridView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.github.ksoichiro.android.observablescrollview.SimpleObservableScrollViewCallbacks;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.Interactors.RouteInteractor;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.views.ClariceAgendaActivity;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.content.SmallContentAdapter;
import pt.beware.wdaa.content.SmallGridFragment;
import pt.beware.wdaa.customViews.ChangeLocationView;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.customViews.tabs.SlidingTabStrip;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.EventFacade;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.util.TimeUtils;
import pt.beware.wdaa.util.Utils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Registry.hasSkipped() chooses between two layouts throughout. With a partner, the screen shows
 * the top image, the entity name as title and a "change partner" label. When skipped, the image
 * space collapses and the navbar asks the user to choose a partner.
 */
public class HomeActivity extends CFActivity {
    public static final int LAYOUT = R.layout.activity_main2;
    /**
     * Duration in milliseconds of the loading overlay's fade in and fade out.
     */
    private static final int FADE_DURATION = 350;
    /**
     * Ordered by start hour, which makeIntervalTabs relies on: each interval runs up to the next
     * one's start. The last one (Night) also takes hours 0-4.
     */
    protected static List<Interval> timeIntervals = CFListUtils.list(new Interval(5, 9, "Morning"), new Interval(12, 13, "Noon"), new Interval(15, 17, "Afternoon"), new Interval(19, 19, "Evening"), new Interval(23, 23, "Night"));
    public final String TAG = "HOME_ACTIVITY";
    private MainExpCustomAdapter mExpAdapter;
    private AlphaInAnimationAdapter alphaInAnimationAdapter;
    /**
     * Handed to MainExpCustomAdapter in initAdapter; nothing in this class adds to it.
     */
    private List<List<Point.RatingPoints>> ratings = new ArrayList<>();
    /**
     * Total header height in px (navbar + top image space + tab row). It is the height of the
     * grid's padding header, so the first row starts below that height.
     */
    private int mFlexibleSpace;
    /**
     * How far the tab row may slide up while the grid scrolls. It equals the top image space, or 0
     * when skipped, so the tab row then never moves.
     */
    private int flexibleRange;
    /**
     * Handles taps on the time tabs: it restyles them, reloads experiences for the chosen hour and
     * records the choice for statistics.
     */
    private HorizontalTabView.OnTabClickListener tabsClickListenerBottom = new HorizontalTabView.OnTabClickListener() {
        @Override
        public void onTabClick(final ViewGroup tabButtons, View v, int pos) {
            Log.d("TAB", "Clicked pos: " + pos);
            ((SlidingTabStrip) tabButtons).setSelectedPos(pos);
            // Every TextView child of the strip is reset to the inactive colour before the tapped
            // one gets the main colour, so only one tab looks selected.
            int inactiveColor = Configuration.getInactiveColor();
            for (int i = 0; i <= tabButtons.getChildCount(); i++) {
                View child = tabButtons.getChildAt(i);
                if (child instanceof TextView) {
                    ((TextView) child).setTextColor(inactiveColor);
                }
            }
            ((TextView) v).setTextColor(Configuration.getMainColor());
            int curHour;
            // Tab 0 is the "Now" tab from makeIntervalTabs. It loads the real current hour (e.g.
            // 14 at 14:xx) rather than its interval's reference hour (13 for Noon). Other tabs
            // load their reference hour; Morning, for example, loads 9.
            if (pos > 0) {
                curHour = currentTabs.get(pos).getReferenceHour();
            } else {
                curHour = ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY);
            }
            changeExperiences(curHour);
            // Records the chosen interval for statistics after the reload has been started.
            StatisticConstants.Experiences.filterTime(currentTabs.get(pos));
        }
    };
    @BindView(R.id.changeLocationBtn)
    protected ChangeLocationView changeLocationView;
    @BindView(R.id.loadingContainer)
    protected View loadingContainer;
    @BindView(R.id.message)
    protected TextView loadingMessage;
    @BindView(R.id.location_name)
    protected TextView locationName;
    @BindView(R.id.location_label)
    protected TextView locationLabel;
    @BindView(R.id.navbar)
    protected NavBar navbar;
    @BindView(R.id.gridExperiences)
    protected ObservableGridView gridView;
    @BindView(R.id.body_drawer)
    protected ViewGroup mainContainer;
    @BindView(R.id.tabs)
    protected HorizontalTabView tabs;
    @BindView(R.id.imageViewTop)
    protected ImageView logoView;
    @BindView(R.id.city_name)
    protected TextView cityName;
    @BindView(R.id.city_label)
    protected TextView cityLabel;
    @BindView(R.id.tabRow)
    protected View tabRow;
    /**
     * Set in onCreate only after a non-null check, and later passed to
     * OtherSuggestions.buildCityView for the footer.
     */
    @NonNull
    private LocationsB2C city;
    @BindView(R.id.menuham)
    protected MenuHam menu;
    /**
     * Footer built asynchronously by createOtherSuggestionsView. It is null until that finishes,
     * or for good if it fails, which is why updateAdapter checks it.
     */
    private View otherSuggestionsView;
    /**
     * Tabs in the order shown, with "Now" first. Indexes match the positions passed to the tab
     * click listener.
     */
    private List<Interval> currentTabs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Cleared on every creation of the screen, before the first load reads it. It is cleared
        // again after a location's routes are synced.
        ExperienceUtils.allRoutesExp = null;
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Home OnCreate");
        setContentView(LAYOUT);
        ButterKnife.bind(this);

        // The selected city must exist. Assert.assertNotNull throws AssertionFailedError
        // otherwise, so the screen fails at once instead of carrying a null city into the footer's
        // city view.
        LocationsB2C c = LocationsB2C.getByID(Registry.getLocationId());
        Assert.assertNotNull(c);
        city = c;

        // Collapses the top image when skipped. someSpace below is 0 in the same case, so the
        // padding header and the tab-row travel shrink with it.
        if (Registry.hasSkipped()) logoView.getLayoutParams().height = 0;

        // Flexible space: navbar height, top image space (none if skipped) and tab row height
        final int mNavbarHeight = getResources().getDimensionPixelSize(R.dimen.navbar_height);
        final int someSpace = Registry.hasSkipped() ? 0 : getResources().getDimensionPixelSize(R.dimen.flexible_space_size);

        final int tabRowHeight = getResources().getDimensionPixelSize(R.dimen.b2c_home_tab_height);
        // With, say, 150 + 400 + 120 px, the grid's padding header is 670 px tall and the tab row
        // may slide 400 px.
        mFlexibleSpace = mNavbarHeight + someSpace + tabRowHeight;
        flexibleRange = someSpace;

        // These steps run before the adapter exists. initGridView has to follow the mFlexibleSpace
        // computation above, because it sizes the padding header from it.
        initLocationChangeBtn();

        initLoadingView();

        initGridView();
        initTabs();
        initNavBar();

        // Adapters are created off the UI thread. Only when that succeeds does this continuation,
        // on the UI thread, attach them and start the first load, so on this path updateAdapter
        // never runs before mExpAdapter exists. Any failure is passed to LogErrorContinuation.
        initAdapter(this).onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // gridview
                alphaInAnimationAdapter.setAbsListView(gridView);
                gridView.setAdapter(alphaInAnimationAdapter);

                //init experiences
                Log.d(TAG, "Init experiences");
                showLoadingView();
                // The footer is requested after the first load starts. Whichever finishes first,
                // the footer becomes visible once rows exist; see createOtherSuggestionsView and
                // updateAdapter.
                initExperiencesAndRefreshAdapter(ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY));

                createOtherSuggestionsView();
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);

        //Load top image
        loadTopImage();

        // Clarice welcome view
        initClariceWelcomeView();

        Utils.cloudMessagingRegistration(this);
    }

    /**
     * Runs both footer builders in parallel. whenAllResult keeps the input order, so result 0 is
     * the small grid and result 1 the collection view, which is null when no route qualified. If
     * either task fails, the onSuccess step is skipped and the error is only logged, leaving the
     * grid without a footer.
     */
    private void createOtherSuggestionsView() {
        final Task<View> smallGridTask = OtherSuggestions.makeSmallSuggestionsGrid(this);
        final Task<View> collectionTask = OtherSuggestions.makeCollectionView(this);
        Task.whenAllResult(CFListUtils.list(smallGridTask, collectionTask))
                .onSuccess(new Continuation<List<View>, View>() {
                    @Override
                    public View then(Task<List<View>> task) throws Exception {
                        LinearLayout cityViewParent = new LinearLayout(HomeActivity.this);
                        cityViewParent.setOrientation(LinearLayout.VERTICAL);
                        cityViewParent.setBackgroundColor(Color.WHITE);
                        // Hidden until experiences have been loaded: updateAdapter makes it visible,
                        // or it is shown at once when they were loaded before it was built.
                        cityViewParent.setVisibility(mExpAdapter.isEmpty() ? View.INVISIBLE : View.VISIBLE);

                        cityViewParent.addView(task.getResult().get(0));

                        final View collectionView = task.getResult().get(1);

                        if (collectionView != null) {
                            // The collection card gets a 10dp bottom margin, which separates it
                            // from the city view added below.
                            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
                            layoutParams.bottomMargin = ImageUtils.dp2px(10);
                            cityViewParent.addView(collectionView, layoutParams);
                        }

                        // The city view uses the theme's over-image colour for its text and icons,
                        // since they sit on the city photo.
                        cityViewParent.addView(OtherSuggestions.buildCityView(HomeActivity.this, BaseApp.theme().colorOverImage(), city));

                        return cityViewParent;
                    }
                }).continueWith(new Continuation<View, Void>() {
            @Override
            public Void then(Task<View> task) throws Exception {
                if (task.isFaulted()) {
                    Log.w(TAG, task.getError());
                } else {
                    otherSuggestionsView = task.getResult();
                    // Added as a grid footer, so it scrolls in after the last experience row.
                    gridView.addFooterView(otherSuggestionsView);
                }
                return null;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "Resumed");
        // Reports the screen to analytics on every resume, not only on creation.
        BaseApp.analyticsScreen("HOME_SCREEN");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Styles the loading overlay once. showLoadingView and hideLoadingView later change only its
     * alpha and visibility.
     */
    private void initLoadingView() {
        loadingContainer.setBackgroundColor(Configuration.getSecondaryColor());
        loadingMessage.setTextColor(Configuration.getSubtitleColor());
        loadingMessage.setText(Localization.tf("Label_wdaa_loading_suggestions"));
        loadingMessage.setTextSize(12f);
    }

    /**
     * Clears the navbar's buttons, hooks the menu button to the side menu and styles the title.
     * Both title layouts below open the partner chooser when tapped.
     */
    private void initNavBar() {
        Log.d(TAG, "Init navbar");
        navbar.noButtons();
        navbar.setDefaultColors();
        navbar.setMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the side menu relative to mainContainer, the drawer body.
                menu.openLayout(mainContainer);
            }
        });
        navbar.setDefaultMenuButton();
        pt.beware.wdaa.concierge.Utils.Utils.initConciergeView(navbar.setConciergeView(), "FEATURED");

        navbar.setTextColor(Configuration.getSubtitleColor());

        final TextView titleView = navbar.getTitleView();

        navbar.setClickable(true);

        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, titleView);
        titleView.setGravity(Gravity.CENTER);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(Router.getChoosePartnerIntent(HomeActivity.this));
            }
        };

        // Skipped users get a "choose a partner" prompt; users with a partner get the entity title
        // with a "change partner" line.
        if (Registry.hasSkipped()) {
            setupNavBarForChoosingAccommodation(titleView, clickListener);
        } else {
            setupNavBarForAccommodation(titleView, clickListener);
        }


        Log.d(TAG, "Navbar init done");
    }

    /**
     * Used when skipped. The title reads "choose a partner" in capitals with a small down arrow
     * tinted to the title colour. setTitle, overridden below, also pushes this text into the
     * navbar.
     */
    private void setupNavBarForChoosingAccommodation(TextView titleView, View.OnClickListener clickListener) {
        setTitle(Localization.tf("Label_wdaa_choose_a_partner"));
        titleView.setAllCaps(true);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

        Image.icon(R.drawable.down_arrow)
                .square(ImageUtils.dp2px(10))
                .tint(titleView.getCurrentTextColor())
                .placeOn(titleView, Image.PlacementCompound.RIGHT);

        titleView.setCompoundDrawablePadding(ImageUtils.dp2px(5));

        FrameLayout wrapper = new FrameLayout(this);
        // The wrapper is inserted at the title's index with the title's layout params, so it takes
        // the title's slot. The title is then detached and centred inside it, which makes the
        // whole slot the click target.
        navbar.addView(wrapper, navbar.indexOfChild(titleView), titleView.getLayoutParams());

        wrapper.addView(ViewUtils.remove(titleView), WRAP_CONTENT, WRAP_CONTENT);
        ((FrameLayout.LayoutParams) titleView.getLayoutParams()).gravity = Gravity.CENTER;

        wrapper.setOnClickListener(clickListener);
    }

    /**
     * Used with a partner: the title slot becomes a vertical stack with a small "change partner"
     * line above the entity title, and the whole stack opens the chooser.
     */
    private void setupNavBarForAccommodation(final TextView titleView, View.OnClickListener clickListener) {
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        navbar.addView(linearLayout, navbar.indexOfChild(titleView), titleView.getLayoutParams());

        final TextView changePartnerView = new TextView(this);
        changePartnerView.setText(Localization.tf("Label_wdaa_change_partner"));
        changePartnerView.setAllCaps(true);
        changePartnerView.setGravity(Gravity.CENTER);
        changePartnerView.setTextColor(titleView.getCurrentTextColor());
        changePartnerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        changePartnerView.setTypeface(titleView.getTypeface());

        // Height 0 with weight 1 on both children splits the slot evenly between the two lines.
        linearLayout.addView(changePartnerView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));
        linearLayout.addView(ViewUtils.remove(titleView), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f));

        linearLayout.setOnClickListener(clickListener);
    }

    private void initGridView() {
        Log.d(TAG, "Init gridView");
        // Scrolling the grid drives the tab-row slide in mCallbacks.
        gridView.setScrollViewCallbacks(mCallbacks);
        // padding for navbar
        View paddingView = new View(this);
        // Blank header with the full flexible height, so the first experience row starts below the
        // navbar, top image and tab row.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mFlexibleSpace);
        paddingView.setLayoutParams(lp);
        paddingView.setClickable(true);
        // Tapping the blank header area opens the entity screen. openEntity returns null when
        // there is no entity, which leaves the header with no click action.
        paddingView.setOnClickListener(openEntity());

        gridView.addHeaderView(paddingView);
        Log.d(TAG, "Grid view init done");
    }


    /**
     * Creates the experience adapter and its fade-in wrapper on a background thread; with a null
     * context both fields stay null. The grid is given the wrapper, not mExpAdapter, and
     * updateAdapter notifies changes through it.
     */
    private Task<Void> initAdapter(final Context context) {
        return Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                if (context != null) {
                    mExpAdapter = new MainExpCustomAdapter(context, null, ratings);
                    alphaInAnimationAdapter = new AlphaInAnimationAdapter(mExpAdapter);
                }
                return null;
            }
        });
    }


    /**
     * Runs only when a partner is selected. It loads the entity in the background, then on the UI
     * thread sets the title to the entity's name and shows its first multimedia URL, if any, in
     * the top image. A null entity leaves the title and image unchanged.
     */
    private void loadTopImage() {
        if (!Registry.hasSkipped()) {
            logoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Log.d("LOGO_VIEW", "Load top image");
            Task.callInBackground(new Callable<Entity>() {
                @Override
                public Entity call() throws Exception {
                    return Entity.getEntity();
                }
            }).onSuccess(new Continuation<Entity, Void>() {
                @Override
                public Void then(Task<Entity> task) throws Exception {
                    Entity result = task.getResult();
                    if (result != null) {
                        setEntityName(result);

                        String url = CFListUtils.first(result.getMultimediaUrls());
                        if (url != null) {
                            UIL.displayImage(url, logoView);
                        }
                    }
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }

    private void setEntityName(Entity result) {
        setTitle(result.getName());
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        navbar.setTitle(title);
    }

    /**
     * Listener that opens the entity screen, or null when there is no entity.
     **/
    private View.OnClickListener openEntity() {
        // The entity is checked once, when the listener is built; the Test below checks its
        // validity again on every click.
        if (Entity.getEntity() == null) {
            return null;
        } else {
            NavBar.setDefaultColor(0);
            return new OpenNewActivity(Router.getEntityClass(), new OpenNewActivity.Test() {
                @Override
                public boolean isValid(@Nullable View button) {
                    // The entity screen opens only for a valid entity, and the tapped view is
                    // marked selected first.
                    if (Entity.getEntity().isValid()) {

                        if (button != null) button.setSelected(true);

                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void showLoadingView() {
        if (loadingContainer != null) {
            Log.d(TAG, "Show loading view");
            // Starts from alpha 0, so every show fades in over FADE_DURATION even if the overlay
            // was partly visible.
            loadingContainer.setAlpha(0);
            loadingContainer.setVisibility(View.VISIBLE);
            loadingContainer.animate().alpha(1)
                    .setDuration(FADE_DURATION)
                    .start();
        }
    }

    /**
     * Fades the overlay out and only then sets it to GONE, so it stops taking space and touches
     * after the fade.
     */
    private void hideLoadingView() {
        if (loadingContainer != null) {
            loadingContainer.animate()
                    .alpha(0)
                    .setDuration(FADE_DURATION)
                    .setListener(new AnimationUtils.SimpleAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // A listener set on a ViewPropertyAnimator stays for later animations
                            // of the same view. Clearing it here keeps the next showLoadingView
                            // fade-in from ending in GONE.
                            animation.removeAllListeners();
                            animation.removeListener(this);
                            loadingContainer.animate().setListener(null);
                            Log.d(TAG, "Hide Loading view");
                            loadingContainer.setVisibility(View.GONE);
                        }
                    }).start();
        }
    }


    /**
     * Static builders for the home footer: the category grid, one collection card and the city
     * card. Their data work runs in background tasks, and the collection card is built on the UI
     * thread.
     */
    public static class OtherSuggestions {

        /**
         * Produces a grid of up to four category tiles, then an events tile and a "see all" tile,
         * so two to six tiles in all. Taps lead to the agenda, a category's place list or the full
         * place list.
         */
        static Task<View> makeSmallSuggestionsGrid(final FragmentActivity activity) {

            // Read on the calling thread before the background work starts. The same label names
            // the events tile and is matched against the name code on click.
            final String eventLabel = Configuration.getConfiguration().getEventLabel("Label_wdaa_agenda");
            assert eventLabel != null;

            return Task.callInBackground(new Callable<ArrayList<SmallContentAdapter.SmallContent<Category>>>() {
                @Override
                public ArrayList<SmallContentAdapter.SmallContent<Category>> call() throws Exception {
                    List<Category> categories = new CategoryFetcher().fetch();

                    // Preferred category name codes, in priority order.
                    ArrayList<String> coolOnes = CFListUtils.list(
                            "ContentCategory_name_26",
                            "ContentCategory_name_27",
                            "ContentCategory_name_81",
                            "ContentCategory_name_38",
                            "ContentCategory_name_23",
                            "ContentCategory_name_85");

                    // Selects the preferred categories. From here on, categories serves as the
                    // pool of other categories used to fill gaps and supply images.
                    List<Category> coolCategories = CFListUtils.selectAndRemove(categories, new Predicate<Category>() {
                        @Override
                        public boolean evaluate(Category object) {
                            return coolOnes.contains(object.getNameCode());
                        }
                    });

                    // The ordering looks up each code's index in coolOnes, using 100 for a code
                    // not in the list.
                    Collections.sort(coolCategories, new Comparator<Category>() {
                        @Override
                        public int compare(Category lhs, Category rhs) {
                            int l = coolOnes.indexOf(lhs.getNameCode());
                            int r = coolOnes.indexOf(rhs.getNameCode());
                            l = l == -1 ? 100 : l;
                            l = r == -1 ? 100 : l;
                            return l >= r ? l == r ? 0 : 1 : -1;
                        }
                    });

                    // Aims at four category tiles. More than four are cut to the first four; fewer
                    // are topped up from the front of the remaining categories, and the pool then
                    // moves past the ones used. E.g. 2 preferred and 10 others: needed = min(10,
                    // 2) = 2, giving 4 tiles with 8 left. With only 1 other, needed = 1 and 3
                    // tiles result.
                    if (coolCategories.size() > 4) {
                        coolCategories = coolCategories.subList(0, 4);
                    } else if (coolCategories.size() < 4 && !categories.isEmpty()) {
                        int needed = Math.min(categories.size(), 4 - coolCategories.size());
                        coolCategories.addAll(categories.subList(0, needed));
                        categories = categories.subList(needed, categories.size());
                    }

                    // The events tile takes an event's gallery image. Without one, the next pool
                    // category lends its image, and the category after that supplies the "see all"
                    // image; with a small pool these images can stay null.
                    String eventImage = getEventImage();

                    if (eventImage == null && !categories.isEmpty()) {
                        eventImage = categories.remove(0).getImage();
                    }

                    String allImage = null;
                    if (!categories.isEmpty()) allImage = categories.remove(0).getImage();

                    Category event = new Category(eventLabel, eventImage);
                    // The events tile always comes right after the category tiles.
                    coolCategories.add(event);

                    final ArrayList<SmallContentAdapter.SmallContent<Category>> smallContents = CFListUtils.map(coolCategories, new Transformer<Category, SmallContentAdapter.SmallContent<Category>>() {
                        @Override
                        public SmallContentAdapter.SmallContent<Category> transform(Category input) {
                            return new SmallContentAdapter.SmallContent<>(input.getImage(), input.getName(), input);
                        }
                    });

                    // Final "see all" tile, with no Category attached.
                    smallContents.add(new SmallContentAdapter.SmallContent<Category>(allImage, Localization.tf("Label_wdaa_see_all"), null));

                    return smallContents;

                }

            }).onSuccessTask(new Continuation<ArrayList<SmallContentAdapter.SmallContent<Category>>, Task<View>>() {
                @Override
                public Task<View> then(Task<ArrayList<SmallContentAdapter.SmallContent<Category>>> task) throws Exception {
                    SmallGridFragment.SmallContentClickedListener<Category> listener = new SmallGridFragment.SmallContentClickedListener<Category>() {
                        @Override
                        public void onContentClicked(Category category) {
                            Intent intent;
                            // A category whose name code equals eventLabel opens the agenda. Any
                            // other opens the place list filtered by its name code.
                            if (category.getNameCode().equals(eventLabel)) {
                                activity.startActivity(new Intent(activity, ClariceAgendaActivity.class));
                            } else {
                                intent = Router.getPlaceListForCategoryIntent(activity, category.getNameCode());
                                activity.startActivity(intent);
                            }
                        }

                        @Override
                        public void onSeeAllClicked() {
                            activity.startActivity(Router.getPlaceListIntent(activity));
                        }

                    };
                    return SmallGridFragment.makeSmallGrid(activity, "Other suggestions for you!", false, task.getResult(), listener);
                }
            });
        }

        @Nullable
        private static String getEventImage() {
            String url;
            for (Event e : EventFacade.getValidEvents(2)) {
                url = e.getFirstGalleryUrl();
                if (StringUtils.isNotEmpty(url)) {
                    return url;
                }
            }

            for (Event e : EventFacade.getAllValid()) {
                url = e.getFirstGalleryUrl();
                if (StringUtils.isNotEmpty(url)) {
                    return url;
                }
            }

            return null;
        }

        /**
         * Picks one route in the background, via CFListUtils.any, from the valid routes for the
         * current language that have a gallery image, then builds its card on the UI thread.
         * buildCollectionView returns null for a null route, and createOtherSuggestionsView then
         * leaves the card out.
         */
        static Task<View> makeCollectionView(final Activity activity) {
            return Task.callInBackground(new Callable<Route>() {
                @Override
                public
                @Nullable
                Route call() throws Exception {
                    return CFListUtils.any(ListUtils.select(RouteCore.getValidRoutesForLanguage(), new Predicate<Route>() {
                        @Override
                        public boolean evaluate(Route route) {
                            return route.getFirstGalleryUrl() != null;
                        }
                    }));
                }
            }).onSuccess(new Continuation<Route, View>() {
                @Override
                @Nullable
                public View then(Task<Route> task) throws Exception {
                    return buildCollectionView(activity, task.getResult());
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @NonNull
        static RelativeLayout buildCityView(final CFActivity c, final int tintColor, LocationsB2C city) {
            final int margin = ImageUtils.dp2px(20);
            RelativeLayout wrapper = new RelativeLayout(c);

            // City IMAGE
            ImageView imageView = new ImageView(c);
            Image.url(city.getImageURL()).placeOn(imageView, ImageView.ScaleType.CENTER_CROP);
            // The photo height is half the screen width, e.g. 540 px on a 1080 px wide screen. The
            // shade and the selector reuse this height.
            wrapper.addView(imageView, MATCH_PARENT, c.getResources().getDisplayMetrics().widthPixels / 2);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, imageView.getLayoutParams().height);
            wrapper.addView(Utils.shadeView(c, 150, 0, 0), params);

            // City TOP LEFT name
            TextView cityName = Utils.textViewBuilder(c)
                    .text(city.getName())
                    .textColor(tintColor)
                    .typeFace(EntityThemeImpl.TYPEFACE_BOLD)
                    .build();

            cityName.setCompoundDrawablePadding(ImageUtils.dp2px(5));
            Image.icon(R.drawable.ic_local_larger)
                    .tint(tintColor)
                    .square(ImageUtils.dp2px(13))
                    .placeOn(cityName, Image.PlacementCompound.LEFT);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params1.leftMargin = margin;
            params1.topMargin = margin;
            wrapper.addView(cityName, params1);

            // City clock
            final TextView time = Utils.textViewBuilder(c)
                    .typeFace(EntityThemeImpl.TYPEFACE_BOLD)
                    .build();
            // The id lets the weather label be placed LEFT_OF the clock and aligned to its
            // baseline.
            time.setId(R.id.time);

            TimeUtils.setupClock(c, time, tintColor);
            params1 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params1.rightMargin = margin;
            params1.topMargin = margin;
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            wrapper.addView(time, params1);

            // City WEATHER
            TextView weather = Utils.textViewBuilder(c)
                    .typeFace(EntityThemeImpl.TYPEFACE_BOLD)
                    .build();
            // The weather is filled in only when an entity exists and allows it. Otherwise the
            // label stays empty but keeps its place left of the clock.
            if(Entity.getEntity() != null && Entity.getEntity().canShowMeteo()) {
                Utils.getMeteo(weather, tintColor);
            }
            params1 = new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
            params1.addRule(RelativeLayout.LEFT_OF, R.id.time);
            params1.addRule(RelativeLayout.ALIGN_BASELINE, R.id.time);
            params1.rightMargin = margin;
            wrapper.addView(weather, params1);

            // BUTTON
            wrapper.addView(makeSelector(c, Router.getCityIntent(c)), MATCH_PARENT, imageView.getLayoutParams().height);

            return wrapper;
        }

        @Nullable
        private static RoundedCornerLayout buildCollectionView(Activity c, @Nullable Route route) {
            RoundedCornerLayout routeWrapper = null;
            if (route != null) {
                routeWrapper = new RoundedCornerLayout(c);
                routeWrapper.setCornerRadius(ImageUtils.dp2px(6));
                ViewUtils.setPaddingLeftRight(routeWrapper, ImageUtils.dp2px(14));
                ImageView routeImage = new ImageView(c);
                Image.url(route.getFirstGalleryUrl()).placeOn(routeImage, ImageView.ScaleType.CENTER_CROP);
                routeWrapper.addView(routeImage, MATCH_PARENT, c.getResources().getDisplayMetrics().widthPixels / 3);

                TextView title = Utils.textViewBuilder(c)
                        .text(route.getName())
                        .textSizeSp(16)
                        .textColor(Color.WHITE)
                        .typeFace(EntityThemeImpl.TYPEFACE_BOLD)
                        .gravity(Gravity.CENTER)
                        .background(Utils.shadeDrawable(75, 75, 100, 75, 75))
                        .build();

                routeWrapper.addView(title, MATCH_PARENT, MATCH_PARENT);
                Intent intent = Router.getCollectionDetailIntent(c, route);

                routeWrapper.addView(makeSelector(c, intent), MATCH_PARENT, MATCH_PARENT);
            }
            return routeWrapper;
        }

        /**
         * Transparent touch layer with a pressed-state background that starts the given intent.
         * Both card builders add it last, so it lies above their other children.
         */
        private static View makeSelector(final Activity c, final Intent intent) {
            View selector = new View(c);
            selector.setBackgroundResource(R.drawable.selector_view_back);
            selector.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    c.startActivity(intent);
                }
            });
            return selector;
        }
    }

    /**
     * Loads the experience rows for an hour and shows them on the UI thread. On success,
     * updateAdapter hides the loading overlay. If the load or updateAdapter fails, the error is
     * logged and the overlay hidden here. Every reload path (first load, tab tap, location change)
     * goes through this method.
     */
    private void initExperiencesAndRefreshAdapter(final int hour) {
        ExperienceUtils.getExperienceRows(hour)
                .onSuccess(new Continuation<ArrayList<MainExpCustomAdapter.AdapterRow>, Void>() {
                    @Override
                    public Void then(Task<ArrayList<MainExpCustomAdapter.AdapterRow>> task) throws Exception {
                        updateAdapter(task.getResult());
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        if (task.isFaulted()) {
                            Log.w(TAG, task.getError());
                            hideLoadingView();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Re-arms the animation from position 0, so every row fades in again after each reload. The
     * change is announced through the wrapper adapter that the grid holds. The footer, created
     * invisible while the grid was empty, is shown now.
     */
    private void updateAdapter(Collection<MainExpCustomAdapter.AdapterRow> result) {
        hideLoadingView();
        Log.d(TAG, "Updates the adapter with exp size: " + result.size());
        alphaInAnimationAdapter.setShouldAnimate(true);
        alphaInAnimationAdapter.setShouldAnimateFromPosition(0);
        mExpAdapter.setExperiences(result);
        alphaInAnimationAdapter.notifyDataSetChanged();
        if (otherSuggestionsView != null) otherSuggestionsView.setVisibility(View.VISIBLE);
    }

    private void changeExperiences(int hour) {
        initExperiencesAndRefreshAdapter(hour);
    }

    @SuppressLint("SetTextI18n")
    private void initClariceWelcomeView() {
        pt.beware.wdaa.concierge.Utils.Utils.showWelcomeMessage(findViewById(R.id.clariceContainer));
    }

    /**
     * Selects tab 0 ("Now") at start, matching the first load for the current hour in onCreate.
     * After setup, the first tab's text is coloured by hand, reached as the first child of the
     * first child of tabs, since the click listener has not run yet.
     */
    private void initTabs() {
        tabs.setBackgroundColor(Color.WHITE);
        tabs.setDistributeEvenly(false);
        tabs.setTabClickListener(tabsClickListenerBottom);

        currentTabs = makeIntervalTabs(timeIntervals, ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY));

        tabs.setTabs(currentTabs);
        tabs.setSelectedIndicatorColors(Configuration.getMainColor());
        tabs.setTabSelected(0);

        tabs.setup();

        TextView textMagic = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
        textMagic.setTextColor(Configuration.getMainColor());
        Log.d(TAG, "Tabs init done");
    }

    /**
     * Orders the tabs to start with the interval that holds currentHour, replaced by a "Now" copy,
     * followed by the later intervals and wrapping around. The result always has as many tabs as
     * timeIntervals. Each interval runs from its start to the next one's start, and the last takes
     * every hour from its start on.
     */
    protected static ArrayList<Interval> makeIntervalTabs(List<Interval> timeIntervals, int currentHour) {
        // Hours 0-4 are moved past midnight, e.g. 3 becomes 27, so early morning counts as the
        // last interval.
        if (currentHour >= 0 && currentHour <= 4) currentHour = currentHour + 24;

        int nowPos = 0;
        Interval now = null;
        int intervalCount = timeIntervals.size();

        // Any hour from 24 on maps straight to the last slot, with start and reference hour 23.
        if (currentHour >= 24) {
            nowPos = intervalCount - 1;
            now = new Interval(23, 23, "Now");
        } else for (int i = 0; i < intervalCount; i++) {
            Interval interval = timeIntervals.get(i);
            if(i == intervalCount -1) {
                now = new Interval(interval.getStartHour(), interval.getReferenceHour(), "Now");
                nowPos = i;
            } else {
                int nextHour = timeIntervals.get(i + 1).getStartHour();
                if (interval.getStartHour() <= currentHour && nextHour > currentHour) {
                    now = new Interval(interval.getStartHour(), interval.getReferenceHour(), "Now");
                    nowPos = i;
                    break;
                }
            }
        }

        Log.d("TIME_INTERVAL", "NOW is :" + now + " pos: " + nowPos);

        final ArrayList<Interval> currentTabs = new ArrayList<>();
        // Takes the intervalCount - 1 intervals after nowPos, wrapping to 0. For nowPos 1 these
        // are Afternoon, Evening, Night and Morning; "Now" is then put in front, giving five tabs.
        for(int i = nowPos + 1, j = 0 ; j < intervalCount -1 ; j++,i++) {
            if (i >= intervalCount) i = 0;
            currentTabs.add(timeIntervals.get(i));
        }
        currentTabs.add(0, now);

        Log.d("TIME_INTERVAL", "Tabs are :" + currentTabs);
        return currentTabs;
    }

    /**
     * Syncs place and collection routes for the new location, then clears allRoutesExp and reloads
     * experiences for the current hour. The last step runs on the UI thread whatever the outcome:
     * it removes the dummy view added on selection, and on failure hides the loading overlay that
     * the selection showed.
     */
    private void updateExperiencesForNewLocation(Location location) {
        RouteInteractor ri = BaseApp.interactorsFactory.getRouteInteractor();
        ri.syncRoutes(CFListUtils.list(Route.AppSectionCode.PLACES, Route.AppSectionCode.COLLECTIONS_PLACES), location, true)
                .onSuccess(new Continuation<Void, Void>() {
                    @Override
                    public Void then(Task<Void> task) throws Exception {
                        Log.d(TAG, "Routes synced update experiences");
                        ExperienceUtils.allRoutesExp = null;
                        initExperiencesAndRefreshAdapter(ExperienceUtils.nowCal.get(Calendar.HOUR_OF_DAY));
                        return null;
                    }
                }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                changeLocationView.removeDummyView();
                if (task.isFaulted()) {
                    Log.w(TAG, task.getError());
                    hideLoadingView();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Change location things
     */
    private void initLocationChangeBtn() {
        // Wires the "suggestions near" location picker and the city switcher. The picker's state
        // is restored from Registry before its items are handed to the view.
        final List<ChangeLocationView.MenuItem<MySightLocationManager.LOCATION>> items = ChangeLocationView.buildDefaultLocations(getResources());

        ImageUtils.tint(changeLocationView, Configuration.getMainColor());
        changeLocationView.setItemSelectedListener(new ChangeLocationView.MenuAdapter.OnItemSelected() {
            @Override
            public void onItemSelected(int pos) {
                // A pick closes the menu, stores the choice through saveSelectedLocation, updates
                // the icon and name, and then reloads for the new location.
                changeLocationView.close();
                final ChangeLocationView.MenuItem<MySightLocationManager.LOCATION> menuItem = items.get(pos);
                ChangeLocationView.saveSelectedLocation(pos, menuItem);
                changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(menuItem.getType()));
                locationName.setText(menuItem.getName());

                // The loading view shown here is hidden again by updateAdapter when the new
                // experiences arrive, or when the sync or the load fails.
                changeLocationView.addDummyView();
                showLoadingView();
                // The location comes from LocationManager after the choice is saved, not from the
                // menu item itself.
                Location location = LocationManager.getManager().getCurrentSelectedLocation();
                updateExperiencesForNewLocation(location);
            }
        });
        setChangeLocationInitialState(items);
        changeLocationView.setRoot(mainContainer);
        changeLocationView.setItems(items);

        ((View) locationName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLocationView.performClick();
            }
        });

        // A local lookup that shadows the city field; a missing city just leaves the name unset.
        LocationsB2C city = LocationsB2C.getByID(Registry.getLocationId());
        if (city != null) cityName.setText(city.getName());

        ((View) cityName.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the city's container hands the city change to the
                // ChangeLocationInteractor for this activity.
                BaseApp.interactorsFactory.getChangeLocationInteractor().changeLocation(HomeActivity.this, true);
            }
        });

        int color = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);
        locationLabel.setTextColor(color);
        locationName.setTextColor(color);
        cityLabel.setTextColor(color);
        cityName.setTextColor(color);

        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_BOLD, locationName, cityName);
        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_MEDIUM, locationLabel, cityLabel);

        locationLabel.setText(Localization.tf("Label_wdaa_suggestions_near"));
        cityLabel.setText(Localization.tf("Label_wdaa_change_city"));
    }

    /**
     * Restores the picker from Registry. A non-current type with a stored position inside items
     * shows that item and returns. A position out of range, e.g. 3 with three items, resets
     * Registry to position 0 and CURRENT. That case and the CURRENT case both show "your location"
     * with the current-location icon.
     */
    private void setChangeLocationInitialState(List<ChangeLocationView.MenuItem<MySightLocationManager.LOCATION>> items) {
        MySightLocationManager.LOCATION locationType = Registry.getCurrentSelectedLocation();
        if (locationType != MySightLocationManager.LOCATION.CURRENT) {
            int pos = Registry.getSelectedLocationMenuPos();
            if (pos >= 0 && pos < items.size()) {
                ChangeLocationView.MenuItem<MySightLocationManager.LOCATION> item = items.get(pos);
                locationName.setText(item.getName());
                changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(item.getType()));
                return;
            } else {
                //Default location option
                Registry.get().setLocationMenuPos(0).setCurrentSelectedLocation(MySightLocationManager.LOCATION.CURRENT);
            }
        }
        locationName.setText(Localization.tf("Label_wdaa_your_location"));
        changeLocationView.setImageResource(ChangeLocationView.getIconForLocationType(MySightLocationManager.LOCATION.CURRENT));
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open location menu; only a second press leaves the screen.
        if(changeLocationView.isMenuOpen()) changeLocationView.close();
        else super.onBackPressed();
    }


    /**
     * Initialised at construction, before onCreate passes it to the grid. It slides the tab row up
     * with the grid by clamping -scrollY to [-flexibleRange, 0]. With a range of 400, scrollY 150
     * gives -150 and scrollY 900 gives -400, where the row stops.
     */
    private ObservableScrollViewCallbacks mCallbacks = new SimpleObservableScrollViewCallbacks() {
        @Override
        public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
            ViewHelper.setTranslationY(tabRow, ScrollUtils.getFloat(-scrollY, -flexibleRange, 0));
        }
    };

    /**
     * Tab model. startHour places the current hour in makeIntervalTabs, refHour is the hour whose
     * experiences the tab loads (Morning starts at 5 but loads 9), and name is the tab's label.
     */
    public static class Interval implements HorizontalTabView.TabItem {
        private int startHour;
        private int refHour;
        private String name;

        public Interval(int startHour, int hour, String name) {
            this.startHour = startHour;
            this.refHour = hour;
            this.name = name;
        }

        public int getReferenceHour() {
            return refHour;
        }

        public int getStartHour() {
            return startHour;
        }

        @Override
        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            // Used in the TIME_INTERVAL log lines of makeIntervalTabs.
            return "Interval{" +
                    "name='" + name + '\'' +
                    ", refHour=" + refHour +
                    ", startHour=" + startHour +
                    '}';
        }
    }

}
