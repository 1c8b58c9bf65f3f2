/*
 * A row showing one training record's name and the energy computed for a given body weight. Both
 * texts use the planned colour when the record is planned. Build it through inflate so that
 * onFinishInflate has found both views first.
 */
package ru.ellenor.caloriecounter.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.TrainingRecord;

public class DiaryViewTraining extends LinearLayout {

private TextView mName;
private TextView mEnergy;

	public static DiaryViewTraining inflate(Context context) {
		return (DiaryViewTraining) LinearLayout.inflate(context,
				R.layout.diary_view_training, null);
	}

	public DiaryViewTraining(Context context) {
		super(context);
	}

	public DiaryViewTraining(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		mName = (TextView) findViewById(R.id.name_text);
		mEnergy = (TextView) findViewById(R.id.text_energy);
	}

	/**
	 * weight is passed straight to getEnergy. DiaryViewDayItem supplies the weight it received in
	 * setData.
	 */
	public void setTrainingRecord(TrainingRecord item, int weight) {
		mName.setText(item.getTraining().getName());
		// If getEnergy returns a fractional value, the int cast drops the fraction before
		// formatting, so 152.9 shows as 152.
		String s = getContext().getString(R.string.diary_text_energy_value,(int)item.getEnergy(weight));
		mEnergy.setText(s);
		
		int color = getContext().getResources().getColor(
				item.isPlanned() ? R.color.text_planned : R.color.text);

		mName.setTextColor(color);
		mEnergy.setTextColor(color);
	}

}
