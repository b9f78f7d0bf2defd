/*
 * Tests LoginActivity as reached from the entry screen's login button. Correct credentials lead to
 * HomeActivity with the server's user set as current, and both screens finish. Empty fields are
 * refused at once, while a wrong password or a frozen account is refused only after the server
 * answers. openLogin follows the Intent the entry screen starts, and submit types both fields and
 * taps login.
 */
package com.telnonor.client.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telnonor.client.R;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.LoginActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Account login from the sign-in entry screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestCase {

	/**
	 * Needs the entry screen already open, and returns the activity built from the Intent it
	 * started.
	 */
	private LoginActivity openLogin(RegisterActivity entry) {
		entry.findViewById(R.id.btn_login).performClick();
		return Screens.follow(entry, LoginActivity.class);
	}

	private static void submit(LoginActivity login, String account, String pwd) {
		((EditText) login.findViewById(R.id.et_user_name)).setText(account);
		((EditText) login.findViewById(R.id.et_user_pwd)).setText(pwd);
		login.findViewById(R.id.btn_login).performClick();
	}

	@Test
	public void theRightPasswordLeadsHomeSignedInAndClosesTheEntryScreen() {
		String account = newAccount("login");
		String id = server.addUser(account, "secret1", "小明", "男");
		RegisterActivity entry = Screens.open(RegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		LoginActivity login = openLogin(entry);

		submit(login, account, "secret1");
		Intent home = Screens.awaitStarted(login);

		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals(id, SBDApplication.getInstance().getCurrentUser().getId());
		assertEquals("小明", SBDApplication.getInstance().getCurrentUser().getNickname());
		assertTrue(login.isFinishing());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void wrongPasswordsAndFrozenOrUnnamedAccountsAreRefusedWithTheirToasts() {
		String account = newAccount("frozen");
		server.addUser(account, "secret1", account, "女");
		RegisterActivity entry = Screens.open(RegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		LoginActivity login = openLogin(entry);

		// Empty fields are refused before any request, so their toasts can be asserted without
		// waiting.
		submit(login, "", "secret1");
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		submit(login, account, "");
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());

		// The wrong password and the frozen account need the server's answer, so the test polls
		// for each toast.
		submit(login, account, "wrong1");
		waitUntil("the wrong-password toast", () -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));

		// The correct password is used again, so only the frozen flag can cause this refusal.
		server.setFrozen(account, true);
		submit(login, account, "secret1");
		waitUntil("the frozen-account toast", () -> "帐号已冻结".equals(ShadowToast.getTextOfLatestToast()));

		// None of the four attempts started a screen or signed anyone in.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(SBDApplication.getInstance().getCurrentUser());
		assertFalse(login.isFinishing());
	}
}
