package com.elvefen.log;

/**
 * These values are stored in the level column of logs_table. Renumbering one changes the meaning
 * of rows already saved.
 */
public final class LogsType {

    /**
     * Hide the constructor.
     */
    private LogsType() {
    }

    /**
     * Information about success (not intentioned to be shown as it is)
     */
    public static final int LOG_INFO = 1;

    /**
     * Information to the user
     */
    public static final int LOG_COMMENT = 2;

    /**
     * Error message
     */
    public static final int LOG_ERROR = 3;

    /**
     * Debug information
     */
    public static final int LOG_DEBUG = 4;

    /**
     * Information message intentioned to be shown in the screen
     */
    public static final int LOG_INFO_URGENT = 5;

    /**
     * Warning message intentioned to be shown in the screen
     */
    public static final int LOG_WARNING = 6;
}
