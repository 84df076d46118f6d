/*
 * Exposes ad constants and size getters, but the constructor adds no view to the given layout and
 * destroy does nothing. getWidth and getHeight always return 0, because nothing in the class
 * assigns them.
 */
package de.renlezo.brightsound.ui;

import android.app.Activity;
import android.widget.LinearLayout;

import de.renlezo.brightsound.bl.BrightSoundConstants;

public class BrightSoundAdView {
	public static final boolean TEST_MODE = false;

	public static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

	
	/**
	 * Reuses the action bar's top gradient colour.
	 */
	private static final int BACKGROUND_COLOR = BrightSoundConstants.ACTION_BAR_GRADIENT_COLOR_TOP;
	
	private int height = 0;
	private int width = 0;

	public BrightSoundAdView(Activity activity, LinearLayout parentLayout){
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void destroy() {
	}

}
