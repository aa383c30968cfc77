/*
 * A dialog for picking a trip profile from the app configuration. It reuses the content-level
 * dialog's layout and adapter and preselects the profile whose id matches the one stored in
 * Registry. Tapping a row only moves the selection. Save reports the chosen profile to the
 * optional listener and completes the task from getTask, but only if a row was tapped.
 * storeNewTripProfile is a separate static helper that persists a chosen profile.
 */
package pt.beware.wdaa.tripProfile;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.renleren.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.contentLevel.ContentLevelDialogFragment;
import pt.beware.wdaa.services.Configuration;

public class TripProfileDialogFragment extends DialogFragment {

    private static final String TAG = "TripProfileDialogFragment";

    private OnSaveListener mSaveListener;
    /**
     * Copied from the configuration on each onViewCreated. Its order matches the adapter rows, so
     * selectedPos indexes it directly.
     */
    private List<Configuration.TripProfile> tripProfileList;
    /**
     * Set by any row tap, including a tap on the row already selected.
     */
    private boolean changed;
    /**
     * Index into tripProfileList. If no profile id matches the stored one, it keeps its earlier
     * value, which is 0 on a fresh fragment, so the first row shows as selected.
     */
    private int selectedPos;
    /**
     * Created by getTask. It stays null unless getTask is called before Save is pressed.
     */
    private TaskCompletionSource<Configuration.TripProfile> task;

    public TripProfileDialogFragment() { }

    public static TripProfileDialogFragment newInstance(Bundle args) {
        TripProfileDialogFragment f = new TripProfileDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_content_level, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //GET ALL THE PROFILES
        tripProfileList = new ArrayList<>(Configuration.getConfiguration().getTripProfiles());

        Button saveBtn = (Button) view.findViewById(R.id.button);
        saveBtn.setTextColor(Configuration.getSubtitleColor());
        saveBtn.setText("Save");
        saveBtn.setBackgroundColor(Configuration.getMainColor());
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a tap, Save just dismisses: neither the listener nor the task is
                // notified, so a task from getTask never completes.
                if (!changed) {
                    dismiss();
                } else {
                    Configuration.TripProfile tripProfile = tripProfileList.get(selectedPos);

                    if (mSaveListener != null) mSaveListener.onSaveClickListener(tripProfile);
                    if (task != null) task.setResult(tripProfile);
                    dismiss();
                }
            }
        });


        ListView listView = (ListView) view.findViewById(R.id.list);
        List<ContentLevelDialogFragment.DialogItem> dialogItems = new ArrayList<>();

        int i = 0;
        for (Configuration.TripProfile tp : tripProfileList) {
            // The stored id string is parsed with Integer.valueOf, so a non-numeric value throws
            // here.
            if (tp.getId() == Integer.valueOf(Registry.getTripProfileIdStr())) {
                selectedPos = i;
            }

            dialogItems.add(new ContentLevelDialogFragment.SimpleDialogItem(tp.getId(), tp.getName(), false));
            i++;
        }

        final ContentLevelDialogFragment.DialogAdapter adapter = new ContentLevelDialogFragment.DialogAdapter(getActivity(), dialogItems, true);
        adapter.setLastSelectedPos(selectedPos);

        adapter.setListener(new ContentLevelDialogFragment.DialogAdapter.OnItemClickListener() {
            @Override
            public void onItemClicked(int pos, ContentLevelDialogFragment.DialogItem item, boolean selected) {
                changed = true;
                adapter.setLastSelectedPos(pos);
                adapter.notifyDataSetChanged();
                selectedPos = pos;
            }
        });

        listView.setAdapter(adapter);
    }

    public void setSaveListener(OnSaveListener saveListener) {
        mSaveListener = saveListener;
    }

    /**
     * Each call replaces the completion source, so only the task from the most recent call can
     * receive a result.
     */
    public Task<Configuration.TripProfile> getTask() {
        task = new TaskCompletionSource<>();
        return task.getTask();
    }

    public interface OnSaveListener {

        void onSaveClickListener(Configuration.TripProfile tripProfile);

    }

    /**
     * Clears the stored category selections before saving the new profile id, since they belong to
     * the previous profile. It returns the same profile so it can be chained in a task
     * continuation.
     */
    @NonNull
    public static Configuration.TripProfile storeNewTripProfile(Configuration.TripProfile tripProfile) {
        Log.i(TAG, "Changed trip profile to " + tripProfile);

        Registry.clean("selected_category", "selected_category_events");

        Registry.get().setTripProfile(tripProfile.getId());
        return tripProfile;
    }
}
