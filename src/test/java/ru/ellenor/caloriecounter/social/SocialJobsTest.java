package ru.ellenor.caloriecounter.social;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.RootMwFragment;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Level;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;

@RunWith(AppTestRunner.class)
public class SocialJobsTest {
	static String string(int id, Object... args) {
		return AppDriver.app().getString(id, args);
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
	/** A start-help message the home screen posts from a thread 500 ms later must not reach the next test. */
	@org.junit.After
	public void settle() throws InterruptedException {
		Thread.sleep(700);
		AppDriver.idle();
	}

	@Test
	public void shareScreenRows() {
		AppDriver d = AppDriver.home();
		openShareScreen(d);
		d.click(R.id.text_google);
		assertEquals("market://details?id=ru.ellenor.caloriecounter", started(d).getDataString());

		int total = Bonus.getBonusTotal();
		d.click(R.id.text_email);
		Intent send = started(d);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(string(R.string.private_message, string(R.string.program_url)), send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, bonusCount(31));
		assertTrue(Bonus.getBonusTotal() > total);

		d.click(R.id.text_email);
		assertEquals(Intent.ACTION_SEND, started(d).getAction());
		assertEquals(1, bonusCount(31));
		d.click(R.id.button_back);
		assertTrue(d.top() instanceof RootMwFragment);
	}

	/** SOC-2: the Facebook row shares the program link; success thanks the user and gives bonus 15, once in 4 days. */
	@Test
	public void facebookShareGivesBonusOnce() {
		AppDriver d = AppDriver.home();
		openShareScreen(d);
		d.click(R.id.text_facebook);
		assertEquals(string(R.string.social_text_completed), ShadowToast.getTextOfLatestToast());
		assertEquals(1, bonusCount(15));
		d.click(R.id.text_facebook);
		assertEquals(1, bonusCount(15));
	}

	/** SOC-3, SOC-4: Twitter and VK screens post the typed text with the program link; an empty text is refused. */
	@Test
	public void twitterAndVkPostTypedText() {
		AppDriver d = AppDriver.home();
		openShareScreen(d);
		d.click(R.id.text_twitter);
		assertTrue(d.top() instanceof SocialMwFragmentTwitter);
		d.click(R.id.button_share);
		assertTrue(d.texts().contains(string(R.string.empty_text)));
		assertNull(Shadows.shadowOf(d.activity).getNextStartedActivity());
		d.click(R.id.button_ok);
		AppDriver.setText(d.find(R.id.edit_text), "Minus two kilos");
		d.click(R.id.button_share);
		assertEquals("Minus two kilos " + string(R.string.program_url), started(d).getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(d.top() instanceof SocialMwFragment);

		d.click(R.id.text_vk);
		assertTrue(d.top() instanceof SocialMwFragmentVk);
		AppDriver.setText(d.find(R.id.edit_text), "Week one done");
		d.click(R.id.button_share);
		assertEquals("Week one done " + string(R.string.program_url), started(d).getStringExtra(Intent.EXTRA_TEXT));
	}

	static Intent shareIntent(int type, int progressType) {
		Intent i = new Intent(AppDriver.app(), ru.ellenor.caloriecounter.MainActivity.class);
		i.putExtra("shareType", type);
		i.putExtra("progressType", progressType);
		return i;
	}

	/**
	 * SOC-5 through START-10: a level share (as the new-level window sends it) opens Twitter with the level text;
	 * a progress share tells the weight lost since registration, else the level; VK gets it too.
	 */
	@Test
	public void progressShareText() {
		AppDriver d = AppDriver.home();
		int total = Bonus.getBonusTotal();
		String level = AppDriver.app().getResources().getStringArray(R.array.levels)[Level.getLevel(total)];
		d.controller.newIntent(shareIntent(ShareProgress.SHARE_TWITTER, ShareProgress.TYPE_NEW_LEVEL));
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragmentTwitter);
		String levelText = string(UserRecord.getUserRecord().getGender() == 1 ? R.string.share_new_level_f
				: R.string.share_new_level_m, total, level);
		assertEquals(levelText, d.textOf(R.id.edit_text));
		d.click(R.id.button_caption_left);

		// Registered 10 days ago at 80 kg, weighs 77.5 kg today.
		UserRecord ur = UserRecord.getUserRecord();
		ur.setTimestamp(new Date(System.currentTimeMillis() - 10 * 86400000L));
		ur.setWeight(80000);
		ur.save();
		d.controller.newIntent(shareIntent(ShareProgress.SHARE_VK, ShareProgress.TYPE_BONUS));
		AppDriver.idle();
		assertEquals(levelText, d.textOf(R.id.edit_text)); // no weight lost yet
		d.click(R.id.button_caption_left);

		WeightRecord w = new WeightRecord();
		w.setTimestamp(new Date());
		w.setValue(77500);
		w.save();
		d.controller.newIntent(shareIntent(ShareProgress.SHARE_VK, ShareProgress.TYPE_BONUS));
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragmentVk);
		String lost = d.textOf(R.id.edit_text);
		assertTrue(lost, lost.matches("I have lost (2[.,]5 kg|5[.,]5 lb) in 10 days!"));
	}

	/** SOC-6: from the 4th start on, saving a meal invites to share once; Share opens the share screen. */
	@Test
	public void shareInvitationAfterMealOnce() {
		AppDriver d = AppDriver.home();
		for (int i = 0; i < 3; i++) {
			d = d.restart(null);
			d.waitStartup();
			while (!(d.top() instanceof RootMwFragment))
				d.click(R.id.button_ok); // tip of the day
		}
		assertEquals(4, SettingsRecord.getIntValue("runs", 0));
		saveMeal(d, R.id.text1);
		assertEquals(string(R.string.lose_weight_alone, string(UserRecord.getUserRecord().getGender() == 0
				? R.string.alone_m : R.string.alone_f)), ((TextView) inDialogs(R.id.lose_weight_alone)).getText().toString());
		inDialogs(R.id.button_share).performClick();
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragment);
		d.click(R.id.button_back);
		saveMeal(d, R.id.text3);
		assertFalse(AppDriver.shownDialogs().stream().anyMatch(x -> x instanceof ShareRequestDialog));
	}

	static void saveMeal(AppDriver d, int meal) {
		((ViewGroup) d.find(R.id.mod_food)).getChildAt(0).performClick();
		AppDriver.idle();
		d.click(meal);
		AppDriver.setText(d.find(R.id.food_search_edit), "apple");
		AppDriver.clickItem((ListView) d.find(R.id.list_search), 0);
		d.click(R.id.button_ready);
		d.click(R.id.button_ready);
	}

	/** A shown view in any open dialog, the latest first (a notice may have closed over another dialog). */
	static android.view.View inDialogs(int id) {
		java.util.List<android.app.Dialog> l = AppDriver.shownDialogs();
		for (int i = l.size() - 1; i >= 0; i--) {
			android.view.View v = AppDriver.findShown(l.get(i).getWindow().getDecorView(), id);
			if (v != null) return v;
		}
		throw new AssertionError("no dialog shows " + AppDriver.app().getResources().getResourceName(id));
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
		d.click(R.id.button_caption_left);
		d.click(R.id.menuitem_subscribe);
		d.click(R.id.button_subscribe);
		assertTrue(d.texts().contains(string(R.string.invalid_email)));
		d.click(R.id.button_ok);

		String email = "sub" + System.nanoTime() + "@mail.example";
		AppDriver.setText(inDialogs(R.id.email), email);
		inDialogs(R.id.button_subscribe).performClick();
		AppDriver.idle();
		assertTrue(d.texts().contains(string(R.string.subscribe_thanks)));
		assertEquals(1, bonusCount(41));
		JSONObject got = subscription(email);
		assertNotNull(got);
		assertEquals("" + UserRecord.getUserRecord().getAge(), got.getString("age"));
		assertEquals("0", got.getString("paid"));
		assertEquals("en", got.getString("language"));
		d.click(R.id.button_ok);
		String second = "again" + email;
		d.click(R.id.button_caption_left);
		d.click(R.id.menuitem_subscribe);
		AppDriver.setText(inDialogs(R.id.email), second);
		d.click(R.id.button_subscribe);
		assertNotNull(subscription(second));
		assertTrue(d.texts().contains(string(R.string.subscribe_thanks)));
		assertEquals(1, bonusCount(41));
	}
}
