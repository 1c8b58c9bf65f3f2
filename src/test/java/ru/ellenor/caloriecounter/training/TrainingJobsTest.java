package ru.ellenor.caloriecounter.training;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Calendar;
import java.util.List;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.TrainingRecord;

@RunWith(AppTestRunner.class)
public class TrainingJobsTest {
	static void tile(AppDriver d, int container) {
		((ViewGroup) d.find(container)).getChildAt(0).performClick();
		AppDriver.idle();
	}

	static int catalogue(AppDriver d, String name) {
		ListView list = (ListView) d.find(R.id.list);
		for (int i = 0; i < list.getCount(); i++)
			if (((ru.ellenor.caloriecounter.model.Training) list.getItemAtPosition(i)).getName().equals(name)) return i;
		throw new AssertionError("no " + name);
	}

	@Test
	public void addTrainingFromCatalogue() {
		AppDriver d = AppDriver.home();
		tile(d, R.id.mod_training);
		System.out.println("TOP " + d.top() + "\n" + d.texts());
		ListView list = (ListView) d.find(R.id.list);
		list.measure(1000, 1000); list.layout(0, 0, 1000, 5000);
		AppDriver.clickItem(list, catalogue(d, "Running"));
		System.out.println("TOP " + d.top() + "\n" + d.texts());
		RadioGroup g = (RadioGroup) d.find(R.id.intens_group);
		g.getChildAt(2).performClick();
		AppDriver.setText(d.find(R.id.edit_weight), "30");
		System.out.println(d.textOf(R.id.text_calories));
		d.click(R.id.button_ok);
		System.out.println("TOP " + d.top() + "\n" + d.texts());
		List<TrainingRecord> recs = TrainingRecord.getTrainingRecords(Calendar.getInstance(), false);
		assertEquals(1, recs.size());
		d.click(R.id.button_ready);
		System.out.println("TOP " + d.top() + "\n" + d.texts() + " bonus " + Bonus.getBonusTotal());
	}
}
