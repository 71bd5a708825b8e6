package com.brirenex.cavagrande.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Dates as the server writes them: "yyyy-MM-dd HH:mm:ss", or "yyyy-MM-dd" for a bare date.
 */
public class DateUtils {

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final long A_DAY = 24L * 60 * 60 * 1000;

    /**
     * null for an empty or unreadable string.
     */
    public static GregorianCalendar getGC(String date) {
        Date d = parse(date);
        if (d == null)
            return null;
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(d);
        return gc;
    }

    /**
     * month is zero-based, as in Calendar.
     */
    public static GregorianCalendar getGC(int year, int month, int day) {
        return new GregorianCalendar(year, month, day);
    }

    /**
     * The server's date form, read back by getGC and validFormat.
     */
    public static String getDate(GregorianCalendar gc) {
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(gc.getTime());
    }

    public static boolean validFormat(String date) {
        return parse(date) != null;
    }

    public static String getLocalizedDate(Date date) {
        return DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault()).format(date);
    }

    public static String getSimpleTime(GregorianCalendar gc, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(gc.getTime());
    }

    /**
     * "5 minuti fa" and the like, in the device language; a future time counts as now.
     */
    public static String getPastRelativeTimeSpanString(long millis) {
        long now = System.currentTimeMillis();
        return android.text.format.DateUtils.getRelativeTimeSpanString(Math.min(millis, now), now,
                android.text.format.DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Short elapsed time as Utils.timeAgo gives it ("5m", "2h", "3g"); "" for a null date.
     */
    public static String timeAgo(GregorianCalendar gc) {
        return gc == null ? "" : Utils.timeAgo(gc.getTimeInMillis(), false);
    }

    /**
     * Whole days from from to to, positive when to is later.
     */
    public static long daysDiff(GregorianCalendar from, GregorianCalendar to) {
        return (to.getTimeInMillis() - from.getTimeInMillis()) / A_DAY;
    }

    private static Date parse(String date) {
        if (date == null)
            return null;
        for (String format : new String[]{DATE_TIME_FORMAT, DATE_FORMAT}) {
            SimpleDateFormat f = new SimpleDateFormat(format, Locale.US);
            f.setLenient(false);
            try {
                return f.parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }
}
