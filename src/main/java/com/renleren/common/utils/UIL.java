package com.renleren.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.renleren.common.CFApp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import bolts.Task;
import bolts.TaskCompletionSource;

/**
 * Universal Image Loader set-up and the resolution of image names: a name packaged in the assets
 * or already downloaded to the app's storage loads from there, anything else from its URL.
 */
public class UIL {

    private static final String TAG = CodeUtils.getTag(UIL.class);

    public static void initUIL(Context context) {
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(configuration);
    }

    // region names

    /**
     * The URI to load a name or URL from: "assets://name" when packaged, "file://path" when
     * downloaded, the URL itself otherwise; null for a name found nowhere (or null).
     */
    @Nullable
    public static String getUri(@Nullable String nameOrUrl) {
        if (nameOrUrl == null || nameOrUrl.isEmpty()) return null;
        boolean isUrl = nameOrUrl.startsWith("http://") || nameOrUrl.startsWith("https://");
        if (!isUrl && nameOrUrl.contains("://")) return nameOrUrl; // already a URI

        String fileName = isUrl ? NetworkingUtils.getLastSegmentOfURL(nameOrUrl) : nameOrUrl;
        if (fileName != null && !fileName.isEmpty()) {
            if (existsOnPackage(fileName)) return ImageDownloader.Scheme.ASSETS.wrap(fileName);
            File file = ResourceUtils.getFullPath(fileName);
            if (file != null && file.isFile()) return getUri(file);
        }
        return isUrl ? nameOrUrl : null;
    }

    public static String getUri(File file) {
        return ImageDownloader.Scheme.FILE.wrap(file.getAbsolutePath());
    }

    /**
     * Whether the file is packaged in the app's assets.
     */
    public static boolean existsOnPackage(String fileName) {
        try {
            InputStream in = CFApp.getContext().getAssets().open(fileName);
            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // endregion

    // region display

    public static void displayImage(String nameOrUrl, ImageView imageView) {
        ImageLoader.getInstance().displayImage(getUri(nameOrUrl), imageView);
    }

    public static void displayIconTinted(String nameOrUrl, ImageView imageView, @ColorInt int color) {
        ImageUtils.tint(imageView, color);
        displayImage(nameOrUrl, imageView);
    }

    /**
     * Tint 0 shows the icon as it is. Before Lollipop the tint is drawn into the loaded bitmap,
     * later the view's colour filter tints it.
     */
    public static void displayTintedIconDependingOnSDK(String nameOrUrl, ImageView imageView, @ColorInt final int tint) {
        if (tint == 0) {
            imageView.clearColorFilter();
            displayImage(nameOrUrl, imageView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            displayIconTinted(nameOrUrl, imageView, tint);
        } else {
            imageView.clearColorFilter();
            load(nameOrUrl, imageView, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null) ((ImageView) view).setImageBitmap(ImageUtils.tintBitmap(loadedImage, tint));
                }
            });
        }
    }

    public static void load(String nameOrUrl, ImageView imageView, ImageLoadingListener listener) {
        ImageLoader.getInstance().displayImage(getUri(nameOrUrl), imageView, listener);
    }

    // endregion

    // region load

    /**
     * Loads into memory, decoded for maxWidth x maxHeight (0 or less: no size asked).
     */
    public static void load(String nameOrUrl, int maxWidth, int maxHeight, ImageLoadingListener listener) {
        ImageLoader.getInstance().loadImage(getUri(nameOrUrl), targetSize(maxWidth, maxHeight), listener);
    }

    public static Task<Bitmap> loadTask(String nameOrUrl, int maxWidth, int maxHeight) {
        final TaskCompletionSource<Bitmap> source = new TaskCompletionSource<>();
        load(nameOrUrl, maxWidth, maxHeight, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                source.trySetResult(loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                Throwable cause = failReason.getCause();
                source.trySetError(new Exception("Loading " + imageUri + " failed: " + failReason.getType(), cause));
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                source.trySetCancelled();
            }
        });
        return source.getTask();
    }

    /**
     * Loads synchronously (not on the main thread); null when it fails.
     */
    @Nullable
    public static Bitmap getImage(String nameOrUrl, int maxWidth, int maxHeight) {
        return ImageLoader.getInstance().loadImageSync(getUri(nameOrUrl), targetSize(maxWidth, maxHeight));
    }

    @Nullable
    public static Bitmap getImage(String nameOrUrl, int sizePx) {
        return getImage(nameOrUrl, sizePx, sizePx);
    }

    @Nullable
    public static Bitmap getImage(String nameOrUrl) {
        return getImage(nameOrUrl, 0, 0);
    }

    /**
     * Puts the images in the disk cache; completes when all have been tried.
     */
    public static Task<Void> download(List<String> namesOrUrls) {
        List<Task<Bitmap>> tasks = new ArrayList<>();
        for (String nameOrUrl : namesOrUrls) {
            if (getUri(nameOrUrl) == null) continue;
            tasks.add(loadTask(nameOrUrl, 0, 0));
        }
        return Task.whenAll(tasks).continueWith(new bolts.Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (task.isFaulted()) Log.w(TAG, "Some images failed to download", task.getError());
                return null;
            }
        });
    }

    @Nullable
    private static ImageSize targetSize(int maxWidth, int maxHeight) {
        if (maxWidth <= 0 && maxHeight <= 0) return null;
        return new ImageSize(maxWidth > 0 ? maxWidth : maxHeight, maxHeight > 0 ? maxHeight : maxWidth);
    }

    // endregion
}
