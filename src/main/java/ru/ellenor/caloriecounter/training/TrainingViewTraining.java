/*
 * Row view showing a training's name and icon. Both child views are looked up in onFinishInflate,
 * so the view must be inflated from a layout containing text_name and image_icon before
 * setTraining is called; otherwise the fields are still null.
 */
package ru.ellenor.caloriecounter.training;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Training;

public class TrainingViewTraining extends LinearLayout {

	private TextView mTextName;

	private ImageView mImageIcon;

	public TrainingViewTraining(Context context) {
		super(context);
	}

	public TrainingViewTraining(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		mTextName = (TextView) findViewById(R.id.text_name);
		mImageIcon = (ImageView) findViewById(R.id.image_icon);
	}

	public void setTraining(Training training) {
		mTextName.setText(training.getName());
		mImageIcon.setImageResource(training.getImageId(getContext()));
	}

}
