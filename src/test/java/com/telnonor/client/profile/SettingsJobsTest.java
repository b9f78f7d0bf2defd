/*
 * Drives the user settings screen under Robolectric and checks password and e-mail changes against
 * the test server's stored user record. Each test signs in a fresh account through the AppTestCase
 * helpers, opens UserSettingsActivity and taps a button. It then builds the screen that the tap
 * asked for from the recorded intent, types into its fields, clicks commit and waits for the
 * result toast. Only then does it check that the screen finished and what the server now holds.
 */
package com.telnonor.client.profile;

import static com.telnonor.client.profile.PhotoApps.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.telnonor.client.R;
import com.telnonor.client.activity.ModifyEmailActivity;
import com.telnonor.client.activity.ModifyPasswordActivity;
import com.telnonor.client.activity.UserSettingsActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.DesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Settings (from the profile tab's settings button): password, e-mail (logout: MessageJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest extends AppTestCase {

	private static UserSettingsActivity openSettings() {
		// setup() runs create, start, resume and visible, so the views exist and their click
		// handlers are wired before the screen is returned.
		return Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
	}

	/** Taps the settings button and starts the screen it asks for. */
	private static <T extends Activity> T openFrom(UserSettingsActivity settings, int button, Class<T> screen) {
		click(settings, button);
		// Robolectric records started activities instead of launching them, and this pops the next
		// recorded intent; if the tap started nothing it is null and the next line throws.
		Intent intent = shadowOf(settings).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		// Building from the captured intent carries over its extras, so the new screen starts
		// exactly as the settings screen asked.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void changePassword(ModifyPasswordActivity screen, String old, String pwd, String again) {
		((EditText) screen.findViewById(R.id.et_old_pwd)).setText(old);
		((EditText) screen.findViewById(R.id.et_new_pwd)).setText(pwd);
		((EditText) screen.findViewById(R.id.et_new_pwd_again)).setText(again);
		// Clearing the toasts means the latest toast after the click belongs to this submission,
		// so a stale toast with the same text cannot satisfy waitForToast.
		ShadowToast.reset();
		click(screen, R.id.btn_commit);
	}

	private static void waitForToast(String text) {
		// Polls until the latest toast has exactly this text; calling equals on the expected text
		// keeps a null latest toast from throwing.
		waitUntil("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void changingThePasswordMakesTheNewOneTheLoginPassword() throws Exception {
		// The old password typed below, "123456", has to be the one newAccount gives the account,
		// or the update could not succeed.
		UserDto me = signIn(newAccount("pwd"), "男");
		ModifyPasswordActivity screen = openFrom(openSettings(), R.id.btn_modify_password, ModifyPasswordActivity.class);
		changePassword(screen, "123456", "abc789", "abc789");
		waitForToast("更新成功");
		assertTrue(screen.isFinishing());
		// The server keeps the DES-encrypted form, so the expected value is the new plain password
		// encrypted with the same key.
		assertEquals(DesUtils.encrypt("abc789", "CHANGEME"), server.user(me.getId()).getString("pwd"));
	}

	@Test
	public void aWrongOldPasswordOrTwoDifferentNewOnesChangeNothing() throws Exception {
		UserDto me = signIn(newAccount("bad"), "男");
		String stored = server.user(me.getId()).getString("pwd");
		ModifyPasswordActivity screen = openFrom(openSettings(), R.id.btn_modify_password, ModifyPasswordActivity.class);
		changePassword(screen, "000000", "abc789", "abc789");
		waitForToast("更新失败");
		// Mismatched new passwords are caught before any request: the toast is checked right after
		// the click, without waiting.
		changePassword(screen, "123456", "abc789", "abc788");
		assertEquals("两次新密码不一致", ShadowToast.getTextOfLatestToast());
		// Runs pending main-looper tasks, so a finish() posted late would still show in the
		// assertion below.
		ShadowLooper.idleMainLooper();
		assertFalse(screen.isFinishing());
		assertEquals(stored, server.user(me.getId()).getString("pwd"));

		// QQ and Weibo users have no password to change
		SBDApplication.getInstance().setOAuthLogin(true);
		// A new settings screen is opened after the OAuth flag is set, so the check covers how the
		// screen is built while that flag is on.
		assertEquals(View.GONE, openSettings().findViewById(R.id.btn_modify_password).getVisibility());
	}

	@Test
	public void changingTheEmailStoresIt() throws Exception {
		UserDto me = signIn(newAccount("mail"), "女");
		ModifyEmailActivity screen = openFrom(openSettings(), R.id.btn_modify_email, ModifyEmailActivity.class);
		((EditText) screen.findViewById(R.id.et_email)).setText("me@example.com");
		click(screen, R.id.btn_commit);
		waitForToast("更新成功");
		assertTrue(screen.isFinishing());
		// The address is stored exactly as it was typed.
		assertEquals("me@example.com", server.user(me.getId()).getString("email"));
	}
}
