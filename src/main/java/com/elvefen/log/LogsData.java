/*
 * Holds one log entry: id, date, UI flag, level and text, with the getters and setters
 * LogsDao_Impl uses to bind and rebuild rows. The two shorter constructors mark the entry as a UI
 * log. Every constructor leaves the id at 0, which makes the insert let the database choose the
 * id.
 */
package com.elvefen.log;

import java.util.Calendar;
import java.util.Date;

public class LogsData {
    private int mId;
    private Date mDate;
    private boolean mUi;
    private int mLevel;
    private String mDesc;

    public LogsData() {
        mId = 0;
    }

    // UI log stamped with the current time
    public LogsData(int level, String desc) {
        this(true, Calendar.getInstance().getTime(), level, desc);
    }

    // UI log with an explicit date
    public LogsData(int level, Date date, String desc) {
        this(true, date, level, desc);
    }

    /**
     * The argument order differs from the shorter forms: the flag and date come before the level.
     */
    public LogsData(boolean ui, Date date, int level, String desc) {
        mId = 0;
        mDate = date;
        mUi = ui;
        mLevel = level;
        mDesc = desc;
    }


    public Date getDate() {
        return mDate;
    }

    public String getDesc() {
        return mDesc;
    }

    public int getId() {
        return mId;
    }

    public int getLevel() {
        return mLevel;
    }

    public boolean getUi() {
        return mUi;
    }


    public void setDate(Date date) {
        mDate = date;
    }

    public void setDesc(String desc) {
        mDesc = desc;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setLevel(int level) {
        mLevel = level;
    }

    public void setUi(boolean ui) {
        mUi = ui;
    }
}
