/*
 * Starts the launcher activity, follows one hop when that activity finishes at once, gives pending
 * work about a second, then prints the visible texts and writes a PNG of the whole window.
 */
package com.telnonor.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonor.client.harness.AppTestCase;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: boots the app under Robolectric from its manifest against the backend replacement,
 * prints the texts the first screen shows and writes it to target/start.png. Run by the README's
 * start command; -Dstart.account=NAME signs NAME in first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestCase {

	@Test
	public void start() throws Exception {
		// An empty value, the default, means the app starts signed out.
		String account = System.getProperty("start.account", "");
		if (!account.isEmpty()) {
			signIn(account, "男");
		}
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity screen = launch(launch);
		// When the launcher activity finishes while being created, the activity it started is
		// launched instead; only one hop is followed.
		if (screen.isFinishing()) {
			screen = launch(shadowOf(screen).getNextStartedActivity());
		}
		// The condition is always true, so each round lasts as long as waitUntil takes plus 50 ms,
		// about one second in all.
		for (int i = 0; i < 20; i++) {
			waitUntil("the screen to settle", () -> true);
			Thread.sleep(50);
		}
		System.out.println("Screen: " + screen.getClass().getSimpleName());
		View root = screen.getWindow().getDecorView();
		// Walks the children of the decor view and prints each visible text in tree order.
		for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
			printTexts(((ViewGroup) root).getChildAt(i));
		}
		// The bitmap matches the window size; for the configured 360x640 dp at xhdpi (2x) that is
		// 720x1280 pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}

	private static Activity launch(Intent intent) throws ClassNotFoundException {
		// The class is resolved by name from the intent's component, so any launcher activity
		// works.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		// An activity that finishes in onCreate is not started or resumed; the caller checks
		// isFinishing on the result.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	private static void printTexts(View view) {
		// A hidden view is skipped together with its whole subtree; empty texts are skipped and
		// the others are trimmed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
