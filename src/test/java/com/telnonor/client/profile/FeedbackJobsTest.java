/*
 * Exercises the feedback screen with a signed-in account against the test server. write fills the
 * two fields of a new screen, a submit click sends them, and each test then checks what the server
 * stored, the offline toast, or the prompt shown before leaving with unsaved text.
 */
package com.telnonor.client.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.telnonor.client.R;
import com.telnonor.client.activity.FeedbackActivity;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.tools.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Feedback (from the profile tab or my info). */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest extends AppTestCase {

	/**
	 * Builds and fully sets up a new screen on every call and types straight into its EditTexts,
	 * so no change listener sees a click.
	 */
	private static FeedbackActivity write(String content, String contact) {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((EditText) feedback.findViewById(R.id.feedback_content_et)).setText(content);
		((EditText) feedback.findViewById(R.id.feedback_email_et)).setText(contact);
		return feedback;
	}

	@Test
	public void feedbackIsSentWithTheAppVersionAndTheContactIsRemembered() throws Exception {
		signIn(newAccount("fb"), "男");
		// Counting first lets the test find its own entry at index before, whatever earlier
		// entries hold.
		int before = server.feedback().size();
		FeedbackActivity feedback = write("闪退了", "qq 12345");
		feedback.findViewById(R.id.feedback_submit_btn).performClick();
		// The toast is awaited because the upload completes asynchronously; the screen finishes
		// only after success.
		waitUntil("sent", () -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(feedback.isFinishing());

		JSONObject stored = server.feedback().get(before);
		assertEquals("闪退了", stored.getString("content"));
		assertEquals("qq 12345", stored.getString("contact"));
		// Besides the typed fields, the request carries the app version code and the build string
		// resource.
		assertEquals(Util.getVersionCode(feedback), stored.getString("version"));
		assertEquals(feedback.getString(R.string.build), stored.getString("build"));
		// A new screen comes up with the last contact already filled in, so the contact outlives
		// the screen that sent it.
		FeedbackActivity next = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		assertEquals("qq 12345", ((EditText) next.findViewById(R.id.feedback_email_et)).getText().toString());
	}

	@Test
	public void withoutNetworkNothingIsSent() throws Exception {
		signIn(newAccount("offline"), "男");
		int before = server.feedback().size();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Clearing the active network makes the app see no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		FeedbackActivity feedback = write("没网也要说", "");
		feedback.findViewById(R.id.feedback_submit_btn).performClick();
		// The toast is read without waiting, so the connection check happens before any request
		// goes out.
		assertEquals("网络已断开,反馈提交失败", ShadowToast.getTextOfLatestToast());
		assertEquals(before, server.feedback().size());
		// The submit button stays enabled, so a failed attempt does not lock the user out.
		assertTrue("still there to retry", feedback.findViewById(R.id.feedback_submit_btn).isEnabled());
	}

	@Test
	public void leavingWithTextAsksFirst() throws Exception {
		signIn(newAccount("leave"), "女");
		FeedbackActivity feedback = write("写了一半", "");
		// A finish with text in the field is held back and shows a confirm dialog instead.
		feedback.finish();
		assertFalse(feedback.isFinishing());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您是否放弃反馈意见", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining the main looper lets the positive button's posted work actually finish the
		// screen.
		ShadowLooper.idleMainLooper();
		assertTrue(feedback.isFinishing());
	}
}
