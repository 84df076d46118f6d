/*
 * Holds one dashboard tile: a bitmap, an optional label, an optional background and left border,
 * and a click listener. It paints itself into the cell EasyDashboard passes to draw. Each instance
 * takes the next id from a static counter when it is constructed, and compareTo orders tiles by
 * that id, which sets the key order of the dashboard's TreeMap. Taps reach onClick from the
 * dashboard's touch handling and are passed on to the listener.
 */
package de.renlezo.generalclasses.android.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.renlezo.generalclasses.bl.EasyUtil;

public class EasyDashboardComponent implements Comparable<EasyDashboardComponent>{
	
	private Bitmap image;
	private String label;
	/**
	 * Null means no fill is drawn behind the tile.
	 */
	private Integer backgroundColor = null;
	private View.OnClickListener clickListener = null;
	private long id;
	/**
	 * Shared by all instances; it starts at 0 and is pre-incremented, so the first id is 1.
	 */
	private static long lastID;
	/**
	 * Width in pixels of the stripe along the tile's left edge; 0 draws no stripe.
	 */
	private int leftBorderSize = 0;
	private int borderColor = 0;
	
	public EasyDashboardComponent(Bitmap image, String label) {
		this.image = image;
		this.label = label;
		id = ++lastID;
		
		// An empty label becomes null, so draw skips the text.
		if ((label != null) && (label.length() == 0)){
			this.label = null;
		}
	}

	public void setBorder(int borderSize, int borderColor){
		this.leftBorderSize = borderSize;
		this.borderColor = borderColor;
	}
	
	public void setOnClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
	}
	
	protected void draw(
			Canvas canvas, 
			int cX, 
			int cY, 
			int componentWidth, 
			int componentHeight,
			int iconWidth,
			int iconHeight,
			int spaceBetweenIconAndLabel,
			float fontSize
			) {
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);

		
		if (backgroundColor != null){
			paint.setColor(backgroundColor);
			canvas.drawRect(new Rect(cX, cY, cX+componentWidth, cY+componentHeight), paint);
		}
		
		if (leftBorderSize > 0){
			paint.setColor(borderColor);
			// Drawn after the background, so the stripe sits on top of it.
			canvas.drawRect(new Rect(cX, cY, cX+leftBorderSize, cY+componentHeight), paint);
		}
		
		// Left edge of the centered icon box; a cell 100 wide with a 50 px icon gives cX + 25.
		int imageX = cX + (componentWidth-iconWidth)/2;
		
		Bitmap tempImage = image;
		// Without a bitmap the method returns here, so the label is not drawn either.
		if (tempImage == null){
			return;
		}
		
		// Fits the image into iconWidth and iconHeight while keeping its aspect ratio. A 200x100
		// bitmap with iconWidth 50 and iconHeight 80 gets factor 0.25 and is drawn at 50x25.
		double factor = Math.min(
				((double)iconWidth)/tempImage.getWidth(), 
				((double)iconHeight)/tempImage.getHeight());
		double scaledImageWidth = tempImage.getWidth()*factor;
		double scaledImageHeight = tempImage.getHeight()*factor;
		
		imageX+=(int)((iconWidth-scaledImageWidth)/2.);
		// Centers the scaled image in the icon box; a 50x25 image in a 50x80 box moves 0 right and
		// 27 down.
		int imageY = cY + (int)((iconHeight-scaledImageHeight)/2.);
		
		// Both edges move right by leftBorderSize, so the image keeps its width.
		canvas.drawBitmap(tempImage, 
				null, 
				new Rect(imageX+leftBorderSize, imageY, imageX + leftBorderSize + (int)scaledImageWidth, imageY + (int)scaledImageHeight), paint);
		
		if (label != null){
			paint.setTextSize(fontSize);
			paint.setColor(Color.BLACK);
			paint.setTextAlign(Paint.Align.CENTER);
			// The text is centered on the cell's middle and sits below the icon box,
			// spaceBetweenIconAndLabel pixels lower.
			EasyAndroidGUIUtil.drawTextBelow(canvas, paint, paint.getFontMetricsInt(), cX+componentWidth/2, cY+iconHeight+spaceBetweenIconAndLabel, label);
		}
		
	}

	public void onClick(){
		if (clickListener != null){
			// The listener receives null as its View argument.
			clickListener.onClick(null);
		}
	}

	@Override
	public int compareTo(EasyDashboardComponent another) {
		// Any tile sorts after null.
		if (another == null){
			return 1;
		}
		// Distinct instances carry different ids, so the TreeMap keeps one entry per tile.
		return EasyUtil.compareLong(this.id, another.id);
	}

	@Override
	public String toString() {
		return "EasyActionBarComponent {backgroundColor=\"" + backgroundColor + "\", label=\"" + label + "\", id=\"" + id
				+ "}";
	};

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}
	
	
}
