/*
 * Turns the agenda screen into a top-level screen: the left nav bar button becomes a menu button
 * with no back button.
 */
package pt.beware.wdaa.agenda.views;

import android.view.View;

import pt.beware.wdaa.NavBar;
import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.menuHam.MenuHam;

public class RootClariceAgendaActivity extends ClariceAgendaActivity {

    @Override
    protected void setupLeftNavbarButton(final NavBar navBar, final ImageCache imageCache) {
        navBar.setMenuButtonDrawable(imageCache.getIcon(ImageCache.Icon.MENU_HAM));
        navBar.noBackButton();
        final MenuHam menu = (MenuHam) findViewById(R.id.menuham);
        navBar.setMenuButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                View body = findViewById(R.id.body_drawer);
                // Looks up the drawer body at click time and opens the side menu over it.
                menu.openLayout(body);
            }
        });
    }
}
