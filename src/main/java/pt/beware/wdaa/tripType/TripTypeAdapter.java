/*
 * An ArrayAdapter that shows one row per trip profile, with its name, a tinted icon loaded from
 * the profile image URL, and a check mark on the chosen row. It tracks the chosen position and the
 * holder currently drawn with the check. A tap swaps the check mark directly between the two
 * holders instead of rebinding the list, saves the profile id to preferences and tells the
 * listener the position.
 */
package pt.beware.wdaa.tripType;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.PreferencesManager;
import com.renleren.common.utils.UIL;

import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.services.Configuration;

public class TripTypeAdapter extends ArrayAdapter<Configuration.TripProfile> {

    private final static int CHECK_SELECTED = R.drawable.check_orange;
    private final static int CHECK_UNSELECTED = R.drawable.checkbig3x;
    /**
     * Holds the holder of the row currently showing the check, so the next tap can uncheck it. It
     * is null while no checked row is shown.
     */
    private Holder lastHolder = null;
    /**
     * -1 until the first tap. getView compares each bound position with it to redraw the check
     * after scrolling.
     */
    private int selectedPosition = -1;
    private LayoutInflater inflater;
    private OnTripSelectedListener mListener;

    public TripTypeAdapter(Context context, int resource, List<Configuration.TripProfile> objects, OnTripSelectedListener listener) {
        super(context, resource, objects);
        this.mListener = listener;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public TripTypeAdapter(Context context, List<Configuration.TripProfile> objects, OnTripSelectedListener listener) {
        this(context, android.R.layout.simple_list_item_1, objects, listener);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        final Configuration.TripProfile profile = getItem(position);
        Holder tmpHolder;

        // Rows are recycled, so a holder can move between positions. Only the first inflation does
        // the lookups and the one-time styling.
        if (view == null) {
            view = inflater.inflate(R.layout.listitems_trip, parent, false);
            tmpHolder = new Holder();
            tmpHolder.title = (TextView) view.findViewById(R.id.Itemname);
            tmpHolder.icon = (ImageView) view.findViewById(R.id.icon);
            tmpHolder.iconCheck = (ImageView) view.findViewById(R.id.iconCheck);

            tmpHolder.title.setTextColor(Configuration.getSubtitleColor());
            // Tinting and the unchecked icon are set only when a row is first inflated. The check
            // mark is set again on every bind.
            tmpHolder.iconCheck.setImageResource(CHECK_UNSELECTED);

            ImageUtils.tint(tmpHolder.icon, Configuration.getSubtitleColor());
            view.setTag(tmpHolder);
        } else {
            tmpHolder = (Holder) view.getTag();
        }

        final Holder holder = tmpHolder;
        holder.title.setText(profile.getName());
        // This keeps lastHolder correct across recycling. For example, if row 2 is checked and its
        // view is reused for row 9, row 9 is drawn unchecked and lastHolder is cleared. A later
        // tap on row 4 then does not touch row 9's check mark.
        holder.iconCheck.setImageResource(position == selectedPosition ? CHECK_SELECTED : CHECK_UNSELECTED);
        if (position == selectedPosition) {
            lastHolder = holder;
        } else if (lastHolder == holder) {
            lastHolder = null;
        }
        UIL.displayImage(profile.getImageURL(), holder.icon);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is saved as soon as a row is tapped, before any Next or Save action by
                // the screen using this adapter.
                PreferencesManager.setParameter(null, "tripProfileID", profile.getId());

                // The previous holder must be passed before lastHolder is overwritten on the next
                // line, or the old check mark would not be cleared.
                selectItem(holder, lastHolder);
                lastHolder = holder;
                selectedPosition = position;

                if (mListener != null) mListener.onTripSelected(position);
            }
        });

        return view;
    }

    /**
     * Only these two rows are redrawn. Other visible rows keep the icons from their last bind,
     * which getView keeps consistent with selectedPosition.
     */
    private void selectItem(Holder newHolder, Holder previousHolder) {
        newHolder.iconCheck.setImageResource(CHECK_SELECTED);

        if (previousHolder != null) {
            previousHolder.iconCheck.setImageResource(CHECK_UNSELECTED);
        }
    }

    static class Holder {
        ImageView icon;
        ImageView iconCheck;
        TextView title;
    }

    public interface OnTripSelectedListener {
        void onTripSelected(int pos);
    }

}
