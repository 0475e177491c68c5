/*
 * Supplies the single Room database stored as logs_db. getDatabase builds it once, under
 * double-checked locking on a volatile field, from the application context so that the database
 * holds no activity.
 */
package com.elvefen.log;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class LogsRoomDatabase extends RoomDatabase {
    public abstract LogsDao logsDao();

    private static volatile LogsRoomDatabase INSTANCE;

    public static LogsRoomDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (LogsRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), LogsRoomDatabase.class, "logs_db")
                            .build();
                }
            }
        }
        return INSTANCE;
    }
}
