/*
 * Checks shop rules just below the screens. It covers basket text encoding and BasketService
 * persistence in SharedPreferences, the minimum order sums, buyer form checks, a refused order,
 * and YML catalogue parsing into categories and offers. The UI tests use helpers imported from
 * ShopJobsTest, such as openShop, addFromCatalog, tap, toPayment and form, and check views by id.
 * ymlParsing builds feeds in memory, saves them with YmlSaxParser, and queries the result through
 * Category and Offer.
 */
package ru.ellenor.caloriecounter.shop;

import static org.junit.Assert.*;
import static ru.ellenor.caloriecounter.shop.ShopJobsTest.*;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.History;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.shop.basket.BasketService;
import ru.ellenor.caloriecounter.shop.model.BasketItem;
import ru.ellenor.caloriecounter.shop.model.Category;
import ru.ellenor.caloriecounter.shop.model.Offer;
import ru.ellenor.caloriecounter.shop.model.Order;
import ru.ellenor.caloriecounter.shop.utils.YmlParser;
import ru.ellenor.caloriecounter.shop.utils.YmlSaxParser;

@RunWith(AppTestRunner.class)
public class RulesShopTest {
	/** Basket text "id&count-;-...": written and read back, the empty basket, toggling, counts and merging a reorder. */
	@Test
	public void basketEncoding() {
		// Ids may contain "-"; only the whole separator "-;-" splits items.
		List<BasketItem> items = Arrays.asList(new BasketItem("101", 2), new BasketItem("a-b", 1));
		// Each item is written as id&count followed by the separator, so the empty list is written
		// as the separator alone.
		assertEquals("101&2-;-a-b&1-;-", BasketItem.asString(items, "-;-"));
		assertEquals(items, BasketItem.fromString("101&2-;-a-b&1-;-", "-;-"));
		assertEquals("-;-", BasketItem.asString(new ArrayList<BasketItem>(), "-;-"));
		assertTrue(BasketItem.fromString("-;-", "-;-").isEmpty());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDriver.app());
		// commit writes synchronously, so the service built next reads this basket.
		prefs.edit().putString("basket_ids", "101&2-;-").commit();
		BasketService basket = new BasketService(prefs);
		assertEquals(2, basket.getCount("101"));
		// An id that is not in the basket reports a count of 1.
		assertEquals(1, basket.getCount("202"));
		// The toggle adds 202, whose count is then set to 3. The merge keeps 101 at its count of 2
		// and appends 203 with 4, as the stored text shows.
		basket.addOrRemoveOffer("202");
		basket.setCount("202", 3);
		basket.merge(Arrays.asList(new BasketItem("101", 5), new BasketItem("203", 4)));
		assertEquals("101&2-;-202&3-;-203&4-;-", prefs.getString("basket_ids", null));
		// Toggling an id already present removes it. A fresh service over the same preferences
		// shows that the change was persisted.
		basket.addOrRemoveOffer("101");
		assertEquals(Arrays.asList("202", "203"), new BasketService(prefs).getOffersIds());
		basket.clear();
		assertEquals(0, new BasketService(prefs).getOffersCount());
	}

	/** Minimums: no order below 1000 (basket tab and card), the warning below 1500, Moscow refused at 1415 and taken at 1500. */
	@Test
	public void orderMinimums() {
		AppDriver d = openShop();
		addFromCatalog(d, "Kitchen scales");
		tap(d, "Basket");
		// One kitchen scale is below 1000: the order button is hidden, the warning is shown, and
		// the card offers no register button.
		assertFalse(shown(d.find(R.id.orderButton)));
		assertTrue(shown(d.find(R.id.minOrderWarning)));
		tap(d, "Kitchen scales");
		assertFalse(shown(d.find(R.id.basketRegisterButton)));
		click(d, R.id.backButton);

		addFromCatalog(d, "Protein bar \"Nuts\"");
		tap(d, "Basket");
		tap(d, "Protein bar \"Nuts\"");
		// Five bars and the scales make 6 products for 1415. That is over 1000, so ordering is
		// possible, but below 1500, so the warning stays.
		AppDriver.setText(d.find(R.id.basketCount), "5");
		assertTrue(shown(d.find(R.id.basketRegisterButton)));
		click(d, R.id.backButton);
		assertEquals("6 products for 1415 rub", d.textOf(R.id.total_order));
		assertTrue(shown(d.find(R.id.orderButton)));
		assertTrue(shown(d.find(R.id.minOrderWarning)));
		assertEquals(1415, Order.getOrderTotal());
		// Padding and lower case still count as Moscow, which is refused at 1415. OK returns to
		// the buyer screen.
		toPayment(d, email(), " moscow ");
		assertEquals(d.activity.getString(R.string.min_order_warning_moscow), d.textOf(R.id.text_message));
		click(d, R.id.button_ok);
		assertTrue(d.top() instanceof UserInfoChooserFragment);

		back(d);
		tap(d, "Protein bar \"Nuts\"");
		// A sixth bar lifts the total past the warning, and Moscow is then accepted.
		AppDriver.setText(d.find(R.id.basketCount), "6");
		click(d, R.id.backButton);
		assertFalse(shown(d.find(R.id.minOrderWarning)));
		toPayment(d, email(), "Moscow");
		assertTrue(d.top() instanceof PaymentAndDeliveryChooserFragment);
	}

	/** Form checks: phone is + and 11 or more digits only, index 6 digits, e-mail needs @; building and apartment optional. */
	@Test
	public void buyerFormChecks() {
		AppDriver d = openShop();
		addFromCatalog(d, "Casein protein 2 kg");
		tap(d, "Basket");
		click(d, R.id.orderButton);
		// Each row has exactly one bad field: a phone with ten digits, one with spaces, one
		// without +, a seven-digit index, an index with a letter, and an e-mail without @. The
		// last column is the word the single-line error must contain.
		String[][] cases = {
				{"+7999123456", "170000", "a@b", "phone"},
				{"+7 999 123 45 67", "170000", "a@b", "phone"},
				{"79991234567", "170000", "a@b", "phone"},
				{"+79991234567", "1700001", "a@b", "postal code"},
				{"+79991234567", "17000a", "a@b", "postal code"},
				{"+79991234567", "170000", "ab.example", "e-mail"}};
		for (String[] c : cases) {
			form(d, "Ivan", "Petrov", c[2], c[0], c[1], "Tver", "Lenina", "1", "", "");
			click(d, R.id.next);
			String errors = d.textOf(R.id.text_message);
			assertTrue(c[0] + " " + c[1] + " " + c[2] + ": " + errors, errors.contains(c[3]));
			assertEquals(1, errors.trim().split("\n").length);
			click(d, R.id.button_ok);
		}
		// Names, city, street and house are empty, which gives the five error lines. "a@" and a
		// 12-digit phone pass.
		form(d, "", "", "a@", "+799912345678", "170000", "", "", "", "", "");
		click(d, R.id.next);
		assertEquals(5, d.textOf(R.id.text_message).trim().split("\n").length);
		click(d, R.id.button_ok);
		// The same e-mail and phone pass once the required fields are filled; building and
		// apartment stay empty.
		form(d, "Ivan", "Petrov", "a@", "+799912345678", "170000", "Tver", "Lenina", "1", "", "");
		click(d, R.id.next);
		assertTrue(d.top() instanceof PaymentAndDeliveryChooserFragment);
	}

	/** A server refusal shows the send-failure dialog (retry repeats it, cancel keeps the basket); nothing is stored. */
	@Test
	public void orderRefusedByServer() throws Exception {
		AppDriver d = openShop();
		addFromCatalog(d, "Yoga mat");
		addFromCatalog(d, "Kitchen scales");
		tap(d, "Basket");
		tap(d, "Kitchen scales");
		// A count of 0 keeps the scales in the basket, stored as 202&0.
		AppDriver.setText(d.find(R.id.basketCount), "0");
		click(d, R.id.backButton);
		String email = email();
		toPayment(d, email, "Tver");
		choose(d, 3, 1);
		click(d, R.id.confirmButton);
		// The refusal shows both the no-internet text and the order-failure dialog.
		assertNotNull(byText(d, d.activity.getString(R.string.no_internet)));
		assertNotNull(byText(d, d.activity.getString(R.string.order_failed)));
		tap(d, "Retry");
		assertNotNull(byText(d, d.activity.getString(R.string.order_failed)));
		tap(d, "Cancel");
		assertEquals(d.activity.getString(R.string.order_reminder), d.textOf(R.id.text_message));
		assertTrue(d.top() instanceof ShopMwFragment);
		// The basket is unchanged, in its stored order, and no order is kept locally or received
		// by the server.
		assertEquals("203&1-;-202&0-;-", basketIds());
		assertTrue(Order.getOrders().isEmpty());
		assertNull(received("orders", email));
	}

	/** YML feed: category tree (no or empty parentId = top), several categories per offer, entities, CDATA, batches, upsert. */
	@Test
	public void ymlParsing() throws Exception {
		AppDriver.installed();
		// Parsing the XML turns &amp;amp; into &amp;, and the expected names show the app decodes
		// that once more into &. The CDATA text must come through untouched.
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<yml_catalog><shop><name>S</name><url>u</url>"
				+ "<categories><category id=\"7\">Food &amp;amp; drink</category><category id=\"8\" parentId=\"7\">Bars</category>"
				+ "<category id=\"9\" parentId=\"8\">Протеиновые</category><category id=\"10\">Other</category></categories><offers>"
				+ "<offer id=\"1\" available=\"true\"><price>99.90</price><categoryId>9</categoryId><categoryId>10</categoryId>"
				+ "<picture>p1</picture><picture>p2</picture><vendor>V</vendor><param name=\"x\">y</param>"
				+ "<name>ПРОТЕИНОВЫЙ батончик &amp;quot;X&amp;quot;</name><description><![CDATA[a <b> & c]]></description></offer>");
		// Sixty more offers, ids 100 to 159, all in category 10, bring the feed to 61 offers.
		for (int i = 100; i < 160; i++)
			x.append("<offer id=\"").append(i).append("\"><price>").append(i).append("</price><categoryId>10</categoryId><name>Item ")
					.append(i).append("</name></offer>");
		YmlSaxParser.parseAndSaveItems(new ByteArrayInputStream(x.append("</offers></shop></yml_catalog>").toString().getBytes("UTF-8")));
		// No transaction may be left open once the parse is done.
		assertFalse(History.getInstance().getDatabase().inTransaction());

		List<String> top = new ArrayList<>();
		for (Category c : Category.getTopLevelCategories()) top.add(c.getName());
		// Only 7 and 10 have no parent; 8 and 9 sit below 7.
		assertEquals(Arrays.asList("Food & drink", "Other"), top);
		assertEquals("Протеиновые", Category.getSubCategories("8").get(0).getName());
		Offer bar = Offer.getOfferById("1");
		assertEquals("ПРОТЕИНОВЫЙ батончик \"X\"", bar.getName());
		assertEquals("a <b> & c", bar.getDescription());
		// With two pictures the last one is the one kept.
		assertEquals("p2", bar.getPictureUrl());
		assertEquals(1, Offer.getOffersInCategory("9").size());
		// Category 10 holds offer 1 plus the sixty items: 61.
		assertEquals(61, Offer.getOffersInCategory("10").size());
		// Filtering by category 7 reaches offers in its sub-category 9. The match ignores case,
		// since "протеиновый" finds the upper-case name.
		assertEquals(1, Offer.filterOffers("протеиновый", "7").size());
		assertEquals(0, Offer.filterOffers("item", "7").size());
		// A null category searches every offer.
		assertEquals(60, Offer.filterOffers("item", null).size());

		// Offer 150 is saved again with price 5 and category 8 and is updated in place. Category
		// 10 drops to 60, and the tree under 7 now holds one item.
		YmlSaxParser.parseAndSaveItems(new ByteArrayInputStream(("<yml_catalog><shop><offers><offer id=\"150\"><price>5</price>"
				+ "<categoryId>8</categoryId><name>Item 150</name></offer></offers></shop></yml_catalog>").getBytes("UTF-8")));
		assertEquals("5", Offer.getOfferById("150").getPrice());
		assertEquals(60, Offer.getOffersInCategory("10").size());
		assertEquals(1, Offer.filterOffers("item", "7").size());

		// An empty parentId counts as top level, bringing the count to 3.
		new Category("11", "", "Empty parent").replace();
		assertEquals(3, Category.getTopLevelCategories().size());

		List<String> ids = YmlParser.parseShopWindowOffers(new ByteArrayInputStream(
				"<yml_catalog><shop><offers><offer id=\"150\"/><offer/><offer id=\"1\"/></offers></shop></yml_catalog>".getBytes("UTF-8")));
		// An offer without an id gives "", kept in its place in the list.
		assertEquals(Arrays.asList("150", "", "1"), ids);
		// Looking up the list skips the empty id and keeps the order of the rest: 150, then 1.
		assertEquals(Arrays.asList("150", "1"), Arrays.asList(Offer.getOffersInList(ids).get(0).getId(), Offer.getOffersInList(ids).get(1).getId()));
	}
}
