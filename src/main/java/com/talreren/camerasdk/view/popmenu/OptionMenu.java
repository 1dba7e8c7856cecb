package com.talreren.camerasdk.view.popmenu;

import android.graphics.drawable.Drawable;

/**
 * One item of a PopupMenuView: its title and icon, taken from the menu resource. A new title is
 * shown the next time the menu is shown.
 */
public class OptionMenu {
    private String title;
    private final Drawable icon;

    public OptionMenu(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Only stored here. MenuClickHost reads it when show next builds the items.
        this.title = title;
    }

    public Drawable getIcon() {
        return icon;
    }
}
