/*
 * Classifies flings for a GestureDetector into four swipe directions, and turns a single tap into
 * a TouchListener call. A fling counts along whichever axis moved further. It must travel at least
 * 120 px on that axis, at 200 px/s or more.
 */
package ru.ellenor.caloriecounter.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns flings into swipe callbacks along the larger axis, and a single tap into onTouch.
 */
public class GestureListener extends GestureDetector.SimpleOnGestureListener
{
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MIN_VELOCITY = 200;

	private SwipeListener mSwipeListener;
	private TouchListener mTouchListener;

	public GestureListener(SwipeListener swipeListener, TouchListener touchListener)
	{
		mSwipeListener = swipeListener;
		mTouchListener = touchListener;
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Returning true on down is what makes the detector go on to report taps and flings.
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// A TouchListener is required; this does not check for null.
		mTouchListener.onTouch();
		return true;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// Without a start event there is no distance to measure, so the fling is ignored.
		if(e1 == null)
		{
			return false;
		}

		float dx = e2.getX() - e1.getX();
		float dy = e2.getY() - e1.getY();

		// Equal travel on both axes counts as vertical. Example: dx 150, dy -40, velocityX 300 is
		// horizontal, passes both limits and calls onLeftToRight.
		if(Math.abs(dx) > Math.abs(dy))
		{
			if(Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
			{
				return false;
			}

			if(dx > 0)
			{
				mSwipeListener.onLeftToRight();
			}
			else
			{
				mSwipeListener.onRightToLeft();
			}
		}
		else
		{
			if(Math.abs(dy) < SWIPE_MIN_DISTANCE || Math.abs(velocityY) < SWIPE_MIN_VELOCITY)
			{
				return false;
			}

			if(dy > 0)
			{
				mSwipeListener.onTopToBottom();
			}
			else
			{
				mSwipeListener.onBottomToTop();
			}
		}

		return true;
	}
}
