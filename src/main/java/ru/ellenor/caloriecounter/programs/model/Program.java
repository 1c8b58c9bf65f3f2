/*
 * Holds a diet and exercise program: a header, allowed countries, food and training classes,
 * reviews, tips and a list of days, built either from database rows or from an XML element. The
 * database constructors set the header and then let initByHeader load each child collection by the
 * header id, while the XML constructor parses each section itself and resolves copied days. save
 * writes the header and then every child, clearById removes the children before the header row,
 * and createTables sets up all tables. getDish, getTrainings and getCalorieNorm turn a zero-based
 * day index into concrete records, filling class placeholders with random picks.
 */
package ru.ellenor.caloriecounter.programs.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.utils.ObjectNotFoundException;
import ru.ellenor.caloriecounter.utils.ObjectParseException;
import ru.ellenor.caloriecounter.utils.XmlHelper;

public class Program
{
	
	public static final int TRAINING_TYPE_NONE = 1;
	public static final int TRAINING_TYPE_LOW_ACTIVITY = 2;
	public static final int TRAINING_TYPE_HIGH_ACTIVITY = 3;
	public static final int TRAINING_TYPE_NATURAL_ACTIVITY = 4;
	public static final int TRAINING_TYPE_WINTER_ACTIVITY = 5;
	public static final int TRAINING_TYPE_WATER_ACTIVITY = 6;
	public static final int TRAINING_TYPE_FITNESS = 7;
	public static final int TRAINING_TYPE_POWER = 8;
	
	public static final int QUICK_UNHEALTHY = 1;
	public static final int MEDIUM_HEALTH = 2;
	public static final int HEALTHY = 3;
	
	public static final int DEFAULT_PROGRAM_ID = 1;
	
	private ProgramHeader mHeader;
	private List<String> mCountries = new ArrayList<String>();
		
	/**
	 * Food classes keyed by their class id; getDish looks a class up here when a dish has id 0,
	 * and during XML parsing a later class with the same id replaces an earlier one.
	 */
	private Map<Integer, ProgramFoodClass> mFoodClasses = new HashMap<Integer, ProgramFoodClass>();
	private Map<Integer, ProgramTrainingClass> mTrainingClasses = new HashMap<Integer, ProgramTrainingClass>();
	
	/**
	 * Set only from the XML 'all' attribute; when true the country list is left empty during
	 * parsing.
	 */
	private boolean mAllCountries = false;
	
	private List<ProgramReview> mReviews = new ArrayList<ProgramReview>();
	private List<ProgramTip> mTips = new ArrayList<ProgramTip>();
		
	/**
	 * Days in program order; the list position is the day index that getDish, getTrainings and
	 * getCalorieNorm take.
	 */
	private List<ProgramDay> mDays = new ArrayList<ProgramDay>();
	
	public Program(SQLiteDatabase db, long programId) throws ObjectNotFoundException
	{
		// Loads the header row by its primary key; on an empty result the cursor is closed before
		// the exception is thrown.
		Cursor c = db.query("programs", null, "_id=?", new String[]{programId + ""}, null, null, null);
		
		if (!c.moveToFirst())
		{
			c.close();
			throw new ObjectNotFoundException("Program not found, id " + programId);
		}
		
		// ProgramHeader reads the current row, so this has to run after moveToFirst succeeded and
		// before the cursor is closed.
		mHeader = new ProgramHeader(c);
		
		initByHeader(db);
		
		c.close();
	}
	
	public Program(SQLiteDatabase db, ProgramHeader header)
	{
		mHeader = header;
		initByHeader(db);
	}
	
	public Program(Element e) throws ObjectParseException
	{
		mHeader = new ProgramHeader(e);
		
		try
		{
			// A missing countries element makes item(0) null and the attribute read throw, which
			// the catch turns into ObjectParseException, so this element is required.
			Element countries = (Element) e.getElementsByTagName("countries").item(0);
			if (countries.getAttribute("all").equals("true"))
			{
				mAllCountries = true;
			}
			else
			{
				// getElementsByTagName searches all descendants of the program element, so country
				// elements need not be direct children.
				NodeList list = e.getElementsByTagName("country");
				for (int i = 0; i < list.getLength(); ++i)
				{
					Element ce = (Element) list.item(i);
					mCountries.add(ce.getAttribute("name"));
				}
			}
		}
		catch (Exception ex)
		{
			throw new ObjectParseException("Failed to parse countries");
		}
		
		// Tips, reviews and classes each get the header id so they are later saved under this
		// program.
		NodeList list = e.getElementsByTagName("tip");
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ce = (Element) list.item(i);
			mTips.add(new ProgramTip(mHeader.getId(), ce));
		}
		
		list = e.getElementsByTagName("review");
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ce = (Element) list.item(i);
			mReviews.add(new ProgramReview(mHeader.getId(), ce));
		}
		
		list = e.getElementsByTagName("foodClass");
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ce = (Element) list.item(i);
			ProgramFoodClass pfc = new ProgramFoodClass(mHeader.getId(), ce);
			mFoodClasses.put(new Integer(pfc.getFoodClass()), pfc);
		}
		
		list = e.getElementsByTagName("trainingClass");
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ce = (Element) list.item(i);
			ProgramTrainingClass pfc = new ProgramTrainingClass(mHeader.getId(), ce);
			mTrainingClasses.put(new Integer(pfc.getTrainingClass()), pfc);
		}
		
		// Days are numbered by their position among the day elements, starting at 0.
		list = e.getElementsByTagName("day");
		for (int i = 0; i < list.getLength(); ++i)
		{
			Element ce = (Element) list.item(i);
			int copyId = XmlHelper.tryParseInt(ce, "copy", null);
			// copy is a 1-based reference to an already parsed day: copy=2 clones mDays.get(1),
			// while 0, a negative value or one pointing at a day not yet read falls through to a
			// normal parse.
			if (copyId > 0 && copyId <= mDays.size())
			{
				// The clone takes the new index i as its day id, so its meals and trainings are
				// stored under this day.
				mDays.add(new ProgramDay(i, mDays.get(copyId - 1)));
			}
			else
			{
				mDays.add(new ProgramDay(mHeader.getId(), i, ce));
			}
		}
	}

	public ProgramHeader getHeader()
	{
		return mHeader;
	}

	public void setHeader(ProgramHeader header)
	{
		this.mHeader = header;
	}

	public List<String> getCountries()
	{
		return mCountries;
	}

	public void setCountries(List<String> countries)
	{
		this.mCountries = countries;
	}

	public Map<Integer, ProgramFoodClass> getFoodClasses()
	{
		return mFoodClasses;
	}

	public void setFoodClasses(Map<Integer, ProgramFoodClass> foodClasses)
	{
		this.mFoodClasses = foodClasses;
	}

	public Map<Integer, ProgramTrainingClass> getTrainingClasses()
	{
		return mTrainingClasses;
	}

	public void setTrainingClasses(Map<Integer, ProgramTrainingClass> trainingClasses)
	{
		this.mTrainingClasses = trainingClasses;
	}

	public List<ProgramTip> getTips()
	{
		return mTips;
	}

	public void setTips(List<ProgramTip> tips)
	{
		this.mTips = tips;
	}

	public List<ProgramDay> getDays()
	{
		return mDays;
	}

	public void setDays(List<ProgramDay> days)
	{
		this.mDays = days;
	}
	
	public boolean isAllCountries()
	{
		return mAllCountries;
	}

	public void setAllCountries(boolean allCountries)
	{
		this.mAllCountries = allCountries;
	}

	/**
	 * Replaces each collection with the rows stored under the header id; reviews are not read
	 * here, so mReviews stays empty for programs built from the database.
	 */
	private void initByHeader(SQLiteDatabase db)
	{
		mCountries = ProgramCountry.getCountries(db, mHeader.getId());
		mFoodClasses = ProgramFoodClass.getFoodClasses(db, mHeader.getId());
		mTrainingClasses = ProgramTrainingClass.getTrainingClasses(db, mHeader.getId());
		mTips = ProgramTip.getTips(db, mHeader.getId());
		mDays = ProgramDay.getDays(db, mHeader.getId());
	}
	
	/**
	 * Writes the header first, then the countries under the id read after that save, then classes,
	 * reviews, tips and days; country and day saves insert new rows, so earlier copies are removed
	 * only through clearById.
	 */
	public void save(SQLiteDatabase db)
	{
		mHeader.save(db);
		ProgramCountry.saveCountries(db, mHeader.getId(), mCountries);
		
		for (int i : mFoodClasses.keySet())
		{
			mFoodClasses.get(i).save(db);
		}
		
		for (int i : mTrainingClasses.keySet())
		{
			mTrainingClasses.get(i).save(db);
		}
		
		for (ProgramReview r : mReviews)
		{
			r.save(db);
		}
		
		for (ProgramTip t : mTips)
		{
			t.save(db);
		}
		for (ProgramDay day : mDays)
		{
			day.save(db);
		}
	}
	
	/**
	 * Returns true when no stored program matches programId with a version at least as high as the
	 * one given; with version 3 stored, asking for 4 gives true and asking for 3 gives false.
	 */
	public static boolean loadRequired(SQLiteDatabase db, long programId, int version)
	{
		Cursor c = db.query("programs", new String[]{"_id"}, "programId=? AND version>=?", new String[]{programId + "", version + ""}, null, null, null);
		boolean res = !c.moveToFirst();
		c.close();
		return res;
	}
	
	/**
	 * Child tables are cleared before the programs row, so no child rows remain under the deleted
	 * id.
	 */
	public static void clearById(SQLiteDatabase db, long programId)
	{
		ProgramCountry.clearByProgram(db, programId);
		ProgramFoodClass.clearByProgram(db, programId);
		ProgramTrainingClass.clearByProgram(db, programId);
		ProgramReview.clearByProgram(db, programId);
		ProgramTip.clearByProgram(db, programId);
		ProgramDay.clearByProgram(db, programId);
		db.delete("programs", "_id=?", new String[]{programId + ""});
	}
	
	public static void createTables(SQLiteDatabase db)
	{
		ProgramCountry.createTable(db);
		ProgramDay.createTable(db);
		ProgramDish.createTable(db);
		ProgramFoodClass.createTable(db);
		ProgramHeader.createTable(db);
		ProgramReview.createTable(db);
		ProgramTip.createTable(db);
		ProgramTraining.createTable(db);
		ProgramTrainingClass.createTable(db);
		ProgramEating.createTable(db);
	}
	
	/**
	 * Upgrade step that creates the eating table and alters the training table instead of creating
	 * every table.
	 */
	public static void alterAddTime(SQLiteDatabase db)
	{
		ProgramEating.createTable(db);
		ProgramTraining.alterAddTime(db);
	}
	
	/**
	 * Returns null for a day outside the list, a meal outside 0 to 5, or a day with no eating
	 * whose id equals meal; otherwise a record whose food list may be empty.
	 */
	public DishRecord getDish(int day, int meal, int time)
	{
		if (day < 0 || day >= mDays.size())
		{
			return null;
		}
		
		if (meal < 0 || meal >=6)
		{
			return null;
		}
		
		ProgramDay pd = mDays.get(day);
		
		int peIndex = 0;
		// Linear search for the eating with this meal id; when none matches, peIndex ends equal to
		// the size.
		for (; peIndex < pd.getEatings().size(); ++peIndex)
		{
			if (pd.getEatings().get(peIndex).getEatingId() == meal)
			{
				break;
			}
		}
		if (peIndex == pd.getEatings().size())
		{
			return null;
		}
		
		ProgramEating pe = pd.getEatings().get(peIndex);
		
		// Select dish and weight
		DishRecord dr = new DishRecord();
		dr.setEating(meal);
		for (int i = 0; i < pe.getDishes().size(); ++i)
		{
			ProgramDish dish = pe.getDishes().get(i);
			// Dish id 0 marks a placeholder that is replaced by a random food from the dish's
			// class; a class that is not found gives null and the dish is skipped.
			if (dish.getDishId() == 0)
			{
				dish = selectDishByClass(dish.getDishClass());
			}
			
			if (dish != null)
			{
				Food fdish = Food.getFoodById((int) dish.getDishId());
				// Foods not found by id are skipped, so the record holds only the dishes that
				// resolved.
				if (fdish != null)
				{
					dr.addFood(fdish, (int) dish.getWeight());
				}
			}
		}
		
		return dr;
	}
	
	/**
	 * Picks one entry uniformly from the class's food list and copies its food id and weight into
	 * a fresh ProgramDish; the list must be non-empty, since Random.nextInt needs a positive
	 * bound.
	 */
	private ProgramDish selectDishByClass(int dishClass)
	{
		ProgramFoodClass ffc = mFoodClasses.get(dishClass);
		if (ffc == null)
		{
			return null;
		}
		
		Random r = new Random();
		int index = r.nextInt(ffc.getFoodIds().size());
		
		ProgramDish dish = new ProgramDish();
		dish.setDishId(ffc.getFoodIds().get(index).foodId);
		dish.setWeight(ffc.getFoodIds().get(index).weight);
		
		return dish;
	}

	/**
	 * Returns null only for a day outside the list; otherwise one TrainingRecord per planned
	 * training, with training id 0 replaced by a random pick from its training class and unknown
	 * classes skipped.
	 */
	public List<TrainingRecord> getTrainings(int day, int time)
	{
		if (day < 0 || day >= mDays.size())
		{
			return null;
		}
		
		ProgramDay pd = mDays.get(day);
		
		List<TrainingRecord> trainings = new ArrayList<TrainingRecord>();
		
		for (int i = 0; i < pd.getTrainings().size(); ++i)
		{
			ProgramTraining pt = pd.getTrainings().get(i);
			if (pt.getTrainingId() == 0)
			{
				pt = selectTrainingByClass(pt.getTrainingClass());
			}
			
			if (pt != null)
			{
				Training training = Training.getTrainingById((int) pt.getTrainingId());
				
				TrainingRecord tr = new TrainingRecord();
				tr.setTraining(training);
				tr.setDuration((int)pt.getDuration());
				
				trainings.add(tr);
			}
		}
		
		return trainings;
	}

	/**
	 * Same uniform pick as selectDishByClass, over the class's training list, copying the training
	 * id and duration.
	 */
	private ProgramTraining selectTrainingByClass(int trainingClass)
	{
		ProgramTrainingClass ffc = mTrainingClasses.get(trainingClass);
		if (ffc == null)
		{
			return null;
		}
		
		Random r = new Random();
		int index = r.nextInt(ffc.getTrainingIds().size());
		
		ProgramTraining training = new ProgramTraining();
		training.setTrainingId(ffc.getTrainingIds().get(index).trainingId);
		training.setDuration(ffc.getTrainingIds().get(index).duration);	
		
		return training;
	}

	/**
	 * Returns 0 for a day outside the list; otherwise the day's calories truncated toward zero, so
	 * 1850.7 becomes 1850.
	 */
	public int getCalorieNorm(int day, int time)
	{
		if (day < 0 || day >= mDays.size())
		{
			return 0;
		}
		
		ProgramDay pd = mDays.get(day);
		
		return (int) pd.getCalories();
	}
}
