package com.telnonor.client.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.telnonor.client.R;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * QQ and Weibo sign-in from the entry screen through the SDK stand-ins: the first time a new
 * user sent Home as a first login, the next time the same user returning.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenSignInTest extends AppTestCase {

	@Test
	public void qqSignInBindsANewUserThenTheSameOneReturns() throws Exception {
		JSONObject user = signInTwice("0", R.id.register_qq_login_iv, R.id.register_qq_login_tv);
		assertTrue(user.getString("nickname").startsWith("QQ用户"));
	}

	@Test
	public void weiboSignInBindsANewUserThenTheSameOneReturns() throws Exception {
		JSONObject user = signInTwice("1", R.id.register_xinlang_login_iv, R.id.login_button_xinlang);
		assertTrue(user.getString("nickname").startsWith("微博用户"));
		assertEquals("男", user.getString("sex"));
	}

	/** Signs in with the first button as a new user, then with the second one again; returns the stored user. */
	private JSONObject signInTwice(String opentype, int firstButton, int secondButton) throws Exception {
		server.forgetOpenUsers(opentype);
		SBDApplication app = SBDApplication.getInstance();

		Intent home = tap(firstButton);
		List<JSONObject> bound = openUsers(opentype);
		assertEquals(1, bound.size());
		JSONObject user = bound.get(0);
		String id = user.getString("id");
		assertEquals("regist_success", home.getStringExtra("come_from"));
		assertTrue(app.mFirstLogin);
		assertTrue(app.isOAuthLogin());
		assertEquals(id, app.getCurrentUser().getId());
		assertTrue(app.getPreferences().getString("pref_key_current_user", "").contains(id));
		long expires = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(user.getString("expires")).getTime();
		assertTrue("token expiry ahead, within a year", expires > System.currentTimeMillis()
				&& expires < System.currentTimeMillis() + 366L * 24 * 3600 * 1000);

		app.mFirstLogin = false; // as the profile tab takes it
		Intent again = tap(secondButton);
		assertNull(again.getStringExtra("come_from"));
		assertFalse(app.mFirstLogin);
		assertEquals(id, app.getCurrentUser().getId());
		assertEquals(1, openUsers(opentype).size());
		return user;
	}

	/** Opens the entry screen, taps the button and waits for Home; the entry screen closes. */
	private static Intent tap(int button) {
		RegisterActivity entry = Screens.open(RegisterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		entry.findViewById(button).performClick();
		Intent home = Screens.awaitStarted(entry);
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(entry.isFinishing());
		return home;
	}

	private static List<JSONObject> openUsers(String opentype) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject user : server.users()) {
			if (opentype.equals(user.optString("opentype"))) {
				list.add(user);
			}
		}
		return list;
	}
}
