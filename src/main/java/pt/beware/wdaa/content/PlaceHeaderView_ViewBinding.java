/*
 * Assigns each bound view field of a PlaceHeaderView in its constructor and clears them again in
 * unbind; the target reference also marks whether the bindings are still live.
 */
package pt.beware.wdaa.content;

import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.renleren.common.widgets.GalleryPlus;

import pt.beware.wdaa.R;

public class PlaceHeaderView_ViewBinding<T extends PlaceHeaderView> implements Unbinder {
  protected T target;

  /**
   * Each lookup throws if the id is missing from source or the view has another type, so binding
   * fails at once on a mismatched layout.
   */
  public PlaceHeaderView_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.galleryView = finder.findRequiredViewAsType(source, R.id.gallery, "field 'galleryView'", GalleryPlus.class);
    target.header = finder.findRequiredViewAsType(source, R.id.wrapper, "field 'header'", RelativeLayout.class);
    target.buttonView = finder.findRequiredViewAsType(source, R.id.button, "field 'buttonView'", ImageButton.class);
    target.titleView = finder.findRequiredViewAsType(source, R.id.title, "field 'titleView'", TextView.class);
    target.bottomBarView = finder.findRequiredViewAsType(source, R.id.bottom_bar, "field 'bottomBarView'", ViewGroup.class);
    target.leftTextView = finder.findRequiredViewAsType(source, R.id.left_text, "field 'leftTextView'", TextView.class);
  }

  /**
   * A second unbind finds target already null and throws IllegalStateException.
   */
  @Override public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.galleryView = null;
    target.header = null;
    target.buttonView = null;
    target.titleView = null;
    target.bottomBarView = null;
    target.leftTextView = null;

    this.target = null;
  }
}
