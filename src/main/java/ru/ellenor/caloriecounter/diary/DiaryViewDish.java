/*
 * A row showing one dish record: the food name followed by amount and unit, and the energy on a
 * second text view. Both texts switch to the planned colour when the record is planned. Build it
 * through inflate so that onFinishInflate has found both views before setDishItem is called.
 */
package ru.ellenor.caloriecounter.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecordItem;

public class DiaryViewDish extends LinearLayout {

	private TextView mName;
	private TextView mEnergy;

	public static DiaryViewDish inflate(Context context) {
		return (DiaryViewDish) LinearLayout.inflate(context,
				R.layout.diary_view_dish, null);
	}

	public DiaryViewDish(Context context) {
		super(context);
	}

	public DiaryViewDish(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {

		mName = findViewById(R.id.text_name);
		mEnergy = findViewById(R.id.text_energy);
	}

	public void setDishItem(DishRecordItem item) {
		String name = item.getFood().getName();
		// Names longer than 20 characters are cut to 17 characters plus "...", keeping the result
		// at 20. A 25-character name shows its first 17 characters.
		if (name.length() > 20) {
			name = name.substring(0, 17) + "...";
		}

		// The amount text comes from a format resource filled with the item weight and the food's
		// unit.
		name += " "
				+ getContext().getString(R.string.diary_text_count_value,	item.getWeight(),item.getFood().getUnit());
		mName.setText(name);

		name = getContext().getString(R.string.diary_text_energy_value,	item.getEnergy()) ;
		mEnergy.setText(name);

		int color = getContext().getResources().getColor(
				item.isPlanned() ? R.color.text_planned : R.color.text);

		mName.setTextColor(color);
		mEnergy.setTextColor(color);

	}

}
