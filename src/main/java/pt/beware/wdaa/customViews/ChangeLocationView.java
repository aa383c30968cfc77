/*
 * An image button that opens a location menu over a host ViewGroup when tapped. Tapping fades in a
 * tinted overlay that starts at the button's vertical centre, and once that fade ends it adds a
 * ListView of entries placed beside the button. Tapping the button again, or the overlay, fades
 * both out and removes them. The host comes from setRoot and the entries from setItems, and
 * buildDefaultLocations produces the usual entries. A chosen row is reported only by its position;
 * saveSelectedLocation writes that position to Registry, and the next open reads it back to
 * highlight the row.
 */
package pt.beware.wdaa.customViews;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renleren.common.utils.AnimationUtils;
import com.renleren.common.utils.CodeUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pt.beware.RouteCore.UI.MySightLocationManager;
import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;
import pt.beware.wdaa.services.Entity;
import pt.beware.wdaa.services.LocationsB2C;
import pt.beware.wdaa.util.Utils;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static com.renleren.common.utils.ImageUtils.dp2px;

public class ChangeLocationView extends ImageButton {
    private static final String TAG = "ChangeLocationView";
    private ViewGroup root;
    private boolean isMenuOpen;
    private View gradient;
    private ListView listView;
    private OnMenuOpenListener listener;
    private List<MenuItem<MySightLocationManager.LOCATION>> items;
    private MenuAdapter.OnItemSelected itemSelectedListener;
    private View dummyView;

    private int selectedPos;

    /**
     * Names are compared ignoring case first, and only ties are compared with case, so names that
     * differ only in case still get a fixed order. For example, "porto" and "Porto" tie ignoring
     * case, and compareTo then puts "Porto" first because 'P' (80) sorts before 'p' (112).
     */
    public static Comparator<LocationsB2C.Area> ALPHABETICAL_ORDER = new Comparator<LocationsB2C.Area>() {
        public int compare(LocationsB2C.Area o1, LocationsB2C.Area o2) {
            int res = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
            if (res == 0) {
                res = o1.getName().compareTo(o2.getName());
            }
            return res;
        }
    };

    /**
     * Menu positions follow this order: the current location is at 0, the entity's own entry is at
     * 1 unless Registry.hasSkipped(), and the sorted areas come after. If the user skipped, the
     * first area moves from position 2 to 1, so a saved position only matches the list it was
     * saved with. Only area items carry an id (the area's location id); the other two keep 0.
     */
    @NonNull
    public static List<ChangeLocationView.MenuItem<MySightLocationManager.LOCATION>> buildDefaultLocations(
            Resources resources) {
        Entity entity = Entity.getEntity();
        List<ChangeLocationView.MenuItem<MySightLocationManager.LOCATION>> items = new ArrayList<>();
        items.add(new ChangeLocationView.MenuItem<>(
                resources.getDrawable(
                        ChangeLocationView.getIconForLocationType(MySightLocationManager.LOCATION.CURRENT)),
                Localization.tf("Label_wdaa_your_location"), MySightLocationManager.LOCATION.CURRENT));
        if (!Registry.hasSkipped()) {
            items.add(new ChangeLocationView.MenuItem<>(
                    resources.getDrawable(
                            ChangeLocationView.getIconForLocationType(MySightLocationManager.LOCATION.HOTEL)),
                    entity.getName(), MySightLocationManager.LOCATION.HOTEL));
        }
        List<LocationsB2C.Area> areas = LocationsB2C.getAreas(Registry.getLocationId());
        // Collections.sort reorders the list that getAreas returned in place.
        Collections.sort(areas, ChangeLocationView.ALPHABETICAL_ORDER);
        for (LocationsB2C.Area area : areas) {
            items.add(new ChangeLocationView.MenuItem<>(
                    resources.getDrawable(
                            ChangeLocationView.getIconForLocationType(MySightLocationManager.LOCATION.AREA)),
                    area.getName(), MySightLocationManager.LOCATION.AREA, area.getLocationId()));
        }
        return items;
    }

    /**
     * A type other than these three falls through and yields 0.
     */
    public static int getIconForLocationType(MySightLocationManager.LOCATION locationType) {
        int i = 0;
        switch (locationType) {
            case CURRENT:
                i = R.drawable.aug_reality;
                break;
            case HOTEL:
                i = R.drawable.rooms;
                break;
            case AREA:
                i = R.drawable.ic_marker_outline;
                break;
        }
        return i;
    }

    /**
     * The area id is written only for AREA items, so picking the current location or the entity
     * leaves the previously stored area id in the Registry.
     */
    public static void saveSelectedLocation(int pos, ChangeLocationView.MenuItem<MySightLocationManager.LOCATION> item) {
        Registry registry = Registry.get();
        registry.setLocationMenuPos(pos);
        registry.setCurrentSelectedLocation(item.getType());

        if (item.getType() == MySightLocationManager.LOCATION.AREA) {
            registry.setAreaId(item.getId());
        }
    }

    /**
     * Adds a full-size, transparent, clickable view on top of root so that it absorbs touches
     * meant for the views under it; root has to be set before this is called.
     */
    public void addDummyView() {
        dummyView = new View(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        dummyView.setLayoutParams(params);
        dummyView.setClickable(true);
        dummyView.setBackgroundColor(Color.TRANSPARENT);
        root.addView(dummyView);
    }

    public void removeDummyView() {
        // Removal goes through CodeUtils.runOnUIThread, and the null checks make a call made
        // before addDummyView a no-op.
        CodeUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (root != null && dummyView != null) {
                    root.removeView(dummyView);
                }
            }
        });
    }

    public ChangeLocationView(Context context) {
        this(context, null);
    }

    public ChangeLocationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so each instance gets the open/close click handler from
     * setup().
     */
    public ChangeLocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    public void setItemSelectedListener(MenuAdapter.OnItemSelected itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    public void setItems(List<MenuItem<MySightLocationManager.LOCATION>> items) {
        this.items = items;
    }

    public void setSelectedPos(int pos) {
        selectedPos = pos;
    }

    private void setup() {
        Log.d(TAG, "Setup view");

        // The flag is set at the start of opening, before any animation, so a tap made during the
        // fade-in is routed to close().
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isMenuOpen) {
                    close();
                } else {
                    isMenuOpen = true;
                    if (listener != null) {
                        listener.onOpen();
                    }
                    // The highlighted row is read again from Registry on every open, which
                    // replaces any value passed to setSelectedPos earlier.
                    selectedPos = Registry.getSelectedLocationMenuPos();
                    addGradient();
                }
            }
        });
    }

    public boolean isMenuOpen() {
        return isMenuOpen;
    }

    /**
     * Places the list beside the button: its left edge is the button's window x plus 8dp and its
     * top is the button's vertical centre. For example, a button at window y 100 with a measured
     * height of 48 gives a top margin of 124.
     */
    private void addList() {
        // center y
        int[] pos = new int[2];
        this.getLocationInWindow(pos);
        pos[0] += dp2px(8);
        pos[1] += this.getMeasuredHeight() / 2;

        listView = new ListView(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.setMargins(pos[0], pos[1], 0, 0);
        int padding = dp2px(6);
        listView.setPadding(0, padding, 0, 0);
        // With clipToPadding off, rows scrolled upward still draw inside the 6dp top padding
        // instead of being cut off at it.
        listView.setClipToPadding(false);

        listView.setLayoutParams(params);
        Utils.setElevation(true, listView);
        if (root != null) {
            root.addView(listView);
        }

        // A new adapter is built on every open. Its callback reads itemSelectedListener when a row
        // is clicked, so a listener set after opening is still used.
        MenuAdapter adapter = new MenuAdapter(getContext(), items);
        adapter.setItemSelected(new MenuAdapter.OnItemSelected() {
            @Override
            public void onItemSelected(int pos) {
                if (itemSelectedListener != null) {
                    itemSelectedListener.onItemSelected(pos);
                }
            }
        });

        // The adapter's pre-draw code reads this list's measured height, so the list must be
        // attached to the adapter before any row is drawn.
        adapter.setAbsListView(listView);
        adapter.setSelectedPos(selectedPos);
        listView.setAdapter(adapter);
    }

    /**
     * Covers the area from the button's vertical centre down to the bottom of root with a
     * clickable tint, so touches below the button are absorbed and a tap closes the menu. The list
     * is only added after this 250ms fade from alpha 0 to 1 ends.
     */
    private void addGradient() {
        // top y
        int[] pos = new int[2];
        this.getLocationInWindow(pos);
        pos[1] += this.getHeight() / 2;
        int height = pos[1];

        gradient = new View(getContext());
        RelativeLayout.LayoutParams gradParams = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        gradParams.topMargin = height;

        gradient.setLayoutParams(gradParams);
        gradient.setAlpha(0); // so that we can drive from 0
        gradient.setClickable(true);
        gradient.setBackgroundColor(getResources().getColor(R.color.home_location_shadow));
        gradient.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });

        Utils.setElevation(true, gradient);
        if (root != null) {
            root.addView(gradient);
        }

        Log.d(TAG, "Add gradient");
        gradient.animate().alpha(1).setDuration(250).setListener(
                new AnimationUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A view's animator keeps its listener for later animations. Without
                        // clearing it, the fade-out started by close() would also end here and
                        // call addList again.
                        gradient.animate().setListener(null);
                        animation.removeAllListeners();
                        addList();
                    }
                }).start();
    }

    /**
     * Both views fade out over 250ms, and the gradient's animation starts without start() being
     * called. Only the list's animation has an end listener, and that listener removes both views,
     * clears the flag and notifies the listener.
     */
    public void close() {
        gradient.animate().alpha(0).setDuration(250);
        listView.animate().alpha(0).setDuration(250).setListener(
                new AnimationUtils.SimpleAnimatorListener() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared for the same reason as in addGradient, so a later animation on
                        // this list does not repeat the removal and the onClose call.
                        listView.animate().setListener(null);
                        animation.removeAllListeners();

                        root.removeView(listView);
                        root.removeView(gradient);
                        isMenuOpen = false;
                        if (listener != null) {
                            listener.onClose();
                        }
                    }
                });
    }

    public void setRoot(ViewGroup root) {
        this.root = root;
    }

    /**
     * Each row shows the item's icon and the localized prefix followed by the name. The row at
     * selectedPos is coloured with the main colour and the others are white. The resource id is 0
     * because getView inflates its own layout.
     */
    public static class MenuAdapter extends ArrayAdapter<MenuItem<MySightLocationManager.LOCATION>> {

        private String prefix = Localization.tf("Label_wdaa_near");
        private OnItemSelected itemSelected;
        private int selectedPos;
        private AbsListView absListView;

        public MenuAdapter(Context context, List<MenuItem<MySightLocationManager.LOCATION>> objects) {
            this(context, 0, objects);
        }

        public MenuAdapter(Context context, int resource,
                List<MenuItem<MySightLocationManager.LOCATION>> objects) {
            super(context, resource, objects);
        }

        public void setSelectedPos(int selectedPos) {
            Log.d(TAG, "Selected pos: " + selectedPos);
            this.selectedPos = selectedPos;
        }

        public void setItemSelected(OnItemSelected itemSelected) {
            this.itemSelected = itemSelected;
        }

        public void setAbsListView(AbsListView absListView) {
            this.absListView = absListView;
        }

        @Override
        @NonNull
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final MenuItem<MySightLocationManager.LOCATION> item = getItem(position);

            // Only newly inflated rows get a holder, styling and the entrance animation; recycled
            // rows reuse the holder stored in their tag.
            if (convertView == null) {
                final Holder holder = new Holder();
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.location_menu_item, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.text);

                holder.icon.setColorFilter(
                        new PorterDuffColorFilter(Configuration.getMainColor(), PorterDuff.Mode.SRC_ATOP));
                int padding = dp2px(9);
                holder.icon.setPadding(padding, padding, padding, padding);
                holder.icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                holder.icon.setBackgroundResource(R.drawable.circle_back_selector);
                holder.name.setTextColor(Configuration.getSubtitleColor());

                // Runs once per inflated row on its first pre-draw and works out how many rows fit
                // in the list as ceil(listHeight / rowHeight). For example, a 500px list with
                // 120px rows gives ceil(4.17) = 5, so positions 0 to 4 scale and fade in with a
                // 70ms stagger (position 4 starts at 280ms). Rows further down appear without
                // animation.
                holder.icon.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        int h = ((View)holder.icon.getParent()).getHeight();
                        double listH = absListView.getMeasuredHeight();
                        double totalPos = Math.ceil(listH/h);

                        // The listener removes itself so the animation runs only once. Removing a
                        // listener from an observer that is no longer alive throws
                        // IllegalStateException, so it is checked first.
                        if (holder.icon.getViewTreeObserver().isAlive()) {
                            holder.icon.getViewTreeObserver().removeOnPreDrawListener(this);
                            if (position > totalPos - 1) {
                                // don't animate
                            } else {
                                holder.icon.setScaleY(0);
                                holder.icon.setScaleX(0);
                                holder.icon.animate().scaleX(1).scaleY(1).setDuration(250).setStartDelay(position * 70);
                                holder.name.setAlpha(0); // driven from 0
                                holder.name.animate().alpha(1).setDuration(250).setStartDelay(position * 70);
                            }
                        }
                        // Returning false cancels this draw pass, so the row is not drawn at full
                        // size for one frame before its scale is set to 0.
                        return false;
                    }
                });

                convertView.setTag(holder);
            }

            Holder holder = (Holder) convertView.getTag();

            holder.icon.setImageDrawable(item.getIcon());
            holder.name.setText(prefix + " " + item.getName());

            // Both colours are set again on every bind, because a recycled row may still carry the
            // highlight from a row it showed before.
            if (position == selectedPos) {
                holder.name.setTextColor(Configuration.getMainColor());
            } else {
                holder.name.setTextColor(Color.WHITE);
            }

            // The click listener is replaced on every bind so that a recycled row reports the
            // position it shows now.
            convertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (itemSelected != null) {
                        itemSelected.onItemSelected(position);
                    }
                }
            });

            return convertView;
        }

        public interface OnItemSelected {
            void onItemSelected(int pos);
        }

        private static class Holder {
            ImageView icon;
            TextView name;
        }
    }

    public void setListener(OnMenuOpenListener listener) {
        this.listener = listener;
    }

    /**
     * Shrinks the button to zero over 350ms, swaps the drawable while it is invisible, and then
     * grows it back over 350ms. The listener is removed before the button grows back so that the
     * grow animation's end does not trigger the swap again.
     */
    public void changeLocationIcon(final Drawable icon) {
        this.animate()
                .scaleX(0)
                .scaleY(0)
                .setDuration(350).setListener(new AnimationUtils.SimpleAnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
                ChangeLocationView.this.animate().setListener(null);
                ChangeLocationView.this.setImageDrawable(icon);
                ChangeLocationView.this.animate().scaleY(1).scaleX(1).setDuration(350).start();
            }
        }).start();
    }

    /**
     * Only the four-argument constructor sets id, so other items report 0; the two-argument
     * constructor also leaves type null.
     */
    public static class MenuItem<T> {
        private Drawable icon;
        private String name;
        private T type;
        private int id;

        public MenuItem(Drawable icon, String name) {
            this.icon = icon;
            this.name = name;
        }

        public MenuItem(Drawable icon, String name, T type) {
            this.icon = icon;
            this.name = name;
            this.type = type;
        }

        public MenuItem(Drawable icon, String name, T type, int id) {
            this.icon = icon;
            this.id = id;
            this.name = name;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public T getType() {
            return type;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * onOpen fires when opening starts, before the overlay is added. onClose fires only after both
     * the list and the overlay have been removed.
     */
    public interface OnMenuOpenListener {
        void onOpen();
        void onClose();
    }
}
