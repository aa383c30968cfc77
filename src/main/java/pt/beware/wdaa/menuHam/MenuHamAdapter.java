/*
 * Shows the menu labels, one row per string, and highlights the row at selectedPos with the main
 * colour and a visible indicator. Rows are inflated once and reused through a Holder stored in the
 * view tag. Each click posts CloseMenuHam on the default EventBus and reports the position to the
 * listener only when it differs from lastSelectedPos. lastSelectedPos is seeded when the selected
 * row is bound.
 */
package pt.beware.wdaa.menuHam;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.OpenNewActivity;

import de.greenrobot.event.EventBus;

import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;

public class MenuHamAdapter extends ArrayAdapter<String> {

    private static final String TAG = "MenuHamAdapter";

    private final String[] itemName;
    private LayoutInflater inflater;
    private OnItemSelected mListener;
    private int selectedPos;
    private int lastSelectedPos;

    private Handler uiHandler = new Handler(Looper.getMainLooper());

    public MenuHamAdapter(Activity context, String[] itemName) {
        super(context, R.layout.listview_item_row, itemName);
        this.itemName = itemName;
        this.inflater = context.getLayoutInflater();
    }

    public void setOnItemSelectedListener(OnItemSelected mListener) {
        this.mListener = mListener;
    }

    /**
     * A recycled view keeps its Holder, so colours and indicator visibility are reset on every
     * bind. Otherwise a reused highlighted row would stay highlighted. The click listener is
     * replaced each time so it captures the current position.
     */
    @Override
    @NonNull
    public View getView(final int position, View view,@NonNull  ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.listview_item_row, parent,false);
            Holder holder = new Holder();
            holder.container = view.findViewById(R.id.container);
            holder.indicator = view.findViewById(R.id.indicator);
            holder.title = ((TextView) view.findViewById(R.id.item));

            holder.indicator.setVisibility(View.GONE);
            holder.indicator.setBackgroundColor(Configuration.getMainColor());
            holder.title.setTextColor(Configuration.getSubtitleColor());

            view.setTag(holder);
        }

        final Holder holder = (Holder) view.getTag();
        holder.title.setText(itemName[position]);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new CloseMenuHam());

                // Clicking the row already selected only closes the drawer.
                if (mListener != null && lastSelectedPos != position) {
                    mListener.itemSelected(position, lastSelectedPos);
                }
                lastSelectedPos = position;
            }
        });

        if (position == selectedPos) {
            // Seeding here makes a first click on the highlighted row count as a repeat. A click
            // on another row then reports this row as lastPos.
            lastSelectedPos = selectedPos;
            holder.title.setTextColor(Configuration.getMainColor());
            holder.indicator.setVisibility(View.VISIBLE);
            ((ListView) parent).setItemChecked(selectedPos, true);
        } else {
            holder.title.setTextColor(Configuration.getSubtitleColor());
            holder.indicator.setVisibility(View.GONE);
        }

        return view;
    }

    public void setSelectedPos(int pos) {
        this.selectedPos = pos;
    }

    /**
     * Every row is clickable, including any that share a label.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int pos) {
        return true;
    }

    private void openDelayed(final Class<?> activityClass, final Activity activity) {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OpenNewActivity.start(activity, activityClass);
            }
        }, 275);
    }

    public static class Holder {
        View indicator;
        TextView title;
        View container;
    }

    /**
     * pos is the clicked row, and lastPos is the row selected before it.
     */
    public interface OnItemSelected {
        void itemSelected(int pos, int lastPos);
    }
}
