/*
 * Reports a horizontal swipe to the subclass's handlers when a press and release on a view lie
 * more than swipeThreshold pixels apart along x.
 */
package cl.uc.buzz.activities;

import android.view.MotionEvent;
import android.view.View;

/**
 * An abstract class that detects swipe
 * 
 */
public abstract class SwipeActivity extends BaseActivity implements
		View.OnTouchListener {

	static int swipeThreshold = 100;
	private float downX, upX;

	/**
	 * Handle down and up touches for swipe detection
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = event.getX();
			return true;
		}
		case MotionEvent.ACTION_UP: {
			upX = event.getX();
			// Pressing at x=300 and releasing at x=150 gives 150, above 100, so onSwipeRight runs;
			// a gap of exactly 100 returns false.
			float deltaX = downX - upX;
			if (Math.abs(deltaX) > swipeThreshold) {
				if (deltaX < 0) {
					this.onSwipeLeft();
					return true;
				}
				if (deltaX > 0) {
					this.onSwipeRight();
					return true;
				}
			}
			return false;
		}
		}
		return false;
	}

	abstract void onSwipeRight();

	abstract void onSwipeLeft();
}
