/*
 * Shows a tree of settings groups as one flat RecyclerView list. The constructor copies the group
 * references, and updateVisibleItems flattens each group into its items, keeps only the visible
 * ones in mVisibleItems and flags the last visible row of each group for the divider decoration.
 * Each item gets a reference back to this adapter, so its setters can rebuild the list and call
 * notifyDataSetChanged. onCreateViewHolder maps view-type codes to layouts, and binding hands the
 * holder to the item at that position.
 */
package com.elvefen.settingslibrary;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class SettingsAdapter extends RecyclerView.Adapter
{
    /**
     * mGroups holds every group, hidden or not, while mVisibleItems is rebuilt from it and is what
     * positions index into.
     */
    private ArrayList<SettingsGroup> mGroups = new ArrayList<>();
    private ArrayList<SettingsItem>  mVisibleItems = new ArrayList<>();

    public SettingsAdapter(ArrayList<SettingsGroup> groups)
    {
        updateGroups(groups);
    }

    /**
     * Only the group references are copied into mGroups, so adding to the caller's list later is
     * not seen here, while changes inside a shared group are seen on the next rebuild.
     */
    private void updateGroups(ArrayList<SettingsGroup> groups)
    {
        mGroups.clear();
        mGroups.addAll(groups);
        updateVisibleItems();
    }

    @Override
    public int getItemCount()
    {
        return mVisibleItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        return mVisibleItems.get(position).getViewType();
    }

    public boolean isLastInGroup(int position)
    {
        return mVisibleItems.get(position).isLastInGroup();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Every holder made by onCreateViewHolder is a SettingsItemViewHolder, so this cast holds,
        // and the call goes to the typed overload below rather than back to this method.
        onBindViewHolder((SettingsItemViewHolder)holder, position);
    }

    /**
     * Call this after any change that can alter visibility, then notify the adapter, because
     * positions and getItemCount come only from mVisibleItems.
     */
    public void updateVisibleItems()
    {
        mVisibleItems.clear();
        for (int i = 0; i < mGroups.size(); i++)
        {
            ArrayList<SettingsItem> items = mGroups.get(i).flatten();
            for(int j = 0; j < items.size(); j++) {
                // Hidden items get the adapter and a cleared flag too, so a later setVisible(true)
                // on them can trigger a rebuild and a stale last-in-group flag from an earlier
                // pass cannot linger.
                items.get(j).setAdapter(this);
                items.get(j).setLastInGroup(false);
                if(items.get(j).isVisible())
                    mVisibleItems.add(items.get(j));
            }

            // The last visible item so far closes the current group
            if(mVisibleItems.size() > 0)
                mVisibleItems.get(mVisibleItems.size() - 1).setLastInGroup(true);
        }
    }

    public void onBindViewHolder(SettingsItemViewHolder holder, int position)
    {
        mVisibleItems.get(position).updateViewHolder(holder);
    }

    @Override
    public SettingsItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // viewType is the value from getItemViewType; any code other than the four known types
        // gets a null holder.
        switch (viewType)
        {
            case SettingsItemType.TYPE_GROUP_HEADER:
            {
                View view = inflater.inflate(R.layout.settings_group_header_item, parent, false);
                return new SettingsGroupHeaderItemViewHolder(view);
            }

            case SettingsItemType.TYPE_TEXT:
            {
                View view = inflater.inflate(R.layout.settings_text_item, parent, false);
                return new SettingsTextItemViewHolder(view);
            }

            case SettingsItemType.TYPE_SWITCH:
            {
                View view = inflater.inflate(R.layout.settings_switch_item, parent, false);
                return new SettingsSwitchItemViewHolder(view);
            }

            case SettingsItemType.TYPE_COMMENT:
            {
                View view = inflater.inflate(R.layout.settings_comment_item, parent, false);
                return new SettingsCommentItemViewHolder(view);
            }

            // Positions returned by getItemViewType never yield the default branch, since every
            // item sets one of the four known types.
            default: return null;
        }
    }
}
