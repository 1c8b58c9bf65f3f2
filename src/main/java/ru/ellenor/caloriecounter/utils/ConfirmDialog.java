/*
 * Gives a themed message dialog with OK and Cancel buttons that reports the user's answer to an
 * optional Listener. OK dismisses the dialog and then calls onConfirmDialogOk. Cancel, Back and a
 * touch outside all go through cancel(), whose listener calls onConfirmDialogCancel, so each close
 * gives one callback.
 */
package ru.ellenor.caloriecounter.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;

/**
 * Message dialog with OK and Cancel buttons. Back or a touch outside counts as Cancel.
 */
public class ConfirmDialog extends Dialog
{
	private TextView mView;
	private Button mOkButton;
	private Button mCancelButton;
	/**
	 * Read only when a button is pressed, so setListener may be called after construction. When it
	 * is null, both answers are silently dropped.
	 */
	private Listener mListener;

	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public void setText(String text)
	{
		mView.setText(text);
	}

	public void setOkButtonText(String text)
	{
		mOkButton.setText(text);
	}

	public void setCancelButtonText(String text)
	{
		mCancelButton.setText(text);
	}

	public ConfirmDialog(Context context)
	{
		super(context, R.style.DialogTheme);

		setContentView(R.layout.utils_dialog_confirm);

		// The setters below rely on these views, which are found once here from the inflated
		// layout.
		mView = (TextView) findViewById(R.id.text_message);
		mOkButton = (Button) findViewById(R.id.button_ok);
		mCancelButton = (Button) findViewById(R.id.button_cancel);

		mOkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// dismiss() does not fire the OnCancelListener, so OK never also reports Cancel.
				dismiss();

				if(mListener != null)
				{
					mListener.onConfirmDialogOk();
				}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Goes through cancel() so the button shares the Back and outside-touch path in
				// the listener below.
				cancel();
			}
		});

		setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				if(mListener != null)
				{
					mListener.onConfirmDialogCancel();
				}
			}
		});
	}

	public interface Listener
	{
		void onConfirmDialogOk();
		void onConfirmDialogCancel();
	}
}
