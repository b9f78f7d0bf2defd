/*
 * Gives every test class one shared backend, a one-time warm-up, a polling wait, and helpers for
 * account names, signing in and activity results. startServer runs before warmUp, so the warm-up
 * request has a server to reach. The server field is static and never replaced, so all classes in
 * the process share it and its data. newAccount's distinct names keep that shared data apart.
 * waitUntil and warmUp both make progress only by idling the main looper between checks, because
 * that is where replies are delivered.
 */
package com.telnonor.client.harness;

import android.app.Activity;
import android.content.Intent;

import com.telnonor.client.activity.ExplanationActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.JSONHelper;
import com.telnonor.server.BackendServer;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests: one backend replacement for the whole run (SbdClient reads its address once),
 * waiting for replies that arrive on the main looper, and a signed-in user.
 */
public abstract class AppTestCase {

	protected static BackendServer server;

	/**
	 * newAccount appends this counter. It only grows, so two names made with the same nanosecond
	 * remainder still differ.
	 */
	private static int sAccountSeq;

	/**
	 * Set once a warm-up has seen an answer. If the minute runs out it stays false, and the next
	 * test warms up again.
	 */
	private static boolean sWarm;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = BackendServer.start();
		}
	}

	/**
	 * The first screen and request of a test process can take far longer than the rest (classes
	 * loading into the sandbox): one plain screen and one request first, with a minute to answer.
	 */
	@Before
	public void warmUp() {
		if (sWarm) {
			return;
		}
		// An array lets the anonymous handler set the flag. Both callbacks set it, because the aim
		// is only to reach the server, not to succeed.
		final boolean[] answered = {false};
		Robolectric.buildActivity(ExplanationActivity.class).setup();
		SbdClient.getUser("0", new HttpResponseHandler<UserDto>() {
			@Override
			public void onSuccess(UserDto result) {
				answered[0] = true;
			}

			@Override
			public void onFailure(int code, String error) {
				answered[0] = true;
			}
		});
		long deadline = System.currentTimeMillis() + 60000;
		while (!answered[0] && System.currentTimeMillis() < deadline) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		sWarm = answered[0];
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds, or fails after thirty seconds. */
	public static void waitUntil(String what, Condition condition) {
		// The looper is idled and the condition checked before the deadline test, so the condition
		// is always checked at least once. A condition that already holds costs no sleep.
		long deadline = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper();
				if (condition.holds()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	/**
	 * Rebuilds the screen as the system may while another app is in front (its state saved and
	 * restored), then hands that app's OK answer to the new screen, which it returns.
	 */
	public static <T extends Activity> T rebuiltThenAnswered(ActivityController<T> screen, int requestCode, Intent data)
			throws Exception {
		T rebuilt = screen.recreate().get();
		// onActivityResult is protected, so it is called by reflection. It is called on the
		// rebuilt instance, not the one the controller held before recreate.
		Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
		result.setAccessible(true);
		result.invoke(rebuilt, requestCode, Activity.RESULT_OK, data);
		return rebuilt;
	}

	/** A fresh account name, so that tests sharing the server don't meet. */
	public static String newAccount(String prefix) {
		// For example, prefix "imA", a nanoTime remainder of 123456 and counter 1 concatenate to
		// "imA1234561".
		return prefix + System.nanoTime() % 1000000 + (++sAccountSeq);
	}

	/** Registers an account on the server and makes it the app's signed-in user. */
	public static UserDto signIn(String account, String sex) throws Exception {
		// The password is fixed and the nickname equals the account. The returned id selects the
		// server's JSON for that user, which is parsed into the DTO the app keeps as current user.
		String id = server.addUser(account, "123456", account, sex);
		UserDto user = JSONHelper.parseObject(server.user(id).toString(), UserDto.class);
		SBDApplication.getInstance().setCurrentUser(user);
		return user;
	}
}
