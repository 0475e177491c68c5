package com.elvefen.log;

import a1.a_2;

import android.database.Cursor;

import androidx.lifecycle.r_2;
import androidx.room.d_2;
import androidx.room.s_2;
import androidx.room.y_2;

import c1.b_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogsDao_Impl implements LogsDao {
    private final s_2 __db;

    private final d_2 __insertAdapterOfLogsData;

    public LogsDao_Impl(s_2 __db) {
        this.__db = __db;
        this.__insertAdapterOfLogsData = new d_2() {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns id 0 into NULL, so SQLite assigns a fresh id. Any other id
                // replaces the existing row with that id because of OR REPLACE.
                return "INSERT OR REPLACE INTO `logs_table` (`id`,`ui`,`date`,`level`,`desc`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            protected void bind(c1.d_2 statement, Object value) {
                bind(statement, (LogsData) value);
            }

            protected void bind(c1.d_2 statement,
                                      LogsData value) {
                statement.c(1, value.getId());
                final int _tmp;
                // Booleans are stored as 1 or 0. Reading treats any non-zero value as true.
                _tmp = value.getUi() ? 1 : 0;
                statement.c(2, (long) _tmp);
                final Long _tmp_1;
                _tmp_1 = DateConverter.toTimestamp(value.getDate());
                // The date and desc columns are declared NOT NULL, so a row whose converted date
                // or desc is null cannot be stored.
                if (_tmp_1 == null) {
                    statement.b(3);
                } else {
                    statement.c(3, _tmp_1);
                }
                statement.c(4, value.getLevel());
                if (value.getDesc() == null) {
                    statement.b(5);
                } else {
                    statement.f(5, value.getDesc());
                }
            }
        };
    }

    @Override
    public void addLog(final LogsData log) {
        a1.b_2.b(__db, false, true, connection -> {
            __insertAdapterOfLogsData.insert((b_2) connection, log);
            return null;
        });
    }

    @Override
    public void deleteAll() {
        a1.b_2.b(__db, false, true, connection -> {
            final c1.d_2 _stmt = ((b_2) connection).c(
                    "DELETE FROM logs_table");
            // The statement is closed in finally, so it is released even if the delete throws.
            try {
                _stmt.g();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public void deleteAllUiLogs() {
        a1.b_2.b(__db, false, true, connection -> {
            final c1.d_2 _stmt = ((b_2) connection).c(
                    "DELETE FROM logs_table WHERE (ui = 1)");
            try {
                _stmt.g();
                return null;
            } finally {
                _stmt.close();
            }
        });
    }

    @Override
    public r_2 getAllUiLogsAfterId(final int id) {
        // With id 0 every UI log is returned, since AUTOINCREMENT ids start at 1. Passing the last
        // id already shown returns that row again.
        final String _sql = "SELECT * FROM logs_table WHERE (id >= ?) AND (ui = 1)";
        final y_2 _statement = y_2.e(_sql, 1);
        int _argIndex = 1;
        _statement.c(_argIndex, id);
        return __db.getInvalidationTracker().f(new String[]{"logs_table"}, false, new Callable<List<LogsData>>() {

            // The statement is created once and shared by every run of call(), so it is released
            // only when this callable is collected, not after each query.
            @Override
            protected void finalize() {
                _statement.l();
            }

            @Override
            public List<LogsData> call() throws Exception {
                final Cursor _cursor = a1.b_2.c(__db, _statement, false, null);
                try {
                    // Column positions are looked up by name once per query, not once per row.
                    final int _cursorIndexOfId = a_2.d(_cursor, "id");
                    final int _cursorIndexOfUi = a_2.d(_cursor, "ui");
                    final int _cursorIndexOfDate = a_2.d(_cursor, "date");
                    final int _cursorIndexOfLevel = a_2.d(_cursor, "level");
                    final int _cursorIndexOfDesc = a_2.d(_cursor, "desc");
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
                        _tmpUi = _tmp != 0;
                        _item.setUi(_tmpUi);
                        final Date _tmpDate;
                        final Long _tmp_1;
                        // The NULL check lets a missing date reach DateConverter as null.
                        if (_cursor.isNull(_cursorIndexOfDate)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                        }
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
                    // The cursor closes even if mapping a row throws.
                    _cursor.close();
                }
            }
        });
    }

    // No converters are registered for this DAO. DateConverter is called directly in bind and
    // call.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
