package com.elvefen.log;

import android.content.Context;

import androidx.room.q_2;
import androidx.room.s_2;

/**
 * One database file, "logs_db", per process. It is built from the application context, and the
 * volatile double check ensures only one instance is created.
 */
public abstract class LogsRoomDatabase extends s_2 {
    public abstract LogsDao logsDao();

    private static volatile LogsRoomDatabase INSTANCE;

    public static LogsRoomDatabase getDatabase(final Context context) {
        if (INSTANCE == null) {
            synchronized (LogsRoomDatabase.class) {
                if (INSTANCE == null) {
                    INSTANCE = (LogsRoomDatabase) q_2.a(context.getApplicationContext(), LogsRoomDatabase.class, "logs_db")
                            .a();
                }
            }
        }
        return INSTANCE;
    }
}
