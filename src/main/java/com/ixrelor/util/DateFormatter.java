/*
 * Turns a Calendar into text in one of seven fixed patterns chosen by an integer code. Each call
 * builds its own SimpleDateFormat, which uses the default locale and time zone for every pattern
 * except the web one.
 */
package com.ixrelor.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateFormatter {

    //日時を文字列に変換します[YYYYMMDD]
    public static final int DATE = 1;
    //日時を文字列に変換します[YYYYMMDDHHMM]
    public static final int DATETIME = 2;
    //日時を文字列に変換します[YYYY-MM-DD]
    public static final int DATE_DELIMITED = 3;
    //日時を文字列に変換します[YYYY-MM-DD HH:MM]
    public static final int DATETIME_SHORT_DELIMITED = 4;
    //日時を文字列に変換します[YYYY-MM-DD HH:MM:SS]
    public static final int DATETIME_DELIMITED = 5;
    //日時を文字列に変換します[YYYY-MM-DD KK:MM PM/AM]
    public static final int DATETIME_SHORT_DELIMITED_WITH_LOCALE = 6;
    //日時を文字列に変換します[YYYY-MM-DDTHH:MM:SSZ]
    public static final int DATETIME_WEB_DELIMITED = 7;

    //日時を文字列に変換します
    public static synchronized String format(Calendar current_time, int format_type) {
        // A null calendar gives the empty string rather than an exception.
        if (current_time == null) return "";

        SimpleDateFormat fmt;
        switch (format_type) {
        case DATE:
            fmt = new SimpleDateFormat("yyyyMMdd");
            break;
        case DATETIME:
            fmt = new SimpleDateFormat("yyyyMMddHHmm");
            break;
        case DATE_DELIMITED:
            fmt = new SimpleDateFormat("yyyy-MM-dd");
            break;
        case DATETIME_SHORT_DELIMITED:
            fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            break;
        case DATETIME_DELIMITED:
            fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            break;
        case DATETIME_SHORT_DELIMITED_WITH_LOCALE:
            // KK counts hours 0 to 11 and a adds the locale's AM/PM marker, so 13:05 shows as
            // "01:05" with the PM marker, and noon shows as "00:00".
            fmt = new SimpleDateFormat("yyyy-MM-dd KK:mm a");
            break;
        case DATETIME_WEB_DELIMITED:
            // The 'Z' is literal text, so the time is written in UTC.
            fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
            break;
        // Any unknown code, zero included, falls back to the same pattern as DATETIME_DELIMITED.
        default:
            fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            break;
        }
        // 変換後書き出し
        return fmt.format(current_time.getTime());
    }
}
