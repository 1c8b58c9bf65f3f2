/*
 * Checks the rules the start, home and settings screens depend on, using the database and helper
 * classes directly instead of screens. Most tests begin with freshDb, which resets the process and
 * builds a new History. Only logicRules brings the app up to home, because it needs an Activity
 * for its strings. Reminder checks go through remind, which reschedules from the current settings
 * and reads the alarms back with SettingsJobsTest.alarms. CalendarUtils is tested under a fixed
 * time zone that is always restored afterwards.
 */
package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;
import ru.ellenor.caloriecounter.utils.CalendarUtils;
import ru.ellenor.caloriecounter.utils.Convertor;

/** Rules the start, home and settings jobs rest on: reminder hours, unit conversion, day arithmetic, Logic. */
@RunWith(AppTestRunner.class)
public class RulesCoreTest {
	/** Home's delayed help (a plain thread, 500 ms) of this test lands here, not in the next test's new process. */
	@After
	public void settleDelayedHelp() throws InterruptedException {
		// Waiting 600 ms covers the 500 ms delay with some margin; idle then runs whatever the
		// thread queued on the main looper.
		Thread.sleep(600);
		AppDriver.idle();
	}

	/** A fresh DB as after install (default settings rows), without the app's screens. */
	static void freshDb() {
		// The reset must come first so that History.init builds its rows in a new database and not
		// on state left by an earlier test.
		AppDriver.resetProcess();
		History.init(AppDriver.app(), null);
	}

	/**
	 * In the result string the key is the hour and the value is the reminder type: 2 is a meal, 1
	 * the daily reminder and 3 water, as the assert messages below read it; keys are sorted, so
	 * "{9=2, 14=2, 20=2}" can be compared literally.
	 */
	static String remind() {
		ReminderHelper.instance().updateReminders(AppDriver.app());
		return SettingsJobsTest.alarms().toString();
	}

	/** SET-3: which hour gets which reminder, what wins a shared hour, and what is cancelled. */
	@Test
	public void reminderHoursFollowSettings() {
		freshDb();
		assertEquals("meals at the default hours, no daily with meals", "{9=2, 14=2, 20=2}", remind());
		String title = ShadowsHelper.extraAt(9, ReminderHelper.EXTRA_NOTIFY_TITLE);
		assertEquals(AppDriver.app().getString(R.string.notify_breakfast_title), title);

		// Turning meals off and daily on must cancel the meal alarms already set at 9, 14 and 20;
		// the daily one shows up alone at 21.
		SettingsRecord.setBoolValue("notify_food", false);
		SettingsRecord.setBoolValue("notify_daily", true);
		assertEquals("daily only, meal hours cancelled", "{21=1}", remind());

		// Water every hour from 19 to 21 includes both ends, yet 21 keeps type 1, so the daily
		// reminder takes a shared hour ahead of water.
		SettingsRecord.setIntValue("water_reminders", ReminderHelper.WATER_REMINDER_1_HOUR);
		SettingsRecord.setIntValue("water_reminder_start", 19);
		SettingsRecord.setIntValue("water_reminder_end", 21);
		assertEquals("daily wins its hour, water hourly up to the end hour", "{19=3, 20=3, 21=1}", remind());

		// Daily is now off and meals are still off, so only water could schedule; a start hour
		// after the end hour gives no alarms at all.
		SettingsRecord.setBoolValue("notify_daily", false);
		SettingsRecord.setIntValue("water_reminders", ReminderHelper.WATER_REMINDER_2_HOURS);
		SettingsRecord.setIntValue("water_reminder_start", 22);
		SettingsRecord.setIntValue("water_reminder_end", 10);
		assertEquals("start after end: nothing", "{}", remind());

		// Every 2 hours from 0 to 23 gives hours 0, 2, …, 22, which is the 12 alarms counted at
		// the end.
		SettingsRecord.setIntValue("water_reminder_start", 0);
		SettingsRecord.setIntValue("water_reminder_end", 23);
		remind();
		long now = System.currentTimeMillis();
		AlarmManager am = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) {
			// The PendingIntent request code is the hour, so each first trigger must fall on
			// exactly that hour and minute 0, and within the next 24 hours.
			int hour = Shadows.shadowOf(a.operation).getRequestCode();
			assertTrue("first alarm within the next day", a.triggerAtTime > now && a.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(a.triggerAtTime);
			assertEquals(hour, c.get(Calendar.HOUR_OF_DAY));
			assertEquals(0, c.get(Calendar.MINUTE));
		}
		assertEquals(12, Shadows.shadowOf(am).getScheduledAlarms().size());
	}

	static class ShadowsHelper {
		/**
		 * This reads a string extra from the intent saved in the alarm scheduled for the given
		 * hour.
		 */
		static String extraAt(int hour, String extra) {
			return Shadows.shadowOf(SettingsJobsTest.alarmAt(hour)).getSavedIntent().getStringExtra(extra);
		}
	}

	/** Convertor: pure factors in kg/cm, pounds and feet/inches when "units" says so. */
	@Test
	public void convertorScalesByUnits() {
		freshDb();
		// With metric units the factors are 1: weight goes in and out unchanged and lengths stay
		// in cm, while CmToIn converts whatever the setting is.
		SettingsRecord.setIntValue("units", Units.METRIC);
		assertEquals(72500f, Convertor.KgToWeight(72500f), 0);
		assertEquals(80f, Convertor.CmToMeasures(80f), 0);
		assertEquals("kg", Convertor.weightUnit(AppDriver.app()));
		assertEquals("cm", Convertor.measureUnit(AppDriver.app()));
		assertEquals(39.37f, Convertor.CmToIn(100f), 0.01f);

		SettingsRecord.setIntValue("units", Units.POUNDS_FEETS);
		// 100 kg gives 220.462 lb; a round trip through the conversion and back may drift by up to
		// 0.5, and 80 cm gives 31.5 in.
		assertEquals(220.462f, Convertor.KgToWeight(100f), 0.001f);
		assertEquals(100000f, Convertor.WeightToKg(Convertor.KgToWeight(100000f)), 0.5f);
		assertEquals(31.5f, Convertor.CmToMeasures(80f), 0.01f);
		assertEquals(80f, Convertor.MeasuresToCm(Convertor.CmToMeasures(80f)), 0.001f);
		assertEquals("lb", Convertor.weightUnit(AppDriver.app()));
		assertEquals("in", Convertor.measureUnit(AppDriver.app()));
		assertEquals(39.37f, Convertor.CmToIn(100f), 0.01f);
		// Each row is cm, feet and inches; the cm value is rounded to whole inches before
		// splitting, e.g. 185 cm is 72.8 in, which gives 73 in = 6'1, and 152 cm is 59.8 in, which
		// gives 60 in = 5'0.
		int[][] heights = {{185, 6, 1}, {152, 5, 0}, {182, 6, 0}, {30, 1, 0}, {300, 9, 10}};
		for (int[] h : heights) {
			Convertor.NMHeight ft = Convertor.CmToFt(h[0]);
			assertEquals(h[0] + " cm", h[1] + "'" + h[2], ft.ft + "'" + ft.in);
		}
		// 5 ft 11 in is 71 in, and 71 × 2.54 = 180.34 cm.
		assertEquals(180.34f, Convertor.FtToCm(5, 11), 0.001f);
	}

	/** CalendarUtils: whole days whatever the time of day or a daylight saving change; in-place day steps. */
	@Test
	public void calendarDays() {
		TimeZone tz = TimeZone.getDefault();
		try {
			// The zone is fixed so that the clock changes fall where the dates below expect them;
			// the finally block puts the old zone back for later tests.
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			Calendar a = new GregorianCalendar(2024, Calendar.MARCH, 30, 23, 30);
			Calendar b = new GregorianCalendar(2024, Calendar.MARCH, 31, 0, 15);
			// Only 45 minutes separate a and b, yet they are on different calendar dates, so the
			// answer is 1. The sign follows the argument order.
			assertEquals(1, CalendarUtils.daysBeetwen(a, b));
			assertEquals(-1, CalendarUtils.daysBeetwen(b, a));
			assertEquals(0, CalendarUtils.daysBeetwen(b, new GregorianCalendar(2024, Calendar.MARCH, 31, 23, 59)));
			assertEquals(7, CalendarUtils.daysBeetwen(new GregorianCalendar(2024, Calendar.OCTOBER, 24, 1, 0),
					new GregorianCalendar(2024, Calendar.OCTOBER, 31, 0, 30)));
			// 2024 is a leap year, so the year counts as 366 days.
			assertEquals(366, CalendarUtils.daysBeetwen(new GregorianCalendar(2024, 0, 1), new GregorianCalendar(2025, 0, 1)));
			assertEquals(23, a.get(Calendar.HOUR_OF_DAY));            // arguments untouched

			Calendar c = CalendarUtils.create(new GregorianCalendar(2024, Calendar.MARCH, 1, 8, 0).getTime());
			// Stepping back one day from 1 March 2024 gives 29 February, the leap day; another 60
			// days lands on 31 December 2023.
			CalendarUtils.subDays(c, 1);
			assertEquals(29, c.get(Calendar.DAY_OF_MONTH));
			CalendarUtils.subDays(c, 60);
			assertEquals(2023, c.get(Calendar.YEAR));
			assertEquals(Calendar.DECEMBER, c.get(Calendar.MONTH));
			assertEquals(31, c.get(Calendar.DAY_OF_MONTH));
			// incDay crosses the year boundary and keeps the time of day, 8 o'clock.
			CalendarUtils.incDay(c);
			assertEquals(2024, c.get(Calendar.YEAR));
			assertEquals(1, c.get(Calendar.DAY_OF_MONTH));
			assertEquals(8, c.get(Calendar.HOUR_OF_DAY));
		} finally {
			TimeZone.setDefault(tz);
		}
	}

	/** Logic: units by country, weight strategy, exit questions by run, free pro features, norms, calorie advice. */
	@Test
	public void logicRules() {
		AppDriver d = AppDriver.home();
		Logic logic = Logic.getInstance();
		// These contexts differ from the app's only in locale; both US and UK give non-metric
		// units.
		Context us = AppDriver.app().createConfigurationContext(configWith(Locale.US));
		Context russia = AppDriver.app().createConfigurationContext(configWith(new Locale("ru", "RU")));
		assertFalse(logic.isMetricUnits(us));
		assertFalse(logic.isMetricUnits(AppDriver.app().createConfigurationContext(configWith(Locale.UK))));
		assertTrue(logic.isMetricUnits(russia));

		UserRecord u = UserRecord.getUserRecord();
		// Against a 70000 target, 70001 still counts as keeping the weight, while 70002 is loss
		// and 69998 is gain.
		u.setTargetWeight(70000);
		assertEquals(Logic.STRATEGY_SAVE, logic.getWeightStrategy(u, 70001));
		assertEquals(Logic.STRATEGY_LOSS, logic.getWeightStrategy(u, 70002));
		assertEquals(Logic.STRATEGY_GAIN, logic.getWeightStrategy(u, 69998));

		// On the first run with nothing logged the exit question is asked; one saved weight is
		// enough to stop it.
		assertTrue("run 1, nothing logged", logic.NeedExitQuery());
		WeightRecord w = new WeightRecord();
		w.setTimestamp(new java.util.Date());
		w.setValue(69000);
		w.save();
		assertFalse("a weight was logged", logic.NeedExitQuery());
		assertEquals(69000, History.getInstance().getCurrentWeight());
		// Across runs 1 to 7, only runs 3 and 6 ask for a rating.
		for (int run = 1; run <= 7; run++) {
			SettingsRecord.setIntValue("runs", run);
			assertEquals("run " + run, run == 3 || run == 6, logic.NeedExitRate());
		}
		assertFalse("run 2", logic.NeedExitQuery());

		// Either flag alone, pro_features_free or freeByUpgrade, makes the pro features free.
		assertFalse(logic.proFeaturesFree());
		SettingsRecord.setBoolValue("pro_features_free", true);
		assertTrue(logic.proFeaturesFree());
		SettingsRecord.setBoolValue("pro_features_free", false);
		SettingsRecord.setBoolValue("freeByUpgrade", true);
		assertTrue(logic.proFeaturesFree());

		float[] pfc = logic.getNormPfc();
		assertEquals(100f, pfc[0] + pfc[1] + pfc[2], 0);
		u.setGender(ru.ellenor.caloriecounter.model.Gender.FEMALE);
		u.save();
		assertEquals(0.7f, logic.getWTRNorm(), 0);

		DishRecord dinner = new DishRecord();
		dinner.setTimestamp(new java.util.Date());
		// Meal type 5 gets an empty string; breakfast (0) gets 30% of the day's norm cut to an
		// int, so a 2000 kcal norm would give 600.
		dinner.setEating(5);
		assertEquals("no advice for the 'other' meal", "", logic.getRecommendedCalories(d.activity, dinner));
		DishRecord breakfast = new DishRecord();
		breakfast.setTimestamp(new java.util.Date());
		breakfast.setEating(0);
		int norm = History.getInstance().getNormEnergy(Calendar.getInstance()).getValue();
		assertEquals(d.activity.getString(R.string.diary_text_energy_recommended, (int) (norm * 0.3)),
				logic.getRecommendedCalories(d.activity, breakfast));
	}

	static android.content.res.Configuration configWith(Locale l) {
		// The current configuration is copied and only its locale is changed, so all other
		// resource qualifiers stay as the app has them.
		android.content.res.Configuration c = new android.content.res.Configuration(AppDriver.app().getResources().getConfiguration());
		c.setLocale(l);
		return c;
	}
}
