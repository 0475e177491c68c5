/*
 * Keeps the title, summary and click listener for one text row and pushes them, with the inherited
 * enabled flag, into a SettingsTextItemViewHolder in updateViewHolder. Each setter stores its
 * value and then calls the inherited updateView. Clicks reach one SettingsClickHandler per item,
 * which forwards them to whatever listener is set at click time.
 */
package com.elvefen.settingslibrary;

import android.view.View;

/**
 * Settings row with a title and summary, shown with view type TYPE_TEXT and bound through
 * SettingsTextItemViewHolder.
 */
public class SettingsTextItem extends SettingsItem {

    /**
     * The defaults are empty strings, not null. The holder hides the summary only for null, so a
     * row built without a summary still shows an empty summary view.
     */
    private String mTitle = "";
    private String mSummary = "";
    private SettingsClickHandler mHandler;
    private OnSettingsClickListener mClickListener = null;

    /**
     * Unlike the other constructors, this one sets neither id nor enabled, so both keep the
     * superclass defaults.
     */
    public SettingsTextItem() {
        setViewType(SettingsItemType.TYPE_TEXT);
        mHandler = new SettingsClickHandler(this);
    }

    public SettingsTextItem(String title, String summary) {
        this(title, summary, "", true);
    }

    public SettingsTextItem(String title, String summary, boolean enabled) {
        this(title, summary, "", enabled);
    }

    public SettingsTextItem(String title, String summary, String id) {
        this(title, summary, id, true);
    }

    /**
     * Every other argument-taking constructor delegates here, with an empty id and enabled true
     * where those arguments are omitted.
     */
    public SettingsTextItem(String title, String summary, String id, boolean enabled) {
        setViewType(SettingsItemType.TYPE_TEXT);
        mHandler = new SettingsClickHandler(this);
        mTitle = title;
        mSummary = summary;
        setId(id);
        setEnabled(enabled);
    }

    public String getTitle() {
        return mTitle;
    }

    public void setOnSettingsClickListener(final OnSettingsClickListener listener) {
        mClickListener = listener;
        updateView();
    }

    public void setSummary(final String summary) {
        mSummary = summary;
        updateView();
    }

    public void setTitle(final String title) {
        mTitle = title;
        updateView();
    }

    @Override
    public void updateViewHolder(final SettingsItemViewHolder holder) {
        // Assumes the holder was created for view type TYPE_TEXT. Any other holder type throws
        // ClassCastException.
        final SettingsTextItemViewHolder textHolder = (SettingsTextItemViewHolder) holder;
        textHolder.setTitle(mTitle);
        textHolder.setSummary(mSummary);
        // The same handler instance is attached on every bind, so rebinding never duplicates click
        // handling.
        textHolder.setOnClickListener(mHandler);
        textHolder.setEnabled(mEnabled);
    }

    private class SettingsClickHandler implements View.OnClickListener {

        /**
         * Always the outer item, since the only construction passes this; it is handed to the
         * listener as the clicked row.
         */
        private SettingsTextItem data;

        public SettingsClickHandler(final SettingsTextItem data) {
            this.data = data;
        }

        @Override
        public void onClick(final View view) {
            // The listener is read at click time, so replacing it needs no rebind to take effect.
            // With no listener set, the click does nothing.
            if (mClickListener != null) {
                mClickListener.OnSettingsClick(view, data);
            }
        }

    }

}
