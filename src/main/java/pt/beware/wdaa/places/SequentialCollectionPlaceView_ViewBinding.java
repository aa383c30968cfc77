/*
 * Assigns each annotated field of the target cell from its layout id, and clears them all again on
 * unbind.
 */
package pt.beware.wdaa.places;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

// Generated code from Butter Knife. Do not modify!
public class SequentialCollectionPlaceView_ViewBinding<T extends SequentialCollectionPlaceView> implements Unbinder {
  protected T target;

  public SequentialCollectionPlaceView_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is required. A missing id or a wrong view type fails here, and the quoted field
    // name goes into that error message.
    target.imageView = finder.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.shadowView = finder.findRequiredView(source, R.id.shadow, "field 'shadowView'");
    target.titleView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.distanceView = finder.findRequiredViewAsType(source, R.id.distance, "field 'distanceView'", TextView.class);
    target.bookableView = finder.findRequiredViewAsType(source, R.id.bookable, "field 'bookableView'", TextView.class);
    target.selectorView = finder.findRequiredView(source, R.id.selectorView, "field 'selectorView'");
    target.top = finder.findRequiredView(source, R.id.top, "field 'top'");
    target.lineTop = finder.findRequiredView(source, R.id.line_top, "field 'lineTop'");
    target.lineBottom = finder.findRequiredView(source, R.id.line_bottom, "field 'lineBottom'");
    target.pointNumber = finder.findRequiredViewAsType(source, R.id.point_number, "field 'pointNumber'", TextView.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // Unbinding twice throws, since the first call clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;
    target.shadowView = null;
    target.titleView = null;
    target.distanceView = null;
    target.bookableView = null;
    target.selectorView = null;
    target.top = null;
    target.lineTop = null;
    target.lineBottom = null;
    target.pointNumber = null;

    // Dropping the reference marks this binding as spent and stops it from holding the view.
    this.target = null;
  }
}
