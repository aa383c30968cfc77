/*
 * Supplies ButterKnife's binder for ContentDetailFragment: each bind call builds a new
 * ContentDetailFragment_ViewBinding, which finds the views and serves as the Unbinder.
 */
package pt.beware.wdaa.content;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class ContentDetailFragment_ViewBinder implements ViewBinder<ContentDetailFragment> {
  @Override public Unbinder bind(Finder finder, ContentDetailFragment target, Object source) {
    return new ContentDetailFragment_ViewBinding<>(target, finder, source);
  }
}
