package pt.beware.wdaa.old_stuff;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.TaskUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import pt.beware.RouteCore.Point;
import pt.beware.RouteCore.RouteCore;
import pt.beware.RouteCore.UI.BaseRouteCoreGoogleMapBridge;
import pt.beware.wdaa.concierge.Utils.ExperienceUtils;
import pt.beware.wdaa.favorites.MoreExperiencesAdapter;
import pt.beware.wdaa.home.MoreExperiencesActivity;
import pt.beware.wdaa.places.PlacesFragment;

/**
 * Grid of every place, event and collection linked to one experience type (argument
 * "experience_type"). It also gives its places and events to the host's map.
 */
public class MoreExperiencesFragment extends android.support.v4.app.Fragment implements MoreExperiencesActivity.MapItemsProvider {

    private static final String EXPERIENCE_TYPE = "experience_type";

    private GridView gridView;
    private final List<ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences>> contents = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        gridView = new GridView(getActivity());
        PlacesFragment.setupGridViewUI(gridView);
        gridView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        loadContents();
        return gridView;
    }

    private void loadContents() {
        // 0 (no argument) matches no experience type, which leaves the grid empty.
        int type = getArguments() != null ? getArguments().getInt(EXPERIENCE_TYPE, 0) : 0;
        ExperienceUtils.getContentsForType(type)
                .onSuccess(new Continuation<Collection<ExperienceUtils.ExperienceContent<?>>, Void>() {
                    @Override
                    public Void then(Task<Collection<ExperienceUtils.ExperienceContent<?>>> task) throws Exception {
                        contents.clear();
                        for (ExperienceUtils.ExperienceContent<?> content : task.getResult()) contents.add(content);
                        // The fragment may be gone by the time the contents arrive.
                        FragmentActivity activity = getActivity();
                        if (activity != null && gridView != null) {
                            gridView.setAdapter(new MoreExperiencesAdapter(activity, contents));
                        }
                        return null;
                    }
                }, Task.UI_THREAD_EXECUTOR)
                .continueWith(TaskUtils.LogErrorContinuation);
    }

    @Override
    public void onDestroyView() {
        gridView = null;
        super.onDestroyView();
    }

    /**
     * Places and events of the loaded contents; collections have no single position and are left
     * out. Empty until the contents are loaded.
     */
    @Override
    public List<BaseRouteCoreGoogleMapBridge.MapItem> getPoints() {
        List<BaseRouteCoreGoogleMapBridge.MapItem> points = new ArrayList<>();
        for (ExperienceUtils.ExperienceContent<? extends RouteCore.HasExperiences> content : contents) {
            if (content.getContent() instanceof Point) points.add((Point) content.getContent());
        }
        return points;
    }
}
