/*
 * Gives ButterKnife a binder that creates an OnBoarding2Activity_ViewBinding for the given
 * activity and view source.
 */
package pt.beware.wdaa.onBoarding;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class OnBoarding2Activity_ViewBinder implements ViewBinder<OnBoarding2Activity> {
  @Override
  public Unbinder bind(Finder finder, OnBoarding2Activity target, Object source) {
    return new OnBoarding2Activity_ViewBinding<>(target, finder, source);
  }
}
