package com.elvefen.log;

import androidx.lifecycle.r_2;

/**
 * Data access for logs_table.
 */
public interface LogsDao {
    void addLog(LogsData log);

    /**
     * Inclusive: the row with this id is returned too.
     */
    r_2 getAllUiLogsAfterId(final int id);

    void deleteAllUiLogs();

    void deleteAll();
}
