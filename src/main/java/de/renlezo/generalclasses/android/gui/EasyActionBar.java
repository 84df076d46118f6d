/*
 * A custom view that draws a gradient background, then each row of components with dividers
 * between rows, and records where every component landed. onDraw lays out each row by measuring
 * the visible components, dropping the lowest priority scores until the row fits the width, and
 * placing LEFT components from the left and RIGHT ones from the right. The rectangles from the
 * last successful draw form the only state shared with onTouchEvent, which sends an ACTION_DOWN to
 * the component whose rectangle holds the touch point. Adding a component schedules a redraw.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A bar of one or more rows of EasyActionBarComponents on the settings' gradient. In each row the
 * LEFT components line up from the left edge, the RIGHT ones from the right edge; when the row is
 * too narrow, the components with the lowest priority score are left out. A tap goes to the
 * component under the finger.
 */
public class EasyActionBar extends View {

    private final Activity activity;
    private final EasyActionBarSettings settings;
    /**
     * One list per row, created in the constructor; the row count never changes afterward.
     */
    private final List<List<EasyActionBarComponent>> rows = new ArrayList<>();
    /**
     * The rectangles of the last draw; taps are matched against them.
     */
    private Map<EasyActionBarComponent, Rect> componentRects = new TreeMap<>();

    public EasyActionBar(Activity activity, int numberOfRows, EasyActionBarSettings settings) {
        super(activity);
        this.activity = activity;
        this.settings = settings;
        for (int i = 0; i < numberOfRows; i++) {
            rows.add(new ArrayList<EasyActionBarComponent>());
        }
    }

    /**
     * Example: 2 rows, row height 48, row distance 4 and divider size 2 give 2*48 + 1*(4+2) = 102
     * pixels, matching how far onDraw advances top.
     */
    public int getRequiredHeight() {
        int rowCount = rows.size();
        return rowCount * settings.getRowHeight()
                + (rowCount - 1) * (settings.getDistanceBetweenRows() + settings.getRowDividerSize());
    }

    /**
     * A component without a left border of its own gets the settings' default one.
     */
    public void addComponent(int row, EasyActionBarComponent component) {
        if (component.getLeftBorderSize() == null) {
            component.setBorder(settings.getDefaultComponentLeftBorderSize(), settings.getDefaultComponentLeftBorderColor());
        }
        // A row index outside 0..numberOfRows-1 makes rows.get throw IndexOutOfBoundsException,
        // after the component has already been told about this bar.
        component.addActionBar(this);
        rows.get(row).add(component);
        redraw();
    }

    public void redraw() {
        // postInvalidate only schedules onDraw, so it can be called from any thread.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        try {
            drawBackground(canvas);
            // Rectangles are collected in a fresh map and swapped in only after every row is
            // drawn, so if drawing fails, taps still match the previous layout. TreeMap uses
            // natural ordering, so the component keys must be Comparable.
            Map<EasyActionBarComponent, Rect> newRects = new TreeMap<>();
            int top = 0;
            for (int i = 0; i < rows.size(); i++) {
                if (i > 0) {
                    // The gap and divider go only between rows, never above the first, which keeps
                    // this in step with getRequiredHeight.
                    top += settings.getDistanceBetweenRows();
                    if (settings.getRowDividerSize() > 0) {
                        paint.setColor(settings.getRowDividerColor());
                        canvas.drawRect(0, top, getWidth(), top + settings.getRowDividerSize(), paint);
                        top += settings.getRowDividerSize();
                    }
                }
                layoutRow(rows.get(i), top, canvas, newRects);
                top += settings.getRowHeight();
            }
            componentRects = newRects;
        } catch (Exception e) {
            EasyAndroidLogger.error(new Exception("Error while drawing the action bar", e));
        }
    }

    private void drawBackground(Canvas canvas) {
        // Example: height 102 and share 0.5 give middlePos 51, so the upper gradient covers 0..51
        // and the lower one covers 51..102.
        int middlePos = (int) (getHeight() * settings.getGradientMiddlePosShare());
        GradientDrawable top = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{settings.getGradientColorTop(), settings.getGradientColorMiddle()});
        top.setBounds(0, 0, getWidth(), middlePos);
        GradientDrawable bottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{settings.getGradientColorMiddle(), settings.getGradientColorBottom()});
        bottom.setBounds(0, middlePos, getWidth(), getHeight());
        top.draw(canvas);
        bottom.draw(canvas);
    }

    private void layoutRow(List<EasyActionBarComponent> row, int top, Canvas canvas, Map<EasyActionBarComponent, Rect> rects) {
        int distance = settings.getDistanceBetweenComponents();
        List<EasyActionBarComponent> shown = new ArrayList<>();
        for (EasyActionBarComponent component : row) {
            if (component.isVisible()) {
                Paint measurePaint = new Paint();
                // Widths are measured at the default font size converted from DIP to pixels, so
                // they depend on screen density.
                measurePaint.setTextSize(EasyAndroidGUIUtil.getPixelsForDIP(activity, settings.getDefaultFontSizeDIP()));
                component.calculateWidth(measurePaint);
                shown.add(component);
            }
        }
        // Leaves out the lowest priority until the rest fits.
        while (!shown.isEmpty() && totalWidth(shown, distance) > getWidth()) {
            // The strict less-than keeps the earliest of equal scores. Example: width 300, widths
            // 120/120/100, no gap and scores 3/1/2 give 340 > 300, so the score-1 component goes
            // and 220 fits.
            EasyActionBarComponent lowest = shown.get(0);
            for (EasyActionBarComponent component : shown) {
                if (component.getPrioScore() < lowest.getPrioScore()) {
                    lowest = component;
                }
            }
            shown.remove(lowest);
        }
        int left = 0;
        int right = getWidth();
        List<EasyActionBarComponent> rightAligned = new ArrayList<>();
        for (EasyActionBarComponent component : shown) {
            if (component.getAlign() == EasyActionBarComponent.Align.RIGHT) {
                // Inserting at the front reverses the RIGHT components, so the first one added
                // ends up at the right edge.
                rightAligned.add(0, component);
            } else {
                place(component, left, top, canvas, rects);
                left += component.getWidth() + distance;
            }
        }
        // The first RIGHT component added stands at the right edge.
        for (EasyActionBarComponent component : rightAligned) {
            // Subtracting every width finds where the leftmost RIGHT component starts. The RIGHT
            // components are then placed edge to edge, with no distance between them.
            right -= component.getWidth();
        }
        for (EasyActionBarComponent component : rightAligned) {
            place(component, right, top, canvas, rects);
            right += component.getWidth();
        }
    }

    private void place(EasyActionBarComponent component, int left, int top, Canvas canvas, Map<EasyActionBarComponent, Rect> rects) {
        component.draw(canvas, left, top, settings.getRowHeight(), settings.getDefaultFontColor());
        // The rectangle spans the full row height whatever the component draws, so a tap anywhere
        // in that height reaches it.
        rects.put(component, new Rect(left, top, left + component.getWidth(), top + settings.getRowHeight()));
    }

    private static int totalWidth(List<EasyActionBarComponent> components, int distance) {
        int result = 0;
        for (EasyActionBarComponent component : components) {
            result += component.getWidth();
        }
        // Gaps are counted only between components. Example: widths 50, 60, 70 with distance 5
        // total 180 + 2*5 = 190, and an empty list totals 0.
        return result + Math.max(0, components.size() - 1) * distance;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) {
            // Only ACTION_DOWN is handled and consumed; a tap outside every rectangle returns
            // false so the event passes on.
            return false;
        }
        for (Map.Entry<EasyActionBarComponent, Rect> entry : componentRects.entrySet()) {
            if (entry.getValue().contains((int) event.getX(), (int) event.getY())) {
                entry.getKey().onClick();
                return true;
            }
        }
        return false;
    }
}
