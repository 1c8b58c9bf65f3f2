/*
 * Exercises the food-diary model without going through screens. Meals are built with the meal
 * helper, saved, and read back through DishRecord, DishRecordItem and DayInfo to check
 * replacement, planned-item filtering and nutrient sums. Each test begins with
 * AppDriver.installed() or home(), and what it builds rests on the state that call leaves. The day
 * helpers shift the current time by whole days. consumed rebuilds a day's summary before reading
 * it, so each figure follows the saves made just before. The last tests check search through
 * Configuration, online food parsing, custom food id allocation and the manual calorie norm
 * through History.
 */
package ru.ellenor.caloriecounter.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;

/** The rules the food and diary jobs rest on: meal saving, day summaries, nutrient sums, norms, search, online foods. */
@RunWith(AppTestRunner.class)
public class RulesModelTest {
	/**
	 * Food ids passed to Food.getFoodById. The energies expected below, such as 133 for 150 g of
	 * banana, depend on the nutrient values stored for these ids.
	 */
	static final int APPLE = 1401001, BANANA = 1401002, PORK_CHOP = 601002;


	/**
	 * Keeps the current time of day and moves only the date. Two calls with the same n therefore
	 * land on the same day, which the per-day lookups rely on.
	 */
	static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	/**
	 * The varargs are read in triples of food id, grams and planned type, so the length must be a
	 * multiple of 3. For example, (BANANA, 150, 0, PORK_CHOP, 50, 2) gives two items, the second
	 * with planned type 2. Nothing is saved here; callers call save() themselves.
	 */
	static DishRecord meal(int eating, Calendar day, int... foodGramsPlanned) {
		DishRecord dr = new DishRecord();
		dr.setEating(eating);
		dr.setTimestamp(day.getTime());
		for (int i = 0; i < foodGramsPlanned.length; i += 3) {
			DishRecordItem item = new DishRecordItem(Food.getFoodById(foodGramsPlanned[i]), foodGramsPlanned[i + 1]);
			item.setPlannedType(foodGramsPlanned[i + 2]);
			dr.addFood(item);
		}
		return dr;
	}

	/**
	 * The day's summary is rebuilt from the current meals first, so the calories read next reflect
	 * every save made before the call.
	 */
	static int consumed(Calendar day) {
		DayInfo.updateAfterChangingFood(day, true);
		return DayInfo.getDayInfo(day).getFoodCaloriesConsumed();
	}

	/** Saving a meal replaces only the live meal of that eating on that day: items and photo go with it. */
	@Test
	public void savingAMealReplacesThatMealOfThatDayOnly() {
		AppDriver.installed();
		DishRecord first = meal(0, daysAgo(0), APPLE, 200, 0);
		// A small 8×8 bitmap is enough to make save write a photo file, whose name is built from
		// the dish id.
		first.setPhoto(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		assertTrue(first.save());
		String photo = "lose_weight_dish_" + first.getID() + ".jpg";
		assertTrue(AppDriver.app().getFileStreamPath(photo).exists());
		meal(2, daysAgo(0), BANANA, 100, 0).save();
		meal(0, daysAgo(1), PORK_CHOP, 100, 0).save();

		// Same eating 0 and same day as first, so saving this dish must replace first. Today's
		// eating 2 and yesterday's eating 0 must stay as they are.
		DishRecord second = meal(0, daysAgo(0), BANANA, 150, 0, PORK_CHOP, 50, 2);
		assertTrue(second.save());
		DishRecord breakfast = DishRecord.getDish(0, daysAgo(0));
		assertEquals(second.getID(), breakfast.getID());
		assertEquals(2, breakfast.getFoodCount());
		// The replaced dish keeps no items under its old id.
		assertTrue(DishRecordItem.getByDishID(first.getID(), false).isEmpty());
		assertFalse(AppDriver.app().getFileStreamPath(photo).exists());
		assertEquals(BANANA, DishRecord.getDish(2, daysAgo(0)).getItemsCopy().get(0).getFood().getID());
		assertEquals(PORK_CHOP, DishRecord.getDish(0, daysAgo(1)).getItemsCopy().get(0).getFood().getID());
		// With false both dishes of today are returned in full. With true the planned pork chop is
		// dropped, leaving one item in each dish.
		assertEquals(2, DishRecord.getDishs(daysAgo(0), false).size());
		for (DishRecord dr : DishRecord.getDishs(daysAgo(0), true)) assertEquals(1, dr.getFoodCount());   // planned left out

		// sums: planned items count only when asked for
		assertEquals(133, breakfast.getEnergy(true));              // 150 g banana
		assertEquals(133 + 115, breakfast.getEnergy(false));       // + 50 g pork chop, planned
		assertEquals(1, breakfast.getRealFoodCount());
		// The 34.5 g of carbohydrate come from the 150 g of banana alone, because true leaves out
		// the planned pork chop.
		assertEquals(34.5f, breakfast.getCarbohydrate(true), 0.01f);
		assertEquals(0, breakfast.getHealth(true));                // banana 0
		assertEquals(1, meal(0, daysAgo(0), PORK_CHOP, 100, 0, 3004, 100, 0).getHealth(true));   // (1 + 2 + 0.5) / 2
	}

	/** Day summaries: eaten items of live meals of that day only; planned items, favourites, replaced meals and deleted foods left out. */
	@Test
	public void daySummaryCountsEatenItemsOfLiveMealsOfTheDay() {
		AppDriver.installed();
		// The banana is planned (type 2), so only the 100 g pork chop counts: 231 kcal and 27 g of
		// protein.
		meal(0, daysAgo(0), PORK_CHOP, 100, 0, BANANA, 100, 2).save();
		assertEquals(231, consumed(daysAgo(0)));
		assertEquals(27f, DayInfo.getDayInfo(daysAgo(0)).getProteins(), 0.01f);

		// A favourite is stored through addFavDish rather than save, and the day's total stays at
		// 231.
		DishRecord fav = meal(0, daysAgo(0), APPLE, 500, 0);
		fav.setName("Apples");
		assertTrue(fav.addFavDish());
		assertEquals(231, consumed(daysAgo(0)));

		// Yesterday's 200 g of banana gives 178, while today's total is unchanged: each day is
		// summed apart.
		meal(2, daysAgo(1), BANANA, 200, 0).save();
		assertEquals(178, consumed(daysAgo(1)));
		assertEquals(231, consumed(daysAgo(0)));

		meal(0, daysAgo(0), APPLE, 100, 0).save();                 // breakfast replaced
		// The new breakfast of 100 g of apple replaces the pork chop one, so today falls from 231
		// to 52.
		assertEquals(52, consumed(daysAgo(0)));

		Food banana = Food.getFoodById(BANANA);
		// deleteSafe takes the banana out of yesterday's sum, giving 0. The range query from
		// yesterday to today still returns one DayInfo per day: 2.
		banana.deleteSafe();
		assertEquals(0, consumed(daysAgo(1)));
		assertEquals(2, DayInfo.getDayInfo(daysAgo(1), daysAgo(0)).size());
	}

	/** Search: every word in any order and case; unused foods by popularity, a used one first. */
	@Test
	public void searchNeedsEveryWordAndPutsRecentlyUsedFirst() {
		AppDriver.installed();
		Configuration conf = Configuration.getInstance();
		// A doubled space and upper case still match, and both words must be present, so only one
		// name comes back.
		assertEquals(List.of("Chicken noodle soup"), names(conf.getFoodsWithSearchText("SOUP  chicken")));
		List<Food> chicken = conf.getFoodsWithSearchText("chicken");
		assertTrue(chicken.size() >= 5);
		// Foods not used yet come back in order of non-increasing popularity.
		for (int i = 1; i < chicken.size(); i++)
			assertTrue(chicken.get(i - 1).getPopularity() >= chicken.get(i).getPopularity());
		Food least = chicken.get(chicken.size() - 1);
		// Marking the least popular result as used moves it to the top of the same search.
		least.markUsage();
		assertEquals(least.getName(), conf.getFoodsWithSearchText("chicken").get(0).getName());
		// One word that matches nothing empties the result, even though "chicken" alone matches
		// many foods.
		assertTrue(conf.getFoodsWithSearchText("chicken zzz").isEmpty());
	}

	/**
	 * Keeps the foods' order, so list equality on the result checks order as well as names.
	 */
	static List<String> names(List<Food> foods) {
		List<String> l = new ArrayList<>();
		for (Food f : foods) l.add(f.getName());
		return l;
	}

	/** Online foods: their own portions (not the category's). */
	@Test
	public void onlineFoodsKeepOwnPortions() throws Exception {
		AppDriver.installed();
		// The JSON carries its own portions array. The food built from it must take its portion,
		// "Cup" with multiplier 2, from this array and not from category 1103.
		JSONObject tea = new JSONObject("{\"id\":1103401,\"cat\":1103,\"n\":\"Green tea\",\"h\":0,\"p\":0,\"f\":0,\"c\":0,\"e\":1,\"w\":99,"
				+ "\"portions\":[{\"name\":\"Cup\",\"multiplier\":2,\"image\":\"portion_glass\"}]}");
		Food food = new Food(AppDriver.app(), tea);
		assertEquals("Cup", food.getPortions().get(0).getName());
		assertEquals(2f, food.getPortions().get(0).getMultiplier(), 0.001f);
	}

	/** Custom food ids: category × 1000 + 700 for the first, then one up; a norm set by hand wins over the formula. */
	@Test
	public void customFoodIdsAndManualNorm() {
		AppDriver.home();
		// An empty category gets 8 × 1000 + 700 = 8700.
		assertEquals(8700, Food.getNextCustomDishID(8));
		Food own = new Food(AppDriver.app());
		own.setID(8700);
		own.setName("Own cake");
		own.setCategory(Configuration.getInstance().getCategoryById(8));
		// Once 8700 is saved in category 8 the next id is 8701. Category 1401 is untouched, so it
		// gets 1401 × 1000 + 700 = 1401700.
		own.save(8, true);
		assertEquals(8701, Food.getNextCustomDishID(8));
		assertEquals(1401700, Food.getNextCustomDishID(1401));

		UserRecord user = UserRecord.getUserRecord();
		// While no manual norm is set, today's norm equals the corrected normal energy for the
		// current weight.
		int formula = History.getInstance().getNormEnergy(daysAgo(0)).getValue();
		assertEquals(History.getInstance().getCorrectedNormalEnergy(user, History.getInstance().getCurrentWeight()), formula);
		// With manual_calories on, the stored calories_norm of 2100 replaces the formula's value.
		SettingsRecord.setBoolValue("manual_calories", true);
		SettingsRecord.setIntValue("calories_norm", 2100);
		assertEquals(2100, History.getInstance().getNormEnergy(daysAgo(0)).getValue());
	}
}
