/*
 * Gives ButterKnife a binding object that looks up a CollectionPlaceView's child views from the
 * given source.
 */
package pt.beware.wdaa.places;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CollectionPlaceView_ViewBinder implements ViewBinder<CollectionPlaceView> {
  @Override
  public Unbinder bind(Finder finder, CollectionPlaceView target, Object source) {
    return new CollectionPlaceView_ViewBinding<>(target, finder, source);
  }
}
