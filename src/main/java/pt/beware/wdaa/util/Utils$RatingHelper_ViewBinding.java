/*
 * Fills a RatingHelper's ratingViews with the TextViews rating1, rating2 and rating3, in that
 * order, and each must exist in the source as a TextView. unbind empties the field and drops the
 * target.
 */
package pt.beware.wdaa.util;

import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import pt.beware.wdaa.R;

public class Utils$RatingHelper_ViewBinding<T extends Utils.RatingHelper> implements Unbinder {
  protected T target;

  public Utils$RatingHelper_ViewBinding(T target, Finder finder, Object source) {
    this.target = target;

    target.ratingViews = butterknife.internal.Utils.listOf(
        finder.findRequiredViewAsType(source, R.id.rating1, "field 'ratingViews'", TextView.class), 
        finder.findRequiredViewAsType(source, R.id.rating2, "field 'ratingViews'", TextView.class), 
        finder.findRequiredViewAsType(source, R.id.rating3, "field 'ratingViews'", TextView.class));
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind throws because the first one cleared the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ratingViews = null;

    this.target = null;
  }
}
