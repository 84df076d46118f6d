package de.renlezo.brightsound.bl;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects a shake from quick changes in the summed acceleration, and a flip from the z axis
 * alternating between strong positive and negative readings.
 */
public class ShakeAndFlipEventListener implements SensorEventListener {
	
	/**
	 * Call back options for the shake or flip
	 */
	public interface OnShakeAndFlipListener {
		public void onShake(long shakeLengthInMilliseconds);
		
		public void onFlip(long flipLengthInMilliseconds);		
	}
	
	/**
	 * The minimum force to detect (shake or flip)
	 */
	private static final int MIN_FORCE = 10;
	
	/**
	 * The minimum number of direction changes that a shake has to have
	 */
	private static final int MIN_DIRECTION_CHANGE = 3;
	
	/**
	 * Maximum pause between the shakes
	 */
	private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;

	/**
	 * Maximum duration of one shake
	 */
	private static final int MAX_TOTAL_DURATION_OF_SHAKE_GESTURE = 400;
	

	/**
	 * Minimum time between two gestures (shake or flip)
	 */
	private static final long MINIMUM_TIME_BETWEEN_GESTURES = 1000;
	
	/**
	 * Stores all the direction changes and the last direction changes times
	 */
	private long firstDirectionChangeTime = 0;
	private int directionChangeCount = 0;
	private long lastDirectionChangeTime;
	
	/**
	 * The last accelerometer data
	 */
	private float lastX = 0;
	private float lastY = 0;
	private float lastZ = 0;
	
	private long lastGestureTime = 0;
	
	/**
	 * Interface implementation for onShake and onFlip
	 */
	private OnShakeAndFlipListener shakeAndFlipListener;
	
	/**
	 * Variables for the flip detection
	 */
	private static final float MIN_FORCE_Z = 5;
	private int MINUMUM_NUMBER_OF_Z_FORCE_COUNT = 4;
	private int MINUMUM_AMOUNT_OF_Z_FORCE = 20;
	
	/**
	 * Stores the stated of the filp gesture detection
	 */
	private long flipGestureStart = 0;
	private int negativeZForceCount = 0;
	private int positiveZForceCount = 0;
	private int negativeZForceAmount = 0;
	private int positiveZForceAmount = 0;;
	
	/**
	 * Maximum duration for one flip gesture
	 */
    private static final int MAX_TOTAL_DURATION_OF_FLIP_GESTURE = 2000;
    
    private Context logContext = null;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	/**
	 * Sets the shake and flip listener
	 * @param listener listener to notify about shake and flip gestures
	 */
	public void setOnListener(OnShakeAndFlipListener listener) {
		shakeAndFlipListener = listener;
	}
	
	public void setLogContext(Context context){
		logContext = context;
	}
	
	private void log(String message){
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float x = event.values[0];
		float y = event.values[1];
		float z = event.values[2];


		// calculate the delta of the accelerometer sensor data
		float deltaX = Math.abs(x + y + z - lastX - lastY - lastZ);

		if (deltaX > MIN_FORCE) {
			long now = System.currentTimeMillis();

			// store first direction change
			if (firstDirectionChangeTime == 0) {
				firstDirectionChangeTime = now;
				lastDirectionChangeTime = now;
			}

			// check if the last direction change was not too long ago
			if (now - lastDirectionChangeTime < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
				// store the last direction change
				lastDirectionChangeTime = now;
				directionChangeCount++;

				// store last sensor data
				lastX = x;
				lastY = y;
				lastZ = z;

				// check if the minimum number of direction changes has been
				// reached
				if (directionChangeCount >= MIN_DIRECTION_CHANGE) {
					
					// check if the direction changes began not too long ago
					if (now - firstDirectionChangeTime < MAX_TOTAL_DURATION_OF_SHAKE_GESTURE) {
						// this has been a shake gesture
						long lengthOfShake = now - firstDirectionChangeTime;
						// Callbacks within 1000 ms of the previous gesture are suppressed, but
						// lastGestureTime is still updated, so continuous shaking keeps
						// suppressing them. The listener must be set before events arrive.
						if ((System.currentTimeMillis() - lastGestureTime) > MINIMUM_TIME_BETWEEN_GESTURES){
							shakeAndFlipListener.onShake(lengthOfShake);
						}
						lastGestureTime = System.currentTimeMillis();

						// reset the shake and flip detection parameters
						resetShakeParameters();
						resetFlipParameters();
					}					
				}
			} else {
				//reset only shake parameters
				resetShakeParameters();
			}
		}


		
		
		
		
		

		
		// Readings with |z| of 5 or less are ignored for flips. flipGestureStart is 0 after a
		// reset, so the next strong reading always opens a new 2000 ms window.
		if (Math.abs(z) > MIN_FORCE_Z){
			if (System.currentTimeMillis() - flipGestureStart > MAX_TOTAL_DURATION_OF_FLIP_GESTURE){
				log("ressetting: timeout");
				resetFlipParameters();
				flipGestureStart = System.currentTimeMillis();
			}
			log("z = " + z + ", +Count=" + positiveZForceCount + ", +Amount = " + positiveZForceAmount + ", -Count=" + negativeZForceCount + ", -Amount=" + negativeZForceAmount); 
			// When the sign changes, the run before it must have at least 4 readings and a total
			// of at least 20, otherwise counting restarts.
			if (z < 0){
				if (positiveZForceCount > 0){
					if ((positiveZForceCount < MINUMUM_NUMBER_OF_Z_FORCE_COUNT) || (positiveZForceAmount < MINUMUM_AMOUNT_OF_Z_FORCE)){
						log("ressetting: not enough positive before");
						resetFlipParameters();
						flipGestureStart = System.currentTimeMillis();
					}						
				}
				// The amounts are int, so each addition truncates: 0 plus 5.7 stores 5.
				negativeZForceAmount += Math.abs(z); 
				negativeZForceCount++;
				
			}else{
				if (negativeZForceCount > 0){
					if ((negativeZForceCount < MINUMUM_NUMBER_OF_Z_FORCE_COUNT) || (negativeZForceAmount < MINUMUM_AMOUNT_OF_Z_FORCE)){
						log("ressetting: not enough negative before");
						resetFlipParameters();
						flipGestureStart = System.currentTimeMillis();
					}						
				}
				positiveZForceAmount += Math.abs(z);
				positiveZForceCount++;
			}
			
			if ((positiveZForceCount >= MINUMUM_NUMBER_OF_Z_FORCE_COUNT) && (negativeZForceCount >= MINUMUM_NUMBER_OF_Z_FORCE_COUNT)){
				if ((positiveZForceAmount >= MINUMUM_AMOUNT_OF_Z_FORCE) && (negativeZForceAmount >= MINUMUM_AMOUNT_OF_Z_FORCE)){
					//we have a flip gesture
					if ((System.currentTimeMillis() - lastGestureTime) > MINIMUM_TIME_BETWEEN_GESTURES){
						log("reached!");
						// onFlip always receives 0 as its length.
						shakeAndFlipListener.onFlip(0);
					}
					lastGestureTime  = System.currentTimeMillis();

					resetShakeParameters();
					resetFlipParameters();
				}
				
			}
			
		}		
	}
	
	private void resetFlipParameters() {
		negativeZForceCount = 0;
		positiveZForceCount = 0;
		negativeZForceAmount = 0;
		positiveZForceAmount = 0;
		flipGestureStart = 0;		
	}

	/**
	 * Resets the shake detection parameters.
	 */
	private void resetShakeParameters() {
		firstDirectionChangeTime = 0;
		directionChangeCount = 0;
		lastDirectionChangeTime = 0;
		lastX = 0;
		lastY = 0;
		lastZ = 0;
	}
}
