/*
 * Implements the ViewBinder hook for HomeActivity by returning a new HomeActivity_ViewBinding,
 * which performs all view lookups for the target.
 */
package pt.beware.wdaa.home;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class HomeActivity_ViewBinder implements ViewBinder<HomeActivity> {
  @Override public Unbinder bind(Finder finder, HomeActivity target, Object source) {
    return new HomeActivity_ViewBinding<>(target, finder, source);
  }
}
