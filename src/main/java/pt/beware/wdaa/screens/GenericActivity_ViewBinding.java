/*
 * Assigns GenericActivity's navBar, tabBar and pager from the view source when constructed, and
 * sets them back to null on unbind.
 */
package pt.beware.wdaa.screens;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.customViews.tabs.SlidingTabLayout;

// Generated code from Butter Knife. Do not modify!
public class GenericActivity_ViewBinding<T extends GenericActivity> implements Unbinder {
  protected T target;

  @UiThread
  public GenericActivity_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    // Each lookup is by id and is required; the quoted field name describes a missing or wrongly
    // typed view.
    target.navBar = finder.findRequiredViewAsType(source, R.id.navbar, "field 'navBar'", NavBar.class);
    target.tabBar = finder.findRequiredViewAsType(source, R.id.tabRow, "field 'tabBar'", SlidingTabLayout.class);
    target.pager = finder.findRequiredViewAsType(source, R.id.pager, "field 'pager'", ViewPager.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws, because the first one sets target to null at its end.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.navBar = null;
    target.tabBar = null;
    target.pager = null;

    this.target = null;
  }
}
