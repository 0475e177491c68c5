/*
 * Base holder that keeps the inflated row in mLayout, so subclass field initializers can look up
 * child views.
 */
package com.elvefen.settingslibrary;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SettingsItemViewHolder extends RecyclerView.ViewHolder
{
    protected View mLayout;

    public SettingsItemViewHolder(View layout)
    {
        super(layout);

        mLayout = layout;
    }
}
