/*
 * Gives ButterKnife a binder for ExperienceView: each bind call creates a binding that fills the
 * view's fields and can later clear them.
 */
package pt.beware.wdaa.home;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class MainExpCustomAdapter$ExperienceView_ViewBinder implements ViewBinder<MainExpCustomAdapter.ExperienceView> {
  @Override
  public Unbinder bind(final Finder finder, final MainExpCustomAdapter.ExperienceView target, Object source) {
    return new MainExpCustomAdapter$ExperienceView_ViewBinding<>(target, finder, source);
  }
}
