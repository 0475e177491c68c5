/*
 * Implements the log database on Room's runtime. createOpenDelegate tells Room how to create, drop
 * and check the schema at version 1. createInvalidationTracker names logs_table as the observed
 * table, which is what lets the LiveData query in LogsDao_Impl rerun on changes. logsDao lazily
 * creates a single LogsDao_Impl bound to this database and returns it on every later call.
 */
package com.elvefen.log;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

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
    protected RoomOpenDelegate createOpenDelegate() {
        // The first argument is the schema version; the two strings are identity hashes that Room
        // compares with the one stored in room_master_table to tell whether the schema on disk
        // matches.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "abc91984626bfe16f511889c5820f5ab", "aa16cbedf6820da59a976b515b8423fe") {
            @Override
            public void createAllTables(SQLiteConnection _db) {
                // Every column is NOT NULL, and AUTOINCREMENT keeps SQLite from reusing ids of
                // deleted rows.
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS `logs_table` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ui` INTEGER NOT NULL, `date` INTEGER NOT NULL, `level` INTEGER NOT NULL, `desc` TEXT NOT NULL)");
                SQLite.execSQL(_db, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Writing the same row id with OR REPLACE keeps one row holding the identity hash,
                // which is the same value passed first to the delegate.
                SQLite.execSQL(_db, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'abc91984626bfe16f511889c5820f5ab')");
            }

            @Override
            public void dropAllTables(SQLiteConnection _db) {
                SQLite.execSQL(_db, "DROP TABLE IF EXISTS `logs_table`");
            }

            @Override
            public void onCreate(SQLiteConnection _db) {
            }

            @Override
            public void onOpen(SQLiteConnection _db) {
                // Each open initializes the invalidation tracker, which the LiveData query relies
                // on to learn about table changes.
                LogsRoomDatabase_Impl.this.internalInitInvalidationTracker(_db);
            }

            @Override
            public void onPreMigrate(SQLiteConnection _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SQLiteConnection _db) {
            }

            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(
                    SQLiteConnection _db) {
                final HashMap<String, TableInfo.Column> _columnsLogsTable = new HashMap<String, TableInfo.Column>(5);
                // In each entry the boolean is NOT NULL and the following number is the column's
                // position in the primary key, which is 1 only for id.
                _columnsLogsTable.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsLogsTable.put("ui", new TableInfo.Column("ui", "INTEGER", true, 0, null, 1));
                _columnsLogsTable.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                _columnsLogsTable.put("level", new TableInfo.Column("level", "INTEGER", true, 0, null, 1));
                _columnsLogsTable.put("desc", new TableInfo.Column("desc", "TEXT", true, 0, null, 1));
                final HashSet _foreignKeysLogsTable = new HashSet<>(0);
                final HashSet _indicesLogsTable = new HashSet<>(0);
                final TableInfo _infoLogsTable = new TableInfo("logs_table", _columnsLogsTable, _foreignKeysLogsTable, _indicesLogsTable);
                final TableInfo _existingLogsTable = TableInfo.read(_db, "logs_table");
                // On a mismatch the open fails with a message showing the expected and the found
                // table, instead of using a table whose shape differs from LogsData.
                if (!_infoLogsTable.equals(_existingLogsTable)) {
                    return new RoomOpenDelegate.ValidationResult(false, "logs_table(com.elvefen.log.LogsData).\n"
                            + " Expected:\n" + _infoLogsTable + "\n"
                            + " Found:\n" + _existingLogsTable);
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "logs_table");
    }

    @Override
    public void clearAllTables() {
        // false tells Room the cleared table has no foreign keys.
        super.performClear(false, "logs_table");
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        _typeConvertersMap.put(LogsDao.class, LogsDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs(
            ) {
        // The empty set here and the empty list below mean Room runs no automatic migrations for
        // this database.
        final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    public List<Migration> getAutoMigrations(
          Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public LogsDao logsDao() {
        if (_logsDao != null) {
            return _logsDao;
        } else {
            // The unlocked check above is a fast path once the DAO exists; the lock and second
            // check keep two threads from creating separate DAOs.
            synchronized(this) {
                if(_logsDao == null) {
                    _logsDao = new LogsDao_Impl(this);
                }
                return _logsDao;
            }
        }
    }
}
