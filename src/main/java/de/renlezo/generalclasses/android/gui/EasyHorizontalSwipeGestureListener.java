/*
 * Recognises horizontal flings and reports them to a listener as LEFT or RIGHT. The constructor
 * looks up how many pixels make one centimetre in x and in y. onFling then converts the finger
 * travel and the x velocity into centimetres and rejects flings that drift too far vertically,
 * travel too little horizontally or move too slowly.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class EasyHorizontalSwipeGestureListener extends GestureDetector.SimpleOnGestureListener{

	private EasyHorizontalSwipeGestureDetector.Listener listener;
	private static final float MIN_X_DISTANCE_IN_CM = 2f;
	private static final float MAX_Y_DISTANCE_IN_CM = 2f;
	private static final float MIN_X_VELOCITY_IN_CM_PER_SECOND = 25f;
	
	/**
	 * Pixels per centimetre as (x, y); the constructor replaces the 1, 1 default.
	 */
	private Pair<Float, Float> factors = new Pair<Float, Float>(1f, 1f);
	public EasyHorizontalSwipeGestureListener(Activity activity, EasyHorizontalSwipeGestureDetector.Listener listener){
		this.listener = listener;
		factors = EasyAndroidGUIUtil.getPixelWidthAndHightsForCM(activity, 1f, 1f);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// Measured between the down event and the final move event of the fling.
		float xDistanceInCm = Math.abs(e1.getX()-e2.getX())/factors.first;
		float yDistanceInCm = Math.abs(e1.getY()-e2.getY())/factors.second;
		
		// The sign is kept so that the direction can be read from it later.
		float xVelocityInCmPerSecond = velocityX/factors.first;
		// At 60 px per cm, 150 px of travel is 2.5 cm and passes the distance check, but 1200 px/s
		// is only 20 cm/s, so the fling is rejected.
		if ((yDistanceInCm>MAX_Y_DISTANCE_IN_CM) || (xDistanceInCm<MIN_X_DISTANCE_IN_CM) || (Math.abs(xVelocityInCmPerSecond)<MIN_X_VELOCITY_IN_CM_PER_SECOND)){
			return false;
		}
		
		EasyHorizontalSwipeGestureDetector.Direction direction = (xVelocityInCmPerSecond>0) ? EasyHorizontalSwipeGestureDetector.Direction.RIGHT : EasyHorizontalSwipeGestureDetector.Direction.LEFT;
		listener.swipeActionPerformed(direction);
		// Returning true tells GestureDetector the fling was handled.
		return true;
	}
	
	
}
