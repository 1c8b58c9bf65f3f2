/*
 * View for one serving choice of a food. setPortion keeps the Food.Portion so getPortion can
 * return it, and shows its name, its eaten weight in the food's unit, and its image.
 */
package ru.ellenor.caloriecounter.food;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Food;

public class FoodViewPortion extends LinearLayout {

	private Food.Portion mPortion;
	private TextView mWeight;
	private ImageView mImage;

	public FoodViewPortion(Context context) {
		super(context);
	}
	public FoodViewPortion(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		mImage = (ImageView) findViewById(R.id.image);
		mWeight = (TextView) findViewById(R.id.text_weight);
	}

	public void setPortion(Food.Portion portion) {
		mPortion = portion;
		// The eaten weight is the multiplier times the food's base amount, truncated: 1.5 × 100
		// gives 150.
		int eatWeight = (int) (portion.getMultiplier() * portion.getFood().getIn());
		// The line break puts the portion name on its own line above the weight text.
		mWeight.setText(portion.getName() + "\r\n" + getContext().getResources().getString(R.string.food_portion_description, eatWeight, portion.getFood().getUnit()));

		mImage.setImageResource(portion.getImageId(getContext()));
	}

	/**
	 * Returns null until setPortion has been called.
	 */
	public Food.Portion getPortion() {
		return mPortion;
	}

	public static FoodViewPortion inflate(Context ctx) {
		return (FoodViewPortion) inflate(ctx, R.layout.food_view_portion, null);
	}
}
