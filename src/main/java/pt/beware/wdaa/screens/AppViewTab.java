/*
 * Pager tab item that pairs an AppView with its name. The name is read once through getName at
 * construction, so later language changes leave it as it was.
 */
package pt.beware.wdaa.screens;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import pt.beware.wdaa.customViews.tabs.HorizontalTabView;

@Getter
@EqualsAndHashCode
public class AppViewTab implements HorizontalTabView.TabItem {
    private final String name;

    public AppViewTab(AppView appView) {
        this.name = appView.getName();
        this.appView = appView;
    }

    private final AppView appView;

}
