/*
 * A dialog that logs a drink of plain or sweet water. The user picks a volume in a WeightView; OK
 * adds that volume of the chosen water food to the OTHER meal, saves it, refreshes the day's
 * totals and notifies the listener.
 */
package ru.ellenor.caloriecounter.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;

import java.util.Calendar;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightView;
import ru.ellenor.caloriecounter.WeightViewListener;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.Food;

public class DrinkWaterDialog extends Dialog {

	/**
	 * The volume is kept scaled by 1000. The starting 200000 becomes 200 when added to the dish,
	 * and integer division drops any remainder.
	 */
	private int mCurVolume = 200000;
	private CheckBox mSweet;
	private WeightView mWeightView;
	
	public interface Listener {
		public void onDrinkWaterDialogOK();
	}

	private Listener	mListener;
	
	public DrinkWaterDialog(Context ctx) {
		super(ctx,R.style.DialogTheme);
		setContentView(R.layout.dialog_water);
		
		//	OK
		findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//	Приём пищи 5 - вода
				DishRecord r = DishRecord.getDish(Eating.OTHER, Calendar.getInstance());
				if (r == null) {
					r = new DishRecord();
					r.setEating(Eating.OTHER);
				}
				
				//	Идентификаторы сладкой и простой воды
				Food f = Food.getFoodById(mSweet.isChecked() ? Food.SWEET_WATER_ID : Food.WATER_ID);
				r.addFood(f, mCurVolume/1000);
				r.save();
				// The day totals are recomputed only after the dish is saved, so they include the
				// new water.
				DayInfo.updateAfterChangingFood(r.getTimestamp(), true);
				
				dismiss();
				// setListener must be called before OK is pressed, because the listener is used
				// without a null check.
				mListener.onDrinkWaterDialogOK();
			}
		});
		
		//	Отмена
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		//	Флаг сладкая вода
		mSweet = (CheckBox) findViewById(R.id.sweet_water);
		
		//	Объем
		mWeightView = (WeightView) findViewById(R.id.weightView);
		// The range and step sizes use the same scaled units as mCurVolume.
		mWeightView.setWeightRange(30000,3000000);
		mWeightView.setDelta(100000, 10000);
		mWeightView.setButtonsText("+10", "-10","+100","-100");
		mWeightView.setWeight(mCurVolume);
		mWeightView.setListener(new WeightViewListener() {
			
			@Override
			public void weightDidChange(int weight) {
				mCurVolume = weight;
			}
		});

	}
	public void setListener(Listener listener) {
		this.mListener = listener;
	}
}
