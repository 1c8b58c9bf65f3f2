/*
 * A photo dialog whose picture is given through setImage; a Listener set with setListener hears
 * only about delete.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Shows a photo full size. Delete closes the dialog and tells the listener; Close only closes.
 */
public class PhotoViewDialog extends Dialog {
	public interface Listener {
		void onDelete();
	}

	/**
	 * May stay null, in which case Delete just closes the dialog.
	 */
	private Listener mListener;

	public PhotoViewDialog(Context context) {
		super(context, R.style.DialogTheme);

		setContentView(R.layout.dialog_photo_view);

		findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is dismissed before the listener runs, so the listener's own UI or
				// list changes do not happen underneath it.
				dismiss();
				if (mListener != null)
					mListener.onDelete();
			}
		});

		findViewById(R.id.button_close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setImage(Bitmap bitmap) {
		((ImageView) findViewById(R.id.image_photo)).setImageBitmap(bitmap);
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}
}
