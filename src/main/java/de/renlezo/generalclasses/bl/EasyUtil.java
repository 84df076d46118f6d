/*
 * Collects stateless static helpers used across the program. Several of them handle null on
 * purpose: the toString variants print "null", the compare methods sort null first, and
 * equalsWithAsterisk matches null only to null. The three time strings share getMillisRemaining,
 * which extrapolates the remaining time linearly from a start time and two step counts.
 */
package de.renlezo.generalclasses.bl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Small static helpers: null defaults, comparisons that accept null, collections to text,
 * tokens, ranges, sums and the time-remaining strings of the processes.
 */
public class EasyUtil {

    public static <T> T nullValue(T value, T valueIfNull) {
        return value == null ? valueIfNull : value;
    }

    /**
     * The stack trace of t with its causes, as printStackTrace writes it.
     */
    public static String toString(Throwable t) {
        if (t == null) {
            return "null";
        }
        StringWriter writer = new StringWriter();
        // PrintWriter writes straight into the StringWriter, so the text is there to read without
        // a flush.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * Each item between prefix and suffix, the items parted by separator. Null gives "null".
     */
    public static String toString(Collection<?> items, String prefix, String suffix, String separator) {
        if (items == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder();
        for (Object item : items) {
            // Testing the builder's length puts the separator only between items, e.g. [a, b] with
            // "<", ">" and "," gives "<a>,<b>".
            if (result.length() > 0) {
                result.append(separator);
            }
            result.append(prefix).append(item).append(suffix);
        }
        return result.toString();
    }

    /**
     * Each entry as prefix, key, infix, value, suffix. Null gives "null".
     */
    public static String toString(Map<?, ?> map, String prefix, String infix, String suffix) {
        if (map == null) {
            return "null";
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            // There is no separator here: the suffix closes every entry, the last one included.
            // Entries follow the map's iteration order.
            result.append(prefix).append(entry.getKey()).append(infix).append(entry.getValue()).append(suffix);
        }
        return result.toString();
    }

    /**
     * Null sorts before any string.
     */
    public static int compareString(String a, String b) {
        if (a == null) {
            // Two nulls compare as 0, so sorting keeps them together ahead of all strings.
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    public static int compareInt(int a, int b) {
        return Integer.compare(a, b);
    }

    public static int compareLong(long a, long b) {
        return Long.compare(a, b);
    }

    /**
     * Null sorts before any number.
     */
    public static int compareLong(Long a, Long b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : Long.compare(a, b);
    }

    /**
     * The parts of text between the separators, empty ones included, in a list that may be
     * changed. "a||b" gives "a", "", "b".
     */
    public static List<String> getAllTokens(String text, char separator) {
        List<String> result = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                // Each separator closes the token before it, so adjacent separators give an empty
                // token.
                result.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator is always added, so "" gives [""] and "a|" gives ["a",
        // ""].
        result.add(text.substring(start));
        return result;
    }

    @SafeVarargs
    public static <T> List<T> createList(T... items) {
        // Copying into an ArrayList makes the list resizable, which the Arrays.asList view alone
        // is not.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static List<Integer> toList(int[] values) {
        List<Integer> result = new ArrayList<>();
        for (int value : values) {
            result.add(value);
        }
        return result;
    }

    public static SortedSet<Integer> toSortedSet(int... values) {
        return new TreeSet<>(toList(values));
    }

    public static int putInRange(int value, int minimum, int maximum) {
        // The minimum is applied last, so when minimum exceeds maximum the result is minimum; e.g.
        // (15, 0, 10) gives 10.
        return Math.max(minimum, Math.min(maximum, value));
    }

    public static String repeat(String text, int count) {
        StringBuilder result = new StringBuilder();
        // A count of zero or below gives the empty string.
        for (int i = 0; i < count; i++) {
            result.append(text);
        }
        return result.toString();
    }

    /**
     * The text in single quotes, or null without quotes.
     */
    public static String quote(String text) {
        return text == null ? "null" : "'" + text + "'";
    }

    /**
     * Half up, e.g. round(2.345, 2) gives 2.35.
     */
    public static double round(double value, int decimalPlaces) {
        // Going through Double.toString rounds the decimal text shown for the double rather than
        // its exact binary value, which can lie just below a half boundary.
        return new BigDecimal(Double.toString(value)).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Whether value matches the pattern, in which '*' stands for any text, also none.
     */
    public static boolean equalsWithAsterisk(String value, String pattern, boolean caseSensitive) {
        if (value == null || pattern == null) {
            // With a null on either side only both null match, which the reference comparison
            // yields.
            return value == pattern;
        }
        if (!caseSensitive) {
            // Upper-casing both sides makes the match ignore case; toUpperCase uses the default
            // locale.
            value = value.toUpperCase();
            pattern = pattern.toUpperCase();
        }
        // The limit -1 keeps trailing empty parts, so "a*" splits into "a" and "", and the last
        // part can still be checked as a suffix.
        String[] parts = pattern.split("\\*", -1);
        if (parts.length == 1) {
            // No asterisk means an exact match.
            return value.equals(pattern);
        }
        if (!value.startsWith(parts[0])) {
            return false;
        }
        int position = parts[0].length();
        // Middle parts are searched left to right, each after the end of the previous match,
        // taking the earliest hit; e.g. "a*b*c" on "axbyc" finds "b" at 2, moving position to 3.
        for (int i = 1; i < parts.length - 1; i++) {
            int found = value.indexOf(parts[i], position);
            if (found < 0) {
                return false;
            }
            position = found + parts[i].length();
        }
        String last = parts[parts.length - 1];
        // The length test keeps the suffix from overlapping text already matched, so "ab*ba" fails
        // on "aba" although it starts with "ab" and ends with "ba".
        return value.length() - last.length() >= position && value.endsWith(last);
    }

    /**
     * The time with seconds and milliseconds cut off.
     */
    public static long truncToMinutes(long timeInMillis) {
        // For negative times the remainder is negative, so the result moves toward zero, e.g.
        // -90000 gives -60000.
        return timeInMillis - timeInMillis % 60000;
    }

    public static long getSum(List<Long> values) {
        long sum = 0;
        for (Long value : values) {
            // Unboxing a null element throws NullPointerException.
            sum += value;
        }
        return sum;
    }

    /**
     * 0 for an empty list.
     */
    public static double getAverage(List<Long> values) {
        return values.isEmpty() ? 0 : (double) getSum(values) / values.size();
    }

    public static long getMaximum(List<Long> values) {
        // Starting from Long.MIN_VALUE makes an empty list return Long.MIN_VALUE.
        long maximum = Long.MIN_VALUE;
        for (Long value : values) {
            maximum = Math.max(maximum, value);
        }
        return maximum;
    }

    public static long getMinimum(List<Long> values) {
        // Likewise an empty list returns Long.MAX_VALUE.
        long minimum = Long.MAX_VALUE;
        for (Long value : values) {
            minimum = Math.min(minimum, value);
        }
        return minimum;
    }

    /**
     * The time still needed if the remaining steps take as long as the done ones did, or null
     * before the first step is done.
     */
    private static Long getMillisRemaining(long startTime, long numberOfSteps, long numberOfStepsDone) {
        // With no done steps there is no rate to extrapolate from, and the division below would be
        // by zero.
        if (numberOfStepsDone <= 0) {
            return null;
        }
        // Clamped at zero so a start time ahead of the clock gives no negative estimate.
        long elapsed = Math.max(0, System.currentTimeMillis() - startTime);
        // This is the remaining steps times the average time per done step. E.g. 100 steps, 25
        // done in 50000 ms gives 75 * 50000 / 25 = 150000 ms. More done than total gives 0.
        return Math.max(0, numberOfSteps - numberOfStepsDone) * elapsed / numberOfStepsDone;
    }

    /**
     * E.g. "1h 02m 03s", or "?" before the first step is done.
     */
    public static String createTimeRemainingString(long startTime, long numberOfSteps, long numberOfStepsDone) {
        Long millis = getMillisRemaining(startTime, numberOfSteps, numberOfStepsDone);
        if (millis == null) {
            return "?";
        }
        long seconds = millis / 1000;
        // Minutes and seconds are taken modulo 60 while hours are not, e.g. 3723000 ms is 3723 s,
        // giving "1h 02m 03s".
        return String.format("%dh %02dm %02ds", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    /**
     * The largest unit only, e.g. "2h", "5min", "40s", or "?".
     */
    public static String createShortTimeRemainingString(long startTime, long numberOfSteps, long numberOfStepsDone) {
        Long millis = getMillisRemaining(startTime, numberOfSteps, numberOfStepsDone);
        if (millis == null) {
            return "?";
        }
        long seconds = millis / 1000;
        // Each unit is cut down, not rounded: 7199 s gives "1h" and 119 s gives "1min".
        if (seconds >= 3600) {
            return seconds / 3600 + "h";
        }
        if (seconds >= 60) {
            return seconds / 60 + "min";
        }
        return seconds + "s";
    }

    /**
     * The clock time at which the last step is expected to be done, e.g. "2024-05-01 14:03:12".
     */
    public static String createTimeFinishedString(long startTime, long numberOfSteps, long numberOfStepsDone) {
        Long millis = getMillisRemaining(startTime, numberOfSteps, numberOfStepsDone);
        if (millis == null) {
            return "?";
        }
        // The format uses the default time zone, so the result is local clock time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + millis));
    }
}
