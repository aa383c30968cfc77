/*
 * Adapter that shows locations as grid rows with a name, a count of experiences and an image. It
 * orders them by distance from the device's last known location once, in the constructor. Each
 * row's view lookups are cached in a Holder kept in the row's tag, so recycled rows skip the
 * one-time styling. Clicks on a row's selector view go to the registered OnLocationClick listener
 * with that row's location.
 */
package pt.beware.wdaa.city;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.TypeFaceManager;
import com.renleren.common.utils.UIL;

import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.EntityTheme;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.LocationsB2C;

public class LocationsCustomAdapter extends ArrayAdapter<LocationsB2C> {
    private static final String TAG = CodeUtils.getTag(LocationsCustomAdapter.class);

    private LayoutInflater inflater;
    /**
     * Same list passed to ArrayAdapter, which keeps it, so the adapter's sort reorders this list
     * as well.
     */
    private List<LocationsB2C> locations;
    /**
     * Null until setOnLocationClickListener is called, and clicks are ignored while it is null.
     */
    private OnLocationClick mListener;

    public void setOnLocationClickListener(OnLocationClick listener) {
        this.mListener = listener;
    }

    public LocationsCustomAdapter(Context context, int textViewResourceId, List<LocationsB2C> objects) {
        super(context, textViewResourceId, objects);
        this.locations = objects;
        // Sorting happens only here, so later location fixes do not reorder the rows unless a new
        // adapter is built.
        sortLocations();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // A null list gives zero rows instead of failing.
        return locations != null ? locations.size() : 0;
    }

    @Override
    public LocationsB2C getItem(int position) {
        return locations != null ? locations.get(position) : null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public
    @NonNull
    View getView(final int position, View v, @NonNull ViewGroup parent) {
        Holder holder;
        // Final so the click listener below captures this row's location.
        final LocationsB2C location = getItem(position);
        // A new row is inflated and styled once: colors, scale type and typefaces. A recycled row
        // only gets its Holder back from the tag.
        if (v == null) {
            v = inflater.inflate(R.layout.location_grid_item, parent, false);
            holder = new Holder();
            holder.tv = (TextView) v.findViewById(R.id.txtNameLocation);
            holder.places = (TextView) v.findViewById(R.id.txtPlaces);
            holder.img = (ImageView) v.findViewById(R.id.imgLocation);
            holder.selectorView = v.findViewById(R.id.selectorView);
            holder.tv.setTextColor(Configuration.getSubtitleColor());
            holder.places.setTextColor(Configuration.getSubtitleColor());
            holder.img.setScaleType(ImageView.ScaleType.FIT_XY);
            v.setTag(holder);

            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_BOLD, holder.tv);
            TypeFaceManager.setTypeFace(EntityTheme.TYPEFACE_MEDIUM, holder.places);

        } else {
            holder = (Holder) v.getTag();
        }
        // Text and image are set on every bind, because recycled rows still show their previous
        // location.
        holder.tv.setText(location.getName());
        // For example, a total of 12 gives "12 Experiences".
        holder.places.setText(String.valueOf(location.getTotalPlaces()) + " Experiences");
        UIL.displayImage(location.getImageURL(), holder.img);

        // The listener is replaced on each bind, so a recycled row reports its current location.
        // mListener is read at click time, so a listener set after binding still works.
        holder.selectorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onLocationClicked(location);
                }
            }
        });
        return v;
    }

    private void sortLocations() {
        // May be null when no fix is known, and then no distances are updated before sorting.
        Location loc = LocationManager.getManager().getLastLocation();
        Log.d(TAG, "Location we have: " + loc);
        if (loc != null) {
            for (LocationsB2C locationsB2C : locations) {
                locationsB2C.setLastDistance(loc);
            }
        }
        Log.d(TAG, "Sort locations");
        sort(new Comparator<LocationsB2C>() {
            @Override
            public int compare(LocationsB2C lhs, LocationsB2C rhs) {
                // ObjectUtils.compare puts null before any non-null value. Distances null, 5 and 2
                // therefore sort as null, 2, 5, so locations without a distance come first.
                return ObjectUtils.compare(lhs.getLastDistance(), rhs.getLastDistance());
            }
        });
    }

    /**
     * Caches a row's views so getView does not repeat findViewById on recycled rows.
     */
    public class Holder {
        TextView tv;
        TextView places;
        ImageView img;
        View selectorView;
    }

    /**
     * Callback for a tap on a location row.
     */
    public interface OnLocationClick {
        void onLocationClicked(LocationsB2C location);
    }
}
