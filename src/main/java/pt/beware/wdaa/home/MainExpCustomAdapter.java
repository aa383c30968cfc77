/*
 * Feeds a vertical list in which each row is a horizontal ViewPager of experience cards for one
 * experience type, with a "more suggestions" page at each end. getView reuses the row view through
 * a Holder, then builds a fresh SlidePagerAdapter and page listener for the row on every call. All
 * pagers draw card views from one shared ViewCache. The selected page of each row is remembered in
 * a map keyed by list position, so a recycled row reopens where it was left. Selecting an end page
 * in one row moves every other tracked pager off its own end page.
 */
package pt.beware.wdaa.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.location.Location;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.RoundedCornerLayout;
import com.renleren.common.shapes.ShapeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UnitUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.common.ViewCache;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.places.BookIcon;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.util.Utils;

public class MainExpCustomAdapter extends BaseAdapter {

    private static final String TAG = "MainExpCustomAdapter";

    Context context;
    /**
     * Static so that ExperienceView, a static nested class, can inflate its layout with it. It
     * stays null until the first adapter is constructed, so no ExperienceView may be built before
     * that.
     */
    private static LayoutInflater inflater = null;
    /**
     * 15 dp converted to pixels, used as the square size of the row header icon.
     */
    static final int HEADER_ICON_SIZE = ImageUtils.dp2px(15);
    /**
     * Shared by every row's pager, so ExperienceViews removed from one pager can be handed out
     * again to any other.
     */
    private ViewCache<SliderView> viewCache = ViewCache.newInstance(30);
    /**
     * Maps a list position to the page index last selected in that row's pager; a missing key
     * means no page has been chosen yet.
     */
    private SparseIntArray selectedPosMap;
    List<Configuration.RatingTypes> ratingTypes;

    ArrayList<AdapterRow> adapterRows = new ArrayList<>();

    /**
     * Every distinct pager seen in getView, so a page listener can reach the pagers of other rows.
     */
    private ArrayList<ViewPager> viewPagersMap = new ArrayList<>();
    List<List<Point.RatingPoints>> mRatings;

    public MainExpCustomAdapter(Context ctx, List<AdapterRow> exps, List<List<Point.RatingPoints>> ratings) {
        Log.d("HOME", "Create Experiences Adapter");
        this.context = ctx;
        mRatings = ratings;
        ratingTypes = new ArrayList<>(Configuration.getConfiguration().getRatings());
        Log.d("HOME", "Got ratings");
        // Must be assigned before the loop below, because each ExperienceView inflates its layout
        // through this static field while it is constructed.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null list leaves the rows empty; otherwise the list is copied, so later changes to the
        // caller's list do not reach the adapter.
        if (exps == null) adapterRows.clear();
        else adapterRows = new ArrayList<>(exps);
        selectedPosMap = new SparseIntArray();
        Log.d("HOME", "Init view cache");
        // The bound uses <=, so the loop runs capacity + 1 times, 31 passes for the capacity of
        // 30, filling the cache before any row is drawn.
        for (int i = 0; i <= viewCache.getCapacity(); i++) {
            viewCache.add(new ExperienceView(context));
        }
        Log.d("HOME","Adapter created");
    }

    @Override
    public int getCount() {
        return adapterRows.size();
    }

    @Override
    public Object getItem(int position) {
        return 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Log.d("HOME ADAPTER", "GET VIEW Experiences for pos " + position);
        final AdapterRow row = adapterRows.get(position);
        Holder holder;
        // Only a fresh row view is inflated and given a Holder; a recycled one brings its Holder
        // back through its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.experience_grid_item_slide, parent, false);
            holder = new Holder();
            holder.pager = (ViewPager) convertView.findViewById(R.id.pager);
            holder.header = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        // The page listener keys the selected-page map by this value, so it must be updated before
        // initViewPager runs for a recycled row.
        holder.currentPositionInList = position;
        holder.totalPages = row.getExperiences().size();

        // Runs on every call, even for a recycled row, so the pager always gets a new adapter for
        // the row now at this position.
        initViewPager(holder, position, row);
        initHeader(holder.header, row);
        // contains compares pagers by equality, so a recycled row's pager is tracked only once.
        if(!viewPagersMap.contains(holder.pager)) {
            Log.d("HOME ADAPTER","List contains viewpager already");
            viewPagersMap.add(holder.pager);
        }
        Log.d("HOME ADAPTER","ViewPagerMap size: " + viewPagersMap.size());
        return convertView;
    }

    private static void initHeader(TextView textView, final AdapterRow row) {
        final int color = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);
        textView.setTextColor(color);
        textView.setText(row.getMainExperienceName());
        // Loads the row image as a square of HEADER_ICON_SIZE pixels, tints it with the header
        // text color and places it left of the text.
        Image.url(row.getImageURL()).square(HEADER_ICON_SIZE).tint(color).placeOn(textView, Image.PlacementCompound.LEFT);
    }

    private void initViewPager(Holder holder, int pos, AdapterRow row) {
        Log.d("Home", "Init view pager pos " + pos);
        // Pages run from 0 to size + 1. With three experiences, pages 0 and 4 are
        // MoreExperiencesView and pages 1 to 3 show experiences 0 to 2.
        final SlidePagerAdapter adapter = new SlidePagerAdapter(context);
        adapter.setRow(row);
        adapter.setViewCache(viewCache);
        holder.pager.setAdapter(adapter);
        holder.pager.setPageMargin(ImageUtils.dp2px(6));
        // The page total passed here, size + 2, matches the adapter's getCount, so the listener's
        // last page is the adapter's lastPos.
        final MyOnPageChangeListener listener = new MyOnPageChangeListener(holder, row.getExperiences().size() + 2);
        listener.setSelectedPosMap(selectedPosMap);
        // A recycled pager still carries the listener set for the row it showed before. Clearing
        // it leaves only the listener whose page total fits this row.
        holder.pager.clearOnPageChangeListeners();
        holder.pager.addOnPageChangeListener(listener);
        final int prevPos = getPreviousPos(pos);
        if (prevPos != -1) {
            // Calling onPageSelected directly records the page in the map and runs the end-page
            // handling, whether or not setCurrentItem reports a change itself.
            listener.onPageSelected(prevPos);
            holder.pager.setCurrentItem(prevPos);
        } else {
            // With no remembered page the pager opens on page 1, the first experience, so the
            // leading end page stays off screen.
            holder.pager.setCurrentItem(1);
            listener.onPageSelected(1);
        }
    }

    private int getPreviousPos(int pos) {
        // Returns -1 both when no map exists and when the position has no entry.
        return selectedPosMap != null ? selectedPosMap.get(pos, -1) : -1;
    }

    /**
     * The new rows' positions need not match the old ones, so the remembered pages and tracked
     * pagers are dropped along with the old rows.
     */
    public void setExperiences(Collection<AdapterRow> exps) {
        adapterRows.clear();
        adapterRows.addAll(exps);
        selectedPosMap.clear();
        viewPagersMap.clear();
    }

    /**
     * Common contract for both page kinds, so instantiateItem can treat them alike; each
     * implementation leaves empty the calls it has no use for.
     */
    interface SliderView {
        void setExperience(ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> exp);
        void setupView();
        void setRow(AdapterRow row);
        void setPosition(int position);
    }

    /**
     * Serves one row's pages. setRow must run before the pager asks for its count or pages,
     * because getCount, lastPos and instantiateItem all read the row.
     */
    private static class SlidePagerAdapter extends PagerAdapter {

        private static final String TAG = "SlidePagerAdapter";
        private boolean mUseViewCache;
        /**
         * Index of the trailing end page, size + 1, set by setRow.
         */
        private int lastPos;

        private Context context;
        private ViewCache<SliderView> viewCache;

        private AdapterRow row;

        public SlidePagerAdapter(Context ctx) {
            this.context = ctx;
        }


        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Log.d(TAG, "Instantiate for pos " + position
                    + " type: " + row.getMainExperienceName()
                    + " total: " + row.getAllContentsCounts());

            SliderView view;
            // End pages are built new each time and never cached, because destroyItem returns only
            // ExperienceViews to the cache.
            if (position == 0 || position == lastPos) {
                Log.d(TAG, "Its the first/last pos, add more exps view");
                view = new MoreExperiencesView(context);
                view.setRow(row);
                view.setPosition(position);
                view.setupView();
                container.addView((View)view);
            } else {
                // Page index minus one, because page 0 is the leading end page, so page 1 shows
                // entry 0.
                final ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> exp = row.getExperiences().get(position - 1);
                if (mUseViewCache && !viewCache.isEmpty()) {
                    // A cached view still holds its last experience, so it is given the new entry
                    // and set up again before it is added.
                    view = (ExperienceView) viewCache.poll();
                    view.setExperience(exp);
                    view.setupView();
                    container.addView((ExperienceView)view);
                } else {
                    Log.d("VIEW_CACHE", "No view in cache create");
                    // This constructor runs setupView itself, so no further setup is needed here.
                    view = new ExperienceView(container.getContext(), exp);
                    container.addView((ExperienceView)view);
                }
            }

            // The view itself is the page key, which isViewFromObject checks by identity.
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            Log.d("VIEW_CACHE", "Remove view " + position + " add to cache");
            // Only ExperienceViews go back to the shared cache, where any row's pager may take
            // them next.
            if (mUseViewCache && object instanceof ExperienceView) viewCache.add((ExperienceView) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        public void setRow(AdapterRow newRow) {
            this.row = newRow;
            lastPos = row.getExperiences().size() + 1;
        }

        public void setViewCache(ViewCache<SliderView> viewCache) {
            this.viewCache = viewCache;
            this.mUseViewCache = true;
            Log.d("VIEW_CACHE", "Using view cache");
        }

        // One extra "more experiences" page at each end of the row
        @Override
        public int getCount() {
            return row.getExperiences().size() + 2;
        }

        @Override
        public float getPageWidth(int position) {
            final float v;
            // End pages get 130 dp as a fraction of the screen width. At 260 px for 130 dp on a
            // 1080 px screen, the fraction is 260 / 1080, about 0.24.
            if (position == lastPos || position == 0) {
                float screenW = pt.beware.wdaa.concierge.Utils.Utils.getScreenWidth(context);
                float desireW = ImageUtils.dp2px(130);
                v = desireW / screenW;
                Log.d(TAG, "Its lats pos, width percentage is: " + v);
            } else {
                // Experience pages take 0.95 of the default width, so part of the next page shows
                // at the edge.
                v = super.getPageWidth(position) * .95f;
            }
            return v;
        }
    }

    /**
     * End page that shows the row's total count and, when tapped, opens the full list for the
     * row's experience type.
     */
    public static class MoreExperiencesView extends LinearLayout implements SliderView {

        private static final String TAG = "MoreExperiencesView";
        private TextView messageTv;
        private int position;
        private AdapterRow row;
        private TextView totalNumberTv;
        private TextView messageTv2;

        public MoreExperiencesView(Context context) {
            super(context);
            initView();
        }

        public MoreExperiencesView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initView();
        }

        public MoreExperiencesView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initView();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public MoreExperiencesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);
            initView();
        }

        /**
         * Every constructor calls this, so the layout, the rounded background in the main color
         * and the 130 dp width set here apply however the view is built. The width matches
         * getPageWidth for end pages.
         */
        public void initView() {
            setOrientation(LinearLayout.VERTICAL);
            setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            inflate(getContext(), R.layout.more_suggestions_view, this);

            setPadding(ImageUtils.dp2px(6), ImageUtils.dp2px(6), ImageUtils.dp2px(6), ImageUtils.dp2px(6));
            final ShapeDrawable shapeDrawable = new ShapeDrawable(ShapeUtils.makeRoundRectShape(ImageUtils.dp2px(6)));
            shapeDrawable.getPaint().setColor(Configuration.getMainColor());
            setBackground(shapeDrawable);

            totalNumberTv = (TextView) findViewById(R.id.totalNumber);
            messageTv = (TextView) findViewById(R.id.message);
            messageTv2 = (TextView) findViewById(R.id.message2);
            messageTv.setTextColor(Configuration.getSubtitleColor());
            messageTv2.setTextColor(Configuration.getSubtitleColor());
            totalNumberTv.setTextColor(Configuration.getSubtitleColor());
            totalNumberTv.setTextSize(28);

            final int width = ImageUtils.dp2px(130);
            final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, (int) RelativeLayout.LayoutParams.MATCH_PARENT);
            setLayoutParams(params);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void setupView() {
            // Reads the row, so setRow must run before this.
            totalNumberTv.setText(String.valueOf(row.getAllContentsCounts()));
            // Only a count above one gives the plural: counts of 0 and 1 both give "suggestion",
            // while 2 gives "suggestions".
            final String s = row.getAllContentsCounts()> 1 ? "suggestions": "suggestion";

            messageTv.setText(row.getMainExperienceName());
            messageTv2.setText(s);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.d(TAG, "Exp type: " + row.getExperienceTypeId());
                    final Intent i = new Intent(view.getContext(), MoreExperiencesActivity.class);
                    i.putExtra("experience_type", row.getExperienceTypeId());
                    i.putExtra("experience_name", row.getMainExperienceName());
                    // Position 0 is the leading page; any other position, which for this view is
                    // lastPos, records an opening from the end.
                    if (position == 0) {
                        StatisticConstants.Experiences.openListFromBegin(row.getMainExperienceName());
                    } else {
                        StatisticConstants.Experiences.openListFromEnd(row.getMainExperienceName());
                    }
                    view.getContext().startActivity(i);
                }
            });
        }

        @Override
        public void setExperience(ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> exp) {
        }

        @Override
        public void setRow(AdapterRow row) {
            this.row = row;
        }

        @Override
        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * One experience card. Instances are recycled through the shared cache, so setupView must
     * reset everything a previous experience may have changed.
     */
    static class ExperienceView extends RoundedCornerLayout implements SliderView {

        public static final int LAYOUT = R.layout.experience_grid_entry;
        @BindView(R.id.txtDestinationExperience)
        TextView expTitle;
        @BindView(R.id.txtNameExperience)
        TextView pointTitle;
        @BindView(R.id.txtDistanceExperience)
        TextView distance;
        @BindView(R.id.bookable)
        BookIcon bookable;
        @BindView(R.id.selectorView)
        View selectorView;
        @BindView(R.id.ratingsContainer)
        ViewGroup ratingsContainer;
        @BindView(R.id.imgExperience)
        ImageView image;
        @BindView(R.id.imgDistance)
        ImageView distanceIcon;
        @BindView(R.id.top)
        View top;

        private ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> experience;
        private List<Configuration.RatingTypes> ratingTypes;
        private Utils.RatingHelper ratingHelper;

        @Override
        public void setExperience(ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> exp) {
            this.experience = exp;
        }

        public ExperienceView(Context context) {
            super(context);
            initView();
        }

        /**
         * Builds and fills the card at once. The single-argument constructor leaves experience
         * unset, so setExperience and setupView must follow before that card is shown.
         */
        public ExperienceView(Context context, ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences> exp) {
            super(context);
            this.experience = exp;
            initView();
            setupView();
        }

        private void initView() {
            // Inflates into this view through the adapter's static inflater, then binds the
            // annotated fields; they stay null until bind returns.
            inflater.inflate(LAYOUT, this);
            ButterKnife.bind(this);

            expTitle.setTextColor(Configuration.getSubtitleColor());
            pointTitle.setTextColor(Configuration.getSubtitleColor());
            distance.setTextColor(Configuration.getSubtitleColor());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ratingHelper = new Utils.RatingHelper(ratingsContainer);
            distanceIcon.setImageDrawable(ImageUtils.tint(getContext().getResources(), R.drawable.map_pin, Configuration.getSubtitleColor()));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void setupView() {
            final RouteCore.HasExperiences content = experience.getContent().getContent();
            Log.d("ExperienceView", "Setup view " + content.getName());
            setImage();
            expTitle.setText(experience.getExperienceName());
            pointTitle.setText(content.getName());
            // Collections hide their ratings and the top marker. The code casts any other content
            // to Point, so each non-collection entry must hold a Point.
            if (experience.isCollection()) {
                ratingsContainer.setVisibility(GONE);
                top.setVisibility(GONE);
            } else {
                final Point point = (Point) content;
                top.setVisibility(point.isTop() ? View.VISIBLE : GONE);
                // Ratings show only when the point has at least one; a null or empty list hides
                // the container.
                if (point.getRatings() != null && !point.getRatings().isEmpty()) {
                    ratingsContainer.setVisibility(View.VISIBLE);
                    ratingHelper.setRatings(new ArrayList<>(point.getRatings()));
                } else {
                    ratingsContainer.setVisibility(GONE);
                }
            }
            setLocation();
            // A new listener replaces the one left by the previous experience, so a recycled card
            // opens its current entry.
            selectorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    ExperienceUtils.openExperience(getContext(), experience.getContent());
                    StatisticConstants.Experiences.open(experience);
                }
            });
            initBooking();
        }

        private void initBooking() {
            RouteCore.HasExperiences content = experience.getContent().getContent();
            final boolean requestable;
            // Only content that implements Requestable and reports true shows the booking icon;
            // all other content hides it.
            if (content instanceof RouteCore.Requestable) {
                requestable = ((RouteCore.Requestable)content).isRequestable();
            } else {
                requestable = false;
            }
            bookable.setVisibility(requestable ? View.VISIBLE: View.GONE);
        }

        private void setImage() {
            Log.d("MainExpCustomAdapter", "Get image: " + experience.getImageUrl());
            if (experience.getImageUrl() != null) {
                UIL.displayImage(experience.getImageUrl(), image);
            } else {
                // Clearing the drawable keeps a recycled card from showing the previous
                // experience's image when the new one has no URL.
                image.setImageDrawable(null);
            }
        }


        private void setLocation() {
            Location location = LocationManager.getManager().getCurrentSelectedLocation();
            // With no selected location, the distance is hidden for every kind of content.
            if (location == null) {
                distance.setVisibility(View.GONE);
            } else {
                distance.setVisibility(View.VISIBLE);
                final RouteCore.HasExperiences content = experience.getContent().getContent();
                // Points show their distance from the selected location and routes show their stop
                // count; for other content the text is left as it was.
                if (content instanceof Point) {
                    final Point point = (Point) content;
                    point.setDistanceTo(location);
                    distance.setText(distanceToText(point.getLastDistance()));
                } else if (content instanceof Route) {
                    final Route route = (Route) content;
                    distance.setText(String.format("%s places", route.getStopCount()));
                }
            }
        }

        private String distanceToText(@Nullable Float distanceTo) {
            // Null gives an empty string; otherwise the float is truncated, so 1234.9 becomes 1234
            // before formatting.
            return distanceTo != null
                    ? UnitUtils.stringForDistance(distanceTo.intValue())
                    : "";
        }

        /**
         * Cards need neither row nor position, so these calls do nothing.
         */
        @Override
        public void setRow(AdapterRow row) {
        }

        @Override
        public void setPosition(int position) {
        }
    }

    /**
     * Inner class so it can reach viewPagersMap. One is made per initViewPager call, for a single
     * row's pager.
     */
    private class MyOnPageChangeListener extends ViewPager.SimpleOnPageChangeListener {

        private SparseIntArray selectedPosMap;
        private Holder holder;
        private int totalPages;

        public void setSelectedPosMap(SparseIntArray selectedPosMap) {
            this.selectedPosMap = selectedPosMap;
        }

        public MyOnPageChangeListener(Holder holder, int totalPages) {
            this.totalPages = totalPages;
            this.holder = holder;
        }

        @Override
        public void onPageSelected(int position) {
            Log.d("ViewPager", "Page selected: " + position + " total pages: " + totalPages);
            // With three experiences totalPages is 5, so page 4 is the trailing end page and page
            // 1 is the first experience.
            final boolean end = position == totalPages - 1;
            final boolean start = position == 1;
            Log.d("ViewPager", "End: " + end + " start:" + start);

            if (selectedPosMap != null) {
                // Stores the page under the row's list position, which initViewPager reads back
                // when the row is drawn again.
                selectedPosMap.put(holder.currentPositionInList, position);
            }

            // When this row shows an end page, each other tracked pager sitting on one of its own
            // end pages is stepped inward. Page 0 moves to 1, and the last page moves back one, so
            // a pager with count 5 on page 4 moves to page 3.
            if (position == 0 || end) {
                for (ViewPager pager : viewPagersMap) {
                    if (pager != null && !pager.equals(holder.pager)) {
                        final int childCount = pager.getAdapter().getCount();
                        final int currentPos = pager.getCurrentItem();
                        if (currentPos == 0) {
                            pager.setCurrentItem(1);
                        } else if (currentPos == childCount - 1) {
                            pager.setCurrentItem(currentPos - 1);
                        }
                    }
                }
            }

        }
    }

    /**
     * Stored as the row view's tag and shared with the row's page listener, which reads
     * currentPositionInList each time a page is selected.
     */
    public class Holder {
        ViewPager pager;
        public TextView header;
        int currentPositionInList;
        int totalPages;
    }

    /**
     * Data for one row: its experience entries, the header name and image, the type id passed to
     * the full list, and the total shown on the end pages.
     */
    public interface AdapterRow {
        List<ExperienceUtils.ExperienceEntry<? extends RouteCore.HasExperiences>> getExperiences();
        String getImageURL();
        int getExperienceTypeId();
        String getMainExperienceName();
        int getAllContentsCounts();
    }


}
