/*
 * Shows a URL taken from the fragment arguments in an embedded WebView, choosing a scroll-view
 * layout with header padding when parentHasHeader says so. Web URLs load in place, links ending in
 * .pdf go through an online document viewer, and other schemes are handed to an intent or refused
 * with an alert. While a URL is loaded inside a CFActivity, back presses step through the WebView
 * history. A WebView nested under an AbsListView grows to its content height once its page
 * finishes.
 */
package pt.beware.wdaa.concierge.views;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Picture;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ProgressBar;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.ActivityStateListener;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UrlUtils;
import com.renleren.common.utils.ViewUtils;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;

import org.apache.commons.lang3.StringUtils;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.screens.GenericActivity;

public class WebViewFragment extends BaseFragment {

    private static final String TAG = "WebViewFragment";
    /**
     * Set once in onViewCreated from isContainedInAScrollView; when true, onPageFinished turns on
     * resizing to the content height.
     */
    private boolean wrap;


    public interface OnPageLoaded {
        void onPageLoaded(WebView mWebView);
    }

    private ProgressBar progressBar;
    private OnPageLoaded mListener;
    private GUWebView mWebView;
    /**
     * Non-null only while a back handler is registered with a CFActivity host; onDestroyView uses
     * it to remove that handler.
     */
    private ActivityStateListener.SimpleInterface backListener;

    /**
     * Required empty public constructor
     */
    public WebViewFragment() {
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param url The URL to load
     * @return A new instance of fragment WebViewFragment.
     */
    public static WebViewFragment newInstance(String url) {
        // A blank URL only shows a toast; the fragment is still built, and onViewCreated then
        // skips loading.
        if (StringUtils.isBlank(url))
            CodeUtils.toast("No URL.");

        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        fragment.setArguments(args);
        return fragment;
    }


    public void setOnPageLoaded(OnPageLoaded listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both layouts must hold the webview and progressBar ids, and the header layout must have
        // an ObservableScrollView with id root, which onViewCreated looks up.
        return parentHasHeader() ?
                inflater.inflate(R.layout.fragment_webview_in_scrollview, container, false)
                : inflater.inflate(R.layout.fragment_webview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (GUWebView) view.findViewById(R.id.webview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        String url = getArguments().getString("url");
        // Runs after mWebView is found; the check walks the WebView's parents as they are at this
        // moment.
        wrap = isContainedInAScrollView(mWebView);

        Log.i(TAG, "Loading WebView for url " + url);
        if (StringUtils.isBlank(url)) {
            progressBar.setVisibility(View.GONE);
            Log.w(TAG, "URL IS EMPTY!");
        } else {
            if (!URLUtil.isNetworkUrl(url)) url = "http://" + url;

            if (parentHasHeader()) {
                ((ObservableScrollView)view.findViewById(R.id.root)).setScrollViewCallbacks(this);
                ViewUtils.setPaddingTop(view.findViewById(R.id.root), headerHeight());
            }

            setupWebView();

            // The last four characters are compared ignoring case, so a link ending in .PDF is
            // also rewritten into the viewer URL with the original appended as its url parameter.
            if (url.substring(url.length()-4).equalsIgnoreCase(".pdf")) {
                url = "http://drive.google.com/viewerng/viewer?embedded=true&url=" + url;
            }

            Log.i(TAG, "Loading " + url);
            if (canLoadOnWebView(url)) mWebView.loadUrl(url);
            // The back handler is added only when a URL is loaded and the host is a CFActivity. It
            // consumes the press while the WebView can go back, until the view is destroyed.
            registerForBackButton();
        }
    }

    /**
     * Walks up the parent chain and returns true at the first AbsListView ancestor; it returns
     * false on reaching a parent that is not a View, including null.
     */
    private boolean isContainedInAScrollView(View view) {
        ViewParent parent = view.getParent();
        return parent instanceof AbsListView
                || (parent instanceof View && isContainedInAScrollView((View) parent));
    }

    private void registerForBackButton() {
        if (getActivity() instanceof CFActivity) {
            CFActivity activity = (CFActivity) getActivity();
            backListener = new ActivityStateListener.SimpleInterface() {
                @Override
                public boolean onBackPressed() {
                    // Consumes the press by stepping back in the WebView history; returning false
                    // leaves the press to the activity's other handling.
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    return false;
                }
            };
            activity.getActivityStateListener().addListener(backListener);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The back handler goes with the view it steps back in.
        if (backListener != null) ((CFActivity) getActivity()).getActivityStateListener().removeListener(backListener);
        backListener = null;
    }



    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        // Does nothing if the layout has no webview; otherwise applies the CodeUtils settings and
        // this client, then shows the indeterminate progress bar until the first page starts.
        if (mWebView != null) {
            CodeUtils.setupWebView(mWebView);
            mWebView.setWebViewClient(new WebViewClient() {

                // Activity title saved at the first page start that shows the loading text; it is
                // never cleared, so later page starts leave the title alone.
                private CharSequence title;

                // Returning true stops the WebView from loading the URL itself; that happens for
                // any non-web URL, which canLoadOnWebView has by then sent to an intent or an
                // alert.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // decide whether to load it in the current screen or not.
                    return !canLoadOnWebView(url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    progressBar.setVisibility(View.GONE);
                    // While the page is being loaded, set the title to "Loading"
                    FragmentActivity activity = getActivity();
                    // The title is swapped only for a GenericActivity whose tab bar is hidden, and
                    // only while title is still null.
                    if (title == null && activity != null && activity instanceof GenericActivity && !((GenericActivity) activity).isTabBarVisible()) {
                        title = activity.getTitle();
                        activity.setTitle("Loading…");
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {

                    // Acts only when the finished URL is the WebView's current one, restoring the
                    // saved title and, if wrap is set, starting content-height tracking;
                    // exceptions here are logged, not thrown.
                    if (CodeUtils.equals(url, mWebView.getUrl())) {
                        try {
                            FragmentActivity activity = getActivity();
                            if (activity != null && title != null) activity.setTitle(title);

                            if (wrap) {
                                tryToWrapToContent();
                            }
                        } catch (Exception e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            });
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
        }
    }

    private boolean canLoadOnWebView(String url) {
        // Web URLs (http or https) return true with no side effect; any other URL returns false,
        // after first being offered to an intent and, only if no intent starts, shown in the
        // alert.
        boolean isWebPage = URLUtil.isNetworkUrl(url);
        if (!isWebPage) {
            // if it's not a web page, let's try start an intent...
            boolean success = UrlUtils.tryStartIntentForUrl(getActivity(), url, true);
            // if that failed, show an alert and cancel load.
            if (!success) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Sorry")
                        .setMessage("The URL \"" + url + "\" cannot be opened.")
                        .setNeutralButton(Localization.tf("ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A null original URL means the WebView has no page, so the host
                                // activity finishes; otherwise only the alert closes.
                                if (mWebView.getOriginalUrl() == null) getActivity().finish();
                                else dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .show();
                return false;
            }
        }
        // canLoadOnWebView only if it is a proper url
        return isWebPage;
    }

    /**
     * On each new picture, sets the WebView's layout height to its vertical scroll range when that
     * is positive and differs; e.g. a range of 2400 against WRAP_CONTENT (-2) sets the height to
     * 2400, and a later picture with the same range changes nothing.
     */
    private void tryToWrapToContent() {
        mWebView.setPictureListener(new WebView.PictureListener() {
            @Override
            public void onNewPicture(WebView webView, Picture picture) {
                int contentSize = mWebView.computeVerticalScrollRange();
                if (contentSize > 0 && mWebView.getLayoutParams().height != contentSize) {
                    ViewUtils.setLayoutHeight(mWebView, contentSize);
                }
            }
        });
    }
}
