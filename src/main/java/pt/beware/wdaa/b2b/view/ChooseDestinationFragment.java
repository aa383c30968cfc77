/*
 * Lists destinations and reports taps to a listener. The list, listener and count flag are passed
 * in through setters before the view is built. initList then passes them to a private adapter,
 * which binds each row's name and a count column.
 */
package pt.beware.wdaa.b2b.view;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renleren.common.utils.Log;
import com.github.ksoichiro.android.observablescrollview.ObservableListView;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.entity.BaseFragment;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;

public class ChooseDestinationFragment extends BaseFragment {
    private static final String TAG = "ChooseDestinationFragment";
    /**
     * These three fields are set only through setters and are not stored in the arguments. A
     * fragment rebuilt through the no-argument constructor therefore has a null list, no listener
     * and the flag false.
     */
    private List<Entity.Location> mLocationsList;
    private OnLocationClickListener mClickListener;
    private boolean mShowEntityCount;
    private ObservableListView listView;

    public ChooseDestinationFragment() {

    }

    public void setClickListener(OnLocationClickListener clickListener) {
        mClickListener = clickListener;
    }

    public void setLocationsList(List<Entity.Location> locationsList) {
        mLocationsList = locationsList;
    }

    public void setShowEntityCount(boolean showEntityCount) {
        mShowEntityCount = showEntityCount;
    }

    /**
     * Fills the fields directly. This works only for an instance created here, not one the system
     * recreates.
     */
    public static ChooseDestinationFragment newInstance(List<Entity.Location> locations, OnLocationClickListener locationClickListener, boolean showEntityCount) {
        ChooseDestinationFragment f = new ChooseDestinationFragment();
        f.setClickListener(locationClickListener);
        f.setLocationsList(locations);
        f.setShowEntityCount(showEntityCount);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_choose_destination, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = (ObservableListView) view.findViewById(R.id.list);

        // The header goes into the list's own parent, so the layout must give the list a ViewGroup
        // parent.
        addHeaderIfNeeded(listView, (ViewGroup) listView.getParent());
        initList();
    }

    private void initList() {
        // A null list becomes an empty one, so the adapter always receives a list and shows no
        // rows instead of failing.
        if (mLocationsList == null) mLocationsList = new ArrayList<>();
        ChooseDestinationAdapter adapter = new ChooseDestinationAdapter(getActivity(), mLocationsList);
        // The flag and listener are given to the adapter before setAdapter, so the first rows
        // drawn already use them.
        adapter.setShowEntityCount(mShowEntityCount);
        adapter.setClickListener(mClickListener);
        listView.setAdapter(adapter);
    }

    /**
     * Passes 0 as the layout resource because getView inflates its own row layout instead.
     */
    private static class ChooseDestinationAdapter extends ArrayAdapter<Entity.Location> {
        private static final String TAG = "ChooseDestinationAdapter";

        private LayoutInflater inflater;
        private OnLocationClickListener clickListener;
        private boolean showEntityCount;

        public void setClickListener(OnLocationClickListener clickListener) {
            this.clickListener = clickListener;
        }

        public ChooseDestinationAdapter(Context context, List<Entity.Location> objects) {
            super(context, 0, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull  ViewGroup parent) {
            final Entity.Location location = getItem(position);
            assert location != null;

            Holder holder;
            // A new row is inflated and colored once; a recycled row reuses the holder stored in
            // its tag, keeping the colors already set.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.choose_destination_layout, parent, false);
                holder = new Holder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.total = (TextView) convertView.findViewById(R.id.total);

                holder.name.setTextColor(Configuration.getMainTextColor());
                holder.total.setTextColor(Configuration.getSubtitleColor());

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            holder.name.setText(location.getName2());
            Log.d(TAG, "Location %s entity count: %d members: %d", location.getName(), location.getEntityCount(), location.getMembers().size());

            // The count column shows the entity count when the flag is set. Otherwise it shows the
            // number of nested locations, for example "3" for three sub-locations, and otherwise
            // it is empty. Clearing it keeps a recycled row from showing the previous item's
            // number.
            if (showEntityCount) {
                holder.total.setText(String.valueOf(location.getEntityCount()));
            } else if (location.locations != null) {
                holder.total.setText(String.valueOf(location.locations.size()));
            } else {
                holder.total.setText("");
            }

            // A new listener is attached on every bind so a recycled row reports its current
            // location. Taps are ignored when no listener was set.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (clickListener != null) {
                        clickListener.onLocationClicked(location);
                    }
                }
            });
            return convertView;
        }

        void setShowEntityCount(boolean showEntityCount) {
            this.showEntityCount = showEntityCount;
        }

        /**
         * Caches the row's two text views so findViewById runs only when a row is first inflated.
         */
        public class Holder {
            TextView name;
            TextView total;
        }
    }

    /**
     * Receives the location behind the row that was tapped.
     */
    public interface OnLocationClickListener {
        void onLocationClicked(Entity.Location location);
    }

}
