/*
 * Describes one entry of an action bar: an optional bitmap, an optional text label and an optional
 * left border drawn side by side, plus the priority, alignment and click handler a bar uses to lay
 * it out. A caller sets font and border, then calls calculateWidth with a Paint so getWidth
 * reports the space needed, and draw later paints border, label and scaled image into a given box.
 * Components are ordered by a creation counter shared by all instances, and setImage asks every
 * bar registered through addActionBar to redraw.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import de.renlezo.generalclasses.bl.EasyUtil;

import java.util.ArrayList;
import java.util.List;

public class EasyActionBarComponent implements Comparable<EasyActionBarComponent>{
	/**
	 * Shared by all instances; each constructor run increments it, so ids follow creation order
	 * and compareTo sorts by that order.
	 */
	private static long lastID = 0;
	
	private long id;
	private String label;
	private Integer backgroundColor = null;
	private Bitmap image = null;
	/** maximale Breite des Images (width und height) */
	private int imageWidth;
	private boolean visible = true;
	private int prioScore = 0;
	/**
	 * Stays null until calculateWidth runs, and getWidth reports 0 in that case.
	 */
	private Integer totalWidth = null;
	private View.OnClickListener clickListener = null;
	/**
	 * Raw pixel size; the setters clear the other field, so at most one of fontSize and
	 * fontSizeDIP is non-null, and fontSizeDIP wins when measuring and drawing.
	 */
	private Float fontSize = null;
	private Float fontSizeDIP = null;
	private Activity activity;
	private Integer leftBorderSize = null;
	/**
	 * Only used by draw when leftBorderSize is greater than zero.
	 */
	private int leftBorderColor = 0;
	private int spaceBetweenImageAndLabel;
	private Align align;
	/**
	 * Bars that setImage asks to redraw; filled through addActionBar.
	 */
	private List<EasyActionBar> actionBars = new ArrayList<EasyActionBar>();
	/**
	 * Zero means the defaultFontColor passed to draw is used instead.
	 */
	private int fontColor;
	
	public enum Align{
		LEFT, RIGHT
	}
	
	/**
	 * @param spaceBetweenImageAndLabel Abstand zwischen dem Image und dem Label
	 * @param prioScore je höher desto wichtiger und erst wenn entsprechend viel Platz ist
	 * @param imageWidth maximale Breite (widht und Height) des Images
	 * @param align wird nur benutzt, wenn sich Platz verringert
	 */
	public EasyActionBarComponent(Activity activity, Bitmap image, String label, int spaceBetweenImageAndLabel, int prioScore, int imageWidth, Align align, View.OnClickListener clickListener) {
		super();
		this.activity = activity;
		this.image = image;
		this.imageWidth = imageWidth;
		this.prioScore = prioScore;
		this.align = align;
		this.spaceBetweenImageAndLabel = spaceBetweenImageAndLabel;
		this.label = label;
		// Pre-increment, so the first component gets id 1.
		id = ++lastID;
		// An empty label becomes null, so measuring and drawing skip it exactly as if no label had
		// been given.
		if (this.label != null) {
			if (this.label.length() == 0){
				this.label = null;
			}
		}
		if (clickListener != null) {
			this.clickListener = clickListener;
		}
	}

	public EasyActionBarComponent(Activity activity, Bitmap image, String label, int spaceBetweenImageAndLabel, int prioScore,  int imageWidth, Align align) {
		this(activity, image, label, spaceBetweenImageAndLabel, prioScore, imageWidth, align, null);
	}

	public EasyActionBarComponent(Activity activity, Integer imageResourceID, String label, int spaceBetweenImageAndLabel, int prioScore,  int imageWidth, Align align, View.OnClickListener clickListener) throws Exception{
		// Delegates with no bitmap, then loads the resource; any load failure is rethrown as a
		// plain Exception that names the ID.
		this(activity, (Bitmap)null, label, spaceBetweenImageAndLabel, prioScore, imageWidth, align, clickListener);
		if (imageResourceID != null) {
			try{
				image = EasyAndroidGUIUtil.loadImage(activity.getResources(), imageResourceID);
			}catch (Exception e){
				throw new Exception("Could not load image with ID " + imageResourceID);
			}
		}
	}

	public void setBorder(int size, int color){
		this.leftBorderSize = size;
		this.leftBorderColor = color;
	}

	public Integer getLeftBorderSize(){
		return leftBorderSize;
	}
	
	public void setOnClickListener(View.OnClickListener clickListener){
		this.clickListener = clickListener;
	}
	
	/**
	 * Sets the text size the same way draw does, so the measured label matches the drawn one.
	 * Example: imageWidth 32, gap 4, label measuring 50.3 px (rounded up to 51) and border 2 give
	 * a total of 89. leftBorderSize is unboxed here, so setBorder must be called first.
	 */
	public void calculateWidth(Paint paint){
		int labelWidth = 0;
		if (this.label != null){
			if (this.fontSizeDIP != null) {
				paint.setTextSize(EasyAndroidGUIUtil.getPixelsForDIP(activity, fontSizeDIP));
			}else if (fontSize != null){
				paint.setTextSize(fontSize); //fontSize muss nicht verwendet werden. Es wird dann die Default-Fontsize genommen
			}
			labelWidth = (int)Math.ceil(paint.measureText(label));
		}
		totalWidth = imageWidth + spaceBetweenImageAndLabel + labelWidth + leftBorderSize; 
	}
	
	/**
	 * Lays out left to right: border strip, an image box imageWidth wide, the gap, then the label,
	 * all centred vertically within height.
	 */
	protected void draw(Canvas canvas, int left, int top, int height, int defaultFontColor){
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		if (this.backgroundColor != null){
			paint.setColor(backgroundColor);
			canvas.drawRect(new Rect(left, top, left + imageWidth, top + height), paint);
		}
		if (leftBorderSize > 0){
			paint.setColor(leftBorderColor);
			canvas.drawRect(new Rect(left, top, left + leftBorderSize, top + height), paint);
		}
		if (this.label != null){
			if (this.fontSizeDIP != null) {
				paint.setTextSize(EasyAndroidGUIUtil.getPixelsForDIP(activity, fontSizeDIP));
			}else if (fontSize != null){
				paint.setTextSize(fontSize); //fontSize muss nicht verwendet werden. Es wird dann die Default-Fontsize genommen
			}
			if (fontColor == 0) {
				paint.setColor(defaultFontColor);
			}else{
				paint.setColor(fontColor);
			}
			Paint.FontMetricsInt fontMetrics = paint.getFontMetricsInt();
			// top is negative and bottom positive, so this is the full glyph height. Example: top
			// -20, bottom 5 gives 25; with height 40 the baseline lands at top + 20 - 12 + 20 =
			// top + 28.
			int fontHeight = fontMetrics.bottom - fontMetrics.top;
			canvas.drawText(this.label, left + imageWidth + spaceBetweenImageAndLabel + leftBorderSize, top + height / 2 - fontHeight / 2 - fontMetrics.top, paint);
		}
		// Without an image only border, background and label are drawn.
		if (this.image == null){
			return;
		}
		// Picks the smaller ratio so the bitmap fits inside imageWidth by height while keeping its
		// aspect ratio. Example: a 64x32 bitmap, imageWidth 32 and height 40 give min(0.5, 1.25) =
		// 0.5, so the result is 32x16, offset 0 across and (40-16)/2 = 12 down.
		double scaleFactor = Math.min((double) imageWidth / (double) image.getWidth(), (double) height / (double) image.getHeight());
		double newImageWidth = image.getWidth() * scaleFactor;
		double newImageHeight = image.getHeight() * scaleFactor;
		int xPlus = (int) ((imageWidth - newImageWidth) / 2);
		canvas.drawBitmap(this.image, null, new Rect(leftBorderSize + left + xPlus, top + (int)((height - newImageHeight) / 2), leftBorderSize + left + xPlus + (int)newImageWidth, (int)newImageHeight + top + (int)((height - newImageHeight) / 2)), paint);
	}

	public int getWidth() {
		return EasyUtil.nullValue(totalWidth, 0); 
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public int getPrioScore() {
		return prioScore;
	}

	/**
	 * The listener is called with null as its view argument.
	 */
	public void onClick() {
		if (clickListener != null){
			clickListener.onClick(null);
		}
	}

	@Override
	public int compareTo(EasyActionBarComponent o) {
		if (o == null){
			return 1;
		}
		// Ordered only by creation id.
		return EasyUtil.compareLong(this.id, o.id);
	}

	@Deprecated
	public void setFontSize(float fontSize) {
		this.fontSize = fontSize;
		this.fontSizeDIP = null;
	}
	
	public void setFontSizeDIP(float fontSizeDIP) {
		this.fontSizeDIP = fontSizeDIP;
		this.fontSize = null;
	}
	
	public void setFontColor(int color) {
		this.fontColor = color;
	}

	public Align getAlign() {
		return align;
	}

	@Override
	public String toString(){
		return "EasyActionBarComponent {" + 
				"backgroundColor" + "=" + "\"" + backgroundColor + "\"" + ", " +
				"imageWidth" + "=" + "\"" + imageWidth + "\"" + ", "+
				"visible" + "=" + "\"" + visible + "\"" + ", " +
				"prioScore" + "=" + "\"" + prioScore + "\"" + ", " +
				"label" + "=" + "\"" + label + "\"" + ", " + 
				"totalWidth" + "=" + "\"" + totalWidth + "\"" + ", " + 
				"fontSize" + "=" + "\"" + fontSize + "," + 
				"align" + "=" + "" + align + "\"" + ", " + 
				"spaceBetweenImageAndLabel" + "=" + "\"" + spaceBetweenImageAndLabel + "\"" + ", " + 
				"id" + "=" + "\"" + id + "}";
	}

	@Deprecated
	public Float getFontSize() {
		return fontSize;
	}

	public Float getFontSizeDIP() {
		return fontSizeDIP;
	}

	/**
	 * Setzt Bild und invalidiert die actionBars
	 */
	public void setImage(Bitmap image){
		// Each registered bar redraws so the new bitmap shows at once.
		this.image = image;
		for (EasyActionBar next: actionBars){
			next.redraw();
		}
	}

	public void addActionBar(EasyActionBar easyActionBar) {
		actionBars.add(easyActionBar);
	}

}
