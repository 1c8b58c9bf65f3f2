package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.PurchaseJobsTest;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.PurchaseStartMwFragment;
import ru.ellenor.caloriecounter.PurchaseSuccessDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.notification.ServerNotification;
import ru.ellenor.caloriecounter.protect.Protect;
import ru.ellenor.caloriecounter.settings.SettingsWaterMwFragment;
import ru.ellenor.caloriecounter.social.SocialMwFragment;
import ru.ellenor.caloriecounter.start.StartMwFragment;
import ru.ellenor.caloriecounter.sync.ui.RegisterMwFragment;

/** The jobs that need Play billing to answer "bought": set only here, through the billing stand-in's test hook. */
@RunWith(AppTestRunner.class)
public class PaidBillingTest {
	private final Purchase base = new Purchase("full_key_base", Purchase.PurchaseState.PURCHASED);

	@After
	public void unpaid() throws InterruptedException {
		BillingClient.TEST_PURCHASES.clear();
		Thread.sleep(600);   // the home help is posted from a thread 500 ms after home shows: let it land in this test
		AppDriver.idle();
	}

	static int purchased() {
		return SettingsRecord.getIntValue("purchased", -9);
	}

	/** True when the stand-in server got this install's purchase report for the item. */
	static boolean reported(String item) throws Exception {
		String tel = Protect.getInstance().getInstallData(AppDriver.app()).get("tel");
		JSONArray sent = new JSONObject(new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")),
				StandardCharsets.UTF_8)).getJSONArray("refusedPurchases");
		for (int i = 0; i < sent.length(); i++)
			if (tel.equals(sent.getJSONObject(i).getString("tel")) && item.equals(sent.getJSONObject(i).getString("item")))
				return true;
		return false;
	}

	static void toPurchaseOffer(AppDriver d) {
		d.click(R.id.button_skip);
		while (d.top() instanceof StartMwFragment) d.click(R.id.button_next);
	}

	static boolean successShown() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof PurchaseSuccessDialog && dialog.isShowing();
	}

	/** PUR-1, PUR-2, UPD-3: a purchase Play already holds marks a fresh install paid at start: no ads, no purchase offer
	 * (water reminders and sign-up instead), and from the next start no notification meant for free users. */
	@Test
	public void ownedPurchaseMakesFreshInstallPaid() throws Exception {
		BillingClient.TEST_PURCHASES.add(base);
		AppDriver d = AppDriver.installed();
		assertEquals(1, purchased());
		assertTrue(reported("full_key_base"));
		assertNull(d.find(R.id.admobAdView));
		assertNull(d.find(R.id.remove_ad));
		toPurchaseOffer(d);
		assertTrue(d.top() instanceof SettingsWaterMwFragment);
		assertTrue(d.stack().get(d.stack().size() - 2) instanceof RegisterMwFragment);

		d = PurchaseJobsTest.restart(d);   // the second start loads the notifications
		List<Integer> ids = new ArrayList<>();
		for (int status = ServerNotification.STATUS_NEW; status <= ServerNotification.STATUS_SHOWN; status++)
			for (ServerNotification n : ServerNotification.loadFromDb(status)) ids.add(n.getId());
		assertEquals(List.of(1), ids);   // 2 and 4 are Russian, 3 is for free users only
		assertNull(d.find(R.id.admobAdView));
	}

	/** PUR-7, PUR-6: Buy on the first-run offer marks the app paid, shows the thanks and goes on to water reminders and sign-up. */
	@Test
	public void buyingOnFirstRunOffer() throws Exception {
		AppDriver d = AppDriver.installed();
		BillingClient.TEST_PURCHASES.add(base);
		toPurchaseOffer(d);
		assertTrue(d.top() instanceof PurchaseStartMwFragment);
		d.click(R.id.button_purchase_play);
		assertEquals(1, purchased());
		assertTrue(base.isAcknowledged());
		assertTrue(reported("full_key_base"));
		assertTrue(successShown());
		assertTrue(d.top() instanceof SettingsWaterMwFragment);
		assertTrue(d.stack().get(d.stack().size() - 2) instanceof RegisterMwFragment);
		d.click(R.id.button_thanks);
		assertFalse(successShown());
	}

	/** PUR-3, PUR-2, PUR-6, PUR-9: Buy on the purchase screen marks the app paid, removes banner, button and menu item;
	 * Share on the thanks opens the share screen. */
	@Test
	public void buyingOnPurchaseScreenRemovesAds() throws Exception {
		AppDriver d = AppDriver.home();
		assertTrue(d.find(R.id.admobAdView) != null);
		BillingClient.TEST_PURCHASES.add(base);
		d.click(R.id.button_caption_left);
		d.click(R.id.menuitem_purchase);
		assertTrue(d.top() instanceof PurchaseMwFragment);
		d.click(R.id.button_purchase_play);
		assertEquals(1, purchased());
		assertTrue(reported("full_key_base"));
		assertFalse(d.top() instanceof PurchaseMwFragment);
		assertNull(d.find(R.id.admobAdView));
		assertNull(d.find(R.id.remove_ad));
		assertTrue(successShown());

		d.click(R.id.button_share);
		Intent share = Shadows.shadowOf(d.activity).getNextStartedActivity();
		assertTrue(share.getBooleanExtra("share", false));
		d.controller.newIntent(share);
		AppDriver.idle();
		assertTrue(d.top() instanceof SocialMwFragment);

		d.click(R.id.button_caption_left);
		d.click(R.id.button_caption_left);
		assertNull(d.find(R.id.menuitem_purchase));
	}
}
