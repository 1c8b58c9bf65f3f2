package ru.ellenor.caloriecounter.utils;

/**
 * One callback per swipe direction, each named for its start and end edge.
 */
public interface SwipeListener
{
	void onTopToBottom();
	void onBottomToTop();	
	void onLeftToRight();
	void onRightToLeft();
}
