/*
 * Checks that Gregorian dates convert to the right Persian calendar dates across year boundaries,
 * the thirtieth day of a leap year's last month, the change from 31-day to 30-day months, and a
 * Gregorian leap day. It also checks that the weekday and time of day survive the conversion, so
 * they can index the name tables.
 */
package calendar.persian;

import org.junit.Test;

import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;

public class PersianCalendarUtilsTest {

    private static Calendar persian(int year, int month, int day, int hour, int minute) {
        // Months are passed 1-based for readability and shifted to Calendar's 0-based months here,
        // and assertDate undoes the shift when comparing; for example, persian(2024, 3, 20, 0, 0)
        // builds 20 March 2024.
        return PersianCalendarUtils.toPersianCalendar(new GregorianCalendar(year, month - 1, day, hour, minute));
    }

    private static void assertDate(Calendar date, int year, int month, int day) {
        assertEquals(year, date.get(Calendar.YEAR));
        assertEquals(month - 1, date.get(Calendar.MONTH));
        assertEquals(day, date.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void convertsAcrossNowruzMonthLengthsAndLeapYears() {
        // Nowruz, the first day of the year
        assertDate(persian(2024, 3, 20, 0, 0), 1403, 1, 1);
        assertDate(persian(2024, 3, 19, 0, 0), 1402, 12, 29);
        // 1403 is a leap year: Esfand has 30 days
        assertDate(persian(2025, 3, 20, 0, 0), 1403, 12, 30);
        assertDate(persian(2025, 3, 21, 0, 0), 1404, 1, 1);
        // the first half of the year has 31-day months, the second 30-day ones
        assertDate(persian(2023, 9, 22, 0, 0), 1402, 6, 31);
        assertDate(persian(2023, 9, 23, 0, 0), 1402, 7, 1);
        assertDate(persian(2023, 12, 13, 0, 0), 1402, 9, 22);
        // a Gregorian leap day
        assertDate(persian(2024, 2, 29, 0, 0), 1402, 12, 10);
    }

    @Test
    public void keepsWeekdayAndTimeForTheNames() {
        Calendar date = persian(2024, 3, 20, 14, 5);
        assertEquals(Calendar.WEDNESDAY, date.get(Calendar.DAY_OF_WEEK));
        // dayNames is indexed directly by the DAY_OF_WEEK value and monthNames by the 0-based
        // MONTH, so the first Persian month is read at index 0.
        assertEquals("چهارشنبه", PersianCalendarUtils.dayNames[date.get(Calendar.DAY_OF_WEEK)]);
        assertEquals("فروردین", PersianCalendarUtils.monthNames[date.get(Calendar.MONTH)]);
        assertEquals(14, date.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, date.get(Calendar.MINUTE));
    }
}
