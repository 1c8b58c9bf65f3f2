/*
 * A list row that shows one TrainingRecord as its name, an optional intensity label, and the
 * duration with its unit. It also shows the energy for a given body weight. setData stores both
 * the record and the weight and then redraws. Null data clears both texts.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;

public class HintTrainingItem extends FrameLayout {
	
	private TextView mTextName;
	private TextView mTextKkal;
	
	private TrainingRecord mData;
	private int mWeight;
	
	private void inflateView(Context context) {
		View v = View.inflate(context, R.layout.hint_item, null);
		
		mTextName = (TextView)v.findViewById(R.id.text_name);
		mTextKkal = (TextView)v.findViewById(R.id.text_kkal);
		
		addView(v);
		
		updateData();
	}
	
	public HintTrainingItem(Context context) {
		super(context);

		inflateView(context);
	}

	public HintTrainingItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflateView(context);
	}

	
	/**
	 * Matches the record's multiplier against each intensity by exact float equality. It returns
	 * the first match, or null when none matches, and then no label is shown.
	 */
	private String getNameForMultiplier(Training training, float multiplier) {
		
		for (Training.Intensity intensity : training.getIntensities()) {
			if (intensity.getMultiplier() == multiplier) {
				return intensity.getName();
			}
		}
		
		return null;
	}

	private void updateData() {
		
		if (mData != null) {
			String name = mData.getTraining().getName();
			String intensity = getNameForMultiplier(mData.getTraining(), mData.getMultiplier());
			if (intensity != null) {
				name += ", " + intensity;
			}
			// Example: name Running, intensity Fast, duration 30 and unit min give "Running, Fast,
			// 30 min".
			String duration = name + ", " + mData.getDuration() + " " + mData.getTraining().getUnit();
			// The int cast truncates toward zero, so an energy of 152.8 shows as 152.
			String kkal = getContext().getString(R.string.training_text_vtr_kkal, (int)(mData.getEnergy(mWeight)));
			
			mTextName.setText(duration);
			mTextKkal.setText(kkal);
		} else {
			mTextName.setText("");
			mTextKkal.setText("");
		}
	}

	public void setData(TrainingRecord data, int weight) {
		mData = data;
		mWeight = weight;
		
		updateData();
	}
	
	public TrainingRecord getData() {
		return mData;
	}
	

	
}
