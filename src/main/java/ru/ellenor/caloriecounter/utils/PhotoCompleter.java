/*
 * Callback that receives a Bitmap through its single method.
 */
package ru.ellenor.caloriecounter.utils;

import android.graphics.Bitmap;

public interface PhotoCompleter
{
	void completed(Bitmap bitmap);
}
