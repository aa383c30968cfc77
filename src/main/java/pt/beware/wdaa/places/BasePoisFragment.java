/*
 * Hosts a points list in a white full-size frame, with a centred "no points" message drawn over
 * it. Points are loaded off the main thread by the subclass's getPoints and handed to
 * setupAdapter. The first call creates the adapter and attaches it to the collection view that the
 * subclass supplies. Later calls clear the adapter and refill it, through the optional listener or
 * by sorted adding. The empty message is shown only when emptyWarningAllowed is set and the list
 * is empty.
 */
package pt.beware.wdaa.places;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renleren.common.utils.Image;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.common.Localization;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;
import pt.beware.wdaa.old_stuff.Fragment;

public abstract class BasePoisFragment extends Fragment {

    /**
     * Stays null until setupAdapter first runs, and is then reused for each reload.
     */
    private BasePoiAdapter<Point, ? extends View> adapter;
    /**
     * Localization key for the empty-list message. It is read once, in onCreateView.
     */
    protected String noPointsCode = "Label_wdaa_no_favorites";
    private TextView warning;
    protected boolean emptyWarningAllowed = false;
    /**
     * When set, it is given the cleared adapter on each reload and must add the points itself.
     */
    private OnPointsUpdated listener;

    private Collection<FilterCategory> categories;

    public boolean isEmptyWarningAllowed() {
        return emptyWarningAllowed;
    }

    public void setEmptyWarningAllowed(boolean emptyWarningAllowed) {
        this.emptyWarningAllowed = emptyWarningAllowed;
    }

    public void setListener(OnPointsUpdated listener) {
        this.listener = listener;
    }

    /**
     * setupAdapter reads warning, which is assigned further down in this method. The async result
     * is delivered on the main thread only after this method has returned.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        layout.setBackgroundColor(Color.parseColor("#ffffff"));

        AdapterView view = setupItemCollection();
        setupAdapterAsync();

        // The list is added before the warning, so the FrameLayout draws the warning above it.
        layout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int tintColor = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);

        warning = new TextView(getActivity());
        warning.setText(Localization.tf(noPointsCode));
        warning.setTextColor(tintColor);
        warning.setGravity(Gravity.CENTER);
        warning.setTextSize(20);
        warning.setVisibility(View.GONE);
        warning.setCompoundDrawablePadding(ImageUtils.dp2px(10));
        Image.res(R.drawable.tab_icon_fav).tint(tintColor).placeOn(warning, Image.PlacementCompound.TOP);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        layout.addView(warning, params);
        return layout;
    }

    /**
     * getPoints runs on a background thread. The result is dropped if the fragment no longer has
     * an activity by the time it arrives.
     */
    protected void setupAdapterAsync() {
        Log.d("PLACES", "Setup adapter async");
        new AsyncTask<Void, Void, ArrayList<Point>>() {
            @Override protected ArrayList<Point> doInBackground(Void... params) {
                return getPoints();
            }

            @Override protected void onPostExecute(ArrayList<Point> points) {
                Activity activity = getActivity();
                if (activity != null) {
                    Log.d("PLACES", "OnPostExecute setup adapter");
                    setupAdapter(points, activity);
                }
            }
        }.execute();
    }

    protected BasePoiAdapter<Point, ? extends View> getAdapter() {
        return adapter;
    }

    /**
     * With null points, getPoints is called synchronously on the calling thread. On a reload, the
     * stored location is refreshed first so addSorted measures against the current selected
     * location.
     */
    protected void setupAdapter(@Nullable ArrayList<Point> points, Context context) {
        if (points == null) {
            points = getPoints();
        }

        warning.setVisibility(emptyWarningAllowed && points.isEmpty() ? View.VISIBLE : View.GONE);

        if (adapter == null) {
            adapter = createAdapter(context, points);
            setAdapterOnCollectionView(adapter);
        } else {
            Log.d("PLACES", "Adapter already created add points");
            adapter.updateLocation();
            // Notifications are held back so clearing does not redraw an empty list before the new
            // points arrive.
            adapter.setNotifyOnChange(false);
            adapter.clear();
            adapter.setNotifyOnChange(true);
            if (listener != null) {
                listener.onUpdated(adapter, points);
            } else {
                adapter.addSorted(points);
            }
        }
        categories = FilterCategory.getCategoriesFromPointList(points);
    }

    /**
     * Needs setupAdapter to have run first, because the adapter is null until then.
     */
    public void setSorted(List<Point> points) {
        warning.setVisibility(emptyWarningAllowed && points.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.setSorted(points);
        adapter.notifyDataSetChanged();
    }

    protected abstract AdapterView setupItemCollection();

    protected abstract ArrayList<Point> getPoints();

    protected abstract BasePoiAdapter<Point, ? extends View> createAdapter(Context context, ArrayList<Point> points);

    protected abstract void setAdapterOnCollectionView(BasePoiAdapter<Point, ? extends View> adapter);

    public interface PointProvider {
        ArrayList<Point> getPoints();
    }

    public interface OnPointsUpdated {
        void onUpdated(BasePoiAdapter<Point, ? extends View> adapter, List<Point> points);
    }
}
