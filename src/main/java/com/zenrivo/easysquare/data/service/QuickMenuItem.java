package com.zenrivo.easysquare.data.service;

/**
 * An entry of the quick-action button: icon, title and the menu item id it triggers.
 */
public class QuickMenuItem {
    private String quickMenuItemIcon;
    private String quickMenuItemTitle;
    private int itemID;

    public String getQuickMenuItemIcon() {
        return quickMenuItemIcon;
    }

    public void setQuickMenuItemIcon(String quickMenuItemIcon) {
        this.quickMenuItemIcon = quickMenuItemIcon;
    }

    public String getQuickMenuItemTitle() {
        return quickMenuItemTitle;
    }

    public void setQuickMenuItemTitle(String quickMenuItemTitle) {
        this.quickMenuItemTitle = quickMenuItemTitle;
    }

    public int getItemID() {
        return itemID;
    }

    public void setItemID(int itemID) {
        this.itemID = itemID;
    }
}
