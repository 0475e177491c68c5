/*
 * Implements the log store operations on a Room database. Each write runs through
 * DBUtil.performBlocking as a single statement inside a write transaction, blocking the caller
 * until it finishes. The insert goes through an adapter that maps LogsData fields onto statement
 * parameters. The read returns LiveData built by the database's invalidation tracker, which reruns
 * the query whenever logs_table changes and rebuilds LogsData objects column by column from the
 * cursor.
 */
package com.elvefen.log;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogsDao_Impl implements LogsDao {
    private final RoomDatabase __db;

    private final EntityInsertAdapter __insertAdapterOfLogsData;

    public LogsDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfLogsData = new EntityInsertAdapter() {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0, the value every new LogsData has, into NULL, so
                // SQLite assigns the next autoincrement id. A nonzero id such as 7 is kept, and OR
                // REPLACE overwrites any row that already has id 7.
                return "INSERT OR REPLACE INTO `logs_table` (`id`,`ui`,`date`,`level`,`desc`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(SQLiteStatement statement, Object value) {
                bind(statement, (LogsData) value);
            }

            protected void bind(SQLiteStatement statement,
                                      LogsData value) {
                // Parameter positions follow the column list in the query: 1 id, 2 ui, 3 date, 4
                // level, 5 desc.
                statement.bindLong(1, value.getId());
                final int _tmp;
                // SQLite has no boolean type, so ui is stored as 1 or 0; the delete and select
                // queries test ui = 1.
                _tmp = value.getUi() ? 1 : 0;
                statement.bindLong(2, _tmp);
                final Long _tmp_1;
                // DateConverter turns the Date into a Long timestamp, and a null result is bound
                // as SQL NULL.
                _tmp_1 = DateConverter.toTimestamp(value.getDate());
                if (_tmp_1 == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindLong(3, _tmp_1);
                }
                statement.bindLong(4, value.getLevel());
                if (value.getDesc() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindText(5, value.getDesc());
                }
            }
        };
    }

    @Override
    public void addLog(final LogsData log) {
        // The arguments request a writable connection inside a transaction; the call blocks until
        // the insert commits, which is why LogsRepository calls it from a background task.
        DBUtil.performBlocking(__db, false, true, connection -> {
            __insertAdapterOfLogsData.insert(connection, log);
            return null;
        });
    }

    @Override
    public void deleteAll() {
        DBUtil.performBlocking(__db, false, true, connection -> {
            final SQLiteStatement _stmt = connection.prepare(
                    "DELETE FROM logs_table");
            // The finally block closes the prepared statement even when step throws.
            try {
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void deleteAllUiLogs() {
        DBUtil.performBlocking(__db, false, true, connection -> {
            // Only rows with ui = 1 are removed; other logs stay in the table.
            final SQLiteStatement _stmt = connection.prepare(
                    "DELETE FROM logs_table WHERE (ui = 1)");
            try {
                _stmt.step();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public LiveData<List<LogsData>> getAllUiLogsAfterId(final int id) {
        // The comparison is >=, so the row whose id equals the argument is included: with id 5, UI
        // rows 5, 6 and 7 are returned.
        final String _sql = "SELECT * FROM logs_table WHERE (id >= ?) AND (ui = 1)";
        // The query with its bound id is reused on every rerun of call(), and is released only in
        // finalize when the Callable is garbage collected.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, id);
        // Listing logs_table makes the tracker rerun call() after any change to that table; false
        // means the query does not run inside a transaction.
        return __db.getInvalidationTracker().createLiveData(new String[]{"logs_table"}, false, new Callable<List<LogsData>>() {

            @Override
            protected void finalize() {
                _statement.release();
            }

            @Override
            public List<LogsData> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column indexes are looked up once per run instead of once per row, and a
                    // missing column throws instead of giving wrong data.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUi = CursorUtil.getColumnIndexOrThrow(_cursor, "ui");
                    final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
                    final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
                    final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
                    final List<LogsData> _result = new ArrayList<LogsData>();
                    while (_cursor.moveToNext()) {
                        final LogsData _item;
                        _item = new LogsData();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        final boolean _tmpUi;
                        final int _tmp;
                        _tmp = _cursor.getInt(_cursorIndexOfUi);
                        // Any nonzero value reads as true, matching the 1 or 0 written on insert.
                        _tmpUi = _tmp != 0;
                        _item.setUi(_tmpUi);
                        final Date _tmpDate;
                        final Long _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                        }
                        // A NULL date column becomes a null Long before conversion, so
                        // DateConverter decides what a missing timestamp maps to.
                        _tmpDate = DateConverter.toDate(_tmp_1);
                        _item.setDate(_tmpDate);
                        final int _tmpLevel;
                        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
                        _item.setLevel(_tmpLevel);
                        final String _tmpDesc;
                        if (_cursor.isNull(_cursorIndexOfDesc)) {
                            _tmpDesc = null;
                        } else {
                            _tmpDesc = _cursor.getString(_cursorIndexOfDesc);
                        }
                        _item.setDesc(_tmpDesc);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }
        });
    }

    // No converter instances are required from the database, since DateConverter is called only
    // through static methods.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
