package ru.ellenor.caloriecounter.protect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;

/** The trial and discount rules the licence and purchase jobs rest on, on an unpaid install. */
@RunWith(AppTestRunner.class)
public class RulesProtectTest {
	private Context c;
	private Protect p;

	/** A fresh unpaid install through the app's own start (database, licence answer from the stand-in server). */
	void install() {
		AppDriver.installed();
		c = AppDriver.app();
		p = Protect.getInstance();
	}

	@After
	public void settle() throws InterruptedException {
		Thread.sleep(600);   // the start help is posted from a thread 500 ms after a screen shows
		AppDriver.idle();
	}

	/** Seconds of the given hour, days ago (the first start). */
	static int at(int daysAgo, int hour) {
		Calendar t = Calendar.getInstance();
		t.add(Calendar.DAY_OF_MONTH, -daysAgo);
		t.set(Calendar.HOUR_OF_DAY, hour);
		t.set(Calendar.MINUTE, 0);
		return (int) (t.getTimeInMillis() / 1000);
	}

	/** Trial days left when the first start was then and the last start now (or later, when the clock was put back). */
	int daysLeft(int firstStart, int lastStart) {
		SettingsRecord.setIntValue(Protect.firstStartTimeTag, firstStart);
		SettingsRecord.setIntValue(Protect.lastStartTimeTag, lastStart);
		return p.getRemainingDays(c);
	}

	/** 7 days from the first start (a day more when it fell after noon), counted down by days and never back up; a clock
	 * put back is made up for; the text fits the number; at 0 the trial is over and the exit ads are due. */
	@Test
	public void trialDays() throws Exception {
		install();
		int now = (int) (System.currentTimeMillis() / 1000);
		assertFalse(Logic.getInstance().needShowInterstitialAds(c));
		assertEquals(7, daysLeft(at(0, 9), now));
		assertEquals(7, daysLeft(at(1, 15), now));
		assertEquals(6, daysLeft(at(1, 9), now));
		assertEquals(c.getString(R.string.purchase_time, 6), p.getRemainingDaysText(c));
		assertTrue(Logic.getInstance().needShowInterstitialAds(c));
		assertEquals(4, daysLeft(at(3, 9), now));
		assertEquals(c.getString(R.string.purchase_time_2, 4), p.getRemainingDaysText(c));
		assertEquals(3, daysLeft(at(2, 9), now + 2 * 86400));   // last start "two days ahead": the clock was put back
		assertEquals(3, daysLeft(at(1, 9), now));               // never back up
		assertEquals(1, daysLeft(at(6, 9), now));
		assertEquals(c.getString(R.string.purchase_time_1), p.getRemainingDaysText(c));
		assertFalse(p.isTrialExpired(c));
		assertEquals(0, daysLeft(at(9, 9), now));
		assertEquals(c.getString(R.string.trial_expired), p.getRemainingDaysText(c));
		assertTrue(p.isTrialExpired(c));
		assertEquals(0, daysLeft(at(0, 9), now));
		assertEquals(0, SettingsRecord.getIntValue("purchased", -9));
	}

	/** Pearls give the discount level, its SKU, text and price: 70 → 25 %, 100 → 50 %, 150 while the trial runs → free,
	 * 150 after it → 50 % (75 % only where pro features are free); and the next pearl goal. */
	@Test
	public void discountLevels() {
		install();
		assertEquals(1, p.getDiscount(c));
		assertEquals(Protect.SKU_BASE_ITEM_ID, p.getSku(c));
		assertEquals(c.getString(R.string.discount_0), p.getDiscountText(c));
		assertEquals(c.getString(R.string.base_price), p.getPriceText(c));

		Bonus.addBonus(Bonus.FOR_WEIGHT, 69 - Bonus.getBonusTotal());
		assertEquals(1, p.getDiscount(c));
		Bonus.addBonus(Bonus.FOR_WEIGHT, 1);
		assertEquals(2, p.getDiscount(c));
		assertEquals(Protect.SKU_ITEM_25_ID, p.getSku(c));
		assertEquals(c.getString(R.string.discount_25), p.getDiscountText(c));
		assertEquals(c.getString(R.string.price_25), p.getPriceText(c));

		Bonus.addBonus(Bonus.FOR_WEIGHT, 30);
		assertEquals(3, p.getDiscount(c));
		assertEquals(Protect.SKU_ITEM_50_ID, p.getSku(c));
		assertEquals(c.getString(R.string.price_50), p.getPriceText(c));

		Bonus.addBonus(Bonus.FOR_WEIGHT, 50);
		assertEquals(5, p.getDiscount(c));
		assertEquals(c.getString(R.string.discount_100), p.getDiscountText(c));
		assertEquals(c.getString(R.string.price_100), p.getPriceText(c));

		SettingsRecord.setIntValue(Protect.firstStartTimeTag, at(9, 9));   // the trial is over
		assertEquals(3, p.getDiscount(c));
		assertEquals(c.getString(R.string.discount_50), p.getDiscountText(c));
		assertEquals(0, SettingsRecord.getIntValue("purchased", -9));

		assertEquals(70, p.getDiscountBonusCount(0));
		assertEquals(100, p.getDiscountBonusCount(70));
		assertEquals(150, p.getDiscountBonusCount(149));
		assertEquals(300, p.getDiscountBonusCount(150));
		assertEquals(450, p.getDiscountBonusCount(320));
	}
}
