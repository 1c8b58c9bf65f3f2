/*
 * Edits the duration, intensity and unit of one training record and shows the energy it burns
 * before the record is added to the day. setTrainingRecord stores the record and fills the screen;
 * updateDataImpl rebuilds the intensity and unit buttons, and updateWeightView sets the WeightView
 * range, step buttons and listener for the current unit. The WeightView works in thousandths, so
 * durations are multiplied by 1000 on the way in and divided by 1000 in the listener, and each
 * change to duration, intensity or unit ends in updateText. The OK button adds the record,
 * refreshes the day's data and closes the screen, while cancel only closes it.
 */
package ru.ellenor.caloriecounter.training;

import android.content.res.Resources;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.WeightView;
import ru.ellenor.caloriecounter.WeightViewListener;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.utils.Utils;

public class TrainingMwFragmentIntens extends BaseMwFragment implements OnClickListener {

	/**
	 * Record being edited; it is null until setTrainingRecord, and the listeners read this field
	 * at click time rather than capturing a record.
	 */
	private TrainingRecord mTrainingRecord;

	private TextView mTextName;

	private TextView mTextEnergy;

	private ImageView mImageLogo;

	private RadioGroup mAltGroup;

	private RadioGroup mIntensityGroup;

	private WeightView mWeightView;

	public TrainingMwFragmentIntens(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		final View view = View.inflate(getOwner(),
				R.layout.training_mw_fragment_intens, null);

		mImageLogo = (ImageView) view.findViewById(R.id.image);
		mTextName = (TextView) view.findViewById(R.id.text_name);
		mIntensityGroup = (RadioGroup) view.findViewById(R.id.intens_group);
		mAltGroup = (RadioGroup) view.findViewById(R.id.alt_group);

		mWeightView = (WeightView) view.findViewById(R.id.intens);
		// Called while mTrainingRecord is still null, so the view starts with the minute range and
		// gets its listener; setTrainingRecord calls it again once a record exists.
		updateWeightView();

		mTextEnergy = (TextView) view.findViewById(R.id.text_calories);

		Button buttonOk = (Button) view.findViewById(R.id.button_ok);
		buttonOk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Adding first means the DayInfo recalculation for the record's timestamp runs
				// after the record exists.
				mTrainingRecord.add();
				DayInfo.updateAfterChangingTraining(
						mTrainingRecord.getTimestamp(), true);
				getOwner().popFragment();
			}

		});

		Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
		buttonCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getOwner().popFragment();
			}

		});

		return view;
	}

	@Override
	public void onClick(View v) {
		// Exact class comparison, so only TrainingViewIntens instances and not subclasses change
		// the multiplier; the unit buttons use their own AltClickListener.
		if (v.getClass() == TrainingViewIntens.class) {
			mTrainingRecord.setMultiplier(((TrainingViewIntens) v)
					.getIntensity().getMultiplier());
			updateText();
		}
	}

	/**
	 * Ranges and steps are in thousandths of a unit: in minutes 1000..3000000 is 1 to 3000 minutes
	 * with steps of 10 and 1, and with an alt delta of 5 the range is 5000..50000000 (5 to 50000)
	 * and the buttons read +5, -5, +50, -50.
	 */
	protected void updateWeightView() {
		TrainingRecord record = mTrainingRecord;
		if (record == null || !record.isAltUnits()) {
			mWeightView.setWeightRange(1000, 3000000);
			mWeightView.setDelta(10000, 1000);
			String unit = getOwner().getString(R.string.text_min);
			mWeightView.setButtonsText("+1 " + unit, "-1 " + unit, "+10 "
					+ unit, "-10 " + unit);
		} else {
			int delta = mTrainingRecord.getTraining().getAltUnitDelta();

			mWeightView.setWeightRange(delta * 1000, delta * 10000000);
			mWeightView.setDelta(delta * 10000, delta * 1000);

			mWeightView.setButtonsText("+" + delta, "-" + delta, "+"
					+ (delta * 10), "-" + (delta * 10));
		}

		mWeightView.setListener(new WeightViewListener() {

			@Override
			public void weightDidChange(int value) {
				// Integer division drops the fraction, e.g. a weight of 12999 becomes a duration
				// of 12.
				mTrainingRecord.setDuration(value / 1000);
				updateText();
			}
		});
	}

	@Override
	protected void showStartHelp() {
		HelpDialog.Help[] helps = getHelps();

		// Index of the next start help, kept in settings so the helps are shown one per opening in
		// order and stop once the index reaches the end of the array.
		int iHelp = SettingsRecord.getIntValue(
				"start_training_intens_help_shown", 0);

		if (iHelp >= helps.length) {
			return;
		}

		HelpDialog.Help[] mustShown = new HelpDialog.Help[] { helps[iHelp] };
		// If the help is not shown the counter is not advanced, so the same help is tried on the
		// next opening.
		if (!getOwner().showHelp(mustShown, 0, false)) {
			return;
		}

		SettingsRecord.setIntValue(
				"start_training_intens_help_shown", iHelp + 1);
	}

	protected void updateText() {
		Resources res = getOwner().getResources();
		// Energy is computed from the current body weight in History and cast to int for display,
		// e.g. 123.9 shows as 123.
		mTextEnergy.setText(res.getString(R.string.training_text_calories,
				mTrainingRecord.getDuration(), mTrainingRecord.getUnit(),
				(int) mTrainingRecord.getEnergy(History.getInstance()
						.getCurrentWeight())));
	}

	@Override
	protected void updateDataImpl() {
		showStartHelpDelayed();

		// Buttons are rebuilt on every refresh to match the record's training; with a null record
		// both groups end up empty while name, logo and energy text keep their previous values.
		mIntensityGroup.removeAllViews();

		if (mTrainingRecord != null) {
			mTextName.setText(mTrainingRecord.getTraining().getName());
			mImageLogo.setImageResource(mTrainingRecord.getTraining()
					.getImageId(getOwner()));
			for (Training.Intensity intens : mTrainingRecord.getTraining()
					.getIntensities()) {
				TrainingViewIntens view = new TrainingViewIntens(getOwner());
				view.setIntensity(intens);
				view.setOnClickListener(TrainingMwFragmentIntens.this);
				mIntensityGroup.addView(view);

				// The button whose multiplier equals the record's is checked; if none match, no
				// intensity appears selected.
				if (intens.getMultiplier() == mTrainingRecord.getMultiplier()) {
					view.setChecked(true);
				} else {
					view.setChecked(false);
				}
			}

			mWeightView.setWeight(mTrainingRecord.getDuration() * 1000);

			updateText();
		}

		mAltGroup.removeAllViews();

		// The unit toggle appears only for a training with a non-empty alternative unit; the first
		// button stands for the base unit and is checked when alt units are off.
		if (mTrainingRecord != null
				&& mTrainingRecord.getTraining() != null
				&& mTrainingRecord.getTraining().getAltUnit() != null
				&& !mTrainingRecord.getTraining().getAltUnit().equals("")) {
			final TrainingViewAlt altView = new TrainingViewAlt(getOwner());
			altView.setText(mTrainingRecord.getTraining().getUnit());
			altView.setOnClickListener(new AltClickListener(false));
			mAltGroup.addView(altView);

			altView.setChecked(!mTrainingRecord.isAltUnits());

			final TrainingViewAlt altViewAlt = new TrainingViewAlt(getOwner());
			altViewAlt.setText(mTrainingRecord.getTraining().getAltUnit());
			altViewAlt.setOnClickListener(new AltClickListener(true));
			mAltGroup.addView(altViewAlt);

			altViewAlt.setChecked(mTrainingRecord.isAltUnits());
		}
	}

	public void setTrainingRecord(TrainingRecord record) {
		mTrainingRecord = record;
		// Duration is read before updateData and updateWeightView because, if setting the weight
		// or range fires the weight listener, the record's duration is rewritten; the final
		// setWeight puts the original value back.
		int duration = record.getDuration();
		updateData();
		updateWeightView();
		mWeightView.setWeight(duration * 1000);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.training_caption_intens);
	}

	@Override
	public HelpDialog.Help[] getHelps() {
		return new HelpDialog.Help[] { new HelpDialog.Help(
				HelpItem.TrainingIntens, mWeightView) };
	}

	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "TrainingIntens");
	}

	/**
	 * Switches the record between base and alt units; mAlt records which of the two buttons this
	 * listener belongs to.
	 */
	private class AltClickListener implements OnClickListener {
		private boolean mAlt;

		public AltClickListener(boolean alt) {
			mAlt = alt;
		}

		@Override
		public void onClick(View v) {
			mTrainingRecord.setAltUnits(mAlt);

			// Switching units resets the duration to 10 units, or 10 times the alt delta, so a
			// delta of 5 gives 50.
			int weight = 10;
			if (mAlt) {
				weight *= mTrainingRecord.getTraining().getAltUnitDelta();
			}
			// The weight is set before and again after updateWeightView, so the final value is
			// applied under the new unit's range.
			mWeightView.setWeight(weight * 1000);

			updateWeightView();
			mWeightView.setWeight(weight * 1000);

			// Set directly so the record holds the new default even if setWeight did not notify
			// the listener.
			mTrainingRecord.setDuration(weight);

			updateText();
		}
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_HELP;
	}
}
