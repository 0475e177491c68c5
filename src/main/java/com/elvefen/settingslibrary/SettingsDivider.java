package com.elvefen.settingslibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Adds space below every row except group headers and draws a strip there. The last row of a group
 * gets the group divider's height, and other rows get the list divider's height.
 */
public class SettingsDivider extends RecyclerView.ItemDecoration
{
    private Drawable mItemDivider = null;
    private Drawable mGroupDivider = null;

    public SettingsDivider(Context context)
    {
        // listDivider is read from the context's theme, and the TypedArray must be recycled after
        // reading.
        int[] attrs = new int[] {android.R.attr.listDivider};
        TypedArray ta = context.obtainStyledAttributes(attrs);
        mItemDivider = ta.getDrawable(0);
        ta.recycle();

        mGroupDivider = ContextCompat.getDrawable(context, R.drawable.settings_item_group_divider);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        int position = parent.getChildAdapterPosition(view);
        SettingsAdapter adapter = (SettingsAdapter)parent.getAdapter();

        // Headers get no bottom offset, so a header sits directly on its group's first item.
        // NO_POSITION means the child has no adapter position (removed or animated): no offset either.
        if(position == RecyclerView.NO_POSITION || adapter.getItemViewType(position) == SettingsItemType.TYPE_GROUP_HEADER)
            return;

        if(adapter.isLastInGroup(position))
        {
            outRect.bottom = mGroupDivider.getIntrinsicHeight();
        }
        else
        {
            outRect.bottom = mItemDivider.getIntrinsicHeight();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        // Strips span the list's width inside its horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            SettingsAdapter adapter = (SettingsAdapter)parent.getAdapter();

            // NO_POSITION means the child has no adapter position
            if(position == RecyclerView.NO_POSITION || position == adapter.getItemCount() - 1)
                continue;

            if(adapter.getItemViewType(position) == SettingsItemType.TYPE_GROUP_HEADER)
                continue;

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // Starts below the child's bottom margin, in the gap reserved by getItemOffsets.
            int top = child.getBottom() + params.bottomMargin;
            // For example, with a 2 px list divider and an 8 px group divider, the last row of a
            // group gets an 8 px strip of the group divider and other rows 2 px of the list one.
            Drawable divider = (adapter.isLastInGroup(position)) ? mGroupDivider : mItemDivider;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
