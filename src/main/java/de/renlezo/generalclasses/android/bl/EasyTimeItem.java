/*
 * Holds a calendar date and time to the second as six plain int fields and converts it to and from
 * a packed yyyyMMddHHmmss long, epoch milliseconds, Calendar objects and formatted text. Each
 * conversion to milliseconds or text goes through getCalendar, which builds a GregorianCalendar in
 * the default time zone. Each conversion back goes through parseTimeMillis and parseCalendar. Date
 * arithmetic never changes an instance: addMinutes, addSeconds and addDays each return a new item,
 * and trunc and copy also return new items. The week day is cached in weekDay, filled eagerly by
 * parseCalendar and lazily by getWeekDay.
 */
package de.renlezo.generalclasses.android.bl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EasyTimeItem {
    public enum WeekDay {
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY;
    }

    private int year;
    private int month; //1-12
    private int day; //1-31
    private int hour; //0-23
    private int minute; //0-59
    private int second; //0-59
    /**
     * Cache for getWeekDay(). Null means not yet computed; parseLong and the public constructor
     * leave it null.
     */
    private WeekDay weekDay = null;

    private EasyTimeItem() {
    }

    /**
     * Each field is checked before any is stored, so a failing check throws and leaves no partly
     * set item. Day is only checked against 1-31.
     */
    public EasyTimeItem(int year, int month, int day, int hour, int minute, int second) throws Exception {
        assertRange(year, 0, 5000, "year");
        assertRange(month, 1, 12, "month");
        assertRange(day, 1, 31, "day");
        assertRange(hour, 0, 23, "hour");
        assertRange(minute, 0, 59, "minute");
        assertRange(second, 0, 59, "second");

        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.minute = minute;
        this.second = second;
    }

    /**
     * Reverses toLong by peeling off digit groups from the top: the value divided by 10^10 gives
     * the year, the remainder divided by 10^8 gives the month, and so on down to seconds. For
     * example, a remainder of 712000000 gives month 7 and leaves 12000000, which gives day 12. A
     * null input gives null instead of an exception, and any group out of range makes assertRange
     * throw.
     */
    public static EasyTimeItem parseLong(Long longValue) throws Exception {
        if (longValue == null) return null;

        EasyTimeItem result = new EasyTimeItem();
        long longBuff = longValue;
        result.year = (int) (longBuff / 10000000000L);
        longBuff = longBuff - ((long) result.year) * 10000000000L;
        result.month = (int) (longBuff / 100000000);
        longBuff = longBuff - ((long) result.month) * 100000000;
        result.day = (int) (longBuff / 1000000);
        longBuff = longBuff - ((long) result.day) * 1000000;
        result.hour = (int) (longBuff / 10000);
        longBuff = longBuff - ((long) result.hour) * 10000;
        result.minute = (int) (longBuff / 100);
        longBuff = longBuff - ((long) result.minute) * 100;
        result.second = (int) longBuff;

        assertRange(result.year, 0, 5000, "year");
        assertRange(result.month, 1, 12, "month");
        assertRange(result.day, 1, 31, "day");
        assertRange(result.hour, 0, 23, "hour");
        assertRange(result.minute, 0, 59, "minute");
        assertRange(result.second, 0, 59, "second");


        return result;
    }

    public static EasyTimeItem now() {
        return parseTimeMillis(System.currentTimeMillis());
    }

    private static void assertRange(int value, int min, int max, String fieldName) throws Exception {
        if (value < min || value > max) {
            throw new Exception(fieldName+" value must be >= " + min + " and <= " + max + ", but value is " + value);
        }
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getSecond() {
        return second;
    }

    /**
     * Packs the fields as decimal digit groups: year times 10^10, then two digits each for month,
     * day, hour, minute and second. For example, month 7 adds 700000000 and minute 5 adds 500.
     * Numeric order of the results matches chronological order.
     */
    public long toLong() {
        return year * 10000000000L + month * 100000000L + day * 1000000L + hour * 10000L + minute * 100L + second;
    }

    /**
     * Only hour and minute are printed, and the date is dropped.
     */
    public String toFormattedString(){
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String result = formatter.format(getCalendar().getTimeInMillis());
        return result;
    }

    public String toISOString() {
        return toISOString(true);
    }


    public String toISOStringWithoutSeconds() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result = formatter.format(getCalendar().getTimeInMillis());
        return result;
    }

    /**
     * A new GregorianCalendar starts at the current instant, so every field must be overwritten.
     * MILLISECOND is zeroed because without it the current millisecond would leak into
     * toTimeMillis. Calendar months are 0-based, hence month-1.
     */
    private Calendar getCalendar() {
        GregorianCalendar result = new GregorianCalendar();
        result.set(Calendar.YEAR, year);
        result.set(Calendar.MONTH, month-1);
        result.set(Calendar.DAY_OF_MONTH, day);
        result.set(Calendar.HOUR_OF_DAY, hour);
        result.set(Calendar.MINUTE, minute);
        result.set(Calendar.SECOND, second);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    public long toTimeMillis() {
        return getCalendar().getTimeInMillis();
    }

    /**
     * Maps Calendar's DAY_OF_WEEK constants to this enum. Null is returned only for a value
     * outside the seven constants.
     */
    public static WeekDay getWeekDay(Calendar calendar) {
        int calendarWeekDay = calendar.get(Calendar.DAY_OF_WEEK);
        if (calendarWeekDay == Calendar.MONDAY)
            return WeekDay.MONDAY;
        if (calendarWeekDay == Calendar.TUESDAY)
            return WeekDay.TUESDAY;
        if (calendarWeekDay == Calendar.WEDNESDAY)
            return WeekDay.WEDNESDAY;
        if (calendarWeekDay == Calendar.THURSDAY)
            return WeekDay.THURSDAY;
        if (calendarWeekDay == Calendar.FRIDAY)
            return WeekDay.FRIDAY;
        if (calendarWeekDay == Calendar.SATURDAY)
            return WeekDay.SATURDAY;
        if (calendarWeekDay == Calendar.SUNDAY)
            return WeekDay.SUNDAY;
        return null;
    }

    public static EasyTimeItem parseTimeMillis(long timeMillis) {
        GregorianCalendar calendarNow = new GregorianCalendar();
        calendarNow.setTimeInMillis(timeMillis);
        return parseCalendar(calendarNow);
    }

    /**
     * Fields are copied without range checks, and the week day is computed here from the same
     * calendar.
     */
    public static EasyTimeItem parseCalendar(Calendar calendar) {
        EasyTimeItem result = new EasyTimeItem();
        result.year = calendar.get(Calendar.YEAR);
        result.month = calendar.get(Calendar.MONTH) + 1;
        result.day = calendar.get(Calendar.DAY_OF_MONTH);
        result.hour = calendar.get(Calendar.HOUR_OF_DAY);
        result.minute = calendar.get(Calendar.MINUTE);
        result.second = calendar.get(Calendar.SECOND);
        result.weekDay = getWeekDay(calendar);
        return result;
    }

    /**
     * Calendar.add carries into the hour, day, month and year as needed. For example, 23:50 plus
     * 15 minutes gives 00:05 the next day. The result is rebuilt through milliseconds, so it also
     * gets a fresh week day.
     */
    public EasyTimeItem addMinutes(int minutesToAdd) {
        Calendar calendarNow = getCalendar();
        calendarNow.add(Calendar.MINUTE, minutesToAdd);
        EasyTimeItem result = parseTimeMillis(calendarNow.getTimeInMillis());
        return result;
    }

    public EasyTimeItem addSeconds(int secondsToAdd) {
        Calendar calendarNow = getCalendar();
        calendarNow.add(Calendar.SECOND, secondsToAdd);
        EasyTimeItem result = parseTimeMillis(calendarNow.getTimeInMillis());
        return result;
    }

    public EasyTimeItem addDays(int daysToAdd) {
        Calendar calendarNow = getCalendar();
        calendarNow.add(Calendar.DATE, daysToAdd);
        EasyTimeItem result = parseTimeMillis(calendarNow.getTimeInMillis());
        return result;
    }

    /**
     * Shows the date and time to the minute, via toISOString.
     */
    @Override
    public String toString() {
        return "ReminderTime{" + toISOString() + "}";
    }

    /**
     * With includeTime the pattern is "yyyy-MM-dd HH:mm"; no seconds are printed in either case.
     */
    public String toISOString(boolean includeTime) {
        String formatString = "yyyy-MM-dd";
        if (includeTime)
            formatString = formatString + " HH:mm";
        SimpleDateFormat formatter = new SimpleDateFormat(formatString);
        String result = formatter.format(getCalendar().getTimeInMillis());
        return result;
    }

    /**
     * A null item yields the four-letter text "null", unlike toISOStringOrNull, which returns a
     * real null.
     */
    public static String toISOString(EasyTimeItem timeItem, boolean includeTime) {
        if (timeItem == null)
            return "null";
        return timeItem.toISOString(includeTime);
    }

    /**
     * Only year, month and day are compared, so two times on the same day at different hours
     * match. A null argument gives false.
     */
    public boolean isSameDay(EasyTimeItem compareWith) {
        if (compareWith == null)
            return false;
        if (year != compareWith.year)
            return false;
        if (month != compareWith.month)
            return false;
        if (day != compareWith.day)
            return false;
        return true;
    }

    public WeekDay getWeekDay() {
        if (weekDay == null)
            weekDay = getWeekDay(getCalendar());
        return weekDay;
    }

    /**
     * Clears hour, minute and second on a copy. The date stays the same, so the copied week-day
     * cache stays valid.
     */
    public EasyTimeItem trunc() {
        EasyTimeItem result = copy();
        result.second = 0;
        result.minute = 0;
        result.hour = 0;
        return result;
    }

    /**
     * The constructor re-checks the ranges, and any exception there is swallowed, leaving the
     * result null.
     */
    public EasyTimeItem copy() {
        EasyTimeItem result = null;
        try {
            result = new EasyTimeItem(year, month, day, hour, minute, second);
            result.weekDay = weekDay;
        } catch (Exception e) {
            //never happens
        }
        return result;
    }

    /**
     * Returns 0 when today already is the requested day or when the day is null. Otherwise the
     * search starts at today 00:00 and steps forward one day at a time. For example, from
     * Wednesday 15:00 to Friday it ends at Friday 00:00, which is 33 hours away.
     */
    public long getMillisecondsUntilWeekDay(WeekDay nextWeekDay) {
        if (nextWeekDay == null)
            return 0;

        if (getWeekDay() == nextWeekDay) {
            //the method should return an amount of time between now and nextWeekDay. So time difference is 0
            return 0;
        }
        long nowMillis = toTimeMillis();
        EasyTimeItem toTimeItem = copy().trunc();
        //today is not the requested week day, so the loop runs at most 6 times
        while (toTimeItem.getWeekDay()!=nextWeekDay) {
            toTimeItem = toTimeItem.addDays(1);
        }
        return toTimeItem.toTimeMillis() - nowMillis;
    }

    /**
     * Counts from now to tomorrow 00:00, then adds the distance from there to the requested day.
     * The result is always after today, even when today is that day. For example, on Wednesday
     * 15:00 asking for Wednesday gives 9 hours plus 6 days. A null day gives just the time until
     * tomorrow 00:00.
     */
    public long getMillisecondsUntilNextWeekDay(WeekDay nextWeekDay) {
        long nowMillis = toTimeMillis();
        EasyTimeItem tomorrowTruncated = addDays(1).trunc();
        long truncatedTomorrowMillis = tomorrowTruncated.toTimeMillis();
        long millisFromNowToTomorrowTruncated = truncatedTomorrowMillis - nowMillis;
        long result = millisFromNowToTomorrowTruncated + tomorrowTruncated.getMillisecondsUntilWeekDay(nextWeekDay);
        return result;
    }

    /**
     * Both items are cut to midnight, and the millisecond gap is divided by one day and rounded.
     * Rounding lets a 23- or 25-hour day from a time-zone offset change still count as 1. The
     * result is positive when day1 is later, and neither argument may be null.
     */
    public static int getDifferenceInDays(EasyTimeItem day1, EasyTimeItem day2) {
        int difference = (int) Math.round(((day1.trunc().getCalendar().getTimeInMillis() - day2.trunc().getCalendar().getTimeInMillis()) / (double) (1000 * 60 * 60 * 24)));
        return difference;
    }

    public static Long toLongOrNull(EasyTimeItem item) {
        if (item == null)
            return null;
        return item.toLong();
    }

    public static String toISOStringOrNull(EasyTimeItem item, boolean includeTime) {
        if (item == null)
            return null;
        return item.toISOString(includeTime);
    }
}
