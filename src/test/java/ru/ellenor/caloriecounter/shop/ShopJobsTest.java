package ru.ellenor.caloriecounter.shop;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.RootMwFragment;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.shop.model.Delivery;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.shop.model.PaySystem;
import ru.ellenor.caloriecounter.shop.model.UserInfo;

@RunWith(AppTestRunner.class)
public class ShopJobsTest {
	// ---------- helpers: the shop as its tile opens it, taps on shown texts ----------

	static AppDriver openShop() {
		AppDriver d = AppDriver.home();
		return openShop(d);
	}

	static AppDriver openShop(AppDriver d) {
		// Robolectric leaves the activity window "app-invisible" (getWindowVisibility() == GONE), so views that follow the
		// basket from onWindowVisibilityChanged would never listen. Views are told the window is shown, as on a device
		// (the window itself is not drawn: AppDriver.idle() would never end while a screen animation runs).
		View decor = d.activity.getWindow().getDecorView();
		ReflectionHelpers.setField(ReflectionHelpers.getField(decor, "mAttachInfo"), "mWindowVisibility", View.VISIBLE);
		decor.dispatchWindowVisibilityChanged(View.VISIBLE);
		AppDriver.idle();
		d.activity.showFragment(ShopMwFragment.class);
		settle(d);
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
			settle(d);
			return;
		}
		View v = byText(d, text);
		assertNotNull("no shown text " + text + " in\n" + d.texts(), v);
		while (!v.isClickable()) v = (View) v.getParent();
		v.performClick();
		settle(d);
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

	/**
	 * Ends the screen slide animations, as drawing would: their end removes the screen left behind from the frame (the
	 * Robolectric window is not drawn, so they never end by themselves).
	 */
	static void settle(AppDriver d) {
		settle(d.activity.getWindow().getDecorView());
		AppDriver.idle();
	}

	static void settle(View v) {
		Animation a = v.getAnimation();
		if (a != null && !a.hasEnded()) {
			a.setStartTime(0);
			a.getTransformation(Long.MAX_VALUE / 2, new Transformation());
		}
		if (v instanceof ViewGroup)
			for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) settle(((ViewGroup) v).getChildAt(i));
	}

	static void click(AppDriver d, int id) {
		d.click(id);
		settle(d);
	}

	/** The device back key. */
	static void back(AppDriver d) {
		d.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(d);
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

	static final int[] FORM = {R.id.name, R.id.last_name, R.id.email, R.id.phone, R.id.index, R.id.city, R.id.street,
			R.id.house, R.id.building, R.id.apartment};

	/** Types the checkout form: names, e-mail, phone, index, city, street, house, building, apartment. */
	static void form(AppDriver d, String... values) {
		for (int i = 0; i < FORM.length; i++) AppDriver.setText(d.top().getView().findViewById(FORM[i]), values[i]);
	}

	static String email() {
		return "shop11-" + System.nanoTime() + "@mail.example";
	}

	/** From the basket tab through a valid buyer form to the delivery and payment screen. */
	static void toPayment(AppDriver d, String email, String city) {
		tap(d, "Basket");
		click(d, R.id.orderButton);
		form(d, "Ivan", "Петров", email, "+79991234567", "170000", city, "Lenina", "1", "2", "5");
		click(d, R.id.next);
	}

	/** Picks delivery and payment (positions of their lists) and goes on. */
	static void choose(AppDriver d, int delivery, int payment) {
		((Spinner) d.find(R.id.deliverySpinner)).setSelection(delivery);
		((Spinner) d.find(R.id.paymentSpinner)).setSelection(payment);
		AppDriver.idle();
		click(d, R.id.saveButton);
	}

	/** The order body with this e-mail that the stand-in server got (list "orders" or "mirroredOrders"), or null. */
	static JSONObject received(String list, String email) throws Exception {
		JSONObject state = new JSONObject(new String(Files.readAllBytes(Paths.get("target/stubserver/state.json")), "UTF-8"));
		JSONArray a = state.optJSONArray(list);
		for (int i = 0; a != null && i < a.length(); i++) {
			JSONObject o = a.getJSONObject(i);
			if (o.has("order")) o = o.getJSONObject("order");
			if (email.equals(o.optString("email"))) return o;
		}
		return null;
	}

	// ---------- jobs ----------

	/** SHOP-1, SHOP-10: the shop opens with its tabs, the bundled price list fills the (empty) tables, bonus 24 once. */
	@Test
	public void shopOpensWithTabsAndLoadsCatalogue() {
		AppDriver d = AppDriver.home();
		assertFalse(Offer.isOffersExist());
		assertTrue(UserInfo.getUserInfos().isEmpty() && Order.getOrders().isEmpty());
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
		click(d, R.id.backButton);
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
		click(d, R.id.backButton);
		back(d);
		assertTrue(has(d, "Scales"));
		back(d);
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
		back(d);
		back(d);
		assertTrue(d.top() instanceof ShopMwFragment);
		back(d);
		assertTrue(d.top() instanceof RootMwFragment);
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
		click(d, R.id.toBasketButton);
		assertEquals("In basket", d.textOf(R.id.toBasketButton));
		assertEquals("1", d.textOf(R.id.basketCount));
		assertFalse(shown(d.find(R.id.basketRegisterButton)));
		AppDriver.setText(d.find(R.id.basketCount), "2");
		assertEquals("202&2-;-", basketIds());
		assertTrue(shown(d.find(R.id.basketRegisterButton)));
		click(d, R.id.toBasketButton);
		assertEquals("Add to basket", d.textOf(R.id.toBasketButton));
		assertFalse(shown(d.find(R.id.basketRegisterButton)));
		assertEquals("-;-", basketIds());
		click(d, R.id.toBasketButton);
		AppDriver.setText(d.find(R.id.basketCount), "3");
		click(d, R.id.basketRegisterButton);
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
		click(d, R.id.orderButton);
		assertTrue(d.top() instanceof UserInfoChooserFragment);
	}

	/** SHOP-6: the buyer form reports its mistakes, keeps the address, refuses Moscow below 1500; saved addresses fill the form. */
	@Test
	public void checkoutBuyerAndAddress() {
		AppDriver d = openShop();
		addFromCatalog(d, "Yoga mat");
		tap(d, "Basket");
		click(d, R.id.orderButton);
		assertTrue(d.top() instanceof UserInfoChooserFragment);
		form(d, "Ivan", "Petrov", "ivan.mail.example", "89991234567", "17000", "Moscow", "", "1", "", "");
		click(d, R.id.next);
		String errors = d.textOf(R.id.text_message);
		assertTrue(errors.contains("Fill in the field \"Street\""));
		assertTrue(errors.contains("postal code"));
		assertTrue(errors.contains("e-mail"));
		assertTrue(errors.contains("phone"));
		assertFalse(errors.contains("House"));
		click(d, R.id.button_ok);
		assertTrue(UserInfo.getUserInfos().isEmpty());

		String email = email();
		form(d, "Ivan", "Petrov", email, "+79991234567", "101000", "Moscow", "Lenina", "1", "2", "5");
		click(d, R.id.next);
		assertEquals(d.activity.getString(R.string.min_order_warning_moscow), d.textOf(R.id.text_message));
		click(d, R.id.button_ok);
		assertTrue(d.top() instanceof UserInfoChooserFragment);
		assertEquals(1, UserInfo.getUserInfos().size());

		String saved = "101000, Moscow, Lenina, House 1/2, 5";
		form(d, "", "", "", "", "", "", "", "", "", "");
		tap(d, saved);
		assertEquals(email, ((TextView) d.find(R.id.email)).getText().toString());
		delete(d, saved);
		assertTrue(UserInfo.getUserInfos().isEmpty());
		assertFalse(has(d, saved));
		AppDriver.setText(d.find(R.id.city), "Tver");
		click(d, R.id.next);
		assertTrue(d.top() instanceof PaymentAndDeliveryChooserFragment);
		assertEquals("Tver", UserInfo.getUserInfos().get(0).getAddress().getLocality());
	}

	/** SHOP-7: cash on delivery only with post and post only with cash; a valid pair shows the order to confirm. */
	@Test
	public void checkoutDeliveryAndPayment() {
		AppDriver d = openShop();
		addFromCatalog(d, "Yoga mat");
		toPayment(d, email(), "Tver");
		choose(d, 0, 2);
		assertEquals(d.activity.getString(R.string.error_cash_on_delivery), d.textOf(R.id.text_message));
		click(d, R.id.button_ok);
		choose(d, 1, 0);
		assertEquals(d.activity.getString(R.string.error_post_delivery), d.textOf(R.id.text_message));
		click(d, R.id.button_ok);
		assertTrue(d.top() instanceof PaymentAndDeliveryChooserFragment);
		choose(d, 1, 2);
		assertTrue(d.top() instanceof OrderConfirmFragment);
		assertTrue(has(d, "170000, Tver, Lenina, House 1/2, 5"));
		assertEquals("Post", d.textOf(R.id.deliveryTextView));
		assertEquals("Cash on delivery", d.textOf(R.id.paymentTextView));
		assertEquals("1150 rub", d.textOf(R.id.totalTextView));
		assertTrue(has(d, "Yoga mat"));
	}

	/** SHOP-8: the confirmed order reaches the shop server and its mirror, is stored, the basket empties, the shop returns. */
	@Test
	public void checkoutSendsOrder() throws Exception {
		AppDriver d = openShop();
		addFromCatalog(d, "Whey protein 900 g");
		addFromCatalog(d, "Yoga mat");
		tap(d, "Basket");
		tap(d, "Whey protein 900 g");
		AppDriver.setText(d.find(R.id.basketCount), "2");
		click(d, R.id.backButton);
		String email = email();
		toPayment(d, email, "Tver");
		choose(d, 0, 0);
		assertEquals("3730 rub", d.textOf(R.id.totalTextView));
		click(d, R.id.confirmButton);

		assertEquals(d.activity.getString(R.string.order_sent), d.textOf(R.id.text_message));
		assertTrue(d.top() instanceof ShopMwFragment);
		assertEquals("-;-", basketIds());
		List<Order> orders = Order.getOrders();
		assertEquals(1, orders.size());
		assertEquals(Delivery.COURIER, orders.get(0).getDelivery());
		assertEquals(PaySystem.CARDS, orders.get(0).getPaySystem());
		assertEquals(2, orders.get(0).getBasketItems().get(0).getCount());
		assertEquals("Tver", orders.get(0).getUserInfo().getAddress().getLocality());

		JSONObject sent = received("orders", email);
		assertEquals("Петров", sent.getString("last_name"));
		assertEquals("courier", sent.getString("delivery"));
		assertEquals("cards", sent.getString("pay_system"));
		assertEquals("170000", sent.getJSONObject("address").getString("index"));
		JSONArray products = sent.getJSONArray("product");
		assertEquals(2, products.length());
		assertEquals("101", products.getJSONObject(0).getString("product_id"));
		assertEquals(2, products.getJSONObject(0).getInt("quantity"));
		assertEquals("1150", products.getJSONObject(1).getString("price"));
		assertTrue(received("mirroredOrders", email).getString("result").matches("Order \\d+ accepted"));

		// a second order in the same session shows its own address, items and total before it is sent
		addFromCatalog(d, "Casein protein 2 kg");
		toPayment(d, email, "Kazan");
		choose(d, 4, 1);
		assertTrue(has(d, "170000, Kazan, Lenina, House 1/2, 5"));
		assertTrue(has(d, "Casein protein 2 kg"));
		assertFalse(has(d, "Yoga mat"));
		assertEquals("2490 rub", d.textOf(R.id.totalTextView));
		click(d, R.id.confirmButton);
		assertEquals(2, Order.getOrders().size());
	}

	/** SHOP-9: the orders tab lists placed orders; a card shows one, puts its items back in the basket, orders again; delete. */
	@Test
	public void orderHistoryReorderAndDelete() {
		AppDriver d = openShop();
		addFromCatalog(d, "Kitchen scales");
		addFromCatalog(d, "Yoga mat");
		toPayment(d, email(), "Tver");
		choose(d, 1, 2);
		click(d, R.id.confirmButton);
		click(d, R.id.button_ok);
		assertEquals("-;-", basketIds());

		tap(d, "Orders");
		View row = row(d, "Kitchen scales");
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(new Date()), ((TextView) row.findViewById(R.id.dateTextView)).getText());
		assertTrue(row.findViewById(R.id.dotsTextView).getVisibility() == View.VISIBLE);
		tap(d, "Kitchen scales");
		assertEquals("Post", d.textOf(R.id.deliveryTextView));
		assertEquals("2140 rub", d.textOf(R.id.totalTextView));
		tap(d, "Yoga mat");
		assertEquals("183 x 61 cm, 6 mm", d.textOf(R.id.descriptionTextView));
		assertFalse(shown(d.find(R.id.toBasketButton)));
		click(d, R.id.backButton);
		click(d, R.id.addToBasketButton);
		assertEquals("202&1-;-203&1-;-", basketIds());
		click(d, R.id.registerButton);
		assertTrue(d.top() instanceof UserInfoChooserFragment);
		assertTrue(has(d, "170000, Tver, Lenina, House 1/2, 5"));

		back(d);
		assertTrue(d.top() instanceof ShopMwFragment);
		click(d, R.id.backButton);
		delete(d, "Kitchen scales");
		assertTrue(Order.getOrders().isEmpty());
		assertFalse(has(d, "Kitchen scales"));
	}
}
