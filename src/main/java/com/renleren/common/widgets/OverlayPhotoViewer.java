/*
 * Shows a list of image URLs as swipeable full-screen pages, opened through start with the list
 * and the page to show first. start packs both into the intent. onCreate reads them back, gives
 * the pager an adapter that builds a page view per URL on demand, and jumps to the requested page.
 * A tap on a photo or beside it closes the screen.
 */
package com.renleren.common.widgets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.Image;

import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class OverlayPhotoViewer extends CFActivity {

    private static final String INDEX = "INDEX";
    private ViewPager viewPager;
    public static final String URLS = "URLS";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager is the whole content view, so its background is the one onConfigurationChanged
        // switches.
        viewPager = new HackyViewPager(this);
        setContentView(viewPager);

        // The URLS extra is required because the adapter iterates the list directly. INDEX
        // defaults to the first page.
        ArrayList<String> urls = getIntent().getStringArrayListExtra(URLS);
        int startIndex = getIntent().getIntExtra(INDEX, 0);

        viewPager.setAdapter(new SamplePagerAdapter(urls));
        viewPager.setCurrentItem(startIndex);
        // Also finishes the activity when a touch lands outside its window.
        setFinishOnTouchOutside(true);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Runs only for configuration changes this activity handles itself. Landscape gets an
        // opaque black background; otherwise the background is removed, exposing whatever lies
        // behind the pager.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            viewPager.setBackgroundColor(0xff000000);
        } else {
            viewPager.setBackground(null);
        }
    }

    private void close() { finish(); }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public static void start(Activity activity, List<String> urls, int startIndex) {
        Intent intent = new Intent(activity, OverlayPhotoViewer.class);
        // Intent extras need an ArrayList, so other List types are copied and an ArrayList is
        // passed as is.
        intent.putStringArrayListExtra(URLS, urls instanceof ArrayList ? (ArrayList<String>)urls : new ArrayList<>(urls));
        intent.putExtra(INDEX, startIndex);
        activity.startActivity(intent);
    }

    class SamplePagerAdapter extends PagerAdapter {

        /**
         * Built once from the URLs, and its size fixes the page count.
         */
        final ArrayList<Image> list = new ArrayList<>();

        public SamplePagerAdapter(ArrayList<String> urls) {
            for (String url : urls) {
                list.add(Image.url(url));
            }
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // A new PhotoView is created for each page; the ViewPager decides which positions stay
            // alive and calls destroyItem for the rest.
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                @Override
                public void onPhotoTap(View view, float x, float y) {
                    close();
                }

                public void onOutsidePhotoTap() {
                    close();
                }
            });
            list.get(position).placeOn(photoView, Image.Placement.IMAGE);

            // Now just add PhotoView to ViewPager and return it
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * instantiateItem returns the page view itself, so an identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) { return view == object; }
    }
}
