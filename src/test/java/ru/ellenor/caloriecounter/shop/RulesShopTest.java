package ru.ellenor.caloriecounter.shop;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;

@RunWith(AppTestRunner.class)
public class RulesShopTest {
	static void p(String what, AppDriver d) {
		View dv = d.activity.getWindow().getDecorView();
		System.out.println("PROBE " + what + " wv=" + dv.getWindowVisibility() + " appVisible=" + AppDriver.field(dv.getParent(), "mAppVisible") + " " + d.activity);
	}

	@Test
	public void probe() {
		AppDriver d = AppDriver.launch(null);
		p("launch", d);
		d = AppDriver.launchChoosingLanguage("en");
		p("lang", d);
		d.acceptDisclaimer();
		p("disclaimer", d);
		d.finishFirstRun();
		p("home", d);
		View dv = d.activity.getWindow().getDecorView();
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(dv.getParent(), "dispatchAppVisibility", org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
		AppDriver.idle();
		p("after", d);
	}
}
