/*
 * Butter Knife entry point for GenericActivity: bind hands the target and view source to a new
 * GenericActivity_ViewBinding, which performs the lookups.
 */
package pt.beware.wdaa.screens;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public final class GenericActivity_ViewBinder implements ViewBinder<GenericActivity> {
  @Override
  public Unbinder bind(Finder finder, GenericActivity target, Object source) {
    return new GenericActivity_ViewBinding<>(target, finder, source);
  }
}
