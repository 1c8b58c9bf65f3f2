/*
 * Builds the app-wide singleton that loads and caches reference data: trainings, bonuses and moods
 * from a bundled config XML, tips and foods from their own XML files, plus the current and default
 * diet programs. The constructor applies the chosen language first, then reads the update dates,
 * and each data set is re-parsed from XML only when its database copy is empty or older than those
 * dates; otherwise it is read back from the database. Afterwards `init` must run once before
 * `getInstance` is used. The add/remove methods then edit the in-memory lists and food-category
 * tree in place.
 */
package ru.ellenor.caloriecounter;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.FoodCategory;
import ru.ellenor.caloriecounter.model.Mood;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Tip;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.programs.ProgramsLoader;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.recipe.RecipeLoader;
import ru.ellenor.caloriecounter.utils.LanguageUtils;
import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;

public class Configuration {
    private Context context;
    private Resources resources;
    private ArrayList<Training>             mTrainings;
    private HashMap<String, Bonus>          mBonuses;
    private ArrayList<Mood>                 mMoods;
    private HashSet<Tip>                    mTips;
    private FoodCategory                    mFoods;
    /**
     * Update dates are seconds since the epoch from `getUpdateTimestamp`, left at 0 when the dates
     * file is missing or unreadable; they are compared with the dates saved in `SettingsRecord` to
     * decide whether to reload.
     */
    private int                             mFoodsUpdateDate;
    private int                             mTipsUpdateDate;
    private int                             mTrainingsUpdateDate;

    public Program getDefaultProgram() {
        return mDefaultProgram;
    }
    public Program getCurProgram() {
        return mCurProgram;
    }

    /**
     * The constructor loads the program with id 1 as the default; both stay null if the database
     * has no matching program.
     */
    private Program mDefaultProgram = null;
    private Program mCurProgram     = null;

    /**
     * A selected program takes precedence, otherwise the default is used, so the result is null
     * only when neither could be loaded.
     */
    public Program getProgram() {
        if (mCurProgram != null) {
            return mCurProgram;
        }
        return mDefaultProgram;
    }

    /**
     * Counts whole days between `cal` and the stored `program_start` seconds, truncating. For
     * example, 216000 seconds after the start gives 216000 / 86400 = 2. With no selected program,
     * or no stored start (the default is `now`), the result is 0.
     */
    public int getProgramDay(final Calendar cal) {
        if (mCurProgram == null) {
            return 0;
        }
        int now = (int) (cal.getTimeInMillis() / 1000);
        int start = SettingsRecord.getIntValue("program_start", now);
        return (now - start) / (60 * 60 * 24);
    }

    public int getProgramDay() {
        final Calendar cal = Calendar.getInstance();
        return getProgramDay(cal);
    }

    /**
     * Stores the id and a fresh start time before loading. Id 0 clears the selection; if the id is
     * not found, `mCurProgram` keeps its previous value even though the new id was saved.
     */
    public void setProgram(int programId) {
        SettingsRecord.setIntValue("program", programId);
        SettingsRecord.setIntValue("program_start", (int)(History.getStartTime(Calendar.getInstance()).getTime() / 1000));
        if (programId == 0) {
            mCurProgram = null;
        } else {
            try {
                mCurProgram = new Program(History.getInstance().getDatabase(), programId);
            } catch (ObjectNotFoundException ignored) {}
        }
    }

    private static Configuration                    mInstance;

    /**
     * Only the first call creates the instance, so later contexts are ignored; `getInstance`
     * returns null until this has run.
     */
    public static void init(Context context) {
        if (mInstance == null) {
            mInstance = new Configuration(context);
        }
    }

    public static Configuration getInstance() {
        return mInstance;
    }

    private Configuration(Context context) {
        this.context = context;

        try {
            // apply language
            String lang = LanguageUtils.getLanguage(context);
            if (lang != null) {
                final Resources res = context.getResources();
                final Locale locale = new Locale(lang, res.getConfiguration().locale.getCountry());
                final android.content.res.Configuration config =
                        new android.content.res.Configuration();
                config.locale = locale;
                res.updateConfiguration(config, res.getDisplayMetrics());
                resources = res;
            } else {
                resources = context.getResources();
            }

            // get update times
            loadUpdateTimes(context);

            // load basic config
            DocumentBuilder documentBuilder =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc;
            try (InputStream configIs = resources.openRawResource(R.raw.config)) {
                doc = documentBuilder.parse(configIs);
            }

            loadConfig(doc.getDocumentElement());

            // check have already loaded tips and their update date
            if (Tip.getTipsCount() == 0 || SettingsRecord.getIntValue("tips_update_date", 0)
                    < mTipsUpdateDate) { // also reload them if we have a newer version of them
                if (Tip.getTipsCount() > 0) {
                    Tip.clearTips();
                }

                documentBuilder =
                        DocumentBuilderFactory.newInstance().newDocumentBuilder();
                try (InputStream tipsIs = resources.openRawResource(R.raw.tips)) {
                    doc = documentBuilder.parse(tipsIs);
                }

                loadTips(doc.getDocumentElement());

                Tip.saveTips(mTips);

                SettingsRecord.setIntValue("tips_update_date", mTipsUpdateDate);
            } else {
                mTips = new HashSet<>();
                Tip.loadTips(mTips);
            }

            // check have already loaded foods and their update date
            if (Food.getFoodsCount() == 0 || SettingsRecord.getIntValue("food_update_date", 0)
                    < mFoodsUpdateDate) { // also reload them if we have a newer version of them
                // The progress is reset here; `loadFoodsFromXml` then raises it after each file.
                History.updateLoadPercent(0);

                if (Food.getFoodsCount() > 0) {
                    FoodCategory.clear();
                    Food.clearCategorized();
                }

                // The date is saved only when every food file parsed, so a failed load is retried
                // on the next start; the children are loaded either way.
                if (loadFoodsFromXml(context)) {
                    SettingsRecord.setIntValue("food_update_date", mFoodsUpdateDate);
                }

                mFoods.loadChildren(true);
            } else {
                mFoods = new FoodCategory();
                mFoods.loadChildren(false);
            }

            ProgramsLoader.getInstance().updatePrograms(context);
            mCurProgram = null;

            try {
                mDefaultProgram = new Program(History.getInstance().getDatabase(), 1);
            } catch (ObjectNotFoundException ignored) {}

            // A stored program id of 0 means no program is selected.
            final int id = SettingsRecord.getIntValue("program", 0);
            if (id != 0) {
                try {
                    mCurProgram = new Program(History.getInstance().getDatabase(), id);
                } catch (ObjectNotFoundException ignored) {}
            }

            RecipeLoader.getInstance().updateRecipes(context);

        } catch (ParserConfigurationException e) {
            e.printStackTrace();

        } catch (SAXException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the food tree from the database only, without consulting XML or update dates.
     */
    public void reloadFoods() {
        mFoods = new FoodCategory();
        mFoods.loadChildren(false);
    }

    public void reloadTrainings() {
        mTrainings = new ArrayList<>();
        Training.loadTrainingDataFromDb(mTrainings, context, false);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Parses a `yyyy-MM-dd` string in the default time zone and returns seconds. A null, empty or
     * unparsable value gives 0, and with a 0 date the stored date is never older, so reloads then
     * happen only when the table is empty.
     */
    private int getUpdateTimestamp(String date) {
        if (date == null || date.equals("")) {
            return 0;
        }

        long res;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd").parse(date);
            res = d.getTime() / 1000;
        }catch(Exception e) {
            return 0;
        }
        return (int)res;
    }

    /**
     * Any exception is swallowed. Dates assigned before the failure keep their values and the rest
     * stay 0, which disables date-driven reloads for them.
     */
    private void loadUpdateTimes(Context context) {
        try (InputStream datesIs = resources.openRawResource(R.raw.dates)) {
            DocumentBuilder documentBuilder =
                    DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = documentBuilder.parse(datesIs);

            Element el = doc.getDocumentElement();
            NodeList list = el.getElementsByTagName("foods");
            // load food update time
            String date = ((Element) list.item(0)).getAttribute("update");

            mFoodsUpdateDate = getUpdateTimestamp(date);

            // load tips update time
            list = el.getElementsByTagName("tips");
            date = ((Element) list.item(0)).getAttribute("update");

            mTipsUpdateDate = getUpdateTimestamp(date);

            // load trainings update time
            list = el.getElementsByTagName("trainings");
            date = ((Element) list.item(0)).getAttribute("update");

            mTrainingsUpdateDate = getUpdateTimestamp(date);
        } catch(Exception ignored) {
        }
    }

    /**
     * Trainings come from the database when present and up to date. Otherwise the table is
     * cleared, repopulated from XML, saved with the new date and read back with the `true` flag.
     * Bonuses and moods are always rebuilt from XML. The root needs `trainings`, `bonuses` and
     * `moods` elements.
     */
    private void loadConfig(Element rootEl) {
        // load trainings
        if (Training.getTrainingsCount() != 0
                && SettingsRecord.getIntValue("trainings_update_date", 0) >= mTrainingsUpdateDate) {
            mTrainings = new ArrayList<>();
            Training.loadTrainingDataFromDb(mTrainings, context, false);
        } else {
            if (Training.getTrainingsCount() > 0) {
                Training.clear();
            }

            mTrainings = new ArrayList<>();
            Element trainingsEl = (Element) rootEl.getElementsByTagName("trainings").item(0);
            NodeList trainingsList = trainingsEl.getElementsByTagName("training");
            for (int i = 0; i < trainingsList.getLength(); i++) {
                Training d = new Training((Element) trainingsList.item(i));
                mTrainings.add(d);
            }

            Training.saveTrainingData(mTrainings);
            SettingsRecord.setIntValue("trainings_update_date", mTrainingsUpdateDate);

            Training.loadTrainingDataFromDb(mTrainings, context, true);
        }

        // bonuses
        mBonuses = new HashMap<>();
        Element bonusesEl = (Element) rootEl.getElementsByTagName("bonuses").item(0);
        NodeList bonusesList = bonusesEl.getElementsByTagName("bonus");
        for (int i = 0; i < bonusesList.getLength(); i++) {
            Bonus b = new Bonus((Element) bonusesList.item(i));
            mBonuses.put(b.getFor(), b);
        }

        // moods
        mMoods = new ArrayList<>();
        Element moodsEl = (Element) rootEl.getElementsByTagName("moods").item(0);
        NodeList moodsList = moodsEl.getElementsByTagName("mood");
        for (int i = 0; i < moodsList.getLength(); i++) {
            Mood m = new Mood((Element) moodsList.item(i));
            mMoods.add(m);
        }
    }

    /**
     * As a `HashSet`, tips that are equal under `Tip`'s `equals`/`hashCode` are kept once.
     */
    private void loadTips(Element rootEl) {
        mTips = new HashSet<>();
        Element tipsEl = (Element) rootEl.getElementsByTagName("tips").item(0);
        NodeList tipsList = tipsEl.getElementsByTagName("tip");
        for (int i = 0; i < tipsList.getLength(); i++) {
            Tip t = new Tip((Element) tipsList.item(i));
            mTips.add(t);
        }
    }

    /**
     * Builds a fresh root category from every listed file in order; the first file that fails to
     * open or parse returns false at once, leaving a partially filled tree unsaved.
     */
    private boolean loadFoodsFromXml(Context context) {
        mFoods = new FoodCategory(null);

        int [] files = {
                R.raw.foods_buter, R.raw.foods_kashi, R.raw.foods_salaty, R.raw.foods_zakuski,
                R.raw.foods_supy, R.raw.foods_2bluda, R.raw.foods_garniry, R.raw.foods_sladkoe,
                R.raw.foods_vipechka, R.raw.foods_sousy, R.raw.foods_napitki, R.raw.foods_syr,
                R.raw.foods_molochka, R.raw.foods_frukty, R.raw.foods_konservy, R.raw.foods_japan,
                R.raw.foods_fastfood
        };

        int perc = 0;
        for (int i = 0; i < files.length; i++) {
            try (InputStream foodsIs = resources.openRawResource(files[i])) {
                DocumentBuilder documentBuilder =
                        DocumentBuilderFactory.newInstance().newDocumentBuilder();
                Document doc = documentBuilder.parse(foodsIs);

                loadFoodsFromXml(doc.getDocumentElement());
            }catch(Exception e) {
                return false;
            }

            // Progress is kept in hundredths: after the first file 294 / 100 = 2, and after all 17
            // files 4998 / 100 = 49.
            perc += 294;
            History.updateLoadPercent(perc / 100);
        }

        // The tree is saved only after all files were merged.
        mFoods.save(0);

        return true;
    }

    private void loadFoodsFromXml(Element rootEl) {
        Element foodsEl = (Element) rootEl.getElementsByTagName("foods").item(0);
        mFoods.addDataFromXml(foodsEl);
    }

    /**
     * Picks a uniformly random index in `[0, size)`; for example, 4 tips and a random 0.8 give
     * index 3. At least one tip must exist for `forId`, since an empty list makes `get(0)` throw.
     */
    public Tip getRandomTip(int forId) {
        ArrayList<Tip> tips = getTips(forId);
        int i = 0;

        if (tips.size() > 1) {
            i = (int) (Math.random() * (float) tips.size());
        }

        return tips.get(i);
    }

    private ArrayList<Tip> getTips(int forId) {
        ArrayList<Tip> list = new ArrayList<>();

        for(Tip t : mTips) {
            if (t.getFor() == forId) {
                list.add(t);
            }
        }
        return list;
    }

    public FoodCategory getFoods() {
        return mFoods;
    }
    public ArrayList<Training> getTrainings() { return mTrainings; }

    /**
     * Depth-first pre-order search that returns the first category whose ID matches, or null if
     * the subtree has none.
     */
    private FoodCategory getCategoryById(FoodCategory category, long id) {
        if (category.getID() == id) {
            return category;
        }

        for (int i = 0; i < category.getCategories().size(); i++) {
            FoodCategory cat = getCategoryById(category.getCategories().get(i), id);
            if (cat != null) {
                return cat;
            }
        }

        return null;
    }

    public FoodCategory getCategoryById(long id) {
        return getCategoryById(mFoods, id);
    }

    /**
     * Case-insensitive substring match using the current resource locale; an empty search text
     * matches every training.
     */
    public ArrayList<ru.ellenor.caloriecounter.model.Training> getTrainingsWithSearchText(
            String searchText
    ) {
        ArrayList<ru.ellenor.caloriecounter.model.Training> result =
                new ArrayList<>();

        for (ru.ellenor.caloriecounter.model.Training t : mTrainings) {
            Locale locale = context.getResources().getConfiguration().locale;
            if (t.getName().toLowerCase(locale).contains(
                    searchText.toLowerCase(locale)
            )) {
                result.add(t);
            }
        }

        return result;
    }

    public ru.ellenor.caloriecounter.model.Training getTraining(long id) {
        for(ru.ellenor.caloriecounter.model.Training t : mTrainings) {
            if (t.getID() == id) {
                return t;
            }
        }
        return null;
    }

    public HashMap<String,Bonus> getBonuses() { return mBonuses; }

    /**
     * Bonus keys are strings, so the int is converted first; for example, 3 looks up "3".
     */
    public Bonus getBonus(int forId) {
        return mBonuses.get(forId + "");
    }

    public ArrayList<Mood> getMoods() { return mMoods; }

    public Mood getMood(long id) {
        for(Mood m : mMoods) {
            if (m.getID() == id) {
                return m;
            }
        }
        return null;
    }

    public ArrayList<ru.ellenor.caloriecounter.model.Food> getFoodsWithSearchText(String searchText) {
        return mFoods.getFoodsWithSearchText(searchText);
    }

    public Food getFoodWithId(long foodId) {
        return mFoods.getFoodWithId(foodId);
    }

    /**
     * Within the target category, a food with the same ID is replaced at its index, keeping order;
     * otherwise the food is appended. Returns false when no category in the subtree has
     * `categoryId`, in which case nothing is added.
     */
    private boolean findAndAddFood(FoodCategory cat, Food product, long categoryId) {
        if (cat.getID() == categoryId) {
            for(int i = 0; i < cat.getFoods().size(); i++) {
                if (cat.getFoods().get(i).getID() == product.getID()) {
                    cat.getFoods().remove(i);
                    cat.getFoods().add(i, product);
                    return true;
                }
            }
            cat.getFoods().add(product);
            return true;
        } else {
            for(FoodCategory child : cat.getCategories()) {
                if (findAndAddFood(child, product, categoryId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void addFoodToList(Food product, long categoryId) {
        findAndAddFood(mFoods, product, categoryId);
    }

    /**
     * Unlike the add search, it still descends into children when the matching category lacks the
     * food. Only the first match is removed.
     */
    private boolean findAndRemoveFood(FoodCategory cat, Food product, long categoryId) {
        if (cat.getID() == categoryId) {
            for (int i = 0; i < cat.getFoods().size(); i++) {
                if (cat.getFoods().get(i).getID() == product.getID()) {
                    cat.getFoods().remove(i);
                    return true;
                }
            }
        }
        for (FoodCategory child : cat.getCategories()) {
            if (findAndRemoveFood(child, product, categoryId)) {
                return true;
            }
        }
        return false;
    }

    public void removeFoodFromList(Food product, long categoryId) {

        findAndRemoveFood(mFoods, product, categoryId);
    }

    /**
     * Same replace-in-place-or-append rule as foods, matched by ID.
     */
    public void addTrainingToList(Training training) {
        for(int i = 0; i < mTrainings.size(); i++) {
            if (mTrainings.get(i).getID() == training.getID()) {
                mTrainings.remove(i);
                mTrainings.add(i, training);
                return;
            }
        }

        mTrainings.add(training);
    }

    public void removeTrainingFromList(Training product) {
        for(int i = 0; i < mTrainings.size(); i++){
            if (mTrainings.get(i).getID() == product.getID()) {
                mTrainings.remove(i);
                return;
            }
        }
    }
}
