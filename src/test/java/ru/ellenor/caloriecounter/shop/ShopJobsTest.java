package ru.ellenor.caloriecounter.shop;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.shop.model.Offer;

@RunWith(AppTestRunner.class)
@Config(shadows = {ShopJobsTest.RealTabHost.class, ShopJobsTest.RealTabSpec.class})
public class ShopJobsTest {
	/** Robolectric's TabHost shadow is a fake that adds each indicator through addView (endless in SimpleTabLayout); the real TabHost runs. */
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	// ---------- helpers: the shop as its tile opens it, taps on shown texts ----------

	static AppDriver openShop() {
		AppDriver d = AppDriver.home();
		return openShop(d);
	}

	static AppDriver openShop(AppDriver d) {
		// Robolectric leaves the activity window "app-invisible" (getWindowVisibility() == GONE), so views that follow
		// the basket from onWindowVisibilityChanged would never listen; a device shows the window.
		ReflectionHelpers.callInstanceMethod(d.activity.getWindow().getDecorView().getParent(), "dispatchAppVisibility",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		AppDriver.idle();
		d.activity.showFragment(ShopMwFragment.class);
		AppDriver.idle();
		assertTrue(d.top() instanceof ShopMwFragment);
		return d;
	}

	/** The shown view (not an input) with exactly this text: open dialogs first (newest first), then the window. */
	static View byText(AppDriver d, String text) {
		for (View root : roots(d)) {
			View v = findText(root, text);
			if (v != null) return v;
		}
		return null;
	}

	static List<View> roots(AppDriver d) {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = AppDriver.shownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) roots.add(dialogs.get(i).getWindow().getDecorView());
		roots.add(d.activity.getWindow().getDecorView());
		return roots;
	}

	static View findText(View v, String text) {
		if (!v.isShown() || v instanceof EditText) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = findText(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The shown list with a row (whether scrolled into view or not) showing this text, scrolled to that row. */
	static AdapterView<?> listWith(AppDriver d, String text) {
		for (View root : roots(d)) {
			AdapterView<?> l = listWith(root, text);
			if (l != null) return l;
		}
		return null;
	}

	static AdapterView<?> listWith(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++)
				if (rowTexts(list, i).contains(text)) {
					list.setSelection(i);
					AppDriver.idle();
					list.setTag(i);
					return list;
				}
			return null;
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				AdapterView<?> f = listWith(((ViewGroup) v).getChildAt(i), text);
				if (f != null) return f;
			}
		return null;
	}

	/** The texts of a row as the adapter makes it (scrolled into view or not). */
	static List<String> rowTexts(AdapterView<?> list, int i) {
		List<String> texts = new ArrayList<>();
		collect(list.getAdapter().getView(i, null, list), texts);
		return texts;
	}

	static void collect(View v, List<String> texts) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && !(v instanceof EditText)) texts.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
	}

	static boolean has(AppDriver d, String text) {
		return byText(d, text) != null || listWith(d, text) != null;
	}

	/** Taps the text: a list row by item click, else the nearest clickable view. */
	static void tap(AppDriver d, String text) {
		AdapterView<?> list = listWith(d, text);
		if (list != null) {
			AppDriver.clickItem(list, (Integer) list.getTag());
			return;
		}
		View v = byText(d, text);
		assertNotNull("no shown text " + text + " in\n" + d.texts(), v);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		AppDriver.idle();
	}

	/** The row of a shown list that shows this text. */
	static View row(AppDriver d, String text) {
		AdapterView<?> list = listWith(d, text);
		assertNotNull("no row " + text + " in\n" + d.texts(), list);
		return list.getChildAt((Integer) list.getTag() - list.getFirstVisiblePosition());
	}

	/** Long-press on a list row, then the dialog's Delete. */
	static void delete(AppDriver d, String text) {
		View v = row(d, text);
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		int pos = list.getPositionForView(v);
		list.getOnItemLongClickListener().onItemLongClick(list, v, pos, pos);
		AppDriver.idle();
		tap(d, "Delete");
	}

	static ShopView shop(AppDriver d) {
		return (ShopView) d.top().getView();
	}

	/** Puts an offer in the basket from its row in the catalog, found through the catalog's filter. */
	static void addFromCatalog(AppDriver d, String name) {
		tap(d, "Catalog");
		View filter = shop(d).findViewById(R.id.catalogFrame).findViewById(R.id.filterEditText);
		AppDriver.setText(filter, name);
		row(d, name).findViewById(R.id.bucketButton).performClick();
		AppDriver.idle();
		AppDriver.setText(filter, "");
	}

	static String basketIds() {
		return PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getString("basket_ids", null);
	}

	static boolean shown(View v) {
		return v != null && v.isShown();
	}

	// ---------- jobs ----------

	/** SHOP-1, SHOP-10: the shop opens with its tabs, the bundled price list fills the (empty) tables, bonus 24 once. */
	@Test
	public void shopOpensWithTabsAndLoadsCatalogue() {
		AppDriver d = AppDriver.home();
		assertFalse(Offer.isOffersExist());
		openShop(d);
		String texts = d.texts();
		for (String tab : new String[]{"Showcase", "Catalog", "Basket", "Orders"}) assertTrue(texts.contains(tab));
		assertEquals("1290", Offer.getOfferById("101").getPrice());
		assertNull(Offer.getOfferById("105"));
		assertEquals(1, Bonus.getBonuses(Bonus.FOR_SHOPPING, 172800).size());

		// a later start finds the catalogue stored, and re-reads the full feed, older than 24 h
		d = openShop(d.restart(null));
		assertEquals("1190", Offer.getOfferById("101").getPrice());
		assertEquals("Dried fruit mix 500 g", Offer.getOfferById("105").getName());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getLong("last_sync_time", 0) > 0);
		assertEquals(1, Bonus.getBonuses(Bonus.FOR_SHOPPING, 172800).size());
	}

	/** SHOP-2: the shop window lists the showcase the server sends, tapping one opens its card. */
	@Test
	public void shopWindowShowsShowcase() {
		AppDriver d = openShop();
		String ids = PreferenceManager.getDefaultSharedPreferences(AppDriver.app()).getString("shop_window_ids", "");
		assertFalse(ids.contains("204"));
		ListView list = (ListView) shop(d).findViewById(R.id.shopWindow).findViewById(R.id.listView);
		List<Offer> expected = Offer.getOffersInList(java.util.Arrays.asList(ids.split("-;-")));
		assertTrue(expected.size() >= 4);
		assertEquals(expected.size(), list.getCount());
		assertEquals(expected.get(0).getName(), ((Offer) list.getItemAtPosition(0)).getName());
		AppDriver.clickItem(list, 0);
		assertTrue(d.texts().contains(expected.get(0).getDescription()));
		assertTrue(shown(d.find(R.id.toBasketButton)));
		d.click(R.id.backButton);
		assertFalse(shown(d.find(R.id.toBasketButton)));
	}

	/** SHOP-3: catalog categories, sub-categories, offers, card; back steps up; the filter finds offers by name. */
	@Test
	public void catalogBrowseAndFilter() {
		AppDriver d = openShop();
		tap(d, "Catalog");
		assertTrue(has(d, "Sport nutrition"));
		assertFalse(has(d, "Scales"));
		tap(d, "Fitness equipment");
		assertTrue(has(d, "Mats and bands"));
		tap(d, "Scales");
		assertTrue(has(d, "Bathroom scales with body fat"));
		assertFalse(has(d, "Yoga mat"));
		tap(d, "Kitchen scales");
		assertTrue(d.texts().contains("Up to 5 kg, step 1 g"));
		assertEquals("990\nrub", d.textOf(R.id.priceTextView));
		d.click(R.id.backButton);
		d.click(R.id.backButton);
		d.click(R.id.backButton);
		assertTrue(has(d, "Sport nutrition"));

		// the filter keeps matching categories and adds matching offers of the whole subtree
		View filter = d.find(R.id.filterEditText);
		AppDriver.setText(filter, "PROTEIN");
		assertFalse(has(d, "Sport nutrition"));
		assertTrue(has(d, "Whey protein 900 g"));
		assertTrue(has(d, "Protein bar \"Nuts\""));
		AppDriver.setText(filter, "");
		tap(d, "Sport nutrition");
		AppDriver.setText(d.find(R.id.filterEditText), "o");
		assertTrue(has(d, "Oat cookies, 12 pcs"));
		assertTrue(has(d, "Protein"));
		assertFalse(has(d, "Yoga mat"));
		tap(d, "Oat cookies, 12 pcs");
		assertEquals("No added sugar", d.textOf(R.id.descriptionTextView));
	}

	/** SHOP-4: the card's basket toggle and count; the order button shows from a basket total of 1000 and starts checkout. */
	@Test
	public void offerCardToBasketAndCount() {
		AppDriver d = openShop();
		tap(d, "Catalog");
		tap(d, "Fitness equipment");
		tap(d, "Scales");
		tap(d, "Kitchen scales");
		assertEquals("Add to basket", d.textOf(R.id.toBasketButton));
		assertFalse(shown(d.find(R.id.basketCount)));
		d.click(R.id.toBasketButton);
		assertEquals("In basket", d.textOf(R.id.toBasketButton));
		assertEquals("1", d.textOf(R.id.basketCount));
		assertFalse(shown(d.find(R.id.basketRegisterButton)));
		AppDriver.setText(d.find(R.id.basketCount), "2");
		assertEquals("202&2-;-", basketIds());
		assertTrue(shown(d.find(R.id.basketRegisterButton)));
		d.click(R.id.toBasketButton);
		assertEquals("Add to basket", d.textOf(R.id.toBasketButton));
		assertFalse(shown(d.find(R.id.basketRegisterButton)));
		assertEquals("-;-", basketIds());
		d.click(R.id.toBasketButton);
		AppDriver.setText(d.find(R.id.basketCount), "3");
		d.click(R.id.basketRegisterButton);
		assertTrue(d.top() instanceof UserInfoChooserFragment);
	}

	/** SHOP-5: the basket lists its offers with counts and the sum; order hidden below 1000, warning below 1500; delete. */
	@Test
	public void basketSumMinimumsAndDelete() {
		AppDriver d = openShop();
		addFromCatalog(d, "Protein bar \"Nuts\"");
		tap(d, "Basket");
		assertEquals("1 product for 85 rub", d.textOf(R.id.total_order));
		assertFalse(shown(d.find(R.id.orderButton)));
		assertTrue(shown(d.find(R.id.minOrderWarning)));
		addFromCatalog(d, "Yoga mat");
		tap(d, "Basket");
		assertEquals("2 products for 1235 rub", d.textOf(R.id.total_order));
		assertTrue(shown(d.find(R.id.orderButton)));
		assertTrue(shown(d.find(R.id.minOrderWarning)));
		addFromCatalog(d, "Whey protein 900 g");
		tap(d, "Basket");
		assertEquals("3 products for 2525 rub", d.textOf(R.id.total_order));
		assertFalse(shown(d.find(R.id.minOrderWarning)));
		assertEquals("1", ((TextView) row(d, "Yoga mat").findViewById(R.id.basketCountItemView)).getText().toString());
		delete(d, "Yoga mat");
		assertFalse(has(d, "Yoga mat"));
		assertEquals("2 products for 1375 rub", d.textOf(R.id.total_order));
		assertEquals("103&1-;-101&1-;-", basketIds());

		// a later start keeps the basket; the feed's new prices reach the basket tab
		d = openShop(d.restart(null));
		tap(d, "Basket");
		assertTrue(has(d, "Protein bar \"Nuts\""));
		assertEquals("2 products for 1275 rub", d.textOf(R.id.total_order));
		d.click(R.id.orderButton);
		assertTrue(d.top() instanceof UserInfoChooserFragment);
	}
}
