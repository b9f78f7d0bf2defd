package com.telnonor.client.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.telnonor.client.harness.AppTestCase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Opens screens the way the app does and follows the screen an activity starts. */
final class Screens {

	private Screens() {
	}

	/** Creates the activity for the intent and, unless it finished in onCreate, shows it. */
	static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).create();
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
		}
		return controller.get();
	}

	/** The screen the activity started: checks its class and opens it. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started no screen", next);
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return open(cls, next);
	}

	/** Waits until the activity starts a screen, and takes its intent. */
	static Intent awaitStarted(final Activity from) {
		final Intent[] started = { null };
		AppTestCase.waitUntil("a screen started by " + from.getClass().getSimpleName(),
				() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return started[0];
	}
}
