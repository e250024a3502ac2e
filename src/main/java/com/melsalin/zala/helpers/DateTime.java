package com.melsalin.zala.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A picked date and time, readable as text.
 */
public class DateTime {

    private static final String TAG = DateTime.class.getSimpleName();
    private final Date date;

    public DateTime(Date date) {
        this.date = date;
    }

    /**
     * For example "2018-01-05 15:30".
     */
    public String getDateString() {
        // A new formatter on each call because SimpleDateFormat is not thread-safe. The output
        // uses the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date);
    }
}
