package com.renleren.common.widgets;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renleren.common.utils.UIL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Swipeable gallery of images given by URL (or local name). Its height can follow its width
 * through an aspect ratio, and it can hide itself when it has no images. With
 * setupWithZoomForUrls, tapping an image opens the images full screen in OverlayPhotoViewer.
 */
public class GalleryPlus extends FrameLayout {

    private final GalleryView galleryView;
    /**
     * Height / width; 0 leaves the height to the layout.
     */
    private double aspectRatio;
    private boolean hideIfEmpty;

    public GalleryPlus(Context context) {
        this(context, null);
    }

    public GalleryPlus(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GalleryPlus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        galleryView = new GalleryView(context);
        addView(galleryView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * The pager that shows the images.
     */
    public GalleryView getGalleryView() {
        return galleryView;
    }

    public void setHeight(int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params == null) {
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        } else {
            params.height = height;
            setLayoutParams(params);
        }
    }

    /**
     * Makes the height the width times ratio (0.5 is half as tall as wide).
     */
    public void setAspectRatio(double ratio) {
        aspectRatio = ratio;
        requestLayout();
    }

    /**
     * When true, the gallery is GONE while it has no images.
     */
    public void setHideIfEmpty(boolean hideIfEmpty) {
        this.hideIfEmpty = hideIfEmpty;
        updateVisibility();
    }

    public void setupWithUrlList(Collection<String> urls) {
        galleryView.setUrls(urls, null);
        updateVisibility();
    }

    /**
     * Like setupWithUrlList; a tap on an image opens all of them full screen, starting at that one.
     */
    public void setupWithZoomForUrls(final List<String> urls, final Activity activity) {
        galleryView.setUrls(urls, new OnImageClickListener() {
            @Override
            public void onImageClick(int position) {
                OverlayPhotoViewer.start(activity, urls, position);
            }
        });
        updateVisibility();
    }

    private void updateVisibility() {
        if (hideIfEmpty) {
            setVisibility(galleryView.getAdapter() == null || galleryView.getAdapter().getCount() == 0 ? GONE : VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = (int) Math.round(width * aspectRatio);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    interface OnImageClickListener {
        void onImageClick(int position);
    }

    /**
     * The pager of the gallery. Images fit inside the page unless scaleUp was called.
     */
    public static class GalleryView extends ViewPager {

        private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;

        public GalleryView(Context context) {
            super(context);
        }

        /**
         * Images fill the whole page (cropped where the proportions differ).
         */
        public void scaleUp() {
            scaleType = ImageView.ScaleType.CENTER_CROP;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child instanceof ImageView) ((ImageView) child).setScaleType(scaleType);
            }
        }

        void setUrls(Collection<String> urls, @Nullable OnImageClickListener listener) {
            setAdapter(new ImagesAdapter(new ArrayList<>(urls), listener));
        }

        private class ImagesAdapter extends PagerAdapter {
            private final List<String> urls;
            @Nullable
            private final OnImageClickListener listener;

            ImagesAdapter(List<String> urls, @Nullable OnImageClickListener listener) {
                this.urls = urls;
                this.listener = listener;
            }

            @Override
            public int getCount() {
                return urls.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(scaleType);
                if (listener != null) {
                    imageView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            listener.onImageClick(position);
                        }
                    });
                }
                container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                UIL.displayImage(urls.get(position), imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        }
    }
}
