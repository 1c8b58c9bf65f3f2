package ru.ellenor.caloriecounter.food;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.DishRecord;

@RunWith(AppTestRunner.class)
public class FoodJobsTest {
	static void openMeal(AppDriver d, int textId) {
		((ViewGroup) d.find(R.id.mod_food)).getChildAt(0).performClick();
		AppDriver.idle();
		d.click(textId);
	}

	@Test
	public void mealFromSearchAndTree() {
		AppDriver d = AppDriver.home();
		openMeal(d, R.id.text1);
		assertTrue(d.top() instanceof FoodMwFragment);
		AppDriver.setText(d.find(R.id.food_search_edit), "apple");
		ListView search = (ListView) d.find(R.id.list_search);
		System.out.println("RESULTS " + search.getCount());
		AppDriver.clickItem(search, 0);
		System.out.println("TOP " + d.top() + " " + d.texts());
		d.click(R.id.button_ready);
		System.out.println("TOP " + d.top() + " " + d.texts());
		d.click(R.id.button_ready);
		System.out.println("TOP " + d.top() + " " + d.texts());
		DishRecord dr = DishRecord.getDish(0, Calendar.getInstance());
		assertNotNull(dr);
	}
}
