/*
 * A themed dialog showing the girl image with a rate button and a cancel button. Both buttons and
 * the back key dismiss the dialog and finish the parent activity, and only the rate button then
 * passes that activity to Utils.rateApp. setParent must be called before the user can touch the
 * dialog, because every handler dereferences mParent.
 */
package ru.ellenor.caloriecounter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.utils.Utils;

public class FinalRateDialog extends Dialog {
	private Activity mParent;

	public void setParent(Activity parent) {
		mParent = parent;
	}
	
	public FinalRateDialog(Context context) {
		super(context, R.style.DialogTheme);
		
		setContentView(R.layout.final_rate_dialog);
		Level.updateGirlImage(context, (ImageView)findViewById(R.id.girl_image));
		
		findViewById(R.id.button_rate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FinalRateDialog.this.dismiss();
				
				// The activity is finished before rateApp receives it, so rateApp gets an activity
				// that is already finishing.
				mParent.finish();
				Utils.rateApp(mParent);					
			}
		});
		
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FinalRateDialog.this.dismiss();
				
				mParent.finish();			
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		this.dismiss();
		
		mParent.finish();
	}
	
}
