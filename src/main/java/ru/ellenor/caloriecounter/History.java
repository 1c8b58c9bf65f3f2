/*
 * Keeps one process-wide database connection and the application context, and turns stored records
 * into per-day figures for charts and daily norms. `init` must run before `getInstance` returns
 * anything other than null. Most chart methods start a Calendar some days in the past, move it
 * forward one day at a time up to today, and query the model classes for each day. The calorie
 * norm is the first non-zero program norm for the day, or else a sex-specific formula adjusted by
 * lifestyle and weight strategy, plus training calories. The nested helper copies a
 * language-specific prebuilt database from assets when no database file exists, then applies
 * schema upgrades step by step.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.EnergyRecord;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.FoodCategory;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.Lifeway;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.MoodRecord;
import ru.ellenor.caloriecounter.model.PfcRecord;
import ru.ellenor.caloriecounter.model.Recipient;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.TargetRecord;
import ru.ellenor.caloriecounter.model.Tip;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WaterRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.notification.ServerNotification;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.programs.model.ProgramHeader;
import ru.ellenor.caloriecounter.recipe.model.Recipe;
import ru.ellenor.caloriecounter.recipe.model.RecipeBook;
import ru.ellenor.caloriecounter.recipe.model.RecipeSource;
import ru.ellenor.caloriecounter.shop.model.Category;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.shop.model.UserInfo;
import ru.ellenor.caloriecounter.sync.SyncRecord;
import ru.ellenor.caloriecounter.utils.CalendarUtils;
import ru.ellenor.caloriecounter.utils.Convertor;
import ru.ellenor.caloriecounter.utils.LanguageUtils;

public class History {
    public static final int MAX_MOD_DAYS = 14;
    /**
     * Upper bound on the number of days a chart spans. `getWeightForChart` also uses it when asked
     * for 0 days.
     */
    public static final int MAX_CHART_DAYS = 60;

    /**
     * Value of `Message.what` for every progress message. `arg1` carries a percent and `arg2` an
     * optional string resource id (0 when absent).
     */
    public static final int UPDATE_PROGRESS = 10;

    /**
     * Static so the static progress methods can reach it. It is set only by the `init` call that
     * creates the instance.
     */
    private static Handler mProgressHandler;

    //
    //  Класс для работы с БД
    //
    private DbOpenHelper mHelper;
    /**
     * Opened writable once in the constructor and kept open for as long as the singleton lives.
     */
    private SQLiteDatabase mDatabase;
    private Context mContext;

    public static final String KEY_ID = "_id";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String DATABASE_NAME = "database";
    public static final int DATABASE_VERSION = 32;
    /**
     * Assigned in the `DbOpenHelper` constructor so that `onUpgrade`, which receives only a
     * database, can still look up the language. It holds the context passed to that constructor,
     * not the application context.
     */
    public static Context context;

    //
    //  Единственный экземпляр класса
    //
    private static History mInstance;

    /**
     * Only the first call creates the instance and stores the handler. Later calls ignore both
     * arguments, so a handler passed afterwards never receives progress messages.
     */
    public static void init(Context context, Handler progressHandler) {
        if (mInstance == null) {
            mInstance = new History(context);
            mProgressHandler = progressHandler;
        }
    }

    /**
     * Returns null until `init` has run.
     */
    public static History getInstance() {
        return mInstance;
    }

    private History(Context context) {
        // Keeps the application context rather than the caller's, so the long-lived singleton does
        // not hold on to a shorter-lived context.
        mContext = context.getApplicationContext();
        mHelper = new DbOpenHelper(context, DATABASE_NAME, null,
                DATABASE_VERSION);
        // Opening here runs the helper's create or upgrade callbacks synchronously, so `init` can
        // take as long as the whole upgrade chain.
        mDatabase = mHelper.getWritableDatabase();
    }

    //
    //  Получает контекст, в котором запущено приложение
    //
    public Context getContext() {
        return mContext;
    }

    //
    //  Получает открытый объект взаимодействия с БД
    //
    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    //
    //  Статические методы для информирования о ходе загрузки
    //

    // Информирование о проценте загрузки
    public static void updateLoadPercent(int percent) {
        if (mProgressHandler != null) {
            // A fresh Message is built for each send, because a Message passed to `sendMessage`
            // belongs to the queue afterwards.
            Message msg = new Message();
            msg.what = UPDATE_PROGRESS;
            msg.arg1 = percent;
            mProgressHandler.sendMessage(msg);
        }
    }

    // Информирование о тексте процесса загрузки и текущего процента
    public static void updateLoadText(int percent, int progressText) {
        if (mProgressHandler != null) {
            Message msg = new Message();
            msg.what = UPDATE_PROGRESS;
            msg.arg1 = percent;
            // `arg2` is a string resource id describing the current step; `updateLoadPercent`
            // leaves it at 0.
            msg.arg2 = progressText;
            mProgressHandler.sendMessage(msg);
        }
    }

    //
    //  Служебные методы
    //

    //
    //  Получает время начала суток
    //
    public static Date getStartTime(Date time) {
        // Uses `Calendar.getInstance`, so the day boundaries follow the device's default time
        // zone.
        Calendar c = Calendar.getInstance();
        c.setTime(time);

        return getStartTime(c);
    }

    //
    //  Получает время конца суток
    //
    public static Date getEndTime(Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);

        return getEndTime(c);
    }

    //
    //  Получает время начала суток
    //
    public static Date getStartTime(Calendar c) {
        // Works on a clone so the caller's calendar is not modified.
        Calendar result = (Calendar) c.clone();

        // The minima of these four fields are all zero, so the result is 00:00:00.000 on the same
        // date.
        result.set(Calendar.HOUR_OF_DAY, c.getMinimum(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, c.getMinimum(Calendar.MINUTE));
        result.set(Calendar.SECOND, c.getMinimum(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, c.getMinimum(Calendar.MILLISECOND));

        result.getTime();

        return result.getTime();
    }

    //
    //  Получает время конца суток
    //
    public static Date getEndTime(Calendar c) {
        Calendar result = (Calendar) c.clone();

        // The maxima are 23, 59, 59 and 999, so the result is the last millisecond of the day.
        // That makes it an inclusive end bound.
        result.set(Calendar.HOUR_OF_DAY, c.getMaximum(Calendar.HOUR_OF_DAY));
        result.set(Calendar.MINUTE, c.getMaximum(Calendar.MINUTE));
        result.set(Calendar.SECOND, c.getMaximum(Calendar.SECOND));
        result.set(Calendar.MILLISECOND, c.getMaximum(Calendar.MILLISECOND));

        result.getTime();

        return result.getTime();
    }

    //
    //  Функции для работы с графиком
    //

    //
    //  Получает использованные калории за день
    //
    public EnergyRecord getFoodEnergy(Calendar c) {
        // Returns null rather than a zero record when the day has no dishes. This lets
        // `getFoodEnergyForChart` mark the day as empty instead of plotting 0.
        ArrayList<DishRecord> dishs = DishRecord.getDishs(c, true);
        if (dishs.size() == 0)
            return null;

        int energy = 0;
        for (DishRecord dish : dishs)
            energy += dish.getEnergy(true);

        EnergyRecord rec = new EnergyRecord();
        rec.setTimestamp(c.getTime());
        rec.setValue(energy);

        return rec;
    }

    //
    //  Получает израсходованные калории за день
    //
    public EnergyRecord getTrainingEnergy(Calendar c, int weightValue) {
        // Unlike `getFoodEnergy`, this always returns a record; a day with no trainings yields
        // value 0. Each record's energy depends on the weight passed in.
        ArrayList<TrainingRecord> trainings = TrainingRecord.getTrainingRecords(c, true);

        int result = 0;
        for (TrainingRecord record : trainings)
            result += record.getEnergy(weightValue);

        EnergyRecord resultRecord = new EnergyRecord();
        resultRecord.setTimestamp(c.getTime());
        resultRecord.setValue(result);

        return resultRecord;
    }

    //
    //  Получает норму калорий
    //
    public EnergyRecord getNormEnergy(Calendar c) {
        // Order of precedence: a non-zero program norm wins unless `manual_calories` is set.
        // Otherwise the result is the manual or formula norm plus that day's training calories,
        // unless `discard_trainings` is set.
        EnergyRecord result = new EnergyRecord();
        result.setTimestamp(c.getTime());

        int weightValue = getWeightValue(c);

        // Если используется программа прокачки
        if (!SettingsRecord.getBoolValue(
                "manual_calories", false)) {
            Program program = Configuration.getInstance().getCurProgram();
            if (program != null) {
                int index = Configuration.getInstance().getProgramDay(c);
                // The program day index can fall before the program starts or after its last day.
                // Only indexes inside the program's day list are used.
                if (index >= 0 && index < program.getDays().size()) {
                    result.setValue(program
                            .getCalorieNorm(index, weightValue));

                    // A program norm of 0 counts as "no norm for this day", and the formula path
                    // below takes over.
                    if (result.getValue() != 0)
                        return result;
                }
            }
        }

        int trainingCalories = 0;
        if (SettingsRecord.getBoolValue(
                "discard_trainings", false) == false) {
            // `result` is replaced by the training record, which carries the same timestamp. Its
            // value is overwritten just below, so only the training sum survives in
            // `trainingCalories`.
            result = getTrainingEnergy(c, weightValue);
            trainingCalories = result.getValue();
        }

        if (SettingsRecord.getBoolValue(
                "manual_calories", false)) {
            // For example, with no stored setting the manual norm is 1800; with 300 training
            // calories the result is 2100.
            result.setValue(SettingsRecord.getIntValue(
                    "calories_norm", 1800)
                    + trainingCalories);
        } else {
            result.setValue(getCorrectedNormalEnergy(weightValue)
                    + trainingCalories);
        }

        return result;
    }

    //
    //  Получает норму калорий по заданным параметрам
    //
    public EnergyRecord getNormEnergy(Date time, int weightValue, boolean discardTrainings,
                                      int calories, boolean manualCalories,
                                      int caloriesNorm, UserRecord user) {
        // Same arithmetic as the Calendar overload, but every input is passed in and the program
        // path is never consulted. `calories` is the day's training energy, and it is dropped when
        // `discardTrainings` is true.
        EnergyRecord result = new EnergyRecord();
        result.setTimestamp(time);

        int trainingCalories = calories;
        if (discardTrainings)
            trainingCalories = 0;

        if (manualCalories) {
            result.setValue(caloriesNorm + trainingCalories);
        } else {
            result.setValue(getCorrectedNormalEnergy(user, weightValue)
                    + trainingCalories);
        }

        return result;
    }

    //
    //  Получает вес из календаря
    //
    public int getWeightValue(Calendar c) {
        // Falls back to the latest weight on record when nothing was entered for this particular
        // day.
        WeightRecord weightRec = WeightRecord.getWeight(c);
        if (weightRec == null)
            return getCurrentWeight();
        else
            return weightRec.getValue();
    }

    //
    //  Возвращает последний зарегистрированный вес
    //
    public int getCurrentWeight() {
        WeightRecord lastRec = WeightRecord.getLastWeight();
        if (lastRec != null)
            return lastRec.getValue();

        UserRecord userRecord = UserRecord.getUserRecord();
        if (userRecord != null)
            return userRecord.getWeight();

        // Fixed fallback used when neither a weight record nor a user record exists.
        return 80;
    }

    //
    //  Возвращает последние введенные замеры тела
    //
    public MeasuresRecord getCurrentMeasures() {
        // When no measurements have been saved, returns gender-based defaults. These defaults are
        // built in memory and are not written to the database.
        MeasuresRecord result = MeasuresRecord.getLastMeasures();
        if (result != null)
            return result;

        UserRecord user = UserRecord.getUserRecord();

        result = new MeasuresRecord();
        if (user.getGender() == Gender.FEMALE) {
            result.setBreast(100);
            result.setWaist(70);
            result.setThigh(100);
        } else {
            result.setBreast(100);
            result.setWaist(90);
            result.setThigh(100);
        }

        return result;
    }

    //
    //  Возвращает число дней для отображения на графиках
    //
    public int getDaysForChart() {
        return getDaysForChart(MAX_CHART_DAYS);
    }

    public int getDaysForChart(int maxDays) {
        UserRecord user = UserRecord.getUserRecord();

        // Number of days from the user record's timestamp to now. `updateUserTimestamp` can move
        // that timestamp earlier and so lengthen the charts.
        int result = CalendarUtils.daysBeetwen(
                CalendarUtils.create(user.getTimestamp()),
                Calendar.getInstance());

        // The result is clamped to the range 0..maxDays. For example, a user registered 10 days
        // ago with maxDays 60 gets 10; one registered 90 days ago gets 60. A future timestamp
        // gives 0.
        if (result < maxDays)
            maxDays = result;

        if (maxDays < 0)
            maxDays = 0;

        return maxDays;
    }

    //
    //  Возвращает историю веса за указанное количество дней для отображения
    //  на графиках. Если daysCount = 0, берет MAX_CHART_DAYS дней
    //
    public WeightRecord[] getWeightForChart(int daysCount) {
        UserRecord user = UserRecord.getUserRecord();

        if (daysCount == 0)
            daysCount = MAX_CHART_DAYS;

        // When the account is younger than the requested span, `days` comes out smaller than
        // `daysCount`, and one extra leading slot is reserved below.
        int days = getDaysForChart(daysCount);

        // Добавляет точку для начальной отметки, если период короче запрошенного
        int minusDay = 0;
        if (days < daysCount)
            minusDay = 1;

        int startVal = 0;
        // Example: daysCount 60 and an account 10 days old give days 10 and minusDay 1, so the
        // array has 12 slots. The calendar starts 11 days back; slot 0 holds the starting point,
        // and slots 1..11 cover 10 days ago through today.
        WeightRecord result[] = new WeightRecord[days + 1 + minusDay];
        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days + minusDay);

        for (int i = -minusDay; i <= days; i++) {
            WeightRecord weight = null;

            // Only reachable when minusDay is 1. The point uses the user record's own timestamp
            // and weight, not the calendar day.
            if (i == -1) {
                // Добавляет первую точку, где пользователь и начал пользоваться
                // приложением
                weight = new WeightRecord();
                weight.setTimestamp(user.getTimestamp());
                // Values are converted with `Convertor.KgToWeight` before charting. For database
                // records the converted value is written onto the fetched object.
                weight.setValue((int) Convertor.KgToWeight(user.getWeight()));
            } else {
                weight = WeightRecord.getWeight(c);
                if (weight != null)
                    weight.setValue((int) Convertor.KgToWeight(weight
                            .getValue()));
            }

            if (weight != null) {
                // Counts real data points, including the starting point built from the user
                // record.
                ++startVal;
            } else {
                // Добавляет пустую отметку за день, когда веса не было введено
                weight = new WeightRecord();
                weight.setTimestamp(c.getTime());
                // -1 marks a day without data so the chart can skip it.
                weight.setValue(-1);
            }

            result[i + minusDay] = weight;
            CalendarUtils.incDay(c);
        }

        // Если меньше двух введено значений, не отображаем график
        if (startVal < 2)
            return new WeightRecord[0];

        return result;
    }

    //
    //  Возвращает историю использования калорий за указанное количество дней
    //  для отображения на графиках
    //
    public EnergyRecord[] getFoodEnergyForChart() {
        int days = getDaysForChart();

        // Holds `days + 1` entries because both the start day and today are included; `days == 0`
        // yields a single entry for today.
        EnergyRecord result[] = new EnergyRecord[days + 1];
        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days);

        for (int i = 0; i <= days; i++) {
            EnergyRecord energy = getFoodEnergy(c);
            if (energy == null) {
                energy = new EnergyRecord();
                energy.setTimestamp(c.getTime());
                energy.setValue(-1);
            }

            result[i] = energy;
            CalendarUtils.incDay(c);
        }

        return result;
    }

    //
    //  Возвращает историю изменения нормы калорий
    //
    public EnergyRecord[] getNormEnergyForChart() {
        int days = getDaysForChart();

        EnergyRecord result[] = new EnergyRecord[days + 1];
        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days);

        for (int i = 0; i <= days; i++) {
            // Each day calls the full `getNormEnergy`, which reads settings, the program, the
            // weight and the trainings. The work therefore grows with the chart length.
            EnergyRecord energy = getNormEnergy(c);
            result[i] = energy;
            CalendarUtils.incDay(c);
        }

        return result;
    }

    //
    //  Возвращает историю использования воды
    //
    public WaterRecord[] getWaterForChart() {
        int days = getDaysForChart();

        WaterRecord result[] = new WaterRecord[days + 1];
        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days);

        for (int i = 0; i <= days; i++) {
            float val = 0;

            // Суммируем все, что было выпито
            ArrayList<DishRecord> dishs = DishRecord.getDishs(c, true);
            for (DishRecord dish : dishs)
                val += dish.getWater(true);

            WaterRecord water = new WaterRecord();
            water.setTimestamp(c.getTime());
            // The day's water sum is scaled by 0.001, the same factor `getNormWaterForChart`
            // applies, so both water series share one scale. Days without dishes get 0, not -1.
            water.setValue(val * 0.001f);
            result[i] = water;

            CalendarUtils.incDay(c);

        }

        return result;
    }

    //
    //  Возвращает норму потребления воды
    //
    public float getNormWater(Calendar c) {
        int weight = getWeightValue(c);

        // The per-unit-of-weight factor is 0.032 under the loss strategy and 0.024 otherwise. For
        // example, a weight of 1000 gives a norm of 32 or 24.
        float kgNorma = 0.032f;

        if (Logic.getInstance().getWeightStrategy(weight) != Logic.STRATEGY_LOSS)
            kgNorma = 0.024f;

        return weight * kgNorma;
    }

    public float getNormWater(UserRecord user, int weight) {

        float kgNorma = 0.032f;

        // Same rule as the Calendar overload, but the user record and weight are supplied by the
        // caller instead of being read for a date.
        if (Logic.getInstance().getWeightStrategy(user, weight) != Logic.STRATEGY_LOSS)
            kgNorma = 0.024f;

        return weight * kgNorma;
    }

    //
    //  Возвращает историю изменения нормы потребления воды
    //
    public WaterRecord[] getNormWaterForChart() {
        int days = getDaysForChart();

        WaterRecord result[] = new WaterRecord[days + 1];
        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days);

        for (int i = 0; i <= days; i++) {
            float norma = getNormWater(c);

            WaterRecord water = new WaterRecord();
            water.setTimestamp(c.getTime());
            water.setValue(norma * 0.001f);
            result[i] = water;

            CalendarUtils.incDay(c);

        }

        return result;
    }

    //
    //  Возвращает историю изменения белков, жиров и углеводов
    //
    public PfcRecord[] getPfcForChart(int days) {
        int maxDays = getDaysForChart();
        // A negative `days`, or one not below the available span, means "use the whole span". With
        // 30 available days, a request for 7 gives 8 entries and a request for 45 gives 31.
        if (days < 0 || maxDays <= days)
            days = maxDays;

        PfcRecord result[] = new PfcRecord[days + 1];

        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days);

        for (int i = 0; i <= days; i++) {

            ArrayList<DishRecord> dishs = DishRecord.getDishs(c, true);

            float protein = 0;
            float fat = 0;
            float carbohydrate = 0;

            for (DishRecord dish : dishs) {
                protein += dish.getProtein(true);
                fat += dish.getFat(true);
                carbohydrate += dish.getCarbohydrate(true);
            }

            // All three values are -1 when the day has no dishes. This separates an empty day from
            // a day whose dishes really sum to zero.
            if (dishs.size() == 0) {
                protein = -1;
                fat = -1;
                carbohydrate = -1;
            }

            PfcRecord pfc = new PfcRecord();
            pfc.setTimestamp(c.getTime());
            pfc.setProteins(protein);
            pfc.setFats(fat);
            pfc.setCarbs(carbohydrate);

            result[i] = pfc;
            CalendarUtils.incDay(c);
        }

        return result;
    }

    //
    //  Возвращает историю изменения замеров тела
    //
    public MeasuresRecord[] getMeasuresForChart() {
        int days = getDaysForChart();

        MeasuresRecord result[] = new MeasuresRecord[days + 1];
        Calendar c = Calendar.getInstance();
        CalendarUtils.subDays(c, days);

        for (int i = 0; i <= days; i++) {
            MeasuresRecord val = MeasuresRecord.getMeasures(c);
            // Days without measurements get an empty record that carries only the timestamp.
            if (val == null) {
                val = new MeasuresRecord();
                val.setTimestamp(c.getTime());
            }

            result[i] = val;
            CalendarUtils.incDay(c);
        }

        return result;
    }

    //
    //  Записывает картинку в контейнер
    //
    public boolean setPicture(Bitmap picture, String fileName) {
        // A null bitmap means "delete the stored picture". The method returns true whether or not
        // a file was actually removed.
        if (picture == null) {
            removePicture(fileName);
            return true;
        }

        try {
            // Besides the private copy, the bitmap is also offered to the shared MediaStore. Any
            // exception from that step is swallowed so the private save below still runs.
            MediaStore.Images.Media.insertImage(getContext()
                    .getContentResolver(), picture, fileName, fileName);
        } catch (Exception e) {

        }

        try {

            FileOutputStream fos = null;

            // `MODE_PRIVATE` replaces any existing file with the same name in the app's private
            // storage.
            fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);

            // Always stored as JPEG at quality 90, whatever the file name suggests.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();

            return true;

        } catch (IOException e) {
            return false;
        }

    }

    //
    //  Доставтет картинку из контейнера
    //
    public Bitmap getPicture(String fileName) {
        // try-with-resources closes the stream. `decodeStream` returns null for data it cannot
        // decode, and an image too large to decode also yields null because OutOfMemoryError is
        // caught.
        try (FileInputStream fis = mContext.openFileInput(fileName)) {
            return BitmapFactory.decodeStream(fis);
        } catch (IOException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    //
    //  Удаляет картинку из контейнера
    //
    public boolean removePicture(String fileName) {
        // Returns false when the file did not exist or could not be deleted.
        return mContext.deleteFile(fileName);
    }

    //
    //  Получить норму калорий для текущего пользователя
    //
    public int getNormalEnergy(int weight) {
        return getNormalEnergy(UserRecord.getUserRecord(), weight);
    }

    /**
     * Sex-specific linear formula in weight/1000, height and age, truncated after scaling by
     * `Lifeway.getK`. Example: a male with weight 80000, height 180 and age 30 gives 66.47 + 1100
     * + 900 − 202.2 = 1864.27 before scaling. Any other gender value leaves the result at 0.
     */
    public int getNormalEnergy(UserRecord userRecord, int weight) {
        float result = 0;

        if (userRecord.getGender() == Gender.MALE) {
            result = 66.47f + ((weight / 1000.0f) * 13.75f)
                    + userRecord.getHeight() * 5.0f
                    - 6.74f * userRecord.getAge();
        } else if (userRecord.getGender() == Gender.FEMALE) {
            result = 655.1f + ((weight / 1000.0f) * 9.6f)
                    + userRecord.getHeight() * 1.85f
                    - 4.68f * userRecord.getAge();
        }

        return (int) (result * Lifeway.getK(userRecord.getLifeway()));
    }

    //
    //  Получить нужную при текущем в весе норму калорий
    //
    public int getCorrectedNormalEnergy(UserRecord userRecord, int weight) {
        // Under the loss strategy the norm drops by 20%, under gain it rises by 20%, and otherwise
        // it is unchanged. For example, 2000 becomes 1600 or 2400.
        double result = getNormalEnergy(userRecord, weight);

        // Корректируем норму в зависимости от стратегии изменения веса
        switch (Logic.getInstance().getWeightStrategy(userRecord, weight)) {
            case Logic.STRATEGY_LOSS:
                result *= 0.8;
                break;

            case Logic.STRATEGY_GAIN:
                result *= 1.2;
                break;
        }

        return (int) result;
    }

    //
    //  Получить нужную при текущем в весе норму калорий
    //
    public int getCorrectedNormalEnergy(int weight) {
        return getCorrectedNormalEnergy(UserRecord.getUserRecord(), weight);
    }

    //
    //  Работа с транзакциями
    //
    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    /**
     * Always marks the transaction successful before ending it, so each begin/end pair commits
     * whatever ran in between. These two methods give no way to roll back.
     */
    public void endTransaction() {
        mDatabase.setTransactionSuccessful();
        mDatabase.endTransaction();
    }

    //
    //  Удаляет все данные пользователя
    //
    public void resetAll() {
        // Clears only the six classes of day-by-day user entries. The user record, settings, the
        // food and training catalogs and the shop tables are not touched.
        DayInfo.clear();
        DishRecord.clear();
        MeasuresRecord.clear();
        MoodRecord.clear();
        TrainingRecord.clear();
        WeightRecord.clear();
    }

    /**
     * Moves the user timestamp to the smallest of its current value and
     * `SyncRecord.getLatestTimestamp` for five tables. The timestamp can therefore only move
     * earlier, which lengthens the span `getDaysForChart` allows.
     */
    public void updateUserTimestamp() {
        UserRecord userRecord = UserRecord.getUserRecord();
        if (userRecord == null)
            return;

        long timestamp = userRecord.getTimestamp().getTime();

        long top = SyncRecord.getLatestTimestamp(Bonus.getTableName());
        if (top < timestamp)
            timestamp = top;

        top = SyncRecord.getLatestTimestamp(DishRecord.getTableName());
        if (top < timestamp)
            timestamp = top;

        top = SyncRecord.getLatestTimestamp(MeasuresRecord.getTableName());
        if (top < timestamp)
            timestamp = top;

        top = SyncRecord.getLatestTimestamp(TrainingRecord.getTableName());
        if (top < timestamp)
            timestamp = top;

        top = SyncRecord.getLatestTimestamp(WeightRecord.getTableName());
        if (top < timestamp)
            timestamp = top;

        userRecord.setTimestamp(new Date(timestamp));
        userRecord.save();
    }

    //
    //  Обновляет всю информацию по дням
    //
    public void updateAllDayInfo(Handler progressHandler) {
        int days = 0;

        try {
            // Any exception, such as a missing user record, leaves `days` at 0, and the method
            // then returns without doing anything.
            days = getDaysForChart();
        } catch (Exception e) {
        }

        // Also protects the percent division inside the loop from dividing by zero.
        if (days == 0)
            return;

        Message msg = new Message();
        msg.what = UPDATE_PROGRESS;
        msg.arg1 = 0;
        msg.arg2 = R.string.optimizing_database;
        // Progress goes through the handler stored by `init`; if `init` was given none, the
        // rebuild runs silently.
        if (mProgressHandler != null)
            mProgressHandler.sendMessage(msg);

        Calendar startDay = Calendar.getInstance();
        // Starts `days` days back, and the loop below runs through today inclusive, giving `days +
        // 1` iterations.
        startDay.add(Calendar.DATE, -days);

        // Prepares DayInfo rows for the whole range before the per-day recalculation below.
        DayInfo.initInRange(startDay, Calendar.getInstance());

        int lastPercent = 0;

        for (int i = 0; i <= days; i++) {


            // Recomputes each day's food and training data in turn for the current loop date.
            DayInfo.updateAfterChangingFood(startDay, false);
            DayInfo.updateAfterChangingTraining(startDay, false);

            // Отображаем сообщение об обновлении
            int percent = (i * 100) / days;
            if (percent > lastPercent) {
                lastPercent = percent;

                msg = new Message();
                msg.what = UPDATE_PROGRESS;
                msg.arg1 = percent;
                msg.arg2 = R.string.optimizing_database;
                if (mProgressHandler != null)
                    mProgressHandler.sendMessage(msg);
            }

            // Moves the loop date forward one day; it is the only place `startDay` changes inside
            // the loop.
            startDay.add(Calendar.DATE, 1);
        }

    }

    //
    // Класс для управления версиями БД
    //
    private static class DbOpenHelper extends SQLiteOpenHelper {

        //
        // Конструктор класса
        //
        public DbOpenHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
            // The superclass constructor only records its parameters; the database is opened
            // later, either below or by the first get…Database call.
            super(context, name, factory, version);

            // Сохраняем контекст, чтобы запускать обновления БД
            History.context = context;

            // Проверяем, создавалась ли БД
            final String DB_PATH = String.format(
                    "//data//data//%s//databases//%s", context.getPackageName(),
                    History.DATABASE_NAME);

            // For a missing file, `getReadableDatabase` first creates it through `onCreate` and
            // closes it, and then the asset copy overwrites it. The copied file's own schema
            // version decides whether `onUpgrade` runs the next time the database is opened.
            if (!isDbExist(DB_PATH)) {
                getReadableDatabase().close();
                createDbFromAssets(context, DB_PATH);
            }

        }

        //
        // Проверяем, существует ли БД
        //
        private boolean isDbExist(String dbPath) {
            File dbFile = new File(dbPath);
            return dbFile.exists();
        }

        //
        // Создает БД на основе файла из папки assets
        //
        private void createDbFromAssets(Context context, String dbPath) {
            try {
                String language = LanguageUtils.getLanguage(context);
                // With no language, nothing is copied and the empty schema from `onCreate` stays
                // in place.
                if (language == null)
                    return;

                // The asset name is built from the language, so each supported language needs its
                // own prebuilt file in assets.
                final String INPUT_FILE_NAME = String.format("db_%s.db3", language);

                InputStream myInput = context.getAssets().open(INPUT_FILE_NAME);

                OutputStream myOutput = new FileOutputStream(dbPath);

                byte[] buffer = new byte[0x400];
                int length;

                // Copies in 1 KB chunks until `read` returns -1 at the end of the asset.
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }

                myOutput.flush();
                myOutput.close();
                myInput.close();

            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }

        //
        // Запускается при создании базы данных
        //
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the complete schema for a fresh database, the same set of tables the upgrade
            // steps arrive at.
            SettingsRecord.createTable(db);
            UserRecord.createTable(db);
            DishRecord.createTable(db);
            DishRecordItem.createTable(db);
            WeightRecord.createTable(db);
            MoodRecord.createTable(db);
            TrainingRecord.createTable(db);
            Bonus.createTable(db);
            Tip.createTable(db);
            FoodCategory.createTable(db);
            Food.createTable(db);
            Training.createTable(db);
            UserInfo.createTable(db);
            Order.createTable(db);
            Category.createTable(db);
            Offer.createTable(db);
            MeasuresRecord.createTable(db);
            Recipient.createTable(db);
            Program.createTables(db);
            ServerNotification.createTable(db);
            TargetRecord.createTable(db);
            RecipeBook.createTable(db);
            Recipe.createTable(db);
            RecipeSource.createTable(db);
            DayInfo.createTable(db);
        }

        //
        // Вызывается при изменении версии БД
        //
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // По необходимости, создаем новые таблицы
            if (oldVersion < 9 && newVersion >= 9)
                Training.createTable(db);

            // Each block runs when the upgrade crosses its version. A jump from 20 to 32, for
            // example, runs every block from 21 through 32 in ascending order within one call.
            if (oldVersion < 10 && newVersion >= 10) {
                UserInfo.createTable(db);
                Order.createTable(db);
                Category.createTable(db);
                Offer.createTable(db);
            }

            if (oldVersion < 11 && newVersion >= 11) {
                Food.alterAddWater(db);
                Tip.alterAddShopItem(db);
                MeasuresRecord.createTable(db);
            }

            if (oldVersion < 12 && newVersion >= 12)
                TrainingRecord.alterAddMultiplier(db);

            if (oldVersion < 13 && newVersion >= 13)
                Recipient.createTable(db);

            if (oldVersion < 14 && newVersion >= 14)
                Food.alterAddAccessTime(db);

            if (oldVersion < 15 && newVersion >= 15) {
                Food.alterAddUser(db);
                Training.alterAddUser(db);
            }

            if (oldVersion < 17 && newVersion >= 17) {
                SettingsRecord.alterAddSyncData(db);
                UserRecord.alterAddSyncData(db);
                DishRecord.alterAddSyncData(db);
                DishRecordItem.alterAddSyncData(db);
                WeightRecord.alterAddSyncData(db);
                MoodRecord.alterAddSyncData(db);
                TrainingRecord.alterAddSyncData(db);
                Bonus.alterAddSyncData(db);
                Food.alterAddSyncData(db);
                Training.alterAddSyncData(db);
                MeasuresRecord.alterAddSyncData(db);
            }

            if (oldVersion < 18 && newVersion >= 18) {
                DishRecordItem.alterAddPlanned(db);
                TrainingRecord.alterAddPlanned(db);
                Program.createTables(db);
            }

            if (oldVersion < 19 && newVersion >= 19) {
                Food.alterAddPopularity(db);
            }

            if (oldVersion < 20 && newVersion >= 20) {
                TrainingRecord.alterAddAltUnits(db);
                Training.alterAddAltUnits(db);
            }

            if (oldVersion < 21 && newVersion >= 21) {
                ServerNotification.createTable(db);
            }

            if (oldVersion < 22 && newVersion >= 22) {
                Food.alterAddRecipes(db);
                Training.alterAddDescription(db);
                MoodRecord.alterAddType(db);
                RecipeBook.createTable(db);
                Recipe.createTable(db);
                RecipeSource.createTable(db);
            }

            if (oldVersion < 23 && newVersion >= 23) {
                DayInfo.createTable(db);
            }

            if (oldVersion < 24 && newVersion >= 24) {
                Program.alterAddTime(db);
            }

            if (oldVersion < 25 && newVersion >= 25) {
                TargetRecord.createTable(db);
            }

            if (oldVersion < 26 && newVersion >= 26) {
                MeasuresRecord.alterAddOthers(db);
            }

            if (oldVersion < 27 && newVersion >= 27) {
                // At version 27 the DayInfo table is rebuilt from scratch rather than altered.
                DayInfo.reCreateTable(db);
            }

            if (oldVersion < 28 && newVersion >= 28) {
                ProgramHeader.alterAddPurchased(db);
            }

            if (oldVersion < 31 && newVersion >= 31) {
                ProgramHeader.alterAddSort(db);
            }

            // `oldVersion > 0` keeps this step to real upgrades, never to creation. It applies
            // only when the language is English, read through the static context set in the
            // constructor.
            if (oldVersion < 32 && newVersion >= 32 && oldVersion > 0 && "en".equalsIgnoreCase(LanguageUtils.getLanguage(History.context))) {
                SettingsRecord.addFreeByUpgrade(db);
            }
        }
    }
}
