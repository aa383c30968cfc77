/*
 * Butterknife binder that hands a ProfileActivity to a new ProfileActivity_ViewBinding, which does
 * the view lookups.
 */
package pt.beware.wdaa.concierge.views;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ProfileActivity_ViewBinder implements ViewBinder<ProfileActivity> {
  @Override
  public Unbinder bind(Finder finder, ProfileActivity target, Object source) {
    return new ProfileActivity_ViewBinding<>(target, finder, source);
  }
}
