/*
 * Collects the chart's data sets and works out one shared date axis for them. The constructor
 * takes the smallest first day index and the largest last day index over all non-empty sets. With
 * a weekday filter it then pulls both ends inward to matching days and counts only the matching
 * days in between. matches decides whether a date passes a filter, and getNormalizedIndexedDate
 * places a date on 0..1 along that axis. Everything is fixed at construction, and the getters only
 * read it.
 */
package de.renlezo.generalclasses.android.gui.chartview;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

public class ChartData {
    /**
     * Day index bounds over all non-empty sets; both stay null when every set is empty.
     */
    private Long firstDateIndex = null;
    private Long lastDateIndex = null;
    /**
     * Every day in the range with no filter, only matching days with one; null while empty.
     */
    private Long numberOfIndexDates = null;
	private boolean empty = true;
	private List<ChartDataSet> dataSets;
    /**
     * Null means every day counts.
     */
    private ChartData.WeekDayFilter weekDayFilter;

    public ChartData(List<ChartDataSet> dataSets, ChartData.WeekDayFilter weekDayFilter){
		this.dataSets = dataSets;
		this.weekDayFilter = weekDayFilter;
    	for(ChartDataSet dataSet : dataSets){
    		if (! dataSet.isEmpty()){
    			// The first non-empty set seeds both bounds, and later sets only widen them.
    			if (firstDateIndex == null){
    				firstDateIndex = dataSet.getFirstDate().getDayIndex();
    			} else {
    				firstDateIndex = Math.min(firstDateIndex, dataSet.getFirstDate().getDayIndex());
    			}
    			if (lastDateIndex == null){
    				lastDateIndex = dataSet.getLastDate().getDayIndex();
    			} else {
    				lastDateIndex = Math.max(lastDateIndex, dataSet.getLastDate().getDayIndex());
    			}
    			empty = false;
    		}
    	}

    	// Both bounds are set together, so this is false only when no set had data.
    	if ((lastDateIndex != null) && (firstDateIndex != null)){
            if (weekDayFilter == null){
                numberOfIndexDates = lastDateIndex -firstDateIndex + 1;
            } else {
                // Any weekday recurs within seven days, so each loop stops within six steps: a
                // Wednesday start with a MONDAY filter moves five days forward to the next Monday.
                while(!matches(IndexedDate.createByIndex(firstDateIndex), weekDayFilter)){
                    firstDateIndex++;
                }
                while(!matches(IndexedDate.createByIndex(lastDateIndex), weekDayFilter)){
                    lastDateIndex--;
                }
                numberOfIndexDates = 0L;
                IndexedDate indexedDate = IndexedDate.createByIndex(firstDateIndex);
                // indexedDate is advanced in step with date, so both always name the same day.
                for(long date = firstDateIndex; date <= lastDateIndex; date++){
                    if (matches(indexedDate, weekDayFilter )){
                        numberOfIndexDates++;
                    }
                    indexedDate = indexedDate.getNextDate();
                }
            }
        }
	}

    /**
     * A null filter matches every date, and each named day compares against its Calendar constant.
     * CURRENT_DAY compares against today's weekday at call time, so the same data can give a
     * different axis on another day. Any other value returns false.
     */
    public static boolean matches(IndexedDate indexedDate, WeekDayFilter weekDayFilter) {
        if (weekDayFilter == null){
            return true;
        }
        if (weekDayFilter == WeekDayFilter.CURRENT_DAY) {
            Calendar calendar = new GregorianCalendar();
            if (calendar.get(Calendar.DAY_OF_WEEK) == indexedDate.getWeekDayCalendarConstant()){
                return true;
            } else {
                return false;
            }
        }

        if (weekDayFilter == WeekDayFilter.MONDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.MONDAY){
                return true;
            } else {
                return false;
            }
        }
        if (weekDayFilter == WeekDayFilter.TUESDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.TUESDAY){
                return true;
            } else {
                return false;
            }
        }
        if (weekDayFilter == WeekDayFilter.WEDNESDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.WEDNESDAY){
                return true;
            } else {
                return false;
            }
        }
        if (weekDayFilter == WeekDayFilter.THURSDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.THURSDAY){
                return true;
            } else {
                return false;
            }
        }
        if (weekDayFilter == WeekDayFilter.FRIDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.FRIDAY){
                return true;
            } else {
                return false;
            }
        }
        if (weekDayFilter == WeekDayFilter.SATURDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.SATURDAY){
                return true;
            } else {
                return false;
            }
        }
        if (weekDayFilter == WeekDayFilter.SUNDAY) {
            if (indexedDate.getWeekDayCalendarConstant() == Calendar.SUNDAY){
                return true;
            } else {
                return false;
            }
        }

       return false;
    }


    /**
     * Null while empty, so callers check isEmpty before unboxing.
     */
    public Long getFirstDateIndex() {
		if (empty){
    		return null;
    	}
		return firstDateIndex;
	}
	public Long getLastDateIndex() {
		if (empty){
    		return null;
    	}
		return lastDateIndex;
	}
	public Long getNumberOfIndexDates() {
		return numberOfIndexDates;
	}
	public List<ChartDataSet> getDataSets() {
		return dataSets;
	}

	/**
	 * Normalize one date
	 * @param indexedDate
	 * @return for the first date in the dataset 0.0 is returned, for the last date 1.0 and for a date in the middle 0.5 (if it is exactly in the middle)
	 */
	public double getNormalizedIndexedDate(IndexedDate indexedDate){
		// a single date stands at the start
		if (empty || numberOfIndexDates <= 1){
			return 0.0;
    	}
		// With no filter each day is one step: first=100 with 11 dates puts day 105 at 5/10 = 0.5.
		// With a filter matching days are seven apart, so the distance is divided by 7: first=100
		// with 3 dates puts day 107 at (7/7)/2 = 0.5.
		if (weekDayFilter == null) {
            return ((double)(indexedDate.getDayIndex() - firstDateIndex)) / (numberOfIndexDates - 1.0);
        } else {
            return ((double)(indexedDate.getDayIndex() - firstDateIndex) / 7.0) / (numberOfIndexDates - 1.0);
        }
	}

	public boolean isEmpty() {
		return empty;
	}

    public ChartData.WeekDayFilter getWeekDayFilter() {
        return weekDayFilter;
    }

    public enum WeekDayFilter{
        CURRENT_DAY,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATURDAY,
        SUNDAY
    }
}
