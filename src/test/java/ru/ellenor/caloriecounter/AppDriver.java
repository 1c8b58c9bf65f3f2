package ru.ellenor.caloriecounter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: launcher intent, language choice, disclaimer, startup load, first-run screens.
 * Background tasks run on the calling thread, so every step is finished when a method returns.
 */
public class AppDriver {
	/** App classes that keep process-wide singletons; reset before each launch, as a new process would be. */
	private static final String[] SINGLETONS = {"History", "Configuration", "Logic", "sync.SyncEngine", "Protect",
			"protect.Protect", "ServerApi", "OnlineSearch", "AdData", "UncategorizedFoodLoader", "CameraDataTransfer",
			"programs.ProgramsLoader", "recipe.RecipeLoader", "notification.NotificationLoader", "reminder.ReminderHelper",
			"reminder.NotificationReceiver", "social.FacebookHelper", "bonus.BonusDialog"};

	public ActivityController<MainActivity> controller;
	public MainActivity activity;

	public static void resetProcess() {
		for (String name : SINGLETONS) {
			try {
				Class<?> c = Class.forName("ru.ellenor.caloriecounter." + name);
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (!Modifier.isStatic(m) || Modifier.isFinal(m) || f.getType().isPrimitive()) continue;
					f.setAccessible(true);
					if (f.getType() == c || f.getName().matches("m?[Ii]nstance|_instance|m_instance|mProgressHandler|context|mContext|mNotificationChannel|mSessionListener"))
						f.set(null, null);
					else if (f.get(null) instanceof List) ((List<?>) f.get(null)).clear();
				}
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType() == boolean.class) {
						f.setAccessible(true);
						f.setBoolean(null, false);
					}
				}
			} catch (ClassNotFoundException e) {
				// not every name is a class of this tree
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** When the main looper last ran: screens post delayed work from their own threads (home's help after 500 ms). */
	private static long lastIdle;

	/** Runs the main looper until nothing is due. */
	public static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		lastIdle = System.currentTimeMillis();
	}

	/** Lets delayed work of an earlier test's screens (threads of the app still running) land and run out first. */
	private static void drainEarlierTest() {
		long end = System.currentTimeMillis() + 3000;
		try {
			Thread.sleep(Math.max(0, lastIdle + 700 - System.currentTimeMillis()));
			for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				if (t.getKey() != Thread.currentThread() && Arrays.toString(t.getValue()).contains("ru.ellenor.caloriecounter."))
					t.getKey().join(Math.max(1, end - System.currentTimeMillis()));
			Shadows.shadowOf(Looper.getMainLooper()).idle();
		} catch (Throwable t) {
			// it belonged to the earlier test's screens
		}
		ShadowDialog.reset();
	}

	/** Idles the main looper until the condition holds (other threads get time too); fails after 20 s. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts the launcher activity as a new process would, with optional extras. */
	public static AppDriver launch(Intent extras) {
		drainEarlierTest();
		resetProcess();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AppDriver d = new AppDriver();
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		if (extras != null) launch.putExtras(extras);
		d.start(launch);
		return d;
	}

	private void start(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
	}

	/** Fresh install: picks the language in the first dialog; the activity restarts itself with it. */
	public static AppDriver launchChoosingLanguage(String code) {
		AppDriver d = launch(null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.list);
		int pos = "ru".equals(code) ? 1 : 0;
		list.performItemClick(list.getChildAt(pos), pos, pos);
		idle();
		Intent next = Shadows.shadowOf(d.activity).getNextStartedActivity();
		d.start(next);
		return d;
	}

	/** A fresh install taken through language, disclaimer and startup load to the first-run screens. */
	public static AppDriver installed() {
		AppDriver d = launchChoosingLanguage("en");
		d.acceptDisclaimer();
		return d;
	}

	/** A fresh install taken through the whole first-run sequence to the home screen. */
	public static AppDriver home() {
		AppDriver d = installed();
		d.finishFirstRun();
		return d;
	}

	/** Accepts the disclaimer; the food-list update offered on a first start is declined unless asked for. */
	public void acceptDisclaimer() {
		acceptDisclaimer(false);
	}

	public void acceptDisclaimer(boolean takeFoodUpdate) {
		click(R.id.agree);
		click(R.id.button_next);
		waitFor("startup", () -> (stack() != null && maRoot().getView().getParent() != null)
				|| (find(R.id.button_cancel) != null && activity.getString(R.string.new_foods_available).equals(textOf(R.id.text_message))));
		if (stack() == null) click(takeFoodUpdate ? R.id.button_ok : R.id.button_cancel);
		waitStartup();
	}

	public String textOf(int id) {
		View v = find(id);
		return v instanceof TextView ? ((TextView) v).getText().toString() : null;
	}

	public void waitStartup() {
		waitFor("home stack", () -> stack() != null && maRoot().getView().getParent() != null);
	}

	/** Start tips skipped, wizard pages with their defaults, purchase offer and login skipped, final tip closed. */
	public void finishFirstRun() {
		click(R.id.button_skip);                       // start tips
		for (int i = 0; i < 8 && top() instanceof ru.ellenor.caloriecounter.start.StartMwFragment; i++)
			click(R.id.button_next);                   // wizard pages 0-7
		click(R.id.button_skip);                       // purchase offer
		click(R.id.button_skip);                       // login
		click(R.id.button_ok);                         // final tip
	}

	public MaRootFragment maRoot() {
		return (MaRootFragment) field(activity, "mRootFragment");
	}

	@SuppressWarnings("unchecked")
	public List<BaseMwFragment> stack() {
		MaRootFragment root = maRoot();
		return root == null ? null : (List<BaseMwFragment>) field(root, "mFragmentStack");
	}

	public BaseMwFragment top() {
		List<BaseMwFragment> s = stack();
		return s.get(s.size() - 1);
	}

	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		throw new AssertionError("no field " + name);
	}

	/** Clicks the first shown view with this id in the activity's window (or the open dialog's). */
	public View click(int id) {
		View v = find(id);
		if (v == null) throw new AssertionError("no shown view " + app().getResources().getResourceName(id));
		v.performClick();
		idle();
		return v;
	}

	public View find(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View v = findShown(dialog.getWindow().getDecorView(), id);
			if (v != null) return v;
		}
		return findShown(activity.getWindow().getDecorView(), id);
	}

	public static View findShown(View root, int id) {
		if (!root.isShown()) return null;
		if (root.getId() == id) return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = findShown(((ViewGroup) root).getChildAt(i), id);
				if (v != null) return v;
			}
		return null;
	}

	/** Every shown text of the activity window and the open dialog. */
	public String texts() {
		StringBuilder sb = new StringBuilder();
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), sb);
		collect(activity.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (!v.isShown()) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
	}

	/** Ends this activity and starts the launcher again in the same "install", as a second start. */
	public AppDriver restart(Intent extras) {
		controller.pause().stop().destroy();
		return launch(extras);
	}

	public static void setText(View edit, String text) {
		((TextView) edit).setText(text);
		idle();
	}

	public static Activity activityOf(View v) {
		return (Activity) v.getContext();
	}

	public static List<Dialog> shownDialogs() {
		List<Dialog> l = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) l.add(d);
		return l;
	}

	public static void clickItem(AdapterView<?> list, int pos) {
		list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
		idle();
	}
}
