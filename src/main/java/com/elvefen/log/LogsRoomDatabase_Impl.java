package com.elvefen.log;

import a1.n_2;

import androidx.room.i_2;
import androidx.room.w_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LogsRoomDatabase_Impl extends LogsRoomDatabase {
    private volatile LogsDao _logsDao;

    @Override
    protected w_2 createOpenDelegate() {
        final w_2 _openDelegate = new w_2(1, "abc91984626bfe16f511889c5820f5ab", "aacc73cff9e0e3e402bdb8b4051efff5") {
            @Override
            public void createAllTables(c1.b_2 _db) {
                // Every column is NOT NULL. AUTOINCREMENT keeps ids from being reused after
                // deletes, which the id >= query in LogsDao_Impl depends on.
                c1.a_2.a(_db, "CREATE TABLE IF NOT EXISTS `logs_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ui` INTEGER NOT NULL, `date` INTEGER NOT NULL, `level` INTEGER NOT NULL, `desc` TEXT NOT NULL)");
                c1.a_2.a(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The identity string stored here must match the second argument of the delegate
                // constructor above.
                c1.a_2.a(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'abc91984626bfe16f511889c5820f5ab')");
            }

            @Override
            public void dropAllTables(c1.b_2 _db) {
                c1.a_2.a(_db, "DROP TABLE IF EXISTS `logs_table`");
            }

            @Override
            public void onCreate(c1.b_2 _db) {
            }

            @Override
            public void onOpen(c1.b_2 _db) {
                // Invalidation tracking is set up on every open, not only on creation.
                LogsRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
            }

            @Override
            public void onPreMigrate(c1.b_2 _db) {
                a1.b_2.a(_db);
            }

            @Override
            public void onPostMigrate(c1.b_2 _db) {
            }

            @Override
            public w_2.a_2 onValidateSchema(
                    c1.b_2 _db) {
                // These expected columns must match the CREATE TABLE above exactly. Any difference
                // makes validation fail, with a message listing the expected and found schemas.
                final HashMap<String, n_2.a_2> _columnsLogsTable = new HashMap<String, n_2.a_2>(5);
                _columnsLogsTable.put("id", new n_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsLogsTable.put("ui", new n_2.a_2("ui", "INTEGER", true, 0, null, 1));
                _columnsLogsTable.put("date", new n_2.a_2("date", "INTEGER", true, 0, null, 1));
                _columnsLogsTable.put("level", new n_2.a_2("level", "INTEGER", true, 0, null, 1));
                _columnsLogsTable.put("desc", new n_2.a_2("desc", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysLogsTable = new HashSet<>(0);
                final HashSet _indicesLogsTable = new HashSet<>(0);
                final n_2 _infoLogsTable = new n_2("logs_table", _columnsLogsTable, _foreignKeysLogsTable, _indicesLogsTable);
                final n_2 _existingLogsTable = n_2.a(_db, "logs_table");
                if (!_infoLogsTable.equals(_existingLogsTable)) {
                    return new w_2.a_2(false, "logs_table(com.elvefen.log.LogsData).\n"
                            + " Expected:\n" + _infoLogsTable + "\n"
                            + " Found:\n" + _existingLogsTable);
                }
                return new w_2.a_2(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    protected i_2 createInvalidationTracker() {
        // There are no shadow tables or views, so only logs_table is tracked.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new i_2(this, _shadowTablesMap, _viewTables, "logs_table");
    }

    @Override
    public void clearAllTables() {
        // Clears only logs_table.
        super.performClear(false, "logs_table");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(LogsDao.class, LogsDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<Object>> getRequiredAutoMigrationSpecs(
            ) {
        final HashSet<Class<Object>> _autoMigrationSpecsSet = new HashSet<Class<Object>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Object> getAutoMigrations(
          Map<Class<Object>, Object> autoMigrationSpecs) {
        final List<Object> _autoMigrations = new ArrayList<Object>();
        return _autoMigrations;
    }

    @Override
    public LogsDao logsDao() {
        // The DAO is created lazily under a lock on this database, so every caller gets the same
        // instance.
        if (_logsDao != null) {
            return _logsDao;
        } else {
            synchronized(this) {
                if(_logsDao == null) {
                    _logsDao = new LogsDao_Impl(this);
                }
                return _logsDao;
            }
        }
    }
}
