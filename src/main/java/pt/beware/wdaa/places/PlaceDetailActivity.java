/*
 * Shows the detail screen for one place. The intent is resolved to a Point on a background task,
 * and only after that point is set does the UI thread fill in the gallery, ratings, booking
 * button, distance, description, link and direction rows and the extra info rows. Views and
 * listeners that do not need the point are wired first in onCreate, so some listeners read a point
 * field that the fetch fills in later. Scrolling moves the gallery and bottom bar up with the
 * content while the point nav bar fades to its theme colour, and a bottom-bar button adds or
 * removes a map fragment.
 */
package pt.beware.wdaa.places;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UrlUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.zenbetra.augmented_reality.activity.SensorsActivity;
import com.nineoldandroids.view.ViewHelper;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.collections.AdditionalInfoAdapter;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.Constants;
import pt.beware.wdaa.content.Content;
import pt.beware.wdaa.content.PlaceIntentBuilder;
import pt.beware.wdaa.customViews.gallery.ClariceDetailGallery;
import pt.beware.wdaa.customViews.gallery.ClariceGallery;
import pt.beware.wdaa.entity.CollapsibleIconTitleImageDescription;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class PlaceDetailActivity extends CFActivity implements ObservableScrollViewCallbacks {

    private static final String TAG = CodeUtils.getTag(PlaceDetailActivity.class);
    private NavBar mNavBar;
    private ObservableScrollView mScrollView;
    /**
     * Scroll distance in pixels over which the gallery leaves the screen and the nav bar fades in:
     * gallery height minus the 50dp nav bar. When it is zero, onScrollChanged does nothing.
     */
    private int mFlexibleSpace;
    private ClariceGallery gallery;
    private TextView description;
    /**
     * Null until the continuation in fetchPoint assigns it.
     */
    private Point point;
    private Drawable mapOpen;
    private Drawable mapClosed;
    private ImageCache imageCache;
    private LinearLayout bottomBar;
    private ViewGroup ratingsContainer;
    private Button bookBtn;
    private View mapContainer;
    private MySightMapFragment mapFragment;
    /**
     * True while the map is hidden; the map button flips it on each press.
     */
    private boolean flagMap = true; //Close Map on Open
    /**
     * True only while the scroll view sits at the top, and gallery taps open the full-screen
     * gallery only then.
     */
    private boolean clickActive = true;
    private int colorOverImage;
    /**
     * Nav bar laid over the gallery; it holds the back button, the title and the favourite button,
     * and it is the bar recoloured on scroll.
     */
    private NavBar navBarb2cPoint;
    private TextView urlView;
    /**
     * Key for the favourite store, copied from the point in fetchPoint.
     */
    private Integer originalId;

    public PlaceDetailActivity() {
        colorOverImage = BaseApp.theme().colorOverImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        imageCache = ImageCache.getInstance();

        setContentView(R.layout.poi_newscreen2);

        mNavBar = (NavBar) findViewById(R.id.navbar);

        getWindow().setBackgroundDrawable(null);

        mapClosed = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_OPEN);
        mapOpen = ImageCache.getInstance().getIcon(ImageCache.Icon.MAP_CLOSE);

        // These assign gallery, navBarb2cPoint and bottomBar, which the scroll callbacks and the
        // map button use.
        configNavs();
        initBottomBar();

        mScrollView = (ObservableScrollView) findViewById(R.id.scrollview);
        mScrollView.setScrollViewCallbacks(this);

        int navbarHeight = ImageUtils.dp2px(50);
        // With a 250dp gallery at density 2 this gives 500 - 100 = 400 px.
        mFlexibleSpace = getResources().getDimensionPixelSize(R.dimen.gallery_height) - navbarHeight;

        ratingsContainer = (ViewGroup) findViewById(R.id.ratingsContainer);
        bookBtn = (Button) findViewById(R.id.bookBtn);
        description = (TextView) findViewById(R.id.description);
        urlView = (TextView) findViewById(R.id.url);

        ImageButton arBtn = (ImageButton) findViewById(R.id.ar_btn);
        // The AR button is hidden on devices that SensorsActivity reports as incompatible.
        if (SensorsActivity.isDeviceCompatible(this)) {
            arBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(Router.getArIntent(PlaceDetailActivity.this, point));
                }
            });
        } else {
            arBtn.setVisibility(View.GONE);
        }

        initMapContainer();

        // The fetch runs in the background and its result is used on the UI thread. A failure in
        // either the fetch or the view setup reaches continueWith.
        fetchPoint()
            .onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    StatisticConstants.Places.select(point);
                    setFav();
                    initView();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR)
            .continueWith(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    // A faulted task is logged under TAG and ends the activity.
                    if (TaskUtils.hasErrors(TAG, "Error initializing screen!", task)) {
                        finish();
                    }
                    return null;
                }
            });
        BaseApp.analyticsScreen("PLACE_DETAIL_SCREEN");
    }

    /**
     * NearByPoint instances get no favourite listener and no icon update. For other points the
     * button toggles the favourite state under originalId and records the change in the
     * statistics.
     */
    private void setFav() {
        if (!(point instanceof NearByPoint)) {
            navBarb2cPoint.setOuterRightButtonClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            // Throws when the point has no original id, since
                                                            // that id is the favourite key.
                                                            if(originalId == null){
                                                                throw new RuntimeException("Original Id is Null! "+point.toString());
                                                            }
                                                            boolean becomingFavorite = !FavoritesManager.isFavorite(originalId);
                                                            Log.v("favorite - " + becomingFavorite);
                                                            if (becomingFavorite) {
                                                                FavoritesManager.setFavorite(originalId);
                                                                StatisticConstants.Places.addFavorite(point);
                                                            } else {
                                                                FavoritesManager.setNotFavorite(originalId);
                                                                StatisticConstants.Places.removeFavorite(point);
                                                            }
                                                            // Passes the new state directly instead of reading
                                                            // it back from FavoritesManager.
                                                            updateFavoriteIcon(becomingFavorite);
                                                        }
                                                    }
            );
            updateFavoriteIcon();
        }
    }

    private void initView() {
        setupGallery();
        // Ratings are built only in B2C mode, and initRatings also hides the container when there
        // is nothing to show.
        if (Registry.isB2C()) initRatings();
        initBookingButton();
        initDistance();

        BaseApp.theme().setupBodyWithLinks(description, point.getDescription());

        String pointName = point.getName();
        navBarb2cPoint.setTitle(pointName);

        // The layout's own url view stays hidden. A footer-styled row from makeUrlView is appended
        // to the same parent instead, and only when the link yields display text; the direction
        // rows follow it.
        urlView.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) urlView.getParent();

        TextView child = makeUrlView(this, point.getLink());
        if (child != null) parent.addView(child, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        addDirectionViews(parent, point.getLocation(), pointName);
        addAdditionalInfoRows();
    }


    /**
     * Appends up to two rows, each only when its switch in Configuration is on. The location and
     * name go into the intents that are built on click.
     */
    public static void addDirectionViews(ViewGroup root, final RCLocation location, final String name) {
        if (Configuration.getConfiguration().isUberActive()) {
            root.addView(getUberButton(root.getContext(), location, name), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        if (Configuration.getConfiguration().isCityMapperActive()) {
            root.addView(getCityMapperButton(root.getContext(), location, name), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private static TextView getUberButton(final Context context, final RCLocation location, final String name) {
        TextView button = makeFooterButton(context, R.drawable.uber_badge_24);
        button.setText(Localization.tf("Label_wdaa_ride_with_uber"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The client id is read from the app manifest metadata at click time and passed
                // with the destination into the ride request intent.
                String clientId = CodeUtils.getManifestMetadata(context, "com.ubercab.ApiKey");
                Intent intent = UrlUtils.Uber.requestRide(context, clientId, location, name);
                context.startActivity(intent);
            }
        });

        return button;
    }

    private static TextView getCityMapperButton(final Context context, final RCLocation location, final String name) {
        TextView button = makeFooterButton(context, R.drawable.citymapper);
        button.setText(Localization.tf("Label_wdaa_view_citymapper"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens directions to the location through an intent built by UrlUtils.
                context.startActivity(UrlUtils.CityMapper.directions(context, location, name));
            }
        });

        return button;
    }

    /**
     * Builds the shared row style. The icon is scaled to fit 25dp and placed left of the text with
     * a 10dp gap, padding equals the activity horizontal margin on all four sides, and text
     * colour, typeface and size come from the theme.
     */
    public static TextView makeFooterButton(Context context, int icon) {
        TextView button = new TextView(context);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        int iconSize = ImageUtils.dp2px(25);
        Image.icon(icon).maxWidth(iconSize).maxHeight(iconSize).placeOn(button, Image.PlacementCompound.LEFT);

        button.setPadding(margin, margin, margin, margin);
        button.setCompoundDrawablePadding(ImageUtils.dp2px(10));
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
        TypeFaceManager.setTypeFace(EntityThemeImpl.TypeFaces.opensansregular, button);
        ResourceUtils.setTextSize(button, R.dimen.body_text_size);
        return button;
    }

    /**
     * Returns null when the simplified display text is blank, so callers must check before adding
     * the view. A click opens the trimmed link, which is null when blank, and records the open in
     * the statistics for the current point.
     */
    TextView makeUrlView(final PlaceDetailActivity context, final String link) {
        final String strippedLink = StringUtils.stripToNull(link);
        final String text = UrlUtils.simplifyUrlForDisplay(link);

        final TextView view;
        if (StringUtils.isNotBlank(text)) {
            view = makeFooterButton(context, R.drawable.icon_url);
            view.setText(text);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticConstants.Places.openLink(point);
                    UrlUtils.tryAll(context, strippedLink);
                }
            });
        } else {
            view = null;
        }
        return view;
    }

    /**
     * Variant that reuses the layout's urlView: it sizes the left compound drawable to 25dp, shows
     * the simplified link text and hides the view when there is none.
     */
    private void setUrlView() {
        final String link = StringUtils.stripToNull(point.getLink());
        final String text = UrlUtils.simplifyUrlForDisplay(link);
        if (StringUtils.isNotBlank(text)) {
            ImageUtils.setBoundsThatFit(urlView.getCompoundDrawables()[0], ImageUtils.dp2px(25), ImageUtils.dp2px(25));
            urlView.setCompoundDrawablePadding(ImageUtils.dp2px(10));

            urlView.setVisibility(View.VISIBLE);
            urlView.setText(text);
            urlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticConstants.Places.openLink(point);
                    UrlUtils.tryAll(PlaceDetailActivity.this, link);
                }
            });
        } else {
            urlView.setVisibility(View.GONE);
        }
    }

    /**
     * Renders every info entry at once. Rows come from the slide-expandable adapter with no
     * recycled view and are appended to the description's parent, so no ListView recycles them.
     * Nothing is added when the point has no additional info.
     */
    private void addAdditionalInfoRows() {
        if (!point.getAdditionalInfo().isEmpty()) {
            final AdditionalInfoAdapter adapter = new AdditionalInfoAdapter(this, point.getAdditionalInfo());
            adapter.addCircleToAdditionalIconIcons = true;

            final SlideExpandableListAdapter expandAdapter = new SlideExpandableListAdapter(adapter, R.id.touchable, R.id.expandable);
            // Expand and collapse events are forwarded to the row's parent, which must be a
            // CollapsibleIconTitleImageDescription or the cast throws.
            expandAdapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
                @Override
                public void onExpand(View itemView, int position) {
                    ((CollapsibleIconTitleImageDescription) itemView.getParent()).open();
                }

                @Override
                public void onCollapse(View itemView, int position) {
                    ((CollapsibleIconTitleImageDescription) itemView.getParent()).close();
                }
            });

            ViewGroup rootView = (ViewGroup) description.getParent();
            for (int i = 0; i < expandAdapter.getCount(); i++) {
                View row = expandAdapter.getView(i, null, rootView);
                // Rows the adapter returns as null are skipped.
                if (row != null) rootView.addView(row);
            }
        }
    }

    /**
     * The later continuations in onCreate run only after this one succeeds, so point and
     * originalId are set before any UI setup reads them.
     */
    private Task<Void> fetchPoint() {
        return fetchPointFromIntent(getIntent()).onSuccess(new Continuation<Point, Void>() {
            @Override
            public Void then(Task<Point> task) throws Exception {
                PlaceDetailActivity.this.point = task.getResult();
                originalId = point.getOriginalId();
                Log.d("POINT_DETAIL", "Point fetched: " + point);
                return null;
            }
        });
    }

    /**
     * Decodes the intent on a background thread. Content that is not point content throws, which
     * faults the returned task instead of producing a null point.
     */
    public static Task<Point> fetchPointFromIntent(final Intent intent) {
        return Task.callInBackground(new Callable<Point>() {
            @Override
            public Point call() throws Exception {
                Content<?> content = PlaceIntentBuilder.getContentFromIntent(intent);
                if (!(content instanceof Content.PointContent)) throw new RuntimeException("Invalid content!");

                return (Point) ((Content.PointContent) content).getOriginal();
            }
        });
    }

    private void initBookingButton() {
        new BookingUiHelper(this).initBookingButton(bookBtn, point);
    }

    private void initMapContainer() {
        mapContainer = findViewById(R.id.mapContainer);
    }

    /**
     * The same URL list feeds the inline gallery and, through an intent extra, the full-screen
     * detail gallery.
     */
    private void setupGallery() {
        final ArrayList<String> images = point.getMultimedia().getGalleryUrls();
        Log.d(TAG, "We have " + images.size() + " images");
        gallery.setOnItemClickedListener(new ClariceGallery.OnItemClickedListener() {
            @Override
            public void onItemClicked(int pos) {
                // Ignores the tap unless the page is scrolled to the top.
                if (clickActive) {
                    Log.d(TAG, "Clicked item: " + pos);
                    Intent i = new Intent(PlaceDetailActivity.this, ClariceDetailGallery.class);
                    i.putStringArrayListExtra(Constants.FILENAMES_LIST, images);
                    PlaceDetailActivity.this.startActivity(i);
                    // Zero enter and exit animations, so the full-screen gallery appears without a
                    // transition.
                    overridePendingTransition(0, 0);
                }
            }
        });
        gallery.setArrowsAlpha(0.65f);
        gallery.setFiles(images);

    }

    private void initBottomBar() {
        bottomBar = (LinearLayout) findViewById(R.id.bottomBar);
        final ImageButton mapBtn = (ImageButton) bottomBar.findViewById(R.id.mapBtn);
        mapBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mapBtn.setImageDrawable(mapClosed);

        // Opening scrolls to the top first and creates a new map fragment each time, while closing
        // removes that fragment. flagMap therefore has to stay in step with whether mapFragment is
        // attached.
        mapBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (flagMap) {
                    mScrollView.scrollVerticallyTo(0);
                    mapBtn.setImageDrawable(mapOpen);
                    flagMap = false;
                    setupMap();
                    StatisticConstants.Places.mapDetail(point);
                } else {
                    mapBtn.setImageDrawable(mapClosed);
                    closeMap();
                    flagMap = true;
                }
            }
        });
    }

    /**
     * Without a selected location the distance label is hidden. Otherwise the point computes its
     * distance to that location, and the label shows it next to a pin icon.
     */
    private void initDistance() {
        Location currentLoc = LocationManager.getManager().getCurrentSelectedLocation();

        TextView tv = (TextView) bottomBar.findViewById(R.id.distance);
        tv.setTextColor(colorOverImage);
        tv.setTextSize(14);

        if (currentLoc == null) tv.setVisibility(View.GONE);
        else {
            point.setDistanceTo(currentLoc);

            tv.setText(Utils.distanceToText(point.getLastDistance()));
            BitmapDrawable icon = (BitmapDrawable) getResources().getDrawable(R.drawable.map_pin);
            if (icon != null) {
                // setCompoundDrawables draws with the drawable's own bounds, so the 10 by 13 dp
                // size is set first.
                icon.setBounds(0, 0, ImageUtils.dp2px(10), ImageUtils.dp2px(13));
                tv.setCompoundDrawables(icon, null, null, null);
                tv.setCompoundDrawablePadding(ImageUtils.dp2px(6));
            }
        }
    }

    private void configNavs() {
        //Gallery
        gallery = (ClariceGallery) findViewById(R.id.gallery);
        gallery.setShadowDrawable(Utils.shadeDrawable(150, 0, 0, 150));

        //b2cPoint
        navBarb2cPoint = (NavBar) findViewById(R.id.navbarPoi);
        navBarb2cPoint.setBackgroundResource(R.drawable.gradientimgtop);
        navBarb2cPoint.setDefaultBackButton();
        navBarb2cPoint.noExitButton();
        navBarb2cPoint.noMenuButton();
        navBarb2cPoint.noLeftDownButton();
        navBarb2cPoint.noInnerRightButton();
        navBarb2cPoint.getTitleView().setGravity(Gravity.CENTER);
        navBarb2cPoint.setBackButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlaceDetailActivity.this.finish();
            }
        });

        // Starts the nav bar colours at fade value 0, the state onScrollChanged produces at
        // scrollY 0.
        BaseApp.theme().changeNavBarColors(navBarb2cPoint, 0);
    }

    /**
     * Reads the stored favourite state for originalId.
     */
    private void updateFavoriteIcon() {
        updateFavoriteIcon(FavoritesManager.isFavorite(originalId));
    }

    private void updateFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            navBarb2cPoint.setOuterRightButtonDrawable(imageCache.getIcon(ImageCache.Icon.FAVORITE_FILL));
        } else {
            navBarb2cPoint.setOuterRightButtonDrawable(imageCache.getIcon(ImageCache.Icon.FAVORITE));
        }
    }

    //All about Maps
    private void setupMap() {
        Log.d(TAG, "Open map");

        // The options make the map show this point and record a statistic when directions are
        // requested.
        BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions = new BaseRouteCoreGoogleMapBridge.RCMapOptions().
            displayPoint(point).
            onDirectionsListener(new Runnable() {
                @Override
                public void run() {
                    StatisticConstants.Places.directions(point);
                }
            });
        mapFragment = new MySightMapFragment();
        mapFragment.setRCMapOptions(mapOptions);
        mapContainer.setVisibility(View.VISIBLE);
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().
            add(R.id.mapContainer, mapFragment).
            commit();
    }

    /**
     * Removes the fragment created by the last setupMap. The map button calls this only after an
     * open, so mapFragment is set.
     */
    private void closeMap() {
        Log.d(TAG, "Close map");
        FragmentManager fm = getSupportFragmentManager();
        mapContainer.setVisibility(View.GONE);
        fm.beginTransaction().
            remove(mapFragment).
            commit();
    }

    /**
     * Returns the layout's R.id.navbar bar, not the point nav bar configured in configNavs.
     */
    public NavBar getNavBar() {
        return mNavBar;
    }

    /**
     * Required by ObservableScrollViewCallbacks; touch-down needs no action here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Avoids dividing by zero below when the gallery is no taller than the nav bar.
        if (mFlexibleSpace == 0) return;

        clickActive = scrollY == 0;

        // Translate gallery
        if (gallery != null) {
            // The gallery moves up by the scroll amount, so it scrolls away with the content.
            ViewHelper.setTranslationY(gallery, -scrollY);
        }

        // Change navbar backgroundcolor
        float alphaVal = ScrollUtils.getFloat((float) scrollY / mFlexibleSpace, 0, 1);

        // From the flexible space onward the nav bar is fully opaque and raised. Below it, the
        // colour carries the fade alpha and elevation is off.
        if (scrollY >= mFlexibleSpace) {
            navBarb2cPoint.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
            Utils.setElevation(true, navBarb2cPoint);
        } else {
            int color = ScrollUtils.getColorWithAlpha(alphaVal, BaseApp.theme().getNavBarBackgroundColor());
            navBarb2cPoint.setBackgroundColor(color);
            Utils.setElevation(false, navBarb2cPoint);
        }

        // Translate bottomBar
        ViewHelper.setTranslationY(bottomBar, -scrollY);
        // The bottom bar fades opposite to the nav bar: a fade value of 0.25 gives an alpha of
        // 0.75 here.
        ViewHelper.setAlpha(bottomBar, 1 - alphaVal);

        // Change colors
        if (Registry.isB2B()) {
            // In B2B mode the nav bar contents are recoloured with the same fade value.
            BaseApp.theme().changeNavBarColors(navBarb2cPoint, alphaVal);
        }
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    //All about Rating
    private void initRatings() {
        // Hides the ratings block in B2B mode or when the point has no ratings; otherwise
        // RatingHelper fills ratingsContainer.
        if (Registry.isB2B() || point.getRatings() == null || point.getRatings().isEmpty()) {
            ratingsContainer.setVisibility(View.GONE);
            return;
        }

        List<Point.RatingPoints> ratings = point.getRatings();

        Utils.RatingHelper ratingHelper = new Utils.RatingHelper(ratingsContainer);
        ratingHelper.setRatings(ratings);
    }
}
