/*
 * Compound view that pages through images, one per string in a list, using a ViewPager with
 * previous and next arrow views and a shadow view inflated from a layout. Construction inflates
 * the layout and looks up the child views. setFiles stores the list, then builds a new adapter and
 * page-change listener from it. Because the adapter copies the click listener when it is built,
 * setOnItemClickedListener must come before setFiles to take effect. The inner listener shows or
 * hides the arrows for the current page. The adapter makes one centre-cropped ImageView per
 * position and keeps it in the pager.
 */
package pt.beware.wdaa.customViews.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;

import pt.beware.wdaa.R;

public class ClariceGallery extends RelativeLayout {
    private static final String TAG = "ClariceGallery";
    private OnItemClickedListener onItemClickedListener;
    /**
     * setFiles replaces this with the caller's own list, and the adapter shares that same list.
     */
    private ArrayList<String> mFilenamesList = new ArrayList<String>();
    private ViewPager mPager;
    private View next;
    private View previous;
    private View shadow;

    public ClariceGallery(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The one- and two-argument constructors delegate here, so init runs once per instance.
        init();
    }

    public ClariceGallery(final Context context) {
        this(context, null);
    }

    public ClariceGallery(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        Log.d(TAG, "Init gallery");
        // Inflating with this view as the root attaches the layout's children to it, which is what
        // lets the findViewById calls below find them.
        inflate(getContext(), R.layout.clarice_gallery, this);
        mPager = (ViewPager) findViewById(R.id.pager);
        next = findViewById(R.id.next);
        previous = findViewById(R.id.prev);
        shadow = findViewById(R.id.shadow);
    }

    private void setup() {
        Log.d(TAG, "Setup gallery");
        // The adapter takes the listener value current at this moment, so changing the listener
        // later does not reach an adapter already built.
        final ClariceGalleryAdapter adapter = new ClariceGalleryAdapter(mFilenamesList);
        adapter.setOnItemClickedListener(onItemClickedListener);
        mPager.setAdapter(adapter);
        // The page count is fixed now from the list size; the listener never rereads the list.
        final InternalOnPageChangeListener changeListener = new InternalOnPageChangeListener(mFilenamesList.size());
        mPager.addOnPageChangeListener(changeListener);
        // Called directly so the arrows match page 0 as soon as the adapter is set, without
        // waiting for a page change.
        changeListener.onPageSelected(0);
    }

    /*    ############ SETTERS #########        */

    public void setFiles(ArrayList<String> files) {
        Log.d(TAG, "Sets the adapter with: " + files.size() + " images");
        mFilenamesList = files;
        setup();
    }


    public void setShadowVisibility(final int visibility) {
        shadow.setVisibility(visibility);
    }

    public void setShadowDrawable(final Drawable drawable) {
        shadow.setBackground(drawable);
    }


    private void setShadowColor(final @ColorInt int color) {
        shadow.setBackgroundColor(color);
    }


    public void setOnItemClickedListener(OnItemClickedListener onItemClickedListener) {
        this.onItemClickedListener = onItemClickedListener;
    }

    public void setArrowsAlpha(float alpha) {
        next.setAlpha(alpha);
        previous.setAlpha(alpha);
    }

    public void setCurrentItem(int pos) {
        // Changing the page through the pager fires the page-change listener, which updates the
        // arrows for the new position.
        mPager.setCurrentItem(pos);
    }

    /** Hides the previous/next arrows on the first and last pages. */
    private class InternalOnPageChangeListener implements ViewPager.OnPageChangeListener {
        /**
         * Set once in the constructor and used to detect the last page.
         */
        private int totalPages;

        public InternalOnPageChangeListener(final int totalPages) {
            this.totalPages = totalPages;
        }

        @Override public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) { }

        @Override @SuppressLint("SetTextI18n")
        public void onPageSelected(final int position) {
            Log.d(TAG, "Page selected: " + position + " total pages: " + totalPages);

            // With 3 pages, position 0 hides previous and shows next, position 2 shows previous
            // and hides next, and position 1 shows both; with 1 page, position 0 is both first and
            // last, so both arrows are hidden.
            boolean end = position == totalPages - 1;
            boolean first = position == 0;

            // Both arrows are shown first and the end checks run afterwards, so the hides win;
            // reversing the order would leave an arrow visible on the first or last page.
            if (position < totalPages) {
                setNextVisibility(VISIBLE);
                setPreviousVisibility(VISIBLE);
            }
            if (end)  setNextVisibility(INVISIBLE);
            if (first) setPreviousVisibility(INVISIBLE);

        }

        @Override public void onPageScrollStateChanged(final int state) { }

        private void setNextVisibility(final int visibility) {
            next.setVisibility(visibility);
        }

        private void setPreviousVisibility(final int visibility) {
            previous.setVisibility(visibility);
        }
    }

    private static class ClariceGalleryAdapter extends PagerAdapter {
        private ArrayList<String> mFilenamesList = new ArrayList<String>();
        private OnItemClickedListener onItemClickedListener;

        public ClariceGalleryAdapter(final ArrayList<String> fileNames) {
            mFilenamesList = fileNames;
        }

        public void setOnItemClickedListener(final OnItemClickedListener onItemClickedListener) {
            this.onItemClickedListener = onItemClickedListener;
        }

        @Override public Object instantiateItem(final ViewGroup container, final int position) {
            final View result;
            // destroyItem never removes views, so a page already added is found by its position
            // tag and reused instead of loading its image again.
            final View existing = container.findViewWithTag(position);
            if (existing != null) {
                Log.d(TAG, "Already have an imageView loaded");
                result = existing;
            } else {
                ImageView imageView = new ImageView(container.getContext());
                result = imageView;
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // The boxed position is the tag that findViewWithTag matches on a later call for
                // the same position.
                imageView.setTag(position);
                // The view is added to the pager here, and the same view is returned as the page
                // object, which isViewFromObject then matches by identity.
                container.addView(result);
                UIL.displayImage(mFilenamesList.get(position), imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(final View view) {
                        Log.d(TAG, "Open gallery");
                        if (onItemClickedListener != null) {
                            // position is the final parameter captured for this page, so each view
                            // reports its own index.
                            onItemClickedListener.onItemClicked(position);
                        }
                    }
                });
            }
            return result;
        }

        @Override public void destroyItem(final ViewGroup container, final int position, final Object object) { }

        @Override public int getCount() {
            // A null list counts as zero pages.
            return mFilenamesList != null ? mFilenamesList.size() : 0;
        }

        @Override public boolean isViewFromObject(final View view, final Object object) {
            return view == object;
        }
    }

    public interface OnItemClickedListener {
        void onItemClicked(int position);
    }
}
