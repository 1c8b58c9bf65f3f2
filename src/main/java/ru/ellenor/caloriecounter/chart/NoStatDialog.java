/*
 * Shows a themed dialog whose three buttons each close it and open a screen through the given
 * MainActivity: the purchase fragment, the weight entry fragment or the measures entry fragment.
 * The two entry buttons first look up a record for the current day. When none exists they build
 * one, so the opened fragment always gets a non-null record stamped with the current time.
 */
package ru.ellenor.caloriecounter.chart;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import java.util.Calendar;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentMeasures;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentWeigh;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;

public class NoStatDialog extends Dialog {

	public NoStatDialog(Context context, MainActivity activity) {
		super(context, R.style.DialogTheme);
		
		// Copied to a final local so the anonymous click listeners below can reach it.
		final MainActivity mainActivity=activity;
		
		setContentView(R.layout.dialog_no_stat);
		
		findViewById(R.id.button_purchase).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show the payment fragment
				dismiss();
				((PurchaseMwFragment)mainActivity.showFragment(PurchaseMwFragment.class)).setReferer("Chart");
			}
		});
		
		findViewById(R.id.button_weigh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				DiaryMwFragmentWeigh weightFragment = (DiaryMwFragmentWeigh) mainActivity.showFragment(DiaryMwFragmentWeigh.class);
                // Today's weight record is edited if one exists; otherwise a new one starts from
                // the latest known weight in History.
                WeightRecord record = WeightRecord.getWeight(Calendar.getInstance());
                if (record == null) {
                    record = new WeightRecord();
                    record.setValue(History.getInstance().getCurrentWeight());
                    record.setTimestamp(Calendar.getInstance().getTime());
                }
                weightFragment.setWeightRecord(record);
			}
		});
		
		findViewById(R.id.button_measures).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				DiaryMwFragmentMeasures measuresFragment = (DiaryMwFragmentMeasures) mainActivity.showFragment(DiaryMwFragmentMeasures.class);
				MeasuresRecord record = MeasuresRecord.getMeasures(Calendar.getInstance());
				if (record == null) {
					// The fallback is the current measures object from History, restamped to the
					// present moment before it is handed to the fragment.
					record = History.getInstance().getCurrentMeasures();
					record.setTimestamp(Calendar.getInstance().getTime());
				}
				measuresFragment.setMeasuresRecord(record);
			}
		});
	}
}
