/*
 * Shows a dialog where the user turns content levels on and off, and saves the choice. When the
 * view is created, the stored ids come from Registry. One row is listed for each configured level
 * that is active, and a row is checked when its id is among the stored ids. Each tap edits that id
 * list and marks the dialog changed. Save always dismisses the dialog. When something changed, it
 * also writes the list back, clears two registry keys and starts a full sync. DialogAdapter draws
 * the check rows, either single-choice driven by lastSelectedPos or multi-choice remembered per
 * id; this dialog uses multi-choice.
 */
package pt.beware.wdaa.contentLevel;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.ImageUtils;
import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

import pt.beware.common.Localization;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.services.Configuration;

public class ContentLevelDialogFragment extends DialogFragment {

    private static final String TAG = "ContentLevelDialogFragment";
    /**
     * Edited in place by row taps, then passed to Registry on save.
     */
    private List<Integer> activeContentLevels;
    /**
     * Set by any tap, even one that is later undone, so toggling a row twice still saves and
     * syncs.
     */
    private boolean changed;

    public ContentLevelDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme 0 keeps the default dialog theme and only removes the title.
        setStyle(STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_content_level, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        activeContentLevels = Registry.getContentLevels();

        final Button saveBtn = (Button) view.findViewById(R.id.button);
        saveBtn.setTextColor(Configuration.getSubtitleColor());
        saveBtn.setText(Localization.tf("Label_wdaa_save"));
        saveBtn.setBackgroundColor(Configuration.getMainColor());
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing changed, the dialog closes without storing anything or syncing.
                if (!changed) {
                    dismiss();
                } else {
                    dismiss();
                    // The levels are stored before the category keys are cleared and the sync
                    // activity is started.
                    Registry.get().setContentLevels(activeContentLevels);
                    Registry.clean("selected_category", "selected_category_events");
                    startActivity(Router.getFullSyncIntent(getActivity()));
                }
            }
        });

        final ListView listView = (ListView) view.findViewById(R.id.list);
        Log.d(TAG, "Active content levels: " + activeContentLevels);
        List<DialogItem> dialogItems = new ArrayList<>();
        // Inactive configured levels are not shown, so their ids in the stored list are never
        // toggled here.
        for (Configuration.ContentLevels cl : Configuration.getConfiguration().getContentLevels()) {
            if (cl.isActive()) {
                boolean active = activeContentLevels.contains(cl.getId());
                dialogItems.add(new SimpleDialogItem(cl.getId(), cl.getName(), active));
            }
        }
        final DialogAdapter adapter = new DialogAdapter(getActivity(), dialogItems);
        adapter.setListener(new DialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int pos, DialogItem item, boolean selected) {
                String message = "Content level: " + item.getName() + " " + (selected ? "selected" : "unselected");
                Log.d(TAG, message);
                changed = true;
                if (selected) {
                    activeContentLevels.add(item.getId());
                } else {
                    // Boxing makes remove(Object) delete the id by value. With [3, 5], removing id
                    // 3 gives [5]; remove(int) would instead try index 3 and throw
                    // IndexOutOfBoundsException.
                    activeContentLevels.remove(Integer.valueOf(item.getId()));
                }
                Log.d(TAG, "Active content levels: " + activeContentLevels);
            }
        });

        listView.setAdapter(adapter);
    }

    public interface DialogItem {
        int getId();

        String getName();

        boolean isActive();
    }

    public static class DialogAdapter extends ArrayAdapter<DialogItem> {
        private final boolean singleChoice;
        /**
         * -1 means no row is highlighted in single-choice mode.
         */
        private int lastSelectedPos = -1;
        private final LayoutInflater inflater;
        private final Drawable unselected;
        private final Drawable selected;
        private OnItemClickListener mListener;
        /**
         * Current selection state of toggled rows, keyed by item id.
         */
        private final SparseBooleanArray states = new SparseBooleanArray();

        public DialogAdapter(Context context, int resource, List<DialogItem> objects, boolean singleChoice) {
            super(context, resource, objects);
            this.singleChoice = singleChoice;
            inflater = LayoutInflater.from(context);
            // Both drawables are shared by every row this adapter draws.
            unselected = context.getResources().getDrawable(R.drawable.checkbig3x);
            selected = context.getResources().getDrawable(R.drawable.checkselected3x);
        }

        public DialogAdapter(Context context, List<DialogItem> objects) {
            // Two-argument form gives multi-choice mode. Resource 0 is passed because getView
            // inflates its own row layout.
            this(context, objects, false);
        }

        public DialogAdapter(Context context, List<DialogItem> objects, boolean singleChoice) {
            this(context, 0, objects, singleChoice);
        }

        @NonNull
        @Override
        public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
            final DialogItem item = getItem(position);
            assert item != null;

            // Recycled rows get every label, image, tag and listener set again below, so they
            // cannot show a previous item's state.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.content_level_row, parent, false);
            }

            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setTextColor(Color.BLACK);
            name.setTextSize(20);
            name.setText(item.getName());

            final ImageView switcher = (ImageView) convertView.findViewById(R.id.switcher);
            switcher.setScaleType(ImageView.ScaleType.FIT_XY);

            // In single-choice mode a tap does not move the highlight and always reports false.
            // The highlight changes only through setLastSelectedPos.
            if (singleChoice) {
                if (position == lastSelectedPos) {
                    switcher.setImageDrawable(selected);
                } else {
                    switcher.setImageDrawable(unselected);
                }

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.d(TAG, "Clicked item: " + item.getName());
                        if (mListener != null)
                            mListener.onItemClicked(position, item, false);
                    }
                });
            } else {
                // The row starts from its last toggled state, else the item's stored state. The tag
                // keeps a Boolean copy that clicks flip.
                boolean active = states.get(item.getId(), item.isActive());
                switcher.setImageDrawable(active ? selected : unselected);
                // The view's tag holds the current selection state of the row
                convertView.setTag(active);

                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the row in three steps. The image follows the old tag, then the
                        // tag is inverted, then the new value goes into states so the row redraws
                        // the same way. Example: tag true shows the unselected image, the tag
                        // becomes false, states[id] is false and the listener receives false.
                        switcher.setImageDrawable((Boolean) view.getTag() ? unselected : selected);
                        view.setTag(!(Boolean) view.getTag());
                        states.put(item.getId(), (Boolean) view.getTag());

                        if (mListener != null)
                            mListener.onItemClicked(position, item, (Boolean) view.getTag());
                    }
                });
            }

            // 16dp horizontal padding on both sides, set on every bind.
            int pad = ImageUtils.dp2px(16);
            convertView.setPadding(pad, 0, pad, 0);

            convertView.setBackgroundResource(R.drawable.selector_view_back);

            return convertView;
        }

        public void setListener(OnItemClickListener listener) {
            mListener = listener;
        }

        /**
         * Takes effect the next time getView draws the rows.
         */
        public void setLastSelectedPos(int lastSelectedPos) {
            this.lastSelectedPos = lastSelectedPos;
        }

        public interface OnItemClickListener {
            void onItemClicked(int pos, DialogItem item, boolean selected);
        }
    }

    /**
     * Holds one row's id, name and starting checked state. DialogAdapter prefers a toggled value
     * kept in its states over isActive.
     */
    public static class SimpleDialogItem implements DialogItem {

        int id;
        private String name;
        boolean active;

        public SimpleDialogItem(int id, String name, boolean active) {
            this.active = active;
            this.id = id;
            this.name = name;
        }

        @Override
        public int getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isActive() {
            return active;
        }
    }
}
