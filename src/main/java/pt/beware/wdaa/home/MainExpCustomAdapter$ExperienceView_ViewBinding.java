/*
 * Connects the nine view fields of an ExperienceView to the children found by id in its layout,
 * and releases them again. The constructor does every lookup at once, and unbind undoes them once.
 * The target reference also serves as the flag that says whether the binding is still live.
 */
package pt.beware.wdaa.home;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;
import pt.beware.wdaa.places.BookIcon;

public class MainExpCustomAdapter$ExperienceView_ViewBinding<T extends MainExpCustomAdapter.ExperienceView> implements Unbinder {
  protected T target;

  public MainExpCustomAdapter$ExperienceView_ViewBinding(final T target, final Finder finder, Object source) {
    this.target = target;

    // Each required lookup fails on a missing id or on a view of another type, so the layout must
    // contain all nine ids.
    target.expTitle = finder.findRequiredViewAsType(source, R.id.txtDestinationExperience, "field 'expTitle'", TextView.class);
    target.pointTitle = finder.findRequiredViewAsType(source, R.id.txtNameExperience, "field 'pointTitle'", TextView.class);
    target.distance = finder.findRequiredViewAsType(source, R.id.txtDistanceExperience, "field 'distance'", TextView.class);
    target.bookable = finder.findRequiredViewAsType(source, R.id.bookable, "field 'bookable'", BookIcon.class);
    target.selectorView = finder.findRequiredView(source, R.id.selectorView, "field 'selectorView'");
    target.ratingsContainer = finder.findRequiredViewAsType(source, R.id.ratingsContainer, "field 'ratingsContainer'", ViewGroup.class);
    target.image = finder.findRequiredViewAsType(source, R.id.imgExperience, "field 'image'", ImageView.class);
    target.distanceIcon = finder.findRequiredViewAsType(source, R.id.imgDistance, "field 'distanceIcon'", ImageView.class);
    target.top = finder.findRequiredView(source, R.id.top, "field 'top'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind finds target already null and throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.expTitle = null;
    target.pointTitle = null;
    target.distance = null;
    target.bookable = null;
    target.selectorView = null;
    target.ratingsContainer = null;
    target.image = null;
    target.distanceIcon = null;
    target.top = null;

    this.target = null;
  }
}
