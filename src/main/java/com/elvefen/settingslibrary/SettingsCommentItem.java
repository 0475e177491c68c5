/*
 * A settings row that shows only a block of text, drawn through a comment view holder.
 */
package com.elvefen.settingslibrary;

public class SettingsCommentItem extends SettingsItem
{
    private String mText = "";

    public SettingsCommentItem()
    {
        setViewType(SettingsItemType.TYPE_COMMENT);
    }

    public SettingsCommentItem(String text)
    {
        setViewType(SettingsItemType.TYPE_COMMENT);
        mText = text;
    }

    public String getText()
    {
        return mText;
    }

    /**
     * updateView redraws the text only once the item is attached to an adapter.
     */
    public void setText(String text)
    {
        mText = text;
        updateView();
    }

    @Override
    public void updateViewHolder(SettingsItemViewHolder holder)
    {
        // The adapter creates this holder type for TYPE_COMMENT, the view type set in both
        // constructors.
        SettingsCommentItemViewHolder commentHolder = ((SettingsCommentItemViewHolder)holder);
        commentHolder.setText(mText);
    }
}
