/*
 * Contract for a screen that is told its vertical scroll offset and reports its header height.
 */
package pt.beware.wdaa.screens;

public interface ActivityWithHeader {
    public void onScrollChanged(int scrollY);
    public int headerHeight();
}
