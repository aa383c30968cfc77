/*
 * Gives one lazily created, process-wide access point that hands out interactors for concierge
 * storage, concierge server calls, routes, location change, search and time. getInstance is
 * synchronized so only one factory is made, but each getter builds a fresh interactor on every
 * call.
 */
package pt.beware.wdaa.Interactors;

import pt.beware.wdaa.b2b.model.ChangeLocationInteractor;
import pt.beware.wdaa.b2b.model.ChangeLocationInteractorImpl;

public class InteractorsFactory {

    private static InteractorsFactory instance;

    private InteractorsFactory() {}

    public static synchronized InteractorsFactory getInstance() {
        return (instance == null) ? (instance = new InteractorsFactory()) : instance;
    }

    public ConciergeDbInteractor getConciergeDbInteractor() {
        // Going through newInstance also resets the shared date formatter to UTC.
        return ConciergeDbInteractorImpl.newInstance();
    }

    public ConciergeServerInteractor getConciergeServerInteractor() {
        return ConciergeServerInteractorImpl.newInstance();
    }

    public RouteInteractor getRouteInteractor() {
        return new RouteInteractorImpl();
    }

    public ChangeLocationInteractor getChangeLocationInteractor() {
        return new ChangeLocationInteractorImpl();
    }

    public SearchInteractor getSearchInteractor() {
        return new SearchInteractorImpl();
    }

    public TimeInteractor getTimeInteractor() {
        return new TimeInteractorImpl();
    }

}
