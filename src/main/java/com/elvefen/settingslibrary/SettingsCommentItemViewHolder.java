/*
 * Holds the single text view of a comment row and sets its text.
 */
package com.elvefen.settingslibrary;

import android.view.View;
import android.widget.TextView;

public class SettingsCommentItemViewHolder extends SettingsItemViewHolder
{
    /**
     * Field initializers run after super(layout) has set mLayout, so the lookup finds the inflated
     * row.
     */
    private TextView mText = mLayout.findViewById(R.id.setting_item_title);

    public SettingsCommentItemViewHolder(View layout) {
        super(layout);
    }

    public void setText(String text)
    {
        mText.setText(text);
    }
}
