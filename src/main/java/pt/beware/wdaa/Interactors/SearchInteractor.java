/*
 * Declares an asynchronous text search of entity locations within one location.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import java.util.List;

import pt.beware.wdaa.services.EntityLocation;

public interface SearchInteractor {

    public Task<List<EntityLocation>> search(String predicate, int locationId);

}
