/*
 * A header row that shows a group's title.
 */
package com.elvefen.settingslibrary;

public class SettingsGroupHeaderItem extends SettingsItem
{
    private String mTitle = "";

    public SettingsGroupHeaderItem()
    {
        setViewType(SettingsItemType.TYPE_GROUP_HEADER);
    }

    public SettingsGroupHeaderItem(String title)
    {
        setViewType(SettingsItemType.TYPE_GROUP_HEADER);
        mTitle = title;
    }

    /**
     * Unlike other setters this calls no updateView, so the new title appears only when the row is
     * bound again.
     */
    public void setTitle(String title)
    {
        mTitle = title;
    }

    @Override
    public void updateViewHolder(SettingsItemViewHolder holder)
    {
        SettingsGroupHeaderItemViewHolder titleHolder = ((SettingsGroupHeaderItemViewHolder)holder);
        titleHolder.setTitle(mTitle);
    }
}
