/*
 * A dialog that pages through drawable resource ids on a single image button. Each tap advances
 * mCurImage and shows the next image, and a tap on the last image dismisses the dialog. The theme
 * id also serves as the window animation style.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;

public class HelpDialog extends Dialog {

	int[] mHelpImages;
	int mCurImage = 0;

	public HelpDialog(final Context context, final int theme, final int[] helpImages) {
		super(context, theme);

		setContentView(R.layout.dialog_help);

		// Cloning means later changes to the caller's array do not affect paging. The array must
		// hold at least one id, because index 0 is read at once.
		mHelpImages = helpImages.clone();

		final ImageButton button = (ImageButton) findViewById(R.id.button_close_help);
		
		Drawable d = context.getResources().getDrawable(mHelpImages[0]);
		button.setImageDrawable(d);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mCurImage < (mHelpImages.length - 1)) {
					mCurImage++;

					Drawable d = context.getResources().getDrawable(mHelpImages[mCurImage]);
					button.setImageDrawable(d);
				} else
					dismiss();
			}
		});

		getWindow().getAttributes().windowAnimations = theme;
	}

}
