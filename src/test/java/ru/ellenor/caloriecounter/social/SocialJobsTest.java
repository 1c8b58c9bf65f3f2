package ru.ellenor.caloriecounter.social;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.MainActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.RootMwFragment;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;

@RunWith(AppTestRunner.class)
public class SocialJobsTest {
	/** Home's first-visit help is posted from a thread 500 ms after home refreshes: let it land in this test. */
	@After
	public void settle() throws InterruptedException {
		Thread.sleep(700);
		AppDriver.idle();
	}

	public static String string(int id, Object... args) {
		return AppDriver.app().getString(id, args);
	}

	/** The open dialogs of this activity, the latest last (home's help pop-ups may open over a notice). */
	public static List<Dialog> dialogs(AppDriver d) {
		List<Dialog> l = new ArrayList<>();
		for (Dialog dialog : AppDriver.shownDialogs()) {
			Context c = dialog.getContext();
			while (c instanceof ContextWrapper && c != d.activity)
				c = ((ContextWrapper) c).getBaseContext();
			if (c == d.activity) l.add(dialog);
		}
		return l;
	}

	/** The shown view with this id: in an open dialog (the latest first), else on the screen. */
	public static View view(AppDriver d, int id) {
		List<Dialog> l = dialogs(d);
		for (int i = l.size() - 1; i >= 0; i--) {
			View v = AppDriver.findShown(l.get(i).getWindow().getDecorView(), id);
			if (v != null) return v;
		}
		return AppDriver.findShown(d.activity.getWindow().getDecorView(), id);
	}

	public static void tap(AppDriver d, int id) {
		View v = view(d, id);
		assertNotNull("no shown " + AppDriver.app().getResources().getResourceName(id), v);
		v.performClick();
		AppDriver.idle();
	}

	public static void type(AppDriver d, int id, String text) {
		AppDriver.setText(view(d, id), text);
	}

	public static String textOf(AppDriver d, int id) {
		return ((TextView) view(d, id)).getText().toString();
	}

	/** Whether a notice with this text is open. */
	public static boolean notice(AppDriver d, int textId, Object... args) {
		for (Dialog dialog : dialogs(d)) {
			View v = AppDriver.findShown(dialog.getWindow().getDecorView(), R.id.text_message);
			if (v != null && ((TextView) v).getText().toString().equals(string(textId, args))) return true;
		}
		return false;
	}

	static void openShareScreen(AppDriver d) {
		((ViewGroup) d.find(R.id.mod_social)).getChildAt(0).performClick();
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragment);
	}

	/** The activity the app started last, or the intent a chooser wraps. */
	static Intent started(AppDriver d) {
		Intent i = Shadows.shadowOf(d.activity).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return Intent.ACTION_CHOOSER.equals(i.getAction()) ? (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
	}

	static int bonusCount(int id) {
		return Bonus.getBonuses(id, 0).size();
	}

	/** SOC-1: the share screen's rows: Google opens the store page, e-mail gives bonus 31 once and a send chooser. */
	@Test
	public void shareScreenRows() {
		AppDriver d = AppDriver.home();
		openShareScreen(d);
		tap(d, R.id.text_google);
		assertEquals("market://details?id=ru.ellenor.caloriecounter", started(d).getDataString());

		int total = Bonus.getBonusTotal();
		tap(d, R.id.text_email);
		Intent send = started(d);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(string(R.string.private_message, string(R.string.program_url)), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, bonusCount(31));
		assertTrue(Bonus.getBonusTotal() > total);

		tap(d, R.id.text_email);
		assertEquals(Intent.ACTION_SEND, started(d).getAction());
		assertEquals(1, bonusCount(31));
		tap(d, R.id.button_back);
		assertTrue(d.top() instanceof RootMwFragment);
	}

	/** SOC-2: the Facebook row shares the program link; success thanks the user and gives bonus 15, once in 4 days. */
	@Test
	public void facebookShareGivesBonusOnce() {
		AppDriver d = AppDriver.home();
		openShareScreen(d);
		tap(d, R.id.text_facebook);
		assertEquals(string(R.string.social_text_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, bonusCount(15));
		tap(d, R.id.text_facebook);
		assertEquals(1, bonusCount(15));
	}

	/** SOC-3, SOC-4: Twitter and VK screens post the typed text with the program link; an empty text is refused. */
	@Test
	public void twitterAndVkPostTypedText() {
		AppDriver d = AppDriver.home();
		openShareScreen(d);
		tap(d, R.id.text_twitter);
		assertTrue(d.top() instanceof SocialMwFragmentTwitter);
		tap(d, R.id.button_share);
		assertTrue(notice(d, R.string.empty_text));
		assertNull(Shadows.shadowOf(d.activity).getNextStartedActivity());
		tap(d, R.id.button_ok);
		type(d, R.id.edit_text, "Minus two kilos");
		tap(d, R.id.button_share);
		assertEquals("Minus two kilos " + string(R.string.program_url), started(d).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(d.top() instanceof SocialMwFragment);

		tap(d, R.id.text_vk);
		assertTrue(d.top() instanceof SocialMwFragmentVk);
		type(d, R.id.edit_text, "Week one done");
		tap(d, R.id.button_share);
		assertEquals("Week one done " + string(R.string.program_url), started(d).getStringExtra(Intent.EXTRA_TEXT));
	}

	/** The intent the new-level window's share buttons send to the app (START-10). */
	static Intent shareIntent(int type, int progressType) {
		Intent i = new Intent(AppDriver.app(), MainActivity.class);
		i.putExtra("shareType", type);
		i.putExtra("progressType", progressType);
		return i;
	}

	/**
	 * SOC-5: a level share opens Twitter with the level text; a progress share tells the weight lost since
	 * registration, else the level.
	 */
	@Test
	public void progressShareText() {
		AppDriver d = AppDriver.home();
		int total = Bonus.getBonusTotal();
		String levelText = string(UserRecord.getUserRecord().getGender() == 1 ? R.string.share_new_level_f
				: R.string.share_new_level_m, total, AppDriver.app().getResources().getStringArray(R.array.levels)[Level.getLevel(total)]);
		d.controller.newIntent(shareIntent(ShareProgress.SHARE_TWITTER, ShareProgress.TYPE_NEW_LEVEL));
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragmentTwitter);
		assertEquals(levelText, textOf(d, R.id.edit_text));
		tap(d, R.id.button_caption_left);

		// Registered 10 days ago at 80 kg; no weigh-in since: the level text
		UserRecord ur = UserRecord.getUserRecord();
		ur.setTimestamp(new Date(System.currentTimeMillis() - 10 * 86400000L));
		ur.setWeight(80000);
		ur.save();
		d.controller.newIntent(shareIntent(ShareProgress.SHARE_VK, ShareProgress.TYPE_BONUS));
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragmentVk);
		assertEquals(levelText, textOf(d, R.id.edit_text));
		tap(d, R.id.button_caption_left);

		WeightRecord w = new WeightRecord();
		w.setTimestamp(new Date());
		w.setValue(77500);
		w.save();
		d.controller.newIntent(shareIntent(ShareProgress.SHARE_VK, ShareProgress.TYPE_BONUS));
		AppDriver.idle();
		String lost = textOf(d, R.id.edit_text);
		assertTrue(lost, lost.matches("I have lost (2[.,]5 kg|5[.,]5 lb) in 10 days!"));
	}

	static void saveMeal(AppDriver d, int meal) {
		((ViewGroup) d.find(R.id.mod_food)).getChildAt(0).performClick();
		AppDriver.idle();
		tap(d, meal);
		type(d, R.id.food_search_edit, "apple");
		AppDriver.clickItem((ListView) view(d, R.id.list_search), 0);
		tap(d, R.id.button_ready);
		tap(d, R.id.button_ready);
	}

	/** SOC-6: from the 4th start on, saving a meal invites to share once; Share opens the share screen. */
	@Test
	public void shareInvitationAfterMealOnce() {
		AppDriver d = AppDriver.home();
		for (int i = 0; i < 3; i++) {
			d = d.restart(null);
			d.waitStartup();
			while (!(d.top() instanceof RootMwFragment))
				tap(d, R.id.button_ok); // tip of the day
		}
		assertEquals(4, SettingsRecord.getIntValue("runs", 0));
		saveMeal(d, R.id.text1);
		assertEquals(string(R.string.lose_weight_alone, string(UserRecord.getUserRecord().getGender() == 0
				? R.string.alone_m : R.string.alone_f)), textOf(d, R.id.lose_weight_alone));
		tap(d, R.id.button_share);
		assertTrue(d.top() instanceof SocialMwFragment);
		tap(d, R.id.button_back);
		saveMeal(d, R.id.text3);
		assertFalse(dialogs(d).stream().anyMatch(x -> x instanceof ShareRequestDialog));
	}

	static JSONObject subscription(String email) throws Exception {
		JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")), "UTF-8"))
				.optJSONObject("subscriptions");
		return s == null ? null : s.optJSONObject(email);
	}

	/** SOC-7: menu > Subscribe: an empty e-mail is refused; an address goes to the server with the profile, bonus 41 once. */
	@Test
	public void emailSubscription() throws Exception {
		AppDriver d = AppDriver.home();
		tap(d, R.id.button_caption_left);
		tap(d, R.id.menuitem_subscribe);
		tap(d, R.id.button_subscribe);
		assertTrue(notice(d, R.string.invalid_email));
		tap(d, R.id.button_ok);

		String email = "sub" + System.nanoTime() + "@mail.example";
		type(d, R.id.email, email);
		tap(d, R.id.button_subscribe);
		assertTrue(notice(d, R.string.subscribe_thanks));
		assertEquals(1, bonusCount(41));
		JSONObject got = subscription(email);
		assertEquals("" + UserRecord.getUserRecord().getAge(), got.getString("age"));
		assertEquals("0", got.getString("paid"));
		assertEquals("en", got.getString("language"));
		tap(d, R.id.button_ok);

		String second = "again" + email;
		tap(d, R.id.button_caption_left);
		tap(d, R.id.menuitem_subscribe);
		type(d, R.id.email, second);
		tap(d, R.id.button_subscribe);
		assertNotNull(subscription(second));
		assertTrue(notice(d, R.string.subscribe_thanks));
		assertEquals(1, bonusCount(41));
	}
}
