/*
 * Checks DateTools' day arithmetic on dd.MM.yyyy strings, and that its header texts and remark
 * seen stamp keep the given day under another default zone and locale.
 */
package ru.obvevex.mydiary.tools;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Locale;
import java.util.TimeZone;

/** Dates as the diary pages, weekday tabs, headers and remark marks use them. */
public class DateToolsTest {

    @Test
    public void offsetsAndWeekdays() {
        assertEquals("01.01.2026", DateTools.getDateOffset("31.12.2025", 1));
        assertEquals("29.02.2024", DateTools.getDateOffset("01.03.2024", -1));
        // 21 days from 15.12.2025 cross the year: 16 days reach 31.12, and 5 more give 05.01.2026.
        assertEquals("05.01.2026", DateTools.getDateOffset("15.12.2025", 21));
        // Index 0 is Monday and 6 is Sunday: 15.12.2025 is a Monday and 21.12.2025 the Sunday of
        // that week.
        assertEquals(0, DateTools.getDayIndex("15.12.2025"));
        assertEquals(6, DateTools.getDayIndex("21.12.2025"));
        // a weekday tab picks that day of the same week
        assertEquals("15.12.2025", DateTools.getNewDate("17.12.2025", "Понедельник"));
        assertEquals("19.12.2025", DateTools.getNewDate("17.12.2025", "Пятница"));
        assertEquals("5", DateTools.getDay("05.12.2025"));
    }

    @Test
    public void headerTextsKeepTheSchoolsDayInAnyZone() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // Honolulu keeps a fixed -10:00 offset all year, which the seen stamp must end with,
            // while the month and day texts stay on 01.01.2026.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
            Locale.setDefault(Locale.US);
            assertEquals("January, 2026", DateTools.getMonthYear("01.01.2026"));
            assertEquals("01 January", DateTools.formatDDMMMM("dd.MM.yyyy", "01.01.2026"));
            assertTrue(DateTools.generateRemarkSeenTime().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d-10:00"));
        } finally {
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }
}
