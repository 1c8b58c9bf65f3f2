/*
 * Turns stored diary data into verdicts and text: bonus eligibility for training and meals,
 * whether training, meals and calorie intake stayed regular over a span of days, the weight
 * strategy relative to the target, summaries of weight and calorie trends, and a calorie
 * recommendation for a meal. Logic is a process-wide singleton that init must create before
 * getInstance returns anything but null. Its checks read records through static lookups on the
 * record classes and through History. Most day-based checks walk back one calendar day at a time
 * from today and return false at the first day that fails. It also answers a few locale, ad and
 * settings flags.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Eating;
import ru.ellenor.caloriecounter.model.EnergyRecord;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.Utils;

/**
 * Singleton holding the app's rule checks; every instance method depends on init having been
 * called first.
 */
public class Logic
{
    public static final int STRATEGY_LOSS = 0;
    public static final int STRATEGY_SAVE = 1;
    public static final int STRATEGY_GAIN = 2;

    private static Logic mInstance;

    /**
     * Replaces any earlier instance on each call.
     */
    public static void init(Context context)
    {
        mInstance = new Logic(context);
    }

    public static Logic getInstance()
    {
        return mInstance;
    }

    private History mHistory;
    private Context mContext;

    private Logic(Context context)
    {
        // Only the application context is kept, so the singleton does not pin whatever context the
        // caller passed in.
        mContext = context.getApplicationContext();

        mHistory = History.getInstance();
    }

    public boolean isMetricUnits(Context context)
    {
        String sCountry = context.getResources().getConfiguration().locale.getCountry();

        // Only locales whose country is US or GB get non-metric units; any other country,
        // including an empty one, counts as metric.
        return !sCountry.equalsIgnoreCase("us") && !sCountry.equalsIgnoreCase("gb");
    }

    public boolean isRobokassaShown(Context context)
    {
        String country = context.getResources().getConfiguration().locale.getCountry();

        return country.equalsIgnoreCase("ru");
    }

    public boolean isShopShown(Context context)
    {
        return false;
    }

    public boolean isSmsShown(Context context)
    {
        return false;
    }

    /**
     * Counts the records that burn at least 50 energy at the given weight and were logged less
     * than 24 hours ago; null or empty input gives 0.
     */
    public int trainingWorthBonus(ArrayList<TrainingRecord> records, int weight)
    {
        int res = 0;

        if(records == null || records.size() == 0)
        {
            return 0;
        }

        for(TrainingRecord tr : records)
        {
            if(tr.getEnergy(weight) >= 50 && (new Date()).getTime() - tr.getTimestamp().getTime() < 24 * 60 * 60 * 1000)
            {
                res++;
            }
        }

        return res;
    }

    /**
     * True only if each of the last numDays days, today included, has at least one training
     * record; numDays of zero or less returns true.
     */
    public boolean isRegularTraining(int numDays)
    {
        Calendar c = Calendar.getInstance();

        for(int i = 0; i < numDays; i++)
        {
            ArrayList<TrainingRecord> records = TrainingRecord.getTrainingRecords(c, true);

            if(records == null || records.size() == 0)
            {
                return false;
            }

            c.add(Calendar.DATE, -1);
        }

        return true;
    }

    /**
     * A dish qualifies when it has real food, at least 100 energy, and its timestamp lies strictly
     * within 24 hours either side of now.
     */
    public boolean dishWorthBonus(DishRecord dr)
    {
        if(dr == null || dr.getRealFoodCount() == 0 || dr.getEnergy(true) < 100)
        {
            return false;
        }

        long timeDiff = (new Date()).getTime() - dr.getTimestamp().getTime();

        if(timeDiff > -1 * 24 * 60 * 60 * 1000 && timeDiff < 24 * 60 * 60 * 1000)
        {
            return true;
        }

        return false;
    }

    /**
     * Each day back from today needs at least three dishes with real food and energy strictly
     * above 100; the first day with fewer returns false.
     */
    public boolean isRegularFood(int numDays)
    {
        Calendar c = Calendar.getInstance();

        for(int i = 0; i < numDays; i++)
        {
            ArrayList<DishRecord> records = DishRecord.getDishs(c, true);

            int realMealNum = 0;

            for(DishRecord dr : records)
            {
                if(dr != null && dr.getRealFoodCount() > 0 && dr.getEnergy(true) > 100)
                {
                    realMealNum++;
                }
            }

            if(realMealNum < 3)
            {
                return false;
            }

            c.add(Calendar.DATE, -1);
        }

        return true;
    }

    public boolean isHealthFood(int numDays)
    {
        Calendar end = Calendar.getInstance();
        Calendar start = Calendar.getInstance();

        // With numDays 7, start is six days before today, so the range covers seven days including
        // today.
        start.add(Calendar.DATE, -(numDays - 1));

        ArrayList<DishRecord> records = DishRecord.getDishs(start, end, true);

        int count[] = { 0, 0, 0 };
        int total = 0;

        // Fewer than six dishes in the range fails before any items are read.
        if(records.size() < 6)
        {
            return false;
        }

        for(int i = 0; i < records.size(); i++)
        {
            ArrayList<DishRecordItem> items = records.get(i).getItemsCopy();

            for(int j = 0; j < items.size(); j++)
            {
                int h = items.get(j).getFood().getHealth();

                // Only health ratings 0, 1 and 2 are counted; items with any other rating are left
                // out of the total.
                if(h >= 0 && h < 3)
                {
                    count[h]++;
                }
            }
        }

        total = count[0] + count[1] + count[2];

        if(total < 6)
        {
            return false;
        }

        // Integer percentages truncate: 10 of 20 items rated 0 gives 50 and passes, 9 of 19 gives
        // 47 and fails; rating 2 may be at most 15 percent, so 3 of 20 passes.
        return count[0] * 100 / total >= 50 && count[2] * 100 / total <= 15;
    }

    public boolean isCalorieOk(int numDays)
    {
        for(int i = 0; i < numDays; i++)
        {
            Calendar c = Calendar.getInstance();

            c.add(Calendar.DATE, -i);

            int weight = History.getInstance().getWeightValue(c);

            int norm = History.getInstance().getCorrectedNormalEnergy(weight);

            ArrayList<DishRecord> drs = DishRecord.getDishs(c, true);

            int sp = 0;
            int tr = 0;

            for(int j = 0; j < drs.size(); j++)
            {
                sp += drs.get(j).getEnergy(true);
            }

            ArrayList<TrainingRecord> trs = TrainingRecord.getTrainingRecords(c, true);

            for(int j = 0; j < trs.size(); j++)
            {
                tr += trs.get(j).getEnergy(weight);
            }

            // Training burn is subtracted, so eating 2600 against a norm of 2000 with 200 trained
            // gives diff 400, ad 20, which still passes.
            int diff = sp - norm - tr;

            int ad = diff * 100 / norm;

            if(ad < -20 || ad > 20)
            {
                return false;
            }
        }

        return true;
    }

    public int getWeightStrategy()
    {
        int currentWeight = History.getInstance().getCurrentWeight();

        return getWeightStrategy(currentWeight);
    }

    public int getWeightStrategy(int weight)
    {
        UserRecord ur = UserRecord.getUserRecord();

        return getWeightStrategy(ur, weight);
    }

    /**
     * A dead band of one unit either side of the target keeps the save strategy: with target
     * 60000, 60001 saves, 60002 loses and 59998 gains.
     */
    public int getWeightStrategy(UserRecord ur, int weight)
    {
        int targetWeight = ur.getTargetWeight();

        if(weight > targetWeight + 1)
        {
            return STRATEGY_LOSS;
        }
        else if(weight < targetWeight - 1)
        {
            return STRATEGY_GAIN;
        }

        return STRATEGY_SAVE;
    }

    public String analyzeWeightDynamics(int numDays, Context context)
    {
        String dayStr = "" + numDays;

        dayStr = numDays + " " + Utils.getCase(dayStr, context.getString(R.string.day1), context.getString(R.string.day2), context.getString(R.string.dayN));

        double[] vals = new double[numDays];
        double[] dd = new double[numDays];

        int numData = 0;

        // Index 0 is today, so entries are stored newest first and dd stays strictly increasing,
        // which the interpolator requires.
        for(int i = 0; i < numDays; i++)
        {
            Calendar c = Calendar.getInstance();

            c.add(Calendar.DATE, -i);

            WeightRecord wr = WeightRecord.getWeight(c);

            if(wr != null)
            {
                vals[numData] = wr.getValue();
                dd[numData] = i;
                numData++;
            }
        }

        // Fewer than three weighed days gives the no-data message.
        if(numData < 3)
        {
            return context.getString(R.string.weight_no_data);
        }

        // Copies the filled part of the arrays so the interpolator sees only real points.
        double[] vals1 = new double[numData];
        double[] dd1 = new double[numData];

        for(int i = 0; i < numData; i++)
        {
            vals1[i] = vals[i];
            dd1[i] = dd[i];
        }

        try
        {
            LinearInterpolator li = new LinearInterpolator();

            PolynomialSplineFunction psf = li.interpolate(dd1, vals1);

            // Evaluating the linear spline at its own knots returns the stored values, so v1 is
            // the newest weight and v2 the oldest.
            double v1 = psf.value(dd1[0]);
            double v2 = psf.value(dd1[numData - 1]);

            // Oldest weight minus the most recent one: positive means weight was lost
            double dw = v2 - v1;

            // Scales the change to a seven-day rate: 14 days with dw 1000 gives weekLoss 500,
            // which picks the loss message with dw divided by 1000 passed to KgToWeight.
            double weekLoss = dw * 7 / numDays;

            // Changes below 300 either way count as stable; both loss bands produce the same loss
            // message and both gain bands the same gain message, with the sign flipped for gain.
            if(weekLoss >= -300 && weekLoss < 300)
            {
                return context.getString(R.string.weight_save_data, dayStr);
            }
            else if(weekLoss >= 300 && weekLoss < 1000)
            {
                return context.getString(R.string.weight_loss_data, dayStr, Convertor.KgToWeight((float) (dw / 1000)), Convertor.weightUnit(context));
            }
            else if(weekLoss >= 1000)
            {
                return context.getString(R.string.weight_loss_data, dayStr, Convertor.KgToWeight((float) (dw / 1000)), Convertor.weightUnit(context));
            }
            else if(weekLoss <= -300 && weekLoss > -1000)
            {
                return context.getString(R.string.weight_gain_data, dayStr, Convertor.KgToWeight(-(float) (dw / 1000)), Convertor.weightUnit(context));
            }
            else if(weekLoss <= -1000)
            {
                return context.getString(R.string.weight_gain_data, dayStr, Convertor.KgToWeight(-(float) (dw / 1000)), Convertor.weightUnit(context));
            }
        }
        catch(Exception ex)
        {
            return context.getString(R.string.weight_no_data);
        }

        return context.getString(R.string.weight_no_data);
    }

    public String analyzeCalorieDynamics(int numDays, Context context)
    {
        int nLP = 0;
        int nSLP = 0;
        int nHP = 0;

        for(int i = 0; i < numDays; i++)
        {
            Calendar c = Calendar.getInstance();

            c.add(Calendar.DATE, -i);

            int w = History.getInstance().getWeightValue(c);
            int norm = History.getInstance().getCorrectedNormalEnergy(w);
            EnergyRecord foodRecord = History.getInstance().getFoodEnergy(c);
            // A day without a food record counts as zero eaten, so it lands at minus 100 percent
            // and adds to nLP.
            int foodEnergy = foodRecord == null ? 0 : foodRecord.getValue();
            EnergyRecord trainingEnergy = History.getInstance().getTrainingEnergy(c, w);

            int diff = (foodEnergy - norm - trainingEnergy.getValue()) * 100 / norm;

            // Days are bucketed by truncated percentage: below minus 50, from minus 50 down to
            // minus 21, and 20 or more; days in between count toward nothing.
            if(diff < -50)
            {
                nLP++;
            }
            else if(diff < -20)
            {
                nSLP++;
            }
            else if(diff >= 20)
            {
                nHP++;
            }
        }

        // Order matters: four very low days mean missing data before anything else; mixing low and
        // high days reads as irregular before the low or high verdicts are tried.
        int res = nLP >= 4 ? R.string.logic_calories_notenoughdata :
                nSLP >= 1 && nHP >= 1 ? R.string.logic_calories_irregular :
                nSLP >= 3 ? R.string.logic_calories_low :
                nHP >= 2 ? R.string.logic_calories_high :
                R.string.logic_calories_good;

        return context.getResources().getString(res);
    }

    public boolean needShowBannerAds()
    {
        return true;
    }

    public boolean needShowInterstitialAds(Context context)
    {
        // Interstitials start once fewer than seven days remain by Protect's count.
        return  Protect.getInstance().getRemainingDays(context) < 7;
    }

    public boolean proFeaturesFree()
    {
        // Either the freeByUpgrade setting, read through freeByCountry, or the pro_features_free
        // setting unlocks pro features.
        return freeByCountry() || SettingsRecord.getBoolValue("pro_features_free", false);
    }

    public float[] getNormPfc()
    {
        // Three shares that sum to 100.
        float[] res = new float[3];

        res[0] = 30;
        res[1] = 20;
        res[2] = 50;

        return res;
    }

    public float getWTRNorm()
    {
        int gender = UserRecord.getUserRecord().getGender();

        // Any gender value other than FEMALE gets 0.9.
        return gender == Gender.FEMALE ? 0.7f : 0.9f;
    }

    public boolean isMeasuresNorm(MeasuresRecord mr)
    {
        // TODO: evaluate norm

        return false;
    }

    public boolean isWeightNorm(int weight)
    {
        // TODO: evaluate norm

        return false;
    }

    public String getRandomOpinion(Context context)
    {
        String arr[] = context.getResources().getStringArray(R.array.opinions);

        Random rand = new Random();

        // Picks uniformly; an empty array makes nextInt throw IllegalArgumentException.
        return arr[rand.nextInt(arr.length)];
    }

    /**
     * True only on the first run and only when the training, dish and weight tables are all empty.
     */
    public boolean NeedExitQuery()
    {
        int runs = SettingsRecord.getIntValue("runs", 0);

        if(runs != 1)
        {
            return false;
        }

        String tables[] = { TrainingRecord.getTableName(), DishRecord.getTableName(), WeightRecord.getTableName() };

        int max = 0;

        for(int i = 0; i < 3; i++)
        {
            String query = "SELECT COUNT(*) from " + tables[i];

            Cursor c = History.getInstance().getDatabase().rawQuery(query, null);

            c.moveToFirst();

            max += c.getInt(0);

            c.close();

            // Stops counting at the first table with rows, since any row already makes the answer
            // false.
            if(max > 0)
            {
                break;
            }
        }

        return max == 0;
    }

    public boolean NeedExitRate()
    {
        int runs = SettingsRecord.getIntValue("runs", 0);

        // Asks for a rating only on the third and sixth runs.
        if(runs == 3 || runs == 6)
        {
            return true;
        }

        return false;
    }
    
    public boolean freeByCountry()
    {
        return SettingsRecord.getBoolValue("freeByUpgrade", false);
    }
    
    public String getRecommendedCalories(Context context, DishRecord dr)
    {
        if(dr.getEating() < 0 || dr.getEating() > 4) // Eating type not in range!
        {
            return "";
        }

        // No recommendation while a program is active.
        if(Configuration.getInstance().getCurProgram() != null)
        {
            return "";
        }

        Calendar date = Calendar.getInstance();

        date.setTime(dr.getTimestamp());

        DishRecord mealRecords[] = new DishRecord[Eating.getCount()];

        for(int i = 0; i < Eating.getCount(); i++)
        {
            mealRecords[i] = DishRecord.getDish(i, date);
        }

        // A recommendation is only given for the latest filled meal; any later slot up to 4 with
        // energy suppresses it.
        for(int i = dr.getEating() + 1; i <= 4; i++)
        {
            if(mealRecords[i] != null && mealRecords[i].getEnergy(true) > 0)
            {
                return "";
            }
        }

        double k1[] = { 0.3, 0.1, 0.4, 0.07, 0.13 }; // Part of day item on every eating
        double k2[] = { 0.3, 0.15, 0.65, 0.4, 1.0 }; // Part of rest energy

        // calRest starts at the day's norm and is reduced by earlier meals and by slot 5, which is
        // counted whatever the current meal is.
        double calBurn = History.getInstance().getNormEnergy(date).getValue();
        double calRest  = calBurn;

        for(int i = 0; i < dr.getEating(); i++)
        {
            if(mealRecords[i] == null)
            {
                continue;
            }

            calRest -= mealRecords[i].getEnergy(true);
        }

        if(mealRecords[5] != null)
        {
            calRest -= mealRecords[5].getEnergy(true);
        }

        // calResult is the meal's fixed share of the day; calResult2 is its share of what remains.
        double calResult = calBurn * k1[dr.getEating()];
        double calResult2 = calRest * k2[dr.getEating()];

        // Keeps the rest-based value but clamps it between 40 percent of the day share and the day
        // share: norm 2000, meal 2, earlier meals 600 and 200 give 800 and 780, so 780 is shown.
        if(calResult2 < 0.4 * calResult)
        {
            calResult = 0.4 * calResult;
        }
        else if(calResult2 > calResult)
        {
            // keep the day-share value
        }
        else
        {
            calResult = calResult2;
        }

        return context.getString(R.string.diary_text_energy_recommended, (int)calResult);
    }
}
