/*
 * Applies a solid color to a drawable, from resource IDs or from a color value, keeping only the
 * image's shape.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class TintedDrawable {
	public static Drawable getTintedDrawable(Context context, int drawableId, int colorId) {
		Resources res = context.getResources();
		// mutate() gives the loaded drawable its own state, so the filter doesn't tint other
		// drawables loaded from the same resource.
		return getTintedDrawable(res.getDrawable(drawableId).mutate(), res.getColor(colorId));
	}

	public static Drawable getTintedDrawable(Context context, Drawable image, int colorId) {
		Resources res = context.getResources();
		return getTintedDrawable(image, res.getColor(colorId));
	}

	public static Drawable getTintedDrawable(Drawable image, int color) {
		// SRC_IN keeps the image's alpha and replaces every visible pixel with the color.
		image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		return image;
	}
}
