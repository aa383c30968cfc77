/*
 * Lists every valid event, loaded in the background through EventFacade and shown through an
 * alpha-in animation adapter. After the load, the distinct event names become filter types, which
 * are posted on the EventBus when there are at least two, and the last category saved in Registry
 * is reapplied if it still exists. Filter choices arrive as FilterEventsEvnt posts on the main
 * thread and narrow the list, and a tapped row opens the event detail screen. The host
 * ClariceAgendaActivity uses this fragment as its EventsProvider and sees whatever list is
 * currently shown.
 */
package pt.beware.wdaa.agenda.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.Log;
import com.nhaarman.listviewanimations.swinginadapters.prepared.AlphaInAnimationAdapter;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.Predicate;

import pt.beware.RouteCore.Event;
import pt.beware.wdaa.R;
import pt.beware.wdaa.Router;
import pt.beware.wdaa.agenda.Adapters.ClariceAgendaAdapter;
import pt.beware.wdaa.agenda.Events.FilterEventsEvnt;
import pt.beware.wdaa.agenda.Events.SetFilterTypesEventAgenda;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.common.keys.StatisticConstants;
import pt.beware.wdaa.services.EventFacade;

public class ClariceAgendaFragment extends Fragment implements ClariceAgendaAdapter.OnEventSelectedListener, ClariceAgendaActivity.EventsProvider {


    private static final String TAG = "AgendaFragment";
    private EventBus mBus = EventBus.getDefault();
    private ListView mListView;
    private ClariceAgendaAdapter mAdapter;
    private List<String> mEventTypes;
    private AlphaInAnimationAdapter mAlphaInAnimationAdapter;
    private List<Event> originalList;
    private String currentCategory;

    public static ClariceAgendaFragment newInstance(Bundle args) {
        ClariceAgendaFragment fragment = new ClariceAgendaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "View created");
        // Paired with unregister in onDestroyView. EventBus finds onEventMainThread by its method
        // name and runs it on the main thread.
        mBus.register(this);
        mListView = (ListView) view.findViewById(R.id.eventsList);
        initAdapter();
        // initFilterView must run before getLastSelectedCategory, because that method checks the
        // saved category against mEventTypes.
        getEvents().continueWith(new Continuation<List<Event>, Object>() {
            @Override
            public Object then(Task<List<Event>> task) throws Exception {
                Log.d(TAG, "Got " + task.getResult().size() + " events to show");
                Log.d(TAG, "Events: " + task.getResult());
                originalList = task.getResult();
                initFilterView(task.getResult());
                final String lastSelectedCategory = getLastSelectedCategory();
                if ( lastSelectedCategory != null) {
                    filterEvents(lastSelectedCategory);
                }else {
                    mAdapter.setEvents(task.getResult());
                    mAlphaInAnimationAdapter.notifyDataSetChanged();
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_clarice_agenda, container, false);
    }

    @Override
    public void onDestroyView() {
        mBus.unregister(this);
        super.onDestroyView();
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            ((ClariceAgendaActivity) activity).setEventsProvider(this);
        } catch (ClassCastException e) {
            Log.w(TAG, e);
        }
    }

    private void initAdapter() {
        Log.d(TAG, "Set adapter");
        // Starts with an empty list so the ListView has an adapter before the background load
        // finishes.
        mAdapter = new ClariceAgendaAdapter(getActivity(), 0, Collections.<Event>emptyList(), this);
        mAlphaInAnimationAdapter = new AlphaInAnimationAdapter(mAdapter);
        mAlphaInAnimationAdapter.setAbsListView(mListView);
        mListView.setAdapter(mAlphaInAnimationAdapter);
    }

    /**
     * Collects distinct names in first-seen order; for example, [Music, Theatre, Music] gives
     * [Music, Theatre], which is posted. When every event has the same name there is one type, and
     * no filter is offered.
     */
    private void initFilterView(List<Event> events) {
        mEventTypes = new ArrayList<>();
        for (Event e : events) {
            if (!mEventTypes.contains(e.getEventName())) {
                mEventTypes.add(e.getEventName());
            }
        }
        if (mEventTypes.size()>1){
            mBus.post(new SetFilterTypesEventAgenda(mEventTypes));
        }
    }

    private Task<List<Event>> getEvents() {
        return Task.callInBackground(new Callable<List<Event>>() {
        @Override
        public List<Event> call() throws Exception {
                return EventFacade.getAllValid();
            }
        });
    }

    @Override
    public void eventSelected(Event e) {
        Log.d(TAG, "Event selected: " + e.getName());
        final Intent i = Router.getEventDetailIntent(getActivity(), e.getId());
        startActivity(i);
        StatisticConstants.Events.select(e);
    }

    public void onEventMainThread(FilterEventsEvnt e) {
        Log.d(TAG, "Going to filter events: " + e.getSelectedType());
        filterEvents(e.getSelectedType());
    }

    /**
     * The choice is saved to Registry first, so it is restored next time. The All tab shows the whole
     * list; any other value keeps exact name matches.
     */
    private void filterEvents(final String selectedType) {
        // Either branch replaces the adapter list, and the animation adapter is then reset to
        // position 0, so every visible row fades in again.
        currentCategory = selectedType;
        saveSelectedCategory();
        if (selectedType.equals(ClariceAgendaActivity.AllTab.getAllName())) {
            mAdapter.setEventsAndUpdate(originalList);
        } else {
            final List<Event> filteredList = ListUtils.select(originalList, new Predicate<Event>() {
                @Override
                public boolean evaluate(Event e) {
                    return selectedType.equals(e.getEventName());
                }
            });
            Log.d(TAG, "Filtered list: " + filteredList);
            mAdapter.setEventsAndUpdate(filteredList);
        }
        mAlphaInAnimationAdapter.setShouldAnimate(true);
        mAlphaInAnimationAdapter.setShouldAnimateFromPosition(0);
        mAlphaInAnimationAdapter.notifyDataSetChanged();
    }

    private void filterEvents(final List<String> selectedTypes) {
        final List<Event> filteredList = ListUtils.select(originalList, new Predicate<Event>() {
            @Override public boolean evaluate(final Event e) {
                return selectedTypes.contains(e.getEventName());
            }
        });
        Log.d(TAG, "Filtered list: " + filteredList);
        mAdapter.setEventsAndUpdate(filteredList);
    }

    /**
     * Returns the adapter's current list, so it reflects the active filter rather than
     * originalList.
     */
    @Override
    public List<Event> getValidEvents() {
        Log.d(TAG, "Valid events: " + mAdapter.getEvents());
        return mAdapter.getEvents();
    }

    private void saveSelectedCategory(){
        Log.d(TAG, "Save selected category: " + currentCategory);
        Registry.get().setEventsSelectedCategory(currentCategory);
    }

    private String getLastSelectedCategory(){
        final String lastCategory = Registry.getEventsSelectedCategory();
        Log.d(TAG, "Last selected category is: " + lastCategory);
        // Returns null when nothing was saved or the saved name no longer matches a loaded type.
        // For example, a saved "Theatre" with only Music events loaded yields null, and the full
        // list is shown.
        if (lastCategory == null || mEventTypes.isEmpty() || !mEventTypes.contains(lastCategory)){
            return null;
        }else {
            return lastCategory;
        }
    }
}
