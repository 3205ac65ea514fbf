/*
 * Formats and parses dates with fixed SimpleDateFormat patterns and shifts instants between the
 * JVM default zone and UTC. Every format and parse call goes through formatDate or parseDate,
 * which build a new formatter each time, so no formatter is shared between threads. The UTC
 * helpers subtract the default zone's offset plus any daylight-saving offset from the instant, so
 * the returned Date prints UTC wall-clock time when formatted in the default zone;
 * getSystemDateByUTCTime adds the offsets back.
 */
package com.huawei.cloudtable.hbase.rest.filter.token.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class DateTimeHelper {
    /**
     * Format Type : yyyy-MM-dd'T'HH:mm:ss.SSS'Z'
     */
    public static final String FORMAT_DATE_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    /**
     * Format Type : yyyy-MM-dd'T'HH:mm:ss
     */
    public static final String FORMAT_DATE_BKS = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Format Type : yyyy-MM-dd HH:mm:ss z
     */
    public static final String FORMAT_DATE_ZONE = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Format Type : "dd-MMM-yyyy HH:mm:ss:SSS"
     */
    public static final String FORMAT_DMY_HMSS = "dd-MMM-yyyy HH:mm:ss:SSS";

    /**
     * Format Type : "yyyy-MM-dd HH:mm:ss"
     */
    public static final String FORMAT_YMD_HMS = "yyyy-MM-dd HH:mm:ss";


    /**
     * The pattern writes a literal 'Z' but does no zone conversion, so pass a date already shifted
     * by getUTCTime to get true UTC text.
     */
    public static String formatDateIso(Date date) {
        return formatDate(date, FORMAT_DATE_ISO);
    }

    public static String formatDateBks(Date date) {
        return formatDate(date, FORMAT_DATE_BKS);
    }

    public static String formatDateZone(Date date) {
        return formatDate(date, FORMAT_DATE_ZONE);
    }

    public static String formatDateDmyHmss(Date date) {
        return formatDate(date, FORMAT_DMY_HMSS);
    }

    public static String formatDateYmdHms(Date date) {
        return formatDate(date, FORMAT_YMD_HMS);
    }

    /**
     * A null date gives an empty string rather than an exception, and the pattern is applied in
     * the JVM default zone and locale.
     */
    public static String formatDate(Date date, String format) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.format(date);
    }

    public static Date parseDateIso(String strDate) throws ParseException {
        return parseDate(strDate, FORMAT_DATE_ISO);
    }

    public static Date parseDateBks(String strDate, String formate)
            throws ParseException {
        return parseDate(strDate, FORMAT_DATE_BKS);
    }

    public static Date parseDateZone(String strDate, String formate)
            throws ParseException {
        return parseDate(strDate, FORMAT_DATE_ZONE);
    }




    public static Date parseDateDmyHmss(String strDate, String formate)
            throws ParseException {
        return parseDate(strDate, FORMAT_DMY_HMSS);
    }

    public static Date parseDateYmdHms(String strDate, String formate)
            throws ParseException {
        return parseDate(strDate, FORMAT_YMD_HMS);
    }

    /**
     * A null or empty string gives null; text that does not match the pattern from its start
     * throws ParseException.
     */
    public static Date parseDate(String strDate, String format)
            throws ParseException {
        if (StringUtils.isEmpty(strDate)) {
            return null;
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format);
        return formatter.parse(strDate);
    }

    public static String toUTCString(Calendar time) {
        if (null == time) {
            return "";
        }
        // The zone's offset at that moment, DST included, is removed. In UTC+8 (28,800,000 ms),
        // 12:00 local becomes 04:00 and is printed with a literal 'Z'.
        int diff = time.getTimeZone().getOffset(time.getTimeInMillis());
        long millis = time.getTimeInMillis() - diff;
        Calendar t = Calendar.getInstance();
        t.setTimeInMillis(millis);
        return formatDateIso(t.getTime());
    }

    /**
     * This goes through the Calendar overload, so the same offset removal applies to a plain Date,
     * and null again gives an empty string.
     */
    public static String toUTCString(Date date) {
        if (null == date) {
            return "";
        }
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        return toUTCString(time);
    }

    /**
     * 返回系统当前时间
     *
     * @return 当前时间
     */
    public static Date getCurrentTime() {
        return new Date();
    }

    /**
     * 返回系统当前毫秒时间戳
     *
     * @return 毫秒级时间戳
     */
    public static long getCurrentTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * 返回系统当前默认时间格式的字符串时间
     *
     * @return 当前时间串
     */
    public static String getCurrentTimeStr() {
        // Returns local time in 'yyyy-MM-dd HH:mm:ss' with no zone marker.
        return formatDateYmdHms(getCurrentTime());
    }

    /**
     * 返回系统当前指定时间格式的字符串时间
     *
     * @return 当前时间串
     */
    public static String getCurrentTimeStr(String format) {
        return formatDate(getCurrentTime(), format);
    }

    /**
     * 取得系统当前的UTC时间
     *
     * @return
     */
    public static Date getUTCTime() {
        // The offsets are read for the current moment. For example, at 20:00 in UTC+8 with no DST,
        // 28,800,000 ms is removed and the result formats as 12:00.
        Calendar cal = Calendar.getInstance();
        // ZONE_OFFSET is the raw zone offset and DST_OFFSET is zero outside daylight saving, so
        // their sum is the full offset in effect.
        int zoOffSet = cal.get(Calendar.ZONE_OFFSET);
        int dstOffSet = cal.get(Calendar.DST_OFFSET);

        cal.add(Calendar.MILLISECOND, -(zoOffSet + dstOffSet));

        return cal.getTime();
    }

    /**
     * 将系统当前UTC时间格式化为字符串时间，默认格式'yyyy-MM-dd HH:mm:ss'
     *
     * @return 系统UTC时间串
     */
    public static String getUTCTimeStr() {
        // The shifted instant is formatted in the default zone, so the text shows UTC wall-clock
        // time without any zone marker.
        return formatDateYmdHms(getUTCTime());
    }

    /**
     * 将系统当前UTC时间格式化为指定格式字符串时间
     *
     * @param format
     * @return
     */
    public static String getUTCTimeStr(String format) {
        return formatDate(getUTCTime(), format);
    }

    /**
     * 以系统当前时区从毫秒级时间戳执行获取UTC时间
     *
     * @param timestamp
     * @return
     */
    public static Date getUTCTime(long timestamp) {
        Calendar cal = Calendar.getInstance();
        // The timestamp is set before the offsets are read, so DST is taken from the given time.
        cal.setTimeInMillis(timestamp);
        int zoOffSet = cal.get(Calendar.ZONE_OFFSET);
        int dstOffSet = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoOffSet + dstOffSet));

        return cal.getTime();
    }

    /**
     * 根据给定的系统时间转化成UTC时间
     */
    public static Date getUTCTime(Date date) {
        // Offsets come from the given date. A null date fails in setTime.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int zoOffSet = cal.get(Calendar.ZONE_OFFSET);
        int dstOffSet = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, -(zoOffSet + dstOffSet));
        return cal.getTime();
    }


    /**
     * 根据给定的UTC时间转化成系统时间
     */
    public static Date getSystemDateByUTCTime(Date date) {
        // Inverse of getUTCTime(Date): adds the date's zone and DST offsets back.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int zoOffSet = cal.get(Calendar.ZONE_OFFSET);
        int dstOffSet = cal.get(Calendar.DST_OFFSET);
        cal.add(Calendar.MILLISECOND, zoOffSet + dstOffSet);
        return cal.getTime();
    }

    /**
     * 根据日期返回对应已经过去的天数
     *
     * @param date
     * @return 按日期算，同一日期为0天，前一天为1天
     * @throws ParseException
     */
    public static int getDaysNum(String date) throws ParseException {
        // Counts whole 24-hour periods between the parsed time and now, truncating toward zero. A
        // time 36 hours ago gives 36 / 24 = 1, one 23 hours ago gives 0, and one 36 hours ahead
        // gives -1.
        final int INT_1000 = 1000;
        final int INT_60 = 60;
        final int INT_24 = 24;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateTimeHelper.parseDate(date, DateTimeHelper.FORMAT_YMD_HMS));
        long old = calendar.getTimeInMillis();
        calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        long now = calendar.getTimeInMillis();
        // The division is done in long, and the result is turned into an int through a string,
        // which throws NumberFormatException if the count exceeds the int range.
        return Integer.parseInt(String.valueOf((now - old) / (INT_1000 * INT_60 * INT_60 * INT_24)));
    }
}
