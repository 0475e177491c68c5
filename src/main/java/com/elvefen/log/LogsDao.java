/*
 * Declares the log table operations: insert, a live query of UI logs, and deletes.
 */
package com.elvefen.log;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface LogsDao {
    void addLog(LogsData log);

    LiveData<List<LogsData>> getAllUiLogsAfterId(final int id);

    void deleteAllUiLogs();

    void deleteAll();
}
