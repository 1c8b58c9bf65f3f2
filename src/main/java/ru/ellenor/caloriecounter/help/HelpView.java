/*
 * Custom view that draws one help balloon next to a target view, with wrapped text centred
 * vertically inside the balloon's text box. setHelpItem loads the balloon drawable, its text-box
 * corners and anchor point from the item's HelpClass. setAnchorView chooses the target, and onDraw
 * positions the balloon so that its anchor point sits on the target's centre. The measuring
 * helpers lay text out with the same StaticLayout settings as onDraw and change mTextPaint's size
 * as they do so.
 */
package ru.ellenor.caloriecounter.help;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.R;

public class HelpView extends View {
	private HelpItem mHelpItem;
	private Drawable mDrawable;
	private Point mMinTextPoint = new Point();
	private Point mMaxTextPoint = new Point();
	private Point mAnchorPoint = new Point();
	private TextPaint mTextPaint = new TextPaint();
	private View mAnchorView;
	private String mText;

	public HelpView(Context context) {
		this(context, null);
	}

	public HelpView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * In the layout editor the view previews MainProgram and skips the custom typeface.
	 */
	public HelpView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mTextPaint.setColor(Color.BLACK);
		mTextPaint.setAntiAlias(true);
		if (isInEditMode()) {
			setHelpItem(HelpItem.MainProgram);
		} else {
			mTextPaint.setTypeface(Fonts.getSegoe());
		}
	}

	/**
	 * The three Point fields are refilled in place and the view is redrawn. HelpDialog calls this
	 * at each step.
	 */
	public void setHelpItem(HelpItem item) {
		mHelpItem = item;
		Context ctx = getContext();
		mDrawable = mHelpItem.getHelpClass().getParams(ctx, mMinTextPoint, mMaxTextPoint, mAnchorPoint);
		mText = mHelpItem.getText(ctx);
		invalidate();
	}

	public void setAnchorView(View anchorView) {
		mAnchorView = anchorView;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas c) {
		// Nothing is drawn before an item is set, or without an anchor outside the editor.
		if (mDrawable == null || (mAnchorView == null && !isInEditMode())) {
			return;
		}

		// The 100,100 position is used only in the editor when no anchor is set.
		int anchorX = 100;
		int anchorY = 100;
		if (mAnchorView != null) {
			int[] loc = new int[2];
			mAnchorView.getLocationOnScreen(loc);
			// This takes the target's centre on screen, subtracts this view's screen origin to get
			// view coordinates, and then subtracts the balloon's anchor point to get the
			// drawable's top-left. A centre at (300,500), a view at (0,50) and an anchor of
			// (40,120) give (260,330).
			anchorX = loc[0] + mAnchorView.getWidth() / 2;
			anchorY = loc[1] + mAnchorView.getHeight() / 2;

			this.getLocationOnScreen(loc);
			anchorX -= loc[0];
			anchorY -= loc[1];

			anchorX -= mAnchorPoint.x;
			anchorY -= mAnchorPoint.y;
		}

		int width = mDrawable.getIntrinsicWidth();
		int height = mDrawable.getIntrinsicHeight();

		mDrawable.setBounds(anchorX, anchorY, anchorX + width, anchorY + height);
		mDrawable.draw(c);

		int txtSize = (int) getContext().getResources().getDimension(R.dimen.textHelp);
		// The text is wrapped to the box width only to learn its height for centring.
		Point textSize = calculateTextSize(txtSize, mMaxTextPoint.x - mMinTextPoint.x);

		mTextPaint.setTextSize(txtSize);
		StaticLayout lay = new StaticLayout(mText, mTextPaint, mMaxTextPoint.x - mMinTextPoint.x, Layout.Alignment.ALIGN_NORMAL, 0.7f, 0,
				true);
		c.save();
		// The text is offset by half the spare box height: a box 200 high with text 120 high gives
		// an offset of 40.
		c.translate(anchorX + mMinTextPoint.x, anchorY + mMinTextPoint.y + (mMaxTextPoint.y-mMinTextPoint.y - textSize.y)/2);
		lay.draw(c);
		c.restore();
	}

	/**
	 * Tries sizes from 100 down to 1 and returns the first whose layout fits both limits, copying
	 * its measured size out. It returns -1 if none fits.
	 */
	private int getOptimalTextSize(int maxWidth, int maxHeight, Point textSizeOut) {
		for (int i = 100; i > 0; i--) {
			Point res = testTextSize(i, maxWidth, maxHeight);
			if (res != null) {
				textSizeOut.x = res.x;
				textSizeOut.y = res.y;
				return i;
			}
		}
		return -1;
	}

	/**
	 * The result width is the widest laid-out line. null means the text overflows the box.
	 */
	private Point testTextSize(int txtSize, int maxWidth, int maxHeight) {
		Point res = new Point();
		mTextPaint.setTextSize(txtSize);
		StaticLayout lay = new StaticLayout(mText, mTextPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 0.7f, 0, true);

		res.y = lay.getHeight();
		res.x = -1;
		for (int i = 0; i < lay.getLineCount(); i++) {
			if (res.x < lay.getLineWidth(i)) {
				res.x = (int) lay.getLineWidth(i);
			}
		}

		if (res.y > maxHeight || res.x > maxWidth) {
			return null;
		} else {
			return res;
		}
	}

	/**
	 * Measures the same way as testTextSize but never rejects, so overflowing sizes are returned
	 * as they are.
	 */
	private Point calculateTextSize(int txtSize, int maxWidth) {
		Point res = new Point();
		mTextPaint.setTextSize(txtSize);
		StaticLayout lay = new StaticLayout(mText, mTextPaint, maxWidth, Layout.Alignment.ALIGN_NORMAL, 0.7f, 0, true);

		res.y = lay.getHeight();
		res.x = -1;
		for (int i = 0; i < lay.getLineCount(); i++) {
			if (res.x < lay.getLineWidth(i)) {
				res.x = (int) lay.getLineWidth(i);
			}
		}
		return res;
	}
}
