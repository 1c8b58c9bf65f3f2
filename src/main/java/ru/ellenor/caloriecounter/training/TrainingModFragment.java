/*
 * Fills a summary tile for today's trainings and opens the training screen for the current date
 * when tapped. updateDataImpl counts the records that are not planned, sums their energy at the
 * current body weight, and shows the done count against the total. It also shows a calorie total
 * only when that sum is positive.
 */
package ru.ellenor.caloriecounter.training;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.TrainingRecord;

public class TrainingModFragment extends BaseFragment {

	private TextView mText;
	private TextView mTextTitle;

	public TrainingModFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		View root = View.inflate(getOwner(), R.layout.fragment_mod_training, null);

		root.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TrainingMwFragment) getOwner().showFragment(TrainingMwFragment.class)).setDate(Calendar
						.getInstance());
			}
		});

		mTextTitle = (TextView) root.findViewById(R.id.textTitle);
		mText = (TextView) root.findViewById(R.id.textBottom);

		// Looks up the same view as mTextTitle, only to set its font.
		TextView title = (TextView) root.findViewById(R.id.textTitle);
		title.setTypeface(Fonts.getMuriadProRegular());

		return root;
	}

	@Override
	protected void updateDataImpl() {
		ArrayList<TrainingRecord> records = TrainingRecord.getTrainingRecords(Calendar.getInstance(), false);
		int weight = History.getInstance().getCurrentWeight();

		int count = 0;
		int energy = 0;
		// The compound add truncates to int after each record, because energy is an int.
		for (TrainingRecord r : records) {
			if (!r.isPlanned()) {
				++count;
				energy += r.getEnergy(weight);
			}
		}

		// No records gives the plain title; all done gives the total alone; otherwise it shows
		// done out of total, for example 2 of 3.
		if (records.size() == 0) {
			mTextTitle.setText(getOwner().getString(R.string.trainings));
		} else {
			if (count == records.size()) {
				mTextTitle.setText(getOwner().getString(R.string.trainings_count, records.size()));
			} else {
				mTextTitle.setText(getOwner().getString(R.string.trainings_count_planned, count, records.size()));
			}
		}

		String str = getOwner().getString(R.string.text_all) + " " + energy + " "
				+ getOwner().getString(R.string.text_kkal);
		if (energy > 0) {
			mText.setText(str);
		} else {
			mText.setText(null);
		}
	}
}
