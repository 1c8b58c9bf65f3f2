/*
 * Tests the statistics screen. Helpers open it from the home Weight tile, tap tab headers with
 * touch events, and use reflection to read the dataset each chart view passes to its achartengine
 * GraphicalView. The first test stores today's measures and weigh-in through the diary, then
 * checks the drawn last points, the BMI tip, the remembered tab and the buttons. The second checks
 * the locks on the pro tabs and the way to purchase. The helpers are public static, so other test
 * classes can call them.
 */
package ru.ellenor.caloriecounter.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.click;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.dialog;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.settle;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.tap;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.text;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.today;
import static ru.ellenor.caloriecounter.food.FoodJobsTest.touch;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.achartengine.GraphicalView;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.PurchaseMwFragment;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.diary.DiaryJobsTest;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentMeasures;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentWeigh;
import ru.ellenor.caloriecounter.model.MeasuresRecord;
import ru.ellenor.caloriecounter.model.SettingsRecord;
import ru.ellenor.caloriecounter.model.UserRecord;
import ru.ellenor.caloriecounter.model.WeightRecord;
import ru.ellenor.caloriecounter.utils.ConfirmDialog;
import ru.ellenor.caloriecounter.utils.SimpleTabLayout;

/** CHART-1, CHART-2: the statistics tabs drawn from the stored data, the pro tabs locked while unpaid. */
@RunWith(AppTestRunner.class)
public class ChartJobsTest {

	/** Home tile Weight. */
	public static AllChartView statistics(AppDriver d) {
		((ViewGroup) d.find(R.id.mod_stat)).getChildAt(0).performClick();
		// Lets the fragment transaction finish, so top() is the chart fragment.
		AppDriver.idle();
		assertTrue(d.top() instanceof DiaryMwFragmentChart);
		// The fragment's root view is the AllChartView itself.
		return (AllChartView) d.top().getView();
	}

	public static SimpleTabLayout tabs(AllChartView chart) {
		return chart.findViewById(R.id.tabLayout);
	}

	/** A finger tap on a tab header. */
	public static void tapTab(AllChartView chart, int index) {
		View tab = tabs(chart).getTab(index);
		long t = SystemClock.uptimeMillis();
		// Both events share one down time, and the up comes 40 ms later, so the header sees a
		// short tap rather than a long press.
		touch(tab, MotionEvent.ACTION_DOWN, t, t, 5);
		touch(tab, MotionEvent.ACTION_UP, t, t + 40, 5);
		// Runs the tab listener and the chart redraw that the tap posts.
		AppDriver.idle();
	}

	/** The data the chart stand-in draws in a chart view's view_chart. */
	public static XYMultipleSeriesDataset drawn(View chartView) {
		ViewGroup frame = chartView.findViewById(R.id.view_chart);
		// The chart is the first child of view_chart; its dataset is kept in GraphicalView's
		// private field mDataset, so it is read by reflection.
		return (XYMultipleSeriesDataset) AppDriver.field((GraphicalView) frame.getChildAt(0), "mDataset");
	}

	public static double last(TimeSeries s) {
		// The last point is the newest date, which here is today's entry.
		return s.getY(s.getItemCount() - 1);
	}

	/** CHART-1: weight (with BMI and its decimals) and measures tabs from the stored records; the chosen tab is kept; their buttons lead to weigh-in and measures. */
	@Test
	public void statisticsDrawWeightAndMeasures() {
		AppDriver d = AppDriver.home();
		DiaryJobsTest.todayPage(d);
		tap(d, R.id.button_measures);
		// The three typed values fill the measure fields in the order of series 0 to 2 checked
		// below.
		DiaryJobsTest.typeWeights(d, "38.5", "30", "40");
		tap(d, R.id.button_weigh);
		DiaryJobsTest.typeWeights(d, "165.5");
		DiaryJobsTest.back(d);
		// The first back leaves the weigh-in, the second leaves the diary page, so the home tiles
		// are reachable again.
		DiaryJobsTest.back(d);

		AllChartView chart = statistics(d);
		View weight = chart.findViewById(R.id.weightChart);
		assertEquals(165.5, last(drawn(weight).getSeriesAt(0)) , 0.01);
		int grams = WeightRecord.getWeight(today()).getValue();
		int cm = UserRecord.getUserRecord().getHeight();
		// Grams times 10 over cm squared is kg/m²; for example, 70000 g at 170 cm gives 700000 /
		// 28900 = 24.2, shown as "BMI 24.2".
		String bmi = String.format(java.util.Locale.US, "BMI %.1f", grams * 10f / cm / cm);
		String tip = ((TextView) weight.findViewById(R.id.text_tip)).getText().toString();
		// A value ending in ".0" could come from a whole number, so the check requires a real
		// decimal.
		assertTrue(tip, tip.contains(bmi) && !bmi.endsWith(".0"));

		tapTab(chart, 1);
		// The chosen tab is stored under chartTab, which lets the next opening restore it.
		assertEquals("Measures", SettingsRecord.getValue("chartTab", null));
		View measures = chart.findViewById(R.id.measureChart);
		XYMultipleSeriesDataset m = drawn(measures);
		assertEquals(3, m.getSeriesCount());
		assertEquals(38.5, last(m.getSeriesAt(0)), 0.01);
		assertEquals(30, last(m.getSeriesAt(1)), 0.01);
		// The third series is the stored thigh value divided by 2.54, so it is compared against
		// the record rather than the typed 40.
		assertEquals(MeasuresRecord.getMeasures(today()).getThigh() / 2.54, last(m.getSeriesAt(2)), 0.01);

		DiaryJobsTest.back(d);
		chart = statistics(d);
		// The reopened screen restores tab 1 from the chartTab setting.
		assertEquals(1, tabs(chart).getCurrentTab());
		tap(d, R.id.button_measures);
		assertTrue(d.top() instanceof DiaryMwFragmentMeasures);
		DiaryJobsTest.back(d);
		// Switches back to the weight tab, so the weigh button tapped is the one on that tab.
		tapTab(chart, 0);
		tap(d, R.id.button_weigh);
		assertTrue(d.top() instanceof DiaryMwFragmentWeigh);
	}

	/** CHART-2: unpaid, the Calories, PFC and Water tabs carry the lock; a tap asks to buy and leads to the purchase screen. */
	@Test
	public void proTabsAreLockedWhileUnpaid() {
		AppDriver d = AppDriver.home();
		AllChartView chart = statistics(d);
		// Tabs 2 to 4 are the Calories, PFC and Water charts.
		for (int i = 2; i <= 4; i++) {
			ImageView icon = tabs(chart).getTab(i).findViewById(R.id.image);
			// The shadow reports the resource id the icon drawable was loaded from.
			assertEquals(R.drawable.lock_tab, Shadows.shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		tapTab(chart, 4);
		// A locked tab does not switch; tab 0 stays current and a purchase question is asked
		// instead.
		assertEquals(0, tabs(chart).getCurrentTab());
		ConfirmDialog ask = dialog(ConfirmDialog.class);
		assertEquals("This chart is in the full version only. Purchase it?", text(ask, R.id.text_message));
		click(ask, R.id.button_cancel);
		// After cancelling, a second locked tab asks again, and OK leads to purchase.
		tapTab(chart, 2);
		assertEquals(0, tabs(chart).getCurrentTab());
		click(dialog(ConfirmDialog.class), R.id.button_ok);
		settle();
		assertTrue(d.top() instanceof PurchaseMwFragment);
		// mReferer records that the purchase screen was opened from the chart.
		assertEquals("Chart", AppDriver.field(d.top(), "mReferer"));
	}
}
