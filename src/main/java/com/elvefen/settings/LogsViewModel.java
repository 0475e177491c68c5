/*
 * Hands the repository's UI log entries to the UI as LiveData, getting the repository once when
 * the view model is built.
 */
package com.elvefen.settings;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.elvefen.log.LogsData;
import com.elvefen.log.LogsRepository;

import java.util.List;

public class LogsViewModel extends AndroidViewModel
{
    private LogsRepository mRepository;


    public LogsViewModel(Application application)
    {
        super(application);

        mRepository = LogsRepository.getRepository(application);
    }

    public LiveData<List<LogsData>> getRecentUiLogs()
    {
        return mRepository.getAllUiLogsAfterId(0);
    }
}
