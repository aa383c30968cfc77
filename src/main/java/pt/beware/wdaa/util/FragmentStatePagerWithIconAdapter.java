/*
 * Base adapter for view pagers whose pages each supply an icon, built on the resizable fragment
 * pager adapter.
 */
package pt.beware.wdaa.util;

import android.support.v4.app.FragmentManager;

import pt.beware.wdaa.ResizableFragmentPagerAdapter;

public abstract class FragmentStatePagerWithIconAdapter extends ResizableFragmentPagerAdapter implements PagerAdapterWithIcon {
    public FragmentStatePagerWithIconAdapter(FragmentManager fm) {
        super(fm);
    }
}
