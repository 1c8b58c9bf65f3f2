/*
 * Builds per-day arrays for the charts: weight, food and norm calories, proteins, fats and carbs,
 * body measures, water and the water norm. loadData reads the user record and the raw database
 * records for a window that ends now. prepareData then walks that window one day at a time, with
 * one iterator per record list, and fills arrays of mDaysForChart+1 entries, so loadData must be
 * called first. The accessors return those arrays as they are, with index 0 the oldest day and the
 * last index today.
 */
package ru.ellenor.caloriecounter.chart;

import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.EnergyRecord;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.PfcRecord;
import ru.ellenor.caloriecounter.model.RecordIterator;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WaterRecord;
import ru.ellenor.caloriecounter.model.WeightInterpolator;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.utils.CalendarUtils;
import ru.ellenor.caloriecounter.utils.Convertor;

public class ChartDataSource {
	
	//	Данные из БД
	private List<WeightRecord> 	mWeights;
	private List<DayInfo>		mFoodData;
	private List<MeasuresRecord>	mMeasures;
	private List<WaterRecord>	mWater;
	private UserRecord			mUserRecord;
	
	//	Отрезок который всего будет использоваться для построения графика
	private int					mDaysForChart;
	private int					mMaxDaysDefault;
	private int					mUseInitialWeight;
	
	//	Результирующие массивы
	private WeightRecord[]		mResWeights;
	private EnergyRecord[]		mFoodEnergies;
	private EnergyRecord[]		mNormEnergies;
	private PfcRecord[]			mResPfc;
	private MeasuresRecord[]	mResMeasures;
	private WaterRecord[]		mResWater;
	private WaterRecord[]		mNormWater;
	
	/**
	 * Caps the window at the number of days since the user record was created and floors it at
	 * zero. For example, maxDays 60 with a user created 10 days ago gives 10, and a creation time
	 * in the future gives 0.
	 */
	private int calculateDaysForChart(int maxDays) {
		Calendar startTime = CalendarUtils.create(mUserRecord.getTimestamp());
		Calendar curTime = Calendar.getInstance();
		int days = CalendarUtils.daysBeetwen(startTime,curTime);
		if (days < maxDays)
			maxDays = days;
		if (maxDays < 0)
			maxDays = 0;
		return maxDays;
	}
	
	public void loadData(int maxDays) {
		
		mUserRecord = UserRecord.getUserRecord();
		
		// A zero or negative request falls back to a 60-day window.
		if (maxDays <= 0)
			maxDays = 60;
		
		mMaxDaysDefault = maxDays;
		mDaysForChart = calculateDaysForChart(maxDays);		
		
		Calendar timeEnd = Calendar.getInstance();
		Calendar timeStart = Calendar.getInstance();
		timeStart.add(Calendar.DAY_OF_MONTH,-mDaysForChart);
		
		mWeights = WeightRecord.getWeights(timeStart, timeEnd);
		mFoodData = DayInfo.getDayInfo(timeStart, timeEnd);
		mMeasures = MeasuresRecord.getMeasures(timeStart, timeEnd);
		mWater = WaterRecord.getWaterRecords(timeStart, timeEnd);
		
		// When there is no weight in the window, or the user was created before the start of the
		// first weight's day, the user's initial weight is put first so the interpolator has a
		// starting value. mWeights must therefore be a list that supports adding at index 0.
		if (mWeights.size() == 0 || mUserRecord.getTimestamp().before(History.getStartTime((mWeights.get(0).getTimestamp())))) {
			WeightRecord r = new WeightRecord();
			r.setTimestamp(mUserRecord.getTimestamp());
			r.setValue(mUserRecord.getWeight());
			mWeights.add(0,r);
		}
	}
	public void prepareData() {
		//	Выделим результирующие массивы
		mResWeights = new WeightRecord[mDaysForChart+1];
		mFoodEnergies = new EnergyRecord[mDaysForChart+1];
		mNormEnergies = new EnergyRecord[mDaysForChart+1];
		mResPfc = new PfcRecord[mDaysForChart+1];
		mResMeasures = new MeasuresRecord[mDaysForChart+1];
		mResWater = new WaterRecord[mDaysForChart+1];
		mNormWater = new WaterRecord[mDaysForChart+1];
		
		//	Для первого дня интервала ищем последний известный вес до этого дня,
		//	для остальных, запись сейчас существует или нет
		Calendar tmp = Calendar.getInstance();
		// This uses the same start offset as loadData. All four iterators begin on this day and
		// are advanced together at the end of each pass, so a given index refers to the same date
		// in every array.
		tmp.add(Calendar.DAY_OF_MONTH,-mDaysForChart);
		
		WeightInterpolator weights = new WeightInterpolator(mWeights,tmp.getTime());
		RecordIterator foodData = new RecordIterator(mFoodData,tmp.getTime());
		RecordIterator measures = new RecordIterator(mMeasures,tmp.getTime());
		RecordIterator dataWater = new RecordIterator(mWater,tmp.getTime());
		
		boolean discardTraining = SettingsRecord.getBoolValue("discard_trainings", false);
		boolean manualCalories = SettingsRecord.getBoolValue("manual_calories",false);
		int caloriesNorm = SettingsRecord.getIntValue("calories_norm", 1800);
		
		for (int day = 0; day <= mDaysForChart; day++) {
			
			//	Прогоним данные для графиков веса
			WeightRecord curWeight = (WeightRecord) weights.value();
			WeightRecord r = new WeightRecord();
			// A missing weight is stored as -1, with the iterator's current day as its timestamp.
			if (curWeight == null) {
				r.setTimestamp(History.getStartTime(weights.curTime()));
				r.setValue(-1);
			} else {
				r.setTimestamp(History.getStartTime(curWeight.getTimestamp()));
				r.setValue((int) Convertor.KgToWeight(curWeight.getValue()));
			}
			mResWeights[day] = r;
			
			// This int is read every day, whatever value() returned, and it drives the training
			// calories and both the calorie and water norms for the day.
			int curWeightValue = weights.weight();
			
			//	Прогоним данные для энергии
			DayInfo curFoodInfo = (DayInfo) foodData.value();
			
			EnergyRecord foodCalorie = new EnergyRecord();
			EnergyRecord normCalorie = new EnergyRecord();
			PfcRecord curPfc = new PfcRecord();
			
			int trainingDone = 0;
			// Days without food data still get records with zero calories and zero nutrients, so
			// every array slot is filled. normCalorie only carries the timestamp that is passed to
			// getNormEnergy.
			if (curFoodInfo == null) {
				foodCalorie.setTimestamp(History.getStartTime(foodData.curTime()));
				foodCalorie.setValue(0);
				normCalorie.setTimestamp(History.getStartTime(foodData.curTime()));
				curPfc.setTimestamp(History.getStartTime(foodData.curTime()));
				curPfc.setProteins(0);
				curPfc.setFats(0);
				curPfc.setCarbs(0);
			} else {
				foodCalorie.setTimestamp(History.getStartTime(curFoodInfo.getTimestamp()));
				foodCalorie.setValue(curFoodInfo.getFoodCaloriesConsumed());
				normCalorie.setTimestamp(History.getStartTime(curFoodInfo.getTimestamp()));
				curPfc.setTimestamp(History.getStartTime(curFoodInfo.getTimestamp()));
				curPfc.setProteins(curFoodInfo.getProteins());
				curPfc.setFats(curFoodInfo.getFats());
				curPfc.setCarbs(curFoodInfo.getCarbs());
				// The product is taken in float so it cannot overflow int. For example, 500
				// training calories with weight 60000 gives 500*60000/1000000 = 30.
				trainingDone = (int) (((float) curFoodInfo.getTrainingCaloriesDone()*curWeightValue)/1000000.0);
			}
			
			History hist = History.getInstance();

			// The stored norm record comes from History, not from normCalorie. It depends on the
			// weight, the discard-training setting, the training amount and the manual norm
			// settings.
			EnergyRecord normEnergy = hist.getNormEnergy(normCalorie.getTimestamp(), curWeightValue, discardTraining, trainingDone, manualCalories, caloriesNorm, mUserRecord);
			
			mFoodEnergies[day] = foodCalorie;
			mNormEnergies[day] = normEnergy;
			mResPfc[day] = curPfc;
			
			//	Обрабатываем измерения
			MeasuresRecord measure = (MeasuresRecord) measures.value();
			MeasuresRecord m = new MeasuresRecord();
			// Without a measure, only the timestamp is set and breast, waist and thigh keep their
			// default values.
			if (measure == null) {
				m.setTimestamp(History.getStartTime(measures.curTime()));
			} else {
				m.setTimestamp(History.getStartTime(measure.getTimestamp()));
				m.setBreast(measure.getBreast());
				m.setWaist(measure.getWaist());
				m.setThigh(measure.getThigh());
			}
			mResMeasures[day] = m;
			
			//	Обрабатываем воду
			WaterRecord waterRecord = (WaterRecord) dataWater.value();
			WaterRecord rec1 = new WaterRecord();
			WaterRecord rec2 = new WaterRecord();
			if (waterRecord == null) {
				rec1.setTimestamp(History.getStartTime(dataWater.curTime()));
				rec1.setValue(0);
				rec2.setTimestamp(History.getStartTime(dataWater.curTime()));
			} else {
				rec1.setTimestamp(History.getStartTime(waterRecord.getTimestamp()));
				rec1.setValue(waterRecord.getValue());
				rec2.setTimestamp(History.getStartTime(waterRecord.getTimestamp()));
			}
			// The water norm is set every day, whether or not any water was logged, and is divided
			// by 1000 from getNormWater's result.
			rec2.setValue((float) (History.getInstance().getNormWater(mUserRecord, curWeightValue)/1000.0));
			mResWater[day] = rec1;
			mNormWater[day] = rec2;
			
			weights.incrementDay();
			foodData.incrementDay();
			measures.incrementDay();
			dataWater.incrementDay();
		}
	}
	
	/**
	 * These accessors return null until prepareData has run.
	 */
	public WeightRecord[]	weights() {
		return mResWeights;
	}
	public EnergyRecord[]	foodEnergy() {
		return mFoodEnergies;
	}
	public EnergyRecord[]	normEnergy() {
		return mNormEnergies;
	}
	public MeasuresRecord[] measures() {
		return mResMeasures;
	}
	public WaterRecord[] water() {
		return mResWater;
	}
	public WaterRecord[] normWater() {
		return mNormWater;
	}
	public PfcRecord[] pfc() {
		return mResPfc;
	}
}
