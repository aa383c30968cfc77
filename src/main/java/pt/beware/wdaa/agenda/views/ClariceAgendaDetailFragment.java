/*
 * Shows the detail screen for one event, whose id comes from the fragment arguments. The event is
 * read from the database on a background task, and then, on the UI thread, the image, description,
 * title, dates, booking button, link footer and direction views are filled in. While the scroll
 * view moves, the header slides up and its overlay buttons fade, and the host's nav bar goes from
 * transparent to the theme colour over flexibleSpace pixels. A map button adds or removes a child
 * map fragment, and it does nothing until the event has loaded. The host must be
 * ClariceAgendaDetailActivity, since both onAttach and onViewCreated cast to it.
 */
package pt.beware.wdaa.agenda.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.renleren.common.utils.UrlUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.nineoldandroids.view.ViewHelper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

import pt.beware.RouteCore.DatabaseHelper;
import pt.beware.RouteCore.Event;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.common.MySightMapFragment;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.customViews.DateView;
import pt.beware.wdaa.places.PlaceDetailActivity;
import pt.beware.wdaa.util.Utils;

public class ClariceAgendaDetailFragment extends Fragment implements ObservableScrollViewCallbacks {

    private static final String TAG = "AgendaDetailFragment";

    private ImageView eventImage;
    private ImageButton mapBtn;
    private ImageButton rightButton;
    private TextView eventDesc;
    private TextView urlView;
    MySightMapFragment mapFragment;
    private Event mCurrentEvent;
    private Button bookingBtn;
    private Drawable mapClose;
    private Drawable mapOpen;

    private boolean isMapOpen;
    private DateView dateView;
    private ObservableScrollView scrollView;
    private static Calendar cal = Calendar.getInstance();
    private NavBar topNavBar;
    private View topHeader;
    /**
     * Scroll distance in pixels over which the header fades and the nav bar becomes opaque. It is
     * set in onViewCreated before the first onScrollChanged call divides by it.
     */
    private int flexibleSpace;
    private final int color = BaseApp.theme().colorOverImage();

    static {
        cal.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Pass a Bundle built by getBundle, since onViewCreated reads the id back through getPointId
     * under the same "event_id" key.
     */
    public static ClariceAgendaDetailFragment newInstance(Bundle args) {
        ClariceAgendaDetailFragment fragment = new ClariceAgendaDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_agenda_detail, container, false);
    }

    private int eventId;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Bundle.getInt returns 0 when the key is absent, so the query then runs for id 0.
        eventId = getPointId(getArguments());

        topHeader = view.findViewById(R.id.topHeader);
        topHeader.setClickable(true);
        ImageCache imageCache = ImageCache.getInstance();
        mapClose = imageCache.getIcon(ImageCache.Icon.MAP_CLOSE);
        mapOpen = imageCache.getIcon(ImageCache.Icon.MAP_OPEN);
        // For example, a 240px image and a 56px nav bar give 184px of flexible space.
        flexibleSpace = getResources().getDimensionPixelSize(R.dimen.event_detail_image_height) - getResources().getDimensionPixelSize(R.dimen.navbar_height);
        // After recreation the nav bar may not have existed yet in onAttach.
        topNavBar = ((ClariceAgendaDetailActivity) getActivity()).getNavBar();
        Log.d(TAG, "Received eventId: " + eventId);
        // Order matters here: initViews calls onScrollChanged(0, ...), which reads flexibleSpace,
        // topNavBar and topHeader, so all three are assigned above.
        initViews(view);
        initMapContainer(view);

        // The continuation runs on the UI thread because showEvent touches views. A failure in the
        // query or in showEvent (for example, a null event from queryForId) becomes a faulted
        // task, which is handed to TaskUtils.LogErrorContinuation.
        getEvent().onSuccess(new Continuation<Event,Void>() {
            @Override
            public Void then(Task<Event> task) throws Exception {
                mCurrentEvent = task.getResult();
                showEvent(mCurrentEvent);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    private void initMapContainer(View view) {
        mapContainer = view.findViewById(R.id.mapContainer);
    }

    /**
     * Reads the eventId field on a bolts background thread, so eventId must be assigned before
     * this is called.
     */
    private Task<Event> getEvent() {
        return Task.callInBackground(new Callable<Event>() {
            @Override
            public Event call() throws Exception {
                return DatabaseHelper.getEventsDao().queryForId(eventId);
            }
        });
    }

    /**
     * Records the selection statistic, then fills every view from the loaded event.
     */
    private void showEvent(Event e) {
        StatisticConstants.Events.select(e);
        UIL.displayImage(e.getFirstGalleryUrl(), eventImage);
        BaseApp.theme().setupBodyWithLinks(eventDesc, e.getDescription());
        final String name = e.getName();
        setNavbarTitle(name);
        setDate(e);

        initBookingButton(e);

        // The layout's own url view is hidden and a footer-style button is appended to the same
        // parent instead, followed by the direction views, so the link row sits above directions.
        // The local urlView below shadows the field.
        urlView.setVisibility(View.GONE);
        final ViewGroup parent = (ViewGroup) urlView.getParent();
        TextView urlView = makeUrlView(e.getLink());
        // makeUrlView returns null when the link has no displayable form, and then no link row is
        // added.
        if (urlView!=null){
            parent.addView(urlView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        PlaceDetailActivity.addDirectionViews(parent, e.getLocation(), name);


    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // getNavBar may still return null at this point, and onScrollChanged skips all nav bar
        // work while topNavBar is null.
        topNavBar = ((ClariceAgendaDetailActivity) getActivity()).getNavBar();

    }

    private void initBookingButton(final Event event) {
        final BookingUiHelper bookingUiHelper = new BookingUiHelper(getActivity());
        bookingUiHelper.initBookingButton(bookingBtn, event);
    }

    private View mapContainer;

    private void initViews(View v) {
        scrollView = (ObservableScrollView) v.findViewById(R.id.scrollview);
        eventImage = (ImageView) v.findViewById(R.id.eventImage);
        mapBtn = (ImageButton) v.findViewById(R.id.mapBtn);
        rightButton = (ImageButton) v.findViewById(R.id.rightBtn);
        eventDesc = (TextView) v.findViewById(R.id.description);
        bookingBtn = (Button) v.findViewById(R.id.bookBtn);
        View dateContainer = v.findViewById(R.id.dateContainer);
        dateView = (DateView) v.findViewById(R.id.dateView);
        urlView = (TextView) v.findViewById(R.id.url);
        View shadowView = v.findViewById(R.id.shadow);
        scrollView.setScrollViewCallbacks(this);
        // Applies the scrollY = 0 state at once: the date, map and right buttons are fully opaque,
        // the nav bar is fully transparent, and it has no elevation.
        onScrollChanged(0, true, false);

        rightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightButton.setVisibility(View.GONE);

        mapBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mapBtn.setOnClickListener(mapButtonClickListener);
        // isMapOpen starts false, so the button starts with the open-map icon.
        toggleButton();

        shadowView.setBackground(Utils.shadeDrawable(150, 0, 0, 150));
    }

    private void initUrlView(Event event) {

        final String link = StringUtils.stripToNull(event.getLink());
        final String simpleUrl = UrlUtils.simplifyUrlForDisplay(link);
        if (StringUtils.isNotBlank(simpleUrl)) {
            urlView.setVisibility(View.VISIBLE);
            urlView.setText(simpleUrl);
            urlView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    UrlUtils.tryAll(getActivity(), link);
                    StatisticConstants.Events.openLink(mCurrentEvent);
                }
            });
        } else {
            urlView.setVisibility(View.GONE);
        }
    }

    /**
     * The label comes from the untrimmed link, but a click opens the stripped one. Returns null
     * when the simplified text is blank, so the caller must check for null. A click records the
     * statistic first and then tries to open the link.
     */
    TextView makeUrlView(final String link) {
        final String trim = StringUtils.stripToNull(link);

        final String simpleUrl = UrlUtils.simplifyUrlForDisplay(link);
        TextView view = null;
        if (StringUtils.isNotBlank(simpleUrl)) {
            view = PlaceDetailActivity.makeFooterButton(getActivity(), R.drawable.icon_url);
            view.setText(simpleUrl);
            final TextView finalView = view;
            finalView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    StatisticConstants.Events.openLink(mCurrentEvent);
                    UrlUtils.tryAll(getActivity(), trim);
                }
            });
        }
        return view;
    }

    private void setNavbarTitle(String title) {
        getActivity().setTitle(title);
    }

    /**
     * The icon shows the action the next click will take: close while the map is shown, open
     * otherwise.
     */
    private void toggleButton() {
        if (isMapOpen) {
            mapBtn.setBackground(mapClose);
        } else {
            mapBtn.setBackground(mapOpen);
        }
    }

    private View.OnClickListener mapButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Log.d(TAG, "Change fragment to map with event");
            // Until the background load sets mCurrentEvent there is nothing to show on the map, so
            // clicks are ignored.
            if (mCurrentEvent == null) {
                return;
            }
            if (isMapOpen) {
                closeMap();
                isMapOpen = false;
            } else {
                scrollView.scrollVerticallyTo(0);
                setupMap();
                isMapOpen = true;
                StatisticConstants.Events.mapDetail(mCurrentEvent);
            }
            // Runs after isMapOpen is flipped, so the icon matches the new state.
            toggleButton();
        }
    };

    /**
     * The map fragment is built once and reused. Each open adds it again and each close removes
     * it, so add and remove must alternate; the isMapOpen flag in the click listener keeps that
     * order.
     */
    private void setupMap() {
        if (mapFragment == null) {
            final BaseRouteCoreGoogleMapBridge.RCMapOptions rcMapOptions =
                    new BaseRouteCoreGoogleMapBridge.RCMapOptions().displayPoint(mCurrentEvent);

            rcMapOptions.onDirectionsListener(new Runnable() {
                @Override
                public void run() {
                    StatisticConstants.Events.directions(mCurrentEvent);
                }
            });

            mapFragment = new MySightMapFragment();
            mapFragment.setRCMapOptions(rcMapOptions);
        }
        mapContainer.setVisibility(View.VISIBLE);
        // Adds the map into R.id.mapContainer, the same view made visible just above.
        getChildFragmentManager().beginTransaction().add(R.id.mapContainer, mapFragment).commit();
    }

    /**
     * This is only reached while isMapOpen is true, after setupMap has created mapFragment, so the
     * fragment is never null here.
     */
    private void closeMap() {
        mapContainer.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction().remove(mapFragment).commit();
    }

    @SuppressLint("SetTextI18n")
    private void setDate(final Event e) {
        // When both dates are null, dateView is left as the layout made it.
        if (e.getStartDate() != null || e.getEndDate() != null){
            dateView.setDates(e.getStartDate(), e.getEndDate());
        }
    }

    public static Bundle getBundle(int id) {
        final Bundle bundle = new Bundle();
        bundle.putInt("event_id", id);
        return bundle;
    }

    public static int getPointId(Bundle b) {
        return b.getInt("event_id");
    }


    /**
     * Worked example with flexibleSpace = 184: at scrollY = 92 the ratio is 0.5, so the date, map
     * and right buttons sit at alpha 0.5 and the nav bar gets the theme colour at alpha 0.5 with
     * no elevation. At scrollY = 200 the ratio is clamped to 1, and the nav bar takes the solid
     * theme colour with elevation.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        float baseColorAlpha = (float) scrollY / flexibleSpace;
        float alphaVal = ScrollUtils.getFloat(baseColorAlpha, 0, 1);
        ViewHelper.setAlpha(dateView, 1 - alphaVal);
        ViewHelper.setAlpha(mapBtn, 1 - alphaVal);
        ViewHelper.setAlpha(rightButton, 1 - alphaVal);
        if (topNavBar != null){
            // The header moves up one pixel per pixel scrolled, with no clamp, but only once the
            // nav bar is known.
            ViewHelper.setTranslationY(topHeader, -scrollY);
            if (scrollY >= flexibleSpace){
                topNavBar.setBackgroundColor(BaseApp.theme().getNavBarBackgroundColor());
                Utils.setElevation(true, topNavBar);
            }else {
                int color = ScrollUtils.getColorWithAlpha(alphaVal, BaseApp.theme().getNavBarBackgroundColor());
                topNavBar.setBackgroundColor(color);
                Utils.setElevation(false, topNavBar);
            }
            // In B2B mode the nav bar contents are recoloured with the same clamped alpha as the
            // background.
            if (Registry.isB2B()) {
                BaseApp.theme().changeNavBarColors(topNavBar, alphaVal);
            }

        }
    }

    @Override
    public void onDownMotionEvent() {

    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }
}
