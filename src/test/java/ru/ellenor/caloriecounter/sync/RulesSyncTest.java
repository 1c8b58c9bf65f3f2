package ru.ellenor.caloriecounter.sync;

import static org.junit.Assert.*;
import static ru.ellenor.caloriecounter.sync.SyncJobsTest.*;
import static ru.ellenor.caloriecounter.social.SocialJobsTest.*;

import android.database.DatabaseUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;

/** The rules the sync jobs rest on: applying server changes, resolving upload conflicts, the account password. */
@RunWith(AppTestRunner.class)
public class RulesSyncTest {
	@After
	public void settle() throws Exception {
		new SyncJobsTest().settle();
	}

	static SyncAction action(String table, String action, long id, long age, String... data) {
		SyncAction a = new SyncAction(table, action);
		a.id = id;
		a.age = age;
		for (int i = 0; i < data.length; i += 2)
			a.data.put(data[i], data[i + 1]);
		return a;
	}

	static Calendar daysAgo(int n) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -n);
		return c;
	}

	static int weightOn(Calendar day) {
		WeightRecord w = WeightRecord.getWeight(day);
		return w == null ? -1 : w.getValue();
	}

	/**
	 * Server changes are applied by the last writer: an older server copy leaves a newer local edit alone, a newer one
	 * replaces it; new records and deletes are taken. Bonuses always come from the server; the user's profile stays
	 * local; settings are matched by name (one row each), sync credentials stay local and the trial state always comes
	 * from the account.
	 */
	@Test
	public void serverChangesAppliedByLastWriter() {
		AppDriver.home();
		SyncEngine e = SyncEngine.getInstance();
		WeightRecord w = new WeightRecord();
		w.setTimestamp(new Date());
		w.setValue(70000);
		w.save();
		String today = "" + w.getTimestamp().getTime();
		WeightRecord weights = new WeightRecord();
		assertEquals(0, e.syncRecord(weights, action("weights", "update", w.getID(), 3600, "timestamp", today, "value", "60000")));
		assertEquals(70000, weightOn(Calendar.getInstance()));
		assertEquals(1, e.syncRecord(weights, action("weights", "update", w.getID(), 0, "timestamp", today, "value", "61000")));
		assertEquals(61000, weightOn(Calendar.getInstance()));
		String yesterday = "" + daysAgo(1).getTimeInMillis();
		e.syncRecord(weights, action("weights", "insert", 500, 100, "timestamp", yesterday, "value", "62000", "other", "x"));
		assertEquals(62000, weightOn(daysAgo(1)));
		e.syncRecord(weights, action("weights", "delete", 500, 0));
		assertEquals(-1, weightOn(daysAgo(1)));

		int total = Bonus.getBonusTotal();
		e.syncRecord(new Bonus(), action("bonuses", "insert", 900, 0, "timestamp", today, "bonusfor", "2", "value", "7"));
		assertEquals(total + 7, Bonus.getBonusTotal());
		e.syncRecord(new Bonus(), action("bonuses", "update", 900, 7200, "timestamp", today, "bonusfor", "2", "value", "9"));
		assertEquals(total + 9, Bonus.getBonusTotal());

		UserRecord ur = UserRecord.getUserRecord();
		e.syncRecord(new UserRecord(), action("users", "update", 1, 0, "timestamp", "1400000000000", "gender", "" + (1 - ur.getGender()),
				"age", "77", "height", "150", "weight", "90000", "lifeway", "2", "target", "80000"));
		UserRecord back = UserRecord.getUserRecord();
		assertEquals(ur.getGender(), back.getGender());
		assertEquals(ur.getAge(), back.getAge());
		assertEquals(1400000000000L, back.getTimestamp().getTime());

		SettingsRecord settings = new SettingsRecord();
		SettingsRecord.setValue("sync_username", "me@sync.example");
		e.syncSettingsRecord(settings, action("settings", "update", 0, 0, "name", "sync_username", "value", "other@sync.example"));
		assertEquals("me@sync.example", SettingsRecord.getValue("sync_username", null));
		SettingsRecord.setIntValue("breakfast_time", 9);
		e.syncSettingsRecord(settings, action("settings", "update", 0, 3600, "name", "breakfast_time", "value", "7"));
		assertEquals(9, SettingsRecord.getIntValue("breakfast_time", 0));
		e.syncSettingsRecord(settings, action("settings", "update", 0, 0, "name", "breakfast_time", "value", "8"));
		assertEquals(8, SettingsRecord.getIntValue("breakfast_time", 0));
		SettingsRecord.setIntValue("trial_days", 7);
		e.syncSettingsRecord(settings, action("settings", "update", 0, 86400, "name", "trial_days", "value", "3"));
		assertEquals(3, SettingsRecord.getIntValue("trial_days", 0));
		e.syncSettingsRecord(settings, action("settings", "insert", 0, 0, "name", "units", "value", "1"));
		assertEquals(1, SettingsRecord.getIntValue("units", 0));
	}

	/** A put to the stand-in server as another install of the same account makes it. */
	static void foreignPut(String email, String pass, String table, String action, long id, long age, String data) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://sync.counter.example/fcgi-bin/put.fcgi").openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("{\"user\":\"" + email + "\",\"pass\":\"" + md5(pass) + "\",\"table\":\"" + table + "\",\"action\":\"" + action
					+ "\",\"age\":\"" + age + "\",\"id\":\"" + id + "\",\"data\":" + data + "}").getBytes(StandardCharsets.UTF_8));
		}
		String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(reply, reply.contains("\"ok\""));
	}

	static JSONObject storedRecord(String email, String table, String key) throws Exception {
		return stored(email, table).optJSONObject(key);
	}

	/**
	 * Uploads: a record the server already holds under the same id from another install is resent as an update when
	 * the local edit is newer (the client wins), and is replaced locally when the other install's edit is newer. After
	 * the account's server data is reset (menu > Reset data), a changed setting the server lacks is sent again as new.
	 */
	@Test
	public void uploadConflictsAndMissingRecords() throws Exception {
		String email = newEmail();
		AppDriver d = registeredInstall(email);
		long yesterday = daysAgo(1).getTimeInMillis();
		foreignPut(email, PASS, "weights", "insert", 1, 3600, "{\"timestamp\":\"" + yesterday + "\",\"value\":\"50000\"}");
		WeightRecord w = new WeightRecord();
		w.setTimestamp(new Date());
		w.setValue(70400);
		w.save();
		assertEquals(1, w.getID());
		waitStored("local copy wins", email, "weights", "value", "70400");
		waitSynced();
		assertEquals("update", storedRecord(email, "weights", "id:1").getString("action"));
		assertEquals(-1, weightOn(daysAgo(1)));
		assertEquals(70400, weightOn(Calendar.getInstance()));

		foreignPut(email, PASS, "weights", "update", 1, 0, "{\"timestamp\":\"" + yesterday + "\",\"value\":\"50500\"}");
		Thread.sleep(1100);
		WeightRecord w2 = new WeightRecord();
		w2.setTimestamp(daysAgo(3).getTime());
		w2.setValue(71000);
		w2.save();
		waitStored("second weight", email, "weights", "value", "71000");
		waitSynced();
		assertEquals(50500, weightOn(daysAgo(1)));
		assertEquals(-1, weightOn(Calendar.getInstance()));
		assertEquals("50500", storedRecord(email, "weights", "id:1").getJSONObject("data").getString("value"));

		tap(d, R.id.button_caption_left);
		tap(d, R.id.menuitem_reset);
		tap(d, R.id.button_ok);
		assertEquals(0, stored(email, "weights").length());
		waitSynced();
		SettingsRecord.setIntValue("breakfast_time", 8);
		AppDriver.waitFor("setting sent again", () -> {
			try {
				JSONObject r = storedRecord(email, "settings", "name:breakfast_time");
				return r != null && "8".equals(r.getJSONObject("data").getString("value"));
			} catch (Exception ex) {
				return false;
			}
		});
		assertEquals("insert", storedRecord(email, "settings", "name:breakfast_time").getString("action"));
	}

	/** A change that the server refuses (here: an account it doesn't know) stays unsynchronized, to be sent again. */
	@Test
	public void refusedUploadStaysUnsynchronized() throws Exception {
		AppDriver.home();
		WeightRecord refused = new WeightRecord();
		refused.setTimestamp(new Date());
		refused.setValue(70000);
		refused.save();
		AuthData unknown = new AuthData();
		unknown.login = newEmail();
		unknown.password = PASS;
		SyncEngine.getInstance().uploadUnsync(unknown, new WeightRecord());
		assertEquals(0, DatabaseUtils.longForQuery(History.getInstance().getDatabase(),
				"SELECT synchronized FROM weights WHERE _id = ?", new String[] { "" + refused.getID() }));
	}

	/** The account password travels as its MD5 (the server keeps that); quotes, backslashes and Cyrillic work. */
	@Test
	public void passwordHashAndSpecialCharacters() throws Exception {
		String email = newEmail(), pass = "q\"uo\\te пароль";
		registeredInstall(email, pass);
		assertEquals(md5(pass), account(email).getString("pass"));
		SyncEngine e = SyncEngine.getInstance();
		e.doLogin(email, pass);
		try {
			e.doLogin(email, "q\"uo\\te");
			fail("wrong password taken");
		} catch (SyncException ex) {
			assertEquals(SyncEngine.ERROR_PASSWORD_INVALID, ex.code);
			assertEquals(string(R.string.error_password_invalid), ex.getMessage());
		}
		e.doUpdate(email, null, "new\"pass", email, "Ann", "", "", false);
		assertEquals(md5("new\"pass"), account(email).getString("pass"));
	}
}
