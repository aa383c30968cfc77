/*
 * Creates the view binding for a PoiCell by passing the finder, the cell and the source to
 * PlacesAdapter$PoiCell_ViewBinding.
 */
package pt.beware.wdaa.places;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class PlacesAdapter$PoiCell_ViewBinder implements ViewBinder<PlacesAdapter.PoiCell> {
  @Override
  public Unbinder bind(final Finder finder, final PlacesAdapter.PoiCell target, Object source) {
    return new PlacesAdapter$PoiCell_ViewBinding<>(target, finder, source);
  }
}
