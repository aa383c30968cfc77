/*
 * Runs the API search for a text within a location, then turns the returned entity data into
 * EntityLocation objects once the request succeeds.
 */
package pt.beware.wdaa.Interactors;

import bolts.Continuation;
import bolts.Task;

import java.util.List;

import pt.beware.wdaa.services.API;
import pt.beware.wdaa.services.EntityLocation;

public class SearchInteractorImpl implements SearchInteractor {

    @Override
    public Task<List<EntityLocation>> search(String predicate, int locationId) {

        return API.search(locationId, predicate).onSuccessTask(
                new Continuation<EntityLocation.LocationEntitiesData, Task<List<EntityLocation>>>() {
                    @Override
                    public Task<List<EntityLocation>> then(Task<EntityLocation.LocationEntitiesData> task) throws Exception {
                        // The conversion runs inside the continuation, and Task.forResult wraps
                        // its list as an already completed Task.
                        return Task.forResult(EntityLocation.processNewLocations(task.getResult()));
                    }
                });
    }

}
