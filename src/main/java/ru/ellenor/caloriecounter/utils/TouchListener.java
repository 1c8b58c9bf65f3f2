package ru.ellenor.caloriecounter.utils;

/**
 * Callback without arguments; it carries no event or coordinates.
 */
public interface TouchListener 
{
	void onTouch();
}
