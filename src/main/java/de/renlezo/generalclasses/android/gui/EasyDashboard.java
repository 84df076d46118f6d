/*
 * Draws a grid of dashboard tiles on a custom view and sends taps to the tile under the finger.
 * Each draw pass paints the background, either a flat fill or a two-band gradient, then lays the
 * tiles out left to right in centered rows and asks each tile to paint itself in its cell. The
 * same pass rebuilds the tile-to-rectangle map that onTouchEvent reads, so a newly added tile only
 * takes taps after a draw has run. The setters change state and then post an invalidate, so the
 * next draw shows the change.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import de.renlezo.generalclasses.android.bl.EasyAndroidLogger;
import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;

public class EasyDashboard extends View{

	/**
	 * Flat fill that drawBackground uses while no gradient is set.
	 */
	private int backgroundColor = Color.WHITE;

	/**
	 * Only setGradientBackground sets this to true; it switches drawBackground to the two gradient
	 * bands.
	 */
	private boolean gradientBackground = false;
	private int gradientColorTop = 0;
	private int gradientColorMiddle = 0;
	private int gradientColorBottom = 0;
	/**
	 * Fraction of the view height where the top band ends; 0.4 on an 800 px view puts the split at
	 * y = 320.
	 */
	private double middlePosShare = 0.0;
	
	/**
	 * Pixel sizes that are passed unchanged to each tile's draw call.
	 */
	private int componentWidth;
	private int componentHeight;
	private int iconWidth;
	private int iconHeight;
	private float fontSize;
	
	/**
	 * Applied on both sides, so twice this value is taken off the width before counting tiles per
	 * row.
	 */
	private int paddingLeftRight;
	private int paddingTopBottom;

	//horizontal distance between 2 components
	private int distanceXBetweenComponents;
	
	//vertical distance between 2 components
	private int distanceYBetweenComponents;
	
	//between the icon and the label
	private int spaceBetweenIconAndLabel;
	
	/**
	 * Insertion order decides each tile's place in the grid.
	 */
	private List<EasyDashboardComponent> components = new ArrayList<EasyDashboardComponent>();
	/**
	 * Keyed through compareTo, meaning component id, so onTouchEvent walks the tiles in creation
	 * order.
	 */
	private SortedMap<EasyDashboardComponent, Rect> componentRects = new TreeMap<EasyDashboardComponent, Rect>();

	/**
	 * Only stores the layout sizes; nothing is measured or drawn until Android calls onDraw.
	 */
	public EasyDashboard(
			Activity activity, 
			int componentWidth,
			int componentHeight,
			int iconWidth,
			int iconHeight,
			float fontSize,
			int distanceXBetweenComponents,
			int distanceYBetweenComponents,
			int spaceBetweenIconAndLabel,
			int paddingLeftRight,
			int paddingTopBottom
			) {
		super(activity);
		this.componentWidth=componentWidth;
		this.componentHeight=componentHeight;
		this.iconWidth=iconWidth;
		this.iconHeight = iconHeight;
		this.fontSize = fontSize;
		this.paddingLeftRight=paddingLeftRight;
		this.paddingTopBottom=paddingTopBottom;
		this.distanceXBetweenComponents = distanceXBetweenComponents;
		this.distanceYBetweenComponents = distanceYBetweenComponents;
		this.spaceBetweenIconAndLabel = spaceBetweenIconAndLabel;
	}

	/**
	 * Stores the three colors and the split fraction, then schedules a redraw.
	 */
	public void setGradientBackground(int colorTop, int colorMiddle, int colorBottom, double middlePosShare){
		this.gradientBackground = true;
		this.gradientColorTop = colorTop;
		this.gradientColorMiddle = colorMiddle;
		this.gradientColorBottom = colorBottom;
		this.middlePosShare = middlePosShare;
		
		redraw();
	}
	
	/**
	 * The tile gets a hit rectangle only in the next draw pass, so it cannot be tapped before
	 * that.
	 */
	public void addComponent(EasyDashboardComponent component) throws Exception {
		components.add(component);
		redraw();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Shared by the background and the error path; each tile builds its own Paint.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		try{
			drawBackground(canvas, paint);
			
			drawComponents(canvas, paint);
		}catch (Exception e){
			// A failure anywhere in drawing is logged and replaced by a white screen with the
			// error text at mid-height, so the exception does not leave onDraw.
			EasyAndroidLogger.error(new Exception("Error while drawing", e));
			paint.setColor(Color.WHITE);
			canvas.drawPaint(paint);
			paint.setColor(Color.BLACK);
			canvas.drawText("Error:"+e, 0, this.getHeight()/2, paint);
		}
		
	}

	/**
	 * Places tiles at a fixed stride of componentWidth plus distanceXBetweenComponents and wraps
	 * rows after countPerRow tiles.
	 */
	private void drawComponents(Canvas canvas, Paint paint) {
		int xStartTopLeft = paddingLeftRight;
		int yStartTopLeft = paddingTopBottom;
		int cX = xStartTopLeft;
		int cY = yStartTopLeft;
		int screenWidth = this.getWidth();
		// The count uses the width inside the padding. Example: width 500, padding 10, component
		// 100 and distance 20 give 4 per row, and the row starts at x = 10 + (480 - 460)/2 = 20.
		int countPerRow = calculateItemsPerRow(this.getWidth() - paddingLeftRight*2, componentWidth, distanceXBetweenComponents);
		//positioning in the middle
		cX = cX + (screenWidth-paddingLeftRight*2 - (countPerRow*(componentWidth+distanceXBetweenComponents)-distanceXBetweenComponents))/2;
		//each row starts at the centered x position
		int rowStartX = cX;
		int countInRow = 0;
		// A new map replaces the old one, so the hit rectangles always match the latest layout,
		// for example after the view width changes.
		SortedMap<EasyDashboardComponent, Rect> newComponentRects = new TreeMap<EasyDashboardComponent, Rect>();
		for (EasyDashboardComponent component: components){
			// The tile receives its top-left corner and draws everything relative to that point.
			component.draw(canvas, cX, cY, componentWidth, componentHeight, iconWidth, iconHeight, spaceBetweenIconAndLabel, fontSize);
					
			// The hit area is the whole cell, not just the icon.
			Rect rect = new Rect(cX, cY, cX+componentWidth, cY+componentHeight);
			newComponentRects.put(component, rect);
			cX += componentWidth+distanceXBetweenComponents;
			countInRow++;
			// A new row starts after countPerRow components. With the numbers above, x runs 20,
			// 140, 260, 380 and the fifth component starts the next row.
			if (countInRow >= countPerRow){
				// If no tile fits in the width, countPerRow is 0 and this runs after every tile,
				// so each tile gets a row of its own.
				cY+=componentHeight+distanceYBetweenComponents;
				cX = rowStartX;
				countInRow = 0;
			}
		}
		
		componentRects = newComponentRects;
	}

	private void drawBackground(Canvas canvas, Paint paint) {
		if (this.gradientBackground){
			// Truncated to whole pixels.
			int middlePos = (int) (getHeight()*middlePosShare);
			
		    // The top band fades from the top color to the middle color and the bottom band from
		    // the middle color to the bottom color, so both bands share the middle color at the
		    // split.
		    GradientDrawable shadingTop = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
		            new int[] {this.gradientColorTop,this.gradientColorMiddle});
		    shadingTop.setBounds(0, 0, this.getWidth(), middlePos);

		    GradientDrawable shadingBottom = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
		            new int[] {this.gradientColorMiddle,this.gradientColorBottom});
		    shadingBottom.setBounds(0, middlePos, this.getWidth(), getHeight());
		    
		    shadingTop.draw(canvas);
		    shadingBottom.draw(canvas);
		}else{
			paint.setColor(backgroundColor);
			canvas.drawPaint(paint);
		}
	}

	/**
	 * A DOWN that misses every tile returns false, so the view gets no further events from that
	 * gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_DOWN){
			return false;
		}
		int clickX = (int) event.getX();
		int clickY = (int) event.getY();
		// Rect.contains includes the left and top edges and excludes the right and bottom, so a
		// tap exactly on a tile's right edge misses it.
		for (Entry<EasyDashboardComponent, Rect> entry: componentRects.entrySet()){
			if (entry.getValue().contains(clickX, clickY)){
				entry.getKey().onClick();
				return true;
			}
		}
		return false;
	}

	/**
	 * postInvalidate queues a redraw on the UI thread and does not draw immediately.
	 */
	public void redraw(){
		try{
			this.postInvalidate();
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Steps item plus spacing from 0 and counts only items that end before panelWidth. With panel
	 * 460, item 100 and spacing 20, the items end at 100, 220 and 340, and the fourth would end at
	 * 460; because the test is >=, that fourth item does not count and the result is 3.
	 */
	private int calculateItemsPerRow(int panelWidth, int itemWidth, int itemSpacing) {
        int itemsPerRow = 0;

        int startX = 0;
        while (startX < panelWidth) {
            int stopX = startX + itemWidth;

            if (stopX >= panelWidth) {
                break;
            }

            itemsPerRow++;
            startX = stopX + itemSpacing;
        }

        return itemsPerRow;
    }

	@Override
	public String toString() {
		// componentRects shows the rectangles from the last draw pass.
		return "EasyDashboard {backgroundColor=\"" + backgroundColor + "\", components=\""
				+ EasyUtil.toString(components, "", "", ", ") + "\", componentRects=\""
				+ EasyUtil.toString(componentRects, "", "", ", ") + "\", distanceXBetweenComponents=\""
				+ distanceXBetweenComponents + "\", distanceYBetweenComponents=\"" + distanceYBetweenComponents
				+ "\", gradientBackground=\"" + gradientBackground + "\", gradientColorTop=\"" + gradientColorTop
				+ "\", gradientColorMiddle=\"" + gradientColorMiddle + "\", gradientColorBottom=\""
				+ gradientColorBottom + "\", middlePosShare=\"" + middlePosShare + "\", paddingLeftRight=\""
				+ paddingLeftRight + "\", paddingTopBottom=\"" + paddingTopBottom + "\", fontSize=\"" + fontSize
				+ "\", componentWidth=\"" + componentWidth + "\", componentHeight=\"" + componentHeight
				+ "\", iconWidth=\"" + iconWidth + "\", iconHeight=\"" + iconHeight + "\", spaceBetweenIconAndLabel=\""
				+ spaceBetweenIconAndLabel + "" + "}";
	};

}
