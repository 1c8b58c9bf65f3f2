/*
 * Robolectric tests of the food module that build meals through the food screens and check what is
 * saved. They also hold static helpers that DiaryJobsTest imports. The helpers locate views on the
 * top screen, pick dialogs newest first, simulate taps, swipes and long presses, and read list
 * text by redrawing rows through the adapter. Each test opens a meal from the home tile's picker,
 * adds items by search, the category tree, a hint, a favourite or a custom food, presses Ready,
 * and asserts on DishRecord, DayInfo, Bonus, Food and Configuration. The meal index in getDish
 * follows the picker's text1..text5 rows, from 0 to 4.
 */
package ru.ellenor.caloriecounter.food;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.CameraActivity;
import ru.ellenor.caloriecounter.Configuration;
import ru.ellenor.caloriecounter.PhotoViewDialog;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.model.DishRecordItem;
import ru.ellenor.caloriecounter.model.Food;
import ru.ellenor.caloriecounter.model.FoodCategory;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.utils.NotifyDialog;

/** FOOD-1..10: meals built from the food screens, saved and shown again. */
@RunWith(AppTestRunner.class)
public class FoodJobsTest {
	public static Calendar today() {
		// Returns a new Calendar each time, so a caller can change it (for example add a day)
		// without touching other callers.
		return Calendar.getInstance();
	}

	/** Runs due animations and layout passes. */
	public static void settle() {
		// Advances the main looper by 600 ms of simulated time. Every task due in that window
		// runs, including animations.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
	}

	/** Clicks a shown view of the top screen (screens slide, so an old one may still be in the frame). */
	public static View tap(AppDriver d, int id) {
		View v = AppDriver.findShown(d.top().getView(), id);
		// If the view is not on the shown top screen, the click falls back to AppDriver's own
		// lookup by id.
		if (v == null) return d.click(id);
		v.performClick();
		AppDriver.idle();
		return v;
	}


	/** The newest shown dialog of this class (help pages may open over others at any time). */
	public static <T extends Dialog> T dialog(Class<T> c) {
		List<Dialog> shown = AppDriver.shownDialogs();
		// Scans from the end of the shown list, so the most recently shown match wins. Subclasses
		// match too, through isInstance.
		for (int i = shown.size() - 1; i >= 0; i--) if (c.isInstance(shown.get(i))) return c.cast(shown.get(i));
		throw new AssertionError("no shown " + c.getSimpleName());
	}

	/** The newest shown confirm dialog (a plain Dialog with food_dialog_remove). */
	public static Dialog confirm() {
		List<Dialog> shown = AppDriver.shownDialogs();
		// Requires the exact class Dialog, so subclasses such as NotifyDialog or FoodDetailsDialog
		// are never taken for the confirm dialog.
		for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).getClass() == Dialog.class) return shown.get(i);
		throw new AssertionError("no confirm dialog");
	}

	public static void click(Dialog dlg, int id) {
		dlg.findViewById(id).performClick();
		AppDriver.idle();
	}

	public static String text(Dialog dlg, int id) {
		return ((TextView) dlg.findViewById(id)).getText().toString();
	}

	public static FoodEatingDialog mealPicker(AppDriver d) {
		((ViewGroup) d.find(R.id.mod_food)).getChildAt(0).performClick();
		AppDriver.idle();
		return dialog(FoodEatingDialog.class);
	}

	/** FOOD-1: home tile Food, then a meal in the picker. */
	public static FoodMwFragment openMeal(AppDriver d, int textId) {
		// textId picks the meal row in the picker, from text1 (breakfast) to text5.
		click(mealPicker(d), textId);
		return (FoodMwFragment) d.top();
	}

	public static ListView search(AppDriver d, String text) {
		// Setting the text runs the search as the user types, so the result list is read straight
		// after.
		AppDriver.setText(AppDriver.findShown(d.top().getView(), R.id.food_search_edit), text);
		return (ListView) AppDriver.findShown(d.top().getView(), R.id.list_search);
	}

	/** Position of the row whose item has this name (food, category or favourite). */
	public static int row(AdapterView<?> list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			Object o = list.getItemAtPosition(i);
			// Items of any other type give a null name and never match. The first row with an
			// equal name wins.
			String n = o instanceof Food ? ((Food) o).getName() : o instanceof FoodCategory ? ((FoodCategory) o).getName()
					: o instanceof DishRecord ? ((DishRecord) o).getName() : null;
			if (name.equals(n)) return i;
		}
		throw new AssertionError("no row " + name);
	}

	/** Texts of every row as the list's adapter draws it. */
	public static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		// getView is passed a null convertView, so each row, even one scrolled out of view, is
		// drawn fresh from its data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) collect(list.getAdapter().getView(i, null, list), sb);
		return sb.toString();
	}

	public static void collect(View v, StringBuilder sb) {
		// Depth-first walk. Each TextView adds its text and a newline, and the children of any
		// ViewGroup are visited in order.
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** FOOD-6: the amount screen, exact grams typed. */
	public static void addExactly(AppDriver d, int grams) {
		// Switches the amount screen to exact mode only when the gram field is not already shown,
		// because the last mode chosen is kept.
		if (AppDriver.findShown(d.top().getView(), R.id.edit_weight) == null) tap(d, R.id.button_exactly);
		AppDriver.setText(AppDriver.findShown(d.top().getView(), R.id.edit_weight), String.valueOf(grams));
		tap(d, R.id.button_ready);
	}

	/** FOOD-6: the amount screen, first portion button. */
	public static void addPortion(AppDriver d) {
		// Same as above for portion mode. The first portion button adds that portion at once.
		if (AppDriver.findShown(d.top().getView(), R.id.portion_container) == null) tap(d, R.id.button_rough);
		ViewGroup portions = (ViewGroup) AppDriver.findShown(d.top().getView(), R.id.portion_container);
		portions.getChildAt(0).performClick();
		AppDriver.idle();
	}

	public static DishRecordItem item(DishRecord dr, long foodId) {
		// Matches on the food id. Returns null when no item in the record uses that food.
		for (DishRecordItem i : dr.getItemsCopy()) if (i.getFood().getID() == foodId) return i;
		return null;
	}

	/** FOOD-1, 2, 3, 6: a breakfast from a two-word search and from the category tree, saved and shown. */
	@Test
	public void mealFromSearchAndTreeIsSavedAndShown() {
		AppDriver d = AppDriver.home();
		FoodMwFragment f = openMeal(d, R.id.text1);
		assertEquals("Breakfast", f.getCaption());

		ListView found = search(d, "pork chop");
		// The lookbehind split cuts just after each "chop\n", so element 0 is all the drawn text
		// up to the first one. This checks that the text of the first drawn row is exactly "Fried
		// pork chop".
		assertEquals("Fried pork chop\n", rows(found).split("(?<=chop\n)")[0]);
		AppDriver.clickItem(found, 0);
		assertTrue(d.top() instanceof FoodMwFragmentFood);
		// Tapping the name opens a health note that matches the food's colour.
		tap(d, R.id.text_name);                                    // the name in its health colour tells why
		NotifyDialog health = dialog(NotifyDialog.class);
		assertEquals(d.activity.getString(R.string.medium_health_text), text(health, R.id.text_message));
		click(health, R.id.button_ok);
		addExactly(d, 160);
		settle();

		ListView cats = (ListView) AppDriver.findShown(d.top().getView(), R.id.list_cats);
		AppDriver.clickItem(cats, row(cats, "Fruit and vegetables"));
		AppDriver.clickItem(cats, row(cats, "Fruit"));
		AppDriver.clickItem(cats, row(cats, "Banana"));
		addPortion(d);   // one banana: 120 g
		// The setting records that portion mode was used last.
		assertFalse(SettingsRecord.getBoolValue("isFoodExactly", true));   // the picker chosen last is kept
		settle();
		String meal = rows((ListView) AppDriver.findShown(d.top().getView(), R.id.list_dishs));
		// 160 g of chop plus a 120 g banana shows 475 kcal on the meal screen.
		assertTrue(meal, meal.contains("Fried pork chop 160 g") && meal.contains("Banana 120 g") && meal.contains("475 kcal") && meal.contains("P 44.5"));

		tap(d, R.id.button_ready);
		settle();
		DishRecord saved = DishRecord.getDish(0, today());
		assertEquals(160, item(saved, 601002).getWeight());
		assertEquals(120, item(saved, 1401002).getWeight());
		// The day total stored in DayInfo is 476 kcal, while the meal screen showed 475.
		assertEquals(476, DayInfo.getDayInfo(today()).getFoodCaloriesConsumed());
		assertEquals(1, Bonus.getBonuses(3, 0).size());
		String home = d.texts();
		assertTrue(home, home.contains("Meals: 1 of 5") && home.contains("475 / "));

		FoodEatingDialog picker = mealPicker(d);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.breakfastDone).getVisibility());
		// Only the meal that has been saved gets its done mark in the picker.
		assertEquals(View.INVISIBLE, picker.findViewById(R.id.lunchDone).getVisibility());
	}

	public static View rowView(ListView list, int pos) {
		settle();
		// Settles first so that the list is laid out. Child indexes count from the first visible
		// row, and a row that is off screen is drawn detached through the adapter.
		View v = list.getChildAt(pos - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(pos, null, list);
	}

	public static void touch(View v, int action, long down, long at, float x) {
		// Builds the event at y = 20 with no meta state and recycles it once it has been
		// dispatched.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, 20, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger tap on a row. */
	public static void tapRow(ListView list, int pos) {
		View v = rowView(list, pos);
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, t, t, 20);
		// Down and up at the same x, 50 ms apart, so the row sees a tap and not a drag.
		touch(v, MotionEvent.ACTION_UP, t, t + 50, 20);
		AppDriver.idle();
	}

	/** A quick horizontal swipe over a row. */
	public static void swipeRow(ListView list, int pos) {
		View v = rowView(list, pos);
		long t = SystemClock.uptimeMillis();
		// Moves from x 300 to x 20 within 50 ms, a fast leftward fling that the row treats as a
		// swipe.
		touch(v, MotionEvent.ACTION_DOWN, t, t, 300);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 20, 200);
		touch(v, MotionEvent.ACTION_MOVE, t, t + 40, 60);
		touch(v, MotionEvent.ACTION_UP, t, t + 50, 20);
		AppDriver.idle();
	}

	public static ListView dishes(AppDriver d) {
		return (ListView) AppDriver.findShown(d.top().getView(), R.id.list_dishs);
	}

	public static void addBySearch(AppDriver d, String text, int grams) {
		ListView found = search(d, text);
		// Takes the first search result and adds it in exact grams.
		AppDriver.clickItem(found, 0);
		addExactly(d, grams);
		settle();
	}

	public static long spinners() {
		// Counts the ProgressDialogs on screen; a new one means that a web request has started.
		return ShadowDialog.getShownDialogs().stream().filter(x -> x instanceof android.app.ProgressDialog).count();
	}

	/** FOOD-4: the web search asks the stand-in server; its food is saved with the server's portion. */
	@Test
	public void onlineSearchFindsAndSavesAFood() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text3);
		search(d, "ki");
		long spinners = spinners();
		// "ki" is under 3 characters, so the spinner count must stay the same.
		tap(d, R.id.button_web_search);     // under 3 characters: nothing is asked
		assertEquals(spinners, spinners());
		ListView found;
		found = search(d, "kiwi");
		assertEquals(0, found.getCount());  // not in the local catalogue
		tap(d, R.id.button_web_search);
		// After the web search the food is found in the same list that was empty before.
		assertEquals("Kiwi", ((Food) found.getItemAtPosition(row(found, "Kiwi"))).getName());
		AppDriver.clickItem(found, row(found, "Kiwi"));
		if (AppDriver.findShown(d.top().getView(), R.id.portion_container) == null) tap(d, R.id.button_rough);
		ViewGroup portions = (ViewGroup) AppDriver.findShown(d.top().getView(), R.id.portion_container);
		StringBuilder sb = new StringBuilder();
		collect(portions.getChildAt(0), sb);
		// The server's portion for Kiwi is 80 g.
		assertTrue(sb.toString(), sb.toString().contains("Kiwi") && sb.toString().contains("80 g"));
		addPortion(d);

		// The food taken from the web is stored in the local catalogue under id 1401402, and a
		// local search now finds it.
		assertEquals("Kiwi", Food.getFoodById(1401402).getName());
		assertEquals(1, Configuration.getInstance().getFoodsWithSearchText("kiwi").size());
		tap(d, R.id.button_ready);
		assertEquals(80, item(DishRecord.getDish(2, today()), 1401402).getWeight());
	}

	/** FOOD-5: a photo from the camera on today's meal, viewed, deleted, taken again and saved. */
	@Test
	public void mealPhotoIsTakenViewedDeletedAndSaved() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text2);
		takePhoto(d);
		View photo = AppDriver.findShown(d.top().getView(), R.id.image_photo);
		assertNotNull(photo);
		// The first photo of the day adds one bonus of this kind.
		assertEquals(1, Bonus.getBonuses(7, 0).size());

		photo.performClick();
		AppDriver.idle();
		click(dialog(PhotoViewDialog.class), R.id.button_delete);
		assertNull(AppDriver.findShown(d.top().getView(), R.id.image_photo));
		// Deleting the photo in the viewer shows the no-photo placeholder again.
		assertNotNull(AppDriver.findShown(d.top().getView(), R.id.view_no_photo));

		takePhoto(d);
		// A second photo on the same day adds no more bonus.
		assertEquals(1, Bonus.getBonuses(7, 0).size());   // one a day
		tap(d, R.id.button_ready);
		DishRecord saved = DishRecord.getDish(1, today());
		assertNotNull(saved.getPhoto());
		// The saved photo is written to app storage under a name built from the dish id.
		assertTrue(d.activity.getFileStreamPath("lose_weight_dish_" + saved.getID() + ".jpg").length() > 0);
		// Meal index 1 maps to the picker's brunch row, which now shows a photo mark.
		assertEquals(View.VISIBLE, mealPicker(d).findViewById(R.id.brunchPhoto).getVisibility());
	}

	/** The camera screen as a device runs it: permission, the capture app's result, then the answer to the app. */
	public static void takePhoto(AppDriver d) {
		tap(d, R.id.make_photo);
		// The app starts CameraActivity for a result, and the test catches that intent here.
		org.robolectric.shadows.ShadowActivity.IntentForResult toCamera =
				Shadows.shadowOf(d.activity).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), toCamera.intent.getComponent().getClassName());
		// The camera permission is granted before CameraActivity is set up.
		Shadows.shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
		ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, toCamera.intent).setup();
		// CameraActivity in turn asks a capture app for a result. The test answers with a small
		// bitmap of one solid colour in the "data" extra.
		Intent capture = Shadows.shadowOf(camera.get()).getNextStartedActivityForResult().intent;
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xff3366cc);
		Shadows.shadowOf(camera.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		// CameraActivity must finish with RESULT_OK after it gets the picture.
		assertTrue(camera.get().isFinishing());
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(camera.get()).getResultCode());
		// Delivers CameraActivity's OK back to the app's activity, as the system would, so that
		// the meal screen picks up the photo.
		Shadows.shadowOf(d.activity).receiveResult(toCamera.intent, Activity.RESULT_OK, null);
		AppDriver.idle();
	}

	/** FOOD-7: a tap on a row opens its details (grams kept within 1..10000), a swipe removes it after the confirm. */
	@Test
	public void itemRowsOpenDetailsOnTapAndRemoveOnSwipe() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text4);
		addBySearch(d, "apple", 100);
		addBySearch(d, "banana", 200);

		tapRow(dishes(d), 0);
		FoodDetailsDialog details = dialog(FoodDetailsDialog.class);
		assertEquals("Apple", text(details, R.id.dish_name));
		// 20000 g is above the limit and is clamped to 10000 g.
		AppDriver.setText(details.findViewById(R.id.edit_weight), "20000");   // over the limit: 10000 g
		click(details, R.id.button_ok);
		settle();
		assertTrue(rows(dishes(d)).contains("Apple 10000 g"));
		tapRow(dishes(d), 0);
		details = dialog(FoodDetailsDialog.class);
		AppDriver.setText(details.findViewById(R.id.edit_weight), "250");
		// The energy updates as the grams are typed: 250 g of apple gives 130 kcal, that is 52
		// kcal per 100 g.
		assertEquals("130 kcal", text(details, R.id.energy));
		click(details, R.id.button_ok);
		settle();
		assertTrue(rows(dishes(d)).contains("Apple 250 g"));

		// Row 1 is the banana, which the swipe removes after the confirm.
		swipeRow(dishes(d), 1);
		assertEquals("Remove this item?", text(confirm(), R.id.text_message));
		click(confirm(), R.id.button_ok);
		settle();
		assertFalse(rows(dishes(d)).contains("Banana"));

		tapRow(dishes(d), 0);
		click(dialog(FoodDetailsDialog.class), R.id.button_delete);           // Delete in the details asks too
		// Cancel in the confirm keeps the apple, so one item of 250 g is saved.
		click(confirm(), R.id.button_cancel);
		tap(d, R.id.button_ready);
		List<DishRecordItem> items = DishRecord.getDish(3, today()).getItemsCopy();
		assertEquals(1, items.size());
		assertEquals(250, items.get(0).getWeight());
	}

	/** FOOD-8: the program's dish for the meal comes in as planned items; the details make one eaten. */
	@Test
	public void hintAddsPlannedItemsThatCanBeEaten() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text1);
		// The hint dialog suggests a dish for the meal. "another" switches to a different one, and
		// "use" adds its items.
		tap(d, R.id.button_hint);
		ru.ellenor.caloriecounter.HintFoodDialog hint = dialog(ru.ellenor.caloriecounter.HintFoodDialog.class);
		click(hint, R.id.another);
		click(hint, R.id.use);
		tap(d, R.id.button_ready);
		DishRecord saved = DishRecord.getDish(0, today());
		assertTrue(saved.getFoodCount() > 0);
		for (DishRecordItem i : saved.getItemsCopy()) assertTrue(i.isPlanned());
		// Planned items count for nothing in the consumed total.
		assertEquals(0, DayInfo.getDayInfo(today()).getFoodCaloriesConsumed());

		openMeal(d, R.id.text1);
		tapRow(dishes(d), 0);
		FoodDetailsDialog details = dialog(FoodDetailsDialog.class);
		// For a planned item the details' OK button reads "Eaten", and pressing it marks the item
		// as eaten.
		assertEquals("Eaten", text(details, R.id.button_ok));
		click(details, R.id.button_ok);
		tap(d, R.id.button_ready);
		assertFalse(DishRecord.getDish(0, today()).getItemsCopy().get(0).isPlanned());
		assertTrue(DayInfo.getDayInfo(today()).getFoodCaloriesConsumed() > 0);
	}

	/** FOOD-9: a favourite saved from a meal, a duplicate name refused, used in another meal, renamed, deleted. */
	@Test
	public void favouritesSavedUsedRenamedAndDeleted() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text1);
		addBySearch(d, "apple", 100);
		addBySearch(d, "banana", 200);
		tap(d, R.id.button_favorite);
		FavoritesDialog fav = dialog(FavoritesDialog.class);
		// The default favourite name joins the item names.
		assertEquals("Apple, banana", text(fav, R.id.edit_name));
		click(fav, R.id.button_ok);
		assertEquals(1, DishRecord.getFavDishs().size());
		assertEquals(2, DishRecord.getFavDishs().get(0).getFoodCount());

		tap(d, R.id.button_favorite);
		fav = dialog(FavoritesDialog.class);
		click(fav, R.id.button_ok);                            // same name again
		// Saving a second favourite under the same name is refused with a toast, and no new
		// favourite is added.
		assertEquals("A favorite with this name already exists", ShadowToast.getTextOfLatestToast());
		click(fav, R.id.button_cancel);
		assertEquals(1, DishRecord.getFavDishs().size());
		tap(d, R.id.button_ready);

		openMeal(d, R.id.text3);
		ListView cats = (ListView) AppDriver.findShown(d.top().getView(), R.id.list_cats);
		// Row 0 of the category list opens the favourites. Clicking a favourite adds all its items
		// to the meal.
		AppDriver.clickItem(cats, 0);                          // the favourites row
		AppDriver.clickItem(cats, row(cats, "Apple, banana"));
		assertEquals(2, dishesCount(d));

		longPress(cats, row(cats, "Apple, banana"));
		fav = dialog(FavoritesDialog.class);
		AppDriver.setText(fav.findViewById(R.id.edit_name), "Fruit plate");
		click(fav, R.id.button_ok);
		assertEquals("Fruit plate", DishRecord.getFavDishs().get(0).getName());
		assertEquals(2, DishRecord.getFavDishs().get(0).getFoodCount());

		longPress(cats, row(cats, "Fruit plate"));
		click(dialog(FavoritesDialog.class), R.id.button_delete);
		click(confirm(), R.id.button_ok);
		assertEquals(0, DishRecord.getFavDishs().size());
		// With the only favourite deleted, the favourites list shown is empty.
		assertEquals(0, cats.getCount());
		tap(d, R.id.button_ready);
		// Deleting the favourite leaves the items already added to meal 2.
		assertEquals(2, DishRecord.getDish(2, today()).getFoodCount());
	}

	public static int dishesCount(AppDriver d) {
		// The adapter holds one row more than the meal's items, so 1 is subtracted.
		return dishes(d).getAdapter().getCount() - 1;
	}

	public static void longPress(ListView list, int pos) {
		// Calls the list's long-click listener directly, using the position as the id as well.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, pos), pos, pos);
		AppDriver.idle();
	}

	/** FOOD-10: a custom food made (a value out of range refused first), sent, used, edited, then deleted with its items. */
	@Test
	public void customFoodMadeSentEditedAndDeleted() throws Exception {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text5);
		tap(d, R.id.button_no_dish);
		assertTrue(d.top() instanceof FoodMwFragmentNodish);
		// A number taken from nanoTime makes the name differ between runs, so the search and the
		// server state file find only this food.
		String name = "Granola bar " + System.nanoTime() % 1000000;
		View form = d.top().getView();
		AppDriver.setText(form.findViewById(R.id.name), name);
		Spinner cat = form.findViewById(R.id.category);
		cat.setSelection(row(cat, "Sweets"));
		AppDriver.setText(form.findViewById(R.id.proteins), "8");
		AppDriver.setText(form.findViewById(R.id.fats), "18");
		AppDriver.setText(form.findViewById(R.id.carbohydrates), "62");
		AppDriver.setText(form.findViewById(R.id.energy), "1000");
		tap(d, R.id.button_ready);
		assertTrue(d.texts().contains("energy cannot exceed 900 kcal"));
		// Dismisses the newest dialog, which holds the energy-limit message, so the form can be
		// edited again.
		AppDriver.shownDialogs().get(AppDriver.shownDialogs().size() - 1).dismiss();
		AppDriver.setText(form.findViewById(R.id.energy), "450");
		tap(d, R.id.button_ready);
		// Sending goes to the server. The test waits until the food screen is back on top.
		AppDriver.waitFor("sent", () -> d.top() instanceof FoodMwFragment);
		assertEquals("Sent to the server. Thank you!", ShadowToast.getTextOfLatestToast());
		String state = new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")), "UTF-8");
		assertTrue(state.contains(name));

		Food made = Configuration.getInstance().getFoodsWithSearchText(name).get(0);
		// The custom food is stored locally under id 8700.
		assertEquals(8700, made.getID());
		assertEquals(450, (int) Food.getFoodById(8700).getEnergy());
		addBySearch(d, name, 50);
		tap(d, R.id.button_ready);
		// 50 g at 450 kcal per 100 g gives 225 kcal for the day.
		assertEquals(225, DayInfo.getDayInfo(today()).getFoodCaloriesConsumed());

		openMeal(d, R.id.text5);
		ListView found = search(d, name);
		// A long press on a custom food in the search list opens its edit form, filled with the
		// stored values.
		longPress(found, 0);
		assertEquals(name, ((TextView) d.top().getView().findViewById(R.id.name)).getText().toString());
		AppDriver.setText(d.top().getView().findViewById(R.id.energy), "400");
		tap(d, R.id.button_ready);
		assertEquals(400, (int) Food.getFoodById(8700).getEnergy());

		found = search(d, name);
		longPress(found, 0);
		tap(d, R.id.button_delete);
		click(confirm(), R.id.button_ok);
		assertTrue(Configuration.getInstance().getFoodsWithSearchText(name).isEmpty());
		// Deleting the food also removes its item from meal 4, and the day's consumed total drops
		// back to 0.
		assertEquals(0, DishRecord.getDish(4, today()).getFoodCount());
		assertEquals(0, DayInfo.getDayInfo(today()).getFoodCaloriesConsumed());
	}
}
