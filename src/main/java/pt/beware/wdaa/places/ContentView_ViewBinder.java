/*
 * Gives ButterKnife a binding object that fills a ContentView's fields from the given source.
 */
package pt.beware.wdaa.places;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ContentView_ViewBinder implements ViewBinder<ContentView> {
  @Override
  public Unbinder bind(Finder finder, ContentView target, Object source) {
    return new ContentView_ViewBinding<>(target, finder, source);
  }
}
