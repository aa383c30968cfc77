/*
 * Looks up each subview of a PoiCell by resource id in the source and stores it in the matching
 * field of the target cell, then sets those fields back to null on unbind. The binding holds the
 * target from construction until unbind, so unbind works once per binding.
 */
package pt.beware.wdaa.places;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

public class PlacesAdapter$PoiCell_ViewBinding<T extends PlacesAdapter.PoiCell> implements Unbinder {
  protected T target;

  public PlacesAdapter$PoiCell_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is required: findRequiredViewAsType fails when the id is missing from the source
    // or the view is not of the given class, and the quoted string names the field in that error.
    target.imageView = finder.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.title = finder.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.routeView = finder.findRequiredViewAsType(source, R.id.route_icon, "field 'routeView'", ImageView.class);
    target.icon = finder.findRequiredViewAsType(source, R.id.icon, "field 'icon'", ImageView.class);
    target.distanceView = finder.findRequiredViewAsType(source, R.id.distance, "field 'distanceView'", TextView.class);
    target.ratingsContainer = finder.findRequiredViewAsType(source, R.id.ratingsContainer, "field 'ratingsContainer'", ViewGroup.class);
    target.bookable = finder.findRequiredViewAsType(source, R.id.bookable, "field 'bookable'", BookIcon.class);
    // These three are stored as plain View, so no class check is made for them.
    target.selectorView = finder.findRequiredView(source, R.id.selectorView, "field 'selectorView'");
    target.fav = finder.findRequiredView(source, R.id.fav, "field 'fav'");
    target.top = finder.findRequiredView(source, R.id.top, "field 'top'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The first unbind sets target to null, so a second call on the same binding throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;
    target.title = null;
    target.routeView = null;
    target.icon = null;
    target.distanceView = null;
    target.ratingsContainer = null;
    target.bookable = null;
    target.selectorView = null;
    target.fav = null;
    target.top = null;

    this.target = null;
  }
}
