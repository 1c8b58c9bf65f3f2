/*
 * Runs bonus tests from the home screen: awards and the level window, the bonus screen, the trial
 * unlock and the complaint form. Each test first raises the total with an admin bonus to sit just
 * under a threshold. A note of the day then adds the last points through the UI. Results are read
 * from the shown dialogs, settings records, Protect and the server state text.
 */
package ru.ellenor.caloriecounter.bonus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.clickInDialog;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.dialogText;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.inDialog;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.lastToast;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.serverState;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.settle;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.tile;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.ComplaintMwFragment;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.RootMwFragment;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.protect.Protect;

@RunWith(AppTestRunner.class)
public class BonusJobsTest {
	@After
	public void drain() {
		// Drains work still pending after each test, so it does not run inside the next one.
		settle();
	}

	/** Texts of the bonus windows shown so far ("value|what for"), oldest first. */
	static List<String> bonusWindows() {
		List<String> l = new ArrayList<>();
		// getShownDialogs keeps every dialog shown so far, including dismissed ones; only those
		// with text_bonus_for count, so an award that also reaches a level adds two entries.
		for (Dialog dlg : ShadowDialog.getShownDialogs())
			if (dlg.findViewById(R.id.text_bonus_for) != null)
				l.add(((TextView) dlg.findViewById(R.id.text_bonus)).getText() + "|"
						+ ((TextView) dlg.findViewById(R.id.text_bonus_for)).getText());
		return l;
	}

	/** An award the app keeps for a server-given (admin) bonus: brings the total near a threshold. */
	static void earlierBonuses(int value) {
		// Adds value points without any UI. The first start has already awarded 10, so the total
		// becomes 10 + value.
		Bonus.addBonus(Bonus.ADMIN_BONUS, value);
	}

	/** A mood note today through the Notes tile: earns bonus 11. */
	static void noteToday(AppDriver d) {
		tile(d, R.id.mod_notes);
		AppDriver.setText(d.find(R.id.edit_note), "Fine");
		d.click(R.id.button_ok);
		settle();
	}

	/** BON-1, BON-4: an award takes value and text from config; reaching 70 gives the level window and the discount offer, which leads to purchase. */
	@Test
	public void awardReachingALevelOffersTheDiscount() {
		AppDriver d = AppDriver.home();
		// The first-start award of 10 is the base that the totals in these tests build on.
		assertEquals("10|First start", bonusWindows().get(0));
		// 10 + 58 = 68; the note of the day adds 2, giving the 70 checked below.
		earlierBonuses(58);                                                        // 68
		noteToday(d);

		List<String> windows = bonusWindows();
		assertTrue(windows.toString(), windows.contains("2|Note of the day"));
		// Index 2 of the levels array is the level reached at 70; its window pairs the level name
		// with the new_level text.
		String fan = d.activity.getResources().getStringArray(R.array.levels)[2];
		assertTrue(windows.toString(), windows.contains(fan + "|" + d.activity.getString(R.string.new_level)));
		assertEquals(70, Bonus.getBonusTotal());
		assertEquals(2, Protect.getInstance().getDiscount(d.activity));
		assertEquals(Protect.getInstance().getDiscountText(d.activity), dialogText(R.id.text_discount));

		clickInDialog(R.id.button_purchase);
		Intent sent = Shadows.shadowOf(d.activity).getNextStartedActivity();
		assertTrue(sent.getBooleanExtra("purchase", false));
		// Under Robolectric, startActivity only records the intent, so it is fed back to the same
		// activity as a new intent to open the purchase screen.
		d.controller.newIntent(sent);
		settle();
		assertTrue(d.top() instanceof PurchaseMwFragment);
		// Reaching the purchase screen does not by itself set the purchased flag.
		assertEquals(0, SettingsRecord.getIntValue(Protect.isPurchasedTag, 0));
	}

	/** BON-2: the bonus screen shows total, level and discount; a badge opens its level card. */
	@Test
	public void bonusScreenShowsLevelAndDiscount() {
		// 10 + 25 = 35, which the bonus screen shows on level 1.
		AppDriver d = AppDriver.home();
		earlierBonuses(25);                                                        // 35: level 1
		tile(d, R.id.mod_bonus);
		assertTrue(d.top() instanceof BonusMwFragment);
		assertEquals("35", d.textOf(R.id.text_bonus));
		assertEquals(d.activity.getResources().getStringArray(R.array.levels)[1], d.textOf(R.id.level));
		assertEquals(Protect.getInstance().getDiscountTextShort(d.activity), d.textOf(R.id.discount));
		d.click(R.id.fan);                                                         // badge 1, not reached yet
		settle();
		assertEquals(d.activity.getResources().getStringArray(R.array.levelDescUp)[1], dialogText(R.id.text_up));
	}

	/** BON-3: 150 bonuses during the trial unlock the full version as the code has it ("full_key_discount100"). */
	@Test
	public void hundredFiftyBonusesInTrialUnlock() {
		AppDriver d = AppDriver.home();
		// 10 + 138 = 148; the note of the day adds 2, reaching exactly 150.
		earlierBonuses(138);                                                       // 148
		// The number of pieces grows when another occurrence of the key reaches the server state,
		// so comparing it before and after shows that a new report was sent.
		int sent = serverState().split("full_key_discount100").length;
		noteToday(d);

		assertEquals(150, Bonus.getBonusTotal());
		assertEquals(1, SettingsRecord.getIntValue(Protect.isPurchasedTag, 0));
		assertTrue(serverState().split("full_key_discount100").length > sent);   // told to the (refusing) licence server
		assertEquals(d.activity.getString(R.string.button_ok), dialogText(R.id.button_thanks));
		// After unlocking, only the thanks button remains; the purchase button in the same window
		// is hidden.
		assertEquals(View.GONE, inDialog(R.id.button_thanks).getRootView().findViewById(R.id.button_purchase).getVisibility());
		clickInDialog(R.id.button_thanks);
		assertTrue(d.top() instanceof RootMwFragment);
	}

	/** BON-7: the complaint form checks the e-mail and the text, then sends it to the server and closes. */
	@Test
	public void complaintIsSent() {
		AppDriver d = AppDriver.home();
		// The left caption button opens the menu, where the complaint item is picked.
		d.click(R.id.button_caption_left);
		settle();
		d.click(R.id.menuitem_complaint);
		settle();
		assertTrue(d.top() instanceof ComplaintMwFragment);
		// nanoTime makes the address unique, so the server-state checks cannot match a complaint
		// left by an earlier run.
		String email = "train8." + System.nanoTime() + "@mail.example";
		AppDriver.setText(d.find(R.id.email), "not an address");
		AppDriver.setText(d.find(R.id.edit_text), "The scale does not show pounds");
		d.click(R.id.button_send);
		assertEquals(d.activity.getString(R.string.invalid_email), lastToast());
		AppDriver.setText(d.find(R.id.email), email);
		// A text of only spaces is rejected as empty, just like no text.
		AppDriver.setText(d.find(R.id.edit_text), "   ");
		d.click(R.id.button_send);
		assertEquals(d.activity.getString(R.string.empty_text), lastToast());
		// Neither rejected attempt reached the server.
		assertFalse(serverState().contains(email));

		AppDriver.setText(d.find(R.id.edit_text), "The scale does not show pounds");
		d.click(R.id.button_send);
		settle();
		assertEquals(d.activity.getString(R.string.complaint_sent), lastToast());
		assertTrue(serverState().contains("\"email\":\"" + email + "\""));
		assertTrue(serverState().contains("\"comment\":\"The scale does not show pounds\""));
		// After a successful send, the form closes back to the root screen.
		assertTrue(d.top() instanceof RootMwFragment);
	}
}
