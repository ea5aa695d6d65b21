package com.norlavex.admin.system.tool;

import com.flyco.tablayout.listener.CustomTabEntity;

/**
 * One tab of a flyco CommonTabLayout: its title and the icons shown when selected and unselected.
 */
public class IconTabEntity implements CustomTabEntity {

    private String title;
    private int selectedIcon;
    private int unselectedIcon;

    /**
     * The icons are drawable resource ids, handed to the tab layout as given.
     */
    public IconTabEntity(String title, int selectedIcon, int unselectedIcon) {
        this.title = title;
        this.selectedIcon = selectedIcon;
        this.unselectedIcon = unselectedIcon;
    }

    @Override
    public String getTabTitle() {
        return title;
    }

    @Override
    public int getTabSelectedIcon() {
        return selectedIcon;
    }

    @Override
    public int getTabUnselectedIcon() {
        return unselectedIcon;
    }
}
