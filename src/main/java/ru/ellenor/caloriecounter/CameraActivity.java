/*
 * Control runs onCreate, then an optional permission request, then capture, then onActivityResult,
 * and each path ends in done, which sets the result and finishes the activity. done sees only the
 * small bitmap the camera app returns in its result extras and compresses it at quality 90 before
 * storing the bytes. A caller that gets RESULT_OK should read the photo from the
 * CameraDataTransfer singleton, since the result Intent carries no data.
 */
package ru.ellenor.caloriecounter;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Takes a photo with the device camera app. The JPEG bytes go to CameraDataTransfer, and the
 * caller is answered with RESULT_OK; any failure or cancel answers RESULT_CANCELED.
 */
public class CameraActivity extends Activity {
	private static final int REQUEST_CAPTURE = 1;
	private static final int REQUEST_PERMISSION = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved state means the activity is being recreated while the permission dialog or
		// camera app is already open, so starting either again would raise a second request.
		if (savedInstanceState != null)
			return;

		// Runtime permission checks exist only from API 23; on older devices the permission is
		// granted at install and capture starts at once.
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_PERMISSION);
		else
			capture();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// An empty grantResults array, as when the request is interrupted, counts as a denial and
		// cancels.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			capture();
		else
			done(null);
	}

	private void capture() {
		// startActivityForResult throws when no app handles ACTION_IMAGE_CAPTURE; the catch turns
		// that into a cancel instead of a crash.
		try {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
		} catch (Exception e) {
			done(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		// Without EXTRA_OUTPUT the camera app returns a thumbnail under the "data" extra; the
		// instanceof check also fails safely when the extra is missing or of another type.
		if (resultCode == RESULT_OK && data != null && data.getExtras() != null
				&& data.getExtras().get("data") instanceof Bitmap)
			bitmap = (Bitmap) data.getExtras().get("data");
		done(bitmap);
	}

	private void done(Bitmap bitmap) {
		if (bitmap != null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			CameraDataTransfer.getInstance().setCameraData(out.toByteArray());
			setResult(RESULT_OK);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Runs on every path, so the activity always closes after answering its caller.
		finish();
	}
}
