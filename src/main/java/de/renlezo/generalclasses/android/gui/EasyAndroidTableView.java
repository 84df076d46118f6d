/*
 * Draws a scrollable table on a canvas: a header row of column names followed by data rows, each
 * paired with a caller-supplied row object of type K, with alternating stripe colours, a selection
 * highlight and a fading scroll bar on the right edge. Data enters through init, addRow, addRows,
 * setValueAt and setNumberOfRows; each change clears the cached rowHeights and posts an
 * invalidate, so the next onDraw first runs drawTableRows in measure mode to rebuild rowHeights,
 * scrollPosMax and the clamped scrollPos, then paints. Touches select rows or scroll through the
 * arrow buttons and the bar track, timers fade the bar in and out, and two AsyncTasks turn held
 * presses into long-press callbacks and repeated scrolling. Methods that change the lists spin on
 * drawingInProgress so they wait while onDraw is running.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyUtil;
import de.renlezo.generalclasses.bl.StopWatch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

/**
 * View for displaying a table with a header row and an array of data rows
 */
public class EasyAndroidTableView<K> extends View {

    /**
     * Milliseconds a row press must last before CheckRowLongPressTask reports a long press.
     */
    private static final int ITEM_LONG_PRESS_TIME = 1500;
    /**
     * Arrow auto-repeat timing: the first repeat needs a 900 ms hold, each repeat shortens the
     * wait by 150 ms, and it never drops below 50 ms, which is also the arrow task's poll
     * interval.
     */
    private static final int ARROW_LONG_PRESS_TIME_MAX = 900;
    private static final int ARROW_LONG_PRESS_TIME_MIN = 50;
    private static final int ARROW_LONG_PRESS_TIME_DECREMENT = 150;
    private Activity activity;
    private List<String> columnNames;
    /**
     * rowObjects and rows are parallel lists: index i of each describes the same data row, so
     * every add and remove touches both.
     */
    private List<K> rowObjects = new ArrayList<K>();
    private List<List<Object>> rows = new ArrayList<List<Object>>();
    private int headerBackgroundColor = Color.argb(255, 128, 128, 128);
    private int headerForegroundColor = Color.argb(255, 0, 0, 0);
    private int oddRowBackgroundColor = Color.argb(255, 255, 255, 255);
    private int oddRowForegroundColor = Color.argb(255, 0, 0, 0);
    private int evenRowBackgroundColor = Color.argb(255, 200, 200, 200);
    private int evenRowForegroundColor = Color.argb(255, 0, 0, 0);
    private int selectionRowBackgroundColor = Color.argb(255, 64, 64, 255);
    private int selectionRowForegroundColor = Color.argb(255, 255, 255, 255);
    private int emptySpaceBackgroundColor = Color.argb(255, 255, 255, 255);
    private int scrollBarBackgroundColor = Color.argb(255, 128, 128, 128);
    private int scrollBarButtonColor = Color.argb(255, 64, 64, 64);
    private int scrollBarKnopColor = Color.argb(255, 64, 64, 64);
    private int gridColor = Color.argb(255, 0, 0, 0);
    /**
     * Minimum pixel height of every row, header included; wrapped text can make a row taller,
     * never shorter.
     */
    private int rowHeight = 20;
    private StopWatch stopWatch;
    private int fontSize = 14;
    /**
     * Pixel width per column, one entry per column name, filled with 60 by init and changed by
     * setColumnWidth.
     */
    private List<Integer> columnWidth = new ArrayList<>();
    /**
     * Zero-based data row indices, header not counted; changeSelectedRowIndices replaces the whole
     * set rather than mutating it.
     */
    private SortedSet<Integer> selectedRowIndices = new TreeSet<Integer>();
    private boolean breakWithinWords = false;
    private boolean wrapText;
    private int scrollBarWidth = 0;
    private int scrollBarButtonHeight = 0;
    /**
     * 0 hides the bar and 1 shows it fully; it is used as the alpha of all scroll bar paint and is
     * stepped by 0.1 by the fade timers.
     */
    private float scrollBarVisibleFactor = 0f;
    /**
     * Filled by the measure pass: index 0 is the header height (0 when the header is hidden) and
     * index i is the height of data row i - 1. Null means measure again on the next draw, and
     * touches are ignored while it is null.
     */
    private List<Integer> rowHeights = null;

    private EasyHorizontalSwipeGestureDetector horizontalSwipeGestureDetector;
    private EasyHorizontalSwipeGestureDetector.Listener horizontalSwipeGestureListener = null;
    /**
     * Index of the first data row drawn below the header.
     */
    private int scrollPos = 0;
    private boolean scrollBarFadeInTimerRunning = false;
    private boolean scrollBarFadeOutTimerRunning = false;
    /**
     * Ticks every second from construction until detachment to check whether the bar should fade
     * out after six seconds without a touch.
     */
    private final Timer fadeOutCheckTimer = new Timer();
    /**
     * Null after rows are added (unknown), true when the measure pass found that all rows fit or
     * after clearing; a touch fades the bar in only while it is null or false.
     */
    private Boolean allRowsVisible = null;
    private Boolean enoughSpaceForKnop = null;
    private boolean selectable = true;
    private List<EasyAndroidTableViewSelectionListener> selectionListeners = new ArrayList<>();
    private List<EasyAndroidTableViewScrollListener> scrollListeners = new ArrayList<>();
    private boolean scaleImagesToRowHeight = true;
    /**
     * Start times of the current hold on a row or an arrow, read by the long-press tasks; null
     * means no hold is being timed.
     */
    private Long lastPressOnItemTime = null;
    private Long lastPressOnArrowTime = null;
    private CheckRowLongPressTask checkRowLongPressTask = null;
    private CheckArrowLongPressTask checkArrowLongPressTask = null;
    /**
     * True while the long-press callbacks posted to the UI thread have not finished; it blocks new
     * row long-press tasks and updates to the row press time.
     */
    private boolean waitingForLongClickListeners = false;
    private boolean pressed = false;
    /**
     * Last touch, or last arrow-repeat poll; the fade-out check measures idle time from this
     * value.
     */
    private long lastTouchTime;
    private Direction lastScrollDirection;
    /**
     * Cleared by each scroll step and set again at the end of onDraw, so arrow auto-repeat waits
     * until the previous step has been painted before scrolling again.
     */
    private boolean drawingAfterScrollingDone = true;
    /**
     * Largest allowed scrollPos; the measure pass recomputes it so the last screen stays filled
     * with rows.
     */
    private int scrollPosMax = 1;
    private boolean headerRowVisible = true;
    private boolean scrollBarAllowed = true;

    public void setHorizontalSwipeGestureListener(EasyHorizontalSwipeGestureDetector.Listener horizontalSwipeGestureListener) {
        this.horizontalSwipeGestureListener = horizontalSwipeGestureListener;
    }

    public void setStopWatch(StopWatch stopWatch) {
        this.stopWatch = stopWatch;
    }

    /**
     * Clearing rowHeights forces the next onDraw to remeasure every row with the new font size and
     * minimum height.
     */
    public void setFontSizeAndRowHeight(int fontSize, int rowHeight) {
        this.fontSize = fontSize;
        this.rowHeight = rowHeight;
        this.rowHeights = null;
        scrollPosMax = rows.size() - 1;
        redraw();
    }

    /**
     * Resets rows and selection, then takes the new column names and appends a default width of 60
     * pixels per column. The waitUntilDrawingDone calls keep these list changes from overlapping
     * an onDraw that iterates over them.
     */
    public void init(List<String> columnNames) {
        waitUntilDrawingDone();
        clearAllRows();
        waitUntilDrawingDone();
        this.columnNames = columnNames;
        waitUntilDrawingDone();
        for (int column = 0; column < columnNames.size(); column++) {
            waitUntilDrawingDone();
            columnWidth.add(60);
        }
    }

    /**
     * Busy-waits in 1 ms steps while onDraw runs; onDraw's finally block clears the flag, so the
     * loop ends once the current frame is finished.
     */
    private void waitUntilDrawingDone() {
        while (drawingInProgress) {
            sleep(1);
        }
    }


    /**
     * Data row indices drawn in the last paint pass; scrollToSelection uses it to skip scrolling
     * when the selected row is already on screen.
     */
    private SortedSet<Integer> visibleRows = new TreeSet<Integer>();


    public void addSelectionListener(EasyAndroidTableViewSelectionListener l) {
        selectionListeners.add(l);
    }

    public void addScrollListener(EasyAndroidTableViewScrollListener l) {
        scrollListeners.add(l);
    }

    public void setSelectable(boolean value) {
        selectable = value;
    }

    /**
     * Runs on the check timer's thread every second: once more than six seconds have passed since
     * the last touch, and the bar is fully shown with no fade-out already going, the fade-out
     * starts.
     */
    private void checkScrollBarFadeOutTimerActionPerformed() {
        if (System.currentTimeMillis() - lastTouchTime <= 6000) {
            return;
        }
        if (scrollBarVisibleFactor == 1 && !scrollBarFadeOutTimerRunning) {
            startScrollBarFadeOutTimer();
        }
    }

    /**
     * Schedules one fade-out step 100 ms ahead; each step schedules the next, so a full fade from
     * 1 to 0 takes about ten steps. A running fade-in wins: the fade-out flag is cleared and
     * nothing is scheduled.
     */
    private void startScrollBarFadeOutTimer() {
        if (scrollBarFadeInTimerRunning) { // if the user wants to see the bar at the same time only start the fade in process
            scrollBarFadeOutTimerRunning = false;
            return;
        }
        scrollBarFadeOutTimerRunning = true;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                scrollBarFadeOutTimerActionPerformed();
            }
        }, 100);
    }

    /**
     * Lowers visibility by 0.1 and clamps it at 0, which ends the chain; otherwise the next step
     * is scheduled. The redraw repaints the bar with the new alpha.
     */
    private void scrollBarFadeOutTimerActionPerformed() {
        scrollBarVisibleFactor -= 0.1;
        if (scrollBarVisibleFactor <= 0f) {
            scrollBarFadeOutTimerRunning = false;
            scrollBarVisibleFactor = 0f;
        } else {
            startScrollBarFadeOutTimer();
        }
        redraw();
    }

    /**
     * The view is discarded with its screen, and its fade-out check ends with it.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        fadeOutCheckTimer.cancel();
    }

    public EasyAndroidTableView(Activity activity, boolean wrapText, String... columnNames) {
        this(activity, wrapText, Arrays.asList(columnNames));
    }

    /**
     * Sizes the scroll bar in physical units (0.8 cm wide, 1 cm per arrow button), loads the
     * columns, starts the one-second fade-out check with no initial delay and wires horizontal
     * swipes to the listener field. The inner listener reads that field on each swipe, so a
     * listener set later is picked up and a null one just drops swipes.
     */
    public EasyAndroidTableView(Activity activity, boolean wrapText, List<String> columnNames) {
        super(activity);
        this.activity = activity;
        scrollBarWidth = Math.round(EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.8f));
        scrollBarButtonHeight = Math.round(EasyAndroidGUIUtil.getPixelHeightForCM(activity, 1f));
        this.wrapText = wrapText;
        init(columnNames);
        fadeOutCheckTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkScrollBarFadeOutTimerActionPerformed();
            }
        }, 0, 1000);

        this.setClickable(true);
        this.setLongClickable(true);
        horizontalSwipeGestureDetector = new EasyHorizontalSwipeGestureDetector(activity, new EasyHorizontalSwipeGestureDetector.Listener() {
            @Override
            public void swipeActionPerformed(EasyHorizontalSwipeGestureDetector.Direction d) {
                if (horizontalSwipeGestureListener != null) {
                    horizontalSwipeGestureListener.swipeActionPerformed(d);
                }
            }
        });

    }

    /**
     * Set the pixel width of a column
     */
    public void setColumnWidth(int columnIndex, int width) throws Exception {
        // An index equal to the number of columns is rejected like any larger one.
        if (columnIndex < 0) {
            throw new Exception("Column index may not be < 0!");
        }
        if (columnIndex >= columnNames.size()) {
            throw new Exception("Given index: " + columnIndex + ", maximum allowed index: " + columnNames.size());
        }
        columnWidth.set(columnIndex, width);
    }

    /**
     * Clearing first also drops the selection and resets the scroll limit before the new rows are
     * appended.
     */
    public void setRows(List<EasyAndroidTableViewRow<K>> rows) throws Exception {
        clearAllRows();
        addRows(rows);
    }

    /**
     * Validates and appends the rows in order; a row with the wrong cell count throws, and rows
     * appended before it stay in the table with no redraw posted.
     */
    public void addRows(List<EasyAndroidTableViewRow<K>> rows) throws Exception {
        for (EasyAndroidTableViewRow<K> r : rows) {
            if (r.getRowData().size() != columnNames.size()) {
                throw new Exception("Wrong number of cells in row. Expected: " + columnNames.size() + " given: " + r.getRowData().size());
            }
            waitUntilDrawingDone();
            rowObjects.add(r.getRowObject());
            waitUntilDrawingDone();
            this.rows.add(r.getRowData());
            allRowsVisible = null;
            rowHeights = null;
            scrollPosMax = rows.size() - 1;
        }
        redraw();
    }

    /**
     * Appends one row, storing the row object and the cells at the same index of their lists.
     * Setting allRowsVisible back to unknown and clearing rowHeights makes the next draw remeasure
     * and decide again whether the scroll bar may appear.
     */
    public void addRow(K rowObject, String rowId, List<Object> cells) throws Exception {
        waitUntilDrawingDone();
        if (cells.size() != columnNames.size()) {
            throw new Exception("Wrong number of cells in row. Expected: " + columnNames.size() + " given: " + cells.size());
        }
        waitUntilDrawingDone();
        rowObjects.add(rowObject);
        waitUntilDrawingDone();
        rows.add(cells);
        allRowsVisible = null;
        rowHeights = null;
        scrollPosMax = rows.size() - 1;
        redraw();
    }

    /**
     * Replaces one cell inside the stored row list, the same list that was handed to addRow. Row
     * heights are remeasured because the new value may wrap to a different height.
     */
    public void setValueAt(Object value, int rowIndex, int columnIndex) throws Exception {
        waitUntilDrawingDone();
        if (rowIndex < 0) {
            throw new Exception("row < 0");
        }
        if (rowIndex >= rows.size()) {
            throw new Exception("Row index " + rowIndex + " >= number of rows: " + rows.size());
        }
        List<Object> row = rows.get(rowIndex);
        if (columnIndex < 0) {
            throw new Exception("Column < 0");
        }
        if (columnIndex >= row.size()) {
            throw new Exception("Column " + columnIndex + " >= number of columns: " + row.size());
        }
        waitUntilDrawingDone();
        row.set(columnIndex, value);
        rowHeights = null;
        scrollPosMax = rows.size() - 1;
        redraw();
    }

    public void addRow(K rowObject, String rowId, Object... cells) throws Exception {
        addRow(rowObject, rowId, Arrays.asList(cells));
    }

    /**
     * True only while onDraw runs; waitUntilDrawingDone polls it.
     */
    private boolean drawingInProgress = false;

    /**
     * Paints in stages: fill with the empty-space colour, measure all rows if rowHeights was
     * cleared, draw the visible rows, then overlay the scroll bar when its visibility is above 0.
     * A zero-sized view returns before measuring, and exceptions are logged and end the frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        try { // the finally block makes sure that drawingInProgress is always reset
            drawingInProgress = true;
            if (stopWatch != null) {
                stopWatch.start("EasyAndroidTableView.OnDraw", null);
            }
            if (getWidth() == 0 || getHeight() == 0) {
                return;
            }
            Paint paint = new Paint();
            paint.setAntiAlias(true);

            paint.setColor(emptySpaceBackgroundColor);
            canvas.drawPaint(paint);

            paint.setTextSize(fontSize);
            // The measure pass lays out rows without painting to rebuild rowHeights, scrollPosMax
            // and the clamped scrollPos before the paint pass uses them.
            boolean measureOnly = rowHeights == null;
            if (measureOnly) {
                if (stopWatch != null) {
                    stopWatch.start("measureRowHeights", "EasyAndroidTableView.OnDraw");
                }
                rowHeights = drawTableRows(canvas, paint, true);
                if (stopWatch != null) {
                    stopWatch.stop("measureRowHeights");
                }
            }
            if (stopWatch != null) {
                stopWatch.start("drawTabeRows", "EasyAndroidTableView.OnDraw");
            }
            drawTableRows(canvas, paint, false);
            if (stopWatch != null) {
                stopWatch.stop("drawTabeRows");
            }

            if (scrollBarVisibleFactor > 0f) {
                if (stopWatch != null) {
                    stopWatch.start("drawScrollBar", "EasyAndroidTableView.OnDraw");
                }
                drawScrollBar(canvas, paint);
                if (stopWatch != null) {
                    stopWatch.stop("drawScrollBar");
                }
            }
            if (stopWatch != null) {
                stopWatch.stop("EasyAndroidTableView.OnDraw");
            }

            // Lets the arrow auto-repeat task scroll again now that the previous step is on
            // screen.
            drawingAfterScrollingDone = true;

        } catch (Exception ex) {
            EasyAndroidLogger.error(ex);
            ex.printStackTrace();
        } finally {
            drawingInProgress = false;
        }
    }

    /**
     * Stacks the header and data rows from y = 0. In measure mode (measleOnly) every row is laid
     * out, nothing is painted, and the row heights are returned; in paint mode rows before
     * scrollPos are skipped, rows are drawn until one ends past the bottom edge, and null is
     * returned after visibleRows is stored. Example: header and rows 20 px, canvas 100, scrollPos
     * 3: rows 3 to 6 are drawn at y 20, 40, 60, 80; row 7 ends at 120, so the last entry is
     * removed and visibleRows becomes {3, 4, 5}.
     */
    private List<Integer> drawTableRows(Canvas canvas, Paint paint, boolean measleOnly) {
        synchronized (this) {
            SortedSet<Integer> visibleRows = new TreeSet<Integer>();
            List<Integer> rowHeights = new ArrayList<Integer>();
            int row = 0;
            int y = 0;

            int canvasHeight = getHeight();

            if (headerRowVisible) {
                // The header uses the column names as cells and stays at the top whatever
                // scrollPos is; its height is at least rowHeight. When it is hidden the first
                // height entry is 0 and data rows start at the top.
                y = drawRow(canvas, paint, 0, 0, columnNames, headerForegroundColor, headerBackgroundColor, null, measleOnly);
                y = Math.max(rowHeight, y);
            }
            rowHeights.add(y);
            synchronized (this) {
                boolean even = true;
                for (List<Object> rowData : rows) {
                    row++;
                    if ((measleOnly || row > scrollPos)) {
                        int foregroundColor = (even ? evenRowForegroundColor : oddRowForegroundColor);
                        int backgroundColor = (even ? evenRowBackgroundColor : oddRowBackgroundColor);
                        if (!measleOnly) {
                            // row has already been incremented, so row - 1 is the zero-based data
                            // index used by the selection and visibleRows.
                            if (selectedRowIndices.contains(row - 1)) {
                                foregroundColor = (selectionRowForegroundColor);
                                backgroundColor = (selectionRowBackgroundColor);
                            }
                        }
                        int rowHeight = drawRow(canvas, paint, 0, y, rowData, foregroundColor, backgroundColor, null, measleOnly);
                        rowHeight = Math.max(this.rowHeight, rowHeight);
                        y += rowHeight;
                        if (measleOnly) {
                            rowHeights.add(rowHeight);
                        }
                    }
                    // Parity also toggles for skipped rows, so a row keeps its stripe colour while
                    // the table scrolls.
                    even = !even;
                    if (!measleOnly) {
                        if (y > canvasHeight) {
                            if (visibleRows.size() > 1) {
                                visibleRows.remove(visibleRows.last());
                            } else {
                                visibleRows.clear();
                            }
                            this.visibleRows = visibleRows;
                            return null;
                        }
                        if (row - 1 >= scrollPos) { // only show the rows that are not scrolled away
                            visibleRows.add(row - 1);
                        }
                    }
                }
                if (!measleOnly) {
                    return null;
                }
                // allRowsVisible only becomes true here and is not set false in this method, so it
                // stays unknown when rows overflow.
                if (y <= canvasHeight) {
                    allRowsVisible = true;
                }
                // Room below the header for the bar: if it cannot hold two arrow buttons plus a
                // knob one button tall, the knob is not drawn and the track ignores touches.
                // Example: canvas 400, header 20, button 60: 400 - 20 - 180 = 200, so the knob is
                // shown.
                int space = canvasHeight - (rowHeights.isEmpty() ? rowHeight : rowHeights.get(0));
                space -= scrollBarButtonHeight * 3;
                enoughSpaceForKnop = (space >= 0);
                // Example: a header and ten data rows of 20 px on a 100 px canvas give 2 rows on
                // the last screen, so scrollPosMax = 10 - 2 - 1 = 7.
                scrollPosMax = rows.size() - calculateRowsOnLastScreen(rowHeights, canvasHeight) - 1;
                // Clamps scrollPos into the new range and notifies scroll listeners on every
                // measure pass, even when the value is unchanged.
                changeScrollPos(EasyUtil.putInRange(scrollPos, 0, scrollPosMax));
                return rowHeights;
            }
        }
    }

    /**
     * Every scroll change goes through here so each registered listener gets the new position;
     * listeners run on whichever thread made the change, which for arrow auto-repeat is the
     * AsyncTask's background thread.
     */
    private void changeScrollPos(int newScrollPos) {
        scrollPos = newScrollPos;
        for (EasyAndroidTableViewScrollListener l : scrollListeners) {
            l.scrollPosChanged(scrollPos);
        }
    }

    /**
     * Adds heights from the end of the list upward until the sum reaches the canvas height, then
     * returns the number of entries added minus two, bounded to 1 .. size - 2. Example: eleven 20
     * px entries on a 100 px canvas reach 100 after five entries, giving 3 - 0... index 4 - 2 = 2.
     * An empty list returns 1, and when every entry fits the result is size - 2.
     */
    private int calculateRowsOnLastScreen(List<Integer> rowHeights, int canvasHeight) {
        if (rowHeights.size() == 0) {
            return 1;
        }
        int sum = 0;
        int index = 0;
        do {
            sum += rowHeights.get(rowHeights.size() - index - 1);
            if (sum >= canvasHeight) {
                index -= 2;
                return EasyUtil.putInRange(index, 1, rowHeights.size() - 2);
            }
            index++;
        } while (index < rowHeights.size());
        index -= 2;
        return EasyUtil.putInRange(index, 1, rowHeights.size() - 2);
    }

    /**
     * postInvalidate schedules onDraw on the UI thread, so the timer and AsyncTask threads that
     * change state can call this too.
     */
    private void redraw() {
        try {
            postInvalidate();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lays the bar out in the strip right of width - scrollBarWidth, from the bottom of the header
     * to the bottom edge: an up button at the top, a down button at the bottom and the knob placed
     * by scrollPos / scrollPosMax. Example: header 20, height 400, button 60: track height 400 -
     * 20 - 180 = 200; with scrollPos 5 of scrollPosMax 10 the knob top is 20 + 60 + 200 × 0.5 =
     * 180.
     */
    private void drawScrollBar(Canvas canvas, Paint paint) {
        int scrollBarY = rowHeights.get(0);
        float width = getWidth();
        float height = getHeight();

        float dragerBarFactor = (float) ((double) scrollPos / scrollPosMax);

        float availableHeight = height - scrollBarY;
        float scrollBarParallelogramHeight = availableHeight - scrollBarButtonHeight * 3;
        float draggerFactor = dragerBarFactor;
        // With scrollPos and scrollPosMax both 0 the division gives NaN; the string check turns
        // that case into 0 so the knob sits at the top.
        if ("NaN".equals("" + draggerFactor)) {
            draggerFactor = 0;
        }

        int scrollBarX = (int) (width - scrollBarWidth);

        int actualScrollBarWidth = scrollBarWidth;
        int actualScrollBarHeight = scrollBarButtonHeight;

        float alpha = scrollBarVisibleFactor;


        // Outlines of the track, knob and buttons are 0.05 cm wide.
        paint.setStrokeWidth(EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.05f));
        drawScrollBarBackground(canvas, paint, alpha, scrollBarX, scrollBarY, actualScrollBarWidth, scrollBarParallelogramHeight);
        int scrollBarKnopX = scrollBarX;
        int scrollBarKnopY = (int) (scrollBarY + actualScrollBarHeight + scrollBarParallelogramHeight * draggerFactor);
        if (enoughSpaceForKnop != null && enoughSpaceForKnop) {
            drawScrollBarKnop(canvas, paint, alpha, scrollBarKnopX, scrollBarKnopY, actualScrollBarWidth, actualScrollBarHeight);
        }
        drawScrollBarButton(canvas, paint, alpha, Direction.UP, scrollBarX, scrollBarY, actualScrollBarWidth, actualScrollBarHeight);
        drawScrollBarButton(canvas, paint, alpha, Direction.DOWN, scrollBarX, (int) (height - actualScrollBarHeight), actualScrollBarWidth, actualScrollBarHeight);
    }

    /**
     * Fills the knob at the fade alpha, draws three grip bars centred vertically, inset 0.2 cm
     * from each side, 0.1 cm thick and one bar thickness apart, then outlines the knob. The grip
     * bars use Color.BLACK at full alpha, so they do not fade with the rest.
     */
    private void drawScrollBarKnop(Canvas canvas, Paint paint, float alpha, int x, int y, int width, float height) {
        paint.setARGB((int) (alpha * 255), Color.red(scrollBarKnopColor), Color.green(scrollBarKnopColor), Color.blue(scrollBarKnopColor));
        paint.setStyle(Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
        int offsetX = (int) EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.2f);
        int lineWidth = (int) EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.1f);
        float topRectY = y + (height - lineWidth) / 2f;
        paint.setColor(Color.BLACK);
        canvas.drawRect(x + offsetX, topRectY, x + width - offsetX, topRectY + lineWidth, paint);
        canvas.drawRect(x + offsetX, topRectY - lineWidth * 2, x + width - offsetX, topRectY - lineWidth * 1, paint);
        canvas.drawRect(x + offsetX, topRectY + lineWidth * 2, x + width - offsetX, topRectY + lineWidth * 3, paint);
        paint.setARGB((int) (alpha * 255), 0, 0, 0);
        paint.setStyle(Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Fills the closed triangle through the three points with the colour already set on the paint
     * by the caller.
     */
    private void drawTriangle(Canvas canvas, Paint paint, float p1x, float p1y, float p2x, float p2y, float p3x, float p3y) {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(2f);
        paint.setStyle(Style.FILL);
        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(p1x, p1y);
        path.lineTo(p2x, p2y);
        path.lineTo(p3x, p3y);
        path.lineTo(p1x, p1y);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Fills the button at the fade alpha, draws a black triangle at the same alpha, then outlines
     * the button. The triangle corners come from trianglePadding, the button width less 0.1 cm:
     * for DOWN the two base corners sit at height - trianglePadding and the tip at
     * trianglePadding, and UP swaps these.
     */
    private void drawScrollBarButton(Canvas canvas, Paint paint, float alpha, Direction direction, int x, int y, int width, float height) {
        paint.setARGB((int) (alpha * 255), Color.red(scrollBarButtonColor), Color.green(scrollBarButtonColor), Color.blue(scrollBarButtonColor));
        paint.setStyle(Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
        int trianglePadding = width - (int) EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.1f);
        paint.setARGB((int) (alpha * 255), 0, 0, 0);
        if (direction == Direction.DOWN) {
            int cornerX = trianglePadding;
            int sideY = (int) (height - trianglePadding);
            drawTriangle(canvas, paint, x + cornerX, y + sideY, x + width - cornerX, y + sideY, x + width / 2, y + trianglePadding);
        } else {
            int cornerX = trianglePadding;
            int sideY = trianglePadding;
            drawTriangle(canvas, paint, x + cornerX, y + sideY, x + width - cornerX, y + sideY, x + width / 2, (int) (y + height - trianglePadding));
        }
        paint.setStyle(Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }


    /**
     * The track is filled with its colour and outlined in black, both at the fade alpha.
     */
    private void drawScrollBarBackground(Canvas canvas, Paint paint, float alpha, int x, int y, int width, float height) {
        paint.setARGB((int) (alpha * 255), Color.red(scrollBarBackgroundColor), Color.green(scrollBarBackgroundColor), Color.blue(scrollBarBackgroundColor));
        paint.setStyle(Style.FILL);
        canvas.drawRect(x, y, x + width, y + height, paint);
        paint.setARGB((int) (alpha * 255), 0, 0, 0);
        paint.setStyle(Style.STROKE);
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Two passes over the cells. In paint mode the first pass draws the cells to find the tallest
     * one, then fills the background across the whole view width at that height, painting over
     * that first drawing; the second pass draws the cells again on top plus one grid rectangle per
     * cell at the full row height. In measure mode both passes only measure. The caller applies
     * the rowHeight minimum to the result.
     */
    private int drawRow(Canvas canvas, Paint paint, int x, int y, List<?> rowData, int foregroundColor, int backgroundColor, Align alignment, boolean measureOnly) {
        int resultRowHeight = 0;

        for (int run = 0; run < 2; run++) {
            int xx = x;
            for (int column = 0; column < rowData.size(); column++) {
                Object cell = rowData.get(column);
                int height = drawCell(canvas, paint, xx, y, columnWidth.get(column), cell, foregroundColor, alignment, measureOnly);
                resultRowHeight = Math.max(resultRowHeight, height);
                if (run != 0 && !measureOnly) {
                    paint.setStyle(Style.STROKE);
                    paint.setColor(gridColor);
                    canvas.drawRect(xx, y, xx + columnWidth.get(column), y + resultRowHeight, paint);
                }
                xx += columnWidth.get(column);
            }
            if ((run == 0) && (!measureOnly)) {
                paint.setColor(backgroundColor);
                paint.setStyle(Style.FILL);
                canvas.drawRect(x, y, x + getWidth(), y + resultRowHeight, paint);
            }
        }
        return resultRowHeight;
    }

    /**
     * Bitmaps take the image path; any other value, null included, is drawn as text from its
     * string form.
     */
    private int drawCell(Canvas canvas, Paint paint, int x, int y, int cellWidth, Object cell, int foregroundColor, Align alignment, boolean measureOnly) {
        if (cell instanceof Bitmap) {
            return drawBitmapCell(canvas, paint, x, y, cellWidth, (Bitmap) cell, foregroundColor, measureOnly);
        } else {
            return drawTextCell(canvas, paint, x, y, cellWidth, cell, foregroundColor, alignment, measureOnly);
        }
    }

    /**
     * With scaling on, the bitmap is drawn rowHeight tall with its width scaled by the same
     * factor, and the row gets exactly rowHeight; with scaling off it is drawn at natural size and
     * its own height is returned. Example: a 40 × 80 bitmap with rowHeight 20 gets factor 0.25 and
     * is drawn 10 × 20.
     */
    private int drawBitmapCell(Canvas canvas, Paint paint, int x, int y, int cellWidth, Bitmap b, int foregroundColor, boolean measureOnly) {
        int resultHeight = (scaleImagesToRowHeight ? rowHeight : b.getHeight());
        if (measureOnly) {
            return resultHeight;
        }
        if (scaleImagesToRowHeight) {
            double xFactor = (double) rowHeight / (double) b.getHeight();
            canvas.drawBitmap(b, null, new Rect(x, y, (int) (x + b.getWidth() * xFactor), y + rowHeight), null);
        } else {
            canvas.drawBitmap(b, x, y, paint);
        }
        return resultHeight;
    }

    /**
     * An explicit alignment wins; Integer, Long, Double and Float values align right unless text
     * wraps, and everything else, null included, aligns left. Colour and alignment are only set
     * when painting. With wrapping the cell can grow past rowHeight by the height drawAndWrapText
     * reports; without it that height is ignored and the cell reports rowHeight.
     */
    private int drawTextCell(Canvas canvas, Paint paint, int x, int y, int cellWidth, Object value, int foregroundColor, Align alignment, boolean measureOnly) {
        int resultRowHeight = rowHeight;
        if (!measureOnly) {
            if (alignment != null) {
                paint.setTextAlign(alignment);
            } else if (value == null) {
                paint.setTextAlign(Align.LEFT);
            } else if (value instanceof Integer || value instanceof Long || value instanceof Double || value instanceof Float) {
                if (wrapText) {
                    paint.setTextAlign(Align.LEFT);
                } else {
                    paint.setTextAlign(Align.RIGHT);
                }
            } else {
                paint.setTextAlign(Align.LEFT);
            }
            paint.setColor(foregroundColor);
        }
        Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
        // A null value becomes the text "null" through string concatenation.
        String displayString = value + "";
        if (wrapText) {
            // fontMetrics.top is negative, so y - top puts the first baseline one ascent below the
            // row's top edge.
            int heightOfMultilineText = EasyAndroidGUIUtil.drawAndWrapText(displayString, x, y - fontMetrics.top, x + cellWidth, rowHeight, canvas, paint, measureOnly, breakWithinWords);
            resultRowHeight = Math.max(resultRowHeight, heightOfMultilineText);
        } else {
            EasyAndroidGUIUtil.drawAndWrapText(displayString, x, y - fontMetrics.top, x + cellWidth, rowHeight, canvas, paint, measureOnly, true);
        }
        paint.setStyle(Style.STROKE);
        paint.setColor(gridColor);
        return resultRowHeight;
    }

    /**
     * Get the row indexes of the currently selected rows
     */
    public List<Integer> getSelectedRowIndexesAsList() {
        // A copy in ascending order, so callers can change it without touching the selection.
        return new ArrayList<Integer>(selectedRowIndices);
    }

    /**
     * Keeps only non-null indices inside 0 .. rows - 1, with duplicates collapsing in the set;
     * when the table is not selectable the selection becomes empty.
     */
    public void setSelectedRowIndexes(List<Integer> indexesList) {
        SortedSet<Integer> selectedRowIndices = new TreeSet<Integer>();
        if (selectable) {
            for (Integer index : indexesList) {
                if (index != null && index >= 0 && index < rowObjects.size()) {
                    selectedRowIndices.add(index);
                }
            }
        }
        changeSelectedRowIndices(selectedRowIndices);
    }

    /**
     * Each listener receives its own copy of the selection.
     */
    private void informSelectionListeners() {
        for (EasyAndroidTableViewSelectionListener l : selectionListeners) {
            l.selectionChanged(new TreeSet<Integer>(selectedRowIndices));
        }
    }

    /**
     * An out-of-range index or a non-selectable table clears the selection instead.
     */
    public void setSelectedRowIndex(int i) {
        if (!selectable || i >= rowObjects.size() || i < 0) {
            changeSelectedRowIndices(new TreeSet<Integer>());
            return;
        }
        changeSelectedRowIndices(EasyUtil.toSortedSet(i));
    }

    /**
     * Selects the first row whose object equals rowObject, with null matching null; when no row
     * matches, the selection is cleared.
     */
    public void setSelectionByRowObject(K rowObject) {
        for (int i = 0; i < rowObjects.size(); i++) {
            K currRowObject = rowObjects.get(i);
            if (currRowObject == null) {
                if (rowObject == null) {
                    setSelectedRowIndex(i);
                    return;
                }
            } else {
                if (currRowObject.equals(rowObject)) {
                    setSelectedRowIndex(i);
                    return;
                }
            }
        }
        // Nothing found
        setSelectedRowIndexes(new ArrayList<Integer>());
    }

    public int getNumberOfRows() {
        return rows.size();
    }

    /**
     * Empties data and selection; allRowsVisible is set true so touches do not fade the bar in on
     * an empty table.
     */
    public void clearAllRows() {
        waitUntilDrawingDone();
        changeSelectedRowIndices(EasyUtil.toSortedSet());
        waitUntilDrawingDone();
        rows.clear();
        rowObjects.clear();
        allRowsVisible = true;
        rowHeights = null;
        scrollPosMax = 1;
        redraw();
    }

    public K getRowObject(int index) {
        if (index >= rowObjects.size() || index < 0) {
            return null;
        }
        return rowObjects.get(index);
    }

    /**
     * @return All the row objects as a list. To change a row object call setRowObject(index, object) - DO NOT MODIFY THE RETURNED LIST
     */
    public List<K> getAllRowObjects() {
        // The internal list itself, so later adds and removals in the table show through it.
        return rowObjects;
    }

    /**
     * Shrinks by removing rows from the end, or grows by appending rows of empty strings with null
     * row objects through addRow; zero or a negative count clears the table. The selection is then
     * refiltered to the remaining rows.
     */
    public void setNumberOfRows(int numberOfRows) throws Exception {
        waitUntilDrawingDone();
        if (numberOfRows <= 0) {
            clearAllRows();
            return;
        }
        waitUntilDrawingDone();
        while (getNumberOfRows() > numberOfRows) {
            // Both parallel lists lose their last element together so their indices stay aligned.
            rowObjects.remove(rows.size() - 1);
            rows.remove(rows.size() - 1);
        }
        waitUntilDrawingDone();

        while (getNumberOfRows() < numberOfRows) {
            List<Object> newRow = new ArrayList<Object>();
            for (int column = 0; column < columnNames.size(); column++) {
                newRow.add("");
            }
            try {
                addRow(null, null, newRow);
            } catch (Exception ex) {
                throw new Exception("Could not add row", ex);
            }
        }
        rowHeights = null;
        scrollPosMax = rows.size() - 1;
        allRowsVisible = null;
        // Pulls scrollPos back when it points past the row count.
        if (scrollPos > getNumberOfRows()) {
            changeScrollPos(getNumberOfRows() - 1);
        }
        // Re-applying the current selection drops indices of removed rows.
        setSelectedRowIndexes(getSelectedRowIndexesAsList());
        redraw();
    }

    /**
     * Only the row object changes; the cells stay. An index outside the list throws from
     * ArrayList.set.
     */
    public void setRowObject(int rowIndex, K rowObject) {
        rowObjects.set(rowIndex, rowObject);
    }

    /**
     * Moves one row from the lowest selected index, clamped to the first and last row, leaving
     * exactly one row selected. With nothing selected, row 0 is selected first and then moved, so
     * DOWN lands on row 1 when there are at least two rows.
     */
    public void navigateSelectedRow(EasyAndroidTableView.Direction direction) {
        // a table without selection has nothing to move
        if (getNumberOfRows() == 0 || !selectable) {
            return;
        }

        if (getSelectedRowIndexesAsList().isEmpty()) {
            setSelectedRowIndexes(Collections.singletonList(0));
        }

        Integer newPos = getSelectedRowIndexesAsList().get(0);
        if (direction == EasyAndroidTableView.Direction.DOWN) {
            newPos++;
            if (newPos >= getNumberOfRows()) {
                newPos = getNumberOfRows() - 1;
            }
        } else if (direction == EasyAndroidTableView.Direction.UP) { // move up
            newPos--;
            if (newPos < 0) {
                newPos = 0;
            }
        }
        setSelectedRowIndexes(Collections.singletonList(newPos));
    }

    /**
     * Takes the indices as given, without range or selectable checks.
     */
    public void setSelectedRowIndexes(int[] rowIndexes) {
        changeSelectedRowIndices(new TreeSet<Integer>(EasyUtil.toList(rowIndexes)));
    }


    /**
     * Row object of the lowest selected index, or null when nothing is selected or the index lies
     * outside the row list.
     */
    public synchronized K getRowObjectOfSelectedRow() {
        if (selectedRowIndices.size() == 0) {
            return null;
        }
        synchronized (rowObjects) {
            Integer index = selectedRowIndices.first();
            if (index == null || index < 0) {
                return null;
            }
            if (index >= rowObjects.size()) {
                return null;
            }
            return rowObjects.get(index);
        }
    }

    /**
     * One entry per selected index in ascending order; an index outside the row list yields a null
     * entry.
     */
    public List<K> getRowObjectsListOfSelectedRows() {
        List<K> result = new ArrayList<K>();
        for (Integer i : selectedRowIndices) {
            result.add(getRowObject(i));
        }
        return result;
    }

    /**
     * isNullOrFalse and isTrue both treat an unknown (null) Boolean as false.
     */
    private boolean isNullOrFalse(Boolean input) {
        if (input == null) {
            return true;
        }
        return !input;
    }

    private boolean isTrue(Boolean input) {
        if (input == null) {
            return false;
        }
        return input;
    }

    /**
     * A focus change stops timing any press in progress, so neither long-press task acts on it.
     */
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        lastPressOnItemTime = null;
        lastPressOnArrowTime = null;
    }

    /**
     * Clears the press timers as onFocusChanged does.
     */
    @Override
    public void clearFocus(){
        lastPressOnItemTime = null;
        lastPressOnArrowTime = null;
    }

    /**
     * Every event goes to the swipe detector first. Down and move events hit-test against
     * rowHeights: the right strip drives the scroll bar, everything left of it selects a row, and
     * true is returned so the gesture keeps arriving. Up and cancel reset the press state and
     * return false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        horizontalSwipeGestureDetector.onTouchEvent(touchEvent);

        // A row long-press watcher starts on the first non-up event; it runs until the finger
        // lifts and then clears this field itself, so only one runs at a time.
        if (this.checkRowLongPressTask == null && !waitingForLongClickListeners) {
            if (touchEvent.getAction() != MotionEvent.ACTION_UP) {
                checkRowLongPressTask = new CheckRowLongPressTask();
                checkRowLongPressTask.execute();
            }
        }

        lastTouchTime = System.currentTimeMillis();

        // Releasing or cancelling ends both press timers and the pressed flag, which stops both
        // background tasks at their next poll.
        if (touchEvent.getAction() == MotionEvent.ACTION_UP || touchEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            lastPressOnItemTime = null;
            lastPressOnArrowTime = null;
            pressed = false;
        }
        boolean buttonPressed = (touchEvent.getAction() == MotionEvent.ACTION_DOWN);
        boolean moveEvent = (touchEvent.getAction() == MotionEvent.ACTION_MOVE);
        if (buttonPressed || moveEvent) {
            pressed = true;
            int eventX = (int) touchEvent.getX();
            int eventY = (int) touchEvent.getY();
            // Before the first measure pass there is no layout to hit-test.
            if (rowHeights == null) {
                return true; // Screen not yet drawn
            }
            // A touch starts the fade-in only when the bar is not yet fully shown or fading in,
            // the rows may not all fit, and the bar is allowed; otherwise the view is just
            // redrawn.
            if (scrollBarVisibleFactor < 1 && !scrollBarFadeInTimerRunning && isNullOrFalse(allRowsVisible) && this.scrollBarAllowed) {
                startScrollBarFadeInTimer();
            } else {
                redraw();
            }
            float width = getWidth();
            float height = getHeight();

            int scrollBarY = rowHeights.get(0);

            // Touches in the right strip belong to the scroll bar even while it is invisible; rows
            // are only selected to the left of it.
            if (eventX > width - scrollBarWidth) {
                lastPressOnItemTime = null;
                boolean touchesUpperArrow = eventY > scrollBarY && eventY - scrollBarY < scrollBarButtonHeight;
                boolean touchesLowerArrow = eventY > height - scrollBarButtonHeight;
                // Arrows react only to ACTION_DOWN; holding an arrow is handled by
                // CheckArrowLongPressTask.
                if (buttonPressed) {
                    if (touchesUpperArrow) {
                        handleScrollButtonEvent(Direction.UP);
                    } else if (touchesLowerArrow) {
                        handleScrollButtonEvent(Direction.DOWN);
                    }
                }
                if (!touchesUpperArrow && !touchesLowerArrow) {
                    lastPressOnArrowTime = null;
                }
                // Between the arrows the touch maps to a fraction of scrollPosMax, with a 1 cm
                // zone at each end that snaps to the top or bottom. Example: header 20, height
                // 400, button 60, margin 60: touches above 140 give 0 and below 280 give 1; a
                // touch at 210 gives (210 - 140) / (400 - 20 - 120 - 120) = 70 / 140 = 0.5.
                if (!touchesUpperArrow && !touchesLowerArrow && isTrue(enoughSpaceForKnop)) {
                    int marginY = (int) EasyAndroidGUIUtil.getPixelHeightForCM(activity, 1);
                    if (eventY < scrollBarY + scrollBarButtonHeight + marginY) {
                        handleScrollBarEvent(0);
                    } else if (eventY > height - scrollBarButtonHeight - marginY) {
                        handleScrollBarEvent(1);
                    } else {
                        int verticalPixelInScrollBar = eventY - scrollBarY - scrollBarButtonHeight - marginY;
                        float factor = (float) verticalPixelInScrollBar / (height - scrollBarY - scrollBarButtonHeight * 2 - marginY * 2);
                        handleScrollBarEvent(factor);
                    }
                }

            } else {
                lastPressOnArrowTime = null;
                handleSelectEvent(eventY);
            }
            return true;
        }
        return false;

    }

    /**
     * Sums rowHeights starting at index scrollPos and selects the first entry whose running sum
     * passes y; since index 0 of rowHeights is the header, entry row stands for data row row - 1.
     * Example: header and rows 20 px, scrollPos 0, tap at y 50: sums 20, 40, 60 pass 50 at entry
     * 2, so data row 1 is selected.
     */
    private void handleSelectEvent(int y) {
        if (!selectable) {
            lastPressOnItemTime = null;
        } else {
            int i = 0;
            if (rowHeights == null) {
                return;
            }
            for (int row = scrollPos; row < rowHeights.size(); row++) {
                i += rowHeights.get(row);
                if (i > y) {
                    if (row < scrollPos) {
                        return;
                    } else {
                        changeSelectedRowIndices(new TreeSet<Integer>(Collections.singleton(row - 1)));
                        return;
                    }
                }
            }
            // below the last row: the last row (index 0 of rowHeights is the header)
            if (rowHeights.size() > 1) {
                changeSelectedRowIndices(new TreeSet<Integer>(Collections.singleton(rowHeights.size() - 2)));
            }
        }
    }

    /**
     * Compares old and new selections by their comma-joined text. An equal selection only starts
     * the long-press clock if it is not already running; a real change restarts the clock, swaps
     * in the new set, notifies listeners and redraws. The clock is left alone while long-press
     * listeners are running.
     */
    private void changeSelectedRowIndices(SortedSet<Integer> newSelection) {
        String oldValue = EasyUtil.toString(selectedRowIndices, "", "", ",");
        String newValue = EasyUtil.toString(newSelection, "", "", ",");
        if (oldValue.equals(newValue)) {
            if (lastPressOnItemTime == null && !waitingForLongClickListeners) {
                lastPressOnItemTime = System.currentTimeMillis();
            }
            return;
        }
        if (!waitingForLongClickListeners) {
            lastPressOnItemTime = System.currentTimeMillis();
        }

        selectedRowIndices = newSelection;
        informSelectionListeners();
        redraw();
    }

    /**
     * Clamps to 0..1 and rounds: a factor of 0.56 with scrollPosMax 10 gives scrollPos 6.
     */
    private void handleScrollBarEvent(float factor) {
        if (factor > 1f) {
            factor = 1f;
        }
        if (factor < 0f) {
            factor = 0f;
        }
        changeScrollPos(Math.round(factor * scrollPosMax));
        redraw();
    }


    /**
     * When no arrow hold is being timed, records its start and replaces any earlier repeat task
     * with a new one before scrolling one row.
     */
    private void handleScrollButtonEvent(Direction direction) {
        if (lastPressOnArrowTime == null) {
            lastPressOnArrowTime = System.currentTimeMillis();
            if (checkArrowLongPressTask != null) {
                checkArrowLongPressTask.cancel();
            }
            checkArrowLongPressTask = new CheckArrowLongPressTask();
            // not behind the row long-press task, which runs as long as the finger is down
            checkArrowLongPressTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        scroll(direction);
    }

    /**
     * Moves one row within 0 .. scrollPosMax; at either end nothing changes and no redraw is
     * posted. The direction is remembered for the auto-repeat task.
     */
    private void scroll(Direction direction) {
        lastScrollDirection = direction;
        if (direction == Direction.DOWN) {
            if (scrollPos < scrollPosMax) {
                changeScrollPos(scrollPos + 1);
                drawingAfterScrollingDone = false;
                redraw();
            }
        } else {
            if (scrollPos > 0) {
                changeScrollPos(scrollPos - 1);
                drawingAfterScrollingDone = false;
                redraw();
            }
        }
    }

    /**
     * Schedules one fade-in step 200 ms ahead; at 0.1 per step a fade from 0 to full takes about
     * two seconds.
     */
    private void startScrollBarFadeInTimer() {
        scrollBarFadeInTimerRunning = true;
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                scrollBarFadeInTimerActionPerformed();
            }
        }, 200);
    }

    /**
     * Raises visibility by 0.1 and stops the chain at 1; the fade-out check can then start a
     * fade-out after six idle seconds.
     */
    private void scrollBarFadeInTimerActionPerformed() {
        scrollBarVisibleFactor += 0.1;
        if (scrollBarVisibleFactor >= 1f) {
            scrollBarFadeInTimerRunning = false;
            scrollBarVisibleFactor = 1f;
        } else {
            startScrollBarFadeInTimer();
        }
        try {
            redraw();
        } catch (Exception ex) {
        }
    }

    /**
     * Clamps to 0 .. rows - 1 and notifies scroll listeners; no redraw is posted here.
     */
    public void setScrollPos(int scrollPos) {
        changeScrollPos(EasyUtil.putInRange(scrollPos, 0, rows.size() - 1));
    }

    public void scrollToSelection() {
        scrollToSelection(true);
    }

    /**
     * Scrolls so the lowest selected row comes first on screen, limited by scrollPosMax; with the
     * flag set, a row listed in visibleRows from the last paint is left where it is.
     */
    public void scrollToSelection(boolean onlyIfSelectionIsNotVisible) {
        if (selectedRowIndices.isEmpty()) {
            return;
        }
        int selected = selectedRowIndices.first();
        if (!(onlyIfSelectionIsNotVisible && visibleRows.contains(selected))) {
            changeScrollPos(EasyUtil.putInRange(selected, 0, scrollPosMax));
            redraw();
        }

    }

    public int getNumberOfColumns() {
        return columnNames.size();
    }

    public void setHeaderBackgroundColor(int color) {
        this.headerBackgroundColor = color;
    }

    public void setHeaderForegroundColor(int color) {
        this.headerForegroundColor = color;
    }

    public void setOddRowBackgroundColor(int color) {
        this.oddRowBackgroundColor = color;
    }

    public void setOddRowForegroundColor(int color) {
        this.oddRowForegroundColor = color;
    }

    public void setEvenRowBackgroundColor(int color) {
        this.evenRowBackgroundColor = color;
    }

    public void setEvenRowForegroundColor(int color) {
        this.evenRowForegroundColor = color;
    }

    public void setSelectionRowBackgroundColor(int color) {
        this.selectionRowBackgroundColor = color;
    }

    public void setSelectionRowForegroundColor(int color) {
        this.selectionRowForegroundColor = color;
    }

    public void setScaleImagesToRowHeight(boolean value) {
        this.scaleImagesToRowHeight = value;
    }


    /**
     * Polls every 100 ms while the finger is down. Once the row press time set by
     * changeSelectedRowIndices is more than 1.5 s old, it clears that time, posts the longPress
     * callbacks to the UI thread, waits until they return and ends.
     */
    private class CheckRowLongPressTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            if (waitingForLongClickListeners) {
                return null;
            }
            Long lastPressOnItem = null;
            while (true) {
                lastPressOnItem = lastPressOnItemTime;
                sleep(100);
                if (!pressed) {
                    checkRowLongPressTask = null;
                    return null;
                }
                if (lastPressOnItem != null) {
                    long duration = System.currentTimeMillis() - lastPressOnItem;
                    if (duration > ITEM_LONG_PRESS_TIME) {
                        lastPressOnItemTime = null;
                        waitingForLongClickListeners = true;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                for (EasyAndroidTableViewSelectionListener l : selectionListeners) {
                                    // Listeners get the live selection set here, not a copy as in
                                    // selectionChanged.
                                    l.longPress(selectedRowIndices);
                                }
                                waitingForLongClickListeners = false;
                            }
                        });

                        // Keeps this task alive, and new row watchers blocked, until the posted
                        // callbacks finish on the UI thread.
                        while (waitingForLongClickListeners) {
                            sleep(100);
                        }
                        checkRowLongPressTask = null;
                        return null;
                    }
                }

            }

        }
    }

    /**
     * Auto-repeat for a held arrow: polls every 50 ms and, once the hold exceeds longPressTime,
     * scrolls one more row in the last direction, restarts the hold clock and shortens the wait by
     * 150 ms. Waits run 900, 750, 600, 450, 300, 150, then stay at the 50 ms floor. A step is
     * taken only after the previous scroll has been drawn. The task ends when the finger lifts or
     * cancel is called.
     */
    private class CheckArrowLongPressTask extends AsyncTask<Object, Object, Object> {
        private boolean wantToCancel = false;
        private int longPressTime = ARROW_LONG_PRESS_TIME_MAX;

        @Override
        protected Object doInBackground(Object... params) {
            while (!wantToCancel) {
                Long lastPressOnArrow = lastPressOnArrowTime;
                sleep(ARROW_LONG_PRESS_TIME_MIN);
                if (!pressed) {
                    checkArrowLongPressTask = null;
                    return null;
                }
                if (lastPressOnArrow != null) {
                    long duration = System.currentTimeMillis() - lastPressOnArrow;
                    if (duration > longPressTime) {
                        if (drawingAfterScrollingDone) {
                            scroll(lastScrollDirection);
                            lastPressOnArrowTime = System.currentTimeMillis();
                            longPressTime -= ARROW_LONG_PRESS_TIME_DECREMENT;
                            longPressTime = EasyUtil.putInRange(longPressTime, ARROW_LONG_PRESS_TIME_MIN, ARROW_LONG_PRESS_TIME_MAX);
                        }
                    }
                }
                // Refreshing the touch time on every poll keeps the fade-out check from hiding the
                // bar during a hold.
                lastTouchTime = System.currentTimeMillis();
            }
            return null;
        }

        /**
         * Read once per poll loop, so the task stops within about one 50 ms poll.
         */
        private void cancel() {
            wantToCancel = true;
        }
    }


    /**
     * An interrupt is printed and ends the sleep early; callers' loops carry on.
     */
    private void sleep(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static enum Direction {UP, DOWN}

    /**
     * D-pad up and down scroll one row; other keys return false so the framework handles them.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            scroll(Direction.UP);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            scroll(Direction.DOWN);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lowest selected index, or null when nothing is selected.
     */
    public Integer getFirstSelectedRowIndex() {
        if (selectedRowIndices.size() == 0) {
            return null;
        }
        return selectedRowIndices.first();
    }

    public int getScrollPos() {
        return scrollPos;
    }

    /**
     * Showing or hiding the header changes where data rows start, so heights are remeasured.
     */
    public void setHeaderRowVisible(boolean value) {
        headerRowVisible = value;
        rowHeights = null;
        scrollPosMax = rows.size() - 1;
        redraw();

    }

    public void setEmptySpaceBackgroundColor(int color) {
        emptySpaceBackgroundColor = color;
    }

    /**
     * Only consulted when a touch would start the fade-in; touches in the right strip are still
     * handled as scroll bar input.
     */
    public void setScrollBarAllowed(boolean value) {
        scrollBarAllowed = value;
    }

}
