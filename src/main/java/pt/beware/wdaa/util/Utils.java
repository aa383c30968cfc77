/*
 * Static helpers for the app's screens: drawing icons inside theme-coloured circles, merging and
 * de-duplicating map points and favourites from the database, building weather requests, and
 * registering for push and concierge services. They also read which screen a fragment shows and
 * build shadows, dialogs, text views and rating labels. Several helpers return Bolts tasks, so
 * callers chain on a load or a user's choice instead of waiting. The only shared mutable state is
 * the cached weather builder, keyed by the current entity id. A screen travels through Bundle and
 * Intent extras: the setAppScreen methods write SCREEN_ID and CUSTOM_SCREEN, and getAppScreen
 * reads them back.
 */
package pt.beware.wdaa.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import butterknife.BindViews;
import butterknife.ButterKnife;

import com.renleren.common.CFApp;
import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.GooglePlay;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nineoldandroids.animation.ValueAnimator;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RCLocation;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.HotlineChat;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.concierge.Pojos.RegisterRes;
import pt.beware.wdaa.concierge.Utils.ConciergeUtils;
import pt.beware.wdaa.concierge.Utils.ParamsBuilder;
import pt.beware.wdaa.favorites.FavoritesManager;
import pt.beware.wdaa.old_stuff.Config;
import pt.beware.wdaa.screens.AppScreen;
import pt.beware.wdaa.screens.AppView;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.weather.Meteo;
import pt.beware.wdaa.weather.WeatherFragment;

import rx.Observer;

public final class Utils {
    private static final String TAG = CodeUtils.getTag(Utils.class);
    /**
     * Value written under SCREEN_ID when the screen object itself is carried in CUSTOM_SCREEN. It
     * must differ from -1, which getAppScreen treats as a missing id.
     */
    public static final int IS_CUSTOM_SCREEN = -2;

    private Utils() {
    }


    /**
     * Uses a 40dp circle. The string is handed to the image loader as the icon's source.
     */
    public static BitmapDrawable iconInCircle(String icon) {
        return iconInCircle(icon, 40);
    }

    /**
     * The px argument is treated as dp. The icon is fetched at the inscribed square's size
     * converted to pixels, and the circle size is passed on unchanged for the bitmap overload to
     * convert.
     */
    public static BitmapDrawable iconInCircle(String icon, final int px) {
        int iconSize = ImageUtils.dp2px(sizeForIconInCircle(px));
        return iconInCircle(UIL.getImage(icon, iconSize), px);
    }

    /**
     * Draws the same result as the synchronous overload, but the icon loads through a task and the
     * circle is composed in the continuation, using the original dp size.
     */
    public static Task<BitmapDrawable> iconInCircleAsync(String icon, final int circleSizeDp) {
        int iconSizeDp = sizeForIconInCircle(circleSizeDp);
        int iconSizePx = ImageUtils.dp2px(iconSizeDp);
        return UIL.loadTask(icon, iconSizePx, iconSizePx).continueWith(new Continuation<Bitmap, BitmapDrawable>() {
            @Override
            public BitmapDrawable then(Task<Bitmap> task) throws Exception {
                return iconInCircle(task.getResult(), circleSizeDp);
            }
        });
    }

    /**
     * Side of the square that fits inside a circle of the given size (minus a 1dp margin on each side).
     */
    public static int sizeForIconInCircle(int px) {
        // Worked example: 40 gives (40-2)^2 = 1444, then 1444/2 = 722 and sqrt ≈ 26.87, truncated
        // to 26. That is the side of a square whose diagonal is 38.
        double area = Math.pow(px-2, 2);
        return (int) Math.sqrt(area/2) ;
    }

    /**
     * Draws a filled circle of px dp in the theme's colorOverWhite and centres the icon on it,
     * tinted white. With no icon, a smaller circle the size of the inscribed square, in
     * colorOverColorOverWhite, is centred instead, so the result is never blank.
     */
    @NonNull
    public static BitmapDrawable iconInCircle(@Nullable Bitmap icon, int px) {
        int size = ImageUtils.dp2px(px);
        int iconSize = ImageUtils.dp2px(sizeForIconInCircle(px));
        Bitmap circle = ImageUtils.getCircleBitmap(size, BaseApp.theme().colorOverWhite());
        if (icon == null) {
            icon = ImageUtils.getCircleBitmap(iconSize, BaseApp.theme().colorOverColorOverWhite());
        } else {
            icon = ImageUtils.tintBitmap(icon, Color.WHITE);
        }
        Bitmap composed = ImageUtils.drawOnMiddle(circle, icon);
        return new BitmapDrawable(CFApp.getContext().getResources(), composed);
    }

    /**
     * Null or NaN gives an empty string. Otherwise the distance is truncated to whole units before
     * formatting, so 12.9 is formatted as 12.
     */
    public static String distanceToText(Float distance) {
        return (distance == null || distance.isNaN()) ? "" : UnitUtils.stringForDistance(distance.intValue());
    }

    /**
     * Gathers route points plus POI and user points, then keeps one point per originalId. Points
     * without an originalId are dropped.
     */
    public static ArrayList<Point> getPoints() {
        Log.d("PLACES", "Get Points");

        ArrayList<Point> allPoints = new ArrayList<>(RouteCore.getRoutePoints());
        List<Point> pois = RouteCore.getPoisOfType(Point.PointType.POI, Point.PointType.user);
        allPoints.addAll(pois);

        SparseArray<Point> pointsByOriginalId = new SparseArray<>();
        for (Point p : allPoints) {
            Integer originalId = p.getOriginalId();
            if (originalId == null) continue;
            Point original = pointsByOriginalId.get(originalId);
            // Route points are added first, so the first point seen for an id is kept unless
            // isBetterThan prefers a later one.
            if (original == null || isBetterThan(p, original)) pointsByOriginalId.put(originalId, p);
        }

        return CFListUtils.sparseArrayToList(pointsByOriginalId);
    }

    /**
     * True only when the kept point's route is no_sequence and the candidate's route is not. A
     * point from a sequenced route therefore replaces one from an unordered route, and nothing
     * else changes the choice.
     */
    private static boolean isBetterThan(Point newPoint, Point original) {
        return original.getRoute().getType() == Route.RouteType.no_sequence
                && newPoint.getRoute().getType() != Route.RouteType.no_sequence;
    }

    /**
     * Resolves favourite ids to points in two steps. First come route points, one per originalId
     * through groupBy. Then ids still unmatched are looked up in the plain point table.
     */
    @NonNull
    public static ArrayList<Point> getFavoritePoints() {
        ArrayList<Point> points = new ArrayList<>();
        try {
            {
                RuntimeExceptionDao<RoutePoint, Integer> routePointDao = DatabaseHelper.getRoutePointDao();
                QueryBuilder<RoutePoint, Integer> rpQb = routePointDao.queryBuilder();
                rpQb.where().in("originalId", FavoritesManager.getFavorites());
                rpQb.groupBy("originalId");
                List<RoutePoint> query = rpQb.query();
                points.addAll(query);
            }
            {
                // Works on its own list, so the removals below stay local to this method.
                ArrayList<Integer> ids = new ArrayList<>(FavoritesManager.getFavorites());
                //remove found ids
                for (Point p : points) {
                    // getOriginalId yields an Integer, so this calls List.remove(Object) and drops
                    // the matching id value. An int here would select the remove-by-index overload
                    // instead.
                    ids.remove(p.getOriginalId());
                }
                //if there are ids left, get 'em
                if (!ids.isEmpty()) {
                    RuntimeExceptionDao<Point, Integer> pointDao = DatabaseHelper.getPointRuntimeDao();
                    QueryBuilder<Point, Integer> pointsQb = pointDao.queryBuilder();
                    pointsQb.where().in("originalId", ids);
                    pointsQb.groupBy("originalId");
                    List<Point> query = pointsQb.query();
                    points.addAll(query);
                }
            }
        } catch (SQLException e) {
            Log.e(TAG, "" + e.getMessage(), e);
            // Any SQL failure also discards points found by the first query, so callers get either
            // the full result or an empty list, never null.
            points = new ArrayList<>();
        }
        return points;
    }

    /**
     * Cache shared by every caller of getWeatherBuilder. It is valid only for the entity whose id
     * is held in sWeatherBuilderEntityId.
     */
    private static Meteo.Builder sWeatherBuilder;
    private static int sWeatherBuilderEntityId;

    /**
     * Returns the cached builder while the entity is unchanged, refreshing its unit system on each
     * call so a changed setting applies. A different entity id, or no cached builder, triggers a
     * rebuild. When the entity has no location the result is null, and since null is what gets
     * cached, the next call tries again.
     */
    @Nullable
    public static Meteo.Builder getWeatherBuilder() {
        int entityId = Entity.getEntity().getId();
        if (sWeatherBuilderEntityId != entityId || sWeatherBuilder == null) {
            sWeatherBuilderEntityId = entityId;
            sWeatherBuilder = createWeatherBuilder();
        } else sWeatherBuilder.system(UnitUtils.getSystem());
        return sWeatherBuilder;
    }

    /**
     * Shows a toast and returns null when the entity has no coordinates. Otherwise it builds at
     * the entity's location with the current unit system.
     */
    @Nullable
    private static Meteo.Builder createWeatherBuilder() {
        Meteo.Builder weather = null;
        RCLocation entityLoc = Entity.getEntity().getLocation();
        if (entityLoc == null) CodeUtils.toast("No Entity coordinates set.");
        else weather = new Meteo.Builder().location(entityLoc).system(UnitUtils.getSystem());
        return weather;
    }

    /**
     * Starts push-token and concierge registration together and completes when both finish. A
     * failure in either goes to LogErrorContinuation instead of reaching the caller as a result.
     */
    public static Task<Void> cloudMessagingRegistration(Activity activity) {
        return Task.whenAll(CFListUtils.<Task<?>>list(registerPushToken(activity), registerWithConcierge())).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Registers only when not yet registered and both a phone number and a username are present.
     * Otherwise it returns an already-completed null task, so whenAll is not held up.
     */
    private static Task<RegisterRes> registerWithConcierge() {
        if (!ConciergeUtils.isRegistered() && ConciergeUtils.hasPhoneNumber() && ConciergeUtils.hasUsername()) {
            return BaseApp.interactorsFactory.getConciergeServerInteractor().registerUser();
        } else {
            return Task.forResult(null);
        }
    }

    /**
     * Call this to enable push notifications.
     */
    public static Task<Void> registerPushToken(final Context context) {

        // The continuation runs only if token registration succeeds. The token is then sent to the
        // push-notification API with the accommodation, trip profile, location and user ids, and
        // handed to the chat service.
        return GooglePlay.CloudMessaging.registerCloudMessaging(context, Config.GCM_PROJECT_NUMBER).onSuccess(new Continuation<String, Void>() {
            @Override
            public Void then(Task<String> task) throws Exception {
                String regPushId = task.getResult();
                String params = new ParamsBuilder().addAccommodationId().addTripProfileId().addLocationId().addUserId().build();
                MySightApi2.Get().getPushNotificationAPI().sendPushNotificationId(regPushId, BuildConfig.allowCustomerSet, params);
                HotlineChat.setGcmToken(context, regPushId);
                return null;
            }
        });

    }

    /**
     * "Animates" the location blurred image onto the specified view.
     */
    public static void setBlurredLocationImageOnView(final ImageView imageView) {
        // Centre-crop is set first, so the immediate image and the faded-in image fill the view
        // the same way.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap cachedBlurredLocationImage = ImageCache.getCachedBlurredLocationImage();
        // A cached image is set at once without a fade. Otherwise the image is fetched and
        // cross-faded in over 1000 ms once the task succeeds.
        if (cachedBlurredLocationImage != null) {
            imageView.setImageBitmap(cachedBlurredLocationImage);
        } else {
            ImageCache.getBlurredLocationImage(imageView.getContext()).onSuccess(new Continuation<Bitmap, Void>() {
                @Override
                public Void then(Task<Bitmap> task) throws Exception {
                    AnimationUtils.setImageBitmapWithXFade(imageView, task.getResult(), 1000);
                    return null;
                }
            });
        }
    }

    /**
     * Does nothing below API 21, where View elevation is unavailable. Otherwise it animates over
     * 200 ms from 0 to 6dp when set is true, or from 6dp back to 0.
     */
    public static void animateSetElevation(boolean set, final NavBar navBar) {
        if (Build.VERSION.SDK_INT < 21) return;

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(set ? new float[]{0, ImageUtils.dp2px(6)} : new float[]{ImageUtils.dp2px(6), 0}).setDuration(200);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            @TargetApi(21)
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float o = (Float) valueAnimator.getAnimatedValue();
                navBar.setElevation(o);
            }
        });
        valueAnimator.start();
    }

    @Nullable
    public static AppScreen getAppScreen(@Nullable Bundle arguments) {
        AppScreen screen = null;
        if (arguments != null) {
            // -1 is the default when the key is absent, so it marks a bundle without a screen.
            // IS_CUSTOM_SCREEN means the screen object was stored under CUSTOM_SCREEN. Any other
            // value is looked up in the configuration and may still yield null.
            int screenId = arguments.getInt("SCREEN_ID", -1);
            if (screenId == IS_CUSTOM_SCREEN) {
                screen = (AppScreen) arguments.getSerializable("CUSTOM_SCREEN");
            } else if (screenId == -1) {
                Log.w("getAppScreen", "Extra 'SCREEN_ID' doesn't exist!");
            } else {
                screen = Configuration.getConfiguration().getScreen(screenId);

                if (screen == null) {
                    Log.e("getAppScreen", "Screen with ID " + screenId + " was not found!");
                }
            }
        }
        return screen;
    }

    /**
     * Returns the name of the screen referenced by the provided arguments bundle.
     *
     * @param arguments Arguments of a AppFragment.
     * @return screen's name or null if not found
     */
    @Nullable
    public static String getAppScreenName(Bundle arguments) {
        AppScreen appScreen = getAppScreen(arguments);
        return appScreen != null ? appScreen.getName() : null;
    }

    /**
     * @param intent For convenience. It is returned with the extra set, or null if null was passed in.
     */
    @Nullable
    public static Intent setAppScreenExtra(@Nullable Intent intent, @NonNull AppScreen screen) {
        // Stores only the id, so the receiver resolves the screen from the configuration. Use
        // setAppScreenCustom for a screen that must travel whole.
        return intent == null ? null : intent.putExtra("SCREEN_ID", screen.getId());
    }

    @Nullable
    public static Intent setAppScreenCustom(@Nullable Intent intent, @NonNull AppScreen screen) {
        if (intent == null) return null;
        // Writes the screen object plus the IS_CUSTOM_SCREEN marker, which getAppScreen checks
        // before any configuration lookup.
        return intent.putExtra("CUSTOM_SCREEN", screen).putExtra("SCREEN_ID", Utils.IS_CUSTOM_SCREEN);
    }

    public static void setElevation(boolean set, View v) {
        setElevation(set, v, ImageUtils.dp2px(6));
    }

    /**
     * The last argument is already in pixels. Nothing happens below API 21 or for a null view, and
     * a false set resets elevation to 0.
     */
    public static void setElevation(boolean set, View v, int dp2px) {
        if (Build.VERSION.SDK_INT < 21) return;
        if (v != null) v.setElevation(set ? dp2px : 0);
    }

    @Nullable
    public static AppView getAppView(Bundle arguments) {
        AppView appView = null;
        AppScreen appScreen = getAppScreen(arguments);
        if (appScreen != null) {
            // arguments is non-null here, because getAppScreen returns null for a null bundle. A
            // missing VIEW_ID is logged and yields null.
            int viewId = arguments.getInt("VIEW_ID", -1);
            if (viewId == -1) Log.e(TAG, "View ID is missing! Screen is " + appScreen);
            else appView = appScreen.getView(viewId);
        }
        return appView;
    }

    /**
     * Adapts a Bolts continuation to an Rx observer. A faulted task reports onError and rethrows,
     * so the chained task stays faulted. A completed task's result goes to onNext and is passed
     * on. When complete is true, onCompleted follows either outcome.
     */
    @NonNull
    public static <T> Continuation<T, T> continuationToObserver(final Observer<T> observer, final boolean complete) {
        return new Continuation<T, T>() {
            @Override
            public T then(Task<T> task) throws Exception {
                if (task.isFaulted()) {
                    observer.onError(task.getError());
                    if (complete) observer.onCompleted();
                    throw task.getError();
                } else if (task.isCompleted()) {
                    T result = task.getResult();
                    // A null result throws here before the observer hears anything, so onNext
                    // never receives null.
                    if (result == null) throw new NullPointerException();
                    observer.onNext(result);
                    if (complete) observer.onCompleted();
                    return result;
                } else {
                    throw new RuntimeException("uh…?");
                }
            }
        };
    }

    /**
     * Gradient from fully transparent at the top to black at alpha 200 at the bottom.
     */
    public static void setBottomShadow(View view) {
        view.setBackground(shadeDrawable(0, 0, 200));
    }

    /**
     * Black at alpha 200 at the top, fading to fully transparent at the bottom.
     */
    public static void setTopShadow(View view) {
        view.setBackground(shadeDrawable(200, 0, 0));
    }

    public static GradientDrawable getTopBottomShadow() {
        // Dark at both edges (alpha 110), clearing over three stops from the top and two from the
        // bottom, with four fully clear stops in the middle.
        return shadeDrawable(110, 90, 50, 0, 0, 0, 0, 90, 110);
    }

    @NonNull
    public static String getTranslatedUnit(UnitUtils.System unit) {
        String us;
        // Only METRIC and IMPERIAL are handled. Any other constant throws
        // UnsupportedOperationException, so a new unit system needs its own case and label here.
        switch (unit) {
            case METRIC:
                us = Localization.tf("Label_wdaa_metric");
                break;
            case IMPERIAL:
                us = Localization.tf("Label_wdaa_imperial");
                break;
            default:
                throw new UnsupportedOperationException("Not implemented");
        }
        return us;
    }

    /**
     * Scales each fraction by opacityLevel and truncates toward zero. For example, level 200 with
     * fractions 0.5 and 0.33 gives 100 and 66. Fractions from 0 to 1 with a level up to 255 keep
     * the results valid alphas.
     */
    public static int[] convert(int opacityLevel, float... fractions) {
        int[] ints = new int[fractions.length];
        for (int i = 0; i < fractions.length; i++) {
            ints[i] = (int) (fractions[i] * opacityLevel);
        }
        return ints;
    }

    /**
     * Each entry is an alpha for black, listed top to bottom. The array is overwritten in place
     * with packed colours, so a caller's array holds colours afterwards; for example, 200 becomes
     * Color.argb(200, 0, 0, 0).
     */
    public static GradientDrawable shadeDrawable(int... opacities) {
        // convert from alpha to full colour
        for (int i = 0; i < opacities.length; i++) {
            opacities[i] = Color.argb(opacities[i], 0, 0, 0);
        }
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, opacities);
    }

    /**
     * Returns a new view whose background is the shade gradient. The opacities array is
     * overwritten just as in shadeDrawable.
     */
    public static View shadeView(Context ctx, int... opacities) {
        View view = new View(ctx);
        view.setBackground(shadeDrawable(opacities));
        return view;
    }

    /**
     * Same as shadeDrawable, including the in-place overwrite of the array, but the gradient runs
     * left to right.
     */
    public static GradientDrawable shadeDrawableLR(int... opacities) {
        // convert from alpha to full colour
        for (int i = 0; i < opacities.length; i++) {
            opacities[i] = Color.argb(opacities[i], 0, 0, 0);
        }
        return new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, opacities);
    }

    /**
     * Uses the configured opacity level as the scale for the fractions.
     */
    public static GradientDrawable shadeDrawableLR(float... fractions) {

        return shadeDrawableLR(Configuration.getConfiguration().getOpacityLevel(), fractions);
    }

    public static GradientDrawable shadeDrawableLR(int opacityLevel, float... fractions) {
        // convert returns a new array, so the in-place overwrite never reaches the caller's
        // fractions.
        int[] ints = convert(opacityLevel, fractions);
        return shadeDrawableLR(ints);

    }

    /**
     * If the view already has a left drawable, or there is no icon, text, colour and typeface are
     * applied at once. A null icon also clears every compound drawable.
     */
    public static void setIconText(final TextView view, final String text, String icon, final int color, final Enum typeface) {
        if (view.getCompoundDrawables()[0] != null || icon == null) {
            if (icon == null) {
                view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
            view.setVisibility(View.VISIBLE);
            view.setText(text);
            view.setTextColor(color);
            if (typeface != null) TypeFaceManager.setTypeFace(typeface, view);
        } else {

            // Here the text waits for the icon. On success the icon is tinted with the text
            // colour, fitted within 20 by 12 dp and set as the left drawable. This listener does
            // nothing on a failed load.
            UIL.load(icon, 0, 0, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(text);
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(view.getResources(), loadedImage);
                    ImageUtils.tint(bitmapDrawable, color);
                    ImageUtils.setBoundsThatFit(bitmapDrawable, ImageUtils.dp2px(20), ImageUtils.dp2px(12));
                    view.setCompoundDrawables(bitmapDrawable, null, null, null);
                    view.setTextColor(color);
                    if (typeface != null) TypeFaceManager.setTypeFace(typeface, view);
                }
            });
        }
    }

    /**
     * A null URL or a failed load clears all compound drawables. On success the image is fitted
     * within maxWidth by maxHeight and tinted only when color is non-null.
     */
    public static void displayLeftCompoundDrawable(String imageUrl, final int maxWidth, final int maxHeight, final TextView view, final Integer color) {
        if (imageUrl != null) {


            UIL.load(imageUrl, 0, 0, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View imageView, Bitmap loadedImage) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(view.getResources(), loadedImage);
                    ImageUtils.setBoundsThatFit(bitmapDrawable, maxWidth, maxHeight);
                    if (color != null) ImageUtils.tint(bitmapDrawable, color);
                    view.setCompoundDrawables(bitmapDrawable, null, null, null);
                }

                @Override
                public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
                    view.setCompoundDrawables(null, null, null, null);
                }
            });

        } else view.setCompoundDrawables(null, null, null, null);
    }


    /**
     * Runs after the next global layout, when child positions are known.
     */
    public static void centerViewGroupContentsIfPossible(ViewGroup viewGroup) {
        CodeUtils.runOnGlobalLayout(viewGroup, new CodeUtils.RunnableWithView<ViewGroup>() {
            @Override
            public void run(ViewGroup view) {
                int childCount = view.getChildCount();
                if (childCount == 0) return;
                View last = view.getChildAt(childCount - 1);
                // The last child's right edge counts as the content width, which assumes the
                // children sit left to right in one row. Example: a width of 300 with the last
                // child ending at 260 leaves 40, so 20 px of padding goes on each side. A gap of 1
                // px or less changes nothing.
                int contentWidth = last.getRight();
                int viewWidth = view.getWidth();
                int missingWidth = (int) (viewWidth - contentWidth);
                if (missingWidth > 1) {
                    int half = missingWidth / 2;
                    view.setPadding(half, view.getPaddingTop(), half, view.getPaddingBottom());
                }
            }
        });
    }

    /**
     * Uses the localised yes label for the confirm button.
     */
    public static Task<Void> confirm(Context context, String title, String msg) {
        return confirm(context, title, msg, Localization.t("Label_wdaa_yes"));
    }

    /**
     * The task completes with null when the positive button is pressed. It is cancelled by the
     * negative button or by cancelling the dialog, which setCancelable allows. Callers can chain
     * onSuccess to act only on confirmation.
     */
    public static Task<Void> confirm(Context context, String title, String msg, String okText) {
        final TaskCompletionSource<Void> tcs = new TaskCompletionSource<>();
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tcs.setResult(null);
            }
        }).setNegativeButton(Localization.t("Label_wdaa_cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tcs.setCancelled();
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                tcs.setCancelled();
            }
        }).setCancelable(true).show();
        return tcs.getTask();
    }

    /**
     * Returns the builder without showing it, so the caller can adjust it and must call show().
     * The single neutral button only dismisses.
     */
    public static AlertDialog.Builder buildError(Context context, String title, String msg) {
        return new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setNeutralButton(Localization.tf("ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(true);
    }

    /**
     * A size of zero or less, a zero colour, a null typeface and zero gravity all keep the
     * TextView's defaults. The background is always set, so null clears it. A zero colour means
     * the default here, so transparent black text can't be requested.
     */
    public static TextView makeTextView(@NonNull Context context, @Nullable String text, int textSizeInSP, @ColorInt int textColor, Enum typeFace, int gravity, @Nullable Drawable background) {
        TextView textView = new TextView(context);
        textView.setText(text);
        if (textSizeInSP > 0) textView.setTextSize(textSizeInSP);
        if (textColor != 0) textView.setTextColor(textColor);
        if (typeFace != null) TypeFaceManager.setTypeFace(typeFace, textView);
        if (gravity != 0) textView.setGravity(gravity);
        textView.setBackground(background);
        return textView;
    }

    /**
     * Entry point for the builder, whose constructor is package-private.
     */
    public static TextViewBuilder textViewBuilder(Context context) {
        return new TextViewBuilder().context(context);
    }

    /**
     * Lombok fluent setters give chained methods named after each field, such as textSizeSp(int),
     * each returning the builder. text is written out with the same shape. Unset fields stay zero
     * or null, which makeTextView reads as keeping the defaults.
     */
    @Setter
    @ToString
    @Accessors(fluent = true)
    public static class TextViewBuilder {
        private Context context;
        private String text;
        private int textSizeSp;
        @ColorInt
        private int textColor;
        private Enum typeFace;
        private int gravity;
        private Drawable background;

        TextViewBuilder() {
        }

        public TextViewBuilder text(String text) {
            this.text = text;
            return this;
        }

        public TextView build() {
            return makeTextView(context, text, textSizeSp, textColor, typeFace, gravity, background);
        }
    }

    /**
     * Shows the current temperature in the given colour, with a weather icon when the reported
     * icon name maps to one. With no current reading the view is emptied and hidden. Nothing
     * happens without a weather builder. UI work runs on the UI thread executor, and failures are
     * only logged.
     */
    public static void getMeteo(final TextView weatherTxt, final int color) {
        Meteo.Builder weatherBuilder = getWeatherBuilder();
        if (weatherBuilder != null) {
            weatherBuilder.currentWeather()
                    .onSuccess(new Continuation<Meteo.Weather, Void>() {
                        @Override
                        @SuppressLint("SetTextI18n")
                        public Void then(Task<Meteo.Weather> task) throws Exception {
                            Meteo.Weather weather = task.getResult();
                            UnitUtils.System system = weather.system;
                            if (weather.getCurrent() == null) {
                                weatherTxt.setText("");
                                weatherTxt.setVisibility(View.GONE);
                            } else {
                                weatherTxt.setVisibility(View.VISIBLE);
                                weatherTxt.setText(pt.beware.wdaa.concierge.Utils.Utils.formatTemperature(weather.getCurrent(), system));
                                weatherTxt.setTextColor(color);
                                weatherTxt.setCompoundDrawablePadding(ImageUtils.dp2px(5));
                                int iconForName = WeatherFragment.getIconForName(weather.getIcon());
                                if (iconForName != 0)
                                    Image.icon(iconForName).maxWidth(ImageUtils.dp2px(20)).maxHeight(ImageUtils.dp2px(15)).tint(color).placeOn(weatherTxt, Image.PlacementCompound.LEFT);
                            }


                            return null;
                        }
                    }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
        }
    }


    /**
     * Drives three rating labels bound from rating1, rating2 and rating3 in that order. Each
     * view's list index is the ordinal of the rating type it shows.
     */
    public static class RatingHelper {
        @BindViews({R.id.rating1, R.id.rating2, R.id.rating3})
        List<TextView> ratingViews;

        /**
         * Theme colour read once when the helper is created. It is used for both text and icons.
         */
        private int color = BaseApp.theme().colorOverImage();

        public RatingHelper(ViewGroup view) {
            ButterKnife.bind(this, view);
            init();
        }

        /**
         * Styles every label with the colour, text size 14 and the medium typeface. The
         * constructor calls this after binding, so ratingViews is already filled.
         */
        public void init() {
            ButterKnife.apply(ratingViews, ButterUtils.TEXT_COLOR, color);
            ButterKnife.apply(ratingViews, ButterUtils.TEXT_SIZE, 14);
            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, ratingViews);
        }

        public void setRatings(@Nullable List<Point.RatingPoints> ratings) {
            // All labels are hidden first, so a type missing from ratings stays hidden and labels
            // from an earlier call do not linger. Null ratings leaves all of them hidden.
            ButterKnife.apply(ratingViews, ButterUtils.GONE);
            if (ratings != null) {
                for (Point.RatingPoints rating : ratings) {
                    setRatingOnSpecificView(ratingViews, rating, color);
                }
            }
        }


        /**
         * Picks the label by the SupportedRatingType ordinal, so that enum's order must match the
         * view order and its ordinals must stay below the list size, or get throws. Unknown rating
         * type ids, types with no supported type, and labels needing an icon without an icon path
         * are skipped and stay hidden.
         */
        static void setRatingOnSpecificView(List<TextView> rateViews, final Point.RatingPoints rating, @ColorInt final int color) {

            final Configuration.RatingTypes type = Configuration.getConfiguration().getRatingType(rating.getRatingTypeId());
            if (type == null) return;

            Configuration.SupportedRatingType supportedRatingType = type.getType();
            if (supportedRatingType == null) return;

            final TextView view = rateViews.get(supportedRatingType.ordinal());

            // Starts as a completed task, so a label that already has its left icon gets its text
            // straight away. Otherwise the text waits until the icon is placed, and the label
            // stays hidden if placing fails.
            Task<Void> icon = Task.forResult(null);
            if (view.getCompoundDrawables()[0] == null) {
                String iconImagePath = type.getIconImagePath();
                if (iconImagePath == null) return;

                icon = Image.url(iconImagePath).tint(color).maxSize(ImageUtils.dp2px(20), ImageUtils.dp2px(12)).placeOn(view, Image.PlacementCompound.LEFT);
            }

            icon.onSuccess(new Continuation<Void, Void>() {
                @Override
                public Void then(Task<Void> task) throws Exception {
                    view.setText(String.valueOf(rating.getRating()));
                    view.setVisibility(View.VISIBLE);
                    return null;
                }
            });

        }

    }

}
