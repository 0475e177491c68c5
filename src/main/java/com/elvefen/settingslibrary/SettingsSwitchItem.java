/*
 * A row with a title, a summary and an on/off switch. The item keeps the state and pushes title,
 * summary, state, handler and enabled flag into a holder when bound. When the user toggles, the
 * handler stores the new state, which rebuilds the list so rows depending on this switch appear or
 * vanish, and then calls the optional click listener.
 */
package com.elvefen.settingslibrary;

import android.widget.CompoundButton;

public class SettingsSwitchItem extends SettingsItem
{
    private String     mTitle = "";
    private String     mSummary = "";
    private boolean    mState = false;

    private OnSettingsClickListener mClickListener = null;
    /**
     * One handler per item; whichever holder binds this item gets it, so a recycled holder reports
     * to the item it currently shows.
     */
    private SettingsClickHandler mHandler = new SettingsClickHandler(this);

    public SettingsSwitchItem() {
        setViewType(SettingsItemType.TYPE_SWITCH);
    }

    /**
     * An empty summary, not null, keeps the summary view visible, since the holder hides it only
     * for null.
     */
    public SettingsSwitchItem(String title, boolean state, String id) {
        this(title, "", state, id, true);
    }

    public SettingsSwitchItem(String title, String summary, boolean state, String id) {
        this(title, summary, state, id,true);
    }

    public SettingsSwitchItem(String title, String summary, boolean state, String id, boolean enabled)
    {
        setViewType(SettingsItemType.TYPE_SWITCH);
        mTitle = title;
        mSummary = summary;
        mState = state;
        setId(id);
        setEnabled(enabled);
    }

    public boolean getState() {
        return mState;
    }

    public void setOnSettingsClickListener(OnSettingsClickListener listener)
    {
        mClickListener = listener;
        updateView();
    }

    /**
     * The rebuild in updateView re-evaluates every row that depends on this switch.
     */
    public void setState(boolean state)
    {
        mState = state;
        updateView();
    }

    public void setSummary(String summary)
    {
        mSummary = summary;
        updateView();
    }

    public void setTitle(String title)
    {
        mTitle = title;
        updateView();
    }

    @Override
    public void updateViewHolder(SettingsItemViewHolder holder)
    {
        SettingsSwitchItemViewHolder switchHolder = ((SettingsSwitchItemViewHolder)holder);
        switchHolder.setTitle(mTitle);
        switchHolder.setSummary(mSummary);
        // The holder mutes its listener while setting the checked state, so binding a recycled
        // holder never fires the handler of the item it showed before.
        switchHolder.setState(mState);
        switchHolder.setOnCheckChangedListener(mHandler);
        switchHolder.setEnabled(this.mEnabled);
    }

    private class SettingsClickHandler implements CompoundButton.OnCheckedChangeListener
    {
        private SettingsSwitchItem data = null;

        public SettingsClickHandler(SettingsSwitchItem data)
        {
            this.data = data;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean state)
        {
            // Calls the outer item's setState, so the stored state and dependent rows update
            // before the listener runs.
            setState(state);

            if(mClickListener != null)
                mClickListener.OnSettingsClick(compoundButton, data);
        }
    }
}
