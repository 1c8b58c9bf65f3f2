/*
 * Schedule screen that lists a program day by day. onCreateView finds the ListView. setProgram,
 * which needs that view, installs an adapter that renders each day as a ProgramPlanItem and reuses
 * rows through convertView. updateDataImpl does nothing, so the list changes only when setProgram
 * is called again.
 */
package ru.ellenor.caloriecounter.programs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.utils.Utils;

public class ProgramPlanMwFragment extends BaseMwFragment {

	public ProgramPlanMwFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		View v = View.inflate(getOwner(), R.layout.program_plan_mw_fragment,
				null);

		mList = (ListView) v.findViewById(R.id.list);

		return v;
	}

	/**
	 * Reads mProgram at call time; the row count is the number of days in the program.
	 */
	private class ProgramPlanListAdapter extends BaseAdapter {

		public ProgramPlanListAdapter() {
		}

		@Override
		public int getCount() {
			return mProgram.getDays().size();
		}

		@Override
		public Object getItem(int i) {
			return mProgram.getDays().get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int day, View convertView, ViewGroup parent) {
			ProgramPlanItem item;
			// Every row is a ProgramPlanItem, so a recycled view can be cast and refilled with the
			// new day.
			if (convertView != null)
				item = (ProgramPlanItem) convertView;
			else
				item = new ProgramPlanItem(parent.getContext());
			
			item.setProgramDay(mProgram, day);

			return item;
		}

	}

	/**
	 * A new adapter is created on each call, replacing the list's previous one.
	 */
	public void setProgram(Program program) {
		mProgram = program;
		mListAdapter = new ProgramPlanListAdapter();
		mList.setAdapter(mListAdapter);
	}

	@Override
	public String getCaption() {
		return getOwner().getString(R.string.schedule);
	}

	@Override
	public void onOpen() {
        Utils.trackScreen(getOwner(), "ProgramPlan");
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}

	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	protected void updateDataImpl() {
	}

	private Program mProgram;
	private ListView mList;
	private ProgramPlanListAdapter mListAdapter;
}
