/*
 * A text row that also owns the groups of a nested screen. addGroup links each group back to this
 * item, so hiding the screen row hides its groups. The fragment builds its adapter from getGroups,
 * and findSettingsItemById checks this item, then each group in order, recursing into deeper
 * screens.
 */
package com.elvefen.settingslibrary;

import java.util.ArrayList;

public class SettingsScreenHeaderItem extends SettingsTextItem
{
    private ArrayList<SettingsGroup> mGroups = new ArrayList<>();

    public SettingsScreenHeaderItem() {}

    public SettingsScreenHeaderItem(String title, String summary) {
        super(title, summary);
    }

    public SettingsScreenHeaderItem(String title, String summary, String id) {
        super(title, summary, id);
    }

    public SettingsScreenHeaderItem(String title, String summary, String id, boolean enabled) {
        super(title, summary, id, enabled);
    }

    public void addGroup(SettingsGroup group)
    {
        mGroups.add(group);
        group.setGroupParentScreen(this);
    }

    /**
     * Returns false and adds nothing when no group exists yet.
     */
    public boolean addToLastGroup(SettingsItem item)
    {
        if(mGroups.size() > 0)
        {
            mGroups.get(mGroups.size() - 1).addItem(item);
            return true;
        }

        return false;
    }

    public SettingsItem findSettingsItemById(String id)
    {
        // Check for ourselves
        if(this.getId().equals(id))
            return this;

        // Check the sub groups
        for(int i = 0; i < mGroups.size(); i++)
        {
            SettingsItem item = mGroups.get(i).findSettingsItemById(id);
            if(item != null)
                return item;
        }

        // Not found
        return null;
    }

    /**
     * The live list is returned, so groups added later appear after the adapter's next rebuild.
     */
    public ArrayList<SettingsGroup> getGroups()
    {
        return mGroups;
    }
}
