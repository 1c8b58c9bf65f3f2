/*
 * Draws one or two series of ChartData values as lines, optionally with dots, on a canvas divided
 * into a 20 by 20 grid of cells. Callers pass the main series and a label divisor through
 * setValues, and can add a second series through setValues2. onDraw paints the background, grid
 * and axes, finds the minimum and maximum across both series, and scales them with one shared
 * factor before drawGraph plots each series. A value of -1 marks a missing point: it is left out
 * of the min and max and is not drawn. The setters do not request a redraw themselves.
 */
package ru.ellenor.caloriecounter.diary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.ChartData;

public class DiaryViewChart extends View {

	private Paint mPaint;
	private ChartData[] mValues;
	private ChartData[] mValues2;
	/**
	 * Divisor applied to the min and max before they are printed as axis labels; init sets it to
	 * 1000.
	 */
	private int mK;

	private boolean mDrawPoints;

	/**
	 * Holds a dimension resource id, not a pixel size; onDraw resolves it through getDimension on
	 * every draw, so setTextSize must also be given a resource id.
	 */
	private int mTextSize;

	public DiaryViewChart(Context context) {
		super(context);
		init();
	}

	public DiaryViewChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DiaryViewChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setDrawPoints(boolean value) {
		mDrawPoints = value;
	}

	private void init() {
		mValues = new ChartData[0];
		mValues2 = null;
		mK = 1000;

		mPaint = new Paint();

		mTextSize = R.dimen.fragment_chart_numbers;

	}

	public void setValues(ChartData[] values, int k) {
		mValues = values;
		mK = k;
	}

	public void setValues2(ChartData[] values) {
		mValues2 = values;
	}

	/**
	 * Returns the smallest value other than -1 across mValues and, when set, mValues2. -1 doubles
	 * as the "nothing found yet" marker, so empty arrays or arrays of only -1 give -1. For
	 * example, {-1, 70, 65} gives 65.
	 */
	private int getMinValue() {
		int min = -1;
		for (int i = 0; i < mValues.length; i++) {
			int value = mValues[i].getValue();
			if (value != -1) {
				if (min == -1 || value < min) {
					min = value;
				}
			}
		}
		if (mValues2 != null) {
			for (int i = 0; i < mValues2.length; i++) {
				int value = mValues2[i].getValue();
				if (value != -1) {
					if (min == -1 || value < min) {
						min = value;
					}
				}
			}
		}
		return min;
	}

	/**
	 * Mirrors getMinValue for the largest value, again skipping -1 and returning -1 when nothing
	 * qualifies.
	 */
	private int getMaxValue() {
		int max = -1;
		for (int i = 0; i < mValues.length; i++) {
			int value = mValues[i].getValue();
			if (value != -1) {
				if (max == -1 || value > max) {
					max = value;
				}
			}
		}

		if (mValues2 != null) {
			for (int i = 0; i < mValues2.length; i++) {
				int value = mValues2[i].getValue();
				if (value != -1) {
					if (max == -1 || value > max) {
						max = value;
					}
				}
			}
		}
		return max;
	}

	/**
	 * Spreads the n values across 14 cells, starting 5 cells from the left. Index i lands at x =
	 * 5w + i * 14w / n: with w = 20 and n = 7, index 3 lands at 100 + 3 * 40 = 220. y puts min on
	 * row 14 and moves up by (value - min) / K pixels.
	 */
	protected void drawGraph(Canvas canvas, float oneCellWidth,
			float oneCellHeight, float min, float K, ChartData[] values) {
		float radius = getContext().getResources().getDimension(
				R.dimen.fragment_chart_point);

		// cd_prev and j remember the last point that was actually drawn. A run of -1 values is
		// therefore bridged by one line from that point to the next present value.
		ChartData cd_prev = null;
		int j = -1;

		for (int i = 0; i < values.length; i++) {

			float x_prev = 0;
			float y_prev = 0;
			if (cd_prev != null) {
				x_prev = 5 * oneCellWidth + j
						* (14 * oneCellWidth / values.length);
				y_prev = 14 * oneCellHeight - (cd_prev.getValue() - min) / K;
			}

			float x = 5 * oneCellWidth + i * (14 * oneCellWidth / values.length);
			float y = 14 * oneCellHeight - (values[i].getValue() - min) / K;

			// y is computed even for -1, but the point is only used when the value is present.
			if (values[i].getValue() != -1) {
				if (mDrawPoints) {
					canvas.drawCircle(x, y, radius, mPaint);
				}
				if (cd_prev != null) {
					canvas.drawLine(x_prev, y_prev, x, y, mPaint);
				}
				cd_prev = values[i];
				j = i;
			}
		}

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// getWidth() / 20 is integer division done before the float conversion, so any remainder
		// is dropped: a width of 410 gives cells 20 pixels wide.
		float oneCellWidth = getWidth() / 20;
		float oneCellHeight = getHeight() / 20;

		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(getResources().getDimension(mTextSize));
		mPaint.setColor(getContext().getResources().getColor(R.color.chart_bg));

		canvas.drawRect(4 * oneCellWidth, 1 * oneCellHeight,
				18 * oneCellWidth, 18 * oneCellHeight, mPaint);

		// Vertical grid lines sit at the same x positions drawGraph uses for each index. They are
		// drawn only when there are at least two values.
		if (mValues.length > 1) {
			mPaint.setColor(getContext().getResources().getColor(
					R.color.chart_vline));
			for (int i = 0; i < mValues.length; i++) {
				canvas.drawLine(5 * oneCellWidth + i
						* (14 * oneCellWidth / mValues.length), 1
						* oneCellHeight,
						5 * oneCellWidth + i
								* (14 * oneCellWidth / mValues.length),
						18 * oneCellHeight, mPaint);
			}
		}

		mPaint.setColor(getContext().getResources().getColor(R.color.chart_axis));
		canvas.drawLine(4 * oneCellWidth, 1 * oneCellHeight,
				4 * oneCellWidth, 18 * oneCellHeight, mPaint); // OY

		canvas.drawLine(4 * oneCellWidth, 18 * oneCellHeight,
				18 * oneCellWidth, 18 * oneCellHeight, mPaint); // OX

		if (mValues.length > 1) {
			int min = getMinValue();
			int max = getMaxValue();

			// K is value units per pixel, spread over 13 cells. With min on row 14, max then lands
			// on row 14 - 13 = 1, the top of the background. When all values are equal, K is 0 and
			// is replaced by 1 so that drawGraph does not divide by zero. In that case every point
			// sits on row 14.
			float K = (float) (max - min) / (float) (13 * oneCellHeight);
			if (K == 0) {
				K = 1;
			}

			// The labels use integer division and are drawn in the current axis colour. The top
			// label adds 1, so max 72500 with mK 1000 prints 73. The bottom label does not, so min
			// 64800 prints 64.
			String number = "" + (max / mK + 1);
			canvas.drawText(number, 1 * oneCellWidth - 5, 3 * oneCellHeight + 5,
					mPaint);

			number = "" + (min / mK);
			canvas.drawText(number, 1 * oneCellWidth - 5, 16 * oneCellHeight+5, mPaint);

			mPaint.setColor(getContext().getResources().getColor(
					R.color.chart_weight_line));
			drawGraph(canvas, oneCellWidth, oneCellHeight, min, K, mValues);

			// The second series reuses the same min and K, so both lines share one vertical scale.
			if (mValues2 != null) {
				mPaint.setColor(getContext().getResources().getColor(
						R.color.chart_calories_line));
				drawGraph(canvas, oneCellWidth, oneCellHeight, min, K, mValues2);
			}
		} else {
			// With fewer than two values, fixed labels are drawn and nothing is plotted.
			canvas.drawText("80", 1 * oneCellWidth - 5, 3 * oneCellHeight + 5,
					mPaint);
			canvas.drawText("60", 1 * oneCellWidth - 5, 16 * oneCellHeight+5, mPaint);
		}
	}

	public void setTextSize(int size) {
		mTextSize = size;
	}


}
