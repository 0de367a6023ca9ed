package com.altarel.rpplayer.util;

import android.content.Context;
import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Pattern of the _CREATE_DATE/_UPDATE_DATE columns; RecentNotificationAdapter parses it back.
     */
    private static final String DB_DATE_PATTERN = "yyyy:MM:dd HH:mm:ss";

    /**
     * Now, in local time, as stored in the database date columns.
     */
    public static String nowStr() {
        return new SimpleDateFormat(DB_DATE_PATTERN, Locale.getDefault()).format(new Date());
    }

    /**
     * HTTP date (RFC 1123, GMT), e.g. "Tue, 15 Nov 1994 08:12:31 GMT".
     */
    public static String formatGMTDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    public static Calendar getCalender(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar;
    }

    /**
     * Localized relative time such as "5 minutes ago" or "Yesterday".
     */
    public static String getTimeAgoText(Context context, Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
