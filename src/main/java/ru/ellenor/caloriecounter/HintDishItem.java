/*
 * A list row that inflates hint_item and shows one DishRecordItem as name, weight and unit, plus
 * an energy line formatted with the training_text_vtr_kkal string. setData stores the item and
 * refreshes both text views. With null data both views are cleared, which is also the state right
 * after construction.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.model.DishRecordItem;

public class HintDishItem extends FrameLayout {
	
	private TextView mTextName;
	private TextView mTextKkal;
	
	private DishRecordItem mData;
	
	private void inflateView(Context context) {
		View v = View.inflate(context, R.layout.hint_item, null);
		
		mTextName = (TextView)v.findViewById(R.id.text_name);
		mTextKkal = (TextView)v.findViewById(R.id.text_kkal);
		
		addView(v);
		
		updateData();
	}
	
	public HintDishItem(Context context) {
		super(context);

		inflateView(context);
	}

	public HintDishItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		inflateView(context);
	}

	private void updateData() {
		
		// Any item passed to setData must have a non-null getFood, because both the name and the
		// unit come from it.
		if (mData != null) {
			String name = mData.getFood().getName();
			// Example: name Rice, weight 150 and unit g are shown as "Rice, 150 g".
			String weight = mData.getWeight() + " " + mData.getFood().getUnit();
			String kkal = getContext().getString(R.string.training_text_vtr_kkal, mData.getEnergy());
			
			mTextName.setText(name + ", " + weight);
			mTextKkal.setText(kkal);
		} else {
			mTextName.setText("");
			mTextKkal.setText("");
		}
	}

	public void setData(DishRecordItem data) {
		mData = data;
		
		updateData();
	}
	
	public DishRecordItem getData() {
		return mData;
	}
	

	
}
