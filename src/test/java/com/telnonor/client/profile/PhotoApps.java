/*
 * Acts as the camera, gallery and crop apps for the head-photo editor under Robolectric. Each path
 * taps the head-photo label, picks an item from the source dialog, reads the intent the screen
 * started for a result, writes or names a picture as that app would, and feeds the result back.
 * Both paths end in crop, which checks the crop request and returns the exact JPEG bytes it wrote,
 * so tests can compare them with the uploaded file.
 */
package com.telnonor.client.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.telnonor.client.harness.AppTestCase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The other apps the head-photo editor calls, answering as they would: the camera writes its shot to
 * EXTRA_OUTPUT, the gallery returns a picture's uri, the crop app writes the square crop to its
 * EXTRA_OUTPUT. Each returns what the app must upload.
 */
final class PhotoApps {

	/** Taps the head-photo label, picks "拍照" and answers the camera, then the crop; returns the cropped bytes. */
	static byte[] takeAndCrop(Activity screen) throws Exception {
		// A null controller means the screen is not rebuilt.
		return takeAndCrop(screen, null);
	}

	/** As above; with its controller given, the system rebuilds the screen while the camera is in front. */
	static byte[] takeAndCrop(Activity screen, ActivityController<? extends Activity> rebuilt) throws Exception {
		screen.findViewById(com.telnonor.client.R.id.my_head_tv).performClick();
		// Item 0 of the source dialog is the camera; item 1 is the gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The shot is written to the file the screen named in EXTRA_OUTPUT, so the screen finds it
		// there and not in the result intent.
		Uri shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		write(new File(shot.getPath()), 640, Color.BLUE);
		if (rebuilt == null) {
			shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		} else {
			// With a rebuild, the result goes to the new instance by request code, and screen is
			// reassigned so crop reads that instance's next request.
			screen = AppTestCase.rebuiltThenAnswered(rebuilt, camera.requestCode, null);
		}
		return crop(screen, shot);
	}

	/** Picks "手机图片", answers the gallery with a picture, then the crop; returns the cropped bytes. */
	static byte[] pickAndCrop(Activity screen) throws Exception {
		screen.findViewById(com.telnonor.client.R.id.my_head_tv).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// The picture is a fixed content uri with no file behind it; crop only checks that it is
		// passed on unchanged as the crop data.
		Uri picture = Uri.parse("content://media/external/images/media/7");
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picture));
		return crop(screen, picture);
	}

	private static byte[] crop(Activity screen, Uri source) throws Exception {
		Intent crop = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(source, crop.getData());
		// The crop must ask for a 200-pixel output width.
		assertEquals(200, crop.getIntExtra("outputX", 0));
		Uri out = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The green 200 square differs from the blue 640 shot, so a matching upload proves the
		// crop was uploaded rather than the shot.
		byte[] cropped = write(new File(out.getPath()), 200, Color.GREEN);
		// The result intent is empty because the crop is delivered through the output file.
		shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent());
		return cropped;
	}

	private static byte[] write(File file, int size, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// JPEG at quality 90; the same bytes go to the file and back to the caller, so tests can
		// compare them exactly.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes.toByteArray());
		}
		return bytes.toByteArray();
	}

	/**
	 * Shared tap helper, imported statically by the profile tests.
	 */
	static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		view.performClick();
	}

	private PhotoApps() {
	}
}
