/*
 * The launch activity shows a branding screen and loops tinted category icons while it decides
 * where the app goes next. onCreate checks that the server can be reached, then runs initApp,
 * which can call syncConfiguration, then gotConfigurationV2, then initApp again before a
 * type-specific loader ends in openHomeScreen or a chooser activity. With no connection, it opens
 * home from offline data or asks the user to retry. Faults are collected by
 * errorHandlingContinuation, which maps them to a dialog. updateUI compares each new UIState with
 * currentState and redraws only the parts that changed, and the static firstTime flag forces one
 * configuration fetch while the class stays loaded.
 */
package pt.beware.wdaa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.renleren.common.CFActivity;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileDownloader;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.OpenNewActivity;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.guestu.guest.GuestHelper;
import com.nineoldandroids.animation.Animator;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.Assert;

import lombok.Data;
import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.common.Localization;
import pt.beware.wdaa.b2b.view.B2BHomeActivity;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.SimpleAnimatorListener;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.home.HomeActivity;
import pt.beware.wdaa.menuHam.MenuHam;
import pt.beware.wdaa.onBoarding.OnBoarding2Activity;
import pt.beware.wdaa.onBoarding.OnBoardingActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.services.Sync;
import pt.beware.wdaa.util.NetworkUtils;

public class SplashScreen extends CFActivity {

    /**
     * Duration passed to the logo, photo and background cross-fades, and to single-view fades
     * through fade().
     */
    public static final int TRANSITION_TIME = 500;
    /**
     * YoYo durations are in milliseconds, so each icon fades in over 1450 ms and out over 1450 ms,
     * making a 2900 ms cycle per icon.
     */
    private static final int ANIM_DURATION = 1450;
    public static final String TAG = CodeUtils.getTag(SplashScreen.class);
    /**
     * Static, so it outlives a single activity instance: only the first initApp call while the
     * class is loaded forces syncConfiguration even when a configuration already exists.
     */
    private static boolean firstTime = true;
    /**
     * Fixed-size list from Arrays.asList, which still allows set, so Collections.shuffle can
     * reorder it in place on each onCreate. It holds 41 icons, so one loading loop shows at most
     * 41 icons before it stops.
     */
    private static List<Integer> drawablesList = Arrays.asList(R.drawable.cat_activities,
                                                               R.drawable.cat_aeroporto,
                                                               R.drawable.cat_apartments,
                                                               R.drawable.cat_aquarios,
                                                               R.drawable.cat_arquitectural,
                                                               R.drawable.cat_artgallery,
                                                               R.drawable.cat_bars,
                                                               R.drawable.cat_bedroom,
                                                               R.drawable.cat_bombeiros,
                                                               R.drawable.cat_bus,
                                                               R.drawable.cat_cafes,
                                                               R.drawable.cat_carnaval,
                                                               R.drawable.cat_clubs,
                                                               R.drawable.cat_diversao,
                                                               R.drawable.cat_elevators,
                                                               R.drawable.cat_espetaculos,
                                                               R.drawable.cat_farmacia,
                                                               R.drawable.cat_gas,
                                                               R.drawable.cat_genericos,
                                                               R.drawable.cat_golf,
                                                               R.drawable.cat_historical_location,
                                                               R.drawable.cat_hospital,
                                                               R.drawable.cat_igreja,
                                                               R.drawable.cat_info_turismo,
                                                               R.drawable.cat_jardins,
                                                               R.drawable.cat_lodging,
                                                               R.drawable.cat_meals,
                                                               R.drawable.cat_mercados,
                                                               R.drawable.cat_metro,
                                                               R.drawable.cat_miradouros,
                                                               R.drawable.cat_museu,
                                                               R.drawable.cat_passeios,
                                                               R.drawable.cat_policia_list,
                                                               R.drawable.cat_praca,
                                                               R.drawable.cat_social_assistance,
                                                               R.drawable.cat_streetart,
                                                               R.drawable.cat_super,
                                                               R.drawable.cat_taxi_branco,
                                                               R.drawable.cat_teatros,
                                                               R.drawable.cat_universidade,
                                                               R.drawable.cat_waterfall);
    /**
     * Its background drawable carries the state's background colour, set directly or cross-faded
     * by updateBackgroundColor.
     */
    private ViewGroup root;
    /**
     * Advanced once at the start of each fade-in; the loop stops when it has no more icons, so
     * next() is never called past the end.
     */
    private Iterator<Integer> drawablesIterator;
    private YoYo.AnimationComposer fadeIn;
    private YoYo.AnimationComposer fadeOut;
    private ImageView loadingImage;
    private ImageView logo;
    private ImageView bigImage;
    private TextView textView;
    /**
     * Handles of the running loop animations, kept only so cancelAnimations can stop them before
     * leaving the screen.
     */
    private YoYo.YoYoString fadeInString;
    private YoYo.YoYoString fadeOutString;

    /**
     * Appended to task chains so every fault ends in a dialog. A faulted task is logged and passed
     * to errorHandling. If that throws, a generic message is shown instead. The original error is
     * then rethrown so the resulting task stays faulted. Cancelled or successful tasks pass
     * through and return null.
     */
    private Continuation<Void, Void> errorHandlingContinuation = new Continuation<Void, Void>() {
        @Override
        public Void then(Task<Void> task) throws Exception {
            if (task.isFaulted()) {
                TaskUtils.logTaskError(task);
                try {
                    errorHandling(task.getError());
                } catch (Exception e) {
                    //noinspection ResultOfMethodCallIgnored
                    Log.w(TAG, e);
                    showEntityError("Ups! There's a problem… please try again later :(");
                }
                throw task.getError();
            }
            return null;
        }
    };
    /**
     * Starts as the empty state (null url, all zeros), so the first updateUI applies every
     * non-zero colour and any url or resource.
     */
    private UIState currentState = new UIState();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A guest build with no app id goes to guest setup instead. The return stops the layout,
        // animations and network checks from running on an activity that is already finishing.
        if (BaseApp.getAppId() <= 0 && BuildConfig.IS_GUEST_APP) {
            startActivity(GuestHelper.get().SetupIntent(this));
            finish();
            return;
        }

        hideKeyboard();

        setContentView(R.layout.splash_screen_v2);

        LocationManager.getManager().start();

        root = (ViewGroup) findViewById(R.id.root);
        loadingImage = (ImageView) findViewById(R.id.image);
        logo = (ImageView) findViewById(R.id.image_logo);
        bigImage = (ImageView) findViewById(R.id.image_large);
        textView = (TextView) findViewById(R.id.loading);

        textView.setText(Localization.tf("Label_wdaa_loading", "Loading..."));

        // Not animated here, so local images are decoded synchronously. Those paths assert that
        // neither image view is visible yet, which only holds for this first call.
        updateUI(false, getInitialUiState());

        // The iterator must be created after the shuffle, because it walks the list in its new
        // order.
        Collections.shuffle(drawablesList);
        drawablesIterator = drawablesList.listIterator();
        fadeInOut();

        // A faulted serverAccessible task means the server is unreachable. The continuation runs
        // on the UI thread, and the trailing errorHandlingContinuation catches faults from every
        // branch, including the initApp chains returned below.
        NetworkUtils.serverAccessible().continueWithTask(new Continuation<Void, Task<Void>>() {
            @Override
            public Task<Void> then(Task<Void> task) throws Exception {

                // Delete data?
                if (shouldDeleteData()) {
                    // Data is cleared before either branch, so the offline check below runs
                    // against the state after clearing.
                    Log.d(TAG, "Delete data");
                    RouteCore.getCore().clear();
                    Utils.deleteData();
                }

                if (!task.isFaulted()) {
                    Log.d(TAG, "Has internet sync");
                    // Yes internet, sync
                    return initApp();
                } else {
                    Log.i(TAG, "No internet, check for data and open");
                    // Offline fallback: with a configuration and at least one route cached, the
                    // home screen opens without syncing.
                    if (hasOfflineDataToOpenHomeScreen()) {
                        Log.d(TAG, "We have data, open home screen");
                        openHomeScreen();
                    } else {
                        // No internet and no data: ask to try again
                        return NetworkUtils.checkServerAccessibleWithUserAlerts(SplashScreen.this)
                                .continueWithTask(new Continuation<Void, Task<Void>>() {
                                    @Override public Task<Void> then(Task<Void> task) throws Exception {
                                        // The user-alert check may be cancelled or faulted; either
                                        // one closes the splash. Only success retries the full
                                        // initApp path.
                                        if (!task.isCancelled() && !task.isFaulted()) {
                                            return initApp();
                                        } else {
                                            finish();
                                        }
                                        return null;
                        }});
                    }
                }

                return null;
            }}, Task.UI_THREAD_EXECUTOR).continueWith(errorHandlingContinuation);
    }

    /**
     * Requires both a stored configuration and a non-empty route collection; either one alone is
     * not enough to open home.
     */
    private boolean hasOfflineDataToOpenHomeScreen() {
        return Configuration.getConfiguration() != null && !RouteCore.getCore().getRoutes().isEmpty();
    }

    /**
     * Order of precedence: the B2C logo resource for B2C; otherwise a valid group state from the
     * registry; otherwise the stored configuration; otherwise a bundled splash image if UIL can
     * resolve one; else a fallback logo resource. Every branch except the configuration and
     * registry ones uses the splash colours from resources.
     */
    private UIState getInitialUiState() {
        int foreground = getResources().getColor(R.color.splash_main_color);
        int background = getResources().getColor(R.color.splash_background_color);

        final UIState state;
        if (Registry.isB2C()) {
            Log.v(TAG, "B2C -> Setting logo_clarice");
            state = UIState.logo(R.drawable.logo_clarice, foreground, background);
        } else {
            // State from Group
            final UIState stateFG = getStateFromRegistryIfPossible();
            if (stateFG != null) {
                state = stateFG;
            } else if (Configuration.getConfiguration() != null) {
                // Not a group member & there is a configuration
                state = getStateFromConfig();
            } else {
                // Not a group member and there isn't a configuration
                String uri = UIL.getUri("splashscreen_image.png");
                if (uri != null) {
                    state = UIState.image(uri, foreground, background);
                } else {
                    state = UIState.logo(R.drawable.logo_guestu, foreground, background);
                }
            }
        }
        return state;
    }

    /**
     * Used once a configuration is known, so the switch from the initial state cross-fades instead
     * of jumping.
     */
    private void updateUiFromConfigurationAnimated() {
        updateUI(true, getStateFromConfig());
    }

    /**
     * Needs a non-null configuration, since it is dereferenced at once. Group members prefer the
     * registry's group branding. DESTINATION and HOSPITALITY show the B2C logo resource. Every
     * other type uses the configured background, which UIState.image replaces with the logo when
     * empty. All non-registry branches take their colours from the theme's nav bar.
     */
    private UIState getStateFromConfig() {
        final Configuration config = Configuration.getConfiguration();
        final Configuration.EntityType entityType = config.getEntityType();
        final UIState state;
        if (entityType == Configuration.EntityType.GROUP_MEMBER) {
            // Group Member: preffer registry over config
            final UIState stateFG = getStateFromRegistryIfPossible();
            if (stateFG != null) {
                state = stateFG;
            } else {
                state = UIState.image(config.getMultimediaBackground(), config.getLogoBC(), BaseApp.theme().getNavBarTextColor(), BaseApp.theme().getNavBarBackgroundColor());
            }
        } else if (entityType == Configuration.EntityType.DESTINATION || entityType == Configuration.EntityType.HOSPITALITY) {
            // B2C. Logo only, plus colors.
            state = UIState.logo(R.drawable.logo_clarice, BaseApp.theme().getNavBarTextColor(), BaseApp.theme().getNavBarBackgroundColor());
        } else {
            state = UIState.image(config.getMultimediaBackground(), config.getLogoBC(), BaseApp.theme().getNavBarTextColor(), BaseApp.theme().getNavBarBackgroundColor());
        }
        return state;
    }

    @Nullable
    private UIState getStateFromRegistryIfPossible() {
        // Returns a state only for a positive original entity id whose registry branding passes
        // isValid. Otherwise it returns null, and callers fall back to the configuration or
        // defaults.
        if (Registry.getOriginalEntityId() > 0) {
            final UIState stateFG = getStateFromRegistryGroup();
            if (stateFG.isValid()) {
                Log.v(TAG, "Group -> Setting state for Group Member");
                return stateFG;
            }
        }
        return null;
    }

    private UIState getStateFromRegistryGroup() {
        final String logo = Registry.getGroupLogo();
        final String bc = Registry.getGroupMultimedia();
        final int background = Registry.getGroupBackgroundColor();
        final int foreground = Registry.getGroupForegroundColor();
        return UIState.image(bc, logo, foreground, background);
    }

    /**
     * Each part is applied only when it differs from currentState. For example, a new state that
     * changes just the background colour triggers only updateBackgroundColor and leaves the text
     * colour and images as they are. A null url or a zero resource never clears what is shown.
     * currentState is replaced afterwards, so the next call compares against this state.
     */
    private synchronized void updateUI(boolean animated, UIState nextState) {
        if (nextState.background != currentState.background) {
            updateBackgroundColor(animated, nextState.background);
        }
        if (nextState.foreground != currentState.foreground) {
            textView.setTextColor(nextState.foreground);
        }
        if (!CodeUtils.equals(nextState.url, currentState.url) && nextState.url != null) {
            // isLogo decides which image view receives the url: the logo view or the full-size
            // bigImage.
            if (nextState.isLogo) {
                setLogo(nextState, animated);
            } else {
                setPhoto(nextState, animated);
            }
        }
        if (nextState.res != currentState.res && nextState.res != 0) {
            setLogo(nextState.res, animated);
        }
        currentState = nextState;
    }

    private void setLogo(UIState nextState, boolean animated) {
        // Animated updates and remote URIs load asynchronously and cross-fade. Only a local URI
        // shown without animation is decoded synchronously on this thread.
        if (animated || URLUtil.isNetworkUrl(nextState.getUri())) {
            setLogoAnimated(nextState.getUri());
        } else {
            setLogoSync(nextState.getUri());
        }
    }

    private void setLogo(int res, boolean animated) {
        if (!animated) {
            // Immediate placement is only allowed before any image is showing; a failed assertTrue
            // throws, so non-animated resource logos are for the initial state only.
            Assert.assertTrue(bigImage.getVisibility() != View.VISIBLE && logo.getVisibility() != View.VISIBLE);
            logo.setImageResource(res);
            logo.setVisibility(View.VISIBLE);
        } else {
            setLogoAnimated(getResources().getDrawable(res));
        }
    }

    private void setLogoSync(String url) {
        Assert.assertTrue(bigImage.getVisibility() != View.VISIBLE && logo.getVisibility() != View.VISIBLE);
        logo.setImageBitmap(UIL.getImage(url, 0, 0));
        logo.setVisibility(View.VISIBLE);
    }

    private void setLogoAnimated(String url) {
        // Only a completed load swaps the views; the listener ignores the other loading callbacks,
        // so a failed load leaves the current image in place.
        UIL.load(url, logo, new SimpleImageLoadingListener() {
            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setLogoAnimated(new BitmapDrawable(getResources(), loadedImage));
            }
        });
    }

    private void setLogoAnimated(Drawable drawable) {
        swapViews(drawable, bigImage, logo);
    }

    private void setPhoto(UIState nextState, boolean animated) {
        if (animated || URLUtil.isNetworkUrl(nextState.getUri())) {
            setPhotoAnimated(nextState.getUri());
        } else {
            setPhotoSync(nextState.getUri());
        }
    }

    private void setPhotoSync(String url) {
        // Same precondition as the synchronous logo path: the photo can only be placed directly
        // while both image views are hidden.
        Assert.assertTrue(bigImage.getVisibility() != View.VISIBLE && logo.getVisibility() != View.VISIBLE);
        bigImage.setImageBitmap(UIL.getImage(url, 0, 0));
        bigImage.setVisibility(View.VISIBLE);
    }

    private void setPhotoAnimated(String url) {
        UIL.load(url, -1, -1, new SimpleImageLoadingListener() {
            @Override public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                setPhotoAnimated(new BitmapDrawable(getResources(), loadedImage));
            }
        });
    }

    private void setPhotoAnimated(Drawable drawable) {
        swapViews(drawable, logo, bigImage);
    }

    /**
     * Three cases. If the other view is showing, the new drawable is set and the two views
     * cross-fade: for example, a photo arriving while the logo is visible fades the logo out and
     * bigImage in. If the target is already showing, its drawable cross-fades in place. If neither
     * is showing, the target simply fades in.
     */
    private void swapViews(Drawable drawable, ImageView otherView, ImageView viewToShow) {
        if (otherView.getVisibility() == View.VISIBLE) {
            viewToShow.setImageDrawable(drawable);
            fade(false, otherView);
            fade(true, viewToShow);
        } else if (viewToShow.getVisibility() == View.VISIBLE) {
            AnimationUtils.setImageDrawableWithXFade(viewToShow, drawable, TRANSITION_TIME);
        } else {
            viewToShow.setImageDrawable(drawable);
            fade(true, viewToShow);
        }
    }

    private void fade(boolean isVisible, View view) {
        // A hidden view is set to alpha 0 before fading in, so the animation starts from
        // transparent rather than from its previous alpha.
        if (view.getVisibility() != View.VISIBLE && isVisible) view.setAlpha(0);
        AnimationUtils.fade(isVisible, view, TRANSITION_TIME);
    }

    /**
     * Posted with runOnUiThread because errors can arrive from continuations on background
     * threads. The dialog cannot be cancelled, so the user must pick OK, which opens home from
     * offline data when present and otherwise finishes.
     */
    private void showEntityError(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen.this);
                builder.setMessage(message);
                builder.setCancelable(false);
                builder.setNeutralButton(Localization.tf("ok", "OK"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (hasOfflineDataToOpenHomeScreen()) {
                            openHomeScreen();
                        } else {
                            finish();
                        }
                    }
                });
                // The extra button for entering a new PIN exists only in builds that allow setting
                // the customer and are not guest builds.
                if (BuildConfig.allowCustomerSet && !BuildConfig.IS_GUEST_APP)
                    builder.setPositiveButton(Localization.tf("Label_wdaa_settings_insertnewpin", "New Pin"), new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            Pin.showPinDialog(SplashScreen.this);
                        }
                    });
                builder.show();
            }
        });
    }

    /**
     * First call, or no stored configuration: fetch it through syncConfiguration, which comes back
     * here through gotConfigurationV2. Later calls branch on the entity type: destinations with
     * onboarding done, single entities and group members load the entity and sync; destinations
     * without onboarding go to the B2C chooser; groups go to home or the member chooser.
     */
    private Task<Void> initApp() {

        final Configuration config = Configuration.getConfiguration();
        Log.d(TAG, "Configuration: " + config);
        final Task<Void> task;
        if (config == null || firstTime) {
            // Cleared before the fetch, so the nested initApp call made from gotConfigurationV2
            // takes the type branch instead of fetching again.
            firstTime = false;
            task = syncConfiguration();
        } else {
            updateUiFromConfigurationAnimated();
            final Configuration.EntityType entityType = config.getEntityType();
            if (entityType == Configuration.EntityType.DESTINATION) {
                // It's Clarice
                Log.d(TAG, "ITS CLARICE");
                if (Registry.isOnBoardingCompleted()) {
                    Log.d(TAG, "LOAD CLARICE");
                    //Ja fez a boarding ir para a  homeScreen
                    task = loadEntitySyncContentsAndOpenHomeScreen();
                } else {
                    Log.d(TAG, "Fetch locations");
                    // The fetched locations are not read here; the chooser opens only if the fetch
                    // succeeds, and a fault propagates to the caller's error handling.
                    task = LocationsB2C.cacheFetch().onSuccess(new Continuation<List<LocationsB2C>, Void>() {
                        @Override public Void then(Task<List<LocationsB2C>> locationsTask) throws Exception {
                            // Load the list of places.
                            chooseDestinationB2C();
                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR);
                }
            } else if (entityType == Configuration.EntityType.ENTITY) {
                //It's an singular entity
                Log.d(TAG, "ITS ENTITY");
                task = loadEntitySyncContentsAndOpenHomeScreen();
            } else if (entityType == Configuration.EntityType.GROUP) {
                //It's a group of entities
                Log.d(TAG, "ITS GROUP LOAD ENTITY");
                task = Entity.getEntityV2().onSuccess(new Continuation<Entity, Void>() {
                    @Override
                    public Void then(Task<Entity> task) throws Exception {
                        if (Registry.hasChoseMember()) {
                            // This sync chain is not returned into the outer task, which completes
                            // first, so it gets its own errorHandlingContinuation to report
                            // faults.
                            syncContentsAndOpenHomeScreen().continueWith(errorHandlingContinuation);
                        } else {
                            chooseDestinationB2B();
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
            } else if (entityType == Configuration.EntityType.GROUP_MEMBER) {
                // Entity from a Group
                Log.d(TAG, "ITS GROUP MEMBER");
                task = loadEntitySyncContentsAndOpenHomeScreen();
            } else {
                // Unknown types yield a faulted task holding a RuntimeException; errorHandling
                // treats it as a non-Volley error and shows the generic unknown-error dialog.
                task = Task.forError(new RuntimeException(entityType + " not a valid type."));
            }
        }
        return task;
    }

    private void pickLanguage() {
        Log.d(TAG, "Setting the current language");

        SetupHelpers.chooseBestLanguageConfig();
    }

    private void pickSafeLanguage() {
        Log.d(TAG, "Setting the current SAFE language");

        SetupHelpers.chooseSystemLanguageConfig();
    }

    private synchronized void updateBackgroundColor(final boolean animated, final int newColor) {
        // Posting to root runs the change on the UI thread after pending view work; the
        // synchronized lock covers only the posting, not the drawing.
        root.post(new Runnable() {
            public void run() {
                final ColorDrawable colorDrawable = new ColorDrawable(newColor);
                if (animated) {
                    AnimationUtils.setBackgroundDrawableWithXFade(root, colorDrawable, TRANSITION_TIME);
                } else {
                    root.setBackground(colorDrawable);
                }
            }
        });
    }

    /**
     * Translations are requested only when none are loaded; otherwise a completed task stands in.
     * Both requests run in parallel, and whenAll waits for both. onSuccessTask continues only if
     * both succeed, so either failure reaches errorHandling as a fault.
     */
    private Task<Void> syncConfiguration() {

        //Get & update translations
        final Task<Void> localizationsTask;
        if (Localization.isEmpty()) {
            localizationsTask = RouteCore.getCore().getOnlineAppTranslations();
        } else {
            localizationsTask = Task.forResult(null);
        }

        final Task<Configuration> configTask = Configuration.tryFetchConfiguration();

        return Task.whenAll(CFListUtils.list(new Task<?>[]{localizationsTask, configTask}))
                .onSuccessTask(new Continuation<Void, Task<Void>>() {
                    @Override public Task<Void> then(Task<Void> task) throws Exception {
                        updateUiFromConfigurationAnimated();
                        return gotConfigurationV2(Configuration.getConfiguration());
                    }}, Task.UI_THREAD_EXECUTOR);
    }

    private Task<Void> loadEntitySyncContentsAndOpenHomeScreen() {
        Log.d(TAG, "Load entity");
        // This translation request is started but not awaited, so loading the entity does not wait
        // for it.
        if (Localization.isEmpty()) {
            Log.d(TAG, "Requesting Localizations");
            RouteCore.getCore().getOnlineAppTranslations();
        }

        // An entity chosen on an earlier run skips the entity fetch and goes straight to syncing.
        if (Registry.hasChoseEntity()) {
            return syncContentsAndOpenHomeScreen();
        }

        return Entity.getEntityV2().onSuccessTask(new Continuation<Entity, Task<Void>>() {
            @Override public Task<Void> then(Task<Entity> entityTask) throws Exception {
                Log.d(TAG, "Set chose entity flag");
                Registry.get().setChoseEntity();

                final ArrayList<Integer> contentLevels = entityTask.getResult().getContentLevels();
                // An empty content-level list leaves any stored levels unchanged instead of
                // replacing them.
                if (!contentLevels.isEmpty()) {
                    Registry.get().setContentLevels(contentLevels);
                }
                return syncContentsAndOpenHomeScreen();
            }
        });
    }

    /**
     * Language and global styles are set before the sync starts. With the download_all intent
     * extra, completion also waits for the multimedia check and for the file downloader to finish.
     * The bookkeeping and navigation on success run on the UI thread, and last-successful-sync is
     * recorded only after all of this has succeeded.
     */
    private Task<Void> syncContentsAndOpenHomeScreen() {

        pickLanguage();

        BaseApp.theme().updateGlobalStyles(this);

        Log.d(TAG, "Sync the app");
        Task<Void> syncTask = Sync.syncV2();

        boolean downloadAll = getIntent().getBooleanExtra("download_all", false);

        if (downloadAll) {
            syncTask = syncTask.onSuccessTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {

                    RouteCore.getCore().checkMultimedia();

                    return FileDownloader.taskForFinish();
                }
            });
        }

        return syncTask.onSuccess(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                Log.d(TAG, "Sync finished");
                Registry.get().setBaseMultimediaUrl(RouteCore.getCore().getAnyBaseMultimediaUrl());
                checkForInsiderTips();
                Registry.get().setLastSuccessfulSync();
                openHomeScreen();
                return null;
            }}, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Destinations are marked as not B2B and go to onboarding until it has been seen, returning an
     * already completed task. Every other type is marked B2B. Both paths otherwise re-enter
     * initApp, which now takes the type branch because firstTime is false.
     */
    private Task<Void> gotConfigurationV2(Configuration config) {
        Task<Void> task;
        Log.d(TAG, "Got configuration typeID: " + config.getEntityTypeID());
        if (config.getEntityType() == Configuration.EntityType.DESTINATION) {
            Registry.get().setIsB2B(false);
            if (showOnboarding()) {
                Log.d(TAG, "Show onboarding");
                new OpenNewActivity(this, OnBoardingActivity.class, true).go(null);
                task = Task.forResult(null);
            } else {
                task = initApp();
            }
        } else {
            Registry.get().setIsB2B(true);
            task = initApp();
        }

        return task;
    }

    /**
     * Volley errors are mapped by kind and status. NoConnectionError shows the service-unavailable
     * dialog. A missing response counts as status 0. Status 500 or above shows the generic
     * message. Status 400 to 499, or any NetworkError, shows the not-available message for the
     * current mode. Anything else is generic. For example, a 503 falls into the first status check
     * and gets the generic text, a 404 gets the not-available text, and a timeout with no response
     * (status 0, not a NetworkError) gets the generic text.
     */
    private void errorHandling(Exception e) {

        if (e instanceof VolleyError) {
            Log.w(TAG, "Error syncing routes: " + e.toString());

            // There is no connection, raise an error if no data is available.
            if (e instanceof NoConnectionError) {
                NetworkUtils.buildServiceNotAvailable(this).show();
            } else {
                // Errors without a server response have no status code
                final NetworkResponse response = ((VolleyError) e).networkResponse;
                final int errorCode = response != null ? response.statusCode : 0;
                Log.d(TAG, "Status code: " + errorCode);

                final String message;
                // The 500 check must come before the 400 check, or server errors would take the
                // not-available message.
                if (errorCode >= 500) {
                    showEntityError("There was an unknown error. Sorry.");
                } else if (errorCode >= 400 || e instanceof NetworkError) {
                    Log.d(TAG, "Internal server error");
                    if (Registry.isB2B()) {
                        message = "GuestU is not available, we apologise please try again later";
                    } else {
                        message = "Clarice is not available, we apologise please try again later";
                    }
                    showEntityError(message);
                } else {
                    Log.w(TAG, "Sync Error: ", e);
                    message = "There was an unknown error. Sorry.";
                    showEntityError(message);
                }
            }
        } else {
            Log.w(TAG, "Sync Error: ", e);

            final String message = "There was an unknown error. Sorry.";

            showEntityError(message);
        }
    }

    private void checkForInsiderTips() {
        Log.d(TAG, "Check for insider tips");
        // Reset first so a flag from an earlier sync does not persist; it turns true at the first
        // route in the LOCAL_EXPERT section.
        Registry.get().setLocalExpert(false);
        Collection<Route> routes = RouteCore.getCore().getRoutes();
        for (Route r : routes) {
            if (r.getAppSectionCode() == Route.AppSectionCode.LOCAL_EXPERT) {
                Registry.get().setLocalExpert(true);
                break;
            }
        }
    }

    /**
     * Uses the system language, because no language has been chosen yet in the group flow. The
     * isFinishing guard stops a second navigation if the activity is already closing.
     */
    private void chooseDestinationB2B() {
        // Defalt language if language was not chosen
        pickSafeLanguage();

        Log.d(TAG, "CHOOSE LOCATION");
        if (!isFinishing()) {
            Intent intent = Router.getGroupMemberListIntent(this);
            startActivity(intent);
            cancelAnimations();
            finish();
        }
    }

    /**
     * Unlike the B2B chooser, this one applies the best language match and passes NO_BACK to the
     * onboarding activity.
     */
    protected void chooseDestinationB2C() {
        // Defalt language if language was not chosen
        pickLanguage();

        Log.d(TAG, "Choose destination");
        if (!isFinishing()) {
            cancelAnimations();
            OpenNewActivity o = new OpenNewActivity(this, OnBoarding2Activity.class, true, OpenNewActivity.TransitionAnimation.FADE);
            o.getExtras().putExtra("NO_BACK", true);
            o.go(null);
        }
    }

    /**
     * Needs a stored configuration, which it dereferences. Both callers guarantee one: the offline
     * path checks it, and the sync path runs after it is fetched. The new-task and clear-task
     * flags make the chosen home activity the root of a fresh task, and the menu selection is
     * reset to the first entry.
     */
    private void openHomeScreen() {
        Log.d(TAG, "Open home screen");
        if (!isFinishing()) {
            MenuHam.setSelectedPos(0);

            cancelAnimations();
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Configuration config = Configuration.getConfiguration();
            if (config.getEntityType() == Configuration.EntityType.DESTINATION) {
                i.setClass(SplashScreen.this, HomeActivity.class);
            } else {
                i.setClass(SplashScreen.this, B2BHomeActivity.class);
            }
            startActivity(i);
            finish();
        }
    }

    /**
     * True until the seen_onboarding preference is set, so a fresh install with no stored value
     * shows onboarding.
     */
    private boolean showOnboarding() {

        SharedPreferences prefs = PreferencesManager.getSharedPreferences();
        Log.d(TAG, "Show onboarding: " + prefs.getBoolean("seen_onboarding", false));

        return !prefs.getBoolean("seen_onboarding", false);
    }

    /**
     * Two composers chain each other in a loop. A fade-in swaps in the next icon, tinted with the
     * current foreground, as it starts. When it ends, a fade-out plays if icons remain, and each
     * fade-out end starts another fade-in. A cancel on either one nulls both composers, and the
     * end handlers check for null before chaining, so the loop cannot restart.
     */
    private void fadeInOut() {

        fadeIn = YoYo.with(Techniques.FadeIn);
        fadeOut = YoYo.with(Techniques.FadeOut);

        fadeOut.withListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animator) {
                animator.removeAllListeners();
                animator.removeListener(this);
                if (fadeIn != null) {
                    fadeInString = fadeIn.playOn(loadingImage);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log.d(TAG, "Cancelling animation fadeOu");
                animator.removeAllListeners();
                animator.removeListener(this);
                fadeOut = null;
                fadeIn = null;
            }
        }).duration(ANIM_DURATION);

        fadeIn.withListener(new SimpleAnimatorListener() {
            @Override public void onAnimationStart(Animator animation) {
                loadingImage.setAlpha(0);
                // The foreground is read at each start, so a colour change applied by updateUI
                // tints the next icon.
                loadingImage.setImageDrawable(ImageUtils.tint(getResources(), drawablesIterator.next(), currentState.foreground));
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                animator.removeListener(this);
                animator.removeAllListeners();
                if (drawablesIterator.hasNext() && fadeOut != null) {
                    fadeOutString = fadeOut.playOn(loadingImage);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                Log.d(TAG, "Cancelling animation fadeIn");

                animator.removeAllListeners();
                animator.removeListener(this);
                fadeOut = null;
                fadeIn = null;
            }
        }).duration(ANIM_DURATION);

        fadeInString = fadeIn.playOn(loadingImage);
    }

    /**
     * Both stored handles are stopped, so whichever half of the loop is running gets cancelled
     * before navigation.
     */
    private void cancelAnimations() {
        Log.d(TAG, "Cancel animations");
        if (fadeInString != null) {
            fadeInString.stop(false);
        }
        if (fadeOutString != null) {
            fadeOutString.stop(false);
        }
    }

    private boolean shouldDeleteData() {
        return getIntent().getBooleanExtra("delete_data", false);
    }

    /**
     * Lombok generates the getters, equals, hashCode and toString. The constructor takes only the
     * uninitialised final fields, in declaration order: url, res, isLogo, foreground, background.
     * A url and a drawable resource are alternative image sources.
     */
    @Data @RequiredArgsConstructor
    static class UIState {

        // Raw URL
        final String url;

        // Logo
        final int res;
        /**
         * Routes a url to the logo view when true and to bigImage otherwise; resource logos always
         * go to the logo view.
         */
        final boolean isLogo;

        // Colors
        final int foreground;
        final int background;

        // Resolved image URI, cached lazily; the reference itself marks "no URI"
        private final AtomicReference<Object> uri = new AtomicReference<>();

        /**
         * The empty state used as the initial currentState; isValid is false for it.
         */
        UIState() {this(null, 0, false, 0, 0);}

        /**
         * Resolves url through UIL once, with double-checked locking on the reference. Null in the
         * reference means not yet resolved, so only one thread calls UIL. A failed lookup stores
         * the reference itself, which is returned as null afterwards without asking UIL again.
         */
        public String getUri() {

            Object result = uri.get();

            if (result == null) {
                synchronized (uri) {
                    result = uri.get();
                    if (result == null) {
                        final String imageUri = UIL.getUri(url);
                        if (imageUri != null) {
                            result = imageUri;
                        } else {
                            result = uri;
                        }
                        this.uri.set(result);
                    }
                }
            }

            if (result == uri) return null;

            return (String) result;
        }

        /**
         * An empty image falls back to the logo url and marks the state as a logo. For example,
         * image "" with logo "l.png" gives url "l.png" and isLogo true, while a non-empty image
         * keeps isLogo false.
         */
        static UIState image(String image, String logo, int fg, int bg) {
            final boolean isLogo;
            if (StringUtils.isEmpty(image)) { image = logo; isLogo = true; } else {isLogo = false;}
            return new UIState(image, 0, isLogo, fg, bg);
        }
        static UIState image(String image, int foreground, int background) {
            return new UIState(image, 0, false, foreground, background);
        }
        static UIState logo(@DrawableRes int logo, int foreground, int background) {
            return new UIState(null, logo, true, foreground, background);
        }

        /**
         * Requires an image source and two non-zero colours, so a registry colour of 0 makes the
         * group branding count as missing.
         */
        boolean isValid() {
            return (url != null || res != 0) && background != 0 && foreground != 0;
        }
    }
}
