/*
 * Fills a CollectionPlaceView's view fields from a source and clears them again on unbind. Each
 * field except the description text is required. The target is nulled on unbind, so each instance
 * can be unbound only once.
 */
package pt.beware.wdaa.places;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

public class CollectionPlaceView_ViewBinding<T extends CollectionPlaceView> implements Unbinder {
  protected T target;

  public CollectionPlaceView_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // This is the only optional lookup, so a layout without R.id.text leaves textView null, and
    // setup then skips the description.
    target.textView = finder.findOptionalViewAsType(source, R.id.text, "field 'textView'", TextView.class);
    target.imageView = finder.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.shadowView = finder.findRequiredView(source, R.id.shadow, "field 'shadowView'");
    target.titleView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.distanceView = finder.findRequiredViewAsType(source, R.id.distance, "field 'distanceView'", TextView.class);
    target.bookableView = finder.findRequiredViewAsType(source, R.id.bookable, "field 'bookableView'", TextView.class);
    target.selectorView = finder.findRequiredView(source, R.id.selectorView, "field 'selectorView'");
    target.top = finder.findRequiredView(source, R.id.top, "field 'top'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the target was already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.textView = null;
    target.imageView = null;
    target.shadowView = null;
    target.titleView = null;
    target.distanceView = null;
    target.bookableView = null;
    target.selectorView = null;
    target.top = null;

    this.target = null;
  }
}
