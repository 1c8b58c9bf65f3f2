/*
 * Modal message dialog with one OK button and the DialogTheme style. Both the OK button and the
 * back key dismiss the dialog and then call the optional listener, so the caller gets the same
 * callback either way.
 */
package ru.ellenor.caloriecounter.utils;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

public class NotifyDialog extends Dialog
{
	private TextView mView;
	private NotifyDialogListener mListener;

	public void setListener(NotifyDialogListener listener)
	{
		mListener = listener;
	}

	public void setText(String text)
	{
		mView.setText(text);
	}

	/**
	 * The size is in raw pixels, not scaled units.
	 */
	public void setTextSize(float size)
	{
		mView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	@Override
	public void onBackPressed()
	{
		dismiss();
		
		if(mListener != null)
		{
			mListener.onNotifyDialogOk();
		}
	}

	public NotifyDialog(Context context)
	{
		super(context, R.style.DialogTheme);

		setContentView(R.layout.notify_dialog);
		
		mView = (TextView) findViewById(R.id.text_message);
		
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				dismiss();

				if(mListener != null)
				{
					mListener.onNotifyDialogOk();
				}
			}
		});
	}
}
