/*
 * Defines the help balloon shapes. Each constant pairs a balloon drawable with integer resources
 * giving, in thousandths of the drawable's intrinsic size, two corners of the text box and the
 * anchor point. getParams loads the drawable and converts those fractions into pixel Points, which
 * it writes into the caller's objects.
 */
package ru.ellenor.caloriecounter.help;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import ru.ellenor.caloriecounter.R;

public enum HelpClass
{
	/**
	 * The arguments follow the constructor order: image, text min x, min y, max x, max y, anchor
	 * x, anchor y.
	 */
	Class1(R.drawable.help1, R.integer.help1_min_x, R.integer.help1_min_y, R.integer.help1_max_x,
			R.integer.help1_max_y, R.integer.help1_anchor_x, R.integer.help1_anchor_y), Class2(R.drawable.help2,
			R.integer.help2_min_x, R.integer.help2_min_y, R.integer.help2_max_x, R.integer.help2_max_y,
			R.integer.help2_anchor_x, R.integer.help2_anchor_y), Class3(R.drawable.help3, R.integer.help3_min_x,
			R.integer.help3_min_y, R.integer.help3_max_x, R.integer.help3_max_y, R.integer.help3_anchor_x,
			R.integer.help3_anchor_y), Class4(R.drawable.help4, R.integer.help4_min_x, R.integer.help4_min_y,
			R.integer.help4_max_x, R.integer.help4_max_y, R.integer.help4_anchor_x, R.integer.help4_anchor_y), Class5(
			R.drawable.help5, R.integer.help5_min_x, R.integer.help5_min_y, R.integer.help5_max_x,
			R.integer.help5_max_y, R.integer.help5_anchor_x, R.integer.help5_anchor_y), Class6(R.drawable.help6,
			R.integer.help6_min_x, R.integer.help6_min_y, R.integer.help6_max_x, R.integer.help6_max_y,
			R.integer.help6_anchor_x, R.integer.help6_anchor_y), Class7(R.drawable.help7, R.integer.help7_min_x,
			R.integer.help7_min_y, R.integer.help7_max_x, R.integer.help7_max_y, R.integer.help7_anchor_x,
			R.integer.help7_anchor_y);

	/**
	 * These hold resource ids, not values, so the fractions are read only when getParams runs.
	 */
	private final int mImageId;
	private final int mMinTextX;
	private final int mMaxTextX;
	private final int mMinTextY;
	private final int mMaxTextY;
	private final int mAnchorX;
	private final int mAnchorY;

	private HelpClass(int imageId, int minTextX, int minTextY, int maxTextX, int maxTextY, int anchorX, int anchorY) {
		mImageId = imageId;
		mMinTextX = minTextX;
		mMaxTextX = maxTextX;
		mMinTextY = minTextY;
		mMaxTextY = maxTextY;
		mAnchorX = anchorX;
		mAnchorY = anchorY;
	}

	/**
	 * The three Point arguments are output parameters that are overwritten in place, and the
	 * drawable is returned.
	 */
	public Drawable getParams(Context ctx, Point minTextPoint, Point maxTextPoint, Point anchor) {
		Drawable drawable = ctx.getResources().getDrawable(mImageId);
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		// A resource value of 250 on a drawable 400 px wide gives 400 × 0.25 = 100 px.
		minTextPoint.x = (int) (width * (ctx.getResources().getInteger(mMinTextX) / 1000f));
		minTextPoint.y = (int) (height * (ctx.getResources().getInteger(mMinTextY) / 1000f));

		maxTextPoint.x = (int) (width * (ctx.getResources().getInteger(mMaxTextX) / 1000f));
		maxTextPoint.y = (int) (height * (ctx.getResources().getInteger(mMaxTextY) / 1000f));

		anchor.x = (int) (width * (ctx.getResources().getInteger(mAnchorX) / 1000f));
		anchor.y = (int) (height * (ctx.getResources().getInteger(mAnchorY) / 1000f));
		return drawable;
	}
}
