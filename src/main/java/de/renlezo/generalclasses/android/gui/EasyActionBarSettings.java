/*
 * Holds the mutable look of an EasyActionBar, which reads these values on every layout and draw.
 * Changing a setting neither redraws the bar nor triggers a new layout, so a caller must call
 * redraw afterward; the defaults give a flat gray bar, 48-pixel rows with no gaps or dividers, and
 * white 18 DIP text.
 */
package de.renlezo.generalclasses.android.gui;

import android.graphics.Color;

/**
 * The look of an EasyActionBar: its background gradient, row sizes, dividers, default font size
 * and the left border that components without their own get.
 */
public class EasyActionBarSettings {

    private int gradientColorTop = Color.GRAY;
    private int gradientColorMiddle = Color.GRAY;
    private int gradientColorBottom = Color.GRAY;
    /**
     * The fraction of the bar height where the middle color sits; it is multiplied by getHeight()
     * and truncated to whole pixels.
     */
    private double gradientMiddlePosShare = 0.5;
    /**
     * Used directly as pixels for drawing, hit rectangles and getRequiredHeight.
     */
    private int rowHeight = 48;
    private int distanceBetweenComponents = 0;
    private int distanceBetweenRows = 0;
    private int rowDividerColor = Color.BLACK;
    /**
     * At 0, onDraw draws no divider and advances no extra space.
     */
    private int rowDividerSize = 0;
    /**
     * Given in DIP and converted to pixels for the device only when a row is measured.
     */
    private float defaultFontSizeDIP = 18f;
    private int defaultFontColor = Color.WHITE;
    /**
     * Given only to components whose own left border size is still null when they are added.
     */
    private int defaultComponentLeftBorderSize = 0;
    private int defaultComponentLeftBorderColor = Color.BLACK;

    /**
     * The stored values are not checked; the share is applied as given.
     */
    public void setGradientBackground(int colorTop, int colorMiddle, int colorBottom, double middlePosShare) {
        this.gradientColorTop = colorTop;
        this.gradientColorMiddle = colorMiddle;
        this.gradientColorBottom = colorBottom;
        this.gradientMiddlePosShare = middlePosShare;
    }

    public void setRowHeigt(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public void setDistanceBetweenComponents(int distance) {
        this.distanceBetweenComponents = distance;
    }

    public void setDistanceBetweenRows(int distance) {
        this.distanceBetweenRows = distance;
    }

    public void setRowDividerColor(int color) {
        this.rowDividerColor = color;
    }

    public void setRowDividerSize(int size) {
        this.rowDividerSize = size;
    }

    public void setDefaultFontSizeDIP(float fontSizeDIP) {
        this.defaultFontSizeDIP = fontSizeDIP;
    }

    public void setDefaultComponentLeftBorder(int size, int color) {
        this.defaultComponentLeftBorderSize = size;
        this.defaultComponentLeftBorderColor = color;
    }

    public int getGradientColorTop() {
        return gradientColorTop;
    }

    public int getGradientColorMiddle() {
        return gradientColorMiddle;
    }

    public int getGradientColorBottom() {
        return gradientColorBottom;
    }

    public double getGradientMiddlePosShare() {
        return gradientMiddlePosShare;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public int getDistanceBetweenComponents() {
        return distanceBetweenComponents;
    }

    public int getDistanceBetweenRows() {
        return distanceBetweenRows;
    }

    public int getRowDividerColor() {
        return rowDividerColor;
    }

    public int getRowDividerSize() {
        return rowDividerSize;
    }

    public float getDefaultFontSizeDIP() {
        return defaultFontSizeDIP;
    }

    public int getDefaultFontColor() {
        return defaultFontColor;
    }

    public int getDefaultComponentLeftBorderSize() {
        return defaultComponentLeftBorderSize;
    }

    public int getDefaultComponentLeftBorderColor() {
        return defaultComponentLeftBorderColor;
    }
}
