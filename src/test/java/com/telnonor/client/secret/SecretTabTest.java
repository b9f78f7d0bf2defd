/*
 * Tests MainActivity, the secret tab, under Robolectric: where its buttons navigate, the
 * unread-chat dot, pressing back twice to leave, and the upgrade check against the server's
 * newest-version record. Each test builds a fresh screen with startTab and reads navigation from
 * the shadow's next started Intent. The upgrade tests share state through the preference
 * timestamps of the last check and the last rejection. The @After puts the server back to version
 * 1, so a newer version set by one test cannot raise a dialog in the next.
 */
package com.telnonor.client.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.telnonor.client.R;
import com.telnonor.client.activity.ConfideActivity;
import com.telnonor.client.activity.DigSecretActivity;
import com.telnonor.client.activity.IMListActivity;
import com.telnonor.client.activity.MainActivity;
import com.telnonor.client.activity.PersonalInfoActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The secret tab (MainActivity, HomeActivity's third tab). */
@RunWith(RobolectricTestRunner.class)
public class SecretTabTest extends AppTestCase {

	/**
	 * One day in milliseconds, used to move the stored upgrade timestamps into the past.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	@After
	public void noNewerVersion() {
		server.setNewestVersion(1, "1.0", "", "", false);
	}

	private static MainActivity startTab() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Clicks the view and returns the class name of the activity it started. It throws
	 * NullPointerException if the click started nothing.
	 */
	private static String click(MainActivity tab, View view) {
		view.performClick();
		Intent next = shadowOf(tab).getNextStartedActivity();
		return next.getComponent().getClassName();
	}

	@Test
	public void itsButtonsOpenBuryingDiggingChatsAndMyInfo() throws Exception {
		MainActivity tab = startTab();
		// Before sign-in the my-centre button leads to the sign-in entry screen; after signIn the
		// same button opens PersonalInfoActivity.
		assertEquals(RegisterActivity.class.getName(), click(tab, tab.getSupportActionBar().getCustomView().findViewById(R.id.my_centry)));

		signIn(newAccount("tab"), "男");
		assertEquals(ConfideActivity.class.getName(), click(tab, tab.findViewById(R.id.main_store_secret_iv)));
		assertEquals(DigSecretActivity.class.getName(), click(tab, tab.findViewById(R.id.main_dig_secret_iv)));
		assertEquals(IMListActivity.class.getName(), click(tab, tab.findViewById(R.id.main_im_iv)));
		assertEquals(PersonalInfoActivity.class.getName(), click(tab, tab.getSupportActionBar().getCustomView().findViewById(R.id.my_centry)));
	}

	@Test
	public void theDotShowsAnUnreadChatMessageUntilItIsRead() throws Exception {
		UserDto me = signIn(newAccount("dot"), "女");
		// An unread message addressed to the signed-in user, written straight into the local chat
		// database so the tab finds it when it starts.
		ChatContent received = new ChatContent("在吗", 1000L, false, true);
		received.fromUid = "77";
		received.toUid = me.getId();
		received.msgId = "dot1";
		received.readed = false;
		ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
		dao.add(received);

		MainActivity tab = startTab();
		final View dot = tab.findViewById(R.id.main_im_notify_iv);
		waitUntil("the dot", () -> dot.getVisibility() == View.VISIBLE);
		// After marking the message read, the tab is told through a CHAT_MSG_READ_STATE_CHANGE
		// broadcast on the message pump, and the dot must then become INVISIBLE rather than GONE.
		dao.markReaded(dao.getLatestChatContentList(me.getId()).get(0));
		SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.CHAT_MSG_READ_STATE_CHANGE, null);
		waitUntil("the dot gone", () -> dot.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void backTwiceLeavesButOnceIsForgottenAfterTwoSeconds() {
		MainActivity tab = startTab();
		// The first press only arms the exit. Waiting 2.5 seconds lets it expire, so the next
		// press counts as a first press again, and only the third press, made right after it,
		// finishes the activity.
		tab.onBackPressed();
		assertFalse(tab.isFinishing());
		ShadowLooper.idleMainLooper(2500, java.util.concurrent.TimeUnit.MILLISECONDS);
		tab.onBackPressed();
		assertFalse(tab.isFinishing());
		tab.onBackPressed();
		assertTrue(tab.isFinishing());
	}

	@Test
	public void aNewerVersionOffersTheDownload() {
		server.setNewestVersion(2, "1.1", "修复问题", "http://127.0.0.1/app.apk", false);
		MainActivity tab = startTab();
		// The version check answers asynchronously after start, so the test polls for the dialog.
		waitUntil("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The title is the server's version name followed by the update suffix, and the message is
		// the server's notes.
		assertEquals("1.1版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("修复问题", shadowOf(dialog).getMessage().toString());
		// The positive button must open the download URL with ACTION_VIEW.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent download = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://127.0.0.1/app.apk", download.getDataString());
	}

	@Test
	public void theCheckRunsOnceADayNotForThreeDaysAfterLaterAndAForcedOneHasNoLater() {
		server.setNewestVersion(2, "1.1", "", "http://127.0.0.1/app.apk", false);
		startTab();
		waitUntil("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Choosing later must record a rejection time in pref_last_reject_upgrade_timestamp.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		SharedPreferences prefs = SBDApplication.getInstance().getPreferences();
		assertTrue(prefs.getLong("pref_last_reject_upgrade_timestamp", 0) > 0);

		ShadowAlertDialog.reset();
		startTab();
		// The condition is always true, so this only gives a pending answer its turn before the
		// test asserts that no second check ran the same day.
		waitUntil("a check that would answer", () -> true);
		assertNull("once a day", ShadowAlertDialog.getLatestAlertDialog());

		long now = System.currentTimeMillis();
		// Both stamps are set two days back. A day has passed since the last check, but the
		// three-day pause after a rejection has not, so starting the tab must not even record a
		// new check time.
		prefs.edit().putLong("pref_last_check_upgrade_timestamp", now - 2 * DAY)
				.putLong("pref_last_reject_upgrade_timestamp", now - 2 * DAY).commit();
		startTab();
		assertEquals("two days after later", now - 2 * DAY, prefs.getLong("pref_last_check_upgrade_timestamp", 0));

		server.setNewestVersion(3, "2.0", "", "http://127.0.0.1/app.apk", true);
		// A rejection four days old has expired. Because version 3 is forced, the dialog appears
		// and its negative (later) button is hidden.
		prefs.edit().putLong("pref_last_reject_upgrade_timestamp", now - 4 * DAY).commit();
		startTab();
		waitUntil("the forced upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2.0版本更新", shadowOf(forced).getTitle().toString());
		assertNotNull(forced.getButton(AlertDialog.BUTTON_POSITIVE));
		assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}
}
