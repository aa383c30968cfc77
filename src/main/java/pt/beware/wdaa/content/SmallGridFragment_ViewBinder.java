/*
 * Provides ButterKnife with a binder for SmallGridFragment: bind returns a
 * SmallGridFragment_ViewBinding built from the target, the finder and the source.
 */
package pt.beware.wdaa.content;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

@SuppressWarnings("unchecked")
public final class SmallGridFragment_ViewBinder implements ViewBinder<SmallGridFragment> {
  @Override public Unbinder bind(Finder finder, SmallGridFragment target, Object source) {
    return new SmallGridFragment_ViewBinding<>(target, finder, source);
  }
}
