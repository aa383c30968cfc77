/*
 * Gathers static helpers for the concierge feature and the wider app. The concierge part uses
 * Entity and Configuration flags to decide whether a concierge is offered, then sets the
 * ConciergeView's state, icon and click handling to match, and shows welcome popups that record
 * through Registry once they have been seen. The other helpers cover HTTP reachability checks,
 * screen size, bitmap and drawable conversions, random strings, distance and temperature text,
 * clearing the local route tables and files, and filtering stored points by their route's app
 * section.
 */
package pt.beware.wdaa.concierge.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import bolts.Task;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.FileUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.utils.UnitUtils;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.SimpleTimeZone;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.NearByPoint;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.RouteCore.Sync.MySightApi2;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BuildConfig;
import pt.beware.wdaa.HotlineChat;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.ConciergePopup;
import pt.beware.wdaa.concierge.Pojos.MessageData;
import pt.beware.wdaa.concierge.views.ConciergeActivity;
import pt.beware.wdaa.concierge.views.ConciergeView;
import pt.beware.wdaa.services.AppDatabaseHelper;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.TimeUtils;

public class Utils {

    private static final String TAG = CodeUtils.getTag(Utils.class);
    private static final String iTAG = TAG + ".InternetAccess";

    // Dates formatted through TimeUtils use UTC
    static {
        // Runs once when this class is first loaded, and changes the formatter shared through
        // TimeUtils for every caller after that point.
        TimeUtils.df.setTimeZone(new SimpleTimeZone(0, "UTC"));
    }

    public static boolean hasInternetAccess() {

        // Two stages: the platform must first report a network, and then an HTTP request must
        // succeed. A response such as 200 with a page body counts as no access, so only an empty
        // 204 reply returns true.
        if (NetworkingUtils.hasInternet()) {
            try {
                Log.d(iTAG, "Trying to reach " + GENERATE_204);
                HttpURLConnection urlc = (HttpURLConnection) new URL(GENERATE_204).openConnection();
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                // Only the connect step is bounded to 1.5 seconds; any IOException, including a
                // timeout, is logged, and the method falls through to false.
                urlc.setConnectTimeout(1500);
                urlc.connect();
                boolean reached = (urlc.getResponseCode() == 204 && urlc.getContentLength() == 0);
                urlc.disconnect();
                return reached;
            } catch (IOException e) {
                Log.e(iTAG, "Error checking internet connection", e);
            }
        } else {
            Log.d(iTAG, "No network available!");
        }
        return false;
    }

    /**
     * The base URL can be overridden through the wdaa.server.url system property, and the path is
     * always appended to it. The field is initialised when the class loads, before any call can
     * use it.
     */
    private static final String GENERATE_204 = System.getProperty("wdaa.server.url", "http://clients3.google.com") + "/generate_204";

    public static void initConciergeView(ConciergeView view, String source) {
        Resources res = view.getResources();

        boolean hasConcierge = hasConciergeAndLog();

        // Without a concierge, B2B hides the view but keeps its layout space. Otherwise the view
        // shows as inactive, and a tap opens the not-available popup only when the container
        // exists and is not already visible.
        if (!hasConcierge) {

            if (Registry.isB2B()) {
                view.setVisibility(View.INVISIBLE);
            } else {

                view
                        .setState(false)
                        .setIcon(res.getDrawable(R.drawable.ic_clarice_icon))
                        .setClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d("CONCIERGE", "Disabled");

                                final View root = view.getRootView().findViewById(R.id.clariceContainer);

                                // If container is not being displayed
                                if (root != null && root.getVisibility() != View.VISIBLE) {
                                    showWelcomeMessages(root, false);
                                }
                            }
                        });
            }

        } else {
            MessageData.ConciergeState state = Registry.getConciergeState();

            // A missing stored state counts as active, so the view is disabled only when a stored
            // state blocks user input.
            final boolean active = state == null || !state.isUserInputBlocked();

            view
                    .setState(active)
                    .setIcon(res.getDrawable(R.drawable.ic_clarice_icon))
                    .setMessagesBackground(res.getDrawable(R.drawable.concierge_icon_back))
                    .setMessagesTextColor(BaseApp.getColorizer().getColor(Colorizer.ColorTypes.SUBTITLE_COLOR))
                    .setClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A null source is recorded as an empty string. The B2B branch casts
                            // the view's context to Activity, so the view must live directly in an
                            // Activity for that path to work.
                            StatisticConstants.Chat.select(StringUtils.defaultString(source));
                            if (BuildConfig.IS_B2B) {
                                Intent i = new Intent(v.getContext(), ConciergeActivity.class);
                                ((Activity) v.getContext()).startActivityForResult(i, 0);
                            } else {
                                HotlineChat.openChat(v.getContext());
                            }
                        }
                    });
        }
    }

    /**
     * The concierge counts as available only when both the entity flag and the app configuration
     * flag are true; B2B checks the entity's in-app flag, and other modes check its destination
     * flag. For example, true and false gives false, and all three values are logged.
     * Entity.getEntity() must be non-null here.
     */
    public static boolean hasConciergeAndLog() {
        boolean hasInAppDestination;
        if (Registry.isB2B()){
        hasInAppDestination = Entity.getEntity().hasInAppConcierge();
        } else {
        hasInAppDestination = Entity.getEntity().hasInAppDestinationConcierge();
        }
        boolean hasInApp = Configuration.getConfiguration().hasInAppConcierge();

        boolean result = hasInAppDestination && hasInApp;
        Log.d(TAG, String.format("Has concierge: %s [hasInAppDestination: %s && hasInApp: %s]", result, hasInAppDestination, hasInApp));
        return result;
    }

    public static void showWelcomeMessages(final View clariceContainer, boolean available) {

        String msg;

        // The available variant greets the user, and the other apologises. In both cases, clicking
        // the popup marks the welcome as displayed in Registry.
        if (available) {
            msg = "Hi! I'm Clarice and i'm here to assist you during your trip.\n\nFeel free to ask me anything and enjoy your stay.";
        } else {
            msg = "I'm sorry, but I'm not available at your accommodation yet. In the meantime, please enjoy the selection of travel experiences I've chosen just for you!";
        }

        ConciergePopup.showPopupMessage(clariceContainer, msg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Registry.get().setClariceWelcomeDisplayed();
            }
        });
    }

    public static void showWelcomeMessage(View clariceContainer) {

        boolean shouldShowWelcome = Registry.shouldShowClariceWelcome();

        // Does nothing unless the container exists and Registry says the welcome is still due. The
        // variant then depends only on the entity's destination-concierge flag, whatever the
        // configuration flag or B2B mode.
        if (clariceContainer != null
                && shouldShowWelcome) {

            boolean hasConcierge = Entity.getEntity().hasInAppDestinationConcierge();

            if (hasConcierge) {
                showWelcomeMessages(clariceContainer, true);
            } else {
                showWelcomeMessages(clariceContainer, false);
            }
        }
    }

    /**
     * With an Activity argument, overload resolution picks this display-metrics version instead of
     * the Context one below.
     */
    public static int getScreenHeight(Activity context) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        context.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        return height;
    }

    public static int getScreenHeight(Context context) {
        Point size = new Point();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size.y;
    }

    public static int getScreenWidth(Context context) {
        Point size = new Point();
        WindowManager windowManager =
                (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(size);
        return size.x;
    }


    public static Bitmap loadBitmapFromView(View v) {
        // The cached image is copied before the cache is turned off, so the returned bitmap stays
        // usable. The view needs a non-zero laid-out size for a cache to exist.
        v.setDrawingCacheEnabled(true);
        Bitmap bitmap = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }


    /**
     * Alphabet of 36 characters for randomString; the single Random instance is shared by all
     * callers.
     */
    static final String AB = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    static Random rnd = new Random();

    /**
     * Each character is drawn independently and uniformly from the alphabet; a length of 0 gives
     * an empty string.
     */
    public static String randomString(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++)
            sb.append(AB.charAt(rnd.nextInt(AB.length())));
        return sb.toString();
    }

    public static Drawable resizeDrawable(Resources res, Drawable image, int w, int h) {

        // The image must be a BitmapDrawable, or the cast throws. The new bitmap is scaled with
        // filtering to exactly w by h pixels, with no regard for aspect ratio.
        Bitmap bitmapOrg = ((BitmapDrawable) image).getBitmap();

        Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmapOrg, w, h, true);

        return new BitmapDrawable(res, bitmapResized);
    }

    /**
     * Any exception from unregistering is logged and swallowed, so callers can call this without
     * checking registration first.
     */
    public static void unregisterBus(EventBus bus, Object subscriber) {
        try {
            bus.unregister(subscriber);
        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    public static String distanceToText(@Nullable Float distanceTo) {
        // The distance is truncated, not rounded, before formatting (12.9 becomes 12), and null
        // gives an empty string.
        return distanceTo != null ? UnitUtils.stringForDistance(distanceTo.intValue()) : "";
    }


    public static Drawable convertToGrayscale(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into grey. The filter is set on the drawable that was
        // passed in, and that same object is returned.
        matrix.setSaturation(0);

        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        drawable.setColorFilter(filter);

        return drawable;
    }

    public static Task<Boolean> isServiceAvailable() {
        // Runs on a Bolts background thread with a HEAD request to the production API. Status
        // codes of 400 and above give false, and everything below gives true; an IOException
        // leaves the task faulted rather than false.
        return Task.callInBackground(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                HttpURLConnection connection = (HttpURLConnection) new URL(MySightApi2.URL_PRODUCTION).openConnection();
                connection.setRequestMethod("HEAD");
                int responseCode = connection.getResponseCode();
                connection.disconnect();
                Log.d("AVAILABLE", "CODE: " + responseCode);
                if (responseCode >= 400) {
                    Log.d("AVAILABLE", "SERVER ERROR");
                    return false;
                }
                return true;
            }
        });
    }

    public static String formatTemperature(Double value, UnitUtils.System system) {
        // Rounds to no decimals with US number formatting, then adds the degree sign and the unit
        // system's suffix, so 21.6 becomes 22º followed by that suffix.
        return String.format(Locale.US, "%.0fº%s", value, system.temperature());
    }

    public static void deleteData() throws SQLException {
        AppDatabaseHelper helper = AppDatabaseHelper.getHelper();

        final ConnectionSource cs = helper.getConnectionSource();

        // The six table clears share one transaction, and an exception inside the callable rolls
        // them back. The directory deletion acts on the file system, which is outside that
        // transaction.
        TransactionManager.callInTransaction(cs, new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                TableUtils.clearTable(cs, Route.class);
                TableUtils.clearTable(cs, pt.beware.RouteCore.Point.class);
                TableUtils.clearTable(cs, RoutePoint.class);
                TableUtils.clearTable(cs, Event.class);
                TableUtils.clearTable(cs, NearByPoint.class);
                TableUtils.clearTable(cs, pt.beware.RouteCore.Point.RatingPoints.class);

                FileUtils.deleteDir(pt.beware.RouteCore.Utils.getFullPath(""));

                Log.d("DELETE_DATA", "Data deleted");
                return null;
            }
        });
    }

    public static List<pt.beware.RouteCore.Point> getPointsOfAppSection(Route.AppSectionCode... codes) {
        // Wraps the varargs in a list; calling it with no codes matches nothing and returns an
        // empty list.
        return getPointsOfAppSection(Arrays.asList(codes));
    }

    public static List<pt.beware.RouteCore.Point> getPointsOfAppSection(List<Route.AppSectionCode> codes) {
        RuntimeExceptionDao<pt.beware.RouteCore.Point, Integer> pointsDao = DatabaseHelper.getPointRuntimeDao();
        RuntimeExceptionDao<RoutePoint, Integer> routePointDao = DatabaseHelper.getRoutePointDao();

        // Plain points and route points are loaded in full and merged into one list, which works
        // because RoutePoint is a subtype of Point. Points with no route, or whose route has no
        // app section code, are then dropped.
        List<pt.beware.RouteCore.Point> allPoints = pointsDao.queryForAll();
        allPoints.addAll(routePointDao.queryForAll());
        Log.d("PLACES", "Got points with size: " + allPoints.size());

        List<pt.beware.RouteCore.Point> filteredPoints = new ArrayList<>();
        for (pt.beware.RouteCore.Point p : allPoints) {
            Route r = p.getRoute();
            if (r != null) {
                Log.d("PLACES", "Selected route for point: " + r);
                if (r.getAppSectionCode() != null && codes.contains(r.getAppSectionCode())) {
                    filteredPoints.add(p);
                }
            }
        }

        return filteredPoints;
    }

    public static Comparator<String> ALPHABETICAL_ORDER = new Comparator<String>() {
        public int compare(String object1, String object2) {
            // Case-insensitive order first; a tie is then broken with case-sensitive comparison,
            // so Apple sorts before apple. Null strings are not accepted.
            int res = String.CASE_INSENSITIVE_ORDER.compare(object1, object2);
            if (res == 0) {
                res = object1.compareTo(object2);
            }
            return res;
        }

    };

}
