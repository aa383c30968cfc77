/*
 * Describes one image source (a URL, a drawable resource, a bitmap or a solid color) plus optional
 * tint, size limits and a Transform, and puts it on views. The factories fill exactly one source
 * field, and the fluent setters add options before a placeOn call. Local sources become a drawable
 * right away and return an already completed Task. URLs go through UIL.load, and a
 * TaskLoadingListener finishes the Task once the listener reports success, failure or
 * cancellation. getFinalBitmap builds a Bitmap synchronously instead of a drawable.
 */
package com.renleren.common.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import lombok.Data;
import lombok.experimental.Accessors;

@SuppressWarnings("UnusedDeclaration")
@Data
public class Image {

    /**
     * Zero or null means unset; getBitmapDrawable and getAsBitmap test these fields in turn to
     * pick the source.
     */
    final protected String url;
    final protected int res;
    final protected Bitmap bitmap;
    /**
     * A color of 0 counts as unset, so Image.color(0) with no other source makes getBitmapDrawable
     * throw.
     */
    final @ColorInt
    protected int color;
    /**
     * -1 means no limit; processDrawable and processBitmap fit only when both maxWidth and
     * maxHeight are positive.
     */
    @Accessors(fluent = true, chain = true)
    protected int maxWidth = -1;
    @Accessors(fluent = true, chain = true)
    protected int maxHeight = -1;
    /**
     * 0 means no tint.
     */
    @Accessors(fluent = true, chain = true)
    protected @ColorInt
    int tint=0;
    // Only necessary for resource drawables
    @Accessors(fluent = true, chain = true)
    protected Resources resources;
    /**
     * Only processDrawable applies this, as its last step; getFinalBitmap ignores it.
     */
    @Accessors(fluent = true, chain = true)
    protected Transform transform;

    /**
     * Private, so instances come only from the static factories.
     */
    private Image(String url, int res, Bitmap bitmap, int color) {
        this.url = url;
        this.res = res;
        this.bitmap = bitmap;
        this.color = color;
    }

    public static Image url(String url) {
        return new Image(url, 0, null, 0);
    }

    public static Image res(int resId) {
        return new Image(null, resId, null, 0);
    }

    public static Image icon(int resId) {
        return new Image(null, resId, null, 0);
    }

    public static Image bitmap(Bitmap bitmap) {
        return new Image(null, 0, bitmap, 0);
    }

    public static Image color( @ColorInt int color) {
        return new Image(null, 0, null, color);
    }

    /**
     * Keeps Resources for getFinalBitmap, which decodes the resource with this field rather than a
     * view's resources.
     */
    public static Image res(Resources resources, int resId) {
        return new Image(null, resId, null, 0).resources(resources);
    }

    public static Image icon(Resources resources, int resId) {
        return new Image(null, resId, null, 0).resources(resources);
    }

    /**
     * For example, square(48) sets both limits to 48, so the drawable gets bounds that fit a 48 by
     * 48 box.
     */
    public Image square(int size) {
        maxWidth = size;
        maxHeight = size;
        return this;
    }

    public Image maxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
        return this;
    }

    /**
     * Sets the view background; the returned Task is done at once for local sources, or when the
     * URL load ends.
     */
    public Task<Void> placeOn(final View view) {
        final Resources resources = view.getResources();
        if (url == null) {
            view.setBackground(getDrawable(resources));
            return Task.forResult(null);
        } else {
            final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            // Failure and cancellation are handled by TaskLoadingListener, so only success is
            // overridden here.
            load(new TaskLoadingListener(source) {
                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    // Uses the view's Resources captured before loading, so the BitmapDrawable
                    // gets that display's density.
                    Drawable drawable = processDrawable(new BitmapDrawable(resources, loadedImage));
                    view.setBackground(drawable);
                    source.setResult(null);
                }
            });
            return source.getTask();
        }
    }

    public Task<Void> placeOn(final ImageView view, final Placement placement) {
        final Resources resources = view.getResources();
        if (url == null) {
            placeOnView(view, placement, getDrawable(resources));
            return Task.forResult(null);
        } else {
            final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            load(new TaskLoadingListener(source) {
                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    Drawable drawable = processDrawable(new BitmapDrawable(resources, loadedImage));
                    placeOnView(view, placement, drawable);
                    source.setResult(null);
                }
            });
            return source.getTask();
        }
    }


    /**
     * Sets the scale type first, then places the drawable as the image content.
     */
    public Task<Void> placeOn(final ImageView imageView, ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
        return placeOn(imageView, Placement.IMAGE);
    }

    public Task<Void> placeOn(final TextView view, final PlacementCompound placement) {
        final Resources resources = view.getResources();
        if (url == null) {
            placeOnCompound(view, placement, getDrawable(resources));
            return Task.forResult(null);
        } else {
            final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
            load(new TaskLoadingListener(source) {
                @Override
                public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
                    Drawable drawable = processDrawable(new BitmapDrawable(resources, loadedImage));
                    placeOnCompound(view, placement, drawable);
                    source.setResult(null);
                }
            });
            return source.getTask();
        }
    }

    /**
     * Completes the placing task with an error when the load fails, and as cancelled when it is
     * cancelled; onLoadingComplete sets its result.
     */
    private abstract static class TaskLoadingListener extends SimpleImageLoadingListener {
        final TaskCompletionSource<Void> source;

        TaskLoadingListener(TaskCompletionSource<Void> source) {
            this.source = source;
        }

        @Override
        public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
            // The error names the URI; the FailReason is not passed on.
            source.setError(new RuntimeException("Image loading failed: " + imageUri));
        }

        @Override
        public void onLoadingCancelled(String imageUri, View v) {
            source.setCancelled();
        }
    }

    private void placeOnView(ImageView view, Placement placement, Drawable drawable) {
        switch (placement) {
            case IMAGE:
                view.setImageDrawable(drawable);
                break;
            case BACKGROUND:
                view.setBackground(drawable);
                break;
        }
    }

    private void placeOnCompound(TextView view, PlacementCompound placement, Drawable drawable) {
        // setCompoundDrawables uses each drawable's existing bounds, so bounds must be set before
        // it.
        ImageUtils.ensureBounds(drawable);
        // The array is ordered left, top, right, bottom; the other three entries are passed back
        // unchanged, so only the chosen side is replaced.
        Drawable[] cd = view.getCompoundDrawables();
        switch (placement) {
            case LEFT:
                cd[0] = drawable;
                break;
            case TOP:
                cd[1] = drawable;
                break;
            case RIGHT:
                cd[2] = drawable;
                break;
            case BOTTOM:
                cd[3] = drawable;
                break;
        }

        view.setCompoundDrawables(cd[0], cd[1], cd[2], cd[3]);
    }

    private Drawable getDrawable(Resources resources) {
        return processDrawable(getBitmapDrawable(resources));
    }

    /**
     * Checks res first, then bitmap, then a nonzero color, and throws a RuntimeException when none
     * is set.
     */
    private Drawable getBitmapDrawable(Resources resources) {
        Drawable drawable;
        if (res != 0) {
            drawable = resources.getDrawable(res);
        } else if (bitmap != null) {
            drawable = new BitmapDrawable(resources, bitmap);
        } else if (color != 0) {
            drawable = new ColorDrawable(color);
        } else {
            throw new RuntimeException("Sorry...");
        }
        return drawable;
    }

    @Nullable
    private Drawable processDrawable(Drawable drawable) {
        // mutate() stops the tint from spreading to other drawables that share this resource's
        // constant state.
        if (tint != 0) {
            drawable.mutate();
            ImageUtils.tint(drawable, tint);
        }

        // Without both limits the drawable gets its intrinsic size as bounds, which callers such
        // as placeOnCompound rely on.
        if (maxWidth > 0 && maxHeight > 0) {
            ImageUtils.setBoundsThatFit(drawable, (maxWidth > 0) ? maxWidth : Integer.MAX_VALUE, (maxHeight > 0) ? maxHeight : Integer.MAX_VALUE);
        } else {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        // The Transform may return a different drawable, and that one is what gets placed.
        return (transform != null) ? transform.transform(drawable) : drawable;
    }

    private void load(SimpleImageLoadingListener onComplete) {
        // Passes the size limits through, including -1 when they are unset.
        UIL.load(url, maxWidth, maxHeight, onComplete);
    }

    public interface Transform {
        public Drawable transform(Drawable drawable);
    }

    /**
     * Runs synchronously; a resource image needs a factory that took Resources, because
     * getAsBitmap reads the resources field.
     */
    public Bitmap getFinalBitmap() {
        return processBitmap(getAsBitmap(resources));
    }

    /**
     * Checks bitmap before res here, which is the reverse of getBitmapDrawable, then color, then
     * URL.
     */
    private Bitmap getAsBitmap(Resources resources) {
        if (bitmap != null)
            return bitmap;
        else if (res != 0)
            return BitmapFactory.decodeResource(resources, res);
        else if (color != 0)
            return ImageUtils.getColorBitmap(maxWidth, maxHeight, color);
        else if (url != null) {
            // Fetches at 0 by 0, and processBitmap does any resizing afterwards.
            return UIL.getImage(url,0,0);
        }
        // Null when no source is set.
        return null;
    }

    private Bitmap processBitmap(Bitmap bitmap) {
        if (tint != 0) {
            // Swaps the local reference for the tinted result before scaling.
            bitmap = ImageUtils.tintBitmap(bitmap, tint);
        }

        if (maxWidth > 0 && maxHeight > 0) {
            return ImageUtils.scaleBitmapToFit(bitmap, (maxWidth > 0) ? maxWidth : Integer.MAX_VALUE, (maxHeight > 0) ? maxHeight : Integer.MAX_VALUE);
        }
        return bitmap;
    }

    /**
     * IMAGE sets the ImageView content and BACKGROUND sets its background.
     */
    public enum Placement {
        IMAGE, BACKGROUND
    }

    /**
     * Each value maps to one slot of getCompoundDrawables in placeOnCompound.
     */
    public enum PlacementCompound {
        LEFT, TOP, RIGHT, BOTTOM
    }
}
