/*
 * Shows the detail screen for one Content built from the launching intent. onCreate waits for both
 * the fragment's init task and a background load of the content, then fills the fragment on the UI
 * thread. The screen is filled in this order: title, audio, description, list, map, footer and
 * booking buttons, favourite or icon button, and lastly gallery and subtitles. The content field
 * is written by loadData and read by display, and the whenAll chain keeps display from running
 * until loading has succeeded; any error ends in TaskUtils.LogErrorContinuation.
 */
package pt.beware.wdaa.content;

import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.MSDrawable;
import com.renleren.common.utils.TaskUtils;
import com.renleren.common.utils.UIL;
import com.zenbetra.augmented_reality.activity.AugmentedReality;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.NotImplementedException;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.BookingUiHelper;
import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;

public class ContentDetailActivity extends CFActivity {

    private static final String TAG = CodeUtils.getTag(ContentDetailActivity.class);
    /**
     * Stays null until loadData succeeds; it is assigned on the UI thread.
     */
    Content<?> content;
    private ContentDetailFragment fragment;

    @Override protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_detail_fragment);
        fragment = (ContentDetailFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);

        //noinspection unchecked
        Task.whenAll(CFListUtils.list(new Task<?>[]{fragment.getInitTask(), loadData()})).onSuccessTask(new Continuation<Void, Task<Void>>() {
            // onSuccessTask runs this only when both the fragment init and loadData succeed, and
            // on the UI thread, because display touches views.
            @Override
            public Task<Void> then(final Task<Void> task) throws Exception {
                return display(content);
            }
        }, Task.UI_THREAD_EXECUTOR).continueWith(TaskUtils.LogErrorContinuation);
    }

    /**
     * Parses the intent off the main thread, then stores the result on the UI thread. On failure
     * the activity finishes and the error is rethrown, so the task stays faulted and display never
     * runs.
     */
    private Task<Void> loadData() {
        return Task.callInBackground(new Callable<Content<?>>() {
            @Override public Content<?> call() throws Exception {
                return PlaceIntentBuilder.getContentFromIntent(getIntent());
            }
        }).continueWith(new Continuation<Content<?>, Void>() {
            @Override public Void then(final Task<Content<?>> task) throws Exception {
                if (task.isFaulted()) {
                    finish();
                    throw task.getError();
                }

                content = task.getResult();
                // Records the select statistic once per successful load, before anything is shown.
                content.statisticSelect();
                Log.i(TAG, "Detailing Content: " + content);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Order matters here: the description is added before createAndSetAdapter, because setAdapter
     * checks the description text to decide on a divider. The returned task completes once the
     * gallery, point subtitle and extra subtitles tasks have all finished.
     */
    private Task<Void> display(final Content<?> content) {
        setTitle(content.getName());
        final String description = content.getDescription();

        if (content.canPlayAudio()) fragment.addPlayAudio(content.getAudio());
        if (!description.isEmpty()) fragment.addDescription(description);

        createAndSetAdapter(content);
        displayMapStuff(content);
        displayFooterButtons(content);
        displayRequestButton(content);

        final PlaceHeaderView placeHeaderView = fragment.getPlaceHeaderView();
        // Favoritable content gets a favourite button in both the header and the nav bar. Both
        // share one listener that flips the stored state and updates both buttons, so they stay in
        // step.
        if (content.isFavoritable()) {
            final ImageButton button = fragment.setupNavBarRightButton();

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    final boolean shouldBecomeFav = !content.isFavorite();
                    content.setFavorite(shouldBecomeFav);
                    placeHeaderView.getButton().setSelected(shouldBecomeFav);
                    button.setSelected(shouldBecomeFav);
                }
            };

            MSDrawable drawableBuilder = new MSDrawable(getResources())
                    .normalRes(R.drawable.tab_icon_fav).selectedRes(R.drawable.tab_icon_fav_filled);
            MSDrawable drawableBuilderForButton = drawableBuilder;
            // Below API 21 the nav-bar button gets its own builder instance; from API 21 on both
            // drawables are built from the same builder.
            if (Build.VERSION.SDK_INT < 21) {
                drawableBuilderForButton = new MSDrawable(getResources())
                        .normalRes(R.drawable.tab_icon_fav).selectedRes(R.drawable.tab_icon_fav_filled);
            }

            placeHeaderView.setButton(drawableBuilder.build(), clickListener);
            placeHeaderView.getButton().setSelected(content.isFavorite());

            button.setImageDrawable(drawableBuilderForButton.build());
            button.setSelected(content.isFavorite());
            button.setOnClickListener(clickListener);
        } else {
            // Content that is not favoritable shows its icon in the header button, or hides the
            // button when there is no icon.
            final String icon = content.getIcon();
            if (icon != null) {
                UIL.displayImage(icon, placeHeaderView.getButton());
            } else {
                placeHeaderView.hideButton();
            }
        }

        //noinspection unchecked
        return Task.whenAll(CFListUtils.list(new Task<?>[]{displayGallery(content), displayPointSubtitle(content),
                displayOtherSubtitles(content)}));
    }

    /**
     * The gallery is set up on the UI thread once the image URL task succeeds.
     */
    private Task<Void> displayGallery(final Content<?> content) {
        return content.getImageUrls().onSuccess(new Continuation<List<String>, Void>() {
            @Override public Void then(final Task<List<String>> task) throws Exception {
                fragment.setupGallery(task.getResult());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    private void displayMapStuff(final Content<?> content) {
        fragment.setMapOptions(content.getMapOptions());
    }

    /**
     * Adds the fragment's book button to the footer and hands it, with the Requestable original,
     * to BookingUiHelper.
     */
    private void displayRequestButton(Content<?> content) {
        if (content.isRequestable()) {
            final Button bookBtn = fragment.getBookBtn();
            fragment.addFooterView(bookBtn);

            if (!(content.original instanceof RouteCore.Requestable)) {
                throw new NotImplementedException(
                    "Setup of Request button for this content type is not implemented");
            }
            final RouteCore.Requestable requestable = (RouteCore.Requestable) content.original;
            new BookingUiHelper(ContentDetailActivity.this).initBookingButtonRect(bookBtn, requestable);
        }
    }

    /**
     * A cancelled subtitle task, as for events or points without a location, skips the
     * continuation and leaves the header subtitle unset. No UI-thread executor is passed here,
     * unlike the other display steps.
     */
    private Task<Void> displayPointSubtitle(final Content<?> content) {
        return content.getPointSubtitle().onSuccess(new Continuation<String, Void>() {
            @Override public Void then(final Task<String> task) throws Exception {
                fragment.getPlaceHeaderView().setPointSubtitle(task.getResult());
                return null;
            }
        });
    }

    /**
     * Destinations reuse the book button as a change-city button. Other content gets a site button
     * when it has a URL. When its map options hold exactly one item with a location, it also gets
     * an AR button (compatible device and Point content only) and the buttons enabled by the
     * isUberActive and isCityMapperActive configuration flags, built from that item's coordinates.
     */
    private void displayFooterButtons(final Content<?> content) {
        if (content instanceof Content.CityContent) {
            final Button changeCityBtn = fragment.getBookBtn();
            BookingUiHelper.styleButton(changeCityBtn, false);
            changeCityBtn.setText(Localization.tf("Label_wdaa_change_city"));
            changeCityBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View v) {
                    BaseApp.interactorsFactory.getChangeLocationInteractor().changeLocation(ContentDetailActivity.this, true);
                }
            });
            fragment.addFooterView(changeCityBtn);
        } else {

            final String url = content.getUrl();

            if (url != null) {
                fragment.addFooterView(ContentDetailFragment.createSiteButton(this, url));
            }

            final BaseRouteCoreGoogleMapBridge.RCMapOptions mapOptions = content.getMapOptions();
            if (mapOptions != null && mapOptions.points != null && mapOptions.points.size() == 1) {
                final BaseRouteCoreGoogleMapBridge.MapItem mapItem = mapOptions.points.get(0);
                if (mapItem.hasLocation()) {
                    final Location location = new CFLocation(mapItem.getItemLatitude(), mapItem.getItemLongitude());

                    if (AugmentedReality.isDeviceCompatible(this) && content.original instanceof Point) {
                        final Point point = (Point) content.original;
                        fragment.addFooterView(ContentDetailFragment.createARButton(this, point));
                    }

                    if (Configuration.getConfiguration().isUberActive()) {
                        fragment.addFooterView(ContentDetailFragment.createUberButton(this, location, content.getName()));
                    }

                    if (Configuration.getConfiguration().isCityMapperActive()) {
                        fragment.addFooterView(ContentDetailFragment.createCityMapperButton(this, location, content.getName()));
                    }
                }
            }
        }
    }

    /**
     * Each pair becomes a header subtitle, with first as the icon and second as the text; a null
     * list adds nothing.
     */
    private Task<Void> displayOtherSubtitles(final Content<?> content) {
        return content.additionalSubtitles()
                .onSuccess(new Continuation<List<Pair<String, String>>, Void>() {
                    @Override
                    public Void then(final Task<List<Pair<String, String>>> task)
                        throws Exception {
                        final List<Pair<String, String>> pairList = task.getResult();
                        if (pairList != null) {
                            for (final Pair<String, String> pair : pairList) {
                                fragment.getPlaceHeaderView().addSubtitle(pair.first, pair.second);
                            }
                        }

                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR);
    }

    private void createAndSetAdapter(final Content<?> content) {
        setAdapter(content.getAdapter(this));
    }

    /**
     * A null or empty adapter clears the list. A non-empty adapter is preceded by a divider header
     * only when a description is already shown. Item clicks are cleared in every case.
     */
    public void setAdapter(@Nullable final ListAdapter adapter) {
        if (adapter == null || adapter.isEmpty()) {
            fragment.setAdapter(null);
        } else {
            if (fragment.getDescriptionView().getText().length() > 0) fragment.addHeaderView(ContentDetailFragment.createDivider(this));

            fragment.setAdapter(adapter);
        }

        fragment.setOnItemClickListener(null);
    }

    /**
     * Mirrors the title into the fragment as well as the activity.
     */
    @Override public void setTitle(final CharSequence title) {
        super.setTitle(title);
        fragment.setTitle(title);
    }

    /**
     * The fragment gets first chance at back presses; the activity handles them only when the
     * fragment declines.
     */
    @Override public void onBackPressed() {
        if (!fragment.handleOnBackPressed()) super.onBackPressed();
    }
}
