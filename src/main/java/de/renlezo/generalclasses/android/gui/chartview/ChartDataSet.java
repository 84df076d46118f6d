/*
 * Holds one series of values keyed by date and prepares it for drawing. The constructor first
 * derives a rounded value range and label positions, then scales every value into 0..1 against
 * that range. The order matters, because normalizeData reads the minValue and maxValue that
 * calculateScaleValues leaves behind. Afterwards the raw values only decide isEmpty, while the
 * view reads the normalized maps, type, side, colours and grid flag.
 */
package de.renlezo.generalclasses.android.gui.chartview;

import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class ChartDataSet {
	/**
	 * Sorted by date, so its first and last keys are the set's date bounds.
	 */
	private SortedMap<IndexedDate, Double> rawData;
	private ChartType chartType;
	private ScaleLeftOrRight scaleLeftOrRight;
	/**
	 * The normalized value per date
	 */
	private SortedMap<IndexedDate, Double> normalizedData;
	/**
	 * Bounds after rounding outward to the label unit, so they enclose every raw value.
	 */
	private double maxValue;
	private double minValue;
	private int numberOfLabelPoints;
	private boolean drawHorizontalGrid;
	
	/**
	 * the normalized position of markers with label. The key is the formatted value that should be shown. The value is the normalized position
	 */
	private SortedMap<String, Double> normalizedLabelPositions;

	/**
	 * Defines a line or bar with values
	 * @param name
	 * @param rawData
	 * @param chartType
	 * @param scaleLeftOrRight
	 * @param givenMin if null then min value is used, if you set a value here then you have equal scale on left and right side
	 * @param givenMax if null then max value is used, if you set a value here then you have equal scale on left and right side
	 * @param numberOfLabelPoints
	 * @param drawHorizontalGrid
	 */
	public ChartDataSet(String name, SortedMap<IndexedDate, Double> rawData,
			ChartType chartType, ScaleLeftOrRight scaleLeftOrRight, Double givenMin, Double givenMax, int numberOfLabelPoints, boolean drawHorizontalGrid, int outlineColor, int fillColor) {
		super();
		this.rawData = rawData;
		this.chartType = chartType;
		this.scaleLeftOrRight = scaleLeftOrRight;
		this.numberOfLabelPoints = numberOfLabelPoints;
		this.drawHorizontalGrid = drawHorizontalGrid;
		this.outlineColor = outlineColor;
		this.fillColor = fillColor;
		// Must run before normalizeData, which uses the min and max set here.
		calculateScaleValues(rawData, givenMin, givenMax);
		normalizedData = normalizeData(rawData, givenMin, givenMax);
	}
	
	private int outlineColor;

	private int fillColor;
	

	/**
	 * Given bounds are only a starting point, and each raw value can still widen them. givenMin 0
	 * with data 5..20 keeps 0 as the minimum, while data down to -3 moves it to -3.
	 */
	private void calculateScaleValues(SortedMap<IndexedDate, Double> rawData, Double givenMin, Double givenMax) {
		for(Double value : rawData.values()){
			if (givenMin == null){
				givenMin = value;
			} else {
				givenMin = Math.min(givenMin, value);
			}
			if (givenMax == null){
				givenMax = value;
			} else {
				givenMax = Math.max(givenMax, value);
			}
		}
		
		minValue = EasyUtil.nullValue(givenMin, 0.0);
		maxValue = EasyUtil.nullValue(givenMax, 1.0);
		
		// The rough gap between labels picks a rounding unit and a decimal count. A range of 44
		// with 5 label points gives 44/5 = 8.8, which falls in the >1.0 band: unit 1 and no
		// decimals. Below 0.0001 the unit stays 1.0.
		double overRangeTotal = maxValue - minValue;
		double minPossibleRangeForFormatting = overRangeTotal / numberOfLabelPoints;
		double decimalPlaceFactor = 1.0;
		int decimalPlaces = 0;
		if(minPossibleRangeForFormatting > 100000.0){
			decimalPlaceFactor = 100000.0;
			decimalPlaces = 0;
		} else if (minPossibleRangeForFormatting > 10000.0){
			decimalPlaceFactor = 10000.0;
			decimalPlaces = 0;
		} else if (minPossibleRangeForFormatting > 1000.0){
			decimalPlaceFactor = 1000.0;
			decimalPlaces = 0;
		} else if (minPossibleRangeForFormatting > 100.0){
			decimalPlaceFactor = 100.0;
			decimalPlaces = 0;
		} else if (minPossibleRangeForFormatting > 10.0){
			decimalPlaceFactor = 10.0;
			decimalPlaces = 0;
		} else if (minPossibleRangeForFormatting > 1.0){
			decimalPlaceFactor = 1.0;
			decimalPlaces = 0;
		} else if (minPossibleRangeForFormatting > 0.5){
			decimalPlaceFactor = 0.5;
			decimalPlaces = 1;
		} else if (minPossibleRangeForFormatting > 0.25){
			decimalPlaceFactor = 0.25;
			decimalPlaces = 2;
		} else if (minPossibleRangeForFormatting > 0.1){
			decimalPlaceFactor = 0.1;
			decimalPlaces = 1;
		} else if (minPossibleRangeForFormatting > 0.01){
			decimalPlaceFactor = 0.01;
			decimalPlaces = 2;
		} else if (minPossibleRangeForFormatting > 0.001){
			decimalPlaceFactor = 0.001;
			decimalPlaces = 3;
		} else if (minPossibleRangeForFormatting > 0.0001){
			decimalPlaceFactor = 0.0001;
			decimalPlaces = 4;
		}
		
		// Bounds move outward to whole units: 3.2..46.7 with unit 1 becomes 3..47.
		maxValue = Math.ceil(maxValue / decimalPlaceFactor) * decimalPlaceFactor;
		minValue = Math.floor(minValue / decimalPlaceFactor) * decimalPlaceFactor;
		// equal bounds, as with one value, get one rounding unit between them
		if (maxValue == minValue){
			maxValue = minValue + decimalPlaceFactor;
		}
		normalizedLabelPositions = new TreeMap<>();
		double over_all = maxValue - minValue;
		// Continuing 3..47 with 5 points, 44/4 = 11 is already a whole unit, giving labels 3, 14,
		// 25, 36, 47. A step that was rounded up can push later labels past maxValue; the loop
		// stops there, so fewer labels may appear.
		double stepNotRounded = over_all / (numberOfLabelPoints - 1);
		double step = Math.ceil(stepNotRounded / decimalPlaceFactor) * decimalPlaceFactor;
		for(int i = 0; i < numberOfLabelPoints; i++){
			double yValue = minValue + i * step;
			yValue = EasyUtil.round(yValue, decimalPlaces);
			if (yValue > maxValue){
				break;
			}
			// Keys are the value as text, such as "14.0", so the map orders them as text; equal
			// rounded texts collapse into one entry.
			normalizedLabelPositions.put(yValue + "", (yValue - minValue) / over_all);
		}
	}

	private SortedMap<IndexedDate, Double> normalizeData(SortedMap<IndexedDate, Double> rawData, Double givenMin, Double givenMax) {
		// Every raw value lies inside the rounded bounds, so results fall in 0..1, with min at 0
		// and max at 1.
		double dataRange = maxValue - minValue;
		SortedMap<IndexedDate, Double> result = new TreeMap<>();
		for(Map.Entry<IndexedDate, Double> entry : rawData.entrySet()){
			result.put(entry.getKey(), (entry.getValue() - minValue) / dataRange);
		}
		return result;
	}

	/**
	 * Null without data; ChartData only asks sets that are not empty.
	 */
	public IndexedDate getFirstDate() {
		if (normalizedData.size() == 0) {
			return null;
		}
		return normalizedData.firstKey();
	}

	public IndexedDate getLastDate() {
		if (normalizedData.size() == 0) {
			return null;
		}
		return normalizedData.lastKey();
	}

	public SortedMap<IndexedDate, Double> getNormalizedData() {
		return normalizedData;
	}

	public ChartType getChartType() {
		return chartType;
	}

	public ScaleLeftOrRight getScaleLeftOrRight() {
		return scaleLeftOrRight;
	}

	public double getMaxValue() {
		return maxValue;
	}
	public double getMinValue() {
		return minValue;
	}

	public SortedMap<String, Double> getNormalizedLabelPositions() {
		return normalizedLabelPositions;
	}
	
	public boolean isDrawHorizontalGrid() {
		return drawHorizontalGrid;
	}
	
	public boolean isEmpty(){
		return rawData.isEmpty();
	}

	public int getFillColor() {
		return fillColor;
	}

	public int getOutlineColor() {
		return outlineColor;
	}

	public enum ChartType {
		LINE, BAR
	}

	public enum ScaleLeftOrRight {
		LEFT, RIGHT
	}

}
