/*
 * Butter Knife entry point that creates the binding object, which fills this cell's annotated
 * fields from a view source.
 */
package pt.beware.wdaa.places;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

// Generated code from Butter Knife. Do not modify!
public final class SequentialCollectionPlaceView_ViewBinder implements ViewBinder<SequentialCollectionPlaceView> {
  @Override public Unbinder bind(Finder finder, SequentialCollectionPlaceView target, Object source) {
    return new SequentialCollectionPlaceView_ViewBinding<>(target, finder, source);
  }
}
