/*
 * Shows the current entity's facilities as a collapsible list sorted by name, with a booking
 * button as a footer when one applies. onCreateView inflates the layout and registers on the
 * default EventBus. onViewCreated finds the list, adds a header if needed and builds the adapter,
 * and onDestroyView unregisters from the bus. Each time the page becomes visible, a layout-change
 * callback pads the footer so the button sits about 100dp above the bottom of the visible area. A
 * SetScrollListenerEvent from the bus moves the list back to its first row.
 */
package pt.beware.wdaa.entity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFArrayAdapter;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.util.Utils;

public class FacilitiesFragment extends BaseFragment {

    private EventBus mBus;
    private String title;
    private static final int viewPagerPos = 2;
    private Button bookingButton;
    /**
     * Assigned in onViewCreated; adjustFooterViews and the event handler read it, so both depend
     * on the view having been created first.
     */
    private ObservableListView list;

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mBus = EventBus.getDefault();
        // Paired with the unregister in onDestroyView, so the event handler runs only while this
        // fragment's view exists.
        mBus.register(this);

        Log.i(TAG, "Loading Facilities");

        return inflater.inflate(R.layout.fragment_facilities, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        list = (ObservableListView) view.findViewById(R.id.scrollview);
        addHeaderIfNeeded(list, (ViewGroup) view.findViewById(R.id.root));

        setAdapter(list);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // A ViewPager can deliver this hint while the fragment is detached; the activity check
            // keeps getResources and the list untouched in that case.
            if (getActivity() != null) {
                adjustFooterViews();
            }
        }
    }

    private void adjustFooterViews() {
        CodeUtils.runOnLayoutChange(list, new CodeUtils.CallableWithView<ObservableListView>() {
            @Override public boolean run(final ObservableListView v) {
                if (bookingButton != null) {
                    final ViewGroup parent = (ViewGroup) bookingButton.getParent();
                    int screenH = getResources().getDisplayMetrics().heightPixels;

                    View p = (View) parent.getParent();
                    // Walks up from the footer container's parent to the first ancestor whose
                    // measured height fits on the screen, and takes it as the visible viewport.
                    if (p != null) do {
                        if (p.getMeasuredHeight() <= screenH) {
                            final int desiredBottom = p.getHeight() - ImageUtils.dp2px(100);

                            float y = parent.getY();
                            final float btnBottom = y + bookingButton.getMeasuredHeight();

                            // Example: viewport 1600px tall and 100dp = 300px gives desiredBottom
                            // 1300; with the container at y 900 and a 150px button, btnBottom is
                            // 1050 and pad is 250. A button already below 1300 clamps pad to 0.
                            final int pad = Math.max(0, (int) (desiredBottom - btnBottom));
                            parent.setPadding(0, pad, 0, 0);

                            return true;
                        }
                        p = (View) p.getParent();
                    } while (p != null);
                }
                // Reached when there is no booking button or no ancestor fits the screen, so no
                // padding is applied.
                return false;
            }
        });
    }


    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    protected void setAdapter(ListView listView) {
        // The footer is added only inside EntityDetailActivity and only when an accommodation
        // request exists; otherwise bookingButton stays null and adjustFooterViews has nothing to
        // move.
        if (getActivity() instanceof EntityDetailActivity) {
            Entity.EntityRequest request = RequestFormActivity.getAccommodationRequest();
            if (request != null) {
                bookingButton = new Button(getActivity());
                BookingUiHelper bookingUiHelper = new BookingUiHelper(getActivity());
                bookingUiHelper.initBookingButtonRect(bookingButton, request);

                FrameLayout footerContainer = new FrameLayout(getActivity());
                footerContainer.addView(bookingButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                // The footer is added before wrapAndSetAdapter below, because older Android
                // versions accept footer views only before an adapter is set.
                listView.addFooterView(footerContainer);
            }
        }

        // Sorting a new list leaves the order of the entity's own facility collection untouched.
        final ArrayList<Entity.Facility> objects = new ArrayList<>(Entity.getEntity().getFacilities());
        Collections.sort(objects, new Comparator<Entity.Facility>() {
            @Override public int compare(final Entity.Facility lhs, final Entity.Facility rhs) {
                // Case-insensitive, so names such as "gym" and "Garage" sort together regardless
                // of case; each name must be non-null here.
                return lhs.getName().compareToIgnoreCase(rhs.getName());
            }
        });
        FacilitiesAdapter adapter = new FacilitiesAdapter(getActivity(), objects);

        CollapsibleIconTitleImageDescription.wrapAndSetAdapter(listView, adapter);
    }

    public void onEventMainThread(EntityActivity.SetScrollListenerEvent event) {
        list.setSelection(0);
    }

    static class FacilitiesAdapter extends CFArrayAdapter<Entity.Facility> {

        FacilitiesAdapter(Context context, List<Entity.Facility> objects) {
            super(context, objects);
        }

        /**
         * convertView is cast without a check because this adapter only ever creates
         * CollapsibleIconTitleImageDescription rows.
         */
        @Nullable @Override public View getView(final int position, final View convertView, final ViewGroup parent) {
            final CollapsibleIconTitleImageDescription view;

            if (convertView != null) {
                view = (CollapsibleIconTitleImageDescription) convertView;
            } else {
                view = new CollapsibleIconTitleImageDescription(getContext());
            }

            final Entity.Facility entity = getItem(position);

            view.title(entity.getName()).description(entity.getDescription()).multimedia(entity.getMultimediaURL()).url(entity.getLink());
            // The tag records which facility the row shows now, so the icon callback below can
            // detect that the row was recycled for another facility while the icon loaded.
            view.setTag(entity);

            Utils.iconInCircleAsync(entity.getIconURL(), 40).continueWith(new Continuation<BitmapDrawable, Void>() {
                @Override public Void then(Task<BitmapDrawable> task) throws Exception {
                    // Applies the icon only if the row still shows the same facility; otherwise a
                    // late result is dropped rather than drawn on the wrong row.
                    if (view.getTag() == entity) {
                        view.icon(task.getResult());
                    }
                    return null;
                }
            });

            return view;
        }

        /**
         * Rows with neither a description nor multimedia have nothing to expand, so they are
         * disabled and ignore clicks.
         */
        @Override public boolean isEnabled(final int position) {
            Entity.Facility item = getItem(position);
            return item.getDescription() != null || item.getMultimediaURL() != null;
        }
    }


}
