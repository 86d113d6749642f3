/*
 * Date patterns: day.month.year for general dates, year-month-day for score dates.
 */
package ru.obvevex.mydiary.tools;

public class Constants {

    public static final String GLOBAL_DATE_FORMAT = "dd.MM.yyyy";

    public static final String SCORE_DATE_FORMAT = "yyyy-MM-dd";
}
