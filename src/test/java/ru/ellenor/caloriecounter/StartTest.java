package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.utils.LanguageUtils;

@RunWith(AppTestRunner.class)
public class StartTest {
	/** START-1: a fresh install shows the language choice; the pick is stored outside the DB. */
	@Test
	public void freshInstallAsksForLanguage() {
		AppDriver d = AppDriver.launch(null);
		assertTrue(d.texts().contains("English"));
		d = AppDriver.launchChoosingLanguage("en");
		assertEquals("en", LanguageUtils.getLanguage(AppDriver.app()));
	}

	/** START-2..5: disclaimer, startup load and the first-run sequence end on home with the user saved. */
	@Test
	public void firstRunEndsOnHome() {
		AppDriver d = AppDriver.home();
		assertTrue(d.top() instanceof RootMwFragment);
		assertTrue(UserRecord.getUserRecord() != null);
	}
}
