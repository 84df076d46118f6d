/*
 * Represents a day as a count of days from the epoch and derives weekday and locale texts from
 * that day's midnight in UTC. Instances are immutable and come only from createByIndex or
 * getNextDate. Ordering, equality and hash all rest on the index alone, so instances work as keys
 * in sorted and hashed collections.
 */
package de.renlezo.generalclasses.android.gui.chartview;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A calendar day, counted in days since 1970-01-01 (day index 0), so that consecutive days have
 * consecutive indexes.
 */
public class IndexedDate implements Comparable<IndexedDate> {

    /**
     * Every UTC day has exactly this many milliseconds, so index times this value is that day's
     * midnight, e.g. index 1 gives 86400000.
     */
    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final long dayIndex;

    private IndexedDate(long dayIndex) {
        this.dayIndex = dayIndex;
    }

    public static IndexedDate createByIndex(long dayIndex) {
        return new IndexedDate(dayIndex);
    }

    public long getDayIndex() {
        return dayIndex;
    }

    public IndexedDate getNextDate() {
        return new IndexedDate(dayIndex + 1);
    }

    /**
     * The day of the week as Calendar.MONDAY ... Calendar.SUNDAY.
     */
    public int getWeekDayCalendarConstant() {
        // UTC for the same reason as in format; index 0 gives Calendar.THURSDAY.
        Calendar calendar = new GregorianCalendar(UTC);
        calendar.setTimeInMillis(dayIndex * MILLIS_PER_DAY);
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    /**
     * The short name of the day of the week, e.g. "Mon".
     */
    public String getWeekDay(Locale locale) {
        return format(new SimpleDateFormat("EEE", locale));
    }

    public String getDateString(Locale locale) {
        return format(DateFormat.getDateInstance(DateFormat.SHORT, locale));
    }

    private String format(DateFormat dateFormat) {
        // Setting UTC keeps the formatted day equal to the indexed one; in a zone behind UTC that
        // midnight instant would print as the previous day.
        dateFormat.setTimeZone(UTC);
        return dateFormat.format(new Date(dayIndex * MILLIS_PER_DAY));
    }

    @Override
    public int compareTo(IndexedDate another) {
        // Long.compare avoids the overflow that subtracting two indexes could cause.
        return Long.compare(dayIndex, another.dayIndex);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IndexedDate && ((IndexedDate) o).dayIndex == dayIndex;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(dayIndex);
    }

    @Override
    public String toString() {
        return "IndexedDate(" + dayIndex + ")";
    }
}
