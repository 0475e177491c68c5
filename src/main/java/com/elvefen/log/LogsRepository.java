/*
 * Gives the app one shared entry point to the log database, built on first use from the shared
 * LogsRoomDatabase. Adds and deletes are handed to AsyncTask subclasses, so the blocking DAO calls
 * run off the calling thread and these methods return at once. The read passes the DAO's LiveData
 * straight through.
 */
package com.elvefen.log;

import android.content.Context;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import java.util.Calendar;
import java.util.List;

public class LogsRepository {
    private static volatile LogsRepository INSTANCE;

    private LogsDao mDao;

    /**
     * The volatile field makes a fully built instance visible to other threads, and the second
     * null check inside the lock stops two threads from each creating one.
     */
    public static LogsRepository getRepository(Context context) {
        if (INSTANCE == null) {
            synchronized (LogsRepository.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LogsRepository(context);
                }
            }
        }
        return INSTANCE;
    }

    private LogsRepository(Context context) {
        LogsRoomDatabase db = LogsRoomDatabase.getDatabase(context);
        mDao = db.logsDao();
    }

    private static class AddAsyncTask extends AsyncTask<LogsData, Void, Void> {

        private LogsDao mDao;

        AddAsyncTask(LogsDao dao) {
            mDao = dao;
        }

        @Override
        protected Void doInBackground(final LogsData... params) {
            mDao.addLog(params[0]);
            return null;
        }
    }

    private static class DeleteAsyncTask extends AsyncTask<Boolean, Void, Void> {

        private LogsDao mDao;

        DeleteAsyncTask(LogsDao dao) {
            mDao = dao;
        }

        @Override
        protected Void doInBackground(final Boolean... params) {
            // true deletes only the UI logs, false deletes everything
            if (params[0]) {
                mDao.deleteAllUiLogs();
            } else {
                mDao.deleteAll();
            }
            return null;
        }
    }

    public void addUiLog(int level, String desc) {
        // A new task is created on every call because an AsyncTask can be executed only once.
        new AddAsyncTask(mDao).execute( new LogsData(level, Calendar.getInstance().getTime(), desc));
    }

    public void deleteAll() {
        new DeleteAsyncTask(mDao).execute( false);
    }


    public void deleteAllUi() {
        new DeleteAsyncTask(mDao).execute( true);
    }

    public LiveData<List<LogsData>> getAllUiLogsAfterId(final int id) {
        return  mDao.getAllUiLogsAfterId(id);
    }
}
