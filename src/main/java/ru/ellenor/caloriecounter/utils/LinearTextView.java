/*
 * Shows up to three strings in TextViews from the base_view_linear_text layout, which each
 * constructor loads into this frame through inflate. setText works out which of the three fields
 * stay empty from which of its arguments are null.
 */
package ru.ellenor.caloriecounter.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

public class LinearTextView extends FrameLayout
{	
	private View mRootLayout;
	private TextView mText1;
	private TextView mText2;
	private TextView mText3;

	/**
	 * This calls the static View.inflate overload with a null root, so the loaded tree is attached
	 * only by the addView call at the end of this method.
	 */
	public void inflate(Context context)
	{
		mRootLayout = inflate(context, R.layout.base_view_linear_text, null);
		
		mText1 = (TextView) mRootLayout.findViewById(R.id.text1);		
		mText2 = (TextView) mRootLayout.findViewById(R.id.text2);		
		mText3 = (TextView) mRootLayout.findViewById(R.id.text3);
		
		addView(mRootLayout);
	}
	
	public LinearTextView(Context context)
	{
		super(context);
		inflate(context);
	}

	public LinearTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		inflate(context);
	}

	public LinearTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);		
		inflate(context);
	}
	
	/**
	 * A null first string clears all three fields. With a first string but no second, the second
	 * field shows "?" when a third string exists: ("a", null, "b") shows "a", "?" and nothing.
	 * Otherwise the second and third strings are shown as given.
	 */
	public void setText(String text1, String text2, String text3)
	{
		if(text1 == null)		
		{
			mText1.setText(null);
			mText2.setText(null);
			mText3.setText(null);
		}
		else
		{
			mText1.setText(text1);

			if(text2 == null)
			{
				if(text3 == null)
				{
					mText2.setText(null);
					mText3.setText(null);
				}
				else
				{
					mText2.setText("?");
					mText3.setText(null);
				}
			}
			else
			{
				mText2.setText(text2);
				mText3.setText(text3);
			}
		}
	}
}
