/*
 * Converts diary dates held as dd.MM.yyyy strings: methods that parse or format build a fresh
 * SimpleDateFormat per call, adjust or inspect the value through Calendar, and format a string
 * back. Parse failures are printed and answered with a per-method fallback: the input unchanged,
 * null, or 0. The weekday helpers match Russian weekday names against WEEK_DAYS or against the
 * Russian DateFormatSymbols table.
 */
package ru.obvevex.mydiary.tools;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTools {

    /**
     * getDayIndex returns positions in this array, so 0 is Monday and 6 is Sunday.
     */
    public static String[] WEEK_DAYS = new String[] {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница",
            "Суббота", "Воскресенье"};

    /**
     * Locale.US keeps the digits ASCII whatever the device language.
     */
    public static String getToday() {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
        Calendar calendar = Calendar.getInstance();
        return sdf.format(calendar.getTime());
    }

    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
        return sdf.format(date);
    }

    /**
     * Parser and formatter share the Asia/Yakutsk zone, so the parsed midnight prints on the same
     * calendar day; month names follow the device default locale. Returns the input unchanged if
     * it does not parse.
     */
    public static String formatDDMMMM(String inputFormat, String date) {
        try {
            TimeZone tz = TimeZone.getTimeZone("Asia/Yakutsk");
            SimpleDateFormat inputSdf = new SimpleDateFormat(inputFormat, Locale.US);
            inputSdf.setTimeZone(tz);
            Date input = inputSdf.parse(date);
            SimpleDateFormat outputSdf = new SimpleDateFormat("dd MMMM");
            outputSdf.setTimeZone(tz);
            return outputSdf.format(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns null on a parse failure. Calendar.add carries into month and year, so an offset of 1
     * on the last day of December yields January 1 of the next year.
     */
    public static String getDateOffset(String inputDate, int dateOffset) {
        SimpleDateFormat df = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
        try {
            final Calendar c = Calendar.getInstance(Locale.getDefault());
            c.setTime(df.parse(inputDate));
            c.add(Calendar.DAY_OF_YEAR, dateOffset);
            return getDateDDMMYYYY(c);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Zero-pads day and month to two digits; e.g. day 7 of zero-based MONTH 2 gives "07.03."
     * followed by the year.
     */
    private static String getDateDDMMYYYY(Calendar calendar) {
        StringBuilder builder = new StringBuilder();
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day <10) {
            builder.append("0");
            builder.append(day);
        } else {
            builder.append(day);
        }
        final int m = calendar.get(Calendar.MONTH) + 1;
        builder.append(".");
        if (m<10) {
            builder.append("0");
            builder.append(m);
        } else {
            builder.append(m);
        }
        builder.append(".");
        builder.append(calendar.get(Calendar.YEAR));
        return builder.toString();
    }

    /**
     * Looks up the Russian name for the date's DAY_OF_WEEK and finds it in WEEK_DAYS ignoring
     * case, so capitalization differences between the tables do not matter; e.g. a Sunday,
     * DAY_OF_WEEK 1, gives 6. A parse failure or no match returns 0, the same value as Monday.
     */
    public static int getDayIndex(String selected) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
            String dayOfTheWeek = null;
            Date date = sdf.parse(selected);
            DateFormatSymbols dfs = new DateFormatSymbols(new Locale("ru"));
            String[] days = dfs.getWeekdays();
            Calendar c = Calendar.getInstance(new Locale("ru"));
            c.setTime(date);
            dayOfTheWeek = days[c.get(Calendar.DAY_OF_WEEK)];
            for (int i=0;i<WEEK_DAYS.length;i++) {
                if (WEEK_DAYS[i].equalsIgnoreCase(dayOfTheWeek)) {
                    return i;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Sets the named weekday within the date's Calendar week; the symbols table is indexed like
     * DAY_OF_WEEK, so the loop index is used directly, and the week's first day follows the ru
     * locale. Returns null on a parse failure or when no name matches.
     */
    public static String getNewDate(String selectedDate, String selectedDay) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
            Date date = sdf.parse(selectedDate);
            DateFormatSymbols dfs = new DateFormatSymbols(new Locale("ru"));
            String[] days = dfs.getWeekdays();
            Calendar c = Calendar.getInstance(new Locale("ru"));
            c.setTime(date);
            for (int i=0;i<days.length;i++) {
                if (days[i].equalsIgnoreCase(selectedDay)) {
                    c.set(Calendar.DAY_OF_WEEK, i);
                    return sdf.format(c.getTime());
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Formatting as dd gives "07", which parseInt turns into "7"; returns the input on a parse
     * failure.
     */
    public static String getDay(String date) {
        try {
            SimpleDateFormat originalFormat = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
            Date parsedDate = originalFormat.parse(date);
            SimpleDateFormat desiredFormat = new SimpleDateFormat("dd", Locale.US);
            String day = desiredFormat.format(parsedDate);
            return String.valueOf(Integer.parseInt(day));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Same shared zone, default-locale month names and fallback as formatDDMMMM.
     */
    public static String getMonthYear(String date) {
        try {
            TimeZone tz = TimeZone.getTimeZone("Asia/Yakutsk");
            SimpleDateFormat inputSdf = new SimpleDateFormat(Constants.GLOBAL_DATE_FORMAT, Locale.US);
            inputSdf.setTimeZone(tz);
            Date input = inputSdf.parse(date);
            SimpleDateFormat outputSdf = new SimpleDateFormat("MMMM, yyyy");
            outputSdf.setTimeZone(tz);
            return outputSdf.format(input);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Cutting at length minus 2 works because the Z pattern always ends in four offset digits,
     * e.g. "+0900".
     */
    public static String generateRemarkSeenTime() {
        String timeInFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK).format(new Date());
        // turn the "+hhmm" zone offset into "+hh:mm"
        return new StringBuilder(timeInFormat.substring(0,timeInFormat.length() - 2))
                .append(":")
                .append(timeInFormat.substring(timeInFormat.length() - 2))
                .toString();
    }

}
