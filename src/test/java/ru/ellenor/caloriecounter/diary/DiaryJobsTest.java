/*
 * Robolectric tests that drive the diary module as a user would, through AppDriver, and then check
 * both the screens and the stored records. Shared static helpers open the feed from the home tile,
 * pick today's row, read the text of a shown view and type values into the weight pickers. Each
 * test starts at AppDriver.home(), reaches a diary screen and asserts on WeightRecord,
 * MeasuresRecord, UserRecord, SettingsRecord and Bonus. Meals are entered with the static helpers
 * imported from FoodJobsTest.
 */
package ru.ellenor.caloriecounter.diary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.addBySearch;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.click;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.dialog;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.dishesCount;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.openMeal;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.rows;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.settle;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.tap;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.text;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.today;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.NewTargetWeightDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.food.FoodMwFragment;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.mood.MoodMwFragment;
import ru.ellenor.caloriecounter.training.TrainingMwFragment;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

/** DIARY-1..5: the diary feed, a day page, weigh-in, body measures and a new target weight. */
@RunWith(AppTestRunner.class)
public class DiaryJobsTest {

	/**
	 * Opens the feed by clicking the first child of the diary home tile, checks that the diary
	 * screen is now on top, and returns its list.
	 */
	public static ListView feed(AppDriver d) {
		((ViewGroup) d.find(R.id.mod_diary)).getChildAt(0).performClick();
		AppDriver.idle();
		assertTrue(d.top() instanceof DiaryMwFragment);
		// findShown is used because a screen that has slid away may still hold a view with the
		// same id.
		return (ListView) AppDriver.findShown(d.top().getView(), R.id.list);
	}

	/** DIARY-2 for today (row 60 of the feed). */
	public static DiaryMwFragmentDay todayPage(AppDriver d) {
		// Row 60 is today: the feed has 60 rows on each side of it, and row 59 is tomorrow.
		AppDriver.clickItem(feed(d), 60);
		return (DiaryMwFragmentDay) d.top();
	}

	/**
	 * Only works for views that are TextViews; any other view type fails the cast.
	 */
	public static String shown(AppDriver d, int id) {
		return ((android.widget.TextView) AppDriver.findShown(d.top().getView(), id)).getText().toString();
	}

	/** Types a value into the first (or n-th) weight picker of the top screen and presses OK. */
	public static void typeWeights(AppDriver d, String... values) {
		// One value goes to the single weight picker. Three values go to breast, waist and thigh
		// in that order, and each picker has its own edit_weight field inside.
		int[] views = values.length == 1 ? new int[] {R.id.weightView}
				: new int[] {R.id.measuresBreastView, R.id.measuresWaistView, R.id.measuresThighView};
		for (int i = 0; i < values.length; i++)
			AppDriver.setText(d.top().getView().findViewById(views[i]).findViewById(R.id.edit_weight), values[i]);
		tap(d, R.id.button_ok);
		// Lets the screen's closing animation run so that d.top() is the screen beneath before the
		// caller checks it.
		settle();
	}

	/** DIARY-1, 2: one row a day from 60 days before registration to 60 days ahead; today's page with its meal. */
	@Test
	public void feedListsDaysAndOpensTheDayPage() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text1);
		addBySearch(d, "banana", 200);
		tap(d, R.id.button_ready);

		ListView list = feed(d);
		// 121 rows = 60 days before, today, and 60 days ahead.
		assertEquals(121, list.getCount());
		String todayRow = rows1(list, 60);
		assertTrue(todayRow, todayRow.contains(new java.text.SimpleDateFormat("dd MMMM").format(today().getTime())));
		tap(d, R.id.values);                                       // the other mode: kcal / norm
		todayRow = rows1(list, 60);
		// 200 g of banana gives 178 kcal, so the row shows "178 / " followed by the daily norm.
		assertTrue(todayRow, todayRow.contains("178 / "));

		// Row 59 sits above today, so future days come first in the list.
		AppDriver.clickItem(list, 59);                             // tomorrow
		assertTrue(d.texts().contains("This day is in the future"));
		assertEquals("Planned", shown(d, R.id.consumed_label));
		// A future day has no weigh button.
		assertNull(AppDriver.findShown(d.top().getView(), R.id.button_weigh));
		((ViewGroup) AppDriver.findShown(d.top().getView(), R.id.layout_dishs)).getChildAt(0).performClick();
		addBySearch(d, "apple", 100);                              // a meal planned for tomorrow
		tap(d, R.id.button_ready);
		Calendar tomorrow = today();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		// Meal index 0 is breakfast. The item added on a future day is stored as planned, not
		// eaten.
		assertTrue(DishRecord.getDish(0, tomorrow).getItemsCopy().get(0).isPlanned());
		back(d);

		AppDriver.clickItem(list, 60);
		String page = d.texts();
		assertTrue(page, page.contains("Banana 200 g") && page.contains("Consumed") && page.contains("178 kcal"));
		ViewGroup meals = (ViewGroup) AppDriver.findShown(d.top().getView(), R.id.layout_dishs);
		meals.getChildAt(0).performClick();                        // breakfast
		AppDriver.idle();
		assertEquals("Breakfast", ((FoodMwFragment) d.top()).getCaption());
		assertEquals(1, dishesCount(d));
		back(d);
		tap(d, R.id.layout_trainings);
		assertTrue(d.top() instanceof TrainingMwFragment);
		back(d);
		tap(d, R.id.button_notes);
		assertTrue(d.top() instanceof MoodMwFragment);
	}

	/** The device's back key. */
	public static void back(AppDriver d) {
		// Sends the key to the activity directly, then settles so that the back transition
		// finishes.
		d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/**
	 * Draws a fresh view for a single row through the adapter, so the row need not be on screen,
	 * and collects every text in it.
	 */
	public static String rows1(ListView list, int pos) {
		StringBuilder sb = new StringBuilder();
		ru.ellenor.caloriecounter.food.FoodJobsTest.collect(list.getAdapter().getView(pos, null, list), sb);
		return sb.toString();
	}

	/** DIARY-3: a weigh-in typed in pounds is kept in grams, one live row a day, with its bonus; a value under 30 is raised to 30. */
	@Test
	public void weighInIsSavedForTheDay() {
		AppDriver d = AppDriver.home();
		// The default units are pounds and feet, so the picker reads pounds.
		assertEquals(Units.POUNDS_FEETS, SettingsRecord.getIntValue("units", -1));
		todayPage(d);
		// Takes the bonus count before the weigh-in, so the test can later check that the two
		// saves on the same day add exactly one bonus.
		int bonuses = Bonus.getBonuses(9, 0).size() + Bonus.getBonuses(36, 0).size();
		View weigh = AppDriver.findShown(d.top().getView(), R.id.button_weigh);
		(weigh != null ? weigh : AppDriver.findShown(d.top().getView(), R.id.text_weight)).performClick();
		AppDriver.idle();
		assertTrue(d.top() instanceof DiaryMwFragmentWeigh);
		typeWeights(d, "10");
		// "10" lb is raised to 30 lb and stored in grams: 30000 / 2.20462 ≈ 13607.
		assertEquals((int) (30000 / 2.20462f), WeightRecord.getWeight(today()).getValue());

		shownWeigh(d);
		// Reopens the same day's weigh-in and overwrites it. 165.5 lb becomes (int)(165500 /
		// 2.20462) = 75069 g, and only one record exists for today.
		typeWeights(d, "165.5");
		assertEquals((int) (165500 / 2.20462f), WeightRecord.getWeight(today()).getValue());
		assertEquals(1, WeightRecord.getWeights(today(), today()).size());
		assertTrue(shown(d, R.id.text_weight).startsWith("165.5 lb"));
		assertEquals(bonuses + 1, Bonus.getBonuses(9, 0).size() + Bonus.getBonuses(36, 0).size());
	}

	public static void shownWeigh(AppDriver d) {
		AppDriver.findShown(d.top().getView(), R.id.text_weight).performClick();
		AppDriver.idle();
	}

	/** DIARY-4: breast, waist and thigh typed in inches are kept in centimetres with their tenths, with bonus 25. */
	@Test
	public void bodyMeasuresAreSavedForTheDay() {
		AppDriver d = AppDriver.home();
		todayPage(d);
		tap(d, R.id.button_measures);
		assertTrue(d.top() instanceof DiaryMwFragmentMeasures);
		assertTrue(d.texts().contains("in"));
		typeWeights(d, "38.5", "30.2", "40");
		MeasuresRecord m = MeasuresRecord.getMeasures(today());
		// 38.5 in × 2.54 = 97.79 cm, 30.2 × 2.54 = 76.708 cm and 40 × 2.54 = 101.6 cm.
		assertEquals(97.79f, m.getBreast(), 0.01f);
		assertEquals(76.71f, m.getWaist(), 0.01f);
		assertEquals(101.6f, m.getThigh(), 0.01f);
		// The summary shows whole inches only, with the tenths dropped: 38.5 shows as 38 and 30.2
		// as 30.
		assertEquals("38/30/40", shown(d, R.id.text_measures));
		assertEquals(1, Bonus.getBonuses(25, 0).size());
	}

	/** DIARY-5: at the target the tile asks for a new one; the dialog works in the shown unit and the user record keeps grams. */
	@Test
	public void reachedTargetAsksForANewOne() {
		AppDriver d = AppDriver.home();
		UserRecord user = UserRecord.getUserRecord();
		// The stored start weight is read, or the user's weight if no start weight is stored. It
		// must lie above the target for the target to be reached by losing weight.
		int start = SettingsRecord.getIntValue("start_weight", user.getWeight());
		int target = user.getTargetWeight();
		assertTrue(start > target);
		todayPage(d);
		tap(d, R.id.button_weigh);
		// Makes sure 141 lb is below the target, so this weigh-in reaches it.
		assertTrue(target / 1000f * 2.20462f > 141);
		typeWeights(d, "141");                                     // under the target
		int current = WeightRecord.getWeight(today()).getValue();
		back(d);
		// Two backs leave the weigh screen and the day page. The new-target dialog is then
		// expected on the home screen.
		back(d);

		NewTargetWeightDialog dialog = dialog(NewTargetWeightDialog.class);
		// The suggestion is 2·current − start, converted to pounds. It puts the new target as far
		// below the current weight as the current weight is below the start.
		float suggested = (2 * current - start) / 1000f * 2.20462f;
		assertEquals(suggested, Float.parseFloat(text(dialog, R.id.edit_weight)), 0.1f);
		AppDriver.setText(dialog.findViewById(R.id.edit_weight), "130");
		click(dialog, R.id.button_ok);
		// 130 lb is stored as about 130000 / 2.20462 ≈ 58966 g. The tolerance of 5 g covers the
		// rounding of the conversion.
		assertEquals(130000 / 2.20462f, UserRecord.getUserRecord().getTargetWeight(), 5);
		// Once the new target is accepted, the current weight becomes the new start weight.
		assertEquals(current, SettingsRecord.getIntValue("start_weight", 0));
		assertEquals(1, Bonus.getBonuses(21, 0).size());
		assertTrue(d.texts(), d.texts().contains("10 lb left to the target"));     // not 8, from whole kilograms
		// Checks that the remaining-to-target text still holds after every fragment is redrawn.
		d.activity.refreshAllFragments();
		assertTrue(d.texts(), d.texts().contains("10 lb left to the target"));
	}

	/** DIARY-5, Cancel: the warning, and the bonus on its OK. */
	@Test
	public void cancelledNewTargetWarns() {
		AppDriver d = AppDriver.home();
		// Switches to metric so that the dialog text is in kilograms and can be compared as a
		// plain string.
		SettingsRecord.setIntValue("units", Units.METRIC);
		todayPage(d);
		tap(d, R.id.button_weigh);
		int start = SettingsRecord.getIntValue("start_weight", UserRecord.getUserRecord().getWeight());
		// Types one whole kilogram below the target, in kg, so the target is reached.
		typeWeights(d, String.valueOf(UserRecord.getUserRecord().getTargetWeight() / 1000 - 1));
		back(d);
		back(d);
		NewTargetWeightDialog dialog = dialog(NewTargetWeightDialog.class);
		int current = WeightRecord.getWeight(today()).getValue();
		// Locale.US makes the formatter use a decimal point, to match the one-decimal kg value in
		// the field.
		assertEquals(String.format(java.util.Locale.US, "%.1f", (2 * current - start) / 1000f),
				text(dialog, R.id.edit_weight));
		click(dialog, R.id.button_cancel);
		NotifyDialog warning = dialog(NotifyDialog.class);
		assertTrue(text(warning, R.id.text_message).startsWith("Without a new target weight"));
		click(warning, R.id.button_ok);
		assertEquals(1, Bonus.getBonuses(21, 0).size());
		// After the cancel warning, the target is set to the current weight.
		assertEquals(current, UserRecord.getUserRecord().getTargetWeight());
	}
}
