/*
 * Measures elapsed wall-clock time in two independent ways. start and stop time one interval, kept
 * in startTime and duration. Named tasks each record a list of lap times: start(task, parent) sets
 * a task's start time and files it under its parent, and every stop(task) adds the time since the
 * last start or stop and restarts the lap. getLabelResults then walks the parent tree from the
 * root key "" and prints each task indented, with its total, average, extremes and laps and
 * integer percentages of its parent's values.
 */
package de.renlezo.generalclasses.bl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class StopWatch {

	private long startTime = 0;
	private long duration = 0;
	/**
	 * Task name to its lap durations in milliseconds, in the order stop was called.
	 */
	private Map<String, List<Long>> times = new TreeMap<String, List<Long>>();
	/**
	 * Task name to the time its current lap began, set by start and reset by each stop.
	 */
	private Map<String, Long> startTimes = new TreeMap<String, Long>();
	/**
	 * Parent name to its child task names, kept sorted and without duplicates; tasks started with
	 * no parent are filed under the empty name, which the report uses as its root.
	 */
	private Map<String, SortedSet<String>> children = new TreeMap<String, SortedSet<String>>();


	public void start() {
		startTime = System.currentTimeMillis();
	}

	/**
	 * Math.abs turns a backwards clock step into a positive duration rather than a negative one.
	 */
	public void stop() {
		duration = Math.abs(System.currentTimeMillis() - startTime);
	}

	/**
	 * Splits milliseconds into days, hours, minutes, seconds and milliseconds by repeated
	 * division. 90061001 ms gives "01 days, 01:01:01.001", and anything under a day has no day
	 * prefix: 61001 gives "00:01:01.001".
	 */
	private String getDurationString(long duration){
		int days = (int)(duration / (86400000L));
		long rest = duration - 86400000 * days;
		int hours = (int)(rest / (3600000L));
		rest = rest - 3600000 * hours;
		int minutes = (int)(rest / (60000L));
		rest = rest - 60000 * minutes;
		int seconds = (int)(rest / (1000L));
		int milliseconds = (int) (rest - seconds * 1000);
		String outValue = String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
		if (days > 0){
			outValue = String.format("%02d days, ", days) + outValue;
		}
		return outValue;
	}
	
	/**
	 * Time since the last start(), without stopping the watch or changing duration.
	 */
	public String getCurrentDurationString(){
		return getDurationString(Math.abs(System.currentTimeMillis() - startTime));
	}
	
	public static String getCurrentTimeString(){
        SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm:ss.SSS");
        Date currentTime = new Date (System.currentTimeMillis());
        String dateString = formatter.format(currentTime);		
        return dateString;
	}

	public String getStoppedDurationString(){
	    return getDurationString(duration);
	}

	/**
	 * Calling it again for a running task restarts its lap without recording anything. A task
	 * filed under several parents is listed under each, but the report prints it only once.
	 */
	public void start(String taskName, String parentTaskName) {
		startTimes.put(taskName, System.currentTimeMillis());
		if (parentTaskName == null) {
			parentTaskName = "";
		}
		SortedSet<String> listOfChildren = children.get(parentTaskName);
		if (listOfChildren == null) {
			listOfChildren = new TreeSet<String>();
		}
		listOfChildren.add(taskName);
		children.put(parentTaskName, listOfChildren);
	}

	/**
	 * Records the lap since the last start or stop and begins the next lap, so start, stop, stop
	 * gives two consecutive laps; a task that was never started is ignored.
	 */
	public void stop(String taskName) {
		long currentTime = System.currentTimeMillis();

		if (startTimes.containsKey(taskName) == false) {
			// start was not called before.
			return;
		}
		long duration = currentTime - startTimes.get(taskName);

		List<Long> timesList = times.get(taskName);
		if (timesList == null) {
			timesList = new ArrayList<Long>();
		}
		timesList.add(duration);
		times.put(taskName, timesList);
		startTimes.put(taskName, System.currentTimeMillis());
	}
	
	private String toTimesString(List<Long> timesList){
		StringBuffer strTimes = new StringBuffer();
		boolean first = true;
		for (Long curTime : timesList){
			if (first == false){
				strTimes.append(", ");
			}
			strTimes.append(getDurationString(curTime));
			first = false;
		}
		return strTimes.toString();
	}

	private StringBuffer fillWithChars(int numberOfChars, char ch){
		StringBuffer outValue = new StringBuffer();
		for (int count = 0; count < numberOfChars; count = count + 1){
			outValue.append(ch);
		}
		return outValue;
	}
	
	
	/**
	 * Appends the line for name and then, recursively, the lines of its children one hierarchy
	 * level deeper. usedNames makes each task print at most once, which also ends the recursion
	 * when a task is its own ancestor. Children receive this task's total and average as the
	 * parent values for their percentages; -1 means there are none and leaves those columns blank.
	 */
	private StringBuffer getLabelResults(String name, int hierarchyLevel, int maxLengthOfLabel, Set<String> usedNames, long parentTotalTime, long parentAvgTime){
		StringBuffer outValue = new StringBuffer();
		long currentTotalTime = 0;
		long currentAvgTime = -1;

		if (usedNames.contains(name)){
			return outValue;
		}

		// The root "" prints no line of its own; it is called at level -1 so that its children
		// start at indent 0.
		if (name.length() > 0){
			List<Long> timesList = times.get(name);
			int numberOfChars = hierarchyLevel * 3; 
			outValue.append(fillWithChars(numberOfChars, ' '));
			outValue.append(name + ":");
			// Pads with dots so that indent, name, colon and dots add up to maxLengthOfLabel plus
			// the indent: with 60 and the name "load" that is 55 dots. A longer name gets no dots,
			// because the count is then negative.
			outValue.append(fillWithChars(maxLengthOfLabel - outValue.length() + numberOfChars, '.'));
			if (timesList == null){
				outValue.append("(no times)");
			} else {
				currentTotalTime = EasyUtil.getSum(timesList);
				currentAvgTime = Math.round(EasyUtil.getAverage(timesList));
				String percentOfParentStrTotal = "      ";
				if (parentTotalTime > 0){
					// Integer percentage of the parent's total, padded into a six-character
					// column: 250 ms of 1000 ms gives "( 25%)".
					int percentOfParent = (int)((currentTotalTime * 100)/parentTotalTime);
					String prefix1 = "(";
					if (percentOfParent < 100){
						prefix1 += " ";
					}
					if (percentOfParent < 10){
						prefix1 += " ";
					}
					percentOfParentStrTotal = prefix1+percentOfParent + "%)";
				}
				String percentOfParentStrAvg = "      ";
				if (parentAvgTime > 0){
					int percentOfParent = (int)((100 * currentAvgTime) /parentAvgTime);
					String prefix2 = "(";
					if (percentOfParent < 100){
						prefix2 = "( ";
					}
					if (percentOfParent < 10){
						prefix2 = "(  ";
					}
					percentOfParentStrAvg = prefix2+percentOfParent + "%)";
				}
				// Several laps print total, average, maximum, minimum and every lap; a single lap
				// prints only that time and its share of the parent's average.
				if (timesList.size() > 1){
					outValue.append("total="+getDurationString(currentTotalTime) + " " + percentOfParentStrTotal + ""
							+ ",avg="+getDurationString(currentAvgTime)+ " " + percentOfParentStrAvg + ""
							+ ",max="+getDurationString(EasyUtil.getMaximum(timesList))
							+ ",min="+getDurationString(EasyUtil.getMinimum(timesList))
					+ ",details="+toTimesString(timesList));
				} else {
					outValue.append("...."+getDurationString(timesList.get(0)) + " " + percentOfParentStrAvg);
				}
			}

			outValue.append("\n");

		}

		usedNames.add(name);

		SortedSet<String> childNames = children.get(name);
		if (childNames != null){
			for (String childName : childNames){
				outValue.append(getLabelResults(childName, hierarchyLevel + 1, maxLengthOfLabel, usedNames, currentTotalTime, currentAvgTime));
			}
		}
		return outValue;
	}

	public String getLabelResults(){
		return getLabelResults(60);
	}
	
	public String getLabelResults(int maxLengthOfLabel){
		TreeSet<String> usedNames = new TreeSet<String>();
		// Starts at the root "" with no parent times. Afterwards, each timed task that no chain of
		// parents links to the root is printed at level 0 together with its own children. Tasks
		// started but never stopped appear only through the tree, marked "(no times)".
		StringBuffer outValue = getLabelResults("", -1, maxLengthOfLabel, usedNames, -1, -1);
		Set<String> notUsedNames = new TreeSet<String>();
		notUsedNames.addAll(times.keySet());
		notUsedNames.removeAll(usedNames);
		for (String name : notUsedNames){
			outValue.append(getLabelResults(name, 0, maxLengthOfLabel, usedNames, -1, -1));
		}
		return outValue.toString();
	}




}
