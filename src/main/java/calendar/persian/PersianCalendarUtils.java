package calendar.persian;

import java.util.Calendar;

/**
 * Gregorian to Persian (Solar Hijri) dates.
 */
public class PersianCalendarUtils {

    /** Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7 (Saturday). */
    public static final String[] dayNames = {"", "یکشنبه", "دوشنبه", "سه‌شنبه", "چهارشنبه",
            "پنجشنبه", "جمعه", "شنبه"};

    /** Indexed by Calendar.MONTH, 0 for Farvardin to 11 for Esfand. */
    public static final String[] monthNames = {"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد",
            "شهریور", "مهر", "آبان", "آذر", "دی", "بهمن", "اسفند"};

    /**
     * Days before each Gregorian month in a common year; e.g. March 1 comes after 59 days. The
     * leap day is added through gy2.
     */
    private static final int[] DAYS_BEFORE_MONTH = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    /**
     * The same moment as a Persian date: YEAR, MONTH (0-based), DAY_OF_MONTH in the Persian
     * calendar; DAY_OF_WEEK, HOUR_OF_DAY, MINUTE and SECOND as in the given calendar.
     */
    public static Calendar toPersianCalendar(Calendar gregorian) {
        int gy = gregorian.get(Calendar.YEAR);
        int gm = gregorian.get(Calendar.MONTH) + 1;
        int gd = gregorian.get(Calendar.DAY_OF_MONTH);

        // The current year's leap day is only counted once February is over, so from March gy + 1
        // is used in the leap-year terms.
        int gy2 = gm > 2 ? gy + 1 : gy;
        long days = 355666 + 365L * gy + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400
                + gd + DAYS_BEFORE_MONTH[gm - 1];
        // 12053 days are one 33-year Persian cycle (33 × 365 + 8). 1461 days are one 4-year block
        // (4 × 365 + 1).
        long jy = -1595 + 33 * (days / 12053);
        days %= 12053;
        jy += 4 * (days / 1461);
        days %= 1461;
        // In a 4-year block the first year has 366 days (0..365). Past it, the leap day is taken
        // off and the rest split by 365.
        if (days > 365) {
            jy += (days - 1) / 365;
            days = (days - 1) % 365;
        }
        int jm;
        int jd;
        // The first six months have 31 days (6 × 31 = 186), the others 30. E.g. days 0 is
        // Farvardin 1 and days 186 is Mehr 1.
        if (days < 186) {
            jm = 1 + (int) (days / 31);
            jd = 1 + (int) (days % 31);
        } else {
            jm = 7 + (int) ((days - 186) / 30);
            jd = 1 + (int) ((days - 186) % 30);
        }

        // FieldsCalendar keeps these values as set. A GregorianCalendar would treat them as a
        // Gregorian date and normalise them.
        Calendar persian = new FieldsCalendar();
        persian.set(Calendar.YEAR, (int) jy);
        persian.set(Calendar.MONTH, jm - 1);
        persian.set(Calendar.DAY_OF_MONTH, jd);
        // Copied, since FieldsCalendar computes nothing from the date.
        persian.set(Calendar.DAY_OF_WEEK, gregorian.get(Calendar.DAY_OF_WEEK));
        persian.set(Calendar.HOUR_OF_DAY, gregorian.get(Calendar.HOUR_OF_DAY));
        persian.set(Calendar.MINUTE, gregorian.get(Calendar.MINUTE));
        persian.set(Calendar.SECOND, gregorian.get(Calendar.SECOND));
        return persian;
    }

    /**
     * A calendar that only holds the fields set on it; it does no date arithmetic.
     */
    static class FieldsCalendar extends Calendar {
        /**
         * Empty, so no time is derived from the fields.
         */
        @Override
        protected void computeTime() {
        }

        /**
         * Empty, so get returns the values set and never recomputes them.
         */
        @Override
        protected void computeFields() {
        }

        @Override
        public void add(int field, int amount) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void roll(int field, boolean up) {
            throw new UnsupportedOperationException();
        }

        /**
         * These limits only fill Calendar's abstract methods; no field range is checked.
         */
        @Override
        public int getMinimum(int field) {
            return 0;
        }

        @Override
        public int getMaximum(int field) {
            return Integer.MAX_VALUE;
        }

        @Override
        public int getGreatestMinimum(int field) {
            return 0;
        }

        @Override
        public int getLeastMaximum(int field) {
            return Integer.MAX_VALUE;
        }
    }
}
