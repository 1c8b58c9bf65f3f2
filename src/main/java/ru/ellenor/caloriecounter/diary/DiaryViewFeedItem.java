/*
 * One day's row in the diary feed, showing the date, weekday and weight. It then shows either
 * status icons or nutrient totals. initByDate picks the mode: initByDateCommon fills mood, photo,
 * note, food and training icons, and initByDateValues writes energy, water and nutrient totals
 * against the day's norms from History. A date later than History.getEndTime for the current
 * moment counts as future. For a future day, weight and mood are not read, dishes and training
 * records are requested with the flag false, and text is shown in the planned colour. Views are
 * looked up in onFinishInflate, so instances must come from inflate.
 */
package ru.ellenor.caloriecounter.diary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.MoodRecord;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

public class DiaryViewFeedItem extends LinearLayout {

	/**
	 * Shared by all instances and built lazily with the default locale on first use. They are not
	 * rebuilt afterwards, so a later locale change does not affect them.
	 */
	private static SimpleDateFormat mDayOfWeekFormat;
	private static SimpleDateFormat mDateFormat;
	private TextView mDate;
	private TextView mDayOfWeek;
	private ImageView mImageMood;
	private ImageView mImageFood;
	private ImageView mImageTraining;
	private ImageView mImageNote;
	private ImageView mImagePhoto;
	private TextView mWeight;
	private TextView mWeightKg;
	private View mValuesView;
	private TextView mKcal;
	private TextView mPfc;

	public static DiaryViewFeedItem inflate(Context context) {
		return (DiaryViewFeedItem) LinearLayout.inflate(context,
				R.layout.diary_view_feeditem, null);
	}

	public DiaryViewFeedItem(Context context) {
		super(context);
	}

	public DiaryViewFeedItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {

		mDayOfWeek = (TextView) findViewById(R.id.text_dayofweek);
		mDate = (TextView) findViewById(R.id.text_date);
		mImageMood = (ImageView) findViewById(R.id.imageMood);
		mImageFood = (ImageView) findViewById(R.id.imageFood);
		mImageTraining = (ImageView) findViewById(R.id.imageTraining);
		mImageNote = (ImageView) findViewById(R.id.imageNote);
		mImagePhoto = (ImageView) findViewById(R.id.imagePhoto);
		mWeight = (TextView) findViewById(R.id.text_weight);
		mWeightKg = (TextView) findViewById(R.id.text_weight_kg);
		mValuesView = findViewById(R.id.values_view);

		mKcal = (TextView) findViewById(R.id.kcal);
		mPfc = (TextView) findViewById(R.id.pfc);
	}

	/**
	 * The hidden group uses GONE, so it takes no space in either mode.
	 */
	public void initByDate(Calendar calendar, boolean isActual) {
		if (isActual) {
			mImageMood.setVisibility(View.VISIBLE);
			mImageFood.setVisibility(View.VISIBLE);
			mImageTraining.setVisibility(View.VISIBLE);
			mImageNote.setVisibility(View.VISIBLE);
			mImagePhoto.setVisibility(View.VISIBLE);
			mValuesView.setVisibility(View.GONE);
			initByDateCommon(calendar);
		} else {
			mImageMood.setVisibility(View.GONE);
			mImageFood.setVisibility(View.GONE);
			mImageTraining.setVisibility(View.GONE);
			mImageNote.setVisibility(View.GONE);
			mImagePhoto.setVisibility(View.GONE);
			mValuesView.setVisibility(View.VISIBLE);
			initByDateValues(calendar);
		}
	}

	public void initByDateCommon(Calendar calendar) {

		if (mDayOfWeekFormat == null) {
			mDayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		}
		if (mDateFormat == null) {
			mDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
		}

		Date date = new Date(calendar.getTimeInMillis());

		boolean isAfter = date.after(History.getEndTime(Calendar.getInstance()));

		mDate.setText(mDateFormat.format(date));
		mDayOfWeek.setText(mDayOfWeekFormat.format(date));

		int color;
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// The weekend colour wins over the future colour, so a future Saturday still uses
		// text_sunday.
		if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
			color = getContext().getResources().getColor(R.color.text_sunday);
		} else if (isAfter) {
			color = getContext().getResources().getColor(R.color.text_planned);
		} else {
			color = getContext().getResources().getColor(R.color.text);
		}

		mDate.setTextColor(color);
		mDayOfWeek.setTextColor(color);

		boolean actual = true;

		if (!isAfter) {

			// Weight
			WeightRecord weight = WeightRecord.getWeight(calendar);
			if (weight != null) {
				// The stored value is divided by 1000 before conversion, so 72500 passes 72.5 to
				// KgToWeight. Locale.US keeps the decimal separator a dot, and the result has one
				// decimal place.
				String s = String.format(
						Locale.US,
						"%.01f",
						Convertor.KgToWeight((float) weight.getValue()
								/ (float) 1000));
				mWeight.setText(s);
				mWeightKg.setVisibility(View.VISIBLE);
				mWeightKg.setText(Convertor.weightUnit(getContext()));
			} else {
				mWeight.setText("-");
				mWeightKg.setVisibility(View.GONE);
			}

			// MoodRecord mood
			MoodRecord moodRecord = MoodRecord.getMoodRecord(calendar);
			if (moodRecord != null && moodRecord.getPhoto() != null) {
				mImagePhoto
						.setImageDrawable(getContext().getResources()
								.getDrawable(R.drawable.ic_photo));
			} else {
				mImagePhoto.setImageDrawable(null);
			}

			// A mood record whose note is empty shows no note icon.
			if (moodRecord != null && !moodRecord.getNote().equals("")) {
				mImageNote.setImageDrawable(getContext().getResources()
						.getDrawable(R.drawable.ic_note));
			} else {
				mImageNote.setImageDrawable(null);
			}

			if (moodRecord == null) {
				mImageMood.setImageDrawable(null);
			} else {
				mImageMood.setImageDrawable(getContext().getResources()
						.getDrawable(
								moodRecord.getMood().getImageId(getContext())));
			}
		} else {
			// For a future day, the mood, note and photo icons and the weight text are cleared.
			// The unit is made INVISIBLE so it keeps its space.
			actual = false;
			mImageMood.setImageDrawable(null);
			mImageNote.setImageDrawable(null);
			mImagePhoto.setImageDrawable(null);
			mWeight.setText(null);
			mWeightKg.setVisibility(View.INVISIBLE);
		}

		// Поесть
		ArrayList<DishRecord> arrayListDishRecord = DishRecord.getDishs(
				calendar, actual);
		int count = 0;
		int sumHealth = 0;
		int sumEnergy = 0;

		// A null dish list is treated as no dishes, so the count stays 0 and no averaging happens.
		if (arrayListDishRecord != null) {
			for (DishRecord dr : arrayListDishRecord) {
				count++;
				sumEnergy += dr.getEnergy(actual);
				sumHealth += dr.getHealth(actual);
			}
		}

		if (count > 0) {
			// The average is rounded to the nearest whole number. A total of 5 over 2 dishes gives
			// 5 / 2 + 0.5 = 3.0, which becomes 3.
			sumHealth = (int) ((double) sumHealth / count + 0.5);
		}

		int healthResource = sumEnergy > 0 ? Utils.getHealthResource(sumHealth)
				: R.drawable.food_grey;

		// The food icon appears only when the day's total energy is positive. Its drawable comes
		// from Utils.getHealthResource of the rounded average health.
		mImageFood
				.setImageDrawable((sumEnergy > 0) ? getContext().getResources()
						.getDrawable(healthResource) : null);

		// Тренировки
		ArrayList<TrainingRecord> arrayListTraining = TrainingRecord
				.getTrainingRecords(calendar, actual);

		// The training icon shows when at least one training record exists for the day.
		if (arrayListTraining != null && arrayListTraining.size() > 0) {
			mImageTraining.setImageDrawable(getContext().getResources()
					.getDrawable(R.drawable.icon_training));
		} else {
			mImageTraining.setImageDrawable(null);
		}
	}

	/**
	 * The header and weight are handled as in initByDateCommon, except that a missing weight hides
	 * the unit with INVISIBLE. It then sums the day's nutrients, water and training energy and
	 * compares them with the norms.
	 */
	public void initByDateValues(Calendar calendar) {

		if (mDayOfWeekFormat == null) {
			mDayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
		}
		if (mDateFormat == null) {
			mDateFormat = new SimpleDateFormat("dd MMMM", Locale.getDefault());
		}

		Date date = new Date(calendar.getTimeInMillis());

		boolean isAfter = date.after(History.getEndTime(Calendar.getInstance()));

		mDate.setText(mDateFormat.format(date));
		mDayOfWeek.setText(mDayOfWeekFormat.format(date));

		int color;
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		if (dayOfWeek == Calendar.SUNDAY || dayOfWeek == Calendar.SATURDAY) {
			color = getContext().getResources().getColor(R.color.text_sunday);
		} else if (isAfter) {
			color = getContext().getResources().getColor(R.color.text_planned);
		} else {
			color = getContext().getResources().getColor(R.color.text);
		}

		mDate.setTextColor(color);
		mDayOfWeek.setTextColor(color);

		boolean actual = true;

		if (!isAfter) {

			// Weight
			WeightRecord weight = WeightRecord.getWeight(calendar);
			if (weight != null) {
				String s = String.format(
						Locale.US,
						"%.01f",
						Convertor.KgToWeight((float) weight.getValue()
								/ (float) 1000));
				mWeight.setText(s);
				mWeightKg.setVisibility(View.VISIBLE);
				mWeightKg.setText(Convertor.weightUnit(getContext()));
			} else {
				mWeight.setText("-");
				mWeightKg.setVisibility(View.INVISIBLE);
			}

		} else {
			actual = false;
			mWeight.setText(null);
			mWeightKg.setVisibility(View.INVISIBLE);
		}

		// Суммы нутриентов за день
		float fCarbohydrate = 0;
		float fFat = 0;
		float fProtein = 0;
		int iEnergy = 0;
		float fWater = 0;

		ArrayList<DishRecord> arrayListDishRecord = DishRecord.getDishs(
				calendar, actual);

		// This loop, and the training loop below, iterate without a null check, so both lists must
		// be non-null here.
		for (DishRecord item : arrayListDishRecord) {
			fProtein += item.getProtein(actual);
			fFat += item.getFat(actual);
			fCarbohydrate += item.getCarbohydrate(actual);
			iEnergy += item.getEnergy(actual);
			fWater += item.getWater(actual);
		}

		// Norms and body weight come from History for this date. The weight is passed to each
		// training's getEnergy to compute the energy burned.
		int iNormEnergy = History.getInstance().getNormEnergy(calendar).getValue();

		float fNormWater = History.getInstance().getNormWater(calendar);
		int weightValue = History.getInstance().getWeightValue(calendar);
		
		ArrayList<TrainingRecord> trainings = TrainingRecord.getTrainingRecords(calendar, actual);
		int iTrainingEnergySum = 0;
		for (int i=0;i<trainings.size();i++) {
			iTrainingEnergySum +=trainings.get(i).getEnergy(weightValue);
		}
		
		// A future day, or a day below half the energy norm, uses the planned colour. Above the
		// norm the text uses text_wrong, and otherwise text. With a norm of 2000: 900 is planned,
		// 1500 is normal and 2100 is wrong.
		int kcal_color = ((iEnergy >= iNormEnergy / 2) && !isAfter) ? ((iEnergy > iNormEnergy) ? getContext()
				.getResources().getColor(R.color.text_wrong) : getContext()
				.getResources().getColor(R.color.text))
				: getContext().getResources().getColor(R.color.text_planned);

		String sKcal = getContext().getString(R.string.	diary_value_kcal,iEnergy, iNormEnergy);
		// Training energy is appended only when it is positive.
		if (iTrainingEnergySum>0) {
			sKcal+=", "+getContext().getString(R.string.diary_value_training_kcal,iTrainingEnergySum);
		}
		
		mKcal.setText(sKcal);
		mKcal.setTextColor(kcal_color);

		String gramms = getContext().getString(R.string.gramms);

		// The argument order is water, water norm, the grams label, then protein, fat and
		// carbohydrate, each followed by the grams label. The resource's placeholders must match
		// this order.
		String sPfc = getContext().getString(R.string.diary_value_pfc, fWater,fNormWater, gramms, fProtein, gramms,fFat, gramms, fCarbohydrate, gramms);

		mPfc.setText(sPfc);

		// Any nutrient total that is exactly zero, or a future day, switches the summary to the
		// planned colour.
		if ((fWater == 0 || fProtein == 0 || fFat == 0 || fCarbohydrate == 0)
				|| isAfter) {
			mPfc.setTextColor(getContext().getResources().getColor(
					R.color.text_planned));
		} else {
			mPfc.setTextColor(getContext().getResources().getColor(
					R.color.text));
		}
	}
}
