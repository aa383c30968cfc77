/*
 * Lets ButterKnife bind a CollectionListAdapter.Holder by creating a Holder_ViewBinding for it
 * from the given finder and source.
 */
package pt.beware.wdaa.collections;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class CollectionListAdapter$Holder_ViewBinder implements ViewBinder<CollectionListAdapter.Holder> {
  @Override
  public Unbinder bind(Finder finder, CollectionListAdapter.Holder target, Object source) {
    return new CollectionListAdapter$Holder_ViewBinding<>(target, finder, source);
  }
}
