package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.start.StartMwFragment;
import ru.ellenor.caloriecounter.sync.ui.LoginMwFragment;
import ru.ellenor.caloriecounter.tips.TipsMwFragment;

/** Licence, trial, purchase screens and ads of an unpaid install (the billing stand-in answers "not bought"). */
@RunWith(AppTestRunner.class)
public class PurchaseJobsTest {
	@After
	public void settle() throws InterruptedException {
		Thread.sleep(600);   // the home help is posted from a thread 500 ms after home shows: let it land in this test
		AppDriver.idle();
	}

	static int setting(String name) {
		return SettingsRecord.getIntValue(name, -9);
	}

	static String str(int id) {
		return AppDriver.app().getString(id);
	}

	/** Opens the side menu from the caption and picks an item. */
	static void menu(AppDriver d, int item) {
		d.click(R.id.button_caption_left);
		d.click(item);
	}

	/** What the stand-in server has received (target/stubserver/state.json). */
	static JSONObject server() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")), StandardCharsets.UTF_8));
	}

	/** The licence id this install sends (md5 of its emulated IMEI). */
	static String tel() {
		return Protect.getInstance().getInstallData(AppDriver.app()).get("tel");
	}

	/** The analytics hits the app has sent in this run. */
	static String hits() {
		return AppDriver.field(((WeightApp) AppDriver.app()).getDefaultTracker(), "mHits").toString();
	}

	/** A later start of the same install, once the last screen's delayed help has landed (it would reach the next start). */
	public static AppDriver restart(AppDriver d) {
		try {
			Thread.sleep(600);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		AppDriver.idle();
		return d.restart(null);
	}

	static boolean shown(AppDriver d, int id) {
		return d.find(id) != null;
	}

	/** PUR-1, PUR-7: a fresh install asks the licence server, starts a 7-day trial and offers the purchase; Buy is answered "not bought", Skip leads to login. */
	@Test
	public void firstRunStartsTrialAndOffersPurchase() throws Exception {
		AppDriver d = AppDriver.installed();
		assertEquals(0, setting("purchased"));
		JSONObject install = server().getJSONObject("installs").getJSONObject(tel()).getJSONObject("lastCheck");
		assertEquals(SettingsRecord.getValue("account", null), install.getString("google_id"));

		d.click(R.id.button_skip);
		while (d.top() instanceof StartMwFragment) d.click(R.id.button_next);
		assertTrue(d.top() instanceof PurchaseStartMwFragment);
		assertTrue(d.texts().contains(str(R.string.base_price)));
		assertEquals(7, setting("trial_days"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - setting("first_start_time")) < 300);
		d.click(R.id.button_purchase_play);
		assertTrue(d.top() instanceof PurchaseStartMwFragment);
		assertEquals(0, setting("purchased"));
		assertTrue(AppDriver.shownDialogs().isEmpty());
		d.click(R.id.button_skip);
		assertTrue(d.top() instanceof LoginMwFragment);
	}

	/** PUR-3: menu > Purchase shows pearls, trial days, discount and price; Buy leaves the app unpaid; notes and contact open. */
	@Test
	public void purchaseScreenShowsOfferAndStaysUnpaid() {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_purchase);
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertTrue(((ImageView) d.find(R.id.image_banner)).getDrawable() != null);
		assertEquals("" + Bonus.getBonusTotal(), d.textOf(R.id.text_bonus));
		assertEquals(d.activity.getString(R.string.purchase_time, 7), d.textOf(R.id.purchase_time));
		assertEquals(str(R.string.discount_0), d.textOf(R.id.discount));
		assertEquals(str(R.string.base_price), d.textOf(R.id.program_price));

		d.click(R.id.button_purchase_play);
		assertTrue(hits().contains("DoPurchaseFromMenu"));
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals(0, setting("purchased"));

		d.click(R.id.purchase_time);
		assertEquals(str(R.string.bonus_info), d.textOf(R.id.text_message));
		d.click(R.id.button_ok);
		d.click(R.id.pro_features);
		assertTrue(d.textOf(R.id.text_message).startsWith(str(R.string.full_version_features)));
		d.click(R.id.button_ok);
		d.click(R.id.contact_us);
		assertTrue(d.top() instanceof ContactMwFragment);

		d.click(R.id.button_caption_left);
		d.click(R.id.button_caption_left);
		menu(d, R.id.menuitem_water);          // water reminders are locked while unpaid
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals("Water", AppDriver.field(d.top(), "mReferer"));
	}

	/** PUR-4: a long press on the price opens the code box; a wrong code is refused, a month code gives 30 pearls once,
	 * a 150 code turns ads off and hides the remove-ad button. */
	@Test
	public void codeBoxGivesPearlsOnce() {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_purchase);
		int before = Bonus.getBonusTotal();
		enterCode(d, "12345678");
		assertEquals(str(R.string.code_invalid), ShadowToast.getTextOfLatestToast());

		String code = String.format("4621%02d91", Calendar.getInstance().get(Calendar.MONTH) + 1);
		enterCode(d, code);
		assertEquals(before + 30, Bonus.getBonusTotal());
		assertEquals("" + (before + 30), d.textOf(R.id.text_bonus));
		enterCode(d, code);
		assertEquals(str(R.string.code_already_used), ShadowToast.getTextOfLatestToast());
		assertEquals(before + 30, Bonus.getBonusTotal());
		assertEquals(0, setting("purchased"));

		enterCode(d, String.format("9384%02d01", Calendar.getInstance().get(Calendar.MONTH) + 1));
		ru.ellenor.caloriecounter.training.TrainingJobsTest.clickInDialog(R.id.button_thanks);   // the new discount
		assertFalse(d.top() instanceof PurchaseMwFragment);                  // 150 pearls: the screen closes, ads go off
		assertFalse(shown(d, R.id.admobAdView));
		assertFalse(shown(d, R.id.remove_ad));
	}

	static void enterCode(AppDriver d, String code) {
		d.find(R.id.program_price).performLongClick();
		AppDriver.idle();
		assertEquals(str(R.string.enter_code), d.textOf(R.id.legend));
		AppDriver.setText(d.find(R.id.edit), code);
		d.click(R.id.button_ok);
				AppDriver.idle();
	}

	/** PUR-4, PUR-5: a long press on the pearl picture re-checks the licence and sends a gift request; the next
	 * fourth start re-checks the licence for the payment and offers the purchase again; the start after does not. */
	@Test
	public void giftRequestThenPeriodicOffer() throws Exception {
		AppDriver d = AppDriver.home();
		menu(d, R.id.menuitem_purchase);
		d.find(R.id.image_bonus).performLongClick();
		AppDriver.idle();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertEquals(str(R.string.request_gift_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(0, setting("purchased"));
		assertTrue(Math.abs(System.currentTimeMillis() / 1000 - setting("external_payment_time")) < 300);
		String tel = tel();
		JSONArray gifts = server().getJSONArray("requestGift");
		boolean sent = false;
		for (int i = 0; i < gifts.length(); i++) sent |= tel.equals(gifts.getJSONObject(i).getString("tel"));
		assertTrue(sent);

		String check = server().getJSONObject("installs").getJSONObject(tel).getString("lastCheck");
		SettingsRecord.setIntValue("runs", 7);  // this install has been started seven times
		d = restart(d);
		assertEquals(8, setting("runs"));
		assertNotEquals(check, server().getJSONObject("installs").getJSONObject(tel).getString("lastCheck"));
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals(0, setting("purchased"));
		d.click(R.id.button_caption_left);
		assertTrue(d.top() instanceof RootMwFragment || d.top() instanceof TipsMwFragment);
		assertTrue(shown(d, R.id.admobAdView));

		d = restart(d);
		assertFalse(d.top() instanceof PurchaseMwFragment);
	}

	/** PUR-9: the banner and remove-ad button show while unpaid; the button opens the purchase screen, which hides it until closed. */
	@Test
	public void bannerAndRemoveAdButton() {
		AppDriver d = AppDriver.home();
		assertTrue(shown(d, R.id.admobAdView));
		assertTrue(shown(d, R.id.remove_ad));
		d.click(R.id.remove_ad);
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals("RemoveAd", AppDriver.field(d.top(), "mReferer"));
		assertFalse(shown(d, R.id.remove_ad));
		d.click(R.id.button_caption_left);
		assertTrue(shown(d, R.id.remove_ad));
		assertTrue(shown(d, R.id.admobAdView));
	}

	/** PUR-10: leaving from home (back, back) with fewer than 7 trial days left shows the exit interstitial. */
	@Test
	public void exitShowsInterstitialWhenTrialRunsDown() {
		AppDriver d = AppDriver.home();
		int twoDaysAgo = (int) (System.currentTimeMillis() / 1000) - 2 * 86400;   // installed two days ago
		SettingsRecord.setIntValue("first_start_time", twoDaysAgo);
		SettingsRecord.setIntValue("last_start_time", twoDaysAgo);
		d = restart(d);
		while (d.stack().size() > 1) d.click(R.id.button_caption_left);   // tips closed
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(str(R.string.root_toast_repete_for_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(hits().contains("AdmobExitAd"));
		d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		AppDriver.idle();
		assertTrue(hits().contains("AdmobExitAd"));
		assertTrue(d.activity.isFinishing());
	}
}
