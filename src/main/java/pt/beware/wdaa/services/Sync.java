/*
 * Runs one app-wide sync pass. Nearby points, entities, routes, app translations and events are
 * all requested at once, plus configuration for B2B builds or locations for B2C builds. Once every
 * task has succeeded, the time zone is updated.
 */
package pt.beware.wdaa.services;

import bolts.Continuation;
import bolts.Task;

import com.renleren.common.utils.CFListUtils;
import com.renleren.common.utils.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RouteCore;
import pt.beware.wdaa.BaseApp;
import pt.beware.wdaa.common.Registry;
import pt.beware.wdaa.util.TimeUtils;

public final class Sync {

    private Sync(){}

    public static Task<Void> syncV2() {
        // Start all tasks at the same time. They might end in different order.

        ArrayList<Task<?>> tasks = CFListUtils.list(new Task[]{
                NearByPoint.fetch(),
                Entity.fetchEntity(),
                fetchRoutes(),
                RouteCore.getCore().getOnlineAppTranslations(),
                EventFacade.fetch()
        });

        if (Registry.isB2B()) tasks.add(Configuration.fetchConfiguration());
        // Locations are fetched only while none are stored locally, so once any exist, later syncs
        // skip them. The B2B and B2C checks are independent, so both extra tasks can be added.
        if (Registry.isB2C()) if (LocationsB2C.count()==0) tasks.add(LocationsB2C.fetch());

        // whenAll completes only after every task finishes, and onSuccessTask runs the time-zone
        // update only if none faulted or was cancelled. That update's result is reduced to a
        // Task<Void>.
        return Task.whenAll(tasks)
                    .onSuccessTask(new Continuation<Void, Task<Void>>() {
                        @Override public Task<Void> then(Task<Void> task) throws Exception {
                            return TaskUtils.ignoreTask(TimeUtils.updateTimeZone());
                        }
                    });

    }

    public static Task<Void> fetchRoutes() {

        List<Route.AppSectionCode> sections = CFListUtils.list(new Route.AppSectionCode[]{Route.AppSectionCode.COLLECTIONS_PLACES, Route.AppSectionCode.PLACES, Route.AppSectionCode.LOCAL_EXPERT});

        return BaseApp.interactorsFactory.getRouteInteractor().syncRoutes(sections, false);
    }

}
