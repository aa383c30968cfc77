/*
 * Butter Knife binder for PlaceHeaderView: it is handed the view and returns a binding that fills
 * the view's annotated fields.
 */
package pt.beware.wdaa.content;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class PlaceHeaderView_ViewBinder implements ViewBinder<PlaceHeaderView> {
  @Override public Unbinder bind(Finder finder, PlaceHeaderView target, Object source) {
    return new PlaceHeaderView_ViewBinding<>(target, finder, source);
  }
}
