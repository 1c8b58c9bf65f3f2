/*
 * Dialog with a title, a legend and one text field. OK dismisses the dialog and passes the field's
 * text to the listener. Cancel dismisses it and calls onEditDialogCancel. Both callbacks are
 * skipped when no listener is set.
 */
package ru.ellenor.caloriecounter.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

public class SimpleEditDialog extends Dialog
{
	private TextView mTitle;
	private TextView mLegend;
	private EditText mEdit;
	private Listener mListener;

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public void setTitle(String title)
	{
		mTitle.setText(title);
	}

	public void setLegend(String legend)
	{
		mLegend.setText(legend);
	}

	public SimpleEditDialog(Context context)
	{
		super(context, R.style.DialogTheme);

		setContentView(R.layout.simple_edit_dialog);
		
		mTitle = (TextView) findViewById(R.id.title);
		mLegend = (TextView) findViewById(R.id.legend);
		mEdit = (EditText) findViewById(R.id.edit);
		
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				dismiss();

				String amount = mEdit.getText().toString();
				
				if(mListener != null)
				{
					mListener.onEditDialogOk(amount);
				}
			}
		});
		
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				dismiss();

				if(mListener != null)
				{
					mListener.onEditDialogCancel();
				}
			}
		});
	}

	/**
	 * Closing through the back key uses the default Dialog handling and calls neither method.
	 */
	public interface Listener
	{
		void onEditDialogOk(String text);
		void onEditDialogCancel();
	}
}
