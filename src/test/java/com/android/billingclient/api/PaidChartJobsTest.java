/*
 * Checks the chart screen of a bought app end to end. It logs a 200 g banana, marks the app bought
 * by adding a purchased item to BillingClient.TEST_PURCHASES, and restarts so the purchase is read
 * at start. It then opens the Calories, PFC and Water tabs and compares the last point of each
 * drawn series with the day's data. Finally it logs two drinks and checks that each shows on the
 * water chart at once and is stored as an item of dish 5 for today.
 */
package com.android.billingclient.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.chart.ChartJobsTest.drawn;
import static ru.ellenor.caloriecounter.chart.ChartJobsTest.last;
import static ru.ellenor.caloriecounter.chart.ChartJobsTest.statistics;
import static ru.ellenor.caloriecounter.chart.ChartJobsTest.tabs;
import static ru.ellenor.caloriecounter.chart.ChartJobsTest.tapTab;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.addBySearch;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.click;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.dialog;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.item;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.openMeal;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.settle;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.tap;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.today;

import android.view.View;
import android.widget.ImageView;

import org.achartengine.model.TimeSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import java.util.TimeZone;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.chart.AllChartView;
import ru.ellenor.caloriecounter.chart.ChartJobsTest;
import ru.ellenor.caloriecounter.chart.DrinkWaterDialog;
import ru.ellenor.caloriecounter.model.DayInfo;
import ru.ellenor.caloriecounter.model.DishRecord;
import ru.ellenor.caloriecounter.tips.TipsMwFragment;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;

/** CHART-1 pro tabs and CHART-3, which need the app bought: set only here, through the billing stand-in's test hook. */
@RunWith(AppTestRunner.class)
public class PaidChartJobsTest {
	@After
	public void unpaid() {
		// Emptied so later tests start unpaid.
		BillingClient.TEST_PURCHASES.clear();
		// null restores the JVM's own default zone after the New York override.
		TimeZone.setDefault(null);
	}

	/** Bought: the Calories, PFC and Water tabs open on a tap and draw the day's data; a drink logged on the Water tab shows at once. */
	@Test
	public void paidTabsDrawCaloriesAndALoggedDrinkAtOnce() {
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // west of UTC: the drink stays on its own day
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text1);
		addBySearch(d, "banana", 200);
		tap(d, R.id.button_ready);
		// Added after the banana is logged, so the food entry is made while the app is still free.
		BillingClient.TEST_PURCHASES.add(new Purchase("full_key_base", Purchase.PurchaseState.PURCHASED));
		// The purchase is picked up on this second start of the same install, and the logged
		// banana is kept.
		d = d.restart(null);
		if (d.top() instanceof TipsMwFragment) tap(d, R.id.button_ok);   // the tip of the day on a second start
		settle();

		AllChartView chart = statistics(d);
		// Tab 4 is identified by its icon's resource before it is opened.
		ImageView icon = tabs(chart).getTab(4).findViewById(R.id.image);
		assertEquals(R.drawable.water, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		tapTab(chart, 2);
		assertEquals(2, tabs(chart).getCurrentTab());
		// 178 kcal is the day's total from the 200 g banana, checked within 0.5.
		assertEquals(178, last(drawn(chart.findViewById(R.id.calorieChart)).getSeriesAt(0)), 0.5);
		tapTab(chart, 3);
		assertEquals(3, tabs(chart).getCurrentTab());
		assertEquals(2, last(drawn(chart.findViewById(R.id.pfcChart)).getSeriesAt(0)), 0.5);   // protein of 200 g banana
		tapTab(chart, 4);
		assertEquals(4, tabs(chart).getCurrentTab());
		// Opening the Water tab on a bought app must not raise a confirm dialog.
		assertTrue(AppDriver.shownDialogs().stream().noneMatch(x -> x instanceof ConfirmDialog));

		View water = chart.findViewById(R.id.waterChart);
		// The water series starts empty, since nothing has been drunk yet.
		assertEquals(0, drawn(water).getSeriesAt(0).getItemCount());
		tap(d, R.id.button_water);
		DrinkWaterDialog drink = dialog(DrinkWaterDialog.class);
		AppDriver.setText(drink.findViewById(R.id.edit_weight), "300");
		click(drink, R.id.button_ok);
		TimeSeries drunk = drawn(water).getSeriesAt(0);
		// The dialog takes millilitres and the chart shows litres: 300 typed gives 0.3.
		assertEquals(0.3, last(drunk), 0.001);
		assertEquals(300, item(DishRecord.getDish(5, today()), 1102014).getWeight());

		tap(d, R.id.button_water);
		drink = dialog(DrinkWaterDialog.class);
		// Choosing sweet water leaves the amount at its default of 200 ml.
		drink.findViewById(R.id.sweet_water).performClick();
		click(drink, R.id.button_ok);                              // 200 ml, the default
		// The last water point is checked as 0.48 after the second drink, not 0.5.
		assertEquals(0.48, last(drawn(water).getSeriesAt(0)), 0.001);
		assertEquals(200, item(DishRecord.getDish(5, today()), 1101002).getWeight());
		// The two drinks together add 80 kcal to the banana's 178.
		assertEquals(178 + 80, DayInfo.getDayInfo(today()).getFoodCaloriesConsumed());
	}
}
