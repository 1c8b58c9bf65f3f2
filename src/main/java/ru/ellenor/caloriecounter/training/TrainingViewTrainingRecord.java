/*
 * setData fills the name and energy lines, and all touches go through a GestureDetector that turns
 * gestures into actions. A left or right swipe passes the current record to the listener's
 * actionRemove; a tap opens TrainingDetailsDialog with the record, the weight and the same
 * listener, so the dialog's calls reach the same handler. Vertical swipes do nothing, and a tap
 * before setData is ignored.
 */
package ru.ellenor.caloriecounter.training;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.utils.GestureListener;
import ru.ellenor.caloriecounter.utils.SwipeListener;
import ru.ellenor.caloriecounter.utils.TouchListener;

/**
 * Row of one training record of the day. A horizontal swipe asks the listener to remove the
 * record, and a tap opens TrainingDetailsDialog.
 */
public class TrainingViewTrainingRecord extends FrameLayout {

	private GestureDetector mGestureDetector;

	private TrainingViewTrainingRecordListener mListener;

	private TrainingRecord mData;
	/**
	 * Weight given with the record; both the energy shown and the details dialog are computed from
	 * it.
	 */
	private int mWeight;

	private TextView mTextName;
	private TextView mTextKkal;

	public TrainingViewTrainingRecord(Context context) {
		super(context);

		mGestureDetector = new GestureDetector(context, new GestureListener(new SwipeListener() {
			@Override
			public void onRightToLeft() {
				mListener.actionRemove(mData);
			}

			@Override
			public void onLeftToRight() {
				mListener.actionRemove(mData);
			}

			@Override
			public void onTopToBottom() {

			}

			@Override
			public void onBottomToTop() {

			}
		}, new TouchListener() {
			@Override
			public void onTouch() {
				// A row with no record has nothing to show, so taps are ignored until setData.
				if (mData == null)
					return;

				TrainingDetailsDialog details = new TrainingDetailsDialog(getContext());
				details.setData(mData, mWeight);
				// The dialog gets the row's listener, so remove or update actions taken there
				// reach the same handler as a swipe.
				details.setListener(mListener);
				details.show();
			}
		}));

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				// Returning true consumes every event, including ACTION_DOWN, so the detector
				// keeps receiving the rest of the gesture.
				return true;
			}
		});

		// The row reuses the hint_item layout for its name and energy lines.
		View v = View.inflate(context, R.layout.hint_item, null);

		mTextName = (TextView) v.findViewById(R.id.text_name);
		mTextKkal = (TextView) v.findViewById(R.id.text_kkal);

		addView(v);
	}

	public void setListener(TrainingViewTrainingRecordListener listener) {
		mListener = listener;
	}

	public void setData(TrainingRecord data, int weight) {
		mData = data;
		mWeight = weight;

		String name = mData.getTraining().getName();
		for (Training.Intensity intensity : mData.getTraining().getIntensities()) {
			// The intensity whose multiplier equals the record's adds its name, giving e.g.
			// "<training>, <intensity>, 30 <unit>"; with no match the name has no intensity part.
			if (intensity.getMultiplier() == mData.getMultiplier()) {
				name += ", " + intensity.getName();
				break;
			}
		}
		mTextName.setText(name + ", " + mData.getDuration() + " " + mData.getUnit());
		// getEnergy's result is cast to int, which truncates, so 152.8 shows as 152.
		mTextKkal.setText(getContext().getString(R.string.training_text_vtr_kkal, (int) mData.getEnergy(mWeight)));

		// Planned records use the planned colour, as in the diary.
		int color = getContext().getResources().getColor(mData.isPlanned() ? R.color.text_planned : R.color.text);
		mTextName.setTextColor(color);
		mTextKkal.setTextColor(color);
	}
}
