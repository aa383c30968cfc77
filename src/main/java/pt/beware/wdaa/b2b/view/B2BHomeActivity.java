/*
 * Builds a home screen with a configured header photo, a navigation bar whose title is replaced by
 * a logo, and a list of menu entries. The list has stacked header views: a spacer the height of
 * the photo, an optional clock, weather and change-member bar, and an optional horizontal shortcut
 * bar. Menu entries come from the configured screens, are built on a background task and are bound
 * on the UI thread. A language-change event rebuilds the shortcuts, the menu and the change-member
 * label. On create and on start, the device location is sent to the API after it has moved at
 * least 1000 m.
 */
package pt.beware.wdaa.b2b.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PreCachingLinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.ViewUtils;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.guestu.guest.GuestHelper;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Assert;

import lombok.Builder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.views.ClariceAgendaActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.SimpleAnimatorListener;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.concierge.Events.LanguageUpdatedEvent;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.places.PlacesActivity;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.screens.GenericActivity;
import pt.beware.wdaa.screens.ScreenType;
import pt.beware.wdaa.screens.ViewType;
import pt.beware.wdaa.services.API;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.TimeUtils;
import pt.beware.wdaa.util.Utils;
import pt.beware.wdaa.weather.WeatherActivity;

public class B2BHomeActivity extends CFActivity {

    /**
     * Height-to-width ratio of the header photo, 9/16; a 1080 px wide screen gives (int) 607.5 =
     * 607 px.
     */
    public static final double IMAGE_RATIO = 0.5625;

    /**
     * Set by initHeader and read by initList for the first spacer, so initHeader must run first.
     */
    private int imageHeight;
    private RecyclerView shortcutsView;
    /**
     * Cached result of getShortcuts; refreshShortcuts sets it to null to force a rebuild.
     */
    private List<ShortcutAdapter.ShortcutItem> shortcuts;
    private ObservableListView list;
    /**
     * Read once when the activity is constructed, so a later colour change is not picked up by
     * this instance.
     */
    private final int utilitiesColor = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);
    /**
     * Shared click handler that opens the entity screen from the header photo, the navbar logo and
     * the list spacer; it must exist before those views are set up.
     */
    private OpenNewActivity openEntityActivity;
    @Nullable
    private Location lastDistance;
    @Nullable
    private TextView changeMemberBtn;
    @Nullable
    private View utilitiesBar;

    /**
     * Guest builds swallow the back key, so this screen cannot be left with it.
     */
    @Override
    public void onBackPressed() {
        // Do not allow back pressed on Guest apps
        if (!BuildConfig.IS_GUEST_APP) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the guest PIN check returns true, no layout, listeners or event registration are
        // set up for this instance.
        if (BuildConfig.IS_GUEST_APP && GuestHelper.get().checkForUserPin(this)) return;

        setContentView(R.layout.activity_b2b_home);

        // Created before the init calls below because each of them attaches this listener to a
        // view.
        openEntityActivity = new OpenNewActivity(Router.getEntityIntent(this));

        // Order matters: initHeader sets imageHeight before initList uses it, and setupMenu needs
        // the list that initList assigns.
        initNavbar();
        initHeader();
        initList();
        setupMenu();

        // Pairs with the unregister in onDestroy and enables onEventMainThread.
        EventBus.getDefault().register(this);

        Utils.cloudMessagingRegistration(this);

        updateLocation();
    }

    @Override
    protected void onStart() {
        super.onStart();

        updateLocation();
    }

    /**
     * Skips all location reporting when customers can be set in the build.
     */
    private void updateLocation() {
        if (BuildConfig.allowCustomerSet) return;
        // A new reading is only requested when nothing was sent yet or the stored location fails
        // CFLocation's freshness check with the 5 * 60 argument.
        if (lastDistance == null || !CFLocation.isLocationNewerThan(lastDistance, 5 * 60)) {
            LocationManager.getManager().getLastLocationTask().onSuccessTask(new Continuation<Location, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Location> task) throws Exception {
                    Location newLocation = task.getResult();

                    Task<Void> continuation;
                    // distanceTo returns metres; a reading 800 m from the stored point yields a
                    // cancelled task and keeps the old point, so small moves build up until the
                    // total reaches 1000 m.
                    if (lastDistance == null || newLocation.distanceTo(lastDistance) >= 1000) {
                        lastDistance = newLocation;
                        continuation = API.sendCoordinatesSTG(newLocation);
                    } else {
                        continuation = Task.cancelled();
                    }
                    return continuation;
                }
            }).continueWith(TaskUtils.LogErrorContinuation);
        }
    }

    /**
     * Can run more than once (also on language change); each run builds a fresh adapter and
     * replaces the old one.
     */
    private void setupMenu() {
        // onSuccess skips binding when the background build failed, and the trailing continuation
        // logs that failure.
        getMenuItems().onSuccess(new Continuation<List<HomeMenuItem>, Void>() {
            @Override
            public Void then(Task<List<HomeMenuItem>> task) throws Exception {
                initMenuItems(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Sizes the photo to the screen width times IMAGE_RATIO and loads the ENTITY screen's image.
     * It falls back to the entity background when that screen is missing or its image is null; an
     * empty string is not replaced.
     */
    private void initHeader() {
        imageHeight = (int) (getResources().getDisplayMetrics().widthPixels * IMAGE_RATIO);

        ImageView photoView = (ImageView) findViewById(R.id.logoImage);
        ViewUtils.setLayoutHeight(photoView, imageHeight);

        photoView.setOnClickListener(openEntityActivity);

        // Load from screen configuration
        AppScreen enitityScreen = Configuration.getConfiguration().getScreen(ScreenType.ENTITY);
        String backupUrl = Entity.getEntity().getMultimediaBackground();
        UIL.displayImage(enitityScreen != null ? StringUtils.defaultString(enitityScreen.getImage(), backupUrl) : backupUrl, photoView);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Clears the stock buttons, adds a settings button on the left, attaches the concierge view
     * and puts a logo image where the title view was.
     */
    @SuppressLint("RtlHardcoded")
    private void initNavbar() {
        NavBar navBar = (NavBar) findViewById(R.id.navbar);

        navBar.noButtons();
        navBar.setDefaultColors();

        navBar.showLeftDownNav();
        navBar.setLeftDownButtonDrawable(ImageCache.getInstance().getIcon(ImageCache.Icon.SETTINGS));
        navBar.setLeftDownButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                StatisticConstants.B2BHome.clickSettings();
                startActivity(new Intent(B2BHomeActivity.this, B2BSettingsActivity.class));
            }
        });

        pt.beware.wdaa.concierge.Utils.Utils.initConciergeView(navBar.setConciergeView(), "HOME");

        View titleView = navBar.getTitleView();
        int index = navBar.indexOfChild(titleView);
        ImageView imageView = new ImageView(this);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackground(null);
        imageView.setOnClickListener(openEntityActivity);
        // Inserting at the title's index keeps the logo in the title's slot before the title is
        // removed.
        navBar.addView(imageView, index);

        navBar.removeView(titleView);
        // The cast assumes NavBar lays out its children with LinearLayout params; width 0 with
        // weight 1 lets the logo take the free width.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.width = 0;
        lp.weight = 1;
        lp.gravity = Gravity.CENTER;

        UIL.displayImage(Entity.getEntity().getLogoBC(), imageView);
    }

    /**
     * Reads the configuration and builds intents off the UI thread.
     */
    private Task<List<HomeMenuItem>> getMenuItems() {
        return Task.callInBackground(new Callable<List<HomeMenuItem>>() {
            @Override
            public List<HomeMenuItem> call() throws Exception {
                return new HomeMenuItemBuilder().get();
            }
        });
    }

    /**
     * The adapter forwards a row tap to goToScreen only after the row's pulse animation ends.
     */
    private void initMenuItems(List<HomeMenuItem> items) {
        HomeAdapter adapter = new HomeAdapter(this, items);
        adapter.setClickListener(new HomeAdapter.OnMenuItemClickListener() {
            @Override
            public void onMenuClicked(HomeMenuItem homeMenuItem) {
                goToScreen(homeMenuItem);
            }
        });
        list.setAdapter(adapter);
    }

    /**
     * Logs the tap for statistics, then starts the item's intent; junit Assert throws if the item
     * has no intent.
     */
    private void goToScreen(HomeMenuItem item) {
        StatisticConstants.B2BHome.clickMenu(item.getScreenType(), item.screenId);

        Intent intent = item.intent;
        Assert.assertNotNull(intent);

        startActivity(intent);
    }

    /**
     * Turns configured screens into menu items, keeping configuration order and skipping
     * unsupported or untranslated screens.
     */
    private class HomeMenuItemBuilder {

        private final Configuration config = Configuration.getConfiguration();
        /**
         * Screen types that get a menu entry; any other type is logged and left out.
         */
        private EnumSet<ScreenType> supportedScreenTypes = EnumSet.of(ScreenType.PLACES, ScreenType.COLLECTIONS, ScreenType.EVENTS,
                ScreenType.LOCAL_EXPERT, ScreenType.Unknown);

        public List<HomeMenuItem> get() {
            return getHomeMenuItemsFromScreens(config.getScreens());
        }

        @NonNull
        public List<HomeMenuItem> getHomeMenuItemsFromScreens(ArrayList<AppScreen> screens) {
            List<HomeMenuItem> homeMenuItems = new ArrayList<>();
            for (AppScreen screen : screens) {
                if (supportedScreenTypes.contains(screen.getType())) {
                    // A supported screen without a translation is dropped from the menu instead of
                    // showing untranslated text.
                    if (!screen.isTranslated()) {
                        Log.d(TAG, "Menu: " + screen + " is not translated.");
                        continue;
                    }
                    homeMenuItems.add(getItem(screen));
                } else {
                    Log.d(TAG, "Menu: " + screen + " not supported.");
                }
            }
            return homeMenuItems;
        }

        @Nullable
        private HomeMenuItem getItem(AppScreen screen) {
            Log.d(TAG, "Menu: " + screen);
            return HomeMenuItem.builder()
                    .name(screen.getName())
                    .screenType(screen.getType())
                    .headerText(screen.getHeader())
                    .headerIcon(screen.getIcon())
                    .imageUrl(screen.getImage())
                    .imageRes(getDefaultImage(screen.getType()))
                    .intent(getIntent(screen))
                    .screenId(screen.getId())
                    .build();

        }

        /**
         * Maps each supported type to its activity, with Unknown going to the generic screen, and
         * attaches the screen as an extra through Utils.setAppScreenExtra.
         */
        private Intent getIntent(AppScreen screen) {
            Intent i = null;

            ScreenType type = screen.getType();
            switch (type) {
                case PLACES:
                    i = new Intent(B2BHomeActivity.this, PlacesActivity.class);
                    break;
                case COLLECTIONS:
                    i = new Intent(B2BHomeActivity.this, CollectionListActivity.class);
                    break;
                case EVENTS:
                    i = new Intent(B2BHomeActivity.this, ClariceAgendaActivity.class);
                    break;
                case LOCAL_EXPERT:
                    i = new Intent(B2BHomeActivity.this, LocalExpertActivity.class);
                    break;
                case Unknown:
                    i = new Intent(B2BHomeActivity.this, GenericActivity.class);
                    break;
                default:
                    Log.w(TAG, "getIntent for screen type " + type + " not implemented.");
                    break;
            }

            return Utils.setAppScreenExtra(i, screen);
        }

        /**
         * Returns 0 when there is no bundled image; LOCAL_EXPERT and Unknown get 0, and
         * Holder.setup reads 0 as no resource.
         */
        public int getDefaultImage(ScreenType type) {
            int image = 0;
            switch (type) {
                case PLACES:
                    image = R.drawable.pontos_de_interesse;
                    break;
                case COLLECTIONS:
                    image = R.drawable.rotas;
                    break;
                case EVENTS:
                    image = R.drawable.eventos;
                    break;
                default:
                    break;
            }
            return image;
        }
    }

    /**
     * Lombok generates builder() and a build step that calls the constructor below; Holder and
     * goToScreen read the private fields directly, as nested members of one top-level class.
     */
    @Builder
    public static class HomeMenuItem {
        private String name;
        private ScreenType screenType;
        private int imageRes;
        @Nullable private String imageUrl;
        @Nullable private Intent intent;
        @Nullable private String headerText;
        @Nullable private String headerIcon;
        @Nullable private Integer screenId;

        HomeMenuItem(String name, ScreenType screenType, int imageRes, @Nullable String imageUrl, @Nullable Intent intent, @Nullable String headerText, @Nullable String headerIcon, @Nullable Integer screenId) {
            this.name = name;
            this.screenType = screenType;
            this.imageRes = imageRes;
            this.imageUrl = imageUrl;
            this.intent = intent;
            this.headerText = headerText;
            this.headerIcon = headerIcon;
            this.screenId = screenId;
        }

        public String getName() {
            return name;
        }

        public ScreenType getScreenType() {
            return screenType;
        }
    }

    /**
     * Binds menu items to b2b_menu_item rows and reports taps through the listener set with
     * setClickListener.
     */
    public static class HomeAdapter extends ArrayAdapter<HomeMenuItem> {
        private LayoutInflater inflater;
        private OnMenuItemClickListener clickListener;

        public HomeAdapter(Context context, List<HomeMenuItem> items) {
            super(context, 0, items);
            inflater = LayoutInflater.from(context);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {

            final HomeMenuItem item = getItem(position);

            ViewGroup view;
            final Holder holder;
            // New rows get a Holder that stores itself as the view's tag; recycled rows get their
            // Holder back from that tag.
            if (convertView == null) {
                view = (ViewGroup) inflater.inflate(R.layout.b2b_menu_item, parent, false);
                holder = new Holder(view);
            } else {
                view = (ViewGroup) convertView;
                holder = (Holder) view.getTag();
            }
            holder.setup(item);

            // The listener is set again on every bind so that it captures this position's item; a
            // recycled row would otherwise open its previous item.
            holder.selectorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Pulses the row (the selector's parent) for 250 ms and reports the click when
                    // the animation ends, so the screen opens after the feedback.
                    YoYo.with(Techniques.Pulse)
                            .duration(250)
                            .withListener(new SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    clickListener.onMenuClicked(item);
                                }
                            })
                            .playOn((View) holder.selectorView.getParent());
                }
            });


            return view;
        }

        public void setClickListener(OnMenuItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public interface OnMenuItemClickListener {
            void onMenuClicked(HomeMenuItem menuItem);
        }

        /**
         * Holds a row's views and also acts as the image-loading listener for that row's header
         * icon.
         */
        public static class Holder extends SimpleImageLoadingListener {

            /**
             * Header icons are fitted into a 15 dp square.
             */
            private static final int HEADER_ICON_SIZE = ImageUtils.dp2px(15);
            ImageView background;
            TextView name;
            TextView header;
            View selectorView;
            /**
             * URL of the icon this row expects; used to drop bitmaps from earlier loads after the
             * row was reused.
             */
            private String headerIconUrl;

            public Holder(ViewGroup viewGroup) {
                name = (TextView) viewGroup.findViewById(R.id.itemName);
                background = (ImageView) viewGroup.findViewById(R.id.background);
                selectorView = viewGroup.findViewById(R.id.selectorView);
                header = (TextView) viewGroup.findViewById(R.id.header);

                header.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
                TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, header, name);
                name.setTextColor(BaseApp.theme().colorOverImage());
                name.setTextSize(20);
                // The name gets a shaded background from Utils.shadeDrawableLR so it stays
                // readable over the background image.
                name.setBackground(Utils.shadeDrawableLR(1, 0.75f, 0));

                // Read back by HomeAdapter.getView when a row is recycled.
                viewGroup.setTag(this);
            }

            /**
             * A blank header hides the text and clears the expected URL, so any pending icon load
             * is ignored. A missing icon clears old drawables, and an icon triggers an async load
             * that lands in onLoadingComplete.
             */
            private void setHeader(@Nullable String header, @Nullable String headerIcon) {
                if (StringUtils.isBlank(header)) {
                    this.header.setVisibility(View.GONE);
                    headerIconUrl = null;
                } else {
                    this.header.setVisibility(View.VISIBLE);
                    this.header.setText(header);

                    if (headerIcon == null) {
                        this.header.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        headerIconUrl = null;
                    } else {
                        headerIconUrl = UIL.getUri(headerIcon);
                        UIL.load(headerIconUrl, 0, 0, this);
                    }
                }

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Only applies the bitmap if it matches the row's current icon; with a reused row,
                // a slow load for the previous item is discarded.
                if (CodeUtils.equals(headerIconUrl, s)) { // Should be the same object, but better safe than sorry...
                    // The icon is fitted to the size limit, tinted with the main text colour and
                    // placed to the left of the header text.
                    final BitmapDrawable drawable = new BitmapDrawable(header.getResources(), bitmap);
                    ImageUtils.setBoundsThatFit(drawable, HEADER_ICON_SIZE, HEADER_ICON_SIZE);
                    ImageUtils.tint(drawable, BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
                    header.setCompoundDrawables(drawable, null, null, null);
                }
            }

            /**
             * Image priority is the remote URL, then the bundled resource, then none; the last
             * branch clears a recycled row's old picture.
             */
            public void setup(HomeMenuItem item) {
                name.setText(item.getName());
                if (item.imageUrl != null) {
                    UIL.displayImage(item.imageUrl, background);
                } else if (item.imageRes != 0) {
                    background.setImageResource(item.imageRes);
                } else {
                    background.setImageDrawable(null);
                }
                setHeader(item.headerText, item.headerIcon);
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Utilities
    // ---------------------------------------------------------------------------------------------

    private void initUtilitiesBar() {
        // Both flags come from Configuration; with both off, no bar is built and utilitiesBar
        // stays null.
        boolean canShowTimeWeather = Configuration.getConfiguration().canShowMeteo();
        boolean canChangeMember = Configuration.getConfiguration().canChangeMember();

        if (!canShowTimeWeather && !canChangeMember) {
            return;
        }

        //noinspection ConstantConditions
        utilitiesBar = LayoutInflater.from(this).inflate(R.layout.utilities_bar, this.list, false);
        utilitiesBar.setBackgroundColor(Color.WHITE);

        ViewGroup leftGroup = (ViewGroup) utilitiesBar.findViewById(R.id.timeContainer);

        // Without clock and weather the whole left group is hidden; otherwise the clock is always
        // set up.
        if (!canShowTimeWeather) {
            leftGroup.setVisibility(View.GONE);
        } else {
            // Setup clock
            TimeUtils.setupClock(this, (TextView) utilitiesBar.findViewById(R.id.time), utilitiesColor);

            // Setup weather
            TextView weatherTxt = (TextView) utilitiesBar.findViewById(R.id.weather);
            weatherTxt.setTextColor(utilitiesColor);
            // The weather text starts hidden; the weather call and the tap-through to the weather
            // screen only happen when the entity allows meteo.
            weatherTxt.setVisibility(View.GONE);

            if (Entity.getEntity().canShowMeteo()) {
                Utils.getMeteo(weatherTxt, utilitiesColor);
                leftGroup.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        StatisticConstants.B2BHome.clickWeather();
                        startActivity(new Intent(B2BHomeActivity.this, WeatherActivity.class));
                    }
                });
            }

        }

        TextView entitiesBtn = (TextView) utilitiesBar.findViewById(R.id.entities_btn);

        // Gravity cases: time only centres the left group; both parts put time at the start;
        // member only centres the button.
        if (!canChangeMember) {
            entitiesBtn.setVisibility(View.GONE);
            ((FrameLayout.LayoutParams) leftGroup.getLayoutParams()).gravity = Gravity.CENTER;
            leftGroup.requestLayout();
        } else {
            // Kept in a field so the language handler can relabel it later.
            changeMemberBtn = entitiesBtn;
            changeMemberBtn.setVisibility(View.VISIBLE);
            changeMemberBtn.setText(changePartnerLabel());
            changeMemberBtn.setTextColor(utilitiesColor);
            int iconSize = ImageUtils.dp2px(20);
            // The change-partner icon is limited to 20 dp wide and 15 dp high and tinted like the
            // text.
            Image.icon(R.drawable.change_partner).maxWidth(iconSize).maxHeight(ImageUtils.dp2px(15))
                    .tint(utilitiesColor).placeOn(changeMemberBtn, Image.PlacementCompound.LEFT);

            changeMemberBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StatisticConstants.B2BHome.clickChooseGroup();

                    // Hands the change of location to the interactor from BaseApp's factory,
                    // passing this activity and true.
                    BaseApp.interactorsFactory.getChangeLocationInteractor().changeLocation(B2BHomeActivity.this, true);
                }
            });

            if (canShowTimeWeather) {
                ((FrameLayout.LayoutParams) leftGroup.getLayoutParams()).gravity = Gravity.START;
                leftGroup.requestLayout();
            } else {
                ((FrameLayout.LayoutParams) changeMemberBtn.getLayoutParams()).gravity = Gravity.CENTER;
            }
        }
    }

    /**
     * Passes the configured label, a localization key and a fallback text to Localization.ttf;
     * called again when the language changes.
     */
    private static String changePartnerLabel() {
        return Localization.ttf(Configuration.getConfiguration().getMemberChangeLabel(), "Label_wdaa_home_change_member", "CHANGE PARTNER");
    }

    // Event Bus

    public void onEventMainThread(LanguageUpdatedEvent objectsEvent) {
        // EventBus delivers this on the main thread because of the method name, so views can be
        // touched directly.
        Log.d(TAG, "Received LanguageUpdatedEvent adapter " + objectsEvent);
        // Rebuilds the cached shortcuts and the menu adapter so both pick up the texts for the new
        // language.
        refreshShortcuts();
        setupMenu();
        // There's change Member label.
        if (changeMemberBtn != null) {
            changeMemberBtn.setText(changePartnerLabel());
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Listview
    // ---------------------------------------------------------------------------------------------

    private void initList() {
        // Must run before the headers are added, because the second header depends on whether
        // utilitiesBar was built.
        initUtilitiesBar();

        list = (ObservableListView) findViewById(R.id.menuList);
        // The first header is an empty View as tall as the header photo; it pushes the first row
        // below the photo and opens the entity screen when tapped.
        int h = imageHeight;
        View view = new View(this);
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        view.setLayoutParams(params);
        list.addHeaderView(view);
        view.setOnClickListener(openEntityActivity);

        //noinspection ConstantConditions
        if (utilitiesBar == null) {
            view = new View(this);
            params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageUtils.dp2px(5));
            view.setLayoutParams(params);
            list.addHeaderView(view);
        } else {
            list.addHeaderView(utilitiesBar);
        }

        // The shortcut bar is the last header; it is 83 dp tall with 10 dp padding and is only
        // built when configuration marks it visible.
        if (Configuration.getConfiguration().isShortcutBarVisible()) {
            final int height = ImageUtils.dp2px(83);
            final int padding = ImageUtils.dp2px(10);

            final ViewGroup shortcutsView = getShortcutsView();
            shortcutsView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            shortcutsView.setBackgroundColor(Color.WHITE);

            ViewUtils.setPadding(padding, shortcutsView);
            Utils.centerViewGroupContentsIfPossible(shortcutsView);

            list.addHeaderView(shortcutsView);
            shortcutsView.requestLayout();
        }
    }

    /**
     * Builds the horizontal RecyclerView once and keeps returning the same instance. It is
     * inflated against the list for its layout params, and padding is not clipped so items scroll
     * into the padded edges.
     */
    public ViewGroup getShortcutsView() {
        if (shortcutsView == null) {
            final List<ShortcutAdapter.ShortcutItem> items = getShortcuts();

            shortcutsView = (RecyclerView) LayoutInflater.from(this).inflate(R.layout.recycler_view, this.list, false);
            final ShortcutAdapter adapter = new ShortcutAdapter(this, items);
            shortcutsView.setAdapter(adapter);
            shortcutsView.setOnClickListener(adapter);
            shortcutsView.setLayoutManager(new PreCachingLinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            shortcutsView.setClipToPadding(false);
            shortcutsView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            shortcutsView.setScrollBarSize(ImageUtils.dp2px(2));
        }
        return shortcutsView;
    }

    public void refreshShortcuts() {
        // Clearing the cache makes getShortcuts rebuild from the current configuration.
        shortcuts = null;
        List<ShortcutAdapter.ShortcutItem> items = getShortcuts();
        // The shortcut bar is only built when it is visible
        if (shortcutsView != null) {
            ((ShortcutAdapter) shortcutsView.getAdapter()).setItems(items);
        }
    }

    /**
     * Returns the cached list if present. Otherwise it prefers views marked as shortcuts and falls
     * back to the entity screen's tabs, then appends one shortcut for each entity request that has
     * a request type, and in guest builds lets GuestHelper add more.
     */
    public List<ShortcutAdapter.ShortcutItem> getShortcuts() {
        if (shortcuts != null) return shortcuts;

        List<ShortcutAdapter.ShortcutItem> items = getShortcutsForAnyViews();

        // getShortcutsForAnyViews returns null only when no view is marked, so the fallback runs
        // for an empty configuration too.
        if (items == null) {
            Log.i(TAG, "Using old Entity Shortcuts!");
            items = getShortcutsForEntityViews();
        }

        for (Entity.EntityRequest r : Entity.getEntity().getEntityRequests()) {
            Configuration.RequestType rt = r.getRequestType();
            if (rt != null) {
                items.add(buildShortcutForRequest(r, rt));
            }
        }

        if (BuildConfig.IS_GUEST_APP) {
            GuestHelper.get().getAdditionalHomeShortcuts(this, items);
        }

        shortcuts = items;
        return shortcuts;
    }

    /**
     * Returns a list of ShortcutItems for all the Views that are a Shortcut, or null if there aren't any marked as Shortcuts.
     */
    @Nullable
    private List<ShortcutAdapter.ShortcutItem> getShortcutsForAnyViews() {
        // Each marked view becomes one shortcut with its shortcut name and icon URL.
        List<AppView> allViews = Configuration.getConfiguration().getViewsWithShortcuts();
        return allViews.isEmpty() ? null : CFListUtils.map(allViews, new Transformer<AppView, ShortcutAdapter.ShortcutItem>() {
            @Override
            public ShortcutAdapter.ShortcutItem transform(AppView view) {
                return buildShortcutForView(view);
            }
        });
    }

    /**
     * Without an ENTITY screen this returns an empty list. Otherwise it keeps only views of the
     * four types below, in the screen's order, and turns each into a tab shortcut with a bundled
     * icon.
     */
    private ArrayList<ShortcutAdapter.ShortcutItem> getShortcutsForEntityViews() {
        final AppScreen entityScreen = Configuration.getConfiguration().getScreen(ScreenType.ENTITY);

        final ArrayList<ShortcutAdapter.ShortcutItem> items;
        if (entityScreen == null) {
            items = new ArrayList<>();
        } else {
            final EnumSet<ViewType> allowedTypes = EnumSet.of(ViewType.ENTITY_INFO, ViewType.CONTACTS, ViewType.FACILITIES, ViewType.NEARBY);
            Collection<AppView> selected = CollectionUtils.select(entityScreen.getViews(), new Predicate<AppView>() {
                @Override
                public boolean evaluate(AppView object) {
                    return allowedTypes.contains(object.getType());
                }
            });

            items = CFListUtils.map(selected, new Transformer<AppView, ShortcutAdapter.ShortcutItem>() {
                @Override
                public ShortcutAdapter.ShortcutItem transform(AppView appView) {
                    return buildShortcutForEntityTab(appView);
                }
            });
        }
        return items;
    }

    /**
     * Intent for an entity tab; the four types kept by getShortcutsForEntityViews each get a
     * route, and FORM, WEBVIEW, REQUESTS and GENERIC_CONTENT log a warning and get a null intent.
     */
    public ShortcutAdapter.ShortcutItem buildShortcutForEntityTab(AppView view) {
        Intent intent = null;
        switch (view.getType()) {
            case ENTITY_INFO:
                intent = Router.getEntityIntent(this);
                break;
            case CONTACTS:
                intent = Router.getContactsIntent(this);
                break;
            case FACILITIES:
                intent = Router.getFacilitiesIntent(this);
                break;
            case NEARBY:
                intent = Router.getNearbyIntent(this);
                break;

            case FORM:
            case WEBVIEW:
            case REQUESTS:
            case GENERIC_CONTENT:
                Log.w(TAG, "Shortcut for view type doesn't have an intent defined for view type " + view.getType());
                break;
        }

        return ShortcutAdapter.ShortcutItem.builder()
                .name(view.getName())
                .iconRes(getShortcutItemIcon(view))
                .intent(intent)
                .build();
    }

    /**
     * ENTITY_INFO opens the entity screen; every other view type opens through
     * Router.getSingleViewIntent.
     */
    public ShortcutAdapter.ShortcutItem buildShortcutForView(AppView view) {
        Intent intent = view.getType() == ViewType.ENTITY_INFO ?
                Router.getEntityIntent(this) :
                Router.getSingleViewIntent(this, view);

        return ShortcutAdapter.ShortcutItem.builder()
                .name(view.getShortcutName())
                .iconUrl(view.getShortcutIcon())
                .intent(intent)
                .build();
    }

    /**
     * The label and icon come from the request type, and the intent opens the request form for
     * this request.
     */
    public ShortcutAdapter.ShortcutItem buildShortcutForRequest(Entity.EntityRequest r, Configuration.RequestType t) {
        Intent intent = RequestFormActivity.getIntent(this, r);
        return ShortcutAdapter.ShortcutItem.builder()
                .name(t.getName())
                .iconUrl(t.getIcon())
                .intent(intent)
                .build();
    }

    /**
     * A null view gets the wifi icon, REQUESTS shares the FACILITIES icon, and GENERIC_CONTENT,
     * FORM and WEBVIEW get 0, meaning no bundled icon.
     */
    public int getShortcutItemIcon(AppView type) {
        int res = 0;
        if (type == null) {
            res = R.drawable.facilities_wifi;
            return res;
        }

        switch (type.getType()) {
            case ENTITY_INFO:
                res = R.drawable.rooms;
                break;
            case CONTACTS:
                res = R.drawable.hotel_tel;
                break;
            case REQUESTS:
            case FACILITIES:
                res = R.drawable.room_service;
                break;
            case NEARBY:
                res = R.drawable.ic_marker_outline;
                break;
            case GENERIC_CONTENT:
            case FORM:
            case WEBVIEW:
                break;
        }
        return res;
    }
}
