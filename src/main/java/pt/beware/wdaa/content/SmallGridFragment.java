/*
 * Builds a small titled grid of items as a fragment's view and hands that view back through a
 * Bolts task. makeSmallGrid adds a SmallGridFragment to the activity, builds a SmallContentAdapter
 * and stores a setup block on the fragment. onViewCreated binds the views, colours the header and
 * then runs that block, which sets up the header, completes the task with the fragment's view and
 * configures the grid. Grid taps go to the listener: a row whose original is null means "see all",
 * and any other row reports its original.
 */
package pt.beware.wdaa.content;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Task;
import bolts.TaskCompletionSource;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renleren.common.utils.CFArrayAdapter2;
import com.renleren.common.utils.Image;

import java.util.ArrayList;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Colorizer;

import static com.renleren.common.utils.ImageUtils.dp2px;

public class SmallGridFragment extends Fragment {
    public static final int LAYOUT = R.layout.small_requests;

    /**
     * Read once, when the fragment is constructed, and used both for the header text and for the
     * header icon tint.
     */
    private int color = BaseApp.getColor(Colorizer.ColorTypes.MAIN_TEXT);
    @BindView(R.id.grid) GridView gridView;
    @BindView(R.id.header) TextView headerView;
    /**
     * Runs from onViewCreated after the views are bound, so it can use gridView and headerView.
     * When null, nothing beyond binding and header colour happens.
     */
    Runnable setupBlock;

    /**
     * Icon side length in pixels, computed once when the class loads.
     */
    private static final int SIDE = dp2px(12);

    public SmallGridFragment() {
    }

    public Runnable getSetupBlock() {
        return setupBlock;
    }

    public void setSetupBlock(Runnable setupBlock) {
        this.setupBlock = setupBlock;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view. container may be
        // null when the fragment is added without a container.
        return inflater.inflate(LAYOUT, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Binding must come before setTextColor and the setup block, because headerView and
        // gridView stay null until bind fills them.
        ButterKnife.bind(this, view);
        headerView.setTextColor(color);

        if (setupBlock != null) {
            setupBlock.run();
        }
    }

    /**
     * Like the other header setters, this needs the view to exist, so call it from the setup block
     * or after onViewCreated.
     */
    public void setHeaderTitle(CharSequence s) {
        headerView.setText(s);
    }

    /**
     * When tintWithMain is false the tint passed is 0.
     */
    public void setHeaderIcon(int icon, boolean tintWithMain) {
        Image.icon(icon).square(SIDE).tint(tintWithMain ? color : 0).placeOn(headerView,
                                                                             Image.PlacementCompound.LEFT);
    }

    /**
     * The cast requires the header's parent to be a LinearLayout; any other parent throws
     * ClassCastException.
     */
    public void setHeaderCentered() {
        ((LinearLayout.LayoutParams) headerView.getLayoutParams()).gravity = Gravity.CENTER;
    }

    /**
     * Receives grid taps; onSeeAllClicked is used for rows whose original is null.
     */
    public interface SmallContentClickedListener<T> {
        void onContentClicked(T content);

        void onSeeAllClicked();
    }

    public static <T> Task<View> makeSmallGrid(
        @NonNull final FragmentActivity activity,
        @Nullable final String title,
        final boolean titleIsCentered,
        @Nullable ArrayList<SmallContentAdapter.SmallContent<T>> converted,
        @NonNull final SmallContentClickedListener<T> listener
                                              ) {

        // A null list returns an already completed task with a null view and adds no fragment. An
        // empty list still builds the fragment.
        if (converted == null) return Task.forResult(null);

        final SmallGridFragment requestsGridFragment = new SmallGridFragment();
        // commit() only schedules the transaction, so the setup block set below is in place before
        // onViewCreated runs.
        activity.getSupportFragmentManager().beginTransaction().add(requestsGridFragment,
                                                                   null).commit();
        final CFArrayAdapter2<SmallContentAdapter.SmallContent<T>, ViewGroup> adapter2
            = new SmallContentAdapter<>(
            activity,
            converted
            );

        // The task stays incomplete until the fragment's view is created.
        final TaskCompletionSource<View> source = new TaskCompletionSource<>();
        // The grid is configured once the fragment's view exists; the task resolves with that view.
        requestsGridFragment.setSetupBlock(new Runnable() {
            @Override
            public void run() {
                if (titleIsCentered) requestsGridFragment.setHeaderCentered();

                requestsGridFragment.setHeaderTitle(title);

                requestsGridFragment.setHeaderIcon(R.drawable.clarice_simple, true);

                // The task completes with the view before spacing, padding, adapter and click
                // listener are applied to the grid.
                source.setResult(requestsGridFragment.getView());

                final GridView gridView = requestsGridFragment.gridView;
                gridView.setHorizontalSpacing(dp2px(4));
                gridView.setVerticalSpacing(dp2px(4));
                // Horizontal padding is 14dp on each side and vertical padding is 0. Item spacing
                // is 4dp.
                gridView.setPadding(dp2px(14), 0, dp2px(14), 0);
                gridView.setAdapter(adapter2);

                ((ViewGroup.MarginLayoutParams) gridView.getLayoutParams()).bottomMargin = dp2px(10);

                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Reads the item by position from the adapter, so positions must match the
                        // adapter's own list.
                        SmallContentAdapter.SmallContent<T> item = adapter2.getItem(position);
                        T request = item.original;
                        if (request == null) listener.onSeeAllClicked();
                        else listener.onContentClicked(request);
                    }
                });
            }
        });
        return source.getTask();
    }

}
