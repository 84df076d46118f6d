/*
 * Wraps the platform GestureDetector around an EasyHorizontalSwipeGestureListener built from the
 * activity and the caller's listener. That listener receives the gesture callbacks, and swipes
 * come back through Listener with a Direction.
 */
package de.renlezo.generalclasses.android.gui;

import android.app.Activity;
import android.view.GestureDetector;

/**
 * Tells its listener of horizontal swipes (see EasyHorizontalSwipeGestureListener for what counts
 * as one); feed it the touch events through onTouchEvent.
 */
public class EasyHorizontalSwipeGestureDetector extends GestureDetector {

    public enum Direction {
        LEFT, RIGHT
    }

    public interface Listener {
        void swipeActionPerformed(Direction direction);
    }

    public EasyHorizontalSwipeGestureDetector(Activity activity, Listener listener) {
        super(activity, new EasyHorizontalSwipeGestureListener(activity, listener));
    }
}
