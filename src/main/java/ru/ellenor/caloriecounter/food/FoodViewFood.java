/*
 * Row view that shows a food or a dish as a name, an energy line and a coloured health marker.
 * Inflate it through inflate(), which lets onFinishInflate bind the child views. Then fill it with
 * setFood or setDish, which both map a health code to a drawable through getHealthDrawable.
 */
package ru.ellenor.caloriecounter.food;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Food;

public class FoodViewFood extends LinearLayout {

	private TextView mName;
	private TextView mDescription;
	private ImageView mImageSq;

	public FoodViewFood(Context context) {
		super(context);
	}
	
	public FoodViewFood(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The child views are looked up only here, so setFood and setDish must not be called before
	 * inflation finishes.
	 */
	@Override
	protected void onFinishInflate() {
		mName = (TextView) findViewById(R.id.text_name);
		mDescription = (TextView) findViewById(R.id.text_description);
		mImageSq = (ImageView) findViewById(R.id.image_sq);
	}

	public void setFood(Food food) {
		mName.setText(food.getName());
		// The energy is cast to int, which truncates it, so 95.7 is shown as 95.
		mDescription.setText(getContext().getString(R.string.food_text_sostav_food, (int) food.getEnergy(), food.getIn()));

		mImageSq.setImageResource(getHealthDrawable(food.getHealth()));
	}

	public void setDish(DishRecord dish) {
		mName.setText(dish.getName());
		mDescription.setText(dish.getEnergy(true) + " " + getContext().getString(R.string.text_kkal));
		int helth = dish.getHealth(true);
		mImageSq.setImageResource(getHealthDrawable(dish.getHealth(true)));
	}

	// 0 - green, 1 - orange, 2 - red
	private int getHealthDrawable(int health) {
		switch (health) {
		case 0:
			return R.drawable.round_green;
		case 1:
			return R.drawable.round_orange;
		case 2:
			return R.drawable.round_red;
		default:
			return R.drawable.sq_trans;
		}
	}

	/**
	 * The null root means the layout's own root element must be a FoodViewFood, or the cast fails.
	 */
	public static FoodViewFood inflate(Context ctx) {
		return (FoodViewFood) inflate(ctx, R.layout.food_view_food, null);
	}
}
