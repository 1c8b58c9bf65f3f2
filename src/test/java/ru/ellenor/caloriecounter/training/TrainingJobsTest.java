package ru.ellenor.caloriecounter.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;

@RunWith(AppTestRunner.class)
public class TrainingJobsTest {
	// ---- helpers shared by this tests ----

	/** Taps a home tile (the view inside its container). */
	public static void tile(AppDriver d, int container) {
		settle();
		((ViewGroup) d.find(container)).getChildAt(0).performClick();
		settle();
	}

	/** Lets delayed UI work run: layout frames and the first-visit help pages, which the user taps away. */
	public static void settle() {
		try {
			Thread.sleep(650);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
		for (Dialog dlg : AppDriver.shownDialogs())
			for (int i = 0; i < 10 && dlg instanceof HelpDialog && dlg.isShowing(); i++) {
				((ViewGroup) dlg.findViewById(android.R.id.content)).getChildAt(0).performClick();
				AppDriver.idle();
			}
	}

	/** A view in one of the open dialogs, newest first (help pages tapped away may be newer). */
	public static View inDialog(int id) {
		List<Dialog> open = AppDriver.shownDialogs();
		for (int i = open.size() - 1; i >= 0; i--) {
			View v = AppDriver.findShown(open.get(i).getWindow().getDecorView(), id);
			if (v != null) return v;
		}
		throw new AssertionError("no open dialog shows " + AppDriver.app().getResources().getResourceName(id));
	}

	public static String dialogText(int id) {
		return ((android.widget.TextView) inDialog(id)).getText().toString();
	}

	public static void clickInDialog(int id) {
		inDialog(id).performClick();
		AppDriver.idle();
	}

	/** A finger tap (down, up) on a view that reads touches itself. */
	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppDriver.idle();
		settle();
	}

	/** What the stand-in server has received so far. */
	public static String serverState() {
		try {
			return new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	public static String lastToast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void pickCatalogue(AppDriver d, String name) {
		ListView list = (ListView) d.find(R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (((Training) list.getItemAtPosition(i)).getName().equals(name)) {
				AppDriver.clickItem(list, i);
				settle();
				return;
			}
		throw new AssertionError("no " + name + " in the catalogue");
	}

	static View row(AppDriver d, int i) {
		return ((ListView) d.find(R.id.list_trainings)).getChildAt(i);
	}

	static List<TrainingRecord> today() {
		return TrainingRecord.getTrainingRecords(Calendar.getInstance(), false);
	}

	static AppDriver trainingScreen() {
		AppDriver d = AppDriver.home();
		tile(d, R.id.mod_training);
		assertTrue(d.top() instanceof TrainingMwFragment);
		return d;
	}

	/** Delayed help pages of the last screen come before the next test's new "process". */
	@After
	public void drain() {
		settle();
	}

	// ---- jobs ----

	/** TRAIN-1, TRAIN-2: two trainings from the catalogue, one by intensity in minutes, one in its alt unit; Ready gives bonuses. */
	@Test
	public void trainingsAddedFromCatalogueAreListedForTheDay() {
		AppDriver d = trainingScreen();
		assertEquals(d.activity.getString(R.string.training_text_no_trainings), d.textOf(R.id.tip));

		pickCatalogue(d, "Running");
		((RadioGroup) d.find(R.id.intens_group)).getChildAt(2).performClick();    // Intense
		AppDriver.setText(d.find(R.id.edit_weight), "30");
		int weight = ru.ellenor.caloriecounter.History.getInstance().getCurrentWeight();
		int kcal = (int) (30 * 9.0f / 60 * 1.2f * (weight / 1000f));
		assertEquals("30 min: " + kcal + " kcal", d.textOf(R.id.text_calories));
		d.click(R.id.button_ok);
		settle();

		pickCatalogue(d, "Walking");
		((RadioGroup) d.find(R.id.alt_group)).getChildAt(1).performClick();       // steps
		AppDriver.setText(d.find(R.id.edit_weight), "6000");
		d.click(R.id.button_ok);
		settle();

		assertTrue(d.texts().contains("Running, Intense, 30 min\n" + kcal + " kcal"));
		assertTrue(d.texts().contains("Walking, Light, 6000 steps"));
		List<TrainingRecord> recs = today();
		assertEquals(2, recs.size());
		TrainingRecord run = recs.get(0), walk = recs.get(1);
		assertEquals(2, run.getTraining().getID());
		assertEquals(1.2f, run.getMultiplier(), 0.001);
		assertFalse(run.isAltUnits() || run.isPlanned());
		assertTrue(walk.isAltUnits());
		assertEquals(6000, walk.getDuration());

		d.click(R.id.button_ready);                                                // 8 for the first, 35 for the second
		assertEquals(1, Bonus.getBonuses(8, 0).size());
		assertEquals(1, Bonus.getBonuses(35, 0).size());
		assertEquals(10 + 3 + 1, Bonus.getBonusTotal());
		assertTrue(d.top() instanceof ru.ellenor.caloriecounter.RootMwFragment);
		assertTrue(d.texts().contains("Trainings: 2"));
	}

	/** TRAIN-3: a custom training (first with an energy out of range, then none), sent to the server, used, then deleted. */
	@Test
	public void customTrainingIsSavedSentAndDeleted() {
		AppDriver d = trainingScreen();
		String name = "Rowing " + System.nanoTime();
		d.click(R.id.button_no_training);
		AppDriver.setText(d.find(R.id.name), name);
		for (String wrong : new String[] {"150", ""}) {
			AppDriver.setText(d.find(R.id.value), wrong);
			d.click(R.id.button_ready);
			assertTrue(wrong, d.texts().contains(d.activity.getString(R.string.new_training_error)));
			AppDriver.shownDialogs().forEach(Dialog::dismiss);
		}
		AppDriver.setText(d.find(R.id.value), "7.5");
		d.click(R.id.button_ready);
		settle();

		assertEquals(d.activity.getString(R.string.new_training_sent), lastToast());
		assertTrue(serverState().contains("\"training\":\"" + name + "\",\"value\":7.5"));
		assertTrue(d.top() instanceof TrainingMwFragment);
		Training custom = Configuration.getInstance().getTrainings().stream().filter(t -> t.getName().equals(name)).findFirst().get();
		assertTrue(custom.getID() >= 700 && custom.isUserChanged());

		pickCatalogue(d, name);
		d.click(R.id.button_ok);
		settle();
		assertEquals(1, today().size());

		ListView list = (ListView) d.find(R.id.list);
		int pos = Configuration.getInstance().getTrainings().indexOf(custom);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos);
		settle();
		assertEquals(name, d.textOf(R.id.name));
		d.click(R.id.button_delete);
		d.click(R.id.button_ok);                                                   // confirm
		settle();

		assertTrue(d.top() instanceof TrainingMwFragment);
		assertFalse(Configuration.getInstance().getTrainings().contains(custom));
		assertEquals(0, today().size());                                           // its records went with it
		assertEquals(d.activity.getString(R.string.training_text_no_trainings), d.textOf(R.id.tip));

		d = d.restart(null);                                                       // stays deleted on the next start
		d.waitStartup();
		assertFalse(Configuration.getInstance().getTrainings().stream().anyMatch(t -> t.getName().equals(name)));
		SettingsRecord.setIntValue("trainings_update_date", 0);                    // and after a catalogue update
		d = d.restart(null);
		d.waitStartup();
		assertFalse(Configuration.getInstance().getTrainings().stream().anyMatch(t -> t.getName().equals(name)));
	}

	/** TRAIN-4: the hint offers the program's trainings for the day; Use plans them, replacing earlier planned ones. */
	@Test
	public void hintPlansTheProgramTrainings() {
		AppDriver d = trainingScreen();
		d.click(R.id.button_hint);
		settle();
		String offered = d.texts();
		d.click(R.id.another);
		d.click(R.id.use);
		settle();
		d.click(R.id.button_hint);
		d.click(R.id.use);
		settle();

		List<TrainingRecord> recs = today();
		assertEquals(1, recs.size());                                              // program 1 plans one training a day
		assertEquals(TrainingRecord.USER_PLANNED, recs.get(0).plannedType());
		assertTrue(offered.contains(", 30 min") || offered.contains(", 40 min"));
		assertNotNull(row(d, 0));
		assertTrue(d.texts().contains(recs.get(0).getTraining().getName() + ", "));
	}

	/** TRAIN-5: a row opens the details dialog: edit the duration, complete a planned record, delete after confirm. */
	@Test
	public void loggedTrainingIsEditedCompletedAndDeleted() {
		AppDriver d = trainingScreen();
		pickCatalogue(d, "Yoga");
		d.click(R.id.button_ok);
		settle();
		d.click(R.id.button_hint);
		d.click(R.id.use);
		settle();
		assertEquals(2, today().size());

		tap(row(d, 0));                                                            // Yoga, done
		assertEquals("Yoga", d.textOf(R.id.training_name));
		assertEquals(d.activity.getString(R.string.button_ok), d.textOf(R.id.button_ok));
		AppDriver.setText(d.find(R.id.edit_weight), "45");
		d.click(R.id.button_ok);
		settle();
		assertEquals(45, today().get(0).getDuration());
		assertTrue(d.texts().contains("Yoga, Light, 45 min"));

		tap(row(d, 1));                                                            // planned from the hint, due today
		assertEquals(d.activity.getString(R.string.button_done), d.textOf(R.id.button_ok));
		d.click(R.id.button_ok);
		settle();
		assertFalse(today().get(1).isPlanned());

		tap(row(d, 0));
		d.click(R.id.button_delete);
		assertEquals(d.activity.getString(R.string.training_message_remove), d.textOf(R.id.text_message));
		d.click(R.id.button_cancel);
		assertEquals(2, today().size());
		tap(row(d, 0));
		d.click(R.id.button_delete);
		d.click(R.id.button_ok);
		settle();
		assertEquals(1, today().size());
		assertFalse(d.texts().contains("Yoga, "));
	}
}
