/*
 * Shows a tappable card reporting how fully food was logged yesterday and over the last seven
 * days, and opens the diary screen (DiaryMwFragment) when tapped. onCreateView builds the card and
 * keeps the bottom text view. updateDataImpl then fills that view from DishRecord statistics, so
 * it must run after onCreateView.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import ru.ellenor.caloriecounter.BaseFragment;
import ru.ellenor.caloriecounter.Fonts;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;

/** 
 *  Фрагмент на главном экране - отображение календаря диеты
 */ 
public class CalendarModFragment extends BaseFragment {

	public CalendarModFragment(MainActivity owner) {
		super(owner);
	}

	@Override
	public View onCreateView() {
		View view = View.inflate(getOwner(), R.layout.fragment_mod_calendar, null);
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getOwner().showFragment(DiaryMwFragment.class);
			}
		});
		
		mText = (TextView)view.findViewById(R.id.textBottom);
		((TextView)view.findViewById(R.id.textTitle)).setTypeface(Fonts.getMuriadProRegular());
		
		return view;
	}

	private TextView mText; 
	
	@Override
	protected void updateDataImpl() {
		Calendar calFrom = Calendar.getInstance();
		Calendar calTo = Calendar.getInstance();
		Calendar calYsd = Calendar.getInstance();
		
		// Moving calFrom back six days makes the range from calFrom to today (calTo) seven days
		// long including today; if today is the 10th, it covers the 4th to the 10th.
		calFrom.add(Calendar.DAY_OF_MONTH, -6);
		calYsd.add(Calendar.DAY_OF_MONTH, -1);
		
		// Yesterday is passed as both ends of the range, with a day count of 1.
		DishRecord.Stat yesterdayStat = DishRecord.getDishStat(calYsd, calYsd, 1);
		DishRecord.Stat weekStat = DishRecord.getDishStat(calFrom, calTo, 7);
		
		// Each percent fills the food_filled format placeholder after its period label.
		String result = getOwner().getString(R.string.yesterday) + " " + getOwner().getString(R.string.food_filled, yesterdayStat.percent) + ", " + getOwner().getString(R.string.week) + " " + getOwner().getString(R.string.food_filled, weekStat.percent);
		mText.setText(result);
	}

}
