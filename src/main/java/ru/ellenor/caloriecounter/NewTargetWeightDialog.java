/*
 * Dialog for choosing a new target weight with a WeightView: the picker reports each change into
 * mCurWeight, and OK converts that value with Convertor.WeightToKg, stores it as the user's target
 * weight, saves the record, dismisses and passes the stored value to the listener. Cancel only
 * dismisses and notifies. Callers seed the picker with setWeight; until then mCurWeight is 0.
 */
package ru.ellenor.caloriecounter;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.Convertor;

public class NewTargetWeightDialog extends Dialog
{
	private WeightView mWeightView;
	private UserRecord mUser=UserRecord.getUserRecord();
	private int mCurWeight=0;
	/**
	 * Must be set before either button is pressed, since both handlers call it without a null
	 * check.
	 */
	private TargetWeightDialogListener mListener;
	
	public void setListener(TargetWeightDialogListener listener)
	{
		mListener=listener;
	}
	
	public NewTargetWeightDialog(Context context)
	{
		super(context,R.style.DialogTheme);
		
		setContentView(R.layout.dialog_new_target_weight);
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The picker shows the user's unit; the user record keeps grams
				mUser.setTargetWeight((int)Convertor.WeightToKg(mCurWeight));
				mUser.save();
				NewTargetWeightDialog.this.dismiss();
				mListener.onWeightOk(mUser.getTargetWeight());
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				NewTargetWeightDialog.this.dismiss();
				mListener.onWeightCancel();
			}
		});
		
		mWeightView=(WeightView)findViewById(R.id.weightView);
		
		// Range bounds and the two step sizes below are in the picker's own units, the same units
		// mCurWeight holds.
		mWeightView.setWeightRange(30000,300000);
		
		mWeightView.setDelta(1000,100);
		mWeightView.setButtonsText("+0,1","-0,1","+1","-1");
		mWeightView.setWeight(mCurWeight);
		mWeightView.setListener(new WeightViewListener()
		{
			@Override
			public void weightDidChange(int weight)
			{
				mCurWeight=weight;
			}
		});
	}

	/**
	 * Updates both the value OK will save and the view. The weight is in grams.
	 */
	public void setWeight(int weight)
	{
		mCurWeight=(int)Convertor.KgToWeight(weight);
		mWeightView.setWeight(mCurWeight);
	}
}
