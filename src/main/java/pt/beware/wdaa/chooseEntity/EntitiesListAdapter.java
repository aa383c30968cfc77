/*
 * Array adapter that turns EntityItem values into list rows with name, image, partner badge and
 * distance from the device. It reads the last known location when built; if there is none it waits
 * for the location task, then works out distances, sorts and refreshes. setEntities replaces the
 * contents and re-sorts, and sortEntities stores each item's distance, which getView shows. Row
 * taps go to the OnEntityClick listener, and EntityItem wraps either an EntityMember or an
 * EntityLocation.
 */
package pt.beware.wdaa.chooseEntity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFLocation;
import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;
import com.renleren.common.utils.UIL;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.LocationManager;
import pt.beware.wdaa.concierge.Utils.Utils;
import pt.beware.wdaa.entity.EntityMember;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.EntityLocation;

/**
 * Adapter das Entidades
 */
public class EntitiesListAdapter extends ArrayAdapter<EntitiesListAdapter.EntityItem> {

	/**
	 * With no listener set, row taps are ignored.
	 */
	public void setListener(OnEntityClick mListener) {
		this.mListener = mListener;
	}

	public interface OnEntityClick {
        void onEntityClicked(EntityItem entity);
	}

	/**
	 * Holder das Views
	 */
	public class Holder {
		/**
		 * Views of one row, looked up once when the row is inflated and kept as its tag.
		 */
		TextView tv;
		ImageView imgPartner;
		TextView txtPartner;
		ImageView img;
		FrameLayout gridItem;
        TextView distance;

	}

	/**
	 * Used when an item has no image URL; the list activity passes null.
	 */
	private String mFallbackImage;

    private LayoutInflater inflater;

	private Drawable partnerDrawable;
    private OnEntityClick mListener;
    private List<EntityItem> entities;
    /**
     * Null until a location is known; no distances are computed or shown while it is null.
     */
    private Location currentLocation;

    /**
	 * Construtor
	 * 
	 * @param context
	 */
    public EntitiesListAdapter(Context context, String fallbackImage, ArrayList<EntityItem> entityItems) {
		// Constructor base
        super(context,
                0,
                entityItems);

        // getCount reads this list while getItem and sort use the base adapter's list; setEntities
        // keeps both holding the same items.
        this.entities = entityItems;

        this.currentLocation = LocationManager.getManager().getLastLocation();

        if (currentLocation == null) {
            // Once a location arrives, distances are worked out, rows sorted and the list redrawn.
            LocationManager.getManager().getLastLocationTask().onSuccess(new Continuation<Location, Void>() {
                @Override
                public Void then(Task<Location> task) throws Exception {
                    currentLocation = task.getResult();
                    sortEntities();
                    notifyDataSetChanged();
                    return null;
                }
            });
        }

        // Without a location this only skips sorting; with an empty list there is nothing to do.
        sortEntities();

		// Inflater
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Icon de Partner
		partnerDrawable = ImageUtils.tint(context.getResources(), R.drawable.iconpartner,
				Configuration.getMainColor());

		mFallbackImage = fallbackImage;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return entities != null ? entities.size() : 0;
	}

	@SuppressLint("DefaultLocale")
	@NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // This fresh holder is discarded on every call, because the one stored as the row's tag is
        // read below.
        Holder holder = new Holder();

        final EntityItem entity = getItem(position);

        assert entity != null;

        // View
        if (convertView == null) {
			// Layout
            convertView = inflater.inflate(R.layout.entity_grid_item,
					parent,
					false);


			// Holder
			holder.tv = (TextView) convertView
					.findViewById(R.id.txtNameLocation);
			holder.imgPartner = (ImageView) convertView
                    .findViewById(R.id.imgIcoPartner);
			holder.txtPartner = (TextView) convertView
					.findViewById(R.id.txtPartner);
			holder.img = (ImageView) convertView.findViewById(R.id.imgLocation);
			holder.gridItem = (FrameLayout) convertView
					.findViewById(R.id.frmGridItem);

            holder.distance = (TextView) convertView.findViewById(R.id.distance);

			// Atribuir cores
			holder.tv.setTextColor(BaseApp.theme().colorOverImage());
			// Colours and text size depend on no item, so they are set once per inflated row.
			holder.txtPartner.setTextColor(Configuration.getMainColor());

            holder.distance.setTextColor(BaseApp.theme().colorOverImage());
            holder.distance.setTextSize(14);

			// Tag
			convertView.setTag(holder);

		}

		// Obter holder
		holder = (Holder) convertView.getTag();

        holder.tv.setText(entity.getName());

        // Falls back to mFallbackImage when the item has no URL, which gives a null path when the
        // activity built the adapter.
        String path = entity.getImageURL() != null ? entity.getImageURL() : mFallbackImage;
        UIL.displayImage(path, holder.img);

        // Both branches set visibility because a recycled row may still show the other item's
        // badge state.
        if (entity.isPartner()) {
            holder.imgPartner.setVisibility(View.VISIBLE);
			holder.txtPartner.setVisibility(View.VISIBLE);

            holder.imgPartner.setImageDrawable(partnerDrawable);

            holder.txtPartner.setText("Official Partner".toUpperCase());
		} else {

            holder.imgPartner.setVisibility(View.GONE);
			holder.txtPartner.setVisibility(View.GONE);
		}

        setDistance(holder.distance, entity);

        // A new listener on every bind so a recycled row reports the entity it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) mListener.onEntityClicked(entity);
            }
        });

		return convertView;
	}

    /**
     * Shown only when both the device and the item have a location; the text uses the distance
     * sortEntities stored instead of working it out again.
     */
    private void setDistance(TextView target, EntityItem entityLocation) {

        if (currentLocation != null && entityLocation.getLocation() != null) {
            Log.d("EntitiesAdapter", "Current location: " + currentLocation);
            target.setVisibility(View.VISIBLE);
            target.setText(Utils.distanceToText(entityLocation.getLastCalculatedDistance()));
            BitmapDrawable icon = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.map_pin);
            if (icon != null) {
                // The pin is drawn 10×13 dp with 6 dp of padding; bounds are set because
                // setCompoundDrawables does not size the drawable.
                icon.setBounds(0, 0, ImageUtils.dp2px(10), ImageUtils.dp2px(13));
                target.setCompoundDrawables(icon, null, null, null);
                target.setCompoundDrawablePadding(ImageUtils.dp2px(6));
            }
        } else {
            target.setVisibility(View.GONE);
        }
    }

    /**
     * Stores each item's distance in metres from the current location, then orders the rows
     * nearest first. Any item without a location, or no current location, skips the whole
     * sort. Every item with a location still gets its distance.
     */
    public void sortEntities() {

        boolean allLocated = currentLocation != null;

        for (EntityItem entityLocation : entities) {

            if (currentLocation != null && entityLocation.getLocation() != null) {

                Location hotelLocation = entityLocation.getLocation();

                entityLocation.setLastCalculatedDistance(hotelLocation.distanceTo(currentLocation));

            } else {
                allLocated = false; // Don't sort if some location is null
            }
        }

        if (!allLocated) {
            return;
        }

        // Sorts the base adapter's list in ascending distance, e.g. 120, 45 and 900 metres become
        // 45, 120, 900.
        this.sort(new Comparator<EntityItem>() {
            @Override
            public int compare(EntityItem lhs, EntityItem rhs) {
                return ObjectUtils.compare(lhs.getLastCalculatedDistance(), rhs.getLastCalculatedDistance());
            }
        });
    }

    public void setEntities(ArrayList<EntityItem> newEntities) {
        clear();
        // The caller's list is copied, so later changes to it do not reach the adapter.
        entities = new ArrayList<>(newEntities);
        addAll(entities);
        sortEntities();
        notifyDataSetChanged();
    }

    /**
     * The display fields are fixed when the item is built; only the distance changes, and it stays
     * 0 until sortEntities sets it.
     */
    public static class EntityItem {
        final String name;
        final String imageURL;
        final boolean isPartner;
        private final CFLocation location;
        private final EntityMember originalMember;
        private final EntityLocation originalLocation;
        float lastCalculatedDistance;

        public String getName() {
            return name;
        }

        public String getImageURL() {
            return imageURL;
        }

        public boolean isPartner() {
            return isPartner;
        }

        public CFLocation getLocation() {
            return location;
        }

        public EntityMember getOriginalMember() {
            return originalMember;
        }

        public EntityLocation getOriginalLocation() {
            return originalLocation;
        }

        public float getLastCalculatedDistance() {
            return lastCalculatedDistance;
        }

        public void setLastCalculatedDistance(float lastCalculatedDistance) {
            this.lastCalculatedDistance = lastCalculatedDistance;
        }

        /**
         * Member items are never partners, and getOriginalLocation returns null for them.
         */
        public EntityItem(EntityMember entityMember) {
            name = entityMember.getEntityName();
            imageURL = entityMember.getMultimedia();
            isPartner = false;
            location = entityMember.getLocation();
            originalMember = entityMember;
            originalLocation = null;
        }

        public EntityItem(EntityLocation entityLocation) {
            name = entityLocation.getName();
            imageURL = entityLocation.getImageURL();
            isPartner = entityLocation.isPartner();
            location = entityLocation.getLocation();
            originalLocation = entityLocation;
            originalMember = null;
        }

        /**
         * One item per location, in the same order.
         */
        public static ArrayList<EntityItem> convertLocations(List<EntityLocation> locations) {
            ArrayList<EntityItem> list = new ArrayList<>();
            for (EntityLocation entity : locations) list.add(new EntityItem(entity));
            return list;
        }

        public static ArrayList<EntityItem> convertMembers(List<EntityMember> members) {
            ArrayList<EntityItem> list = new ArrayList<>();
            for (EntityMember entity : members) list.add(new EntityItem(entity));
            return list;
        }
    }

}
