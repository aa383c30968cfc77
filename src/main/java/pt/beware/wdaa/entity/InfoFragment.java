/*
 * Builds the entity's information page as rows appended to a vertical LinearLayout inside an
 * ObservableScrollView. The page holds the description text, one title, image and description
 * block per service, and AR, Uber and CityMapper buttons when the entity has a location. A booking
 * button is added when an accommodation request exists. onViewCreated wires the scroll view for
 * the header and scroll callbacks. The fragment registers on the default EventBus in onCreateView,
 * unregisters in onDestroyView, and scrolls to the top on SetScrollListenerEvent. Inside
 * EntityDetailActivity, a layout-change callback pushes the booking button down toward the bottom
 * of the enclosing ObservableListView.
 */
package pt.beware.wdaa.entity;

import static com.renleren.common.utils.ImageUtils.dp2px;
import static pt.beware.common.Localization.tf;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.zenbetra.augmented_reality.activity.SensorsActivity;

import de.greenrobot.event.EventBus;

import pt.beware.RouteCore.RCLocation;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.Colorizer.ColorTypes;
import pt.beware.wdaa.common.requests.RequestFormActivity;
import pt.beware.wdaa.content.ContentDetailFragment;
import pt.beware.wdaa.content.EntityDetailActivity;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class InfoFragment extends BaseFragment {

    //region VARS #########################################################################################################################################

    public EventBus mBus;
    /**
     * Set in onViewCreated; the bus handler scrolls it, so events must not arrive before the view
     * is created.
     */
    private ObservableScrollView scrollView;
    private Button bookBtn;

    //endregion VARS ##########################################################################################################################################

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Entity entity = Entity.getEntity();
        RCLocation location = entity.getLocation();
        String entityName = entity.getName();

        View view = inflater.inflate(R.layout.hotel_fragment, container, false);

        mBus = EventBus.getDefault();
        mBus.register(this);

        // Add desc
        TextView s = (TextView) view.findViewById(R.id.text);
        BaseApp.theme().setupBodyWithLinks(s, entity.getDescription());

        ViewUtils.setPaddingBottom(s, dp2px(20));

        LinearLayout root = (LinearLayout) view.findViewById(R.id.root);

        // The service blocks are appended before the margin change below, so that change lands on
        // the last service's description, or on the description text when there are no services.
        if (!entity.services.isEmpty()) servicesLolAdapter(inflater, entity, root);

        Log.i(TAG, "Loading Entity Info for entity " + entityName);

        // Gives 20dp of space between the content rows and the button rows added next; it needs
        // root to have at least one child at this point.
        MarginLayoutParams lp = (MarginLayoutParams) root.getChildAt(root.getChildCount() - 1).getLayoutParams();
        lp.bottomMargin = dp2px(20);

        // The AR and navigation buttons need a location to work with; each one is further gated by
        // device sensor support or a configuration flag.
        if (location != null) {

            if (SensorsActivity.isDeviceCompatible(getActivity())) {
                addRow(root, createARButton(getActivity()));
            }

            if (Configuration.getConfiguration().isUberActive()) {
                addRow(root, ContentDetailFragment.createUberButton(getActivity(), location, entityName));
            }

            if (Configuration.getConfiguration().isCityMapperActive()) {
                addRow(root, ContentDetailFragment.createCityMapperButton(getActivity(), location, entityName));
            }
        }

        Entity.EntityRequest request = RequestFormActivity.getAccommodationRequest();
        if (request != null) {
            bookBtn = new Button(getActivity());
            BookingUiHelper bookingUiHelper = new BookingUiHelper(getActivity());
            bookingUiHelper.initBookingButtonRect(bookBtn, request);

            root.addView(bookBtn, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

            // The button adjustment depends on an ObservableListView ancestor, which
            // findParentListView requires.
            if (getActivity() instanceof EntityDetailActivity) {
                // adjust button
                CodeUtils.runOnLayoutChange(root, new CodeUtils.CallableWithView<LinearLayout>() {
                    @Override
                    public boolean run(LinearLayout v) {
                        View scrollview = findParentListView(bookBtn);
                        float y = bookBtn.getY();
                        int btnBottom = (int) (y + bookBtn.getMeasuredHeight());
                        // Example: list 1800px tall, 100dp = 300px, and a button bottom at 1000
                        // give pad 500, used as the top margin. If the button already ends below
                        // 1500, pad is zero or negative and the margin stays unchanged.
                        int pad = scrollview.getMeasuredHeight() - dp2px(100) - btnBottom;
                        if (pad > 0) {
                            ((LayoutParams) bookBtn.getLayoutParams()).topMargin = pad;
                        }
                        return true;
                    }
                });
            }
        }

        return view;
    }

    @NonNull
    private static View findParentListView(final View v) {
        ViewParent p = v.getParent();
        while (!(p instanceof ObservableListView)) {
            p = p.getParent();
        }
        return (View) p;
    }


    //region AR and Uber ##################################################################################################################################

    private void addRow(final LinearLayout root, final TextView b) {
        // Appends the button full width with a 2dp gap below it, so stacked buttons stay
        // separated.
        root.addView(b, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        MarginLayoutParams lp1 = (MarginLayoutParams) b.getLayoutParams();
        lp1.bottomMargin = dp2px(2);
    }

    public static TextView createARButton(final Context context) {
        // The icon is tinted with the theme's main text colour so it matches the label; tapping
        // the button starts the AR intent from the given context.
        Image icon = Image.icon(R.drawable.aug_reality).tint(BaseApp.getColor(ColorTypes.MAIN_TEXT));
        TextView button = ContentDetailFragment.makeFooterButton(context, icon);
        button.setText(tf("Label_wdaa_augmented_reality"));
        button.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View v) {
                context.startActivity(Router.getEntityArIntent(context));
        }});
        return button;
    }

    //endregion AR and Uber ###############################################################################################################################

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.scrollView = (ObservableScrollView) view.findViewById(R.id.scrollview);
        // The scroll view serves as both the scrolling view and the header container.
        addHeaderIfNeeded(scrollView, scrollView);

        // Lets the scroll view's parent take over touch events when the observable scroll handling
        // intercepts a drag.
        scrollView.setTouchInterceptionViewGroup((ViewGroup) scrollView.getParent());
        scrollView.setScrollViewCallbacks(this);
    }

    /**
     * Each pass inflates title_rounded_image_description straight into root and then reads the
     * last three children of root as title, image holder and description. It relies on that layout
     * contributing exactly those three children, in that order.
     */
    public static void servicesLolAdapter(final LayoutInflater inflater, final Entity entity, final LinearLayout root) {
        int sideMargins = inflater.getContext().getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        for (Entity.Service service : entity.services) {
            inflater.inflate(R.layout.title_rounded_image_description, root);

            TextView title = (TextView) root.getChildAt(root.getChildCount() - 3);

            title.setText(service.getSummary());

            BaseApp.theme().setupTitle(title);

            LayoutParams lp1 = (LayoutParams) title.getLayoutParams();

            lp1.topMargin = dp2px(20);
            lp1.leftMargin = sideMargins;
            lp1.rightMargin = sideMargins;

            ViewGroup imageHolder = (ViewGroup) root.getChildAt(root.getChildCount() - 2);
            LayoutParams lp = (LayoutParams) imageHolder.getLayoutParams();
            lp.leftMargin = sideMargins;
            lp.rightMargin = sideMargins;

            ImageView image = (ImageView) imageHolder.getChildAt(0);

            // A service without multimedia hides its image, so no empty frame is left between the
            // title and the description.
            if (service.getMultimedia() == null) {
                image.setVisibility(View.GONE);
            } else {
                image.setVisibility(View.VISIBLE);
                UIL.displayImage(service.getMultimedia(), image);
            }

            TextView desc = (TextView) root.getChildAt(root.getChildCount() - 1);
            LayoutParams lp2 = (LayoutParams) desc.getLayoutParams();
            lp2.leftMargin = sideMargins;
            lp2.rightMargin = sideMargins;

            BaseApp.theme().setupBodyWithLinks(desc, service.getDescription());
        }
    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }

    /**
     * Reached through EventBus's main-thread naming convention, so the scroll runs on the UI
     * thread.
     */
    public void onEventMainThread(EntityActivity.SetScrollListenerEvent event) {
        this.scrollView.scrollVerticallyTo(0);
    }


}
