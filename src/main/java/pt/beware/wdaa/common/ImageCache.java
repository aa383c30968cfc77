/*
 * Holds app-wide image helpers behind a singleton that init must create before getInstance or any
 * static method is used. A size-bounded LRU map, measured in kilobytes, keeps bitmaps by string
 * key. One fixed key holds the blurred background for the current location, tagged with the
 * location id it was made for. A blurred image is served from that memory entry first, then from a
 * blurred PNG file named after the source file, and otherwise it is generated in the background
 * from the source URL and written to disk. Themed toolbar and map icons are built fresh by tinting
 * drawable resources.
 */
package pt.beware.wdaa.common;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.LruCache;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;

import java.io.File;
import java.util.concurrent.Callable;

import pt.beware.RouteCore.Utils;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;

public class ImageCache {

    private static final String TAG = "ImageCache";
    private static ImageCache instance;
    /**
     * Location id that the in-memory blurred image belongs to; it is compared against Registry on
     * each read so that an image made for another location is not returned.
     */
    int cachedLocationId;

    public enum Icon {BACK, FAVORITE, FAVORITE_FILL, PIN, MAP_OPEN, MAP_CLOSE, MENU_HAM, CLOSE, TIME, SETTINGS}

    /**
     * Sizes are counted in kilobytes (see sizeOf), so the capacity passed in must also be in
     * kilobytes.
     */
    private LruCache<String, Bitmap> cache;
    private Resources res;

    private ImageCache(Context c) {

        // Get memory class of this device.
        final ActivityManager activityManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        final int memClass = activityManager.getMemoryClass();

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = 1024 * memClass / 8;

        cache = new ClariceLruCache(cacheSize);

        res = c.getResources();
    }

    /**
     * Only the first call creates the instance, and later calls with another context are ignored.
     * Until that first call, getInstance returns null.
     */
    public static synchronized void init(Context context) {
        if (instance == null) instance = new ImageCache(context);
    }

    public static synchronized ImageCache getInstance() {
        return instance;
    }

    public void put(String key, Bitmap bitmap) {
        cache.put(key, bitmap);
    }

    /**
     * Builds a newly tinted drawable on each call; the LRU cache is not consulted for icons.
     */
    @Nullable
    public BitmapDrawable getIcon(Icon key) {
        return create(key);
    }

    public Bitmap getBitmapIfExists(String key) {
        return cache.get(key);
    }

    @Nullable
    public static Bitmap getCachedBlurredLocationImage() {
        // Returns null when the registry's location has changed since the image was stored, or
        // when the entry has been evicted.
        if (instance.cachedLocationId != Registry.getLocationId()) return null;
        return instance.getBitmapIfExists("blurred_city_image");
    }

    /**
     * A null result leaves the previous entry and its location id as they were.
     */
    private static void setBlurredLocationImage(Task<Bitmap> task) {
        if (task.getResult() == null) return;
        instance.cachedLocationId = Registry.getLocationId();
        instance.put("blurred_city_image", task.getResult());
    }

    /**
     * Returns the cached bitmap at once, a cancelled task when there is no image URL, and
     * otherwise the disk or background load.
     */
    public static Task<Bitmap> getBlurredLocationImage(final Context context) {
        // Captured before the asynchronous work starts, so the result can be checked against the
        // location that is current when it finishes.
        final int locationId = Registry.getLocationId();
        Bitmap cached = getCachedBlurredLocationImage();
        if (cached != null) return Task.forResult(cached);

        String url = getLocationImageUrl();
        if (url == null) return Task.cancelled();

        // onSuccess runs only when the load succeeded; faults and cancellation pass through to the
        // caller unchanged.
        return getBlurredImage(context, url).onSuccess(new Continuation<Bitmap, Bitmap>() {
            @Override
            public Bitmap then(final Task<Bitmap> task) throws Exception {
                // If the user switched location while loading, the bitmap is still returned but
                // not cached, so it cannot later be shown as the new location's image.
                if (locationId == Registry.getLocationId()) setBlurredLocationImage(task);
                return task.getResult();
            }
        });
    }

    /**
     * Uses the selected location's own image, and falls back to the entity's multimedia background
     * when no location matches the registry id.
     */
    public static String getLocationImageUrl() {
        LocationsB2C location = LocationsB2C.getByID(Registry.getLocationId());
        return (location == null) ? Entity.getEntity().getMultimediaBackground() : location.getImageURL();
    }

    /**
     * Loads the blurred image from disk if present, otherwise generates and stores it in the background.
     */
    private static Task<Bitmap> getBlurredImage(final Context context, @NonNull final String url) {

        // The regex replaces only a trailing extension: "city.jpg" becomes "city_blurred.png",
        // while a segment with no dot-extension stays as it is.
        String blurredImageFileName = UrlUtils.getLastSegmentOfURL(url).replaceFirst("(\\.\\w+)\\z", "_blurred.png");
        final File blurredFile = Utils.getFullPath(blurredImageFileName);
        // When the path cannot be resolved, the image is generated, just as when no file exists
        // yet.
        if (blurredFile != null && blurredFile.exists()) {
            Log.i(TAG, "Cached Blurred image exists " + blurredFile.getAbsolutePath());
            return UIL.loadTask(UIL.getUri(blurredFile), -1, -1);
        } else {
            Log.i(TAG, "Generating Blurred image");
            return Task.callInBackground(new Callable<Bitmap>() {
                @Override
                @Nullable
                public Bitmap call() throws Exception {

                    Bitmap bmp = UIL.getImage(url, 0, 0);
                    // A failed download yields a null bitmap, which setBlurredLocationImage
                    // ignores.
                    if (bmp == null) return null;

                    Bitmap blurBmp = BlurBuilder.blur(context, bmp);
                    // The write runs in the background, so the next call may still find no file
                    // and blur the image again.
                    ImageUtils.writeImageInBackground(blurredFile, blurBmp);

                    return blurBmp;
                }

            });
        }
    }

    /**
     * Each icon uses one of three theme colours: the nav-bar text colour, the title colour, or the
     * colour over images. Any other key gives null.
     */
    private BitmapDrawable create(Icon key) {

        int cText = BaseApp.theme().getNavBarTextColor();
        int cTitle = BaseApp.getColorizer().getColor(Colorizer.ColorTypes.TITLE_COLOR);
        int cOverImage = BaseApp.theme().colorOverImage();
        BitmapDrawable bmp;

        switch (key) {
            case BACK:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.back2x, cText));
                break;
            case FAVORITE:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.tab_icon_fav, cText));
                break;
            case FAVORITE_FILL:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.tab_icon_fav_filled, cText));
                break;
            case PIN:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.map_pin, cText));
                break;
            case MAP_OPEN:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.map, cOverImage));
                break;
            case MAP_CLOSE:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.list, cOverImage));
                break;
            case MENU_HAM:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.menu2x, cText));
                break;
            case CLOSE:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.close2x, cText));
                break;
            case TIME:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.ic_clock, cOverImage));
                break;
            case SETTINGS:
                bmp = ((BitmapDrawable) ImageUtils.tint(res, R.drawable.ic_settings_2, cTitle));
                break;
            default:
                bmp = null;
                break;
        }
        return bmp;
    }

    /**
     * Also drops the blurred location image, so the next request reloads it from disk or generates
     * it again.
     */
    public void clear() {
        cache.evictAll();
    }

    private class ClariceLruCache extends LruCache<String, Bitmap> {

        public ClariceLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            // Reports kilobytes to match the capacity unit; for example, a 512x512 ARGB_8888
            // bitmap has 1,048,576 bytes and counts as 1024.
            return bitmap.getByteCount() / 1024;
        }


    }

}
