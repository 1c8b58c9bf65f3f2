/*
 * Shows a dialog for editing one training record: its intensity, its unit (main or alternative)
 * and its duration, with a live calorie line. setData must run before the dialog is used, because
 * the click handlers and updateText read mTrainingRecord without a null check. Every control
 * writes straight into that record. The OK and delete buttons dismiss the dialog and then pass the
 * record to the listener as an update or a removal.
 */
package ru.ellenor.caloriecounter.training;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightView;
import ru.ellenor.caloriecounter.WeightViewListener;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;

public class TrainingDetailsDialog extends Dialog {

	private TrainingRecord mTrainingRecord;
	private TextView mName;
	private RadioGroup mIntensityGroup;
	private WeightView mDuration;
	private TextView mBurned;

	private TrainingViewTrainingRecordListener mListener;
	/**
	 * Body weight passed to getEnergy when computing the burned calories.
	 */
	private int mWeight;
	private Context context;

	public void setListener(TrainingViewTrainingRecordListener listener) {
		this.mListener = listener;
	}

	/**
	 * Only dismisses; the listener is not notified, but any edits already written into the record
	 * stay in it.
	 */
	@Override
	public void onBackPressed() {
		dismiss();
	}

	private Button ok;

	private RadioGroup mAltGroup;

	/**
	 * True for a planned record whose timestamp is before the end of today; OK then reads "done"
	 * and clears the planned type.
	 */
	private boolean canBeDone;

	public TrainingDetailsDialog(Context context) {
		super(context, R.style.DialogTheme);
		setContentView(R.layout.dialog_training_details);
		this.context = context;

		mName = (TextView) findViewById(R.id.training_name);
		mIntensityGroup = (RadioGroup) findViewById(R.id.intens_group);
		mAltGroup = (RadioGroup) findViewById(R.id.alt_group);
		mDuration = (WeightView) findViewById(R.id.training_duration);
		// No record is set yet, so this installs the minute-based range; setData reconfigures it
		// later.
		updateDurationView();
		mBurned = (TextView) findViewById(R.id.text_calories);

		View delete = findViewById(R.id.button_delete);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
				if (mListener != null)
					mListener.actionRemove(mTrainingRecord);
			}

		});

		ok = (Button) findViewById(R.id.button_ok);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (canBeDone)
					mTrainingRecord.setPlannedType(0);
				dismiss();
				if (mListener != null)
					mListener.actionUpdate(mTrainingRecord);
			}
		});
	}

	/**
	 * WeightView values are durations times 1000, so minute mode spans 1..3000 minutes with steps
	 * of 10 and 1. Alternative units scale everything by the training's delta: with delta 5 the
	 * range is 5..50000 and the buttons read +5 and +50.
	 */
	protected void updateDurationView() {
		if (mTrainingRecord != null && mTrainingRecord.isAltUnits()) {
			int delta = mTrainingRecord.getTraining().getAltUnitDelta();
			mDuration.setWeightRange(1000 * delta, 10000000 * delta);
			mDuration.setDelta(delta * 10000, delta * 1000);
			mDuration.setButtonsText("+" + delta, "-" + delta, "+" + (delta * 10), "-" + (delta * 10));
		} else {
			mDuration.setWeightRange(1000, 3000000);
			mDuration.setDelta(1000 * 10, 1000);
			String title = getContext().getString(R.string.text_min);
			mDuration.setButtonsText("+1 " + title, "-1 " + title, "+10 " + title, "-10 " + title);
		}

		mDuration.setListener(new WeightViewListener() {

			@Override
			public void weightDidChange(int newWeight) {
				// Converts back by integer division, so 12500 becomes a duration of 12.
				mTrainingRecord.setDuration(newWeight / 1000);
				updateText();
			}
		});
	}

	/**
	 * Rebuilds both radio groups from the current record. An intensity is checked only when its
	 * multiplier exactly equals the record's. The unit pair appears only when the training has a
	 * non-empty alternative unit.
	 */
	public void updateIntens() {
		mIntensityGroup.removeAllViews();
		if (mTrainingRecord != null) {
			for (Training.Intensity i : mTrainingRecord.getTraining().getIntensities()) {
				final TrainingViewIntens view = new TrainingViewIntens(context);
				view.setIntensity(i);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mTrainingRecord.setMultiplier(view.getIntensity().getMultiplier());
						updateText();
					}
				});
				mIntensityGroup.addView(view);

				if (i.getMultiplier() == mTrainingRecord.getMultiplier()) {
					view.setChecked(true);
				} else {
					view.setChecked(false);
				}
			}
		}

		mAltGroup.removeAllViews();
		if (mTrainingRecord != null && mTrainingRecord.getTraining() != null
				&& mTrainingRecord.getTraining().getAltUnit() != null
				&& !mTrainingRecord.getTraining().getAltUnit().equals("")) {
			TrainingViewAlt auxView = new TrainingViewAlt(getContext());
			auxView.setText(mTrainingRecord.getTraining().getUnit());
			auxView.setOnClickListener(new AltClickListener(false));
			mAltGroup.addView(auxView);
			auxView.setChecked(!mTrainingRecord.isAltUnits());

			auxView = new TrainingViewAlt(getContext());
			auxView.setText(mTrainingRecord.getTraining().getAltUnit());
			auxView.setOnClickListener(new AltClickListener(true));
			mAltGroup.addView(auxView);
			auxView.setChecked(mTrainingRecord.isAltUnits());
		}
	}

	private class AltClickListener implements View.OnClickListener {
		private boolean mAlt;

		public AltClickListener(boolean alt) {
			mAlt = alt;
		}

		@Override
		public void onClick(View v) {
			mTrainingRecord.setAltUnits(mAlt);
			// Switching units resets the duration to 10, or 10 times the delta for alternative
			// units; a delta of 5 gives 50, stored as 50000 in the view.
			int newDuration = 10;
			if (mAlt)
				newDuration *= mTrainingRecord.getTraining().getAltUnitDelta();
			mDuration.setWeight(newDuration * 1000);
			// The weight is set both before and after the range and steps are replaced, and the
			// record's duration is then written directly.
			updateDurationView();
			mDuration.setWeight(newDuration * 1000);
			mTrainingRecord.setDuration(newDuration);
			updateText();
		}
	};

	/**
	 * Energy is truncated to an int for display.
	 */
	public void updateText() {
		mBurned.setText(context.getString(R.string.training_text_calories, mTrainingRecord.getDuration(),
				mTrainingRecord.getUnit(),
				(int) mTrainingRecord.getEnergy(mWeight)));
	}

	public void setData(TrainingRecord trainingRecord, int weight) {
		this.mTrainingRecord = trainingRecord;
		this.mWeight = weight;

		mName.setText(mTrainingRecord.getTraining().getName());
		// Read before the duration view is reconfigured, so the stored duration is what gets
		// written back into the view.
		int duration = mTrainingRecord.getDuration();

		canBeDone = mTrainingRecord.isPlanned()
				&& mTrainingRecord.getTimestamp().before(History.getEndTime(Calendar.getInstance()));
		ok.setText(canBeDone ? R.string.button_done : R.string.button_ok);

		// Intensities and units must be in place before updateDurationView, which picks its range
		// from isAltUnits.
		updateIntens();
		updateDurationView();
		mDuration.setWeight(duration * 1000);
	}
}
