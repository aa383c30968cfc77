/*
 * Builds a navigation drawer whose header shows clock, weather, destination, accommodation,
 * profile and favourites shortcuts, and whose list holds the app sections enabled in the
 * configuration. On construction it inflates the layout, fills the list and header, and registers
 * on the default EventBus. In B2B mode it hides itself and does none of this. A row click flows
 * from the adapter's listener through clearSelection and the static selectedPos to goToScreen,
 * which maps the position back to a screen with the same flags used to build the rows and opens it
 * after a short delay. The drawer listener installed by openLayout tracks open or closed state,
 * and a CloseMenuHam event shuts the drawer.
 */
package pt.beware.wdaa.menuHam;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import butterknife.ButterKnife;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UnitUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.views.RootClariceAgendaActivity;
import pt.beware.wdaa.b2b.view.B2BSettingsActivity;
import pt.beware.wdaa.collections.CollectionListActivity;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.views.ProfileActivity;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.localExpert.LocalExpertActivity;
import pt.beware.wdaa.places.RootPlacesActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.util.ButterUtils;
import pt.beware.wdaa.util.TimeUtils;
import pt.beware.wdaa.util.Utils;
import pt.beware.wdaa.weather.Meteo;
import pt.beware.wdaa.weather.WeatherActivity;
import pt.beware.wdaa.weather.WeatherFragment;

public class MenuHam extends DrawerLayout {

    private static final String TAG = CodeUtils.getTag(MenuHam.class);

    /**
     * Last settled drawer state. Only the listener installed by openLayout changes it, and
     * openLayout reads it to choose between opening and closing.
     */
    private int stateHam = CST.CLOSED;

    /**
     * Tint for header icons and colour for header text. It is read in viewSetup before
     * layoutLateral runs, so setIcon and setTopIcon see it set.
     */
    private int menuColor;

    /**
     * Static, so a menu built in a newly started activity highlights the row picked in the
     * previous one. setSelectedPos writes it, and addDrawerItems passes it to each new adapter.
     */
    private static int selectedPos;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    /**
     * Held so openLayout can detach the previous listener before attaching a new one.
     */
    private DrawerLayout.DrawerListener drawerListener;

    private Activity activity;

    private EventBus bus = EventBus.getDefault();

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public MenuHam(Context context) {
        super(context);
        viewSetup(context);
    }

    public MenuHam(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewSetup(context);
    }

    public MenuHam(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        viewSetup(context);
    }

    /**
     * Shared by all three constructors. In edit mode it skips configuration reads, the activity
     * cast and filling the list and header, but still inflates the layout. In B2B mode the early
     * return leaves the view gone, empty and not registered on the bus.
     */
    private void viewSetup(Context context) {
        if (!isInEditMode()) {
            menuColor = Configuration.getInactiveColor();

            Log.d(TAG, "Setup menu isB2B: " + Registry.isB2B());
            if (Registry.isB2B()) {
                setVisibility(View.GONE);
                Log.d(TAG, "Removing menu ham is b2b");
                return;
            }
        }

        LayoutInflater.from(context).inflate(
                R.layout.hamburgermenu, this);

        // Drawer calls elsewhere go through this alias, which points at the view itself.
        mDrawerLayout = this;
        mDrawerList = (ListView) findViewById(R.id.navList);

        if (!isInEditMode()) {
            // The context must be an Activity, or this cast throws. The clock setup also requires
            // it to be a CFActivity.
            activity = (Activity) context;

            addDrawerItems(mDrawerList, (Activity) context);
            layoutLateral(context);
        }
        // Registration lets onEventMainThread receive CloseMenuHam posts. It is undone in
        // onDetachedFromWindow.
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (bus != null) bus.unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Fills the header. Placeholder top icons are placed before setupWeather so one shows until
     * the asynchronous result replaces it. The final colouring skips the destination view, which
     * setupDestinationButton colours with the main colour.
     */
    private void layoutLateral(final Context context) {
        Entity entity = Entity.getEntity();

        final TextView topTimeView = (TextView) findViewById(R.id.top_clock);
        setTopIcon(R.drawable.ic_agenda, topTimeView);
        setupTime(topTimeView);

        final TextView topWeatherView = (TextView) findViewById(R.id.top_weather);
        setTopIcon(R.drawable.w01d, topWeatherView);
        setClickMeteoBtn((View) topWeatherView.getParent(), (Activity) context);
        setupWeather(entity, topWeatherView);

        final TextView destinationView = (TextView) findViewById(R.id.destination);
        setupDestinationButton(context, destinationView);

        TextView accommodationView = (TextView) findViewById(R.id.accommodation);
        // A user who skipped choosing a partner gets a link to the partner picker in place of the
        // entity's name.
        if (Registry.hasSkipped()) {
            accommodationView.setText(Localization.tf("Label_wdaa_choose_a_partner"));
            accommodationView.setOnClickListener(new OpenNewActivity(Router.getChoosePartnerIntent(context)));
        } else {
            accommodationView.setText(entity.getName());
            accommodationView.setOnClickListener(new OpenNewActivity(Router.getEntityIntent(context)));
        }
        setIcon(R.drawable.rooms, accommodationView);

        TextView profileView = (TextView) findViewById(R.id.profile);
        profileView.setText(Localization.tf("Label_wdaa_profile"));
        setIcon(R.drawable.profile, profileView);
        profileView.setOnClickListener(new OpenNewActivity(ProfileActivity.class));

        TextView myPlaces = (TextView) findViewById(R.id.my_places);
        setIcon(R.drawable.tab_icon_fav_filled, myPlaces);
        myPlaces.setOnClickListener(new OpenNewActivity(Router.getFavoritesIntent(context)));
        myPlaces.setText(Localization.tf("Label_wdaa_my_places", "My Places"));

        TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, destinationView, accommodationView, profileView, myPlaces, topTimeView, topWeatherView);

        ButterKnife.apply(new TextView[]{accommodationView, profileView, myPlaces, topTimeView, topWeatherView}, ButterUtils.TEXT_COLOR, menuColor);

    }

    /**
     * The placeholder text is set and the click handler cleared first, so with no location for the
     * stored id the button shows "NO DATA" and does nothing. With a location, the blurred
     * background loads asynchronously and the click opens the city screen.
     */
    private void setupDestinationButton(final Context context, final TextView cityTitle) {
        int mainColor = Configuration.getMainColor();

        Image.icon(R.drawable.ic_local_larger).tint(mainColor).square(ImageUtils.dp2px(25)).placeOn(cityTitle, Image.PlacementCompound.LEFT);
        cityTitle.setTextColor(mainColor);
        cityTitle.setText("NO DATA");
        cityTitle.setOnClickListener(null);

        LocationsB2C location = LocationsB2C.getByID(Registry.getLocationId());

        if (location != null) {
            final ImageView backgroundImage = (ImageView) findViewById(R.id.imgBack);

            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

            ImageCache.getBlurredLocationImage(getContext()).onSuccess(new Continuation<Bitmap, Void>() {
                @Override
                public Void then(Task<Bitmap> task) throws Exception {
                    backgroundImage.setImageBitmap(task.getResult());
                    return null;
                }
            });


            String name = location.getName();
            // An empty name keeps the "NO DATA" text, though the click still works.
            if (StringUtils.isNotEmpty(name)) {
                cityTitle.setText(name.toUpperCase());
            }

            cityTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(Router.getCityIntent(context));
                }
            });
        }
    }

    /**
     * Asks and sets the weather in the provided TextView.
     *
     * @param entity Entity
     * @param topWeatherView TextView
     */
    private void setupWeather(Entity entity, final TextView topWeatherView) {

        if (!entity.canShowMeteo()) {
            setUnavailable(topWeatherView);
        } else {
            Meteo.Builder weatherBuilder = Utils.getWeatherBuilder();
            // With no builder, the view keeps the placeholder icon that layoutLateral placed.
            if (weatherBuilder != null) {
                // The success step runs on the UI thread because it touches the TextView. The
                // continueWith step runs whatever the outcome, and on any fault, from the request
                // or from the success step, it shows the unavailable label.
                weatherBuilder.currentWeather().onSuccess(new Continuation<Meteo.Weather, Void>() {
                    @Override
                    public Void then(Task<Meteo.Weather> task) {
                        Meteo.Weather weather = task.getResult();
                        Log.d(TAG, "Weather: " + weather.toString());

                        UnitUtils.System units = weather.system;
                        final int weatherIcon = WeatherFragment.getIconForName(weather.getIcon());
                        // If getMain() returns "Clouds", getCurrent() returns 18.4 and
                        // units.temperature() returns "C", this gives "Clouds, 18ºC", shown as
                        // "CLOUDS, 18ºC".
                        final String weatherStr = weather.getMain() + ", " + formatTemperature(weather.getCurrent(), units);

                        topWeatherView.setText(weatherStr.toUpperCase());
                        setTopIcon(weatherIcon, topWeatherView);
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR).continueWith(new Continuation<Void, Object>() {
                    @Override
                    public Object then(Task<Void> task) throws Exception {
                        if (task.isFaulted()){
                            Log.d(TAG, "There was an error getting weather");
                            setUnavailable(topWeatherView);
                        }
                        return null;
                    }
                });
            }
        }
    }

    /**
     * Places a 25 dp square icon tinted with menuColor to the left of the text. setTopIcon does
     * the same above the text.
     */
    private void setIcon(int weatherIcon, final TextView topWeatherView) {
        Image.icon(weatherIcon).tint(menuColor).square(ImageUtils.dp2px(25)).placeOn(topWeatherView, Image.PlacementCompound.LEFT);
    }

    private void setTopIcon(int weatherIcon, final TextView topWeatherView) {
        Image.icon(weatherIcon).tint(menuColor).square(ImageUtils.dp2px(25)).placeOn(topWeatherView, Image.PlacementCompound.TOP);
    }

    /**
     * Static so other screens can reuse it, and a null view is ignored. A click marks the view
     * selected, records the statistic and opens WeatherActivity with request code 0.
     */
    public static void setClickMeteoBtn(@Nullable View meteoBtn, final Activity activity) {
        if (meteoBtn != null) {
            meteoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setSelected(true);
                    StatisticConstants.Hamburguer.weather();
                    Intent intent = new Intent(activity, WeatherActivity.class);
                    activity.startActivityForResult(intent, 0);
                }
            });
        }
    }

    /**
     * The context must be a CFActivity, since the time updater takes one.
     */
    private void setupTime(TextView timeView) {
        timeView.setTextColor(Configuration.getInactiveColor());
        timeView.setVisibility(View.VISIBLE);
        TimeUtils.simpleUpdateTime(((CFActivity) getContext()), timeView);
    }

    private void setUnavailable(TextView topWeatherView) {
        topWeatherView.setText(Localization.tf("Label_wdaa_unvailable"));
    }

    /**
     * "%.0f" rounds to whole degrees, and Locale.US keeps the output in ASCII digits. For example,
     * 21.6 becomes "22º" followed by the unit suffix.
     */
    private static String formatTemperature(Double f, UnitUtils.System units) {
        return String.format(Locale.US, "%.0fº%s", f, units.temperature());
    }

    /**
     * Toggles the drawer from the last settled state. Because stateHam changes only when the
     * drawer fully opens or closes, a call made during an animation acts on the previous state.
     * Each call rebinds the slide listener to the given body view.
     */
    public void openLayout(final View body) {
        if (stateHam == CST.CLOSED) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else {
            mDrawerLayout.closeDrawer(Gravity.START);
        }

        // Detaching the old listener stops several listeners from stacking up, each moving a
        // different body view.
        if (drawerListener != null) mDrawerLayout.removeDrawerListener(drawerListener);
        drawerListener = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (mDrawerLayout != null) {
                    FrameLayout bodymeuwidth = (FrameLayout) findViewById(R.id.framemenu);
                    // Moves the body along with the drawer. With a 300 px menu frame at offset
                    // 0.5, the body shifts 150 px.
                    body.setTranslationX((float) bodymeuwidth.getWidth() * slideOffset);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                LinearLayout focusMenu = (LinearLayout) findViewById(R.id.layoutmenu);
                // Moves the menu layout to the top of its parent's drawing order once the drawer
                // is fully open.
                focusMenu.bringToFront();
                stateHam = CST.OPENED;
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                stateHam = CST.CLOSED;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        };
        mDrawerLayout.addDrawerListener(drawerListener);
    }

    private static class CST {
        public static final int OPENED = 1;
        public static final int CLOSED = 0;
    }

    /**
     * Rows are HOME, then optional places, events, routes and "Insider Tips", and settings is
     * always last. All labels are upper-cased except "Insider Tips". goToScreen relies on exactly
     * this order and these flags.
     */
    private void addDrawerItems(final ListView listMenu, final Activity diffactivity) {
        List<String> mStrings = new ArrayList<>();
        mStrings.add("HOME");

        if (Configuration.getConfiguration().canShowPointsOfInterest())
            mStrings.add(Configuration.getConfiguration().getPoiLabel("Label_wdaa_poi").toUpperCase());
        if (Configuration.getConfiguration().canShowEvents())
            mStrings.add(Configuration.getConfiguration().getEventLabel("Label_wdaa_agenda").toUpperCase());
        if (Configuration.getConfiguration().canShowRoutes())
            mStrings.add(Configuration.getConfiguration().getRoutesLabel("Label_wdaa_routes").toUpperCase());
        if (Configuration.getConfiguration().canShowLocalExpert()) mStrings.add("Insider Tips");
        mStrings.add(Configuration.getConfiguration().getSettingsLabel("Label_wdaa_settings").toUpperCase());

        String[] itemName = new String[mStrings.size()];
        itemName = mStrings.toArray(itemName);

        MenuHamAdapter adapter = new MenuHamAdapter(diffactivity, itemName);
        adapter.setSelectedPos(selectedPos);
        // A new pick clears the old row's highlight, stores the position statically for future
        // menus, then navigates.
        adapter.setOnItemSelectedListener(new MenuHamAdapter.OnItemSelected() {
            @Override
            public void itemSelected(int pos, int lastPos) {
                clearSelection(listMenu, lastPos);
                setSelectedPos(pos);
                goToScreen(pos);
            }
        });

        listMenu.setAdapter(adapter);
        listMenu.setItemsCanFocus(true);
    }

    /**
     * Highlights the row by child index, and only when that many children are laid out.
     */
    private void setSelected(int pos, ListView listMenu) {
        if (listMenu != null && listMenu.getChildCount() > pos) {
            View v = listMenu.getChildAt(pos);
            if (v != null) {
                Log.d(TAG, "Is active: " + v.isActivated());
                listMenu.setItemChecked(pos, true);

                View indicator = v.findViewById(R.id.indicator);
                if (indicator != null) indicator.setVisibility(View.VISIBLE);
                TextView title = (TextView) v.findViewById(R.id.item);
                if (title != null) title.setTextColor(Configuration.getMainColor());
            }
        }
    }

    /**
     * The reverse of setSelected. If no child exists at that index, getChildAt returns null and
     * nothing changes.
     */
    private void clearSelection(ListView list, int lastPos) {
        View v = list.getChildAt(lastPos);
        if (v != null) {
            list.setItemChecked(lastPos, false);

            View indicator = v.findViewById(R.id.indicator);
            if (indicator != null) indicator.setVisibility(View.INVISIBLE);
            TextView title = (TextView) v.findViewById(R.id.item);
            if (title != null) title.setTextColor(Configuration.getSubtitleColor());
        }
    }

    /**
     * Dispatch follows the same configuration flags and row order as addDrawerItems, so each
     * position opens the screen named by its row.
     */
    private void goToScreen(int pos) {

        // Logged only; dispatch does not use it.
        final int total = mDrawerList.getChildCount();

        Log.d(TAG, "Get child count: " + total);

        Configuration config = Configuration.getConfiguration();
        // Recomputes row numbers from the same flags as addDrawerItems. With only places and
        // routes on: poiRow=1, eventsRow=-1, routesRow=2, tipsRow=-1, settingsRow=3, matching
        // HOME, places, routes, settings. The value -1 never equals a real position.
        int row = 1;
        final int poiRow = config.canShowPointsOfInterest() ? row++ : -1;
        final int eventsRow = config.canShowEvents() ? row++ : -1;
        final int routesRow = config.canShowRoutes() ? row++ : -1;
        final int tipsRow = config.canShowLocalExpert() ? row++ : -1;
        final int settingsRow = row;

        if (pos == 0) {
            openDelayed(HomeActivity.class);
            StatisticConstants.Hamburguer.suggestions();
        } else if (pos == poiRow) {
            openDelayed(RootPlacesActivity.class);
            StatisticConstants.Hamburguer.places();
        } else if (pos == eventsRow) {
            openDelayed(RootClariceAgendaActivity.class);
            StatisticConstants.Hamburguer.events();
        } else if (pos == routesRow) {
            openDelayed(CollectionListActivity.class);
            StatisticConstants.Hamburguer.collections();
        } else if (pos == tipsRow) {
            openDelayed(LocalExpertActivity.class);
            StatisticConstants.Hamburguer.localExpert();
        } else if (pos == settingsRow) {
            openSettings();
            StatisticConstants.Hamburguer.settings();
        }
    }

    /**
     * The 275 ms delay lets the drawer start closing before the current activity is finished and
     * the target started. activity is null in edit mode, so nothing runs there.
     */
    private void openDelayed(final Class<?> aClass) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null) OpenNewActivity.finishAndStart(activity, aClass);
            }
        }, 275);
    }

    /**
     * Unlike openDelayed, this starts settings without finishing the current activity, so Back
     * returns here.
     */
    private void openSettings() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity != null) OpenNewActivity.start(activity, B2BSettingsActivity.class);
            }
        }, 275);
    }

    private void close() {
        if (mDrawerLayout != null) mDrawerLayout.closeDrawer(Gravity.START);
    }

    /**
     * Static, so it changes the highlighted row for every menu built afterwards.
     */
    public static void setSelectedPos(int pos) {
        selectedPos = pos;
    }

    /**
     * Runs on the main thread by EventBus's onEventMainThread convention. The adapter posts this
     * event on every row click.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(CloseMenuHam event) {
        close();
    }
}
