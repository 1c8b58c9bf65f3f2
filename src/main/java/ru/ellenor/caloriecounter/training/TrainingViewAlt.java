/*
 * Radio button drawn as a centred text tile without the radio circle, used for the base and
 * alternative unit toggle on the intensity screen. Every constructor applies WeightButtonStyle,
 * passes 0 as the style attribute and runs init, which sets the check background, text colour
 * states, text size and fixed-width layout params for a RadioGroup.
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

public class TrainingViewAlt extends RadioButton {

	private void init(Context context) {
		setButtonDrawable(null);
		setBackgroundResource(R.drawable.bg_check);

		setTextColor(getResources().getColorStateList(
				R.color.check_text_color));
		setTextSize(TypedValue.COMPLEX_UNIT_PX,
				context.getResources().getDimensionPixelSize(R.dimen.text22));
		setGravity(Gravity.CENTER);

		RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(
				(int) context.getResources().getDimension(
						R.dimen.training_alt_width),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(0, 0, 0, 0);
		lp.gravity = Gravity.CENTER_VERTICAL;

		setLayoutParams(lp);
	}

	public TrainingViewAlt(Context context) {
		super(context, null, 0, R.style.WeightButtonStyle);
		init(context);
	}

	public TrainingViewAlt(Context context, AttributeSet attrs) {
		super(context, attrs, 0, R.style.WeightButtonStyle);
		init(context);
	}

	public TrainingViewAlt(Context context, AttributeSet attrs, int defStyle) {
		// defStyle is ignored; the four-argument RadioButton constructor used here needs API level
		// 21 or later.
		super(context, attrs, 0, R.style.WeightButtonStyle);
		init(context);
	}

}
