/*
 * Implements the time lookup by passing latitude and longitude unchanged to API.getTime and
 * returning its Task directly.
 */
package pt.beware.wdaa.Interactors;

import bolts.Task;

import pt.beware.wdaa.concierge.Pojos.Time;
import pt.beware.wdaa.services.API;

public class TimeInteractorImpl implements TimeInteractor{

    @Override
    public Task<Time> getTime (final String latitude, final String longitude) {
        return API.getTime(latitude, longitude);
    }
}
