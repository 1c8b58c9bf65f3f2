/*
 * A FrameLayout that inflates base_view_mod_history and offers setters for its interval text,
 * value text and image. Every constructor inflates the layout, so the child views exist before any
 * setter is called.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class HistoryModView extends FrameLayout {

	private View mRootLayout;

	private ImageView mImage;

	private TextView mTextInterval;
	private TextView mTextValue;
	
	/**
	 * Each call adds another copy of the layout as a child and points the fields at the newest
	 * copy.
	 */
	public void inflate(Context context) {
		mRootLayout = View.inflate(context, R.layout.base_view_mod_history, null);
		mTextInterval = (TextView) mRootLayout.findViewById(R.id.text_interval);
		mTextValue = (TextView) mRootLayout.findViewById(R.id.text_value);
		
		mImage = (ImageView) mRootLayout.findViewById(R.id.food_image);
		
		addView(mRootLayout);
	}
	
	public HistoryModView(Context context) {
		super(context);
		
		inflate(context);
	}

	public HistoryModView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		inflate(context);
	}

	public HistoryModView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		inflate(context);
	}

	/**
	 * Both texts are replaced on every call, so a caller that wants to change only one must pass
	 * the current value of the other.
	 */
	public void setText(String interval, String text) {
		mTextInterval.setText(interval);
		mTextValue.setText(text);		
	}
	
	/**
	 * Passing null clears the image, as ImageView.setImageDrawable does.
	 */
	public void setImage(Drawable image) {
		mImage.setImageDrawable(image);
	}
}
