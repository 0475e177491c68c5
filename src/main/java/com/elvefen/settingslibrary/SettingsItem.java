/*
 * Base of every settings row. It holds the id, view-type code, enabled and visible flags, an
 * optional switch the row depends on, the last-in-group flag written by the adapter, and the
 * adapter reference used to refresh the list. Subclasses set their view type in their constructors
 * and fill a matching holder in updateViewHolder.
 */
package com.elvefen.settingslibrary;

import android.view.View;

public abstract class SettingsItem
{
    public interface OnSettingsClickListener
    {
        void OnSettingsClick(View view, SettingsItem data);
    }

    private SettingsAdapter mAdapter;
    private SettingsGroup   mParentGroup;
    private int             mViewType;
    private boolean         mLastInGroup = false;
    private boolean         mVisible = true;
    protected boolean       mEnabled = true;
    protected String        mItemId = "";

    /**
     * Optional switch row that controls whether this row is shown.
     */
    protected SettingsSwitchItem mDependantItem;
    private boolean              mNegativeDepend = false;

    public String getId() {
        return mItemId;
    }

    public int getViewType() {
        return mViewType;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    protected boolean isLastInGroup() {
        return mLastInGroup;
    }

    /**
     * A row is shown only when its own flag, its group and its parent screen chain are all visible
     * and any dependency is met.
     */
    public boolean isVisible()
    {
        if(!mVisible)
            return false;

        // Don't display if the parent group isn't visible
        if(mParentGroup != null && !mParentGroup.isVisible())
            return false;

        // Check dependencies
        if(mDependantItem != null) {
            boolean switchState = mDependantItem.getState();
            // With mNegativeDepend false and the switch on, false ^ true is true, so the row
            // stays; with the switch off it is hidden. A true mNegativeDepend would invert this.
            if(!(mNegativeDepend ^ switchState))
                return false;
        }

        return true;
    }

    public void setAdapter(SettingsAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * No refresh happens here; the dependency is checked on the next rebuild, such as the one a
     * switch's setState triggers.
     */
    public void setDependantSwitch(SettingsSwitchItem dependant) {
        mDependantItem = dependant;
        mNegativeDepend = false;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public void setId(String id) {
        mItemId = id;
    }

    protected void setLastInGroup(boolean lastInGroup) {
        mLastInGroup = lastInGroup;
    }

    public void setParentGroup(SettingsGroup parent) {
        mParentGroup = parent;
    }

    protected void setViewType(int viewType) {
        mViewType = viewType;
    }

    /**
     * Before the item is attached to an adapter, the flag is only stored and read at the first
     * rebuild.
     */
    public void setVisible(boolean visible)
    {
        mVisible = visible;

        // Make sure to update the view
        if(mAdapter != null) {
            mAdapter.updateVisibleItems();
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The rebuild must come before the notify, because the adapter counts and binds from the
     * rebuilt list.
     */
    public void updateView()
    {
        // Make sure to update the view
        if(mAdapter != null) {
            mAdapter.updateVisibleItems();
            mAdapter.notifyDataSetChanged();
        }
    }

    public abstract void updateViewHolder(SettingsItemViewHolder holder);
}
