package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.settle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Training;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.programs.ProgramsLoader;
import ru.ellenor.caloriecounter.programs.model.Program;
import ru.ellenor.caloriecounter.protect.Protect;

/** Rules the training, program and bonus jobs rest on, run on an installed app. */
@RunWith(AppTestRunner.class)
public class RulesTrainingProgramTest {
	@After
	public void drain() {
		settle();
	}

	static TrainingRecord record(long trainingId, int duration, float multiplier, boolean alt) {
		TrainingRecord r = new TrainingRecord();
		r.setTraining(Configuration.getInstance().getTraining(trainingId));
		r.setDuration(duration);
		r.setMultiplier(multiplier);
		r.setAltUnits(alt);
		return r;
	}

	static Calendar day(int fromToday) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, fromToday);
		return c;
	}

	static int planned(Calendar c, int type) {
		int n = 0;
		for (TrainingRecord r : TrainingRecord.getTrainingRecords(c, false))
			if (r.plannedType() == type) n++;
		return n;
	}

	/** kcal = duration · energy / interval · multiplier · kg; alt units apply the multiplier only when the training says so. */
	@Test
	public void trainingEnergyFollowsUnitAndIntensity() {
		AppDriver.installed();
		assertEquals(378, record(2, 30, 1.2f, false).getEnergy(70000), 0.01);  // Running 9 kcal/kg/h
		assertEquals(350, record(2, 5, 1.2f, true).getEnergy(70000), 0.01);    // 5 km, multiplier unused
		assertEquals(168, record(1, 6000, 0.8f, true).getEnergy(70000), 0.01); // Walking, 0.5 per 1000 steps, multiplier used
		assertEquals(210, record(1, 6000, 0f, true).getEnergy(70000), 0.01);   // a zero multiplier is skipped in alt units
		assertEquals(0, record(1, 60, 0f, false).getEnergy(70000), 0.01);      // but zeroes minutes
		assertEquals(0, new TrainingRecord().getEnergy(70000), 0.01);          // no training

		Training custom = new Training(AppDriver.app());                        // as TrainingMwFragmentNew makes it
		custom.setName("Custom");
		custom.setEnergy(7.5f);
		TrainingRecord r = new TrainingRecord();
		r.setTraining(custom);
		r.setDuration(60);
		assertEquals(525, r.getEnergy(70000), 0.01);

		// Ready's bonus rule: trainings of at least 50 kcal in the last 24 h count
		ArrayList<TrainingRecord> day = new ArrayList<>();
		day.add(record(7, 10, 0.8f, false));                                     // yoga 10 min: 23 kcal
		day.add(record(2, 30, 1f, false));
		TrainingRecord old = record(2, 30, 1f, false);
		old.setTimestamp(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
		day.add(old);
		assertEquals(1, Logic.getInstance().trainingWorthBonus(day, 70000));
		assertFalse(Logic.getInstance().isRegularTraining(1));
		day.get(1).add();
		assertTrue(Logic.getInstance().isRegularTraining(1));
		assertFalse(Logic.getInstance().isRegularTraining(2));
	}

	/** Import takes only programs missing or older than the list; starting replaces earlier plans and merges into existing meals. */
	@Test
	public void programImportAndStartKeepPlansConsistent() throws Exception {
		AppDriver d = AppDriver.home();
		android.database.sqlite.SQLiteDatabase db = History.getInstance().getDatabase();
		long day2 = new Program(db, 2).getDays().get(0).getId();
		Program.clearById(db, 3);
		ProgramsLoader.getInstance().updatePrograms(AppDriver.app());
		assertEquals(7, new Program(db, 3).getDays().size());                  // missing: imported again
		assertEquals(day2, new Program(db, 2).getDays().get(0).getId());       // up to date: left alone

		DishRecord breakfast = new DishRecord();                                 // the user's own breakfast today
		breakfast.setEating(0);
		breakfast.setTimestamp(new Date());
		breakfast.addFood(new DishRecordItem(Configuration.getInstance().getFoodWithId(1102014), 300));
		breakfast.save();
		TrainingRecord own = record(2, 30, 1f, false);
		own.add();

		ProgramsLoader.startProgram(3);
		ProgramsLoader.startProgram(2);                                          // a second start replaces the first one's plans
		assertEquals(2, SettingsRecord.getIntValue("program", 0));
		assertEquals(1, planned(day(0), TrainingRecord.AUTO_PLANNED));
		assertEquals(1, planned(day(6), TrainingRecord.AUTO_PLANNED));
		assertEquals(1, planned(day(0), TrainingRecord.NOT_PLANNED));          // the user's training stays
		DishRecord merged = DishRecord.getDish(0, day(0));
		assertEquals(3, merged.getFoodCount());                                  // own water + program's 2 dishes
		assertEquals(0, merged.getItems().get(0).plannedType());
		assertEquals(1, merged.getItems().get(2).plannedType());

		// the day's norm is the program's while it runs, the user's own when set by hand
		assertEquals(1500, History.getInstance().getNormEnergy(day(3)).getValue());
		assertNotEquals(1500, History.getInstance().getNormEnergy(day(20)).getValue());
		SettingsRecord.setBoolValue("manual_calories", true);
		assertNotEquals(1500, History.getInstance().getNormEnergy(day(3)).getValue());
		SettingsRecord.setBoolValue("manual_calories", false);
	}

	/** Levels by bonus total, the next target, and the discount ladder during and after the trial. */
	@Test
	public void bonusLevelsAndDiscounts() {
		AppDriver d = AppDriver.installed();
		int[][] levels = {{0, 0, 30}, {29, 0, 30}, {30, 1, 70}, {99, 2, 100}, {100, 3, 150}, {150, 4, 300}, {1999, 6, 2000}, {2500, 7, 4000}};
		for (int[] l : levels) {
			assertEquals("level of " + l[0], l[1], Level.getLevel(l[0]));
			assertEquals("next after " + l[0], l[2], Level.getNextBonus(l[0]));
		}

		Protect p = Protect.getInstance();
		assertEquals(1, p.getDiscount(d.activity));
		Bonus.addBonus(Bonus.ADMIN_BONUS, 70);
		assertEquals(2, p.getDiscount(d.activity));
		Bonus.addBonus(Bonus.ADMIN_BONUS, 30);
		assertEquals(3, p.getDiscount(d.activity));
		Bonus.addBonus(Bonus.ADMIN_BONUS, 50);
		assertEquals(5, p.getDiscount(d.activity));                              // 150 while the trial runs
		int now = (int) (System.currentTimeMillis() / 1000);
		SettingsRecord.setIntValue(Protect.firstStartTimeTag, now - 10 * 24 * 3600);
		SettingsRecord.setIntValue(Protect.lastStartTimeTag, now - 10 * 24 * 3600);
		assertEquals(0, p.getRemainingDays(d.activity));
		assertEquals(3, p.getDiscount(d.activity));                              // trial over
		SettingsRecord.setBoolValue("pro_features_free", true);
		assertEquals(4, p.getDiscount(d.activity));

		// award windows: since-last and per-window counts; nothing at all when bonuses are off
		Bonus.addBonus(8, 3);
		assertEquals(Integer.MAX_VALUE, Bonus.checkBonuses(8, 0, 3600));
		assertEquals(1, Bonus.checkBonuses(8, 0, 0));
		assertEquals(0, Bonus.checkBonuses(35, 57600, 0));
		SettingsRecord.setBoolValue("disable_bonuses", true);
		assertEquals(Integer.MAX_VALUE, Bonus.checkBonuses(35, 57600, 0));
	}
}
