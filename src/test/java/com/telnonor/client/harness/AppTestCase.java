package com.telnonor.client.harness;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.JSONHelper;
import com.telnonor.server.BackendServer;

import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowLooper;

/**
 * Base of the tests: one backend replacement for the whole run (SbdClient reads its address once),
 * waiting for replies that arrive on the main looper, and a signed-in user.
 */
public abstract class AppTestCase {

	protected static BackendServer server;

	private static int sAccountSeq;

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = BackendServer.start();
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds, or fails after thirty seconds. */
	public static void waitUntil(String what, Condition condition) {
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

	/** A fresh account name, so that tests sharing the server don't meet. */
	public static String newAccount(String prefix) {
		return prefix + System.nanoTime() % 1000000 + (++sAccountSeq);
	}

	/** Registers an account on the server and makes it the app's signed-in user. */
	public static UserDto signIn(String account, String sex) throws Exception {
		String id = server.addUser(account, "123456", account, sex);
		UserDto user = JSONHelper.parseObject(server.user(id).toString(), UserDto.class);
		SBDApplication.getInstance().setCurrentUser(user);
		return user;
	}
}
