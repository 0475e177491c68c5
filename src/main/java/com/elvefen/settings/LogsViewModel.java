package com.elvefen.settings;

import android.app.Application;

import androidx.lifecycle.a_2;
import androidx.lifecycle.r_2;

import com.elvefen.log.LogsRepository;

public class LogsViewModel extends a_2
{
    private LogsRepository mRepository;


    public LogsViewModel(Application application)
    {
        super(application);

        mRepository = LogsRepository.getRepository(application);
    }

    public r_2 getRecentUiLogs()
    {
        // Passes 0 as the id bound, so the result starts after id 0.
        return mRepository.getAllUiLogsAfterId(0);
    }
}
