package ru.ellenor.caloriecounter.shop;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;

@RunWith(AppTestRunner.class)
public class ShopJobsTest {
	@Test
	public void probe() {
		AppDriver d = AppDriver.home();
		d.activity.showFragment(ShopMwFragment.class);
		AppDriver.idle();
		System.out.println("TOP " + d.top());
		System.out.println("TEXTS\n" + d.texts());
	}
}
