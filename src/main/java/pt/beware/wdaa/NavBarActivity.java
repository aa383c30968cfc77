/*
 * Lets shared code reach the navigation bar of any activity that implements it.
 */
package pt.beware.wdaa;

public interface NavBarActivity {
    NavBar getNavBar();
}
