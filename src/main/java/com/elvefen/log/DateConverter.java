/*
 * Converts between Date and epoch milliseconds in both directions, passing null through as null so
 * an empty date column stays empty.
 */
package com.elvefen.log;

import java.util.Date;

/**
 * Stores the date column of logs_table as milliseconds since the epoch.
 */
public class DateConverter {
    public static Date toDate(Long timestamp) {
        return timestamp == null ? null : new Date(timestamp);
    }

    public static Long toTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
