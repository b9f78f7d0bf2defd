/*
 * Tests AppRegisterActivity as reached from the sign-in entry screen, RegisterActivity, using
 * Screens to open an activity and follow the Intent it starts. submit fills every field, sets the
 * protocol box and taps register. The captcha answer comes from the Code singleton that the screen
 * draws. A successful registration is checked on the server's user record, the application's
 * current user and the finishing of both screens. Invalid input is checked by its toast and by the
 * server's user count staying the same.
 */
package com.telnonor.client.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telnonor.client.R;
import com.telnonor.client.activity.AppRegisterActivity;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.activity.WebViewActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.tools.Code;
import com.telnonor.client.tools.DesUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Registering an account from the sign-in entry screen. */
@RunWith(RobolectricTestRunner.class)
public class AppRegisterTest extends AppTestCase {

	/**
	 * Set by openRegister so that the success test can check that registering also finishes the
	 * entry screen.
	 */
	private RegisterActivity mEntry;

	/**
	 * Must run before submit, since it opens the form and sets mEntry.
	 */
	private AppRegisterActivity openRegister() {
		mEntry = Screens.open(RegisterActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		mEntry.findViewById(R.id.btn_regist).performClick();
		return Screens.follow(mEntry, AppRegisterActivity.class);
	}

	/** Fills the form as typed (code null: the captcha shown) and taps register. */
	private static void submit(AppRegisterActivity screen, String account, String pwd, String confirm, String code,
			boolean accept) {
		((EditText) screen.findViewById(R.id.et_user_name)).setText(account);
		((EditText) screen.findViewById(R.id.et_user_pwd)).setText(pwd);
		((EditText) screen.findViewById(R.id.et_user_confirm_pwd)).setText(confirm);
		((EditText) screen.findViewById(R.id.et_user_email)).setText("a@b.cn");
		((EditText) screen.findViewById(R.id.et_user_code)).setText(code != null ? code : Code.getInstance().getCode());
		((CheckBox) screen.findViewById(R.id.cb_protocol)).setChecked(accept);
		// The email is always the same value, which the success test reads back from the server.
		screen.findViewById(R.id.btn_regist).performClick();
	}

	@Test
	public void aNewAccountLeadsHomeSignedInAsAFirstLoginWithTheDesEncodedPassword() throws Exception {
		String account = newAccount("reg");
		AppRegisterActivity screen = openRegister();

		// The captcha is typed in lower case, so the form's check must ignore case.
		submit(screen, account, "pass1234", "pass1234", Code.getInstance().getCode().toLowerCase(), true);
		Intent home = Screens.awaitStarted(screen);

		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		String id = server.userIdOf(account);
		assertNotNull("the server holds the account", id);
		SBDApplication app = SBDApplication.getInstance();
		assertEquals(id, app.getCurrentUser().getId());
		assertTrue(app.mFirstLogin);
		assertTrue(screen.isFinishing());
		assertTrue(mEntry.isFinishing());
		JSONObject stored = server.user(id);
		assertEquals("a@b.cn", stored.getString("email"));
		// The server must hold the password as DesUtils encrypts it, not as plain text.
		assertEquals(DesUtils.encrypt("pass1234", "CHANGEME"), stored.getString("pwd"));
	}

	@Test
	public void theFormsChecksAnswerWithTheirToastsAndSendNothing() {
		String account = newAccount("chk");
		AppRegisterActivity screen = openRegister();
		// User count before the cases; every case must leave it unchanged.
		int users = server.users().size();

		// Each row differs from a valid form in one field, so its toast names the check that field
		// fails. An empty fifth column leaves the protocol box unchecked.
		String[][] cases = {
				// account, pwd, confirm, code ("" typed, null the shown one), accept → toast
				{ "", "pass1234", "pass1234", null, "y", screen.getString(R.string.empty_account) },
				{ "ab12", "pass1234", "pass1234", null, "y", screen.getString(R.string.error_account) },
				{ account, "", "", null, "y", screen.getString(R.string.empty_pwd) },
				{ account, "pass1234", "", null, "y", screen.getString(R.string.empty_confirm_pwd) },
				{ account, "pass1234", "pass4321", null, "y", screen.getString(R.string.pwd_not_same) },
				{ account, "pass1234", "pass1234", "", "y", screen.getString(R.string.empty_code) },
				{ account, "pass1234", "pass1234", "0000", "y", screen.getString(R.string.error_code) },
				{ account, "pass1234", "pass1234", null, "", screen.getString(R.string.need_accept_protocol) },
		};
		for (String[] c : cases) {
			submit(screen, c[0], c[1], c[2], c[3], !c[4].isEmpty());
			assertEquals(c[0] + "/" + c[1] + "/" + c[2] + "/" + c[3], c[5], ShadowToast.getTextOfLatestToast());
		}
		// Gives any request a turn before checking that none reached the server.
		waitUntil("requests to settle", () -> true);
		assertEquals(users, server.users().size());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void aNewCaptchaReplacesTheOldOne() {
		AppRegisterActivity screen = openRegister();
		String old = Code.getInstance().getCode();
		String changed = old;
		// Each click on the captcha image draws a new code. Up to three tries guard against a
		// redraw that happens to repeat the old code.
		for (int i = 0; i < 3 && changed.equals(old); i++) {
			screen.findViewById(R.id.iv_code).performClick();
			changed = Code.getInstance().getCode();
		}
		// Submitting the previous code must then fail with the wrong-code toast.
		submit(screen, newAccount("cap"), "pass1234", "pass1234", old, true);
		assertEquals(screen.getString(R.string.error_code), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anExistingAccountIsAnsweredAccountExists() {
		String account = newAccount("dup");
		// The account already exists on the server with another password, so only the server's
		// check can refuse the registration.
		server.addUser(account, "other99", account, "男");
		AppRegisterActivity screen = openRegister();

		submit(screen, account, "pass1234", "pass1234", null, true);

		waitUntil("the account-exists toast", () -> "帐号已存在".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(SBDApplication.getInstance().getCurrentUser());
		assertFalse(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void theProtocolLinkOpensTheProtocolPage() throws Exception {
		AppRegisterActivity screen = openRegister();

		screen.findViewById(R.id.tv_protocol).performClick();
		WebViewActivity page = Screens.follow(screen, WebViewActivity.class);

		WebView web = (WebView) page.findViewById(R.id.wv_content);
		// The protocol page loads the bundled asset, and the asset must exist for the page to show
		// anything.
		assertEquals("file:///android_asset/protocol.html", shadowOf(web).getLastLoadedUrl());
		assertNotNull(page.getAssets().open("protocol.html"));
	}
}
