/*
 * An ordered list of settings rows, usually led by a header row that carries the group title. A
 * group can be hidden, and it is also hidden when its parent screen is hidden, which in turn hides
 * all of its items. findSettingsItemById searches the rows and recurses into any nested screen
 * among them.
 */
package com.elvefen.settingslibrary;

import java.util.ArrayList;

public class SettingsGroup
{
    private ArrayList<SettingsItem>      mItems = new ArrayList<>();
    private SettingsScreenHeaderItem     mParentScreen = null;
    private boolean                      mVisible = true;

    public SettingsGroup() {}

    /**
     * The header goes in first, which is the position setTitle expects.
     */
    public SettingsGroup(String title)
    {
        SettingsGroupHeaderItem header = new SettingsGroupHeaderItem(title);
        header.setParentGroup(this);
        mItems.add(header);
    }

    public void addItem(SettingsItem item)
    {
        mItems.add(item);
        item.setParentGroup(this);
    }

    /**
     * Depth first: each row's own id is checked before searching inside it, and the first match
     * wins; null if nothing matches.
     */
    public SettingsItem findSettingsItemById(String id)
    {
        // Find the appropriate settings item
        for(int i = 0; i < mItems.size(); i++)
        {
            SettingsItem item = mItems.get(i);
            if(item.getId().equals(id))
                return item;

            // Did we find a settings screen?
            // Then search again in there
            if(item instanceof SettingsScreenHeaderItem) {
                SettingsItem foundItem = ((SettingsScreenHeaderItem)item).findSettingsItemById(id);
                if(foundItem != null)
                    return foundItem;
            }
        }

        return null;
    }

    /**
     * Returns the internal list itself, not a copy, so the adapter reads the group's live rows.
     */
    public ArrayList<SettingsItem> flatten()
    {
        return mItems;
    }

    public boolean isVisible()
    {
        if(!mVisible)
            return false;

        if(mParentScreen != null && !mParentScreen.isVisible())
            return false;

        return true;
    }

    public void setGroupParentScreen(SettingsScreenHeaderItem parent)
    {
        mParentScreen = parent;
    }

    /**
     * Does nothing when the first row is not a header, and no refresh is triggered, so a shown
     * title changes only on the next bind.
     */
    public void setTitle(String title) {
        if(mItems.size() > 0 && mItems.get(0) instanceof SettingsGroupHeaderItem)
            ((SettingsGroupHeaderItem)mItems.get(0)).setTitle(title);
    }

    /**
     * No adapter refresh happens here; the new value takes effect on the next updateVisibleItems.
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
