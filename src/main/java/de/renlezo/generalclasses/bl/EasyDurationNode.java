/*
 * Builds a tree of named timers for profiling nested steps and renders it as an indented text
 * report. A node starts timing when it is created, and each stop() appends the time since the
 * latest start to its list of durations, so one node can collect many runs. startChild looks up or
 * creates a child by label. The static helpers accept a null node and then do nothing, so
 * measuring can be switched off by passing null. The report walks the tree from the root and
 * shows, per node, the total, average, count, min and max, plus its share of the parent's total
 * and average.
 */
package de.renlezo.generalclasses.bl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * a node in a tree of measurements. 
 * It shows the time that each of the measured parts of the tree did take
 */
public class EasyDurationNode implements Comparable<EasyDurationNode> , Serializable{

	private static final long serialVersionUID = -8901812127895257654L;
	
	private String label;

	/**
	 * Null until the first start; stop() is ignored while it is null.
	 */
	private Long lastStartTime = null;
	//one entry per start/stop measurement
	private List<Long> durations = new ArrayList<Long>();
	
	private static long nextID;
	/**
	 * Assigned from a static counter in creation order; compareTo orders nodes by it.
	 */
	private Long id = nextID++;

	/**
	 * Keyed by label, so a repeated label reuses one child, and the report lists children in label
	 * order.
	 */
	private SortedMap<String, EasyDurationNode> children = new TreeMap<String, EasyDurationNode>();
	
	public EasyDurationNode(String label) {
		this.label = label;
		// Timing begins at construction, so a new child need not be started separately.
		start();
	}
	
	public static void stop(EasyDurationNode node){
		if (node==null){
			return;
		}
		node.stop();
	}
	
	public static void start(EasyDurationNode node){
		if (node==null){
			return;
		}
		node.start();
	}
	
	public static EasyDurationNode startChild(EasyDurationNode node, String childLabel){
		if (node==null){
			return null;
		}
		return node.startChild(childLabel);
	}
	

	public static void stopChild(EasyDurationNode node, String childLabel){
		if (node==null){
			return;
		}

		node.stopChild(childLabel);
	}
	
	public static String getLabelResults(EasyDurationNode node, int labelWidth){
		if (node==null){
			return "";
		}
		return node.getLabelResults(labelWidth);
	}
	
	public static String getLabelResults(EasyDurationNode node){
		if (node==null){
			return "";
		}
		return node.getLabelResults();
	}
	
	private void stop(){
		if (lastStartTime != null){
			// Each stop adds one entry measured from the latest start, because lastStartTime is
			// not cleared.
			durations.add(Math.max(0, System.nanoTime()-lastStartTime)); //System.nanotime should not fall backward but if it does the result could be negative. That's why Math.max...
		}
	}

	private void start() {
		lastStartTime = System.nanoTime();
	}
	   
    private String getDurationString(long durationInNanos) {

    	// Example: 3,723,004,000,000 ns is 3,723,004 ms, which gives 1 hour, 2 minutes, 3 seconds
    	// and 4 ms, printed as "01:02:03.004".
    	long millis = durationInNanos/1000000;
    	int days = (int) (millis / (24 * 60 * 60 * 1000));
    	millis = millis - (days * 1000 * 60 * 60 * 24);
	    int hours = (int) (millis / (1000 * 60 * 60));
	    millis = millis - (hours * 1000 * 60 * 60);
	    int minutes = (int) (millis / (1000 * 60));
	    millis = millis - (minutes * 1000 * 60);
	    int seconds = (int) (millis / (1000));
	    millis = millis - (seconds * 1000);
	    
	    String daysString = "";
	    if (days > 0){
	    	// The day count is printed only when there is at least one whole day.
	    	daysString = String.format("%02d days, ", days);
	    }
	    
	    return daysString +String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
    }
    
	private EasyDurationNode startChild(String childLabel) {
		EasyDurationNode child = children.get(childLabel);
		// An existing child is restarted, so its next stop adds another entry to the same
		// durations list.
		if (child != null){
			child.start();
			return child;
		}
		child = new EasyDurationNode(childLabel);
		children.put(childLabel, child);
		return child;
	}

	private void stopChild(String childLabel) {
		EasyDurationNode child = children.get(childLabel);
		if (child == null){
			// Stopping an unknown label is silently ignored.
			return;
		}
		child.stop();
	}

	private String toTimesString(List<Long> durations, int maxCount) {
		int i = 0;
		boolean firstLine = true;
		StringBuffer text = new StringBuffer();
		for (Long duration: durations){
			if (i >= maxCount){
				// With maxCount 20 and 25 durations, 20 values are listed, followed by " [+5
				// more...]".
				text.append(" [+"+(durations.size()-maxCount)+" more...]");
				return text.toString();
			}
			
			if (firstLine == false){
				text.append(", ");
			}
			
			text.append(getDurationString(duration));
			
			firstLine = false;
			i++;
		}
		return text.toString();
	}

	private StringBuffer getLabelResults(int indent, int labelWidth, long parentTotal, long parentAvg) {
		StringBuffer text = new StringBuffer();

		text.append(fillWithChars(3*indent, ' '));
		text.append(label + ":");
		// The dots pad the line so the value column starts at labelWidth + 3*indent. With
		// labelWidth 60, the root's values (indent -1) start at column 57, its children's at 60
		// and its grandchildren's at 63.
		text.append(fillWithChars(labelWidth-text.length() + 3*indent, '.'));
		long total = 0;
		// When there are no durations, avg stays -1 and total stays 0, so the children of such a
		// node show no percentages.
		long avg = -1;
		if ((durations == null) || (durations.isEmpty())){
			text.append("(no durations)");
		}else{
			total = EasyUtil.getSum(durations);
			avg = Math.round(EasyUtil.getAverage(durations));
			
			String percentString = "      ";
			String percentStringShortened ="      ";
			
			if (parentTotal > 0){
				// This is the truncated share of the parent's total. 250 of 1000 gives "( 25%)", 5
				// gives "(  5%)" and 100 gives "(100%)", so values up to 999 fill six characters,
				// like the blank default.
				int percentageRaw = (int)((total*100) / parentTotal); 
				String percentPreString = "( ";
				if (percentageRaw >= 100){
					percentPreString = "(";
				}
				String numberToReplace = "{"+percentageRaw+"}";
				String percentNumberString = percentPreString+numberToReplace+"%)";
				percentString = percentNumberString.replace(numberToReplace, ""+percentageRaw);
				if (percentageRaw < 10){
					percentString = percentString.replace("(", "( ");
				}
			}
			
			if (parentAvg > 0){
				// Same format, comparing this node's average with the parent's average.
				int percentageAvgRaw = (int)((avg*100) / parentAvg); 
				String percentAvgPreString = "( ";
				if (percentageAvgRaw >= 100){
					percentAvgPreString = "(";
				}
				String numberToReplace = "{"+percentageAvgRaw+"}";
				String percentNumberString = percentAvgPreString+numberToReplace+"%)";
				percentStringShortened = percentNumberString.replace(numberToReplace, ""+percentageAvgRaw);
				if (percentageAvgRaw < 10){
					percentStringShortened = percentStringShortened.replace("(", "( ");
				}
			}
			
			if (durations.size() > 1){
				text.append("total="+getDurationString(total) + " " + percentString + ", avg="+getDurationString(avg)+" "+percentStringShortened+", count="+durations.size()+", max="+getDurationString(EasyUtil.getMaximum(durations))+", min="+getDurationString(EasyUtil.getMinimum(durations))+", details={"+toTimesString(durations, 20)+"}");
			}else{
				// With one run, only that duration and its share of the parent's average are
				// shown.
				text.append("...."+getDurationString(durations.get(0)) + " " + percentStringShortened);
			}
		}
		text.append("\n");
		for (EasyDurationNode child: children.values()){
			// Passes this node's total and average down, so each child's percentages are relative
			// to this node.
			text.append(child.getLabelResults(indent+1, labelWidth, total, avg));
		}
		
		return text;
	}

	private String getLabelResults() {
		return getLabelResults( 60);
	}
	
	private String getLabelResults(int labelWidth) {
		// Indent -1 keeps the root unindented, and parent values of -1 suppress percentages on the
		// root line.
		return getLabelResults(-1, labelWidth, -1, -1).toString();
	}
	
	private StringBuffer fillWithChars(int count, char c) {
		StringBuffer chars = new StringBuffer();
		for (int i = 0; i < count; i++){
			chars.append(c);
		}
		return chars;
	}

	@Override
	public int compareTo(EasyDurationNode another) {
		if (another == null){
			// Any node sorts after null.
			return 1;
		}
		return EasyUtil.compareLong(this.id, another.id);
	}

	
}
