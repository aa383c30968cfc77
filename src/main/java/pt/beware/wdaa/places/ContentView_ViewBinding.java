/*
 * Binds the three children of a ContentView by id and clears them again. The constructor asks the
 * finder for each id in the source, requiring it to exist with the given type, and stores it in
 * the target's package-visible fields. unbind reverses this and drops the target.
 */
package pt.beware.wdaa.places;

import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

public class ContentView_ViewBinding<T extends ContentView> implements Unbinder {
  protected T target;

  public ContentView_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.titleView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.imageView = finder.findRequiredViewAsType(source, R.id.image, "field 'imageView'", ImageView.class);
    target.descriptionView = finder.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", TextView.class);
  }

  @Override
  public void unbind() {
    // A second unbind throws. All fields are nulled so the views can be released.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.titleView = null;
    target.imageView = null;
    target.descriptionView = null;

    this.target = null;
  }
}
