/*
 * Lets a pager adapter give an icon resource for each page position.
 */
package pt.beware.wdaa.util;

public interface PagerAdapterWithIcon {
    int getPageIcon(int position);
}
