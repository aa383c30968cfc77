/*
 * Asynchronous lookup of a Time for a latitude and longitude pair, returned as a Bolts Task.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import pt.beware.wdaa.concierge.Pojos.Time;

public interface TimeInteractor {
    Task<Time> getTime(String latitude, String longitude);
}
