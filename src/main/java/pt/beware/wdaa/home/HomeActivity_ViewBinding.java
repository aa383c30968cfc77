/*
 * Looks up fourteen views in a source through a Finder, stores them in a HomeActivity's fields,
 * and clears those same fields on unbind. The constructor does every lookup at once with the
 * finder's required-view calls. Unbind must come after construction and only once, because it
 * drops its target reference and throws on a repeat call.
 */
package pt.beware.wdaa.home;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.github.ksoichiro.android.observablescrollview.ObservableGridView;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.customViews.ChangeLocationView;
import pt.beware.wdaa.customViews.tabs.HorizontalTabView;
import pt.beware.wdaa.menuHam.MenuHam;

public class HomeActivity_ViewBinding<T extends HomeActivity> implements Unbinder {
  /**
   * Set only from construction until unbind; null afterwards marks the bindings as cleared.
   */
  protected T target;

  public HomeActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // The quoted string names the target field so a failed lookup can report which binding it was.
    target.logoView = finder.findRequiredViewAsType(source, R.id.imageViewTop, "field 'logoView'", ImageView.class);
    target.menu = finder.findRequiredViewAsType(source, R.id.menuham, "field 'menu'", MenuHam.class);
    target.gridView = finder.findRequiredViewAsType(source, R.id.gridExperiences, "field 'gridView'", ObservableGridView.class);
    // tabRow and loadingContainer use the untyped lookup, so they are kept as plain views with no
    // type check.
    target.tabRow = finder.findRequiredView(source, R.id.tabRow, "field 'tabRow'");
    target.mainContainer = finder.findRequiredViewAsType(source, R.id.body_drawer, "field 'mainContainer'", ViewGroup.class);
    target.tabs = finder.findRequiredViewAsType(source, R.id.tabs, "field 'tabs'", HorizontalTabView.class);
    target.navbar = finder.findRequiredViewAsType(source, R.id.navbar, "field 'navbar'", NavBar.class);
    target.loadingContainer = finder.findRequiredView(source, R.id.loadingContainer, "field 'loadingContainer'");
    target.loadingMessage = finder.findRequiredViewAsType(source, R.id.message, "field 'loadingMessage'", TextView.class);
    target.changeLocationView = finder.findRequiredViewAsType(source, R.id.changeLocationBtn, "field 'changeLocationView'", ChangeLocationView.class);
    target.locationLabel = finder.findRequiredViewAsType(source, R.id.location_label, "field 'locationLabel'", TextView.class);
    target.locationName = finder.findRequiredViewAsType(source, R.id.location_name, "field 'locationName'", TextView.class);
    target.cityLabel = finder.findRequiredViewAsType(source, R.id.city_label, "field 'cityLabel'", TextView.class);
    target.cityName = finder.findRequiredViewAsType(source, R.id.city_name, "field 'cityName'", TextView.class);
  }

  @Override
  public void unbind() {
    // Reads the field into a local so the null check and every reset below use the same reference.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Each field set in the constructor is reset here, so the activity keeps no reference to a
    // bound view after unbinding.
    target.logoView = null;
    target.menu = null;
    target.gridView = null;
    target.tabRow = null;
    target.mainContainer = null;
    target.tabs = null;
    target.navbar = null;
    target.loadingContainer = null;
    target.loadingMessage = null;
    target.changeLocationView = null;
    target.locationLabel = null;
    target.locationName = null;
    target.cityLabel = null;
    target.cityName = null;

    // Clearing the target makes a second unbind throw rather than clear the fields again.
    this.target = null;
  }
}
