package ru.ellenor.caloriecounter.social;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.Logic;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.SettingsRecord;

@RunWith(AppTestRunner.class)
public class SocialJobsTest {
	@Test
	public void explore() {
		AppDriver d = AppDriver.home();
		System.out.println("RUNS " + SettingsRecord.getIntValue("runs", -5) + " free " + Logic.getInstance().freeByCountry());
		System.out.println("DB " + AppDriver.app().getDatabasePath("database") + " " + AppDriver.app().getDatabasePath("database").exists());
		((ViewGroup) d.find(R.id.mod_social)).getChildAt(0).performClick();
		AppDriver.idle();
		System.out.println("TOP " + d.top() + "\n" + d.texts());
		d.click(R.id.text_facebook);
		System.out.println("AFTER FB " + d.texts() + AppDriver.shownDialogs());
		d.click(R.id.button_caption_left);
		d.click(R.id.button_caption_left);
		System.out.println("MENU " + d.texts());
		d.click(R.id.menuitem_sync);
		System.out.println("SYNC TOP " + d.top() + "\n" + d.texts());
	}
}
