/*
 * Builds its screen in code: a white frame holding the list and a centred message, and only one of
 * the two is visible at a time. instantiate stores the AppView as a serializable argument, and
 * onCreate reads it back. onViewCreated subscribes to the view's content stream. Each emission
 * either shows the loading text or hands the finished list to showContents, which builds a new
 * adapter. The subscription and both views exist from view creation until onDestroyView releases
 * them. showMessage and showContents depend on that span.
 */
package pt.beware.wdaa.screens;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.List;

import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.common.keys.AppTranslationKeys;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.places.ContentView;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Tab of a GENERIC_CONTENT view: the view's contents (loaded for the current language) as a list of
 * title, first picture and description. A tap opens the content's detail screen. Views marked as
 * not expanded show only the first lines of each description. Under a host with a header (the hotel's
 * tabs) the list starts below it and passes its scroll on, as the other tabs do.
 */
public class GenericContentFragment extends BaseFragment {

    private static final String TAG = "GenericContentFragment";
    private static final String APP_VIEW = "app_view";
    /**
     * Description lines shown per content when the view is not expanded.
     */
    private static final int COLLAPSED_DESCRIPTION_LINES = 3;

    private AppView appView;
    private ObservableListView listView;
    private TextView messageView;
    private Subscription subscription;

    public static Fragment instantiate(AppView view) {
        Bundle args = new Bundle();
        args.putSerializable(APP_VIEW, view);
        GenericContentFragment fragment = new GenericContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be created through instantiate, because onViewCreated dereferences
        // appView straight away.
        appView = (AppView) getArguments().getSerializable(APP_VIEW);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setBackgroundColor(Color.WHITE);

        listView = new ObservableListView(getActivity());
        int padding = getResources().getDimensionPixelOffset(R.dimen.activity_horizontal_margin);
        listView.setPadding(padding, 0, padding, 0);
        listView.setClipToPadding(false);
        listView.setDivider(null);
        layout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        addHeaderIfNeeded(listView, layout);

        messageView = new TextView(getActivity());
        messageView.setGravity(Gravity.CENTER);
        int messagePadding = ImageUtils.dp2px(20);
        messageView.setPadding(messagePadding, messagePadding, messagePadding, messagePadding);
        messageView.setTextColor(BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT));
        // Added after the list, so the message draws above it in the frame. Its height wraps the
        // text, and the gravity centres it vertically.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layout.addView(messageView, params);

        return layout;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shown at once, before the first emission arrives.
        showMessage(Localization.tf(AppTranslationKeys.LOADING, "Loading…"));
        // Emissions are moved to the main thread because every handler changes views.
        subscription = appView.contentObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<AppView.ContentLoader>() {
                    @Override
                    public void onCompleted() { }

                    @Override
                    public void onError(Throwable e) {
                        Log.w(TAG, e);
                        // An error ends the stream, so this message stays until the view is
                        // created again.
                        showMessage(Localization.tf(AppTranslationKeys.NO_CONTENTS_AVAILABLE, "No contents available"));
                    }

                    @Override
                    public void onNext(AppView.ContentLoader loader) {
                        // Each emission either reports progress or carries the finished list. A
                        // later emission can therefore switch the screen back to the loading text.
                        if (loader.isLoading) {
                            showMessage(Localization.tf(AppTranslationKeys.LOADING, "Loading…"));
                        } else {
                            showContents(loader.contents);
                        }
                    }
                });
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing before the views are nulled keeps a late emission from reaching
        // showMessage or showContents with no views.
        if (subscription != null) subscription.unsubscribe();
        subscription = null;
        listView = null;
        messageView = null;
        super.onDestroyView();
    }

    private void showMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void showContents(List<ViewContent> contents) {
        // An empty result shows the same message as an error, in place of the list.
        if (contents.isEmpty()) {
            showMessage(Localization.tf(AppTranslationKeys.NO_CONTENTS_AVAILABLE, "No contents available"));
            return;
        }
        messageView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);

        // Read once per call, so every row of this adapter gets the same line limit.
        final boolean expanded = appView.isExpanded();
        // A new adapter is built for each list that arrives. setupView sets all four parts of a
        // row every time, so nothing carries over when a row view shows another item.
        final CFArrayAdapter2<ViewContent, ContentView> adapter = new CFArrayAdapter2<ViewContent, ContentView>(getActivity(), contents) {
            @Override protected ContentView instantiateView(ViewGroup parent) {
                return new ContentView(parent.getContext());
            }

            @Override protected void setupView(ContentView itemView, ViewContent item) {
                itemView.setTitle(item.getTitle());
                // Only the first picture is used. A null or empty list passes null, which hides
                // the picture.
                itemView.setImage(item.getImages() == null || item.getImages().isEmpty() ? null : item.getImages().get(0));
                itemView.setDescription(item.getDescription());
                // Expanded views pass 0, which removes the limit. Other views cut each description
                // at COLLAPSED_DESCRIPTION_LINES, which is 3.
                itemView.setDescriptionMaxLines(expanded ? 0 : COLLAPSED_DESCRIPTION_LINES);
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition resolves the position through the list's own adapter.
                // Positions that count header views of the list therefore still map to the right
                // content.
                startActivity(Router.getViewContentIntent(getActivity(), (ViewContent) parent.getItemAtPosition(position)));
            }
        });
    }
}
