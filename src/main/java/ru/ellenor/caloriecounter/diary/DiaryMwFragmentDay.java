/*
 * Builds the diary screen for one calendar day. setDate stores the day, decides whether it lies
 * after the end of today, then refreshes the views and the caption. updateDataImpl uses the
 * widgets bound in onCreateView to show the weight and measures, one row per eating, a single
 * trainings row, the consumed, norm and burned totals, and a tip. Taps open the food, training,
 * mood, weigh and measures screens and pass them the shown date or a record. On future days the
 * notes, weight and measures taps do nothing. mDate and mFuture are shared by the refresh code and
 * every listener.
 */
package ru.ellenor.caloriecounter.diary;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.ellenor.caloriecounter.BaseMwFragment;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.food.FoodMwFragment;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Tip;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.mood.MoodMwFragment;
import ru.ellenor.caloriecounter.training.TrainingMwFragment;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

public class DiaryMwFragmentDay extends BaseMwFragment {

	private TextView mTextGettedLabel;
	private TextView mTextGetted;
	private TextView mTextNormal;
	private TextView mTextBurned;
	private TextView mTextTip;
	private ViewGroup mLayoutDishs;
	private ViewGroup mLayoutTrainings;
	private Button mButtonNotes;
	private TextView mTextWeight;
	private Button mButtonWeigh;
	private TextView mTextMeasures;
	private Button mButtonMeasures;
	
	/**
	 * Caption format: full weekday name, two-digit day and full month name in the device's default
	 * locale, e.g. "Monday, 05 March" in an English locale.
	 */
	private SimpleDateFormat mDateFormat = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault());
	private Calendar mDate;
	/**
	 * True when mDate falls after the end of the current day. It is set in setDate and read by
	 * updateDataImpl and its listeners.
	 */
	private boolean mFuture;
	
	public DiaryMwFragmentDay(MainActivity c) {
		super(c);
	}
	
	@Override
	public View onCreateView() {
		View res = View.inflate(getOwner(), R.layout.diary_mw_fragment_day, null);
		mButtonNotes = (Button)res.findViewById(R.id.button_notes);
		mTextWeight = (TextView)res.findViewById(R.id.text_weight);
		mButtonWeigh = (Button)res.findViewById(R.id.button_weigh);
		mTextMeasures = (TextView)res.findViewById(R.id.text_measures);
		mButtonMeasures = (Button)res.findViewById(R.id.button_measures);
		mLayoutDishs = (ViewGroup)res.findViewById(R.id.layout_dishs);
		mLayoutTrainings = (ViewGroup)res.findViewById(R.id.layout_trainings);
		// The trainings container itself opens the training screen for the shown day. The row
		// added to it in updateDataImpl has its own identical listener.
		mLayoutTrainings.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((TrainingMwFragment)getOwner().showFragment(TrainingMwFragment.class)).setDate(mDate);
			}
		});
		mTextGettedLabel = (TextView)res.findViewById(R.id.consumed_label);
		mTextGetted = (TextView)res.findViewById(R.id.text_getted);
		mTextNormal = (TextView)res.findViewById(R.id.text_normal);
		mTextBurned = (TextView)res.findViewById(R.id.text_burned);
		mTextTip = (TextView)res.findViewById(R.id.text_tip);
		
		return res;
	}
	
	@Override
	protected void updateDataImpl() {
		// Nothing can be shown until setDate has supplied a day.
		if (mDate == null)
			return;
		
		WeightRecord weight = WeightRecord.getWeight(mDate);
		if (weight != null) {
			// The stored value is divided by 1000 before conversion, so a stored 72500 reaches
			// KgToWeight as 72.5 kilograms.
			String text = getOwner().getResources().getString(R.string.diary_text_weight_value, Convertor.KgToWeight((float)(weight.getValue()/1000.0)), Convertor.weightUnit(getOwner()));
			mTextWeight.setText(text);
			mTextWeight.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the layout space, so the value and the button swap
			// in place.
			mButtonWeigh.setVisibility(View.INVISIBLE);
		} else {
			mTextWeight.setText("");
			mTextWeight.setVisibility(View.INVISIBLE);
			mButtonWeigh.setVisibility(View.VISIBLE);
		}
		
		MeasuresRecord measures = MeasuresRecord.getMeasures(mDate);
		if (measures != null) {
			String text;
			// Values are truncated, not rounded: in metric units 92.7, 70.2 and 98.9 show as
			// "92/70/98". Otherwise each value goes through CmToIn first and is then truncated.
			if (SettingsRecord.getIntValue("units", Units.METRIC) == Units.METRIC)
				text = (int)measures.getBreast() + "/" + (int)measures.getWaist() + "/" + (int)measures.getThigh();
			else
				text = (int)Convertor.CmToIn(measures.getBreast()) + "/" + (int)Convertor.CmToIn(measures.getWaist()) + "/" + (int)Convertor.CmToIn(measures.getThigh());
			mTextMeasures.setText(text);
			mTextMeasures.setVisibility(View.VISIBLE);
			mButtonMeasures.setVisibility(View.INVISIBLE);
		} else {
			mTextMeasures.setText("");
			mTextMeasures.setVisibility(View.INVISIBLE);
			mButtonMeasures.setVisibility(View.VISIBLE);
		}
		
		mLayoutDishs.removeAllViews();
		int got = 0;
		// Adds one row per eating index, from 0 to Eating.getCount()-1.
		for (int i=0; i<Eating.getCount(); i++) {
			DishRecord d = DishRecord.getDish(i, mDate);
			
			DiaryViewDayItem item = DiaryViewDayItem.inflate(getOwner());
			// A missing record, an empty item list, or a first item without food shows the row
			// empty with zero health. Otherwise the row gets the items and the health value for
			// the !mFuture flag, the same flag the energy sum uses.
			if ((d == null) ||
				(d.getItemsCopy().size() == 0) || (d.getItemsCopy().get(0).getFood() == null))
				item.setData(i, null, 0, History.getInstance().getCurrentWeight());
			else 
				item.setData(i, d.getItemsCopy(), d.getHealth(!mFuture), History.getInstance().getCurrentWeight());
			
			// An empty eating still gets a record so that it can be opened and filled
			final DishRecord de;
			// The placeholder exists only in memory, holding the eating index and the shown day's
			// time. Nothing in this method saves it.
			if (d == null) {
				de = new DishRecord();
				de.setEating(i);
				de.setTimestamp(mDate.getTime());
			} else {
				de = d;
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((FoodMwFragment)getOwner().showFragment(FoodMwFragment.class)).setDish(de);
				}
			});
			mLayoutDishs.addView(item);
			// Sums each eating's energy into got, including placeholders, with the same !mFuture
			// flag as the rows.
			if (de != null)
				got += de.getEnergy(!mFuture);
			// Dividers go only between rows, so 4 eatings give 4 rows and 3 dividers.
			if (i < Eating.getCount()-1) {
				ImageView line = new ImageView(getOwner());
				line.setImageResource(R.drawable.list_sub_divider);
				line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				mLayoutDishs.addView(line);
			}
		}
		
		mLayoutTrainings.removeAllViews();
		int burned = 0;
		// All of the day's trainings share one row. It is passed 100 where the eating rows pass
		// their index.
		ArrayList<TrainingRecord> trs = TrainingRecord.getTrainingRecords(mDate, !mFuture);
		DiaryViewDayItem item = DiaryViewDayItem.inflate(getOwner());
		item.setData(100, trs, 0, History.getInstance().getCurrentWeight());
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TrainingMwFragment)getOwner().showFragment(TrainingMwFragment.class)).setDate(mDate);
			}
		});
		mLayoutTrainings.addView(item);

		// Burned energy uses History's current weight for every training, whatever day is shown.
		int weightValue = History.getInstance().getCurrentWeight();
		for (int j=0; j<trs.size(); j++) 
			burned += trs.get(j).getEnergy(weightValue);
		
		int need = History.getInstance().getNormEnergy(mDate).getValue();
		// On future days, burned energy raises the norm unless discard_trainings is set. For
		// example, a norm of 1800 plus 300 burned shows 2100.
		if ((mFuture) && (!SettingsRecord.getBoolValue("discard_trainings", false))) {
			need += burned;
		}

		mTextGettedLabel.setText(getOwner().getString(mFuture ? R.string.planned : R.string.consumed));
		mTextGetted.setText(getOwner().getString(R.string.food_text_energy_value, got));
		mTextNormal.setText(getOwner().getString(R.string.food_text_energy_value, need));
		mTextBurned.setText(getOwner().getString(R.string.food_text_energy_value, burned));

		Calendar now = Calendar.getInstance();
		// For today and past days, the tip is a neutral one before the notify_time hour (default
		// 20). After that hour, it depends on the day's total.
		if (!mFuture) {
			if (now.get(Calendar.HOUR_OF_DAY) < SettingsRecord.getIntValue("notify_time", 20))
				mTextTip.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_NEUTRAL).getText());
			else {
				// got is recomputed here from DishRecord.getDishs, skipping null entries, and
				// replaces the sum built in the row loop.
				ArrayList<DishRecord> ds = DishRecord.getDishs(mDate, !mFuture);
				got = 0;
				for (int x = 0; x < ds.size(); x++)
					if (ds.get(x) != null)
						got += ds.get(x).getEnergy(!mFuture);

				// A band of 500 around the norm: with a need of 2000, below 1500 is "not enough",
				// above 2500 is "excess", and 1500 to 2500 inclusive is "good".
				if (got < (need - 500))
					mTextTip.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_NOTENOUGH).getText());
				else if (got > (need + 500))
					mTextTip.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_EXCESS).getText());
				else
					mTextTip.setText(Configuration.getInstance().getRandomTip(Tip.TYPE_SMALL_GOOD).getText());
			}
		} else {
			mTextTip.setText(getOwner().getString(R.string.future_day_hint));
		}

		// Listeners are reassigned on every refresh, so the same views switch correctly when a
		// past day and a future day alternate. Future days also hide the weigh and measures
		// buttons.
		if (!mFuture) {
			mButtonNotes.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((MoodMwFragment)getOwner().showFragment(MoodMwFragment.class)).setDate(mDate);
					}
				});
			mTextWeight.setOnClickListener(new OnWeightClickListener());
			mButtonWeigh.setOnClickListener(new OnWeightClickListener());
			mTextMeasures.setOnClickListener(new OnMeasuresClickListener());
			mButtonMeasures.setOnClickListener(new OnMeasuresClickListener());
		} else {
			mButtonNotes.setOnClickListener(new EmptyClickListener());
			mTextWeight.setOnClickListener(new EmptyClickListener());
			mButtonWeigh.setOnClickListener(new EmptyClickListener());
			mTextMeasures.setOnClickListener(new EmptyClickListener());
			mButtonMeasures.setOnClickListener(new EmptyClickListener());
			mButtonWeigh.setVisibility(View.INVISIBLE);
			mButtonMeasures.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * A no-op listener that replaces the active ones on future days, so taps on those views no
	 * longer open editors.
	 */
	private class EmptyClickListener implements View.OnClickListener {
			@Override
		public void onClick(View view) {
			
		}
	}
	
	/**
	 * date must not be null, since it is dereferenced at once. The Calendar is kept by reference
	 * and compared with History.getEndTime for the current moment.
	 */
	public void setDate(Calendar date) {
		mDate = date;
		mFuture = mDate.getTime().after(History.getEndTime(Calendar.getInstance()));
		updateData();
		getOwner().refreshCaption();
	}
	
	@Override
	public String getCaption() {
		// Returns an empty caption until a day is set.
		if (mDate == null)
			return "";
		else {
			Date absoluteDate = new Date(mDate.getTimeInMillis());
			return mDateFormat.format(absoluteDate);
		}
	}
	
	/**
	 * Opens the weigh screen with the day's saved record. If the day has none, it passes a new
	 * unsaved record stamped with the shown day and prefilled with History's current weight.
	 */
	private class OnWeightClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			DiaryMwFragmentWeigh dmfw = (DiaryMwFragmentWeigh)getOwner().showFragment(DiaryMwFragmentWeigh.class); 
			WeightRecord weight = WeightRecord.getWeight(mDate);
			if (weight == null) {
				weight = new WeightRecord();
				weight.setValue(History.getInstance().getCurrentWeight());
				weight.setTimestamp(mDate.getTime());
			}
			dmfw.setWeightRecord(weight);
		}
	}

	/**
	 * Opens the measures screen with the day's saved record. If the day has none, the object
	 * returned by History.getCurrentMeasures gets the shown day's timestamp and is passed on.
	 */
	private class OnMeasuresClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			DiaryMwFragmentMeasures dmfm = (DiaryMwFragmentMeasures)getOwner().showFragment(DiaryMwFragmentMeasures.class); 
			MeasuresRecord measures = MeasuresRecord.getMeasures(mDate);
			if (measures == null) {
				measures = History.getInstance().getCurrentMeasures();
				measures.setTimestamp(mDate.getTime());
			}
			dmfm.setMeasuresRecord(measures);
		}
	}
	
	@Override
	public void onOpen() {
		Utils.trackScreen(getOwner(), "DiaryDay");
	}
	
	@Override
	public int getLeftButton() {
		return LEFT_BUTTON_BACK;
	}

	@Override
	public int getRightButton() {
		return RIGHT_BUTTON_NO;
	}
}
