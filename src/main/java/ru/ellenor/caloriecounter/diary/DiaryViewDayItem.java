/*
 * A day's block for one meal or for training, with a header and a list of child rows. Create it
 * through inflate so that onFinishInflate looks up the child views before update runs. setData
 * stores a type, an item list, a health flag and a body weight, then update rebuilds the header
 * and all rows. Types 0 to 5 take their header text from Eating.getResourceId. TRAINING shows a
 * training icon, and any other type shows empty text. Child rows are DiaryViewTraining for
 * TRAINING and DiaryViewDish otherwise.
 */
package ru.ellenor.caloriecounter.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.TrainingRecord;

public class DiaryViewDayItem extends LinearLayout {

	private int mType;
	/**
	 * The element type must match mType: TrainingRecord for TRAINING and DishRecordItem for every
	 * other type. update casts each element, so a mismatch throws ClassCastException.
	 */
	private ArrayList<? extends Object> mItems;

	private TextView mTextName;
	private ViewGroup mGroupItems;
	private TextView mTextNo;
	private int mHealth;

	public static final int TRAINING = 100;
	/**
	 * The body weight is passed to every training row so that it can compute the energy it shows.
	 */
	private int mWeight;

	public static DiaryViewDayItem inflate(Context context) {
		return (DiaryViewDayItem) LinearLayout.inflate(context,
				R.layout.diary_view_dayitem, null);
	}

	public DiaryViewDayItem(Context context) {
		super(context);
	}

	public DiaryViewDayItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		mTextName = findViewById(R.id.text_name);
		mGroupItems = findViewById(R.id.layout_items);
		mTextNo = findViewById(R.id.text_no);

		// At inflation mType is 0 and mItems is null, so the block starts as type 0 with the
		// "none" text visible until setData is called.
		update();
	}

	public void setData(int type, ArrayList<? extends Object> items, int health,int weight) {
		mType = type;
		mItems = items;
		mHealth = health;
		mWeight = weight;

		update();
	}

	private void update() {
		switch (mType) {
		case 0:
			mTextName.setText(Eating.getResourceId(0));
			mTextNo.setText(R.string.text_no);
			break;
		case 1:
			mTextName.setText(Eating.getResourceId(1));
			mTextNo.setText(R.string.text_no);
			break;
		case 2:
			mTextName.setText(Eating.getResourceId(2));
			mTextNo.setText(R.string.text_no);
			break;
		case 3:
			mTextName.setText(Eating.getResourceId(3));
			mTextNo.setText(R.string.text_no);
			break;
		case 4:
			mTextName.setText(Eating.getResourceId(4));
			mTextNo.setText(R.string.text_no);
			break;
		case 5:
			mTextName.setText(Eating.getResourceId(5));
			mTextNo.setText(R.string.text_no);
			break;
		case TRAINING:
			mTextName.setText("");
			mTextName.setBackgroundResource(R.drawable.icon_training);
			mTextNo.setText(R.string.training_no_training);
			break;
		default:
			mTextName.setText("");
			mTextNo.setText("");
			mTextName.setBackgroundResource(R.drawable.no_image);
			break;
		}

		// For every type except TRAINING, including unknown types, this replaces the background
		// set by the switch. A null list gives eat_none. A non-null list, even an empty one, gives
		// eat_good when mHealth is 0 and eat_bad otherwise.
		if (mType != TRAINING) {
			if (mItems == null) {
				mTextName.setBackgroundResource(R.drawable.eat_none);
				mTextName.setTextColor(getContext().getResources().getColor(
						R.color.text));
			} else {
				mTextName.setTextColor(getContext().getResources().getColor(
						R.color.text_negative));
				if (mHealth == 0) {
					mTextName.setBackgroundResource(R.drawable.eat_good);
				} else {
					mTextName.setBackgroundResource(R.drawable.eat_bad);
				}
			}
		}
		// Old rows are removed first, so repeated setData calls do not stack rows.
		mGroupItems.removeAllViews();

		if (mItems == null || mItems.size() == 0) {
			mTextNo.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the "none" text's space in the layout.
			mTextNo.setVisibility(View.INVISIBLE);
			if (mType == TRAINING) {
				for (Object o : mItems) {
					DiaryViewTraining item = DiaryViewTraining
							.inflate(getContext());
					item.setTrainingRecord((TrainingRecord) o, mWeight);
					mGroupItems.addView(item);
				}
			} else {
				for (int i = 0; i < mItems.size(); i++) {
					DishRecordItem it = (DishRecordItem) mItems.get(i);
					DiaryViewDish item = DiaryViewDish.inflate(getContext());
					item.setDishItem(it);
					mGroupItems.addView(item);
				}
			}
		}
	}
}
