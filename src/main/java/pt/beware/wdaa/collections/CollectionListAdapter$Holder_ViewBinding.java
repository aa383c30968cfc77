/*
 * Fills each view field of a CollectionListAdapter.Holder with the view found under its id in the
 * source view, and keeps the holder until unbind. unbind sets every field back to null and drops
 * the holder, so a second unbind throws.
 */
package pt.beware.wdaa.collections;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;
import pt.beware.wdaa.places.BookIcon;

public class CollectionListAdapter$Holder_ViewBinding<T extends CollectionListAdapter.Holder> implements Unbinder {
  protected T target;

  public CollectionListAdapter$Holder_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // findRequired throws if an id is missing from the layout, so every listed id must be in the
    // row layout.
    target.imageView = finder.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.titleView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.pointCountView = finder.findRequiredViewAsType(source, R.id.point_count, "field 'pointCountView'", TextView.class);
    target.timeView = finder.findRequiredViewAsType(source, R.id.time, "field 'timeView'", TextView.class);
    target.distanceView = finder.findRequiredViewAsType(source, R.id.distance, "field 'distanceView'", TextView.class);
    target.selectorView = finder.findRequiredView(source, R.id.selectorView, "field 'selectorView'");
    target.bookableView = finder.findRequiredViewAsType(source, R.id.bookable, "field 'bookableView'", BookIcon.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is cleared at the end, so this check makes a repeated unbind fail.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.imageView = null;
    target.titleView = null;
    target.pointCountView = null;
    target.timeView = null;
    target.distanceView = null;
    target.selectorView = null;
    target.bookableView = null;

    this.target = null;
  }
}
