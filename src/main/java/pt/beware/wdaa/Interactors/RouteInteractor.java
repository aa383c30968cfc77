/*
 * Declares route syncing for a list of app sections, at a given location or at one the
 * implementation picks.
 */
package pt.beware.wdaa.Interactors;

import android.location.Location;

import bolts.Task;

import java.util.List;

import pt.beware.RouteCore.Route;

public interface RouteInteractor {

    Task<Void> syncRoutes(List<Route.AppSectionCode> appSectionCodeList, Location location, boolean force);

    Task<Void> syncRoutes(List<Route.AppSectionCode> appSectionCodeList, boolean force);

}
