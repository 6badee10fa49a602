/*
 * Turns touch input into pan callbacks: a GestureDetector created in init receives every touch
 * event, and its callbacks forward scroll distance, fling velocity, taps and downs to the
 * PanListener. onTouchEvent adds a zero-velocity fling when a scrolled gesture ends without a
 * detected fling. setInterceptTouchMode lets the layout take touches away from its children.
 */
package com.dorlero.farfaria.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.LinearLayout;

/**
 * A horizontal linear layout that reports down, scroll, fling and tap
 * gestures to a {@link PanListener}.
 */
public class HorizontalPanView extends LinearLayout implements GestureDetector.OnGestureListener {
	private GestureDetector gestureDetector;
	/**
	 * True once any scroll has happened since the last down; it is read when the finger lifts.
	 */
	private boolean scrolled;
	/**
	 * Must be set before touches arrive, since every gesture callback calls it without a null
	 * check.
	 */
	PanListener listener;
	private boolean interceptTouch;

	public boolean onDown(MotionEvent e) {
		scrolled = false;
		listener.onDown();
		// Returning true makes the detector keep tracking the rest of the gesture.
		return true;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		listener.onFling(velocityX);
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// nothing to do here
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		float xDelta = 0;
		// Distance from the down point, not the step per event: a down at x=300 with the finger
		// now at 220 gives 80, positive when the finger moves left, and 0 if either event is
		// missing.
		if (e1 != null && e2 != null) xDelta = e1.getX() - e2.getX();
		listener.onScrollDelta(xDelta);
		scrolled = true;
		return true;
	}

	public void onShowPress(MotionEvent e) {
		// nothing to do here
	}

	public boolean onSingleTapUp(MotionEvent e) {
		listener.onTap(e);
		return true;
	}

	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With intercept mode on, the layout takes every touch from its children.
		return interceptTouch || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = gestureDetector.onTouchEvent(event);
		// When the lift was not handled as a fling or a tap, a gesture that scrolled is closed
		// with velocity 0, so the listener still gets an ending call.
		if (!result && event.getAction() == MotionEvent.ACTION_UP) {
			if (scrolled) listener.onFling(0);
			result = true;

		}
		return result;
	}

	public HorizontalPanView(Context context) {
		super(context);
		init();
	}

	public HorizontalPanView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HorizontalPanView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		gestureDetector = new GestureDetector(getContext(), this);
	}

	public void setInterceptTouchMode(boolean interceptTouch) {
		this.interceptTouch = interceptTouch;
	}

	public void setListener(PanListener listener) {
		this.listener = listener;
	}

	/** Reacts to scrolling gestures. */
	public interface PanListener {
		void onScrollDelta(float delta);
		void onTap(MotionEvent e);
		void onFling(float velocityX);
		void onDown();
	}
}
