package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.notification.NotificationMwFragment;
import ru.ellenor.caloriecounter.notification.ServerNotification;

/** Food-list updates and server notifications, from the stand-in server (stubs/server/data.txt). */
@RunWith(AppTestRunner.class)
public class UpdateJobsTest {
	@After
	public void settle() throws InterruptedException {
		Thread.sleep(600);   // the home help is posted from a thread 500 ms after home shows: let it land in this test
		AppDriver.idle();
	}

	static String str(int id) {
		return AppDriver.app().getString(id);
	}

	/** Leaves the screens a later start stacks on home (tips). */
	static void toHome(AppDriver d) {
		while (d.stack().size() > 1) d.click(R.id.button_caption_left);
	}

	/** UPD-1: the first start offers the new food list; taking it downloads and imports its foods with progress and
	 * stores the version; the next start within the week does not ask again. */
	@Test
	public void firstStartTakesFoodUpdate() {
		AppDriver d = AppDriver.launchChoosingLanguage("en");
		d.acceptDisclaimer(true);
		assertEquals(3, SettingsRecord.getIntValue("uncategorized_version", 0));
		assertTrue(new File(AppDriver.app().getFilesDir(), "uncategorized.xml").exists());
		assertEquals(100, ((ProgressDialog) AppDriver.field(d.activity, "mSpinner")).getProgress());
		Food quince = Food.getFoodById(200000001);
		assertEquals("Quince", quince.getName());
		assertEquals(43, quince.getEnergy(), 0.01);
		assertEquals("Zucchini", Food.getFoodById(200000005).getName());

		d = PurchaseJobsTest.restart(d);
		assertNotNull(d.stack());
		assertTrue(AppDriver.shownDialogs().isEmpty());
	}

	/** UPD-2: menu > Updates finds the list a declined start offer left, so the next start offers it again; once taken,
	 * the menu finds none. */
	@Test
	public void updateCheckFromMenu() {
		AppDriver d = AppDriver.home();   // declines the offer on the first start
		assertNull(Food.getFoodById(200000001));
		PurchaseJobsTest.menu(d, R.id.menuitem_updates);
		assertEquals(str(R.string.updates_found), d.textOf(R.id.text_message));
		d.click(R.id.button_ok);

		d = PurchaseJobsTest.restart(d);
		assertEquals(str(R.string.new_foods_available), d.textOf(R.id.text_message));
		d.click(R.id.button_ok);
		d.waitStartup();
		assertEquals("Quince", Food.getFoodById(200000001).getName());
		toHome(d);
		PurchaseJobsTest.menu(d, R.id.menuitem_updates);
		assertEquals(str(R.string.no_updates), d.textOf(R.id.text_message));
	}

	static List<Integer> stored(int status) {
		List<Integer> ids = new ArrayList<>();
		for (ServerNotification n : ServerNotification.loadFromDb(status)) ids.add(n.getId());
		return ids;
	}

	/** UPD-3, UPD-4: the notifications for this user are stored on the second start and their pictures fetched on the
	 * next; the fifth start shows one, and its button opens its page. */
	@Test
	public void notificationsStoredThenShownOnFifthStart() {
		AppDriver d = AppDriver.home();
		assertTrue(stored(ServerNotification.STATUS_NEW).isEmpty());   // none on the first start: no user yet
		d = PurchaseJobsTest.restart(d);
		assertEquals(List.of(1), stored(ServerNotification.STATUS_NEW));    // 2 and 4 are Russian
		assertEquals(List.of(3), stored(ServerNotification.STATUS_READY));  // no picture to fetch
		d = PurchaseJobsTest.restart(d);
		assertEquals(List.of(1, 3), stored(ServerNotification.STATUS_READY));
		assertTrue(new File(AppDriver.app().getFilesDir(), "notification_1.jpg").exists());
		d = PurchaseJobsTest.restart(d);
		assertFalse(d.top() instanceof NotificationMwFragment);
		d = PurchaseJobsTest.restart(d);
		assertEquals(5, SettingsRecord.getIntValue("runs", 0));
		assertTrue(d.top() instanceof NotificationMwFragment);
		assertEquals("Spring marathon", d.textOf(R.id.title));
		assertEquals("Lose 3 kg by May with the new 30-day program.", d.textOf(R.id.message));
		assertNotNull(d.find(R.id.image));
		assertEquals("Open", d.textOf(R.id.button_action));
		assertEquals(List.of(1), stored(ServerNotification.STATUS_SHOWN));
		assertEquals(List.of(3), stored(ServerNotification.STATUS_READY));

		d.click(R.id.button_action);
		assertFalse(d.top() instanceof NotificationMwFragment);
		Intent page = Shadows.shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://notifications.example/go/1", page.getDataString());
		String hits = PurchaseJobsTest.hits();
		assertTrue(hits.contains("&ea=show") && hits.contains("&ea=follow") && hits.contains("&el=Spring marathon"));
	}

	static boolean match(String json, String language, String country, int gender, boolean paid) throws Exception {
		return new ServerNotification(new JSONObject(json)).match(language, country, null, gender, paid);
	}

	static String day(int fromToday) {
		return new SimpleDateFormat("y-M-d", Locale.ENGLISH).format(new Date(System.currentTimeMillis() + fromToday * 86400000L));
	}

	/** Which notifications a user keeps: language, country list, location bounds, gender, paid/free, start and stop days. */
	@Test
	public void notificationFilters() throws Exception {
		int m = Gender.MALE, f = Gender.FEMALE;
		assertTrue(match("{id:1,language:'en'}", "en", "us", m, false));
		assertTrue(match("{id:1,language:'EN'}", "en", "us", m, true));
		assertFalse(match("{id:1,language:'ru'}", "en", "us", m, false));

		assertTrue(match("{id:1,language:'en',countries:['gb','us']}", "en", "us", m, false));
		assertFalse(match("{id:1,language:'en',countries:['gb','us']}", "en", "de", m, false));
		assertFalse(match("{id:1,language:'en',countries:[]}", "en", "us", m, false));
		assertFalse(match("{id:1,language:'en',latMin:-90}", "en", "us", m, false));   // the app never knows the place
		assertFalse(match("{id:1,language:'en',lonMax:180}", "en", "us", m, false));

		assertTrue(match("{id:1,language:'en',gender:'f'}", "en", "us", f, false));
		assertFalse(match("{id:1,language:'en',gender:'F'}", "en", "us", m, false));
		assertTrue(match("{id:1,language:'en',gender:'x'}", "en", "us", f, false));

		assertTrue(match("{id:1,language:'en',type:'paid'}", "en", "us", m, true));
		assertFalse(match("{id:1,language:'en',type:'paid'}", "en", "us", m, false));
		assertTrue(match("{id:1,language:'en',type:'free'}", "en", "us", m, false));
		assertFalse(match("{id:1,language:'en',type:'FREE'}", "en", "us", m, true));

		assertTrue(match("{id:1,language:'en',startDate:'" + day(-1) + "',stopDate:'" + day(2) + "'}", "en", "us", m, false));
		assertFalse(match("{id:1,language:'en',startDate:'" + day(1) + "'}", "en", "us", m, false));
		assertFalse(match("{id:1,language:'en',stopDate:'" + day(0) + "'}", "en", "us", m, false));  // from its midnight
		assertTrue(match("{id:1,language:'en',startDate:'someday'}", "en", "us", m, false));
	}
}
