/*
 * Radio button tile carrying one training intensity, offered as a choice on the intensity screen,
 * where the fragment reads getIntensity on click to set the record's multiplier. init styles it
 * like the unit tiles but adds padding and room for two text lines, and every constructor applies
 * WeightButtonStyle with 0 as the style attribute. setIntensity stores the intensity and shows its
 * name.
 */
package ru.ellenor.caloriecounter.training;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Training;

public class TrainingViewIntens extends RadioButton {

	private Training.Intensity mIntensity;

	private void init(Context context) {
		setButtonDrawable(null);
		setBackgroundResource(R.drawable.bg_check);

		setTextColor(getResources().getColorStateList(
				R.color.check_text_color));
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimensionPixelSize(R.dimen.text22));
		setGravity(Gravity.CENTER);

		int margin = (int) context.getResources().getDimension(
				R.dimen.small_margin);
		setPadding(margin, margin, margin, margin);
		// Exactly two lines are reserved, so tiles with one-line and two-line names keep the same
		// height.
		setLines(2);

		RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
				(int) context.getResources().getDimension(
						R.dimen.training_alt_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		lp.gravity = Gravity.CENTER_VERTICAL;

		setLayoutParams(lp);
	}

	public TrainingViewIntens(Context context) {
		super(context, null, 0, R.style.WeightButtonStyle);
		init(context);
	}

	public TrainingViewIntens(Context context, AttributeSet attrs) {
		super(context, attrs, 0, R.style.WeightButtonStyle);
		init(context);
	}

	public TrainingViewIntens(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, 0, R.style.WeightButtonStyle);
		init(context);
	}

	public void setIntensity(Training.Intensity intens) {
		// getIntensity returns null until this has been called.
		mIntensity = intens;
		setText(intens.getName());
	}

	public Training.Intensity getIntensity() {
		return mIntensity;
	}

}
