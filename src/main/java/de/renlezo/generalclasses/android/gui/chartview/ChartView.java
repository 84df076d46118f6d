/*
 * A custom view that paints a ChartData on each onDraw. It draws a white background, then for each
 * data set a line area or bars, its value scale and a date axis, and finally a black frame around
 * the plot area. X positions come from ChartData.getNormalizedIndexedDate scaled to the plot
 * width. Y positions come from each set's normalized values scaled to the plot height and flipped,
 * so larger values sit higher. Only the background is painted until setData supplies data, and a
 * touch down opens the context menu.
 */
package de.renlezo.generalclasses.android.gui.chartview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import de.renlezo.generalclasses.android.gui.EasyAndroidGUIUtil;

import java.util.Locale;
import java.util.Map;

public class ChartView extends View {
    private int backgroundColor = Color.WHITE;
    private int outlineColor = Color.BLACK;

    /**
     * Null until setData; until then onDraw paints only the background.
     */
    private ChartData data = null;
    private Activity activity;
    private Locale locale;

    public ChartView(Activity activity, Locale locale) {
        super(activity);
        this.activity = activity;
        this.locale = locale;
    }

    public void setData(ChartData data){
        this.data = data;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The helpers below change this paint's colour, style, stroke and alignment, so each one
        // sets what it needs before drawing.
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        //paint background
        paint.setColor(backgroundColor);
        canvas.drawPaint(paint);

        paint.setColor(outlineColor);

        if (data == null){
            return;
        }

        // Past this point data exists, so the ChartData bounds and counts can be unboxed safely
        // later.
        if (data.isEmpty()){
            paint.setColor(Color.RED);
            canvas.drawText("No Data", 50, 50, paint);
            return;
        }

        // Sets are painted in list order over the same plot area, so later sets cover earlier
        // ones.
        for(ChartDataSet chartDataSet : this.data.getDataSets()){
            drawData(chartDataSet, paint, canvas);
        }

    }

    private void drawLineData(ChartDataSet chartDataSet, Paint paint, Canvas canvas, float xLeft, float yTop, float xRight, float yBottom, float xWidth, float yHeight) {
        paint.setStrokeWidth(2);
        float xValue = 0;

        // The path starts at the bottom-left corner, follows every point in date order, drops to
        // the bottom at the last x and closes, giving the area under the line. It is filled first,
        // then stroked in the outline colour.
        Path myPath = new Path();
        myPath.setFillType(Path.FillType.EVEN_ODD);
        myPath.moveTo(xLeft, yBottom);
        for(Map.Entry<IndexedDate, Double> chartItem : chartDataSet.getNormalizedData().entrySet()){
            xValue = (float)data.getNormalizedIndexedDate(chartItem.getKey()) * xWidth + xLeft;
            // Normalized 0 lands on yTop + yHeight, the bottom edge, and 1 lands on yTop.
            float yValue = yTop + yHeight - (float)(chartItem.getValue() * yHeight);
            myPath.lineTo(xValue, yValue);
        }
        // xValue still holds the last point's x from the loop, or 0 when the set has no points.
        myPath.lineTo(xValue, yBottom);
        myPath.lineTo(xLeft, yBottom);
        myPath.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(chartDataSet.getFillColor());
        canvas.drawPath(myPath, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(chartDataSet.getOutlineColor());
        canvas.drawPath(myPath, paint);


        //draw the circle dots
        paint.setColor(chartDataSet.getOutlineColor());
        paint.setStyle(Paint.Style.FILL);
        // A second pass puts a 4-pixel-radius dot on each point, on top of the filled area.
        for(Map.Entry<IndexedDate, Double> chartItem : chartDataSet.getNormalizedData().entrySet()){
            xValue = (float)data.getNormalizedIndexedDate(chartItem.getKey()) * xWidth + xLeft;
            float yValue = yTop + yHeight - (float)(chartItem.getValue() * yHeight);
            canvas.drawCircle(xValue, yValue, 4, paint);
        }
    }

    private void drawBarData(ChartDataSet chartDataSet, Paint paint, Canvas canvas, float xLeft, float yTop, float xRight, float yBottom, float xWidth, float yHeight){
        paint.setStrokeWidth(2);
        paint.setStyle(Paint.Style.FILL);
        // Each bar takes 80% of one date's share of the width, and bar centres run from half a bar
        // in on the left to half a bar in on the right. For xWidth 1000 and 10 dates: bar 80,
        // usable 920, centres from xLeft+40 to xLeft+960.
        float barWidthAbsolute = xWidth / data.getNumberOfIndexDates() * 0.8f;
        float usableXwidth = xWidth - barWidthAbsolute;
        float minimumXleft = xLeft + barWidthAbsolute / 2;

        for(Map.Entry<IndexedDate, Double> chartItem : chartDataSet.getNormalizedData().entrySet()){
            float xLeftBar = minimumXleft + (float)data.getNormalizedIndexedDate(chartItem.getKey()) * usableXwidth;
            float yValue = yTop + yHeight - (float)(chartItem.getValue() * yHeight);
            paint.setColor(chartDataSet.getFillColor());
            paint.setStyle(Paint.Style.FILL);
            // A filled rectangle from the value down to the axis, then the same rectangle stroked
            // in the outline colour.
            canvas.drawRect(xLeftBar - barWidthAbsolute /2, yValue,  xLeftBar + barWidthAbsolute /2, yBottom, paint);

            paint.setColor(chartDataSet.getOutlineColor());
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(xLeftBar - barWidthAbsolute /2, yValue,  xLeftBar + barWidthAbsolute /2, yBottom, paint);
        }
    }

    private void drawData(ChartDataSet chartDataSet, Paint paint, Canvas canvas) {
        // Margins are fixed in centimetres and turned into pixels. The bottom one is widest so the
        // rotated date labels fit below the plot, and the right margin reuses the left one.
        float borderTop = EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.4);
        float borderBottom = EasyAndroidGUIUtil.getPixelWidthForCM(activity, 1.6);
        float borderLeft = EasyAndroidGUIUtil.getPixelWidthForCM(activity, 0.7);

        // Plot bounds come from the current view size, so they follow any resize.
        float yBottom = this.getHeight() - borderBottom;
        float yTop = borderTop;
        float xRight = getWidth() - borderLeft;
        float xLeft = borderLeft;
        float yHeight = yBottom - yTop;
        float xWidth = xRight - xLeft;

        if (chartDataSet.getChartType() == ChartDataSet.ChartType.LINE){
            drawLineData(chartDataSet, paint, canvas, xLeft, yTop, xRight, yBottom, xWidth, yHeight);
        }
        if (chartDataSet.getChartType() == ChartDataSet.ChartType.BAR) {
            drawBarData(chartDataSet, paint, canvas, xLeft, yTop, xRight, yBottom, xWidth, yHeight);
        }

        // Scales are drawn after the data, so ticks and grid lines sit on top of bars or areas.
        drawVerticalScale(chartDataSet, paint, canvas, xLeft, yTop, xRight, yBottom, xWidth, yHeight);
        drawHorizontalScale(chartDataSet, paint, canvas, xLeft, yTop, xRight, yBottom, xWidth, yHeight);

        //draw outline
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        paint.setColor(Color.BLACK);
        canvas.drawRect(xLeft, yTop, xRight, yBottom, paint);
    }

    private void drawHorizontalScale(ChartDataSet chartDataSet, Paint paint, Canvas canvas, float xLeft, float yTop, float xRight, float yBottom, float xWidth, float yHeight) {
        // Line height with 1.5 spacing; a date label is skipped when it would start closer than
        // this to the previous printed one.
        float letterHeight = (-paint.getFontMetrics().ascent + paint.getFontMetrics().descent) * 1.5f;
        // at least one 2 cm slot, also in a narrower plot area
        int maxNumberOfLabels = 10 / Math.max(1, (int)(xWidth / EasyAndroidGUIUtil.getPixelWidthForCM(activity, 2.0f)));
        float defaultHorizontalLineLength = EasyAndroidGUIUtil.getPixelHeightForCM(activity, 0.2f);
        float verticalTextDownMargin = EasyAndroidGUIUtil.getPixelHeightForCM(activity, 0.05f);

        paint.setTextAlign(Paint.Align.LEFT);
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);


        // Half the ascent shifts each label so that its text centre, not its baseline, lines up
        // with the tick.
        float fontCenterYAdjustment = Math.abs(paint.getFontMetrics().ascent) / 2f;

        // With a filter both axis ends are matching weekdays, so stepping by 7 visits only
        // matching days.
        int dateIncrement;
        if (data.getWeekDayFilter() != null){
            dateIncrement = 7;
        } else {
            dateIncrement = 1;
        }
        // -1 marks that nothing has been printed yet, so the first label always prints.
        float lastPrintedXvalue = -1;
        for(long date = data.getFirstDateIndex(); date <= data.getLastDateIndex(); date += dateIncrement){
            IndexedDate actDate = IndexedDate.createByIndex(date);
            double normalizedXvalue = data.getNormalizedIndexedDate(actDate);
            float xValue = xLeft + (float)(normalizedXvalue * xWidth);
            float xValueStringPosition = xValue - fontCenterYAdjustment;
            if ((lastPrintedXvalue < 0) || (xValueStringPosition >= lastPrintedXvalue + letterHeight)){
                try{
                    // After rotating by 90 degrees, drawText's x runs down the screen and its y is
                    // the negated screen x, so the label reads downward under its tick.
                    canvas.rotate(90);
                    canvas.drawText(actDate.getWeekDay(locale) + ", " + actDate.getDateString(locale),yBottom + defaultHorizontalLineLength + verticalTextDownMargin,-xValueStringPosition, paint);
                    canvas.rotate(-90);
                    lastPrintedXvalue = xValueStringPosition;
                } catch(Exception e){
                    // Could not get dateString or weekday: the canvas is turned back all the same
                    canvas.rotate(-90);
                }
            }
            // The tick is drawn for every date, whether or not its label was printed.
            canvas.drawLine(xValue, yBottom, xValue, yBottom + defaultHorizontalLineLength, paint);
        }
    }

    private void drawVerticalScale(ChartDataSet chartDataSet, Paint paint, Canvas canvas, float xLeft, float yTop, float xRight, float yBottom, float xWidth, float yHeight) {
        paint.setStrokeWidth(1);
        paint.setColor(Color.BLACK);

        float xTickValueLeft;  //left end of the "tick"
        float xTickValueRight; //right end of the "tick"
        float xTicksText;
        float defaultHorizontalLineLength = EasyAndroidGUIUtil.getPixelHeightForCM(activity, 0.2f);
        float horizontalTextRightMargin = EasyAndroidGUIUtil.getPixelHeightForCM(activity, 0.05f);

        // On the left side the tick sticks out left of the plot and the right-aligned text ends
        // just before it; the right side mirrors this. Either way the line runs from the tick end
        // to the opposite plot edge.
        if (chartDataSet.getScaleLeftOrRight() == ChartDataSet.ScaleLeftOrRight.LEFT) {
            xTickValueLeft = xLeft - defaultHorizontalLineLength;
            xTickValueRight = xRight;
            xTicksText = xTickValueLeft - horizontalTextRightMargin;
            paint.setTextAlign(Paint.Align.RIGHT);
        } else {
            xTickValueLeft = xLeft;
            xTickValueRight = xRight + defaultHorizontalLineLength;
            xTicksText = xTickValueRight + horizontalTextRightMargin;
            paint.setTextAlign(Paint.Align.LEFT);
        }

        for(Map.Entry<String, Double> labelValues : chartDataSet.getNormalizedLabelPositions().entrySet()){
            // Label positions use the same 0..1 scale as the data, so they get the same flip.
            float yValue = yTop + yHeight - (float)(yHeight * (labelValues.getValue()));
            canvas.drawLine(xTickValueLeft, yValue, xTickValueRight, yValue, paint);
            canvas.drawText(labelValues.getKey(), xTicksText, yValue, paint);
            if (chartDataSet.isDrawHorizontalGrid()) {
                canvas.drawLine(xLeft, yValue, xRight, yValue , paint);
            }
        }
    }

    /**
     * Only ACTION_DOWN is handled: it opens the context menu and returns whether one was shown.
     * Every other action returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN){
            return showContextMenu();
        }
        return false;
    }
}
