/*
 * Looks up six views of a ContentDetailFragment through the given Finder and stores them in the
 * fragment's fields, then sets those fields back to null on unbind. The constructor does all the
 * binding at once. The same object is returned as the Unbinder, and it holds the target only until
 * unbind runs.
 */
package pt.beware.wdaa.content;

import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.customViews.GUObservableListView;

public class ContentDetailFragment_ViewBinding<T extends ContentDetailFragment> implements Unbinder {
  protected T target;

  public ContentDetailFragment_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is a required one; the quoted field description is passed so that a failed
    // lookup can name the field it was meant for.
    target.navbar = finder.findRequiredViewAsType(source, R.id.navbar, "field 'navbar'", NavBar.class);
    target.scrollView = finder.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollView'", GUObservableListView.class);
    target.placeHeaderView = finder.findRequiredViewAsType(source, R.id.header, "field 'placeHeaderView'", PlaceHeaderView.class);
    target.descriptionView = finder.findRequiredViewAsType(source, R.id.description, "field 'descriptionView'", TextView.class);
    target.mapView = finder.findRequiredViewAsType(source, R.id.mapview, "field 'mapView'", FrameLayout.class);
    target.bookBtn = finder.findRequiredViewAsType(source, R.id.book, "field 'bookBtn'", Button.class);
  }

  @Override public void unbind() {
    T target = this.target;
    // Because target is set to null at the end of the first call, a second unbind throws here
    // instead of quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.navbar = null;
    target.scrollView = null;
    target.placeHeaderView = null;
    target.descriptionView = null;
    target.mapView = null;
    target.bookBtn = null;

    this.target = null;
  }
}
