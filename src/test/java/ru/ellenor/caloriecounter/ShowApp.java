/*
 * Launches the app's launcher activity under Robolectric with native graphics on a 360x640 dp
 * xhdpi screen, then saves the activity window and any dialog still showing as PNGs. show hands
 * each root view to shoot, which drains the main looper, ends animations, draws the view into a
 * bitmap, writes the file and prints the visible texts under a header line. Files go to the
 * show.out system property's directory, or target/screens.
 */
package ru.ellenor.caloriecounter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/** Starts the app as a device does (WeightApp, then the launcher activity), prints the visible texts and saves PNGs. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShowApp {
	@Test
	public void show() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The activity class is read from the launch intent's component, so the test starts
		// whatever the manifest marks as launcher instead of naming one.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() takes the activity through create, start and resume and makes it visible, so the
		// decor view is laid out with a size before it is drawn.
		Activity a = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();
		File dir = new File(System.getProperty("show.out", "target/screens"));
		dir.mkdirs();
		shoot(a.getWindow().getDecorView().getRootView(), new File(dir, "screen.png"));
		// Only a dialog that is still showing is captured; one already dismissed is skipped.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing())
			shoot(d.getWindow().getDecorView().getRootView(), new File(dir, "dialog.png"));
	}

	private static void shoot(View root, File out) throws Exception {
		// Runs the posted main-looper work first, so layout and late updates land before drawing.
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		settle(root);
		// A view that was never laid out has width or height 0, and createBitmap rejects that, so
		// the size is kept at least 1x1.
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (OutputStream os = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument has no effect here.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("== " + out);
		print(root);
	}

	/** Animations do not advance while a view is drawn by hand: end them, so the picture shows the screen as it stands. */
	private static void settle(View v) {
		v.clearAnimation();
		if (v instanceof ViewGroup) {
			((ViewGroup) v).clearDisappearingChildren();
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) settle(((ViewGroup) v).getChildAt(i));
		}
	}

	private static void print(View v) {
		// isShown is false if this view or any ancestor is hidden, so a whole hidden subtree is
		// skipped.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
