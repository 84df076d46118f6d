/*
 * Keeps recent text messages grouped by event type and by the wall-clock second they were logged
 * in, and renders them as text or writes them to a file. Each message is added on its own new
 * thread, while reads and writes of the shared maps go through methods synchronized on the
 * instance. Seconds older than secondsToKeep are dropped whenever a message is added and whenever
 * a view is rendered. A disabled log ignores messages and renders only a placeholder.
 */
package de.renlezo.brightsound.bl;

import android.content.Context;

import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;
import de.renlezo.generalclasses.bl.EasyFile;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class EventLog {
	
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	/**
	 * Per type, a map from second start in milliseconds to the messages of that second; both
	 * levels are sorted, so output runs by type name and then oldest second first.
	 */
	private SortedMap<EventType, SortedMap<Long, List<String>>> eventMap = new TreeMap<EventType, SortedMap<Long, List<String>>>();
	/**
	 * Every second that has messages under any type, so clean can find expired seconds without
	 * walking each type's map.
	 */
	private Set<Long> allSecondsWithEvens = new HashSet<Long>();
	private long secondsToKeep = 0;
	private boolean enabled;
	
	public EventLog(long secondsToKeep, boolean enabled){
		this.enabled = enabled;
		this.secondsToKeep = secondsToKeep;
	}
	/**
	 * Truncates now to the start of its second, e.g. 1234567 ms becomes 1234000.
	 */
	private long getCurrentSecondInMillis() {
		return (System.currentTimeMillis()/1000)*1000;
	}
	public void logAsynchronously(final EventType type, final String message) {
		if (!enabled){
			return;
		}
		try{
			// Taken on the caller's thread so the message is filed under the time of the call, not
			// the time the worker thread runs.
			final long second = getCurrentSecondInMillis();
			Thread logThread = new Thread(){
				@Override
				public void run() {
					logInternally(type, message, second);
				}
			};
			logThread.start();
		}catch(Throwable t){
			BrightSoundUtil.handleError(null, t, null, false);
		}
	}
	
	/**
	 * Creates the type's map and the second's list on first use, then appends the message and
	 * expires old seconds.
	 */
	private synchronized void logInternally(final EventType type,
			final String message, final long second) {
		allSecondsWithEvens.add(second);
		SortedMap<Long, List<String>> definedEvents = eventMap.get(type);
		if (definedEvents == null){
			definedEvents = new TreeMap<Long, List<String>>();
			eventMap.put(type, definedEvents);
		}
		List<String> messageList = definedEvents.get(second);
		if (messageList == null){
			messageList = new ArrayList<String>();
			definedEvents.put(second, messageList);
		}
		messageList.add(message);
		clean(second);
	}
	/**
	 * Collects expired seconds first and removes them afterwards, since removing while iterating
	 * the set would fail. With secondsToKeep 60, a second 61000 ms back is dropped and one exactly
	 * 60000 ms back is kept. Type entries stay even when emptied, so they still appear in the
	 * overview with count 0.
	 */
	private synchronized void clean(long currentSecond) {
		List<Long> secondsToRemove = new ArrayList<Long>();
		for (Long nextSecondsWithEvents:this.allSecondsWithEvens){
			long difference = currentSecond - nextSecondsWithEvents;
			if (difference > secondsToKeep*1000){
				secondsToRemove.add(nextSecondsWithEvents);
			}
		}
		for (Long next:secondsToRemove){
			for (EventType nextDefinedEvent:eventMap.keySet()){
				eventMap.get(nextDefinedEvent).remove(next);
			}
			this.allSecondsWithEvens.remove(next);
		}
	}
	
	private synchronized void clean(){
		clean(getCurrentSecondInMillis());
	}
	
	/**
	 * A null type renders the message count per type; otherwise each kept second of that type is
	 * listed.
	 */
	public synchronized String toString(EventType type, boolean showCurrentTime) {
		if (!enabled){
			return "(disabled)";
		}
		clean();

		StringBuilder result = new StringBuilder();
		if (showCurrentTime){
			String date = timeFormat.format(new Date());
			result.append(date).append("\n");
		}
		if (type == null){
			result.append(overviewToString());
		} else {
			result.append(type.getName()).append(":\n");
			result.append(typeToString(type));
		}
		

		return result.toString();
	}
	private synchronized String typeToString(EventType type) {
		long currentTimeInMillis = System.currentTimeMillis();
		StringBuilder result = new StringBuilder();
		SortedMap<Long, List<String>> definedEvents = eventMap.get(type);
		for (Long nextSecond:definedEvents.keySet()){
			// Age in whole seconds, from the start of the stored second to now.
			long diffSeconds = (currentTimeInMillis - nextSecond) / 1000;
			String message = EasyUtil.toString(definedEvents.get(nextSecond), "\n - '", "'", "");
			result.append("[" + diffSeconds + "]: " + message + "\n");
		}
		return result.toString();
	}
	private synchronized String overviewToString() {
		StringBuilder result = new StringBuilder();
		for (EventType nextDefinedEvent:eventMap.keySet()){
			int number = countAll(eventMap.get(nextDefinedEvent));
			result.append(nextDefinedEvent.getName() + ": " + number + "\n");
		}
		return result.toString();
	}
	private synchronized int countAll(SortedMap<Long, List<String>> sortedMap) {
		int number = 0;
		for (Long nextMapKey:sortedMap.keySet()){
			number = number + sortedMap.get(nextMapKey).size();
		}
		return number;
	}
	public synchronized List<EventType> getTypes() {
		return new ArrayList<EventType>(eventMap.keySet());
	}
	
	/**
	 * Writes the full dump to a file named after the given time inside the eventLog folder of the
	 * application directory, creating the folder if needed, then shows the path in a toast.
	 */
	public synchronized void saveLog(Context context, long currentTime) throws Exception {
		File appDir = BrightSoundUtil.getApplicationDir(context);
		File eventLogDir = new File(appDir, "eventLog");
		eventLogDir.mkdirs();
		String fileName = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss").format(currentTime) + ".txt";
		File outputFile = new File(eventLogDir, fileName);
		EasyFile.writeStringToFile(outputFile, allDataToString());
		EasyAndroidGUIUtil.toast(context, "Log written to file '" + outputFile.getAbsolutePath() + "'.", 10000);
	}
	private synchronized String allDataToString() {
		if (!enabled){
			return "(event log disabled)";
		}
		StringBuilder result = new StringBuilder();
		// Calling the synchronized toString here works because the lock is reentrant; each call
		// expires old seconds again.
		result.append(toString(null, true));

		for (EventType nextType:eventMap.keySet()){
			result.append("\n#################### " + nextType.getName() + ": ######################\n");
			result.append(toString(nextType, false));
			result.append("\n##########################################\n");
		}
		return result.toString();
	}
	
	
}
