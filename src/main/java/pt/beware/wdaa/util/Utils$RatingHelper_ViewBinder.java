/*
 * Gives ButterKnife a binder for RatingHelper: each bind call builds a new binding that looks up
 * the helper's rating views in the given source.
 */
package pt.beware.wdaa.util;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class Utils$RatingHelper_ViewBinder implements ViewBinder<Utils.RatingHelper> {
    @Override
    public Unbinder bind(Finder finder, Utils.RatingHelper target, Object source) {
        return new Utils$RatingHelper_ViewBinding<Utils.RatingHelper>(target, finder, source);
    }
}
