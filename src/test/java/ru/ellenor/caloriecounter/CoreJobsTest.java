package ru.ellenor.caloriecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.ellenor.caloriecounter.bonus.BonusMwFragment;
import ru.ellenor.caloriecounter.chart.DiaryMwFragmentChart;
import ru.ellenor.caloriecounter.diary.DiaryMwFragment;
import ru.ellenor.caloriecounter.food.FoodEatingDialog;
import ru.ellenor.caloriecounter.food.FoodMwFragment;
import ru.ellenor.caloriecounter.food.FoodMwFragmentFood;
import ru.ellenor.caloriecounter.help.HelpDialog;
import ru.ellenor.caloriecounter.help.HelpItem;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.Gender;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.Units;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.mood.MoodMwFragment;
import ru.ellenor.caloriecounter.programs.ProgramsListMwFragment;
import ru.ellenor.caloriecounter.settings.SettingsMwFragment;
import ru.ellenor.caloriecounter.social.SocialMwFragment;
import ru.ellenor.caloriecounter.social.SocialMwFragmentTwitter;
import ru.ellenor.caloriecounter.start.StartMwFragment;
import ru.ellenor.caloriecounter.start.StartTipMwFragment;
import ru.ellenor.caloriecounter.tips.TipsMwFragment;
import ru.ellenor.caloriecounter.training.TrainingMwFragment;
import ru.ellenor.caloriecounter.utils.LanguageUtils;

/** START-1..11, HOME-1..9, BON-5, BON-6: the app's start, its home screen, menu, tips and help. */
@RunWith(AppTestRunner.class)
public class CoreJobsTest {
	/** Home's delayed help (a plain thread, 500 ms) of this test lands here, not in the next test's new process. */
	@After
	public void settleDelayedHelp() throws InterruptedException {
		Thread.sleep(600);
		AppDriver.idle();
	}

	static String s(int id) {
		return AppDriver.app().getString(id);
	}

	/** Runs due animations and layout passes. */
	static void settle() {
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	static void back(AppDriver d) {
		d.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	static void tapTile(AppDriver d, int container) {
		((ViewGroup) d.find(container)).getChildAt(0).performClick();
		settle();
	}

	static Activity activityOf(Dialog dialog) {
		Context c = dialog.getContext();
		while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
		return (Activity) c;
	}

	static <T extends Dialog> T shown(Class<T> cls) {
		for (Dialog dialog : AppDriver.shownDialogs()) if (cls.isInstance(dialog)) return cls.cast(dialog);
		return null;
	}

	static List<ProgressDialog> progressDialogs() {
		List<ProgressDialog> l = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog instanceof ProgressDialog) l.add((ProgressDialog) dialog);
		return l;
	}

	/** A second start of the same process: the activity restarted by the app itself. */
	static AppDriver startNext(AppDriver old) {
		Intent next = Shadows.shadowOf(old.activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		AppDriver d = new AppDriver();
		d.controller = Robolectric.buildActivity(MainActivity.class, next).setup();
		d.activity = d.controller.get();
		AppDriver.idle();
		return d;
	}

	/** START-1: the first pick restarts the activity, whose startup shows its own progress; the menu changes it later. */
	@Test
	public void languageIsPickedFirstAndChangedFromTheMenu() {
		AppDriver d = AppDriver.launchChoosingLanguage("en");
		d.acceptDisclaimer();
		assertEquals("en", LanguageUtils.getLanguage(d.activity));
		// the startup progress belongs to the restarted activity and is gone once loaded
		List<ProgressDialog> progress = progressDialogs();
		assertFalse(progress.isEmpty());
		for (ProgressDialog p : progress) {
			assertSame(d.activity, activityOf(p));
			assertFalse(p.isShowing());
		}
		d.finishFirstRun();

		d.click(R.id.button_caption_left);
		settle();
		d.click(R.id.menuitem_select_language);
		AppDriver.clickItem(ShadowDialog.getLatestDialog().findViewById(R.id.list), 1);
		assertEquals("ru", LanguageUtils.getLanguage(d.activity));
		assertTrue(d.activity.isFinishing());
		d = startNext(d);
		d.waitStartup();
		assertEquals("ru", d.activity.getResources().getConfiguration().locale.getLanguage());
		assertTrue(d.top() instanceof RootMwFragment || d.top() instanceof TipsMwFragment);
	}

	/** START-2: Exit ends the app and keeps the install unstarted; Next shows only once the terms are ticked. */
	@Test
	public void disclaimerExitEndsAppAndAcceptGoesOn() {
		AppDriver d = AppDriver.launchChoosingLanguage("en");
		assertNotNull(d.find(R.id.agree));
		assertNull(d.find(R.id.button_next));
		d.click(R.id.button_exit);
		assertTrue(d.activity.isFinishing());
		assertEquals(0, SettingsRecord.getIntValue("runs", -1));

		d = d.restart(null);
		for (Dialog dialog : AppDriver.shownDialogs())
			assertFalse("no language question on the second start", dialog instanceof ru.ellenor.caloriecounter.utils.LanguageDialog);
		d.acceptDisclaimer();
		assertEquals(1, SettingsRecord.getIntValue("runs", 0));
		assertTrue(d.top() instanceof StartTipMwFragment);
	}

	/** START-3: the first start reads the raw catalogue into the DB behind its progress; a second start reads the DB. */
	@Test
	public void startupLoadFillsDatabaseOnce() {
		AppDriver d = AppDriver.installed();
		long foods = Food.getFoodsCount();
		assertTrue(foods > 0);
		assertNotNull(Food.getFoodById(1102014));
		assertFalse(Configuration.getInstance().getTrainings().isEmpty());
		assertEquals(1, SettingsRecord.getIntValue("runs", 0));
		assertEquals(1, SettingsRecord.getIntValue("newVersion", 0));
		assertTrue(SettingsRecord.getBoolValue("dayinfo", false));
		List<ProgressDialog> first = progressDialogs();
		assertEquals(s(R.string.first_start), Shadows.shadowOf(first.get(0)).getMessage().toString());

		d = d.restart(null);
		assertEquals(2, SettingsRecord.getIntValue("runs", 0));
		assertEquals(foods, Food.getFoodsCount());
		assertTrue("no progress dialog on a second start", progressDialogs().isEmpty());
		assertNotNull(d.maRoot().getView().getParent());
	}

	/** START-4/5: start tips, the wizard with typed values (a wrong age refused), offer and login skipped, final tip, home. */
	@Test
	public void firstRunSavesWhatWasEntered() {
		AppDriver d = AppDriver.installed();
		int tips = 0;
		for (; d.top() instanceof StartTipMwFragment; tips++) {
			d.click(R.id.button_next);
			settle();
		}
		assertEquals(6, tips);
		assertTrue(d.top() instanceof StartMwFragment);
		SettingsJobsTest.select(d, R.id.spinner, 0);               // metric
		d.click(R.id.button_next);
		SettingsJobsTest.select(d, R.id.spinner, 1);               // female
		d.click(R.id.button_next);
		SettingsJobsTest.type(d, R.id.edit, "5");
		d.click(R.id.button_next);
		assertEquals(s(R.string.age_interval), Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		SettingsJobsTest.type(d, R.id.edit, "34");
		d.click(R.id.button_next);
		SettingsJobsTest.type(d, R.id.edit, "172");
		d.click(R.id.button_next);
		SettingsJobsTest.type(d, R.id.edit, "82.5");
		d.click(R.id.button_next);
		SettingsJobsTest.select(d, R.id.spinner, 2);               // lifeway
		d.click(R.id.button_next);
		assertEquals("target offered 5 kg below", "77.5", SettingsJobsTest.text(d, R.id.edit));
		SettingsJobsTest.type(d, R.id.edit, "70");
		d.click(R.id.button_next);
		SettingsJobsTest.select(d, R.id.spinner, 1);               // daily reminder only
		d.click(R.id.button_next);
		settle();
		assertTrue(d.top() instanceof PurchaseStartMwFragment);
		d.click(R.id.button_skip);
		settle();
		assertTrue(d.top() instanceof ru.ellenor.caloriecounter.sync.ui.LoginMwFragment);
		d.click(R.id.button_skip);
		settle();
		assertEquals(s(R.string.start_tip_final), d.textOf(R.id.text_tip));
		d.click(R.id.button_ok);
		settle();
		assertTrue(d.top() instanceof RootMwFragment);

		UserRecord u = UserRecord.getUserRecord();
		assertEquals(Gender.FEMALE, u.getGender());
		assertEquals(34, u.getAge());
		assertEquals(172, u.getHeight());
		assertEquals(82500, u.getWeight());
		assertEquals(70000, u.getTargetWeight());
		assertEquals(2, u.getLifeway());
		assertEquals(82500, SettingsRecord.getIntValue("start_weight", 0));
		assertEquals(Units.METRIC, SettingsRecord.getIntValue("units", -1));
		assertFalse(SettingsRecord.getBoolValue("notify_food", true));
		assertEquals("one daily reminder at 21", "{21=1}", SettingsJobsTest.alarms().toString());
		assertEquals(AppDriver.app().getString(R.string.diary_ostalos, 12, "kg"),
				((TextView) AppDriver.findShown(d.find(R.id.mod_stat), R.id.textBottom)).getText().toString());
	}

	/** START-8: back on home asks to press again, then runs the exit flow of this run. */
	@Test
	public void backOnHomeExitsByRunCount() {
		AppDriver d = AppDriver.home();
		back(d);
		assertEquals(s(R.string.root_toast_repete_for_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(d.activity.isFinishing());
		back(d);
		assertNotNull("run 1 with nothing logged asks for contact", shown(FinalContactDialog.class));

		d = d.restart(null);                                  // run 2: the tip of the day first
		assertTrue(d.top() instanceof TipsMwFragment);
		back(d);
		back(d);
		back(d);
		assertTrue(d.activity.isFinishing());
		assertNull(shown(FinalRateDialog.class));

		d = d.restart(null);                                  // run 3
		back(d);
		back(d);
		back(d);
		assertNotNull(shown(FinalRateDialog.class));
		d.click(R.id.button_rate);                            // SET-7 from the exit dialog
		Intent store = Shadows.shadowOf(d.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString().contains(d.activity.getPackageName()));
		assertTrue(d.activity.isFinishing());
	}

	/** START-6: screens push with their caption and back button, pop back, and a stacked screen is returned to. */
	@Test
	public void screenStackPushesAndPops() {
		AppDriver d = AppDriver.home();
		assertEquals(s(R.string.root_caption), d.textOf(R.id.main_caption_text));
		tapTile(d, R.id.mod_bonus);
		assertTrue(d.top() instanceof BonusMwFragment);
		assertEquals(d.top().getCaption(), d.textOf(R.id.main_caption_text));
		d.activity.showFragment(SocialMwFragment.class);
		assertEquals(3, d.stack().size());
		d.activity.showFragment(BonusMwFragment.class);       // already stacked: the screens above go
		assertEquals(2, d.stack().size());
		assertTrue(d.top() instanceof BonusMwFragment);
		d.click(R.id.button_caption_left);                    // back
		settle();
		assertEquals(1, d.stack().size());
		assertEquals(s(R.string.root_caption), d.textOf(R.id.main_caption_text));
	}

	/** START-7: the caption's menu button slides the menu in; Close and an item close it again. */
	@Test
	public void sideMenuOpensItsItems() {
		AppDriver d = AppDriver.home();
		d.click(R.id.button_caption_left);
		settle();
		String texts = d.texts();
		for (String item : new String[]{"Select language", "Settings", "Water reminders", "Reset data", "Tip of the day"})
			assertTrue(item, texts.contains(item));
		assertNotNull("purchase item shown while unpaid", d.find(R.id.menuitem_purchase));
		d.click(R.id.button_close_menu);
		settle();
		assertNull(d.find(R.id.menuitem_settings));
		assertNotNull(d.find(R.id.mod_food));

		d.click(R.id.button_caption_left);
		settle();
		d.click(R.id.menuitem_settings);
		settle();
		assertTrue(d.top() instanceof SettingsMwFragment);
		assertNull(d.find(R.id.menuitem_settings));
	}

	/** START-9 (app running): a meal reminder opens the meal picker, a water reminder today's water entry; home then gives bonus 20. */
	@Test
	public void reminderTapOpensMealPickerOrWater() {
		AppDriver d = AppDriver.home();
		d.controller.newIntent(new Intent().putExtra("service", "true").putExtra("reminderType", 2));
		settle();
		FoodEatingDialog picker = shown(FoodEatingDialog.class);
		assertNotNull(picker);
		picker.dismiss();

		d.controller.newIntent(new Intent().putExtra("service", "true").putExtra("reminderType", 3));
		settle();
		assertTrue(d.top() instanceof FoodMwFragmentFood);
		assertTrue(d.stack().get(d.stack().size() - 2) instanceof FoodMwFragment);
		assertEquals(Food.getFoodById(1102014).getName(), d.textOf(R.id.text_name));

		d = d.restart(new Intent().putExtra("service", "true").putExtra("reminderType", 3));
		assertTrue(d.top() instanceof FoodMwFragmentFood);
		d.click(R.id.button_caption_left);
		settle();
		d.click(R.id.button_caption_left);
		settle();
		assertTrue(d.top() instanceof RootMwFragment);
		assertEquals(1, Bonus.getBonuses(20, 0).size());
	}

	/** START-10: intents from the bonus and purchase dialogs open the purchase, share and post screens. */
	@Test
	public void intentsRouteToPurchaseAndShare() {
		AppDriver d = AppDriver.home();
		d.controller.newIntent(new Intent().putExtra("purchase", true));
		settle();
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertEquals("Bonus", AppDriver.field(d.top(), "mReferer"));
		d.controller.newIntent(new Intent().putExtra("purchase", true));       // again, onto itself: still shown
		settle();
		assertTrue(d.top() instanceof PurchaseMwFragment);
		assertTrue(d.top().getView().isShown());
		d.controller.newIntent(new Intent().putExtra("share", true));
		settle();
		assertTrue(d.top() instanceof SocialMwFragment);
		d.controller.newIntent(new Intent().putExtra("shareType", 3).putExtra("progressType", 1));
		settle();
		assertTrue(d.top() instanceof SocialMwFragmentTwitter);
		String text = (String) AppDriver.field(d.top(), "mShareText");
		assertTrue(text != null && !text.isEmpty());
	}

	/** START-11: the camera screen hands the device's picture to the Notes screen that asked for it. */
	@Test
	public void cameraPhotoReachesTheScreenThatAsked() {
		AppDriver d = AppDriver.home();
		tapTile(d, R.id.mod_notes);
		assertTrue(d.top() instanceof MoodMwFragment);
		d.click(R.id.button_photo);
		ShadowActivity.IntentForResult request = Shadows.shadowOf(d.activity).getNextStartedActivityForResult();
		assertEquals(MainActivity.REQUEST_PHOTO_FROM_MOOD, request.requestCode);

		Shadows.shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, request.intent).setup();
		ShadowActivity.IntentForResult capture = Shadows.shadowOf(camera.get()).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		Shadows.shadowOf(camera.get()).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().putExtra("data", picture));
		assertTrue(camera.get().isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera.get()).getResultCode());

		Shadows.shadowOf(d.activity).receiveResult(request.intent, Shadows.shadowOf(camera.get()).getResultCode(), null);
		settle();
		ImageView photo = (ImageView) d.find(R.id.image_photo);
		Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		assertEquals(64, shown.getWidth());
		assertEquals(48, shown.getHeight());

		// a cancelled camera hands nothing over and leaves the photo as it is
		Shadows.shadowOf(d.activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertSame(shown, ((BitmapDrawable) photo.getDrawable()).getBitmap());
	}

	/** HOME-1: tiles of the home screen; bonus 1 on the first start, bonus 2 on a later start, not twice a day. */
	@Test
	public void homeShowsTilesAndStartBonuses() {
		AppDriver d = AppDriver.home();
		for (int id : new int[]{R.id.mod_stat, R.id.mod_bonus, R.id.mod_diary, R.id.mod_food, R.id.mod_training,
				R.id.mod_notes, R.id.mod_programs, R.id.mod_social})
			assertNotNull(d.find(id));
		assertNull("shop tiles hidden", d.find(R.id.shop_layout));
		assertEquals(1, Bonus.getBonuses(1, 0).size());
		assertEquals(0, Bonus.getBonuses(2, 0).size());
		d = d.restart(null);
		d.click(R.id.button_ok);                              // tip of the day
		assertEquals(1, Bonus.getBonuses(2, 0).size());
		d = d.restart(null);
		d.click(R.id.button_ok);
		assertEquals("not twice within 24 h", 1, Bonus.getBonuses(2, 0).size());
		assertEquals(1, Bonus.getBonuses(1, 0).size());
	}

	/** HOME-2: what is left to the target, in the chosen unit; tap opens the statistics. */
	@Test
	public void weightTileShowsWhatIsLeft() {
		AppDriver d = AppDriver.home();   // defaults in pounds: 154.3 lb, target 143.3 lb
		TextView left = (TextView) AppDriver.findShown(d.find(R.id.mod_stat), R.id.textBottom);
		assertEquals(AppDriver.app().getString(R.string.diary_ostalos, 11, "lb"), left.getText().toString());
		tapTile(d, R.id.mod_stat);
		assertTrue(d.top() instanceof DiaryMwFragmentChart);
	}

	/** HOME-3: bonus total and the next level; tap opens the bonus screen. */
	@Test
	public void bonusTileShowsTotal() {
		AppDriver d = AppDriver.home();
		assertEquals(Bonus.getBonusTotal() + " / 30", ((TextView) AppDriver.findShown(d.find(R.id.mod_bonus), R.id.textBottom)).getText().toString());
		tapTile(d, R.id.mod_bonus);
		assertTrue(d.top() instanceof BonusMwFragment);
	}

	/** HOME-4..9: each tile opens its screen (food: the meal picker). */
	@Test
	public void tilesOpenTheirScreens() {
		AppDriver d = AppDriver.home();
		assertTrue(d.texts().contains("Yesterday 0% filled, week 0% filled"));
		int[] tiles = {R.id.mod_diary, R.id.mod_training, R.id.mod_notes, R.id.mod_programs, R.id.mod_social};
		Class<?>[] screens = {DiaryMwFragment.class, TrainingMwFragment.class, MoodMwFragment.class,
				ProgramsListMwFragment.class, SocialMwFragment.class};
		for (int i = 0; i < tiles.length; i++) {
			tapTile(d, tiles[i]);
			assertTrue(screens[i].getSimpleName(), screens[i].isInstance(d.top()));
			d.activity.popFragment();
			settle();
		}
		tapTile(d, R.id.mod_food);
		assertNotNull(shown(FoodEatingDialog.class));
	}

	/** BON-5: the tip of the day from the menu shows every plain tip in turn, without the shop button. */
	@Test
	public void tipOfTheDayShowsEveryTip() {
		AppDriver d = AppDriver.home();
		java.util.Set<String> seen = new java.util.HashSet<>();
		for (int i = 0; i < 40; i++) {
			d.click(R.id.button_caption_left);
			settle();
			d.click(R.id.menuitem_tip);
			settle();
			assertTrue(d.top() instanceof TipsMwFragment);
			assertNull(d.find(R.id.button_purchase));
			seen.add(d.textOf(R.id.text_tip));
			d.click(R.id.button_ok);
			settle();
		}
		assertEquals("all five tips for the tip screen", 5, seen.size());
	}

	/** BON-6: home's first-visit help page is anchored on its tile; the caption's help shows all pages in turn. */
	@Test
	public void helpIsAnchoredOnTiles() {
		AppDriver d = AppDriver.home();
		AppDriver.waitFor("start help", () -> shown(HelpDialog.class) != null);
		assertEquals(1, SettingsRecord.getIntValue("start_help_shown", 0));
		HelpDialog help = shown(HelpDialog.class);
		assertAnchored(help, ((ViewGroup) d.find(R.id.mod_food)).getChildAt(0), HelpItem.MainFood);
		helpView(help).performClick();
		assertFalse(help.isShowing());

		d.click(R.id.button_caption_right);
		help = shown(HelpDialog.class);
		int[] tiles = {R.id.mod_food, R.id.mod_stat, R.id.mod_training, R.id.mod_programs, R.id.mod_diary, R.id.mod_social};
		for (int tile : tiles) {
			assertTrue(help.isShowing());
			assertSame(((ViewGroup) d.find(tile)).getChildAt(0), AppDriver.field(helpView(help), "mAnchorView"));
			helpView(help).performClick();
		}
		assertFalse(help.isShowing());
	}

	static View helpView(HelpDialog help) {
		return (View) AppDriver.field(help, "mHelpView");
	}

	/** The help picture is drawn so that its anchor point lies on the centre of the tile, with the tile's text. */
	static void assertAnchored(HelpDialog help, View tile, HelpItem item) {
		View view = helpView(help);
		assertEquals(item.getText(AppDriver.app()), AppDriver.field(view, "mText"));
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		Rect bounds = ((android.graphics.drawable.Drawable) AppDriver.field(view, "mDrawable")).getBounds();
		android.graphics.Point anchor = (android.graphics.Point) AppDriver.field(view, "mAnchorPoint");
		int[] t = new int[2], v = new int[2];
		tile.getLocationOnScreen(t);
		view.getLocationOnScreen(v);
		assertEquals(t[0] + tile.getWidth() / 2 - v[0], bounds.left + anchor.x);
		assertEquals(t[1] + tile.getHeight() / 2 - v[1], bounds.top + anchor.y);
	}
}
