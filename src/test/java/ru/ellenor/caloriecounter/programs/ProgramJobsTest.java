/*
 * Tests diet programs end to end: the import of programs and recipe books at first start, the
 * programs list and the locking of the paid program, the details and schedule screens, and
 * starting, cancelling and finishing a program. UI helpers such as openDetails and
 * startTwoLightWeeks navigate the screens. plannedFood, autoPlannedTrainings and count read
 * results straight from the model and the database. Program state lives in the SettingsRecord keys
 * "program", "program_start" and "program_start_weight". The finish test moves "program_start"
 * back before a restart. tile, settle, the dialog helpers and serverState are shared from
 * TrainingJobsTest.
 */
package ru.ellenor.caloriecounter.programs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.clickInDialog;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.dialogText;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.serverState;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.settle;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.tile;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.ContactMwFragment;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.RootMwFragment;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.recipe.model.Recipe;
import ru.ellenor.caloriecounter.recipe.model.RecipeBook;

@RunWith(AppTestRunner.class)
public class ProgramJobsTest {
	/**
	 * Runs after every test so that work posted during the test does not leak into the next one.
	 */
	@After
	public void drain() {
		settle();
	}

	/**
	 * The list with id R.id.list on the current screen, used both for the programs list and for
	 * the schedule.
	 */
	static ListView list(AppDriver d) {
		return (ListView) d.find(R.id.list);
	}

	static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Program list row by name; rows are the app's ProgramItem views. */
	static int rowOf(AppDriver d, String name) {
		ListView l = list(d);
		// Only the laid-out children are searched, and the match must be exact. The child index is
		// then used as a list position, and the two agree while the list starts at its first row.
		for (int i = 0; i < l.getChildCount(); i++)
			if (rowText(l.getChildAt(i), R.id.name).equals(name)) return i;
		// Fails the test with the missing name instead of returning a bad index.
		throw new AssertionError("no program row " + name);
	}

	/**
	 * Each step asserts the screen on top, so a failed navigation stops right here.
	 */
	static void openDetails(AppDriver d, String name) {
		tile(d, R.id.mod_programs);
		assertTrue(d.top() instanceof ProgramsListMwFragment);
		AppDriver.clickItem(list(d), rowOf(d, name));
		settle();
		assertTrue(d.top() instanceof ProgramMwFragment);
	}

	/**
	 * The start button asks for a confirmation, which is accepted. After settling, the root screen
	 * must be back on top. Other tests in this class also use this helper.
	 */
	public static void startTwoLightWeeks(AppDriver d) {
		openDetails(d, "Two light weeks");
		d.click(R.id.start);
		d.click(R.id.button_ok);                                                   // confirm
		settle();
		assertTrue(d.top() instanceof RootMwFragment);
	}

	/**
	 * Positive values are days ahead and negative values days back; the time of day is kept.
	 */
	static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, fromToday);
		return c;
	}

	/**
	 * Collects the items of every dish of the day whose planned type is 1. The cast is needed
	 * because getItems is iterated as plain objects.
	 */
	static List<DishRecordItem> plannedFood(Calendar c) {
		List<DishRecordItem> l = new ArrayList<>();
		for (DishRecord dish : DishRecord.getDishs(c, false))
			for (Object o : dish.getItems())
				if (((DishRecordItem) o).plannedType() == 1) l.add((DishRecordItem) o);
		return l;
	}

	/**
	 * Counts only trainings of type AUTO_PLANNED and leaves out those planned any other way.
	 */
	static int autoPlannedTrainings(Calendar c) {
		int n = 0;
		for (TrainingRecord r : TrainingRecord.getTrainingRecords(c, false))
			if (r.plannedType() == TrainingRecord.AUTO_PLANNED) n++;
		return n;
	}

	/**
	 * Counts every row of the table; the cursor is closed before returning.
	 */
	static int count(String table) {
		Cursor c = History.getInstance().getDatabase().query(table, null, null, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** PROG-7, PROG-8: programs and recipe books are imported at the first start and not again at the next. */
	@Test
	public void programsAndRecipesAreImportedOnce() throws Exception {
		AppDriver d = AppDriver.installed();
		Program two = new Program(History.getInstance().getDatabase(), 2);
		assertEquals("Two light weeks", two.getHeader().getName());
		assertEquals(14, two.getDays().size());                                    // day copies expanded
		// The last of the 14 days, index 13, has 1500 calories.
		assertEquals(1500, (int) two.getDays().get(13).getCalories());
		assertEquals(7, new Program(History.getInstance().getDatabase(), 3).getDays().size());
		assertTrue(Configuration.getInstance().getDefaultProgram() != null);      // id 1, the hint program
		RecipeBook book = new RecipeBook(History.getInstance().getDatabase(), 1);
		assertEquals("Salads", book.getName());
		assertEquals(1, book.getVersion());
		Cursor c = History.getInstance().getDatabase().query("recipes", null, null, null, null, null, "_id");
		c.moveToFirst();
		assertEquals("Greek salad", new Recipe(c).getName());
		c.close();
		// The first day's id and the row counts are kept so they can be compared after a restart.
		// Equal values mean nothing was imported a second time.
		long dayId = two.getDays().get(0).getId();
		int recipes = count("recipes"), sources = count("recipesources");
		assertEquals(2, recipes);
		assertEquals(6, sources);

		// The restart goes through the app's start again, and waitStartup waits for it, so any
		// import at start has had its chance to run.
		d = d.restart(null);
		d.waitStartup();
		assertEquals(dayId, new Program(History.getInstance().getDatabase(), 2).getDays().get(0).getId());
		assertEquals(recipes, count("recipes"));
		assertEquals(sources, count("recipesources"));
	}

	/** PROG-1: the list shows the programs but the hidden default; the paid one is locked and leads to the purchase screen; the last row opens the contact form. */
	@Test
	public void paidProgramIsLockedWhileUnpaid() {
		AppDriver d = AppDriver.home();
		tile(d, R.id.mod_programs);
		assertEquals(d.activity.getString(R.string.no_current_program), d.textOf(R.id.text_tip));
		assertEquals(3, list(d).getCount());                       // two programs and the contact row
		// Position 2 is the contact row that follows the two programs.
		AppDriver.clickItem(list(d), 2);
		assertTrue(d.top() instanceof ContactMwFragment);
		// Back to the list; the settle lets it lay out its rows again before they are read.
		d.activity.popFragment();
		settle();
		View free = list(d).getChildAt(rowOf(d, "Two light weeks")), paid = list(d).getChildAt(rowOf(d, "Fitness week"));
		// The free program's lock is invisible and the paid one's is visible.
		assertEquals(View.INVISIBLE, free.findViewById(R.id.lock).getVisibility());
		assertEquals(View.VISIBLE, paid.findViewById(R.id.lock).getVisibility());

		AppDriver.clickItem(list(d), rowOf(d, "Fitness week"));
		settle();
		// For the unpaid program the start button reads as purchase. Pressing it opens the
		// purchase screen and leaves "program" at 0.
		assertEquals(d.activity.getString(R.string.button_purchase), d.textOf(R.id.start));
		d.click(R.id.start);
		settle();
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals(0, SettingsRecord.getIntValue("program", 0));
	}

	/** PROG-3, PROG-5: details of a program and its day-by-day schedule. */
	@Test
	public void detailsAndScheduleShowTheProgram() {
		AppDriver d = AppDriver.home();
		openDetails(d, "Two light weeks");
		assertEquals("Two light weeks", d.textOf(R.id.name));
		assertEquals("14 days", d.textOf(R.id.duration));
		assertTrue(d.textOf(R.id.description).startsWith("Two weeks of light meals"));
		assertEquals(d.activity.getString(R.string.start), d.textOf(R.id.start));
		d.click(R.id.schedule);
		settle();
		assertTrue(d.top() instanceof ProgramPlanMwFragment);
		assertEquals(14, list(d).getCount());
		// The joined screen texts are searched for the first day's meal line, its training and its
		// length.
		String first = d.texts();
		assertTrue(first.contains("day 1\nBreakfast\nOatmeal porridge on water - 250 g"));
		assertTrue(first.contains("Walking"));
		assertTrue(first.contains("40 min"));
	}

	/** PROG-4: starting a free program plans its trainings and meals for the coming days and sets the calorie norm. */
	@Test
	public void startingAProgramPlansTheComingDays() {
		AppDriver d = AppDriver.home();
		// The weight before the start must be stored as program_start_weight.
		int weight = History.getInstance().getCurrentWeight();
		startTwoLightWeeks(d);

		assertEquals(2, SettingsRecord.getIntValue("program", 0));
		assertEquals(weight, SettingsRecord.getIntValue("program_start_weight", 0));
		// Trainings are planned for days 0 to 13 and none on day 14, matching the program's 14
		// days.
		assertEquals(1, autoPlannedTrainings(day(0)));
		assertEquals(1, autoPlannedTrainings(day(13)));
		assertEquals(0, autoPlannedTrainings(day(14)));
		assertEquals(10, plannedFood(day(0)).size());                             // day 1: 2+1+3+1+2+1 dishes
		assertFalse(plannedFood(day(5)).isEmpty());
		// Tomorrow's norm comes from the program's daily calories, 1500, and not from the formula.
		assertEquals(1500, History.getInstance().getNormEnergy(day(1)).getValue());
		assertTrue(d.texts().contains("Day 1 of 14"));
	}

	/** PROG-2: cancelling the running program removes its plans from today on. */
	@Test
	public void cancellingAProgramRemovesItsPlans() {
		AppDriver d = AppDriver.home();
		startTwoLightWeeks(d);
		tile(d, R.id.mod_programs);
		assertEquals(d.activity.getString(R.string.current_program) + " Two light weeks", d.textOf(R.id.text_tip));
		d.click(R.id.text_cancel);
		// The first confirmation is dismissed, and the program must stay set at 2.
		d.click(R.id.button_cancel);                                               // not yet
		assertEquals(2, SettingsRecord.getIntValue("program", 0));
		d.click(R.id.text_cancel);
		d.click(R.id.button_ok);
		settle();

		assertEquals(0, SettingsRecord.getIntValue("program", 0));
		assertEquals(d.activity.getString(R.string.no_current_program), d.textOf(R.id.text_tip));
		// Neither auto-planned trainings nor planned food remain, today or a week ahead.
		assertEquals(0, autoPlannedTrainings(day(0)) + autoPlannedTrainings(day(7)));
		assertTrue(plannedFood(day(0)).isEmpty() && plannedFood(day(7)).isEmpty());
	}

	/** PROG-6: when the program's days are over, the finish dialog shows the change, sends its stat and ends the program. */
	@Test
	public void finishedProgramReportsItsResult() {
		AppDriver d = AppDriver.home();
		startTwoLightWeeks(d);
		int start = SettingsRecord.getIntValue("program_start_weight", 0);
		// two weeks later, 3 kg lighter
		SettingsRecord.setIntValue("program_start", SettingsRecord.getIntValue("program_start", 0) - 14 * 24 * 3600);
		WeightRecord w = new WeightRecord();
		// Weights here are in thousandths of a kilogram: 3000 is 3 kg. A start of 80000 gives an
		// end_weight of "77.0", since (80000 − 3000) / 1000f = 77.0.
		w.setValue(start - 3000);
		w.save();
		// The number of pieces when splitting on "weigh_count" grows by one with each stat that
		// carries it, so a larger count later means a new stat arrived.
		int sent = serverState().split("\"weigh_count\"").length;

		d = d.restart(null);
		d.waitStartup();
		settle();
		d.click(R.id.button_ok);                                                   // the start tip
		settle();
		AppDriver.waitFor("program stat", () -> serverState().split("\"weigh_count\"").length > sent);
		// Takes the text from the last "{" before the last "weigh_count" to the end, which is the
		// newest stat.
		String stat = serverState().substring(serverState().lastIndexOf("{", serverState().lastIndexOf("\"weigh_count\"")));
		assertTrue(stat, stat.contains("\"program_id\":\"2\"") && stat.contains("\"end_weight\":\"" + (start - 3000) / 1000f + "\""));
		assertEquals(d.activity.getString(R.string.weight_loss), dialogText(R.id.weight_loss_label));
		clickInDialog(R.id.button_ok);
		settle();
		assertEquals(0, SettingsRecord.getIntValue("program", 0));
		assertEquals(1, Bonus.getBonuses(21, 0).size());                           // 3 kg > 80 % of the 3 kg aimed at
	}
}
