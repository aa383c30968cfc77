/*
 * Builds a one-screen onboarding page as a list. A header inflated from the onboarding layout
 * holds the chat prompt and a row of trip-profile buttons, the adapter lists cached locations, and
 * a footer offers chat for places not on the list. The header is stretched to the list's height
 * and scrolling stays off, so only the header shows until a profile button is tapped; that tap
 * records the profile in the Registry, enables scrolling and scrolls the locations into view.
 * Tapping a location stores it, marks onboarding complete and moves on to the sync screen. Profile
 * icons pass through one shared transform that builds an outlined normal look and a filled
 * selected look.
 */
package pt.beware.wdaa.onBoarding;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.ResourceUtils;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.SimpleObservableScrollViewCallbacks;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.HotlineChat;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.city.LocationsCustomAdapter;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.EntityThemeImpl;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.customViews.GUObservableListView;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.util.Utils;

public class OnBoarding2Activity extends CFActivity implements LocationsCustomAdapter.OnLocationClick {
    /**
     * Layout inflated as the list header; it also holds the footer group, which onCreate moves out
     * into the list footer.
     */
    @SuppressWarnings("WeakerAccess")
    public static final int HEADER_FOOTER_LAYOUT = R.layout.onboarding_2;
    @BindView(R.id.root)
    View root;

    @BindView(R.id.chat_title)
    TextView chatTitle;

    @BindView(R.id.chat_button)
    TextView chatButton;

    @BindView(R.id.chat_subtitle)
    TextView chatSubtitle;

    @BindView(R.id.city_title)
    TextView cityTitle;
    @BindView(R.id.city_subtitle)
    TextView citySubtitle;

    @BindView(R.id.profiles)
    LinearLayout profilesGroup;

    @BindView(R.id.footer)
    LinearLayout footerGroup;
    @BindView(R.id.footer_title)
    TextView footerTitle;
    @BindView(R.id.footer_subtitle)
    TextView footerSubtitle;
    @BindView(R.id.footer_button)
    TextView footerButton;

    /**
     * Created in code rather than bound, because the list is the whole content view and the bound
     * views live inside its header.
     */
    private GUObservableListView listView;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = new GUObservableListView(this);
        listView.setDivider(null);
        listView.setScrollViewCallbacks(new SimpleObservableScrollViewCallbacks());
        setContentView(listView);

        // Scrolling stays off until a trip profile is picked, so the header, sized to the full
        // list height below, covers the screen and keeps the locations out of view.
        listView.setScrollingEnabled(false);

        View header = getLayoutInflater().inflate(HEADER_FOOTER_LAYOUT, listView, false);
        ButterKnife.bind(this, header);

        // The footer starts inside the header layout; it is detached from that parent and given
        // AbsListView layout params, which list footers need, before being added to the list.
        ViewUtils.remove(footerGroup);
        footerGroup.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        listView.addFooterView(footerGroup);

        // Header and footer are both added before loadLocationsIntoListView sets the adapter,
        // which older Android versions require for addHeaderView and addFooterView.
        listView.addHeaderView(header);

        CodeUtils.runOnceOnLayoutChange(listView, new CodeUtils.RunnableWithView<ListView>() {
            @Override public void run(ListView view) {
                // Once the list has been laid out, the header takes the list's measured height, so
                // the header alone fills the visible area.
                header.getLayoutParams().height = listView.getMeasuredHeight();
            }
        });

        loadLocationsIntoListView();

        final int color = BaseApp.getColor(Colorizer.ColorTypes.MAIN_COLOR);
        listView.setBackgroundColor(color);

        setupTripProfileButtons();

        // Register for Cloud Messaging
        Utils.cloudMessagingRegistration(this);

        ColorStateList cls = ResourceUtils.createDualColorStateList(0xFFFFFFFF, color, 0);
        chatButton.setTextColor(cls);
        footerButton.setTextColor(cls);


        // Load Fonts
        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_BOLD, chatTitle, cityTitle, footerTitle, chatButton, footerButton);
        TypeFaceManager.setTypeFace(EntityThemeImpl.TYPEFACE_MEDIUM, chatSubtitle, citySubtitle, footerSubtitle);

        // Set Strings
        chatTitle.setText(Localization.tf("Label_wdaa_booking_destination"));
        chatButton.setText(Localization.tf("Label_wdaa_just_chat_with_clarice"));
        chatSubtitle.setText(Localization.tf("Label_wdaa_help_book"));

        cityTitle.setText(Localization.tf("Label_wdaa_want_some_city_tips"));
        citySubtitle.setText(Localization.tf("Label_wdaa_select_profile_and_city"));

        footerTitle.setText(Localization.tf("Label_wdaa_destination_not_on_the_list"));
        footerSubtitle.setText(Localization.tf("Label_wdaa_just_tell_clarice"));
        footerButton.setText(Localization.tf("Label_wdaa_chat_with_Clarice"));
    }

    @SuppressWarnings("unused")
    @OnClick({R.id.chat_button, R.id.footer_button})
    synchronized void chatButtonClick() {
        HotlineChat.openChat(this);
    }


    /**
     * Adds one equal-weight button per trip profile, in the order from
     * getTripProfilesSortedBySpecification, tagging each with its profile id so the click listener
     * can read it back.
     */
    private void setupTripProfileButtons() {
        for (final Configuration.TripProfile tp : getTripProfilesSortedBySpecification()) {
            int id = tp.getId();
            String name = tp.getName();
            String imageURL = tp.getImageURL();
            Button view = createTripProfileButton(id, name, imageURL);
            view.setTag(tp.getId());
            profilesGroup.addView(view, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Marks only the tapped button as selected and stores its id, read back from
                    // the Integer tag, as the trip profile in the Registry.
                    for (int i = 0; i < profilesGroup.getChildCount(); i++) {
                        View child = profilesGroup.getChildAt(i);
                        boolean b = child == v;
                        child.setSelected(b);
                        if (b) Registry.get().setTripProfile((Integer) v.getTag());
                    }

                    listView.setScrollingEnabled(true);
                    int currentScrollY = listView.getCurrentScrollY();
                    // Scrolls until 55% of the list height has been scrolled. For example, with a
                    // height of 1000 px and a current scroll of 200 px, y is 550 - 200 = 350 px
                    // over 500 ms; once the scroll is already at or past 550 px, nothing moves.
                    int y = (int) (listView.getMeasuredHeight() * .55f - currentScrollY);
                    if (y > 0) {
                        listView.smoothScrollBy(y, 500);
                    }
                }
            });

        }
    }

    /**
     * Reorders the configured trip profiles: response index i goes to slot order[i] for the first
     * four, and any later profile keeps its index. For a response A, B, C, D the result is B, D,
     * A, C, since A lands in slot 2, B in 0, C in 3 and D in 1.
     */
    @NonNull private Configuration.TripProfile[] getTripProfilesSortedBySpecification() {
        ArrayList<Configuration.TripProfile> list = Configuration.getConfiguration().getTripProfiles();
        int[] order = { 2, 0, 3, 1 }; // target position of each element of the response
        Configuration.TripProfile[] ordered = new Configuration.TripProfile[list.size()];
        for (int i = 0; i < list.size(); i++) {
            if (i < order.length) {
                ordered[order[i]] = list.get(i);
            } else {
                ordered[i] = list.get(i);
            }
        }
        return ordered;
    }

    /**
     * Fills the list with the locations returned by LocationsB2C.getCached().
     */
    private void loadLocationsIntoListView() {
        initLocations(LocationsB2C.getCached());
    }

    /**
     * The adapter renders each location with location_grid_item and reports taps back to this
     * activity's onLocationClicked.
     */
    private void initLocations(final List<LocationsB2C> locations) {
        final LocationsCustomAdapter adapter = new LocationsCustomAdapter(
                this, R.layout.location_grid_item, locations);
        listView.setAdapter(adapter);

        adapter.setOnLocationClickListener(this);
    }

    /**
     * Saves the chosen location and the onboarding-complete flag in the Registry, records the city
     * choice for statistics, then starts the activity from Router.getSyncIntent.
     */
    @Override public void onLocationClicked(final LocationsB2C location) {
        Registry.get().setLocationSkipHospitality(location).setOnBoardingCompleted();
        StatisticConstants.TripConfig.selectCity(location);
        startActivity(Router.getSyncIntent(this));
    }

    /**
     * Inflates a profile button against profilesGroup without attaching it, then loads its icon
     * from imageURL as a 20 dp square, runs it through the shared transform and places it above
     * the text.
     */
    @NonNull private Button createTripProfileButton(final int id, final String text, final String imageURL) {
        Button view = (Button) getLayoutInflater().inflate(R.layout.fast_onboarding_profile_button, profilesGroup, false);
        view.setText(text);
        Image.url(imageURL)
                .square(ImageUtils.dp2px(20))
                .transform(getTransform())
                .placeOn(view, Image.PlacementCompound.TOP);
        return view;
    }

    /**
     * Holds the single transform shared by all profile buttons, created lazily by getTransform.
     */
    private final AtomicReference<Image.Transform> transform = new AtomicReference<Image.Transform>();
    /**
     * Double-checked lazy creation: the unlocked read returns an existing transform quickly, and
     * the second read inside the lock stops two callers from each creating one.
     */
    public Image.Transform getTransform() {
        Image.Transform temp = transform.get();
        if (temp == null) {
            synchronized (transform) {
                temp = transform.get();
                if (temp == null) {
                    transform.set(temp = new AddBackgroundAndSelectedStatesTransform());
                }
            }
        }
        return temp;
    }

    /**
     * Turns a loaded icon into a two-state drawable. The normal look is the icon tinted white over
     * a white oval outline 1 dp wide; the selected look is the icon tinted the main color over a
     * filled white oval. Each is centred in a 40 dp square.
     */
    private class AddBackgroundAndSelectedStatesTransform implements Image.Transform {
        private final int color = BaseApp.getColor(Colorizer.ColorTypes.MAIN_COLOR);
        private final Resources r = getResources();
        private final int finalSide = ImageUtils.dp2px(40);

        @Override
        public Drawable transform(Drawable d) {
            Drawable normalDrawable = specialTint(d, 0xFFFFFFFF);
            // dp2px(1)/2 uses integer division: where 1 dp is 3 px the ring is inset 1 px, and
            // where 1 dp is 1 px the inset is 0, so wrapInDrawable skips it.
            normalDrawable = wrapInDrawable(normalDrawable, ImageUtils.getBorderedOvalDrawable(0xFFFFFFFF, ImageUtils.dp2px(1)), ImageUtils.dp2px(1)/2);

            d.mutate();
            Drawable selectedDrawable = specialTint(d, color);
            selectedDrawable = wrapInDrawable(selectedDrawable, ImageUtils.getOvalDrawable(0xFFFFFFFF), 0);

            // The two looks are paired by state, so the setSelected calls in the profile click
            // listener decide which one a button shows.
            return new MSDrawable().normal(normalDrawable).selected(selectedDrawable).build();
        }

        /**
         * Below API 21 the drawable is treated as a BitmapDrawable, and a tinted copy of its
         * bitmap is built with the original bounds; from API 21 a new drawable with bounds is made
         * from d and then tinted.
         */
        @Nullable private Drawable specialTint(Drawable d, @ColorInt final int color) {
            Drawable drawable;
            if (Build.VERSION.SDK_INT < 21) {
                Bitmap b = ImageUtils.tintBitmap(((BitmapDrawable) d).getBitmap(), color);
                drawable = new BitmapDrawable(r, b);
                drawable.setBounds(d.getBounds());
            } else {
                drawable = ImageUtils.tint(ImageUtils.newDrawableWithBounds(d, r), color);
            }
            return drawable;
        }

        /**
         * Stacks drawable over background in a finalSide square, with the foreground's insets
         * taken from its bounds once centred there. For example, a 20 by 20 px drawable in a 40 by
         * 40 px square centres to 10,10 to 30,30, giving insets of 10 on every side.
         */
        @NonNull private Drawable wrapInDrawable(Drawable drawable, Drawable background, int inset) {
            Rect rect = new Rect(0, 0, finalSide, finalSide);

            LayerDrawable centered = new LayerDrawable(new Drawable[]{background, drawable});
            Drawable toReturn = centered;
            Rect bounds = drawable.copyBounds();
            ImageUtils.center(bounds, rect);

            // The background is inset only for a positive inset, as with the outline ring.
            if (inset > 0) centered.setLayerInset(0, inset, inset, inset, inset);
            centered.setLayerInset(1, bounds.left, bounds.top, rect.width() - bounds.right, rect.height() - bounds.bottom);
            centered.setBounds(rect);

            // Below API 21 the layered result is drawn into a bitmap and returned as a
            // BitmapDrawable.
            if (Build.VERSION.SDK_INT < 21) {
                toReturn = ImageUtils.ensureBounds(new BitmapDrawable(getResources(), ImageUtils.drawableToBitmap(toReturn)));
            }
            return toReturn;
        }
    }

}
