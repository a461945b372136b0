/*
 * Converts between SQL date strings ("yyyy-MM-dd" and "yyyy-MM-dd HH:mm:ss"), Calendar values and
 * display text, and measures the gap between such dates and now. getDiffMinutes reads its input in
 * Europe/Paris time; every other method uses the device's default timezone. DateYMD results hold a
 * 1-based month, whereas the deprecated Triplet results and getMonthName use Calendar's 0-based
 * month, so the two kinds of value must not be mixed.
 */
package com.renratix.helpers;

import android.content.Context;

import com.renratix.R;
import com.renratix.models.Pair;
import com.renratix.models.Triplet;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DateHelper {

    private static final String SQL_DATETIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String SQL_DATE_FORMAT = "yyyy-MM-dd";
    private static final String FRENCH_TIMEZONE = "Europe/Paris";

    /**
     * The input is always parsed with the full datetime pattern, so it needs a time part even when
     * dateTime is false. With dateTime true, the date and time texts go to Lang.t under "date" and
     * "time" together with common_date_time. On a parse failure, ErrorHelper.warning is called and
     * "" is returned.
     */
    public static String sqlToReadableDate(String sql, boolean dateTime, Context context) {
        try {
            // We format date
            DateFormat parser = new SimpleDateFormat(SQL_DATETIME_FORMAT);
            Date date = parser.parse(sql);
            DateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");
            String dateTxt = dateFormatter.format(date);
            DateFormat timeFormatter = new SimpleDateFormat("HH:mm");
            String timeTxt = timeFormatter.format(date);
            if (dateTime) {
                Map<String, String> map = new HashMap<>(2);
                map.put("date", dateTxt);
                map.put("time", timeTxt);
                String dateTtime = context.getString(R.string.common_date_time);
                return Lang.t(dateTtime, map);
            } else {
                return dateTxt;
            }
        } catch (ParseException e) {
            ErrorHelper.warning(e);
            return "";
        }
    }

    /**
     * No locale is given, so the month name comes from the default locale; unparsable input gives
     * "".
     */
    public static String sqlToLetterDate(String sql) {
        try {
            // We format date
            DateFormat parser = new SimpleDateFormat(SQL_DATE_FORMAT);
            Date date = parser.parse(sql);
            DateFormat dateFormatter = new SimpleDateFormat("d MMMM yyyy");
            return dateFormatter.format(date);
        } catch (ParseException e) {
            ErrorHelper.warning(e);
            return "";
        }
    }

    /**
     * The French locale sets only the symbols; no timezone is set, so the time is the device's
     * local time. The year is left out.
     */
    public static String frenchDate(long timeInMillis, Context context) {
        DateFormat dateFormatter = new SimpleDateFormat("dd/MM", Locale.FRANCE);
        String dateTxt = dateFormatter.format(timeInMillis);
        DateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.FRANCE);
        String timeTxt = timeFormatter.format(timeInMillis);
        Map<String, String> map = new HashMap<>(2);
        map.put("date", dateTxt);
        map.put("time", timeTxt);
        String dateTtime = context.getString(R.string.common_date_time);
        return Lang.t(dateTtime, map);

    }

    static String logDate(long timeInMillis) {
        DateFormat timeFormatter = new SimpleDateFormat("HH:mm:ss", Locale.FRANCE);
        return timeFormatter.format(timeInMillis);
    }

    /**
     * Whole years since the date: the raw year difference drops by one while this year's
     * anniversary is still ahead, meaning a later month, or the same month with a later day.
     */
    static int getDiffYears(String sqlString) throws ParseException {
        Calendar birthdate = getCalendar(sqlString, SQL_DATE_FORMAT);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int diff = now.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
        if (birthdate.get(Calendar.MONTH) > now.get(Calendar.MONTH) ||
                (birthdate.get(Calendar.MONTH) == now.get(Calendar.MONTH) && birthdate.get(Calendar.DATE) > now.get(Calendar.DATE))) {
            diff--;
        }
        return diff;
    }

    /**
     * This gives the number of days left from now up to a sql date (the final date minus now).
     *
     * Note that it count the first day.
     *
     * The date is read in the device's default timezone.
     *
     * @param sqlString the final date
     * @return the number of days left from now up to final date.
     * @throws ParseException if the date cannot be parsed
     */
    public static int getDiffDays(String sqlString) throws ParseException {
        Calendar finalDate = getCalendar(sqlString, SQL_DATE_FORMAT);
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        // The date parses to midnight at its start. For example, a date 30 hours ahead is 1 full
        // day plus 1 for the first day, giving 2, and 5 hours ahead gives 1. A past date is
        // truncated toward zero, so 5 hours ago gives 0 and 30 hours ago gives -1.
        long diff = finalDate.getTime().getTime() - now.getTime().getTime();
        if (diff > 0) {
            return (int) (diff / (1000 * 60 * 60 * 24)) + 1;
        } else {
            return (int) (diff / (1000 * 60 * 60 * 24));
        }
    }

    private static Calendar getCalendar(String sqlString, String format) throws ParseException {
        DateFormat parser = new SimpleDateFormat(format, Locale.FRANCE);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(parser.parse(sqlString));
        return calendar;
    }

    public static int getDayNow() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /**
     * 0-based like every Calendar.MONTH value, so January is 0.
     */
    public static int getMonthNow() {
        return Calendar.getInstance().get(Calendar.MONTH);
    }

    public static int getYearNow() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Calendar.add carries into the month and year, so an offset of 1 on a month's last day gives
     * day 1 of the next month; a negative offset goes back.
     */
    public static DateYMD getDateYMDNowPlusOffset(int offsetDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, offsetDays);

        // Note that in Android, month range is from 00 to 11.
        // Thus, you should add + 1 for a correct format.
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH) + 1;
        int year = calendar.get(Calendar.YEAR);

        return new DateYMD(year, month, day);
    }

    public static String getMonthName(int monthIndex) {
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.FRANCE);
        String[] monthNames = symbols.getMonths();
        // monthIndex is 0-based, so getMonthName(getMonthNow()) names the current month in French.
        return monthNames[monthIndex];
    }

    /**
     * Zero-pads day and month, so day 7 of month 3 gives "07 / 03 / " followed by the year. The
     * month is shown as given, so pass the 1-based value.
     */
    public static String buildDisplayDate(int year, int month, int day) {
        String dayPart = (day < 10 ? "0" : "") + day;
        String monthPart = (month < 10 ? "0" : "") + month;
        return dayPart + " / " + monthPart + " / " + year;
    }

    /**
     * Gives the number of minutes elapsed since a date, rounded up.
     *
     * @param minus a "yyyy-MM-dd HH:mm:ss" date in the Europe/Paris timezone
     * @return number of minutes
     */
    public static int getDiffMinutes(String minus) throws ParseException {
        long then = getMillisFromFrenchDateString(minus);
        double ms = System.currentTimeMillis() - then;
        // Rounded up: 90 seconds gives 2 and exactly 60 gives 1. A time up to 60 seconds in the
        // future gives 0, and one further ahead gives a negative count.
        return (int) Math.ceil(ms / (1000.0 * 60.0));
    }

    private static long getMillisFromFrenchDateString(String frenchDate) throws ParseException {
        DateFormat parser = new SimpleDateFormat(SQL_DATETIME_FORMAT, Locale.FRANCE);
        // Pinning the parser to Europe/Paris makes the result the same whatever the device's
        // timezone.
        parser.setTimeZone(TimeZone.getTimeZone(FRENCH_TIMEZONE));
        return parser.parse(frenchDate).getTime();
    }

    @Deprecated
    public static Triplet<Integer, Integer, Integer> getDayMonthYearFromSQLDate(String sqlDate, int offsetDay) throws ParseException {
        // We get calendar
        Calendar cal = getCalendar(sqlDate, SQL_DATE_FORMAT);

        // We add days
        cal.add(Calendar.DATE, offsetDay);

        // We set date
        int day = cal.get(Calendar.DATE);
        // Kept 0-based here, unlike in getDateYMDFromSQLDate; the triplet order is day, month,
        // year.
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);

        return new Triplet<>(day, month, year);
    }

    public static DateYMD getDateYMDFromSQLDate(String sqlDate, int offsetDay) throws ParseException {
        // We get calendar
        Calendar cal = getCalendar(sqlDate, SQL_DATE_FORMAT);

        // We add days
        cal.add(Calendar.DATE, offsetDay);

        // We set date
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Converted to 1-based for DateYMD; the offset is applied first, so it may carry into
        // another month or year.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        return new DateYMD(year, month, day);
    }

    @Deprecated
    public static Triplet<Integer, Integer, Integer> getDayMonthYearFromSQLOrDefault(String sqlDate) {
        // If we have a valid date, we take it
        if (sqlDate != null  && !sqlDate.isEmpty()) {
            try {
                return getDayMonthYearFromSQLDate(sqlDate, 0);
            } catch (ParseException e) {
                ErrorHelper.notice(e);
            }
        }

        // If not, we take now
        Calendar now = Calendar.getInstance();
        return new Triplet<>(
                now.get(Calendar.DATE),
                now.get(Calendar.MONTH),
                now.get(Calendar.YEAR)
        );
    }

    public static Pair<String, String> formatDayMonthAsReadable(
            int day,
            int month,
            boolean removePoint,
            boolean extendMonth
    ) {
        // Get calendar set with date
        // Note that in Java, month range is (0 - 11).
        Calendar cal = Calendar.getInstance();
        // The year is the current one, and the calendar resolves overflow leniently, so day 31
        // with month 2 becomes a date in March and both parts describe it.
        cal.set(Calendar.DAY_OF_MONTH, day);
        // The incoming month is 1-based, hence the -1.
        cal.set(Calendar.MONTH, month - 1);

        // Day part
        SimpleDateFormat sdfDay = new SimpleDateFormat("d", Locale.getDefault());
        String dayParsed = sdfDay.format(cal.getTime());

        // Month part
        String monthFormat = extendMonth ? "MMMM" : "MMM";
        SimpleDateFormat sdfMonth = new SimpleDateFormat(monthFormat, Locale.getDefault());
        String monthParsed = sdfMonth.format(cal.getTime());
        // Strips the dot that some locales put on abbreviated month names.
        if (removePoint) {
            monthParsed = monthParsed.replace(".", "");
        }

        return new Pair<>(dayParsed, monthParsed);
    }

    /**
     * Plain date with a 1-based month, as produced by getDateYMDNowPlusOffset and
     * getDateYMDFromSQLDate.
     */
    public static class DateYMD {
        public int year;
        public int month;
        public int day;

        public DateYMD(int year, int month, int day) {
            this.year = year;
            this.month = month;
            this.day = day;
        }

        /**
         * Zero-pads the month and day but not the year, so month 3, day 7 gives year-03-07, the
         * shape getDateYMDFromSQLDate parses.
         */
        public String toSQLFormat() {
            String m = (month < 10 ? "0" : "") + month;
            String d = (day < 10 ? "0" : "") + day;
            return year + "-" + m + "-" + d;
        }
    }

}
