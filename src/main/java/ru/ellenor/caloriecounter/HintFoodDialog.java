/*
 * Food variant of the hint dialog. It asks the configured program for a dish matching the current
 * program day, the meal in mEating and the current weight from History, then lists that dish's
 * items. The constructor loads nothing, so setEating must be called to load the first dish. A
 * false result means the dish had no food, in which case the dialog has already closed and shown a
 * notice. The use button hands the dish's item list to the listener.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class HintFoodDialog extends HintDialog {
	
	private DishRecord mHint;
	private DishListAdapter mListAdapter = new DishListAdapter();

	public HintFoodDialog(Context context) {
		super(context);
		
	}

	/**
	 * Needs a loaded dish, because mHint stays null until the first load.
	 */
	@Override
	protected List<?> getHint() {
		return mHint.getItems();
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
		
		// A day at or past the end of the program falls back to day 0. For example, with 7 days,
		// day 7 or any later day uses day 0.
		if (programDay >= program.getDays().size()) {
			programDay = 0;
		}
		
		mHint = program.getDish(programDay, mEating, History.getInstance().getCurrentWeight());
		if (mHint.getFoodCount() == 0) {
			dismiss();
			NotifyDialog dlg = new NotifyDialog(getContext());
			dlg.setText(getContext().getString(R.string.no_food_hints));
			dlg.show();
			
			return false;
		}
		// A fresh adapter is installed on each load so the list rebuilds against the new mHint.
		// Installing it here also covers initList, which ran before mListAdapter was assigned.
		mListAdapter = new DishListAdapter();
		mList.setAdapter(mListAdapter);			
		
		return true;
	}
	
    private class DishListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (mHint == null) {
                return 0;
            }

            return mHint.getFoodCount();
        }

        @Override
        public Object getItem(int position) {
            if (mHint == null) {
                return null;
            }

            return mHint.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView != null) {
                // Recycled rows are always HintDishItem, because this adapter creates only that
                // type.
                v = (HintDishItem) convertView;
            } else {
                v = new HintDishItem(parent.getContext());
            }

            DishRecordItem item = (DishRecordItem)getItem(position);
            ((HintDishItem) v).setData(item);

            return v;
        }

    }
    
	public boolean setEating(int eating) {
		mEating = eating;
		return getAnotherHint();
	}



}
