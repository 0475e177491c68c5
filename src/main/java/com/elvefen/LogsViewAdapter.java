/*
 * Feeds a RecyclerView with one fixed version row followed by the UI log entries. appendLogs takes
 * the full log list each time it is delivered and keeps only entries newer than mLastId, clearAll
 * empties the rows, and both tell RecyclerView the exact range that changed, shifted by one for
 * the version row. onBindViewHolder maps position 0 to the version and any other position p to
 * entry p - 1 of mLogs.
 */
package com.elvefen;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.elvefen.log.LogsData;
import com.elvefen.log.LogsType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the log page. Row 0 always shows the app version; the UI log entries follow in the
 * order they were stored.
 */
public class LogsViewAdapter extends RecyclerView.Adapter<LogsViewAdapter.LogViewHolder> {

    private final LayoutInflater mInflater;
    private final String mVersion;
    /**
     * Entries in display order; list index i is adapter position i + 1.
     */
    private final List<LogsData> mLogs = new ArrayList<>();
    /**
     * Time of day only, in 24-hour form; the date part is not shown.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
    /**
     * Highest id shown so far. The observed query returns every UI log each time the table
     * changes, so only entries above this id are new. Ids are AUTOINCREMENT and never reused, so
     * it is kept across clearAll.
     */
    private int mLastId = 0;

    static class LogViewHolder extends RecyclerView.ViewHolder {
        private final ImageView mIcon;
        private final TextView mDescription;

        LogViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.row_check_image);
            mDescription = itemView.findViewById(R.id.row_description);
        }
    }

    public LogsViewAdapter(Context context, String version) {
        mInflater = LayoutInflater.from(context);
        mVersion = version;
    }

    /**
     * Adds the entries not shown yet (id above the last one shown).
     */
    public void appendLogs(List<LogsData> logs) {
        // Position of the first new row: with 3 entries shown, rows 1 to 3 hold them and the first
        // new one lands at 4.
        int start = mLogs.size() + 1;
        int added = 0;
        for (LogsData log : logs) {
            // Entries must arrive in ascending id order: each accepted id raises mLastId, so a
            // later entry with a lower id is skipped. Example: mLastId 7 and ids 5 to 9 add 8 and
            // 9, giving notifyItemRangeInserted(4, 2) with three rows already shown.
            if (log.getId() > mLastId) {
                mLogs.add(log);
                mLastId = log.getId();
                added++;
            }
        }
        if (added > 0) {
            notifyItemRangeInserted(start, added);
        }
    }

    /**
     * Removes every log row; the version row stays.
     */
    public void clearAll() {
        int count = mLogs.size();
        mLogs.clear();
        if (count > 0) {
            // Rows 1 to count are removed; row 0, the version, is outside the range.
            notifyItemRangeRemoved(1, count);
        }
    }

    @Override
    public int getItemCount() {
        // Never below 1, even with no logs, because of the version row.
        return mLogs.size() + 1;
    }

    @NonNull
    @Override
    public LogViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LogViewHolder(mInflater.inflate(R.layout.logs_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
        if (position == 0) {
            holder.mIcon.setImageResource(R.drawable.ic_info_log);
            holder.mDescription.setText(mVersion);
            return;
        }

        LogsData log = mLogs.get(position - 1);
        holder.mIcon.setImageResource(getIconResource(log.getLevel()));
        // A null date gives the bare description; otherwise a time such as 14:05:09 and two spaces
        // come first.
        String time = log.getDate() == null ? "" : mTimeFormat.format(log.getDate()) + "  ";
        holder.mDescription.setText(time + log.getDesc());
    }

    private static int getIconResource(int level) {
        switch (level) {
            case LogsType.LOG_ERROR:
                return R.drawable.ic_error_log;
            case LogsType.LOG_WARNING:
                return R.drawable.ic_warning_log;
            case LogsType.LOG_COMMENT:
                return R.drawable.ic_comment_log;
            default:
                // LOG_INFO, LOG_INFO_URGENT, LOG_DEBUG
                return R.drawable.ic_info_log;
        }
    }
}
