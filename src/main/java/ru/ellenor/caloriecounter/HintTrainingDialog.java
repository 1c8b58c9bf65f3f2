/*
 * Training variant of the hint dialog. It loads the configured program's trainings for the current
 * program day and the current weight from History, then lists them. Unlike the food variant, it
 * loads in its constructor, and getAnotherHint always reports success, even for an empty list.
 * Each row is given the current weight again when it is bound, so its energy uses the History
 * value read at display time.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.programs.model.Program;

public class HintTrainingDialog extends HintDialog {

	private List<TrainingRecord> mHint;
    private TrainingsListAdapter mListAdapter = new TrainingsListAdapter();
	
	public HintTrainingDialog(Context context) {
		super(context);
		
		// Needed because initList runs inside the super constructor, before mListAdapter is
		// assigned. The list gets a usable adapter only when this call installs one.
		getAnotherHint();
	}

	@Override
	protected List<?> getHint() {
		return mHint;
	}

	@Override
	protected void initList() {
		mList.setAdapter(mListAdapter);		
	}

	@Override
	protected boolean getAnotherHint() {
		Configuration conf = Configuration.getInstance();
		Program program = conf.getProgram();
		int programDay = conf.getProgramDay();
		
		// Same wrap as in the food dialog: a day at or beyond the number of program days falls
		// back to day 0.
		if (programDay >= program.getDays().size()) {
			programDay = 0;
		}
		
		mHint = program.getTrainings(programDay, History.getInstance().getCurrentWeight());
		mListAdapter = new TrainingsListAdapter();
		mList.setAdapter(mListAdapter);			
		
		return true;
	}
	
    private class TrainingsListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mHint == null) {
                return 0;
            }

            return mHint.size();
        }

        @Override
        public Object getItem(int position) {
            if (mHint == null) {
                return null;
            }

            return mHint.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                // Recycled rows are always HintTrainingItem, because this adapter creates only
                // that type.
                v = (HintTrainingItem) convertView;
            } else {
                v = new HintTrainingItem(parent.getContext());
            }

            TrainingRecord t = (TrainingRecord)getItem(position);
            ((HintTrainingItem) v).setData(t, History.getInstance().getCurrentWeight());

            return v;
        }

    }


}
