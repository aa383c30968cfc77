/*
 * Shows one content entry as a single scrolling list. Views inflated from the layout are detached
 * and re-added as list headers and footers, and callers add more content through the public add
 * and create methods. Scrolling drives the nav bar fade and the header image parallax. Once the
 * map fragment is ready and the header is measured, a MapAnimationHelper takes over the map's
 * inline and fullscreen states. Audio buttons follow the shared AudioPlayer through EventBus
 * events while they are attached to a window.
 */
package pt.beware.wdaa.content;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.AudioPlayer;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.CodeUtils.RunnableWithView;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.Image.PlacementCompound;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.utils.ViewUtils;
import com.renleren.common.widgets.GalleryPlus;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.MySightMapFragment.MapMode;
import pt.beware.wdaa.common.SimpleAnimatorListener;
import pt.beware.wdaa.customViews.GUObservableListView;
import pt.beware.wdaa.util.Utils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.renleren.common.utils.CodeUtils.runOnceOnLayoutChange;
import static com.renleren.common.utils.CodeUtils.toast;
import static com.renleren.common.utils.ImageUtils.dp2px;
import static com.renleren.common.utils.ViewUtils.remove;
import static com.renleren.common.utils.ViewUtils.setAlpha;
import static com.renleren.common.utils.ViewUtils.setAlphaVisibility;
import static com.renleren.common.utils.ViewUtils.setPaddingBottom;
import static com.github.ksoichiro.android.observablescrollview.ScrollUtils.getFloat;
import static com.nineoldandroids.animation.ValueAnimator.ofFloat;
import static pt.beware.RouteCore.Utils.getFullPath;
import static pt.beware.common.Localization.tf;
import static pt.beware.wdaa.common.Colorizer.ColorTypes.MAIN_TEXT;

public class ContentDetailFragment extends Fragment implements ObservableScrollViewCallbacks {

    public static final int LAYOUT = R.layout.place_detail_v2;
    /**
     * Map height as a fraction of display width, so a 1080 px wide display gives a 480 px tall map
     * row.
     */
    public static final double MAP_ASPECT_RATIO = 0.4444444444444444;
    @BindView(R.id.header) PlaceHeaderView placeHeaderView;
    @BindView(R.id.mapview) FrameLayout mapView;
    @BindView(R.id.navbar) NavBar navbar;
    @BindView(R.id.scrollview) GUObservableListView scrollView;
    @BindView(R.id.description) TextView descriptionView;
    @BindView(R.id.book) Button bookBtn;
    /**
     * Scroll distance at which the header is fully covered by the nav bar. It stays 0 until the
     * header is measured, and onScrollChanged treats 0 as no progress.
     */
    int maxScroll;
    MySightMapFragment mapFragment;
    /**
     * Completed at the end of onViewCreated, so tasks continued from getInitTask run only after
     * the views are bound and laid out.
     */
    TaskCompletionSource<Void> initTask = new TaskCompletionSource<>();
    private View view;
    private MapAnimationHelper mapAnimationHelper;
    /**
     * Last scroll ratio applied; -1 lies outside the clamped 0..1 range, so the first
     * onScrollChanged call always applies the visuals.
     */
    float lastRatio = -1.0f;

    /**
     * Translucent shade shown while the header is still visible; its alpha is rewritten on each
     * scroll ratio change.
     */
    private Drawable navBarBackgroundColor0 = Utils.shadeDrawable(50, 0);
    private Drawable navBarBackgroundColor1 = new ColorDrawable(BaseApp.theme().getNavBarBackgroundColor());
    private ImageButton navbarOuterRightButton;

    @SuppressWarnings("unused")
    public Task<Void> getInitTask() {
        return initTask.getTask();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.place_detail_v2, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        this.view = view;
        initUI();
        // Completing the task after initUI lets waiting callers use getDescriptionView, setTitle
        // and the other methods that touch bound views.
        initTask.setResult(null);
    }

    private void initUI() {
        // Binding must come first because setupNavBar and layoutUI read the bound fields.
        ButterKnife.bind(this, view);
        setupNavBar();
        layoutUI();
        scrollView.setScrollViewCallbacks(this);
    }

    private void setupNavBar() {
        navbar.noButtons();
        navbar.setDefaultColors();
        navbar.setDefaultBackButton();
        navbar.setSpaceOnRight();
    }

    void layoutUI() {

        int displayWidthPixels = getResources().getDisplayMetrics().widthPixels;

        // Setup Map
        mapFragment = (MySightMapFragment) getChildFragmentManager().findFragmentById(R.id.mapview);
        // Waits for the map fragment, then for the next layout of the header, because maxScroll
        // needs measured heights. For example, a 600 px header under a 150 px nav bar gives 450.
        // The helper is created only after that, with the final value.
        mapFragment.afterInit()
                   .onSuccess(new Continuation<Void, Void>() {
                       @Override public Void then(Task<Void> task) throws Exception {
                           runOnceOnLayoutChange(placeHeaderView, new RunnableWithView<PlaceHeaderView>() {
                               @Override public void run(PlaceHeaderView view) {
                                   maxScroll = placeHeaderView.getMeasuredHeight() - navbar.getMeasuredHeight();
                                   setupMap(mapFragment);
                               }
                           });
                           return null;
                       }
                   });

        // The bound views are taken out of their inflated parents so they can become rows of the
        // list. Only the header is re-added here; the description and the map are added later by
        // addDescription and setMapOptions.
        remove(placeHeaderView);
        remove(descriptionView);
        remove(mapView);
        remove(bookBtn);

        scrollView.setDivider(null);

        // List rows take the list's own layout params type, so each moved view gets one before it
        // is added to the list.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        placeHeaderView.setLayoutParams(params);
        descriptionView.setLayoutParams(params);
        bookBtn.setLayoutParams(params);
        mapView.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, (int) (displayWidthPixels * MAP_ASPECT_RATIO)));

        scrollView.addHeaderView(placeHeaderView);
        // Applies the initial scroll visuals. maxScroll is still 0 here, so the ratio is 0 and the
        // nav bar shows the shade background with the title hidden.
        onScrollChanged(0, true, false);
        navbar.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= 19) scrollView.setAdapter(null);
    }

    /**
     * Adds a row above any adapter items; it is used for the description and the audio button.
     */
    public void addHeaderView(final View v) {
        scrollView.addHeaderView(v);
    }

    /**
     * Each footer is preceded by its own 2 dp spacer row, so footers never touch one another.
     */
    public void addFooterView(final View v) {
        scrollView.addFooterView(makeWhiteDivider());
        scrollView.addFooterView(v);
    }

    /**
     * Spacer with no background, sized for use as a list row.
     */
    private View makeWhiteDivider() {
        View view = new View(getContext());
        view.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, ImageUtils.dp2px(2)));
        return view;
    }

    public TextView getDescriptionView() {
        return descriptionView;
    }

    // Map

    public void setupMap(MySightMapFragment mapFragment) {
        // Called from the layout callback in layoutUI once maxScroll is known. The helper copies
        // maxScroll, so later changes to the field do not reach it.
        mapAnimationHelper = new MapAnimationHelper(this, mapFragment, navbar, scrollView, maxScroll);
    }

    MapAnimationHelper getMapAnimationHelper() {
        return mapAnimationHelper;
    }

    /**
     * Footer button that hands the URL to UrlUtils when tapped. Like the other footer buttons, it
     * is added to the list by the caller.
     */
    public static TextView createSiteButton(final Context context, final String url) {
        final TextView view = makeFooterButton(context, Image.icon(R.drawable.icon_url));
        view.setText(tf("Label_wdaa_view_website", "OPEN WEBSITE"));
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                UrlUtils.tryStartIntentForUrl(context, url);
            }
        });
        return view;
    }

    /**
     * The title is set in both places because the nav bar title fades in as the header title
     * scrolls away.
     */
    public void setTitle(CharSequence title) {
        navbar.setTitle(title);
        placeHeaderView.setTitle(title);
    }

    /**
     * The button is made visible but fully transparent; onScrollChanged then fades it in together
     * with the nav bar title.
     */
    public ImageButton setupNavBarRightButton() {
        navbarOuterRightButton = navbar.getOuterRightButton();
        navbarOuterRightButton.setVisibility(View.VISIBLE);
        navbarOuterRightButton.setAlpha(0f);
        return navbarOuterRightButton;
    }

    @Override public void onScrollChanged(final int scrollY, final boolean firstScroll, final boolean dragging) {
        // Forwards each scroll event to a hosting activity that also listens, then updates this
        // fragment's own visuals.
        if (getActivity() instanceof ObservableScrollViewCallbacks) {
            ((ObservableScrollViewCallbacks) getActivity()).onScrollChanged(scrollY, firstScroll, dragging);
        }

        // nav bar color
        final float f = getFloat(maxScroll > 0 ? (float) scrollY / maxScroll : 0, 0, 1);
        // The ratio f is scrollY / maxScroll clamped to 0..1. f2 = 10f - 9 clamped, so the nav bar
        // changes only over the last tenth of the range. For example, f = 0.95 gives f2 = 0.5,
        // which sets the shade's alpha to 127.
        if (lastRatio != f) {
            float f2 = getFloat((2 * 5) * f - (2 * 5 - 1), 0, 1);
            BaseApp.theme()
                   .changeForegroundNavBarColors(navbar, f2);
            navBarBackgroundColor0.setAlpha((int) ((1 - f2) * 255));
            // The solid theme background is used only when the header is fully scrolled away (f ==
            // 1); before that the shade fades out as f2 rises.
            navbar.setBackground(f == 1 ? navBarBackgroundColor1 : navBarBackgroundColor0);

            setAlpha(f2, navbar.getTitleView(), navbarOuterRightButton);

            // Scale the image per the scroll position
            float imageF = getFloat(3.3333333f * f - 2.333f, 0, 1);
            // imageF = 3.333f - 2.333 clamped, which starts at f = 0.7 and reaches 1 at f = 1; for
            // example, f = 0.85 gives about 0.5.
            placeHeaderView.setScrollStateRatio(imageF);
            GalleryPlus galleryView = placeHeaderView.getGalleryView();
            // The gallery moves down by half the scroll distance (integer division), so it scrolls
            // at half the list's speed. It is hidden once f passes 0.8, before the header is fully
            // covered.
            ViewHelper.setTranslationY(galleryView, scrollY / 2);
            galleryView.setVisibility(f > 0.8 ? View.INVISIBLE : View.VISIBLE);

            // Remembering f skips repeated work when scroll events keep the same clamped ratio, as
            // happens at either end of the range.
            lastRatio = f;
        }
    }

    @Override public void onDownMotionEvent() {}

    @Override public void onUpOrCancelMotionEvent(final ScrollState scrollState) {}

    void setAdapter(@Nullable final ListAdapter adapter) {
        // Adapter items appear between the header views and the footer views.
        scrollView.setAdapter(adapter);
    }

    public void setOnItemClickListener(@Nullable final AdapterView.OnItemClickListener listener) {
        scrollView.setOnItemClickListener(listener);
    }

    public PlaceHeaderView getPlaceHeaderView() {
        return placeHeaderView;
    }

    public void setupGallery(List<String> urlList) {
        // The activity is passed along, as the gallery's zoom view needs it.
        placeHeaderView.getGalleryView()
                       .setupWithZoomForUrls(urlList, getActivity());
    }

    public void setMapOptions(@Nullable final BaseRouteCoreGoogleMapBridge.RCMapOptions options) {
        // A null value drops the map row. A non-null value adds the map as a footer only when it
        // has no parent, so repeated calls do not add it twice, and then passes the options on.
        if (options == null) {
            remove(mapView);
        } else {
            if (mapView.getParent() == null) {
                scrollView.addFooterView(mapView);
            }
            mapFragment.setRCMapOptions(options);
        }
    }

    public Button getBookBtn() {
        return bookBtn;
    }

    /**
     * Returns true when the back press was used to shrink a fullscreen map, so the caller should
     * not also navigate back.
     */
    public boolean handleOnBackPressed() {
        if (mapAnimationHelper != null && mapAnimationHelper.isMapFullscreen) {
            mapAnimationHelper.makeMapRegular();
            return true;
        }
        return false;
    }

    /**
     * Moves the map between its inline row and a fullscreen view under the nav bar.
     * isMapFullscreen gates the overlay click, close button and back handling, and mapHeight
     * stores the inline height for the return animation.
     */
    public static class MapAnimationHelper {
        private final Fragment fragment;
        private MySightMapFragment mapFragment;
        private View mapRootView;
        private int maxScroll;
        private NavBar navbar;
        private GUObservableListView scrollView;
        private boolean isMapFullscreen;
        private int mapHeight;
        private MySightMapFragment overlayMapFragment;
        private View overlayMapView;

        public MapAnimationHelper(final Fragment fragment, final MySightMapFragment mapFragment, final NavBar navbar, final GUObservableListView scrollView, final int maxScroll) {
            this.fragment = fragment;
            this.mapFragment = mapFragment;
            this.mapRootView = mapFragment.getRootView();
            this.maxScroll = maxScroll;
            this.navbar = navbar;
            this.scrollView = scrollView;

            // The my-location button stays off while the map is inline; animateMapToFullscreen
            // turns it on and animateMapToRegular turns it off again.
            mapFragment.getMapTask().onSuccess(new Continuation<GoogleMap, Void>() {
                @Override public Void then(Task<GoogleMap> task) throws Exception {
                    task.getResult()
                        .getUiSettings()
                        .setMyLocationButtonEnabled(false);
                    return null;
                }
            });

            mapFragment.setOnOverlayClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    if (!isMapFullscreen) makeMapFullscreen();
                }
            });

            // The mode button starts hidden and fades in with the fullscreen animation.
            setAlphaVisibility(0f, mapFragment.getModeButton());
        }

        private void updatePaddingNow() {
            // Sets extra bottom padding so the list has room to scroll to maxScroll. For example,
            // a 1800 px list at scrollY 0, maxScroll 450 and a map bottom at 1900 gives 450 + 1800
            // - 1900 = 350 px; negative results become 0.
            int scrollViewHeight = scrollView.getHeight() - scrollView.getCurrentScrollY();
            int mapY = ViewUtils.getVerticalPositionOfViewInActivity(fragment.getActivity(), mapRootView);
            int mapBottom = mapY + mapRootView.getHeight();
            int v2 = maxScroll + scrollViewHeight - mapBottom;
            setPaddingBottom(scrollView, Math.max(0, v2));
            Log.i("Set Scroll View Padding to " + scrollView.getPaddingBottom());
        }

        public void makeMapFullscreen() {
            // The flag is set first so that the overlay and close click guards already see the
            // fullscreen state.
            isMapFullscreen = true;

            updatePaddingNow();

            // The animation is posted rather than run here, so the padding change from
            // updatePaddingNow can lay out before the map's position and size are read.
            new Handler().post(new Runnable() {
                @Override public void run() {
                    animateMapToFullscreen();
                }
            });

            // Scrolling and the overlay click are disabled while fullscreen; makeMapRegular
            // restores both.
            scrollView.setScrollingEnabled(false);
            mapFragment.setOnOverlayClickListener(null);
            mapFragment.setupDirectionsButton();

            navbar.setDefaultCloseButton(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    if (isMapFullscreen) makeMapRegular();
                }
            });
        }

        public void makeMapRegular() {
            isMapFullscreen = false;

            animateMapToRegular();

            navbar.setDefaultBackButton();

            scrollView.setScrollingEnabled(true);
            // The overlay listener is reinstalled because makeMapFullscreen cleared it.
            mapFragment.setOnOverlayClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    if (!isMapFullscreen) makeMapFullscreen();
                }
            });
        }

        /**
         * When the host is an EntityDetailActivity, the activity's overlay map is placed exactly
         * over the inline map and animated instead. Otherwise the inline map view itself is
         * animated from its current Y.
         */
        public void animateMapToFullscreen() {
            View v;
            FragmentActivity activity = fragment.getActivity();
            int y;

            if (activity instanceof EntityDetailActivity) {
                EntityDetailActivity entityDetailActivity = (EntityDetailActivity) activity;
                overlayMapFragment = entityDetailActivity.overlayMapFragment;
                overlayMapView = overlayMapFragment.getRootView();
                v = overlayMapView;
                y = ViewUtils.getVerticalPositionOfViewInActivity(fragment.getActivity(), mapRootView);

                // Make overlay map show the same as the map
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mapRootView.getWidth(), mapRootView.getHeight());
                params.topMargin = y;
                v.setLayoutParams(params);
                v.setVisibility(View.VISIBLE);

            } else {
                v = mapFragment.getRootView();
                y = (int) v.getY();
            }
            mapHeight = mapRootView.getHeight();
            int navbarHeight = navbar.getHeight();

            // Scrolls the list, over 1000 ms, until the header is fully covered, so the map ends
            // up directly under the nav bar; a list already past maxScroll is left as it is.
            if (scrollView.getCurrentScrollY() <= maxScroll) {
                int distance = maxScroll - scrollView.getCurrentScrollY();
                scrollView.smoothScrollBy(distance, 1000);
            }

            final Button directionsButton = mapFragment.getOrSetupDirectionsButton();
            final View modeButton = mapFragment.getModeButton();

            // Both buttons start invisible and fade in with the animation progress x.
            setAlphaVisibility(0f, directionsButton, modeButton);

            mapFragment.getMap()
                       .getUiSettings()
                       .setMyLocationButtonEnabled(true);

            // Linear interpolation of height and Y. For example, a 480 px map in an 1800 px list
            // under a 150 px nav bar grows by m1 = 1170 px, reaching 1065 px at x = 0.5. A start Y
            // of 900 moves by m2 = -750, reaching 525 at x = 0.5.
            final int start1 = mapRootView.getHeight();
            final int m1 = scrollView.getHeight() - navbarHeight - start1;
            final int start2 = y;
            final int m2 = navbarHeight - start2;

            final View view = v;

            final int c1 = start1;
            final int c2 = start2;
            ValueAnimator va = ofFloat(0f, 1f).setDuration(500);
            va.setInterpolator(new ViscousFluidInterpolator());
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override public void onAnimationUpdate(final ValueAnimator animation) {
                    Float x = (Float) animation.getAnimatedValue();
                    view.getLayoutParams().height = (int) (m1 * x + c1);
                    view.setY(m2 * x + c2);
                    view.requestLayout();
                    setAlphaVisibility(x, directionsButton, modeButton);
                }
            });
            va.start();

            // Maps with more than one point switch to showing all points 250 ms into the 500 ms
            // animation.
            if (!mapFragment.isSinglePoint()) {
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        mapFragment.setMode(MapMode.ALL);
                    }
                }, 250);
            }
        }

        /**
         * Reverses the fullscreen animation from the view's current height and translation back to
         * the stored mapHeight and zero translation. Over the same progress, the buttons fade out
         * and the list's bottom padding shrinks to 0.
         */
        private void animateMapToRegular() {
            int paddingBottom = scrollView.getPaddingBottom();
            View v;
            if (overlayMapView != null) {
                v = overlayMapView;
            } else {
                v = mapFragment.getRootView();
            }
            int c1 = v.getHeight();
            int m1 = mapHeight - c1;
            int c2 = (int) v.getTranslationY();
            int m2 = 0 - c2;

            final Button directionsButton = mapFragment.getDirectionsButton();
            final View modeButton = mapFragment.getModeButton();

            mapFragment.getMap()
                       .getUiSettings()
                       .setMyLocationButtonEnabled(false);

            ValueAnimator va = ofFloat(0f, 1f).setDuration(500);

            final View view = v;
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(final ValueAnimator animation) {
                    Float x = (Float) animation.getAnimatedValue();
                    view.getLayoutParams().height = (int) (m1 * x + c1);
                    view.setTranslationY(m2 * x + c2);
                    view.requestLayout();
                    setAlphaVisibility(1 - x, directionsButton, modeButton);
                    setPaddingBottom(scrollView, (int) ((1 - x) * paddingBottom));
                }
            });

            // When the overlay map was used, its final camera is copied to the inline map before
            // the overlay is hidden, so the inline map keeps the position the user moved to.
            // Without the overlay, the mode is picked from whether the map has a single point.
            if (overlayMapView != null) {
                va.addListener(new SimpleAnimatorListener() {
                    @Override public void onAnimationEnd(final Animator animation) {
                        CameraPosition cameraPosition = overlayMapFragment.getMap()
                                                                          .getCameraPosition();
                        mapFragment.getMap()
                                   .moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                        mapFragment.setMode(MapMode.POINT, true);
                        overlayMapFragment.setMode(MapMode.POINT, false);
                        overlayMapView.setVisibility(View.INVISIBLE);
                    }
                });
            } else {
                va.addListener(new SimpleAnimatorListener() {
                    @Override public void onAnimationEnd(final Animator animation) {
                        if (mapFragment.isSinglePoint()) {
                            mapFragment.setMode(MapMode.POINT);
                        } else {
                            mapFragment.setMode(MapMode.ALL);
                        }
                    }
                });
            }
            va.start();
        }

        /**
         * Interpolator that rises quickly and then settles slowly into 1. The branches of
         * viscousFluid meet at x = 1 (input 0.125), where both give 1/e, so about 37 percent of
         * the motion happens in the first eighth of the time.
         */
        static class ViscousFluidInterpolator implements Interpolator {
            private static final float VISCOUS_FLUID_SCALE = 8.0f;

            private final float VISCOUS_FLUID_NORMALIZE;
            private final float VISCOUS_FLUID_OFFSET;

            public ViscousFluidInterpolator() {
                // viscousFluid(1) is about 0.9994, so NORMALIZE scales the output up until input 1
                // maps to 1. The offset then absorbs float rounding in that product. viscousFluid
                // does not read either field, so calling it here before they are set is fine.
                VISCOUS_FLUID_NORMALIZE = 1.0f / viscousFluid(1.0f);
                VISCOUS_FLUID_OFFSET = 1.0f - VISCOUS_FLUID_NORMALIZE * viscousFluid(1.0f);
            }

            private float viscousFluid(float x) {
                x *= VISCOUS_FLUID_SCALE;
                if (x < 1.0f) {
                    // Below x = 1 the value is x - 1 + e^-x, which starts at 0 with zero slope.
                    x -= (1.0f - (float) Math.exp(-x));
                } else {
                    float start = 0.36787944117f;   // 1/e == exp(-1)
                    // Above x = 1 the value approaches 1 along 1 - e^(1-x), rescaled to begin at
                    // 1/e; x = 8 (input 1) gives about 0.9994.
                    x = 1.0f - (float) Math.exp(1.0f - x);
                    x = start + x * (1.0f - start);
                }
                return x;
            }

            @Override public float getInterpolation(float input) {
                final float interpolated = VISCOUS_FLUID_NORMALIZE * viscousFluid(input);
                // The offset is added only to positive values, so input 0 still maps exactly to 0.
                if (interpolated > 0) return interpolated + VISCOUS_FLUID_OFFSET;
                return interpolated;
            }
        }
    }

    /**
     * Builds a 1 dp grey line spanning 45 percent of the screen width, centered, followed by 25 dp
     * of empty space. For example, a 1080 px screen gives a 486 px line with 297 px insets on each
     * side. The bottom inset leaves only the top 1 dp of the view colored.
     */
    @NonNull
    static View createDivider(Context context) {
        Resources r = context.getResources();
        View divider = new View(context);
        int pad = r.getDisplayMetrics().widthPixels;
        int width = (int) (pad * 0.45f);
        pad = (pad - width) / 2;
        int vPad = dp2px(25);
        InsetDrawable drawable = new InsetDrawable(new ColorDrawable(0xFFCCCCCC), pad, 0, pad, vPad);
        divider.setBackground(drawable);
        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(MATCH_PARENT, dp2px(1) + vPad);
        divider.setLayoutParams(params);
        return divider;
    }

/// Footer Buttons

    public static TextView createARButton(Context context, final Point point) {

        // The icon is tinted with the main text color so it matches the button label.
        Image image = Image.icon(R.drawable.aug_reality) //
                           .tint(BaseApp.getColor(MAIN_TEXT));
        TextView v = makeFooterButton(context, image);
        v.setText(tf("Label_wdaa_augmented_reality"));
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                context.startActivity(Router.getArIntent(context, point));
            }
        });

        return v;
    }

    public static TextView createUberButton(final Context context, final Location location, final String name) {
        final TextView v = makeFooterButton(context, Image.icon(R.drawable.uber_badge_24));
        v.setText(tf("Label_wdaa_ride_with_uber"));
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                // The client id is read from the manifest meta-data on each tap, then passed to
                // UrlUtils to build the ride-request intent.
                String clientId = CodeUtils.getManifestMetadata(context, "com.ubercab.ApiKey");
                Intent intent = UrlUtils.Uber.requestRide(context, clientId, location, name);
                context.startActivity(intent);
            }
        });
        return v;
    }

    public static TextView createCityMapperButton(final Context context, final Location location, final String name) {
        final TextView v = makeFooterButton(context, Image.icon(R.drawable.citymapper));
        v.setText(tf("Label_wdaa_view_citymapper"));
        v.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(final View v) {
                context.startActivity(UrlUtils.CityMapper.directions(context, location, name));
            }
        });
        return v;
    }

    /**
     * Shared look for footer buttons: an all-caps bold 14 sp label, a pressed-state background, a
     * left icon capped at 24 dp, 24 dp side padding, and 12 dp of vertical padding and icon gap.
     */
    public static TextView makeFooterButton(final Context context, final Image image) {
        final TextView v = new TextView(context);
        v.setAllCaps(true);

        new MSDrawable().normalColor(context.getResources()
                                            .getColor(R.color.content_footer_buttons))
                        .pressedColor()
                        .asBackground(v);
        final int halfPadding = dp2px(12);
        final int padding = dp2px(24);

        image.maxWidth(dp2px(24))
             .maxHeight(dp2px(24))
             .placeOn(v, PlacementCompound.LEFT);

        v.setPadding(padding, halfPadding, padding, halfPadding);
        v.setCompoundDrawablePadding(halfPadding);
        v.setGravity(Gravity.CENTER_VERTICAL);

        v.setTextColor(BaseApp.getColor(MAIN_TEXT));
        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, v);

        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        return v;
    }

    /**
     * The description text, with links set up by the theme, is added as a header row below the
     * views already added.
     */
    public void addDescription(final String description) {
        BaseApp.theme()
               .setupBodyWithLinks(descriptionView, description);
        addHeaderView(descriptionView);
    }

    public void addPlayAudio(final String audioFile) {
        Button play = new Button(getActivity());
        int color = BaseApp.theme()
                           .colorOverWhite();
        play.setPadding(0, 0, 0, 0);
        play.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        play.setCompoundDrawablePadding(dp2px(10));
        play.setBackground(null);
        play.setTextColor(color);
        play.setText("[ Play Audio ]");

        // Both state icons take the current text color, so they match the label. The selected
        // state, set by AudioButton while its file plays, shows the stop icon.
        int tint = play.getCurrentTextColor();
        Drawable drawable = new MSDrawable(getResources()).normalRes(R.drawable.bt_start_audio, tint)
                                                          .selectedRes(R.drawable.bt_end_audio, tint)
                                                          .build();
        play.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        // The AudioButton object stays reachable through the listeners it installs on the button,
        // so the result does not need to be stored.
        new AudioButton(play, audioFile);

        // The button is wrapped in a FrameLayout because list row layout params carry no margins;
        // the wrapper's child params supply the 20 dp side margins and the 10 dp top margin.
        FrameLayout wrapper = new FrameLayout(getActivity());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.leftMargin = dp2px(20);
        layoutParams.topMargin = dp2px(10);
        layoutParams.rightMargin = dp2px(20);

        wrapper.addView(play, layoutParams);
        addHeaderView(wrapper);
    }

    /**
     * Keeps one button in step with the shared AudioPlayer. It listens for player events only
     * while attached to a window, and playback stops when the button is detached.
     */
    class AudioButton implements View.OnAttachStateChangeListener, View.OnClickListener {
        private Button button;
        private File audioFile;
        private String audioUrl;

        public AudioButton(final Button button, final String audioUrl) {
            this.button = button;
            // The local file is named after the last URL segment, so two URLs ending in the same
            // name share one cached file.
            this.audioFile = getFullPath(UrlUtils.getLastSegmentOfURL(audioUrl));
            this.audioUrl = audioUrl;
            {
                File currentFile = AudioPlayer.getCurrentFile();

                // Starts selected if the player is already playing this file, for example after
                // the list recreates the row.
                if (AudioPlayer.isPlaying() && CodeUtils.equals(currentFile, audioFile)) {
                    button.setSelected(true);
                }
            }

            // A button that is already attached will not get an attach callback for this listener,
            // so registration is done here directly; the check runs only on API 19 and up, where
            // isAttachedToWindow exists.
            if (Build.VERSION.SDK_INT >= 19 && button.isAttachedToWindow()) onViewAttachedToWindow(button);
            button.addOnAttachStateChangeListener(this);
            this.button.setOnClickListener(this);
        }

        @Override public void onViewAttachedToWindow(final View v) {
            EventBus.getDefault()
                    .register(this);
        }

        @Override public void onViewDetachedFromWindow(final View v) {
            EventBus.getDefault()
                    .unregister(this);
            AudioPlayer.stop();
        }

        @SuppressWarnings("unused")
        public void onEventMainThread(AudioPlayer.AudioPlayerNotification notification) {
            button.setSelected(CodeUtils.equals(notification.file, audioFile) && notification.status == AudioPlayer.AudioPlayerNotification.Status.PLAY);
        }

        @Override public void onClick(final View v) {
            // A file already on disk plays, pauses or resumes at once. Otherwise it is downloaded
            // first and played once the download succeeds, and a failed download shows its error
            // message as a toast.
            if (audioFile.exists()) {
                AudioPlayer.playOrPauseOrResumeFile(audioFile);
            } else {
                FileDownloader.downloadTask(new FileDownloader.Download(audioUrl, audioFile)) //
                              .continueWith(new Continuation<Void, Void>() {
                                  @Override public Void then(final Task<Void> task) throws Exception {
                                      if (task.isFaulted()) {
                                          toast(task.getError()
                                                    .getMessage());
                                      } else {
                                          AudioPlayer.playOrPauseOrResumeFile(audioFile);
                                      }
                                      return null;
                                  }
                              });
            }
        }
    }
}
