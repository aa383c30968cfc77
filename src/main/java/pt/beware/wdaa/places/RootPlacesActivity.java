/*
 * A places screen used as a root: its left navbar button shows the hamburger icon instead of back,
 * and tapping it opens the side menu over the drawer body.
 */
package pt.beware.wdaa.places;

import android.view.View;

import pt.beware.wdaa.R;
import pt.beware.wdaa.common.ImageCache;
import pt.beware.wdaa.menuHam.MenuHam;

public class RootPlacesActivity extends PlacesActivity {

    @Override protected void setupLeftNavbarButton() {
        navBar.setMenuButtonDrawable(imageCache.getIcon(ImageCache.Icon.MENU_HAM));
        navBar.noBackButton();
        final MenuHam menu = (MenuHam) findViewById(R.id.menuham);
        navBar.setMenuButtonClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The body view is looked up again on each tap instead of being stored.
                View body = findViewById(R.id.body_drawer);
                menu.openLayout(body);
            }
        });
    }

}
