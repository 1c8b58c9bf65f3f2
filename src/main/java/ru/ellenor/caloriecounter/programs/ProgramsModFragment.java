/*
 * Home-screen tile for programs: tapping it opens the program list, and each data update shows the
 * current program's day count. A negative program day shows a warning, clears 30 days of planned
 * entries and stores program id 0. A day at or past the program's end shows the finish dialog,
 * which can grant a weight bonus. Open dialogs are kept in fields so that repeated updates do not
 * stack copies.
 */
package ru.ellenor.caloriecounter.programs;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.bonus.BonusDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

public class ProgramsModFragment extends BaseFragment {
	
	TextView mBottomText;
	private NotifyDialog mNotifyDialog;
	private ProgramFinishDialog mProgramFinishDialog;

	public ProgramsModFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		View view = View.inflate(getOwner(), R.layout.fragment_mod_programs, null);
		
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getOwner().showFragment(ProgramsListMwFragment.class);
			}
		});
		
		mBottomText = (TextView) view.findViewById(R.id.textBottom);
		
		TextView text = (TextView) view.findViewById(R.id.textTitle);
		text.setTypeface(Fonts.getMuriadProRegular());

		return view;
	}

	@Override
	protected void updateDataImpl() {
		Program program = Configuration.getInstance().getCurProgram();
		if (program != null){
			if (Configuration.getInstance().getProgramDay() < 0){
				// If the warning is still on screen, the update returns at once, so a second
				// warning is not shown and the cleanup below is not repeated.
				if (mNotifyDialog != null && mNotifyDialog.isShowing()){
					return;
				}
				mNotifyDialog = new NotifyDialog(getOwner());
				mNotifyDialog.setText(getOwner().getString(R.string.negative_program_day_warning));
				mNotifyDialog.show();
				mBottomText.setText(null);		
				mBottomText.setVisibility(View.INVISIBLE);
				Calendar date_from = Calendar.getInstance();
		        Calendar date_to = Calendar.getInstance();
		        // This cleanup always spans a fixed 30 days rather than the program's length.
		        date_to.add(Calendar.DAY_OF_MONTH, 30);
		        TrainingRecord.removeAutoPlanned(date_from, date_to);
		        DishRecord.removePlanned(date_from, date_to);
		        Configuration.getInstance().setProgram(0);
			}
			else if (Configuration.getInstance().getProgramDay() >= program.getDays().size()){
				if (mProgramFinishDialog != null && mProgramFinishDialog.isShowing()){
					return;
				}
				mProgramFinishDialog = new ProgramFinishDialog(getOwner());
				mProgramFinishDialog.setListener(new ProgramFinishDialog.Listener() {

					@Override
					public void onProgramFinishOk(boolean aBonus) {
						if (aBonus){
							// The bonus is granted only when checkBonuses returns 0. The window
							// argument is 7*24*60*60 = 604800, one week if read as seconds.
							if (Bonus.checkBonuses(Bonus.FOR_WEIGHT_ACHIEVED, 
								7 * 24 * 60 * 60, Bonus.INTERVAL_HOUR) == 0){
								BonusDialog.addBonus(getOwner(), Bonus.FOR_WEIGHT_ACHIEVED);
							}
						}						
					}});
				mProgramFinishDialog.show();
				mBottomText.setText(null);
				mBottomText.setVisibility(View.INVISIBLE);
			}
			else{
				// The program day is zero-based, so day 0 of a 28-day program displays as 1 and
				// 28.
				mBottomText.setText(getOwner().getString(R.string.program_day, 
						Configuration.getInstance().getProgramDay() + 1,
						program.getDays().size()));
				mBottomText.setVisibility(View.VISIBLE);
			}
		}
		else{
			mBottomText.setText(null);
			mBottomText.setVisibility(View.INVISIBLE);
		}
	}

}
