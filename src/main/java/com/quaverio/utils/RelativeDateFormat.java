/*
 * Measures the milliseconds from the parsed time to now and picks the first threshold that
 * distance falls under, rounding each count down. A month is taken as 30 days and a year as 365.
 */
package com.quaverio.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 把 "yyyy-MM-dd HH:mm:ss" 的时间显示成相对时间：刚刚、几分钟前、几小时前、几天前……
 */
public class RelativeDateFormat {
    private static final long ONE_MINUTE = 60000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    private static final long ONE_MONTH = 30 * ONE_DAY;
    private static final long ONE_YEAR = 365 * ONE_DAY;

    public String format(String time) {
        Date date;
        try {
            date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time);
        } catch (ParseException e) {
            // Text that does not parse is returned unchanged.
            return time;
        }
        long delta = new Date().getTime() - date.getTime();
        if (delta < ONE_MINUTE) {
            // A time in the future gives a negative distance and lands here too.
            return "刚刚";
        }
        if (delta < ONE_HOUR) {
            // Rounds down: 150 seconds gives 2分钟前.
            return delta / ONE_MINUTE + "分钟前";
        }
        if (delta < ONE_DAY) {
            return delta / ONE_HOUR + "小时前";
        }
        // The 24 to 48 hour band is one fixed word, so day counts start at 2天前.
        if (delta < 2 * ONE_DAY) {
            return "昨天";
        }
        if (delta < ONE_MONTH) {
            return delta / ONE_DAY + "天前";
        }
        if (delta < ONE_YEAR) {
            // From 30 days on, counts are in months: 364 days gives 364 / 30 = 12.
            return delta / ONE_MONTH + "个月前";
        }
        return delta / ONE_YEAR + "年前";
    }
}
