/*
 * Holds the title, summary and switch views of a switch row. A click anywhere on the switch area
 * toggles the switch, which goes through the same checked-change listener as a direct tap. The
 * holder remembers its current listener so setState can change the checked state without firing
 * it.
 */
package com.elvefen.settingslibrary;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

public class SettingsSwitchItemViewHolder extends SettingsItemViewHolder
{
    private CompoundButton.OnCheckedChangeListener mListener = null;
    private TextView         mTitle = mLayout.findViewById(R.id.setting_item_title);
    private TextView         mSummary = mLayout.findViewById(R.id.setting_item_sum);
    private SwitchCompat     mSwitch = mLayout.findViewById(R.id.setting_item_switch);

    public SettingsSwitchItemViewHolder(View layout)
    {
        super(layout);

        // Toggle the switch when clicking on the layout
        View switchLayout = layout.findViewById(R.id.setting_switch_layout);
        switchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle fires the OnCheckedChangeListener just as a tap on the switch does.
                mSwitch.toggle();
            }
        });
    }

    public void setEnabled(boolean enabled)
    {
        mLayout.setEnabled(enabled);
        mLayout.setClickable(enabled);
        mTitle.setEnabled(enabled);
        mSummary.setEnabled(enabled);
        mSwitch.setEnabled(enabled);
    }

    public void setOnCheckChangedListener(CompoundButton.OnCheckedChangeListener listener) {
        mListener = listener;
        mSwitch.setOnCheckedChangeListener(listener);
    }

    public void setState(boolean state)
    {
        // The listener is detached while checking and then restored, so programmatic updates do
        // not look like user toggles.
        mSwitch.setOnCheckedChangeListener(null);
        mSwitch.setChecked(state);
        mSwitch.setOnCheckedChangeListener(mListener);
    }

    public void setSummary(String summary)
    {
        // Only null hides the summary; an empty string keeps an empty line visible.
        if(summary == null)
            mSummary.setVisibility(View.GONE);
        else
            mSummary.setVisibility(View.VISIBLE);

        mSummary.setText(summary);
    }

    public void setTitle(String title)
    {
        mTitle.setText(title);
    }
}
