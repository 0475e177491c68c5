/*
 * Finds the title and summary TextViews inside the inherited row layout and applies an item's
 * text, click listener and enabled state to them.
 */
package com.elvefen.settingslibrary;

import android.view.View;
import android.widget.TextView;

public class SettingsTextItemViewHolder extends SettingsItemViewHolder {

    private TextView mTitle;
    private TextView mSummary;

    public SettingsTextItemViewHolder(View view) {
        super(view);
        mTitle = mLayout.findViewById(R.id.setting_item_title);
        mSummary = mLayout.findViewById(R.id.setting_item_sum);
    }

    public void setEnabled(boolean enabled) {
        mLayout.setEnabled(enabled);
        // Clickability follows enabled, so a disabled row ignores taps even though its click
        // listener stays attached.
        mLayout.setClickable(enabled);
        mTitle.setEnabled(enabled);
        mSummary.setEnabled(enabled);
    }

    public void setOnClickListener(final View.OnClickListener listener) {
        mLayout.setOnClickListener(listener);
    }

    public void setSummary(final String summary) {
        // A null summary collapses its view with GONE so it takes no space. An empty string keeps
        // the view VISIBLE with no text.
        if (summary == null) {
            mSummary.setVisibility(View.GONE);
        } else {
            mSummary.setVisibility(View.VISIBLE);
        }
        mSummary.setText(summary);
    }

    public void setTitle(final String title) {
        mTitle.setText(title);
    }

}
