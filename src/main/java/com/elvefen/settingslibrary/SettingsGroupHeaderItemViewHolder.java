/*
 * Holds the title view of a group header row and sets its text.
 */
package com.elvefen.settingslibrary;

import android.view.View;
import android.widget.TextView;

public class SettingsGroupHeaderItemViewHolder extends SettingsItemViewHolder
{
    private TextView mTitle = mLayout.findViewById(R.id.setting_item_title);

    public SettingsGroupHeaderItemViewHolder(View layout) {
        super(layout);
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }
}
