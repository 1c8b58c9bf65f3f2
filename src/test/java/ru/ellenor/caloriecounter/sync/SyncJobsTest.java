package ru.ellenor.caloriecounter.sync;

import static org.junit.Assert.*;
import static ru.ellenor.caloriecounter.social.SocialJobsTest.*;

import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.OnlineSearch;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.RootMwFragment;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.MoodRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.TrainingRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.start.StartMwFragment;
import ru.ellenor.caloriecounter.sync.ui.LoginMwFragment;
import ru.ellenor.caloriecounter.sync.ui.RegisterMwFragment;
import ru.ellenor.caloriecounter.sync.ui.SyncSettingsMwFragment;

@RunWith(AppTestRunner.class)
public class SyncJobsTest {
	static final String PASS = "s3cret pass";

	@After
	public void settle() throws Exception {
		purchased(false);
		for (int i = 0; i < 2; i++) { // a sync's end refreshes home, whose start help is posted from a thread 500 ms later
			waitSynced();
			Thread.sleep(700);
			AppDriver.idle();
		}
	}

	static String newEmail() {
		return "u" + System.nanoTime() + "@sync.example";
	}

	/** Billing stand-in's test hook (package-visible): the full version bought, or nothing bought. */
	@SuppressWarnings("unchecked")
	static void purchased(boolean on) throws Exception {
		Field f = Class.forName("com.android.billingclient.api.BillingClient").getDeclaredField("TEST_PURCHASES");
		f.setAccessible(true);
		List<Object> list = (List<Object>) f.get(null);
		list.clear();
		if (!on) return;
		Constructor<?> c = Class.forName("com.android.billingclient.api.Purchase").getDeclaredConstructor(String.class, int.class);
		c.setAccessible(true);
		list.add(c.newInstance("full_key_base", 1));
	}

	static JSONObject server() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")), "UTF-8"));
	}

	static JSONObject account(String email) throws Exception {
		return server().getJSONObject("accounts").optJSONObject(email);
	}

	/** The server's copy of one table of an account: key ("id:N" or "name:x") -> {id, action, data ...}. */
	static JSONObject stored(String email, String table) throws Exception {
		JSONObject sync = server().optJSONObject("sync");
		JSONObject user = sync == null ? null : sync.optJSONObject(email);
		JSONObject t = user == null ? null : user.optJSONObject(table);
		return t == null ? new JSONObject() : t;
	}

	/** Values of one column among the server's live records of a table. */
	static String storedValues(String email, String table, String column) throws Exception {
		StringBuilder sb = new StringBuilder();
		JSONObject t = stored(email, table);
		for (java.util.Iterator<String> it = t.keys(); it.hasNext(); ) {
			JSONObject r = t.getJSONObject(it.next());
			if (!"delete".equals(r.getString("action")))
				sb.append(r.getJSONObject("data").optString(column)).append(';');
		}
		return sb.toString();
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")))
			sb.append(String.format("%02x", b));
		return sb.toString();
	}

	static void waitSynced() {
		AppDriver.waitFor("sync end", () -> SyncEngine.getInstance() == null || !SyncEngine.getInstance().isSyncing());
	}

	/** Start tips skipped and the wizard's pages taken with their defaults. */
	static void wizard(AppDriver d) {
		tap(d, R.id.button_skip);
		for (int i = 0; i < 8 && d.top() instanceof StartMwFragment; i++)
			tap(d, R.id.button_next);
	}

	/**
	 * A fresh install with the full version bought: its first run offers water reminders and registration (START-4);
	 * the account is registered there and the install ends on home with sync on.
	 */
	static AppDriver registeredInstall(String email) throws Exception {
		return registeredInstall(email, PASS);
	}

	static AppDriver registeredInstall(String email, String pass) throws Exception {
		purchased(true);
		AppDriver d = AppDriver.installed();
		wizard(d);
		tap(d, R.id.button_ok);                              // water reminders
		assertTrue(d.top() instanceof RegisterMwFragment);
		type(d, R.id.username, email);
		type(d, R.id.password, pass);
		type(d, R.id.retype_password, pass);
		type(d, R.id.first_name, "Ann");
		tap(d, R.id.button_register);
		assertTrue(notice(d, R.string.registration_successful));
		tap(d, R.id.button_ok);
		tap(d, R.id.button_ok);                              // final tip
		assertTrue(d.top() instanceof RootMwFragment);
		AppDriver.waitFor("first upload", () -> {
			try {
				return stored(email, "users").length() > 0;
			} catch (Exception e) {
				return false;
			}
		});
		waitSynced();
		return d;
	}

	/** What a reinstall does: the app's data (database, preferences, files) is gone; nothing is bought. */
	static void reinstall(AppDriver d) throws Exception {
		waitSynced();
		d.controller.pause().stop().destroy();
		History.getInstance().getDatabase().close();
		for (String suffix : new String[] {"", "-journal", "-wal", "-shm"})
			new File(AppDriver.app().getDatabasePath(History.DATABASE_NAME).getPath() + suffix).delete();
		PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).edit().clear().commit();
		File[] files = AppDriver.app().getFilesDir().listFiles();
		if (files != null) for (File f : files) f.delete();
		purchased(false);
	}

	static void waitStored(String what, String email, String table, String column, String value) {
		AppDriver.waitFor(what, () -> {
			try {
				return storedValues(email, table, column).contains(value + ";");
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** SYNC-5 (from the first run of a bought install): a retyped password that differs is refused; then the account is made. */
	@Test
	public void registerOnFirstRun() throws Exception {
		purchased(true);
		AppDriver d = AppDriver.installed();
		wizard(d);
		tap(d, R.id.button_ok);
		assertTrue(d.top() instanceof RegisterMwFragment);
		String email = newEmail();
		type(d, R.id.username, email);
		type(d, R.id.password, PASS);
		type(d, R.id.retype_password, PASS + "x");
		type(d, R.id.first_name, "Ann");
		type(d, R.id.last_name, "Lee");
		type(d, R.id.phone, "+10000000001");
		((android.widget.CheckBox) view(d, R.id.subscribe)).setChecked(true);
		tap(d, R.id.button_register);
		assertTrue(notice(d, R.string.passwords_mismatch));
		assertNull(account(email));
		tap(d, R.id.button_ok);

		type(d, R.id.retype_password, PASS);
		tap(d, R.id.button_register);
		assertTrue(notice(d, R.string.registration_successful));
		JSONObject acc = account(email);
		assertEquals(md5(PASS), acc.getString("pass"));
		assertEquals("Ann", acc.getString("first_name"));
		assertEquals("+10000000001", acc.getString("phone"));
		assertEquals("1", acc.getString("subscribed"));
		assertEquals(1, SettingsRecord.getIntValue("synchronization", 0));
		assertEquals(email, SettingsRecord.getValue("sync_username", null));
		assertEquals("Lee", SettingsRecord.getValue("sync_lastname", null));
		tap(d, R.id.button_ok);
		tap(d, R.id.button_ok);
		assertTrue(d.top() instanceof RootMwFragment);
		// SYNC-1 after registering, SYNC-2 after a later save
		waitStored("user uploaded", email, "users", "gender", "" + ru.ellenor.caloriecounter.model.UserRecord.getUserRecord().getGender());
		waitSynced();
		WeightRecord w = new WeightRecord();
		w.setTimestamp(new Date());
		w.setValue(70400);
		w.save();
		waitStored("weight uploaded", email, "weights", "value", "70400");
	}

	/**
	 * SYNC-4, SYNC-1, SYNC-7: records saved on one install come back on a fresh install that logs in to the same
	 * account (first run: purchase offer skipped, then login); a wrong password is refused first. A dish item's food
	 * that came from the online search is fetched once and kept.
	 */
	@Test
	public void loginOnSecondInstallBringsRecordsBack() throws Exception {
		String email = newEmail();
		AppDriver d = registeredInstall(email);
		Calendar today = Calendar.getInstance();
		WeightRecord w = new WeightRecord();
		w.setTimestamp(today.getTime());
		w.setValue(69800);
		w.save();
		MoodRecord m = new MoodRecord();
		m.setMood(Configuration.getInstance().getMoods().get(1));
		m.setNote("Felt light");
		m.save();
		TrainingRecord t = new TrainingRecord();
		t.setTimestamp(today.getTime());
		t.setTraining(Configuration.getInstance().getTrainings().get(0));
		t.setDuration(45);
		t.add();
		Food kiwi = OnlineSearch.getInstance().search("Kiwi", "en").get(0); // FOOD-4: picked from the online search
		Configuration.getInstance().addFoodToList(kiwi, kiwi.getCategory().getID());
		kiwi.save(kiwi.getCategory().getID(), true);
		Food pie = new Food(AppDriver.app());                  // FOOD-10: a food of the user's own
		pie.setName("Grandma pie");
		pie.setEnergy(250);
		pie.setCategory(ru.ellenor.caloriecounter.model.FoodCategory.getFlatCategories().get(0));
		pie.setID(Food.getNextCustomDishID(pie.getCategory().getID()));
		pie.setUserChanged(true);
		pie.save(pie.getCategory().getID(), true);
		Configuration.getInstance().addFoodToList(pie, pie.getCategory().getID());
		DishRecord dish = new DishRecord();
		dish.setTimestamp(today.getTime());
		dish.setEating(4);
		dish.addFood(kiwi, 150);
		dish.addFood(pie, 100);
		dish.save();
		d = d.restart(null);                                   // the next start syncs what is left
		d.waitStartup();
		waitStored("dish item", email, "dishitems", "foodid", "" + kiwi.getID());
		waitStored("training", email, "trainings", "size", "45");
		waitStored("mood", email, "moods", "note", "Felt light");
		waitStored("weight", email, "weights", "value", "69800");
		waitSynced();

		reinstall(d);
		d = AppDriver.installed();
		wizard(d);
		tap(d, R.id.button_skip);                            // purchase offer
		assertTrue(d.top() instanceof LoginMwFragment);
		assertNull(view(d, R.id.register));                     // registering needs the full version
		type(d, R.id.username, email);
		type(d, R.id.password, PASS + "?");
		tap(d, R.id.button_login);
		assertTrue(notice(d, R.string.error_password_invalid));
		assertEquals(0, SettingsRecord.getIntValue("synchronization", 0));
		tap(d, R.id.button_ok);
		type(d, R.id.password, PASS);
		tap(d, R.id.button_login);
		assertTrue(notice(d, R.string.login_successful));
		tap(d, R.id.button_ok);
		tap(d, R.id.button_ok);                              // final tip
		assertTrue(d.top() instanceof RootMwFragment);
		AppDriver.waitFor("records back", () -> WeightRecord.getWeight(Calendar.getInstance()) != null
				&& WeightRecord.getWeight(Calendar.getInstance()).getValue() == 69800);
		waitSynced();
		assertEquals("Felt light", MoodRecord.getMoodRecord(Calendar.getInstance()).getNote());
		assertEquals(MoodRecord.NOTE_FOOD, MoodRecord.getMoodRecord(Calendar.getInstance()).getType());
		List<TrainingRecord> trainings = TrainingRecord.getTrainingRecords(Calendar.getInstance(), true);
		assertEquals(1, trainings.size());
		assertEquals(45, trainings.get(0).getDuration());
		DishRecord back = DishRecord.getDish(4, Calendar.getInstance());
		assertEquals(2, back.getItems().size());
		assertEquals(150, back.getItems().get(0).getWeight());
		assertEquals("Kiwi", back.getItems().get(0).getFood().getName());
		assertEquals("Grandma pie", back.getItems().get(1).getFood().getName()); // foods come before dish items
		// DIARY-6 after the sync: 150 g of kiwi (47 kcal/100 g) and 100 g of pie (250)
		assertEquals(70 + 250, DayInfo.getDayInfo(Calendar.getInstance(), Calendar.getInstance()).get(0).getFoodCaloriesConsumed());
		// SYNC-7: the fetched food is kept, so the next start finds it without asking again
		assertEquals(0, History.getInstance().getDatabase().rawQuery(
				"SELECT 1 FROM dishitems LEFT JOIN foods ON dishitems.foodid = foods._id WHERE foods._id IS NULL", null).getCount());
	}

	/**
	 * SYNC-3: when the account's password was changed elsewhere, the start's sync fails: one toast tells how many
	 * tables were not synced; a failing save right after shows no second toast (at most one in 30 s).
	 */
	@Test
	public void syncErrorToastAtMostOncePer30s() throws Exception {
		String email = newEmail();
		AppDriver d = registeredInstall(email);
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://counter.example/api/updateuser").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (java.io.OutputStream out = c.getOutputStream()) {
			out.write(("{\"user\":\"" + email + "\",\"pass\":\"" + md5(PASS) + "\",\"newpass\":\"elsewhere\"}").getBytes("UTF-8"));
		}
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("ok"));
		int before = org.robolectric.shadows.ShadowToast.shownToastCount();
		d = d.restart(null);
		d.waitStartup();
		AppDriver.waitFor("error toast", () -> org.robolectric.shadows.ShadowToast.shownToastCount() > before);
		String text = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
		assertEquals(string(R.string.sync_error) + " " + string(R.string.unsync_entities, 11) + " " + string(R.string.sync_error_note), text);
		WeightRecord w = new WeightRecord();
		w.setTimestamp(new Date());
		w.setValue(70100);
		w.save();
		Thread.sleep(300);
		waitSynced();
		AppDriver.idle();
		assertEquals(before + 1, org.robolectric.shadows.ShadowToast.shownToastCount());
		assertEquals(0, stored(email, "weights").length());
	}

	/**
	 * SYNC-6: menu > Synchronization with an account: a wrong old password is refused; the new password, names and
	 * phone are sent; a password reminder goes out; sync can be turned off.
	 */
	@Test
	public void syncSettingsChangeAccount() throws Exception {
		String email = newEmail();
		AppDriver d = registeredInstall(email);
		tap(d, R.id.button_caption_left);
		tap(d, R.id.menuitem_sync);
		assertTrue(d.top() instanceof SyncSettingsMwFragment);
		assertEquals(email, textOf(d, R.id.username));
		tap(d, R.id.change_password);
		type(d, R.id.old_password, "not it");
		type(d, R.id.new_password, "new pass");
		type(d, R.id.retype_password, "new pass");
		type(d, R.id.first_name, "Anna");
		tap(d, R.id.button_save);
		assertTrue(notice(d, R.string.error_password_invalid));
		tap(d, R.id.button_ok);
		assertEquals(md5(PASS), account(email).getString("pass"));

		type(d, R.id.old_password, PASS);
		type(d, R.id.phone, "+10000000002");
		tap(d, R.id.button_save);
		assertTrue(notice(d, R.string.update_successful));
		tap(d, R.id.button_ok);
		JSONObject acc = account(email);
		assertEquals(md5("new pass"), acc.getString("pass"));
		assertEquals("Anna", acc.getString("first_name"));
		assertEquals("+10000000002", acc.getString("phone"));
		assertEquals("new pass", SettingsRecord.getValue("sync_password", null));
		waitSynced();

		tap(d, R.id.button_caption_left);
		tap(d, R.id.menuitem_sync);
		tap(d, R.id.forgot_password);
		assertTrue(notice(d, R.string.password_sent));
		assertTrue(server().getJSONArray("outbox").toString().contains("Password reminder for " + email));
		tap(d, R.id.button_ok);
		tap(d, R.id.sync);
		tap(d, R.id.button_save);
		assertEquals(0, SettingsRecord.getIntValue("synchronization", 1));
		assertTrue(d.top() instanceof RootMwFragment);
	}
}
