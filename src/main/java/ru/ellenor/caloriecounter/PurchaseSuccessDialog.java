/*
 * Shows the thank-you dialog after a purchase, with the icon set by Level.updateFaceImage. Either
 * button closes it. Share also brings MainActivity forward with a "share" extra.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import ru.ellenor.caloriecounter.model.Level;

public class PurchaseSuccessDialog extends Dialog {
	private Context mContext;
	
	public PurchaseSuccessDialog(Context context) {
		super(context, R.style.DialogTheme);
		mContext = context;
		setContentView(R.layout.purchase_success_dialog);
		
		findViewById(R.id.button_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Intent intent = new Intent(mContext, MainActivity.class);
				// REORDER_TO_FRONT brings an existing MainActivity instance forward instead of
				// stacking a new one.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("share", true);
				mContext.startActivity(intent);
			}
		});
		
		findViewById(R.id.button_thanks).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		Level.updateFaceImage(context, (ImageView)findViewById(R.id.image_icon));
	}
}
