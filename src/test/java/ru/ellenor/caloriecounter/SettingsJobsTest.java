/*
 * Drives the settings, water reminder, reset, bonus reset and rate screens, plus the app's
 * broadcast receivers, through AppDriver. Each test starts from home and checks what ends up in
 * UserRecord, SettingsRecord, the bonus table and the scheduled alarms. The helpers open the side
 * menu, set spinners and text fields by view id, and read the daily alarms from Robolectric's
 * shadow AlarmManager; RulesCoreTest reuses the alarm helpers. Each test ends by waiting for
 * home's delayed help so it does not reach a later test.
 */
package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.analytics.Tracker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import ru.ellenor.caloriecounter.food.FoodEatingDialog;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.MoodRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.reminder.ReminderHelper;
import ru.ellenor.caloriecounter.settings.SettingsMwFragment;
import ru.ellenor.caloriecounter.settings.SettingsWaterMwFragment;

/** SET-1..7 and RCV-1..6: settings, reminders, data and bonus reset, rating, receivers. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest {
	/** Home's delayed help (a plain thread, 500 ms) of this test lands here, not in the next test's new process. */
	@After
	public void settleDelayedHelp() throws InterruptedException {
		// 600 ms is longer than the 500 ms delay; idle then runs what the help queued on the main
		// looper.
		Thread.sleep(600);
		AppDriver.idle();
	}

	/**
	 * Settling after each click lets the menu finish opening before the item is found, and the
	 * chosen screen finish opening before the caller looks for its views.
	 */
	static void menu(AppDriver d, int item) {
		d.click(R.id.button_caption_left);
		CoreJobsTest.settle();
		d.click(item);
		CoreJobsTest.settle();
	}

	static void select(AppDriver d, int spinner, int position) {
		((Spinner) d.find(spinner)).setSelection(position);
		// Settling after setSelection lets the screen react to the new position before the next
		// step reads or types into fields, for example the units spinner swapping the height
		// fields.
		CoreJobsTest.settle();
	}

	static void type(AppDriver d, int id, String text) {
		AppDriver.setText(d.find(id), text);
	}

	static String text(AppDriver d, int id) {
		return ((EditText) d.find(id)).getText().toString();
	}

	static int position(AppDriver d, int spinner) {
		return ((Spinner) d.find(spinner)).getSelectedItemPosition();
	}

	/** Hour → reminder type of the scheduled daily alarms. */
	static Map<Integer, Integer> alarms() {
		// Any alarm that does not repeat daily fails the test here. The map holds the hour (the
		// request code) and the reminder type extra, which is 0 when missing. A TreeMap sorts by
		// hour so that toString can be compared with literal strings, and a second alarm with the
		// same code would overwrite the first.
		AlarmManager am = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
		Map<Integer, Integer> m = new TreeMap<>();
		for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms()) {
			assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
			m.put(Shadows.shadowOf(a.operation).getRequestCode(),
					Shadows.shadowOf(a.operation).getSavedIntent().getIntExtra(ReminderHelper.EXTRA_NOTIFY_TYPE, 0));
		}
		return m;
	}

	static PendingIntent alarmAt(int hour) {
		AlarmManager am = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
		// The first alarm whose request code equals the hour is returned; with no match the result
		// is null, which callers check.
		for (ShadowAlarmManager.ScheduledAlarm a : Shadows.shadowOf(am).getScheduledAlarms())
			if (Shadows.shadowOf(a.operation).getRequestCode() == hour) return a.operation;
		return null;
	}

	/** SET-1 (+SET-3): every field is saved, read back on the next visit, and the reminders follow; a wrong age is refused. */
	@Test
	public void settingsAreSavedAndReadBack() {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_settings);
		// Units are set to metric first so that the height is typed in cm. Age 5 is outside the
		// allowed range: the alert shows age_interval and the screen stays open.
		select(d, R.id.settings_units, 0);                          // metric
		type(d, R.id.settings_age, "5");
		d.click(R.id.button_save);
		assertEquals(d.activity.getString(R.string.age_interval),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertTrue(d.top() instanceof SettingsMwFragment);
		// The alert is dismissed so that the next save's alert can be told apart from this one.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		select(d, R.id.settings_gender, 1);
		type(d, R.id.settings_age, "41");
		type(d, R.id.settings_height, "168");
		type(d, R.id.settings_initial_weight, "90.5");
		type(d, R.id.settings_target_weight, "75");
		select(d, R.id.settings_lifeway, 3);
		((CheckBox) d.find(R.id.settings_autocalories)).setChecked(false);
		type(d, R.id.settings_caloriesnorm, "1800");
		((CheckBox) d.find(R.id.settings_updatecalories)).setChecked(false);
		((CheckBox) d.find(R.id.settings_tips)).setChecked(false);
		((CheckBox) d.find(R.id.settings_disablebonuses)).setChecked(true);
		((CheckBox) d.find(R.id.settings_notify_food)).setChecked(true);
		((CheckBox) d.find(R.id.settings_notify)).setChecked(true);
		// Spinner positions are not hours: positions 2, 1 and 2 give meal hours 8, 13 and 19, and
		// notifyTime position 16 is stored as hour 22.
		select(d, R.id.settings_breakfast, 2);
		select(d, R.id.settings_dinner, 1);
		select(d, R.id.settings_supper, 2);
		select(d, R.id.settings_notifyTime, 16);
		// A valid save closes settings and returns to home.
		d.click(R.id.button_save);
		CoreJobsTest.settle();
		assertTrue(d.top() instanceof RootMwFragment);

		UserRecord u = UserRecord.getUserRecord();
		assertEquals(41, u.getAge());
		assertEquals(1, u.getGender());
		assertEquals(168, u.getHeight());
		// Weights are stored in grams, so 90.5 kg is 90500; the initial weight also becomes
		// start_weight.
		assertEquals(90500, u.getWeight());
		assertEquals(75000, u.getTargetWeight());
		assertEquals(3, u.getLifeway());
		assertEquals(90500, SettingsRecord.getIntValue("start_weight", 0));
		assertTrue(SettingsRecord.getBoolValue("manual_calories", false));
		assertEquals(1800, SettingsRecord.getIntValue("calories_norm", 0));
		assertTrue(SettingsRecord.getBoolValue("discard_trainings", false));
		assertTrue(SettingsRecord.getBoolValue("discard_tips", false));
		assertTrue(SettingsRecord.getBoolValue("disable_bonuses", false));
		assertEquals(22, SettingsRecord.getIntValue("notify_time", 0));
		Map<Integer, Integer> expected = new TreeMap<>();
		expected.put(8, ReminderHelper.NOTIFICATION_FOOD);
		expected.put(13, ReminderHelper.NOTIFICATION_FOOD);
		expected.put(19, ReminderHelper.NOTIFICATION_FOOD);
		// Both daily and meal reminders were checked, yet only the three meal hours are scheduled.
		assertEquals("meal reminders replace the daily one", expected, alarms());

		menu(d, R.id.menuitem_settings);
		// On reading back, weights are shown with one decimal ("75.0") and the ages and heights as
		// whole numbers.
		assertEquals("41", text(d, R.id.settings_age));
		assertEquals("168", text(d, R.id.settings_height));
		assertEquals("90.5", text(d, R.id.settings_initial_weight));
		assertEquals("75.0", text(d, R.id.settings_target_weight));
		assertEquals("1800", text(d, R.id.settings_caloriesnorm));
		assertEquals(1, position(d, R.id.settings_gender));
		assertEquals(3, position(d, R.id.settings_lifeway));
		assertEquals(2, position(d, R.id.settings_breakfast));
		assertEquals(16, position(d, R.id.settings_notifyTime));
		assertFalse(((CheckBox) d.find(R.id.settings_tips)).isChecked());
		assertTrue(((CheckBox) d.find(R.id.settings_disablebonuses)).isChecked());
	}

	/** SET-1 units: pounds and feet/inches are typed and stored metric; switching to kg/cm shows the same values and keeps unsaved edits. */
	@Test
	public void unitsSwitchBetweenPoundsAndKilograms() {
		AppDriver d = AppDriver.home();                            // en_US: pounds by default
		menu(d, R.id.menuitem_settings);
		// In feet and inches the cm height field is not in the layout, so find returns null.
		assertNull(d.find(R.id.settings_height));
		type(d, R.id.settings_height_ft, "6");
		type(d, R.id.settings_height_in, "1");
		type(d, R.id.settings_initial_weight, "200");
		type(d, R.id.settings_target_weight, "180");
		d.click(R.id.button_save);
		UserRecord u = UserRecord.getUserRecord();
		// 6 ft 1 in is 73 in, or 185.42 cm, stored as 185. 200 lb is stored as 90718 g and 180 lb
		// as 81646 g, so the fraction of a gram is dropped.
		assertEquals(185, u.getHeight());                          // 73 in = 185.4 cm
		assertEquals(90718, u.getWeight());
		assertEquals(81646, u.getTargetWeight());

		menu(d, R.id.menuitem_settings);
		assertEquals("6", text(d, R.id.settings_height_ft));
		assertEquals("1", text(d, R.id.settings_height_in));
		assertEquals("200.0", text(d, R.id.settings_initial_weight));
		// Switching units must keep this unsaved age, and must turn the stored grams into kg with
		// one decimal: 90718 becomes "90.7".
		type(d, R.id.settings_age, "52");                          // an edit not saved yet
		select(d, R.id.settings_units, 0);
		assertEquals("52", text(d, R.id.settings_age));
		assertNull(d.find(R.id.settings_height_ft));
		assertEquals("185", text(d, R.id.settings_height));
		assertEquals("90.7", text(d, R.id.settings_initial_weight));
		assertEquals("81.6", text(d, R.id.settings_target_weight));
		// 20 kg is below the allowed range, so the weight_interval alert is shown and the stored
		// weight stays 90718.
		type(d, R.id.settings_initial_weight, "20");               // below 30 kg
		d.click(R.id.button_save);
		assertEquals(d.activity.getString(R.string.weight_interval),
				Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(90718, UserRecord.getUserRecord().getWeight());
	}

	/** SET-2 (+RCV-4): water reminders are locked while unpaid; an install upgraded from DB v31 gets them free and sets them. */
	@Test
	public void waterRemindersAfterUpgrade() {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_water);
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals("Water", AppDriver.field(d.top(), "mReferer"));

		// Lowering the version number makes the restart run the database upgrade; going from 31 to
		// 32 frees the pro features, so water reminders unlock.
		History.getInstance().getDatabase().setVersion(31);        // the DB of an older version
		d = d.restart(null);
		assertTrue("v32 upgrade frees the pro features of an \"en\" install", Logic.getInstance().proFeaturesFree());
		// The restart opens on a tip of the day, which has to be closed before the menu can be
		// used.
		d.click(R.id.button_ok);                                   // tip of the day
		menu(d, R.id.menuitem_water);
		assertTrue(d.top() instanceof SettingsWaterMwFragment);
		// The constant serves both as spinner position and as stored value (2). The hour spinners
		// are offset by 6: position 2 is 8 o'clock and position 12 is 18 o'clock.
		select(d, R.id.water_reminder, ReminderHelper.WATER_REMINDER_2_HOURS);
		select(d, R.id.water_from, 2);                             // 8 o'clock
		select(d, R.id.water_to, 12);                              // 18 o'clock
		d.click(R.id.button_ok);
		CoreJobsTest.settle();
		assertTrue(d.top() instanceof RootMwFragment);
		assertEquals(2, SettingsRecord.getIntValue("water_reminders", 0));
		assertEquals(8, SettingsRecord.getIntValue("water_reminder_start", 0));
		// The start and end hours are stored exactly as chosen; how they combine with the meal
		// alarms is checked next.
		assertEquals(18, SettingsRecord.getIntValue("water_reminder_end", 0));
		// water every 2 h from 8 to 18 inclusive; the meal hours 9, 14 and 20 keep their meal reminder
		assertEquals("{8=3, 9=2, 10=3, 12=3, 14=2, 16=3, 18=3, 20=2}", alarms().toString());
	}

	/** SET-4 + START-9 (cold start): the dinner alarm posts its notification; tapping it starts the app on the meal picker. */
	@Test
	public void reminderNotificationOpensMealPicker() throws Exception {
		AppDriver d = AppDriver.home();                            // wizard default: meals and daily
		// With the wizard defaults, hour 14 is dinner. Sending its PendingIntent runs the alarm's
		// receiver as a real alarm would.
		PendingIntent dinner = alarmAt(14);
		assertNotNull(dinner);
		dinner.send();
		AppDriver.idle();
		NotificationManager nm = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = Shadows.shadowOf(nm).getNotification(ReminderHelper.NOTIFICATION_FOOD);
		assertNotNull(n);
		assertEquals(d.activity.getString(R.string.notify_dinner_title), n.extras.getString(Notification.EXTRA_TITLE));
		// After firing, the alarm at 14 is still scheduled.
		assertNotNull(alarmAt(14));                                // rescheduled

		Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		// A restart with the tap intent's extras stands in for a cold start from the notification;
		// the meal picker dialog has to be among the dialogs shown.
		d = d.restart(new Intent().putExtras(tap.getExtras()));
		assertTrue(d.top() instanceof RootMwFragment);
		boolean picker = false;
		for (android.app.Dialog dialog : AppDriver.shownDialogs()) picker |= dialog instanceof FoodEatingDialog;
		assertTrue(picker);
	}

	/** SET-5: "No" keeps the diary; "Yes" removes its rows, ends the running program and keeps the user. */
	@Test
	public void dataResetClearsDiary() {
		AppDriver d = AppDriver.home();
		// A running program and a note give the reset something to remove: today's mood record and
		// the program setting.
		ru.ellenor.caloriecounter.programs.ProgramJobsTest.startTwoLightWeeks(d);
		CoreJobsTest.tapTile(d, R.id.mod_notes);
		type(d, R.id.edit_note, "felt fine");
		d.click(R.id.button_ok);
		CoreJobsTest.settle();
		assertNotNull(MoodRecord.getMoodRecord(java.util.Calendar.getInstance()));

		menu(d, R.id.menuitem_reset);
		// Cancel closes only the question; the menu stays open, so the reset item is clicked again
		// below without reopening it.
		d.click(R.id.button_cancel);                               // the menu stays open
		assertNotNull(MoodRecord.getMoodRecord(java.util.Calendar.getInstance()));
		d.click(R.id.menuitem_reset);
		d.click(R.id.button_ok);
		CoreJobsTest.settle();
		assertNull(MoodRecord.getMoodRecord(java.util.Calendar.getInstance()));
		// The user row survives the reset, and program returns to 0, so the program's day label no
		// longer shows.
		assertNotNull(UserRecord.getUserRecord());
		assertEquals(0, SettingsRecord.getIntValue("program", 0));
		assertFalse(d.texts().contains("Day 1 of 14"));
	}

	/** SET-6: bonuses cleared, the trial restarted and the first-start bonus given again. */
	@Test
	public void bonusResetStartsOver() {
		AppDriver d = AppDriver.home();
		CoreJobsTest.tapTile(d, R.id.mod_notes);
		type(d, R.id.edit_note, "note");
		// Saving a note awards bonus 11.
		d.click(R.id.button_ok);                                   // bonus 11
		CoreJobsTest.settle();
		assertEquals(1, Bonus.getBonuses(11, 0).size());
		// Setting the first start five days back brings the trial under 4 remaining days, so the
		// reset visibly moves it back to a full trial.
		SettingsRecord.setIntValue("first_start_time", (int) (System.currentTimeMillis() / 1000 - 5 * 86400));
		ru.ellenor.caloriecounter.protect.Protect protect = ru.ellenor.caloriecounter.protect.Protect.getInstance();
		assertTrue(protect.getRemainingDays(d.activity) < 4);
		menu(d, R.id.menuitem_bonusreset);
		d.click(R.id.button_ok);
		CoreJobsTest.settle();
		// After the reset only the first-start bonus (type 1) is left, so the total equals its
		// configured value.
		assertEquals(0, Bonus.getBonuses(11, 0).size());
		assertEquals(1, Bonus.getBonuses(1, 0).size());
		assertEquals(Configuration.getInstance().getBonus(1).getValue(), Bonus.getBonusTotal());
		assertTrue("trial restarted", protect.getRemainingDays(d.activity) >= 7);
	}

	/** SET-7: rate from the menu: notice, then the store page. */
	@Test
	public void rateOpensStorePage() {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_rate);
		assertEquals(d.activity.getString(R.string.rate_reminder), d.textOf(R.id.text_message));
		d.click(R.id.button_ok);
		// OK on the notice starts an ACTION_VIEW intent whose data carries this app's package id.
		Intent store = Shadows.shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains("id=" + d.activity.getPackageName()));
	}

	/** RCV-1 + RCV-5: the application's tracker gets a screen hit per opened screen. */
	@SuppressWarnings("unchecked")
	@Test
	public void screensAreTracked() {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_settings);
		Tracker t = ((WeightApp) AppDriver.app()).getDefaultTracker();
		// Each hit map stores the screen name under "&cd". The regex requires the screens to
		// appear in this order and the hits to end with Settings.
		List<Map<String, String>> hits = (List<Map<String, String>>) AppDriver.field(t, "mHits");
		StringBuilder screens = new StringBuilder();
		for (Map<String, String> h : hits) screens.append(h.get("&cd")).append(' ');
		assertTrue(screens.toString(), screens.toString().matches(".*Initial .*StartFirst .*StartLast .*Settings $"));
		// These two checks show that application start-up has set up the image loader and the
		// basket service.
		assertTrue(com.nostra13.universalimageloader.core.ImageLoader.getInstance().isInited());
		assertNotNull(((WeightApp) AppDriver.app()).getBasketService());
	}

	/** RCV-2, RCV-3, RCV-6: after a reboot the reminders come back; an upgrade records the versions; shutdown changes nothing. */
	@Test
	public void bootUpgradeAndShutdownReceivers() {
		AppDriver d = AppDriver.home();
		Map<Integer, Integer> before = alarms();
		assertFalse(before.isEmpty());
		AlarmManager am = (AlarmManager) AppDriver.app().getSystemService(Context.ALARM_SERVICE);
		// Cancelling every alarm stands in for a reboot, which drops them.
		for (int h : before.keySet()) am.cancel(alarmAt(h));       // a reboot drops the alarms
		assertTrue(alarms().isEmpty());

		// Shutdown goes first to show it changes nothing; boot alone must bring back exactly the
		// same hour and type map.
		AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN).setPackage(AppDriver.app().getPackageName()));
		AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppDriver.app().getPackageName()));
		AppDriver.idle();
		assertEquals(before, alarms());

		// With newVersion reset to 0, the package-replaced receiver is expected to copy it to
		// oldVersion, write 1 as the new version and set upgraded.
		SettingsRecord.setIntValue("newVersion", 0);               // as written by an older version
		AppDriver.app().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(AppDriver.app().getPackageName()));
		AppDriver.idle();
		assertEquals(0, SettingsRecord.getIntValue("oldVersion", -1));
		assertEquals(1, SettingsRecord.getIntValue("newVersion", 0));
		assertTrue(SettingsRecord.getBoolValue("upgraded", false));
	}
}
