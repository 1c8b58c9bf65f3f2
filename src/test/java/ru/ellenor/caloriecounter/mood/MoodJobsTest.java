/*
 * Drives the mood screen through the app's UI. It checks that mood, note and photo are stored for
 * today, earn their bonus only once, and can be reopened from the diary feed. settle and tile are
 * shared from TrainingJobsTest. takePhoto plays both sides of the camera hand-off with Robolectric
 * shadows. The main activity starts CameraActivity, which asks for a capture and receives a bitmap
 * in the "data" extra. It then finishes, and its result is passed back to the main activity.
 */
package ru.ellenor.caloriecounter.mood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.settle;
import static ru.ellenor.caloriecounter.training.TrainingJobsTest.tile;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;

import ru.ellenor.caloriecounter.AppDriver;
import ru.ellenor.caloriecounter.AppTestRunner;
import ru.ellenor.caloriecounter.CameraActivity;
import ru.ellenor.caloriecounter.R;
import ru.ellenor.caloriecounter.diary.DiaryMwFragmentDay;
import ru.ellenor.caloriecounter.model.Bonus;
import ru.ellenor.caloriecounter.model.MoodRecord;

@RunWith(AppTestRunner.class)
public class MoodJobsTest {
	/**
	 * Runs after every test so that work posted during the test finishes before the next one
	 * starts.
	 */
	@After
	public void drain() {
		settle();
	}

	/** The camera as a device gives it: CameraActivity asks the camera app, which answers with a thumbnail. */
	static void takePhoto(AppDriver d) {
		d.click(R.id.button_photo);
		ShadowActivity main = Shadows.shadowOf(d.activity);
		// The intent captured here serves twice: it builds CameraActivity, and it keys the result
		// returned to the main activity later.
		Intent toCamera = main.getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), toCamera.getComponent().getClassName());
		// The permission is granted before the activity is built, so its setup can go straight on
		// to the capture request that is read next.
		Shadows.shadowOf(AppDriver.app()).grantPermissions(Manifest.permission.CAMERA);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, toCamera).setup().get();
		ShadowActivity cam = Shadows.shadowOf(camera);
		Intent capture = cam.getNextStartedActivityForResult().intent;
		// A filled 64×48 bitmap is returned in the "data" extra, the form in which a camera app
		// hands back a thumbnail.
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xff3366cc);
		cam.receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		// CameraActivity must finish itself once it has the capture result.
		assertTrue(camera.isFinishing());
		// The camera activity's result code and intent are handed to the main activity under the
		// original request.
		main.receiveResult(toCamera, cam.getResultCode(), cam.getResultIntent());
		// Lets the main looper run so the photo reaches the image view before it is checked.
		AppDriver.idle();
	}

	/** MOOD-1: mood, note and photo saved for today and shown again through the diary. */
	@Test
	public void moodNoteAndPhotoAreKeptForTheDay() {
		AppDriver d = AppDriver.home();
		tile(d, R.id.mod_notes);
		assertTrue(d.top() instanceof MoodMwFragment);
		// Position 2 of the mood list, stored as mood id 3 as the check after saving shows.
		AppDriver.clickItem((ListView) d.find(R.id.list_mood), 2);                // Bad
		AppDriver.setText(d.find(R.id.edit_note), "Slept badly");
		takePhoto(d);
		assertNotNull(((ImageView) d.find(R.id.image_photo)).getDrawable());
		// The total is read before saving, so the difference isolates this save: +2.
		int before = Bonus.getBonusTotal();
		d.click(R.id.button_ok);
		settle();

		MoodRecord rec = MoodRecord.getMoodRecord(Calendar.getInstance());
		assertEquals(3, rec.getMood().getID());
		assertEquals("Slept badly", rec.getNote());
		assertNotNull(rec.getPhoto());                                             // read back from its file
		assertEquals(before + 2, Bonus.getBonusTotal());                           // bonus 11
		assertEquals(1, Bonus.getBonuses(11, 0).size());

		tile(d, R.id.mod_diary);                                                   // diary feed: today's row
		ListView feed = (ListView) d.find(R.id.list);
		// Row 60 of the feed is today's row. Building it through the adapter checks its icons
		// without scrolling the list.
		android.view.View row = feed.getAdapter().getView(60, null, feed);
		assertNotNull(((ImageView) row.findViewById(R.id.imageNote)).getDrawable());
		assertNotNull(((ImageView) row.findViewById(R.id.imagePhoto)).getDrawable());
		AppDriver.clickItem(feed, 60);
		settle();
		assertTrue(d.top() instanceof DiaryMwFragmentDay);
		d.click(R.id.button_notes);
		settle();
		assertTrue(d.top() instanceof MoodMwFragment);
		assertEquals("Slept badly", d.textOf(R.id.edit_note));
		assertTrue(((ImageView) d.find(R.id.image_photo)).getDrawable() instanceof BitmapDrawable);

		AppDriver.setText(d.find(R.id.edit_note), "Better now");               // a second save replaces the day's row
		d.click(R.id.button_ok);
		settle();
		assertEquals("Better now", MoodRecord.getMoodRecord(Calendar.getInstance()).getNote());
		assertEquals(1, Bonus.getBonuses(11, 0).size());                          // once within 16 h
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		// Records are kept per day, so yesterday has none.
		assertNull(MoodRecord.getMoodRecord(yesterday));
	}
}
