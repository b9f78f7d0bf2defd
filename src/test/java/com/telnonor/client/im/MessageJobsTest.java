/*
 * Drives the private-message features through real screens. Each test puts messages on the shared
 * server, lets the app fetch them, then clicks, long-presses or answers dialogs as a user would.
 * Results are checked three ways: rows the list adapters draw fresh, the app's local tables read
 * through the DAOs, and the messages and files the server holds. The helpers above the tests build
 * screens, wait for list rows and read views. Every wait idles the main looper, because fetches
 * and replies finish there.
 */
package com.telnonor.client.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.IMDetailActivity;
import com.telnonor.client.activity.PrivacyActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.activity.ShowUserInfoActivity;
import com.telnonor.client.activity.UserSettingsActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.BlackUidHelper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The private-message jobs, one test each, run from the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest extends ImTestCase {

	// ------------------------------------------------------------------ screens and views

	HomeActivity home;

	/**
	 * Builds Home and clicks its fourth tab view, so the TabHost starts the messages screen
	 * through ShadowHostingActivityManager. The tab's current activity is returned, and home is
	 * kept for messagesTabView.
	 */
	PrivacyActivity messagesTab() {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		messagesTabView().performClick();
		return (PrivacyActivity) home.getLocalActivityManager().getCurrentActivity();
	}

	/** The same tab started alone, as the tab host starts it (Home's other tabs keep an ultra-ptr
	 * scroll checker posting itself for as long as the test idles the looper). */
	static PrivacyActivity messages() {
		return Robolectric.buildActivity(PrivacyActivity.class).setup().get();
	}

	View messagesTabView() {
		// Index 3 is the messages tab; its view holds the new_message dot the tests watch.
		return ((android.widget.TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(3);
	}

	/**
	 * Returns -1 when no row bears the name. Rows are drawn fresh, so the names reflect the
	 * adapter's current data.
	 */
	static int position(ListView list, String name) {
		for (int i = 0; i < list.getCount(); i++) {
			if (name.equals(text(row(list, i), R.id.im_list_item_name))) {
				return i;
			}
		}
		return -1;
	}

	static IMDetailActivity chat(String uid) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), IMDetailActivity.class).putExtra("chat_uid", uid);
		// chat_uid selects the conversation; setup takes the screen all the way to visible.
		return Robolectric.buildActivity(IMDetailActivity.class, intent).setup().get();
	}

	/** The list once it holds count rows (footers aside). */
	static ListView rows(android.app.Activity screen, int listId, final int count) {
		final ListView list = (ListView) screen.findViewById(listId);
		// Footers are subtracted because they are rows that are not messages. A list with more
		// than count rows also passes.
		waitUntil(count + " rows", () -> list.getAdapter() != null && list.getCount() - list.getFooterViewsCount() >= count);
		return list;
	}

	/** The row as the list draws it next. */
	static View row(ListView list, int position) {
		// A null convert view makes the adapter build a new row, so it shows current data rather
		// than a recycled view.
		return list.getAdapter().getView(position, null, list);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static boolean shown(View row, int id) {
		return row.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void longPress(ListView list, int position) {
		// Calls the listener directly with a freshly drawn row and id 0, without going through
		// touch handling.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, 0);
	}

	static void idleFor(long ms) {
		// Advances the paused main looper's clock, running tasks posted with delays up to that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected List<JSONObject> sentTo(String uid) {
		List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (JSONObject m : server.messageService().messages()) {
			if (me.getId().equals(m.optString("senduserid")) && uid.equals(m.optString("receiveuserid"))) {
				list.add(m);
			}
		}
		return list;
	}

	// ------------------------------------------------------------------ jobs

	@Test
	public void messagesArriveInTheBackgroundAndShowOnHome() throws Exception {
		// The tab is open before any message exists, so its list and Home's dot must update when
		// the fetch lands.
		PrivacyActivity tab = messagesTab();
		fromOther("你好", "1");
		String clip = uploadedClip();
		// The clip's URL is sent with content type "2"; the text before it uses "1".
		String last = fromOther(clip, "2");

		receive(last, other);
		assertEquals(otherName, contacts().getUserDto(other).getNickname());
		waitUntil("the voice clip", () -> conversation().size() == 2
				&& new java.io.File(conversation().get(1).audioPath).length() == 4);
		assertEquals("你好", conversation().get(0).text);
		// The 3 comes from the three-second duration that the media provider set in ImTestCase
		// gives every clip.
		assertEquals(3, conversation().get(1).audioLength);

		ListView list = rows(tab, R.id.im_list, 1);
		assertEquals(otherName, text(row(list, 0), R.id.im_list_item_name));
		waitUntil("the unread mark", () -> shown(row(list, 0), R.id.im_list_item_new_flag));
		View dot = messagesTabView().findViewById(R.id.new_message);
		waitUntil("home's unread dot", () -> dot.getVisibility() == View.VISIBLE);
	}

	@Test
	public void theConversationListShowsTheSystemFirstThenTheNewest() throws Exception {
		String first = fromOther("早", "1");
		receive(first, other);
		Thread.sleep(1100); // server times have whole seconds
		// Sender "0" is the system contact. It is sent between the other two messages, so it being
		// listed first is not due to its time.
		String system = server.messageService().sendMessage("0", me.getId(), "欢迎", "1");
		receive(system, "0");
		String thirdName = newAccount("imC");
		String third = server.addUser(thirdName, "123456", thirdName, "男");
		Thread.sleep(1100);
		String voice = server.messageService().sendMessage(third, me.getId(), uploadedClip(), "2");
		// Each receive waits for its own message, so the three messages are stored by separate
		// fetches in time order.
		receive(voice, third);

		// Built alone via messages(), which avoids Home's other tabs keeping the looper busy.
		ListView list = rows(messages(), R.id.im_list, 3);
		assertEquals("系统", text(row(list, 0), R.id.im_list_item_name));
		assertEquals(thirdName, text(row(list, 1), R.id.im_list_item_name));
		assertEquals("语音", text(row(list, 1), R.id.im_list_item_summary));
		assertEquals(otherName, text(row(list, 2), R.id.im_list_item_name));
		assertEquals("早", text(row(list, 2), R.id.im_list_item_summary));
		// The oldest contact's row still shows its unread mark and hides its date.
		assertTrue(shown(row(list, 2), R.id.im_list_item_new_flag));
		assertFalse(shown(row(list, 2), R.id.im_list_item_date));
	}

	@Test
	public void aContactIsBlockedUnblockedAndItsHistoryDeleted() throws Exception {
		receive(fromOther("一", "1"), other);
		String thirdName = newAccount("imC");
		String third = server.addUser(thirdName, "123456", thirdName, "男");
		receive(server.messageService().sendMessage(third, me.getId(), "二", "1"), third);
		ListView list = rows(messages(), R.id.im_list, 2);

		// The row is found by name, because the order of the two non-system contacts depends on
		// their message times.
		longPress(list, position(list, thirdName));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("屏蔽消息", menu.getItems()[0].toString());
		menu.clickOnItem(0);
		// Blocking moves the third user's row to index 1, the end of this two-row list, and shows
		// its block mark.
		waitUntil("the blocked row at the end", () -> thirdName.equals(text(row(list, 1), R.id.im_list_item_name)));
		assertTrue(shown(row(list, 1), R.id.im_list_item_blacklist_flag));
		assertTrue(BlackUidHelper.isInBlackList(third));

		longPress(list, 1);
		menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("取消屏蔽", menu.getItems()[0].toString());
		menu.clickOnItem(0);
		// Both rows are checked because unblocking may move the row again.
		waitUntil("unblocked", () -> !shown(row(list, 0), R.id.im_list_item_blacklist_flag)
				&& !shown(row(list, 1), R.id.im_list_item_blacklist_flag));
		assertFalse(BlackUidHelper.isInBlackList(third));

		// The position is looked up afresh and then kept for the empty-summary wait below.
		int position = position(list, thirdName);
		longPress(list, position);
		menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("删除聊天记录", menu.getItems()[1].toString());
		menu.clickOnItem(1);
		// Deleting history keeps the contact's row with an empty summary. Only the third user's
		// messages go; the other user's single message remains.
		waitUntil("an empty row", () -> text(row(list, position), R.id.im_list_item_summary).isEmpty());
		assertTrue(chats().getChatContentList(me.getId(), third).isEmpty());
		assertEquals(1, conversation().size());
	}

	@Test
	public void aChatIsReadAndATextSent() throws Exception {
		receive(fromOther("吃了吗", "1"), other);
		// Home is built only so that its messages-tab dot can be watched going off once the chat
		// is read.
		messagesTab();
		View dot = messagesTabView().findViewById(R.id.new_message);
		waitUntil("home's unread dot", () -> dot.getVisibility() == View.VISIBLE);
		// (not made visible: showing a second window keeps Home's first tab's pull-to-refresh header
		// posting itself on the frozen clock)
		Intent intent = new Intent(home, IMDetailActivity.class).putExtra("chat_uid", other);
		// Driven to resume without setup's visible step, for the reason in the comment above.
		IMDetailActivity screen = Robolectric.buildActivity(IMDetailActivity.class, intent).create().start().postCreate(null).resume().get();
		ListView list = rows(screen, R.id.im_detail_lv, 1);
		assertEquals("吃了吗", text(row(list, 0), R.id.im_item_content_tv));
		waitUntil("marked read", () -> conversation().get(0).readed);
		waitUntil("home's dot to go", () -> dot.getVisibility() == View.GONE);
		assertEquals(otherName, screen.getSupportActionBar().getTitle());

		screen.findViewById(R.id.im_detail_turn_text_iv).performClick();
		View send = screen.findViewById(R.id.im_detail_send_btn);
		// Send is disabled while the text field is empty and enabled once it holds text.
		assertFalse(send.isEnabled());
		((EditText) screen.findViewById(R.id.im_detail_et)).setText("吃了");
		assertTrue(send.isEnabled());
		send.performClick();
		// Exactly one message reaches the server, as content type "1".
		waitUntil("the server has it", () -> sentTo(other).size() == 1);
		assertEquals("吃了", sentTo(other).get(0).getString("content"));
		assertEquals("1", sentTo(other).get(0).getString("contenttype"));
		assertEquals("吃了", text(row(rows(screen, R.id.im_detail_lv, 2), 1), R.id.im_item_content_tv));
		// Send is disabled again after the message went out.
		assertFalse(send.isEnabled());
		// The stored copy comes second, after the received message, and is marked as sent.
		waitUntil("stored", () -> conversation().size() == 2 && conversation().get(1).sendSuccess);
	}

	@Test
	public void aVoiceMessageIsRecordedUploadedAndSent() throws Exception {
		receive(fromOther("说话", "1"), other);
		IMDetailActivity screen = chat(other);
		View record = screen.findViewById(R.id.im_detail_record_btn);
		// A chat opens in voice input, so the record button is on screen.
		assertTrue(record.isShown());
		// Pressing down starts recording; the recorder only has an output path from this point.
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// Robolectric's recorder writes nothing: the microphone's bytes go where it records
		Field helper = IMDetailActivity.class.getDeclaredField("mAudioRecorderHelper");
		helper.setAccessible(true);
		Field recorder = helper.getType().getDeclaredField("mRecorder");
		recorder.setAccessible(true);
		// The private helper and its recorder are reached by reflection to read the path the
		// shadow recorder was given.
		String path = shadowOf((MediaRecorder) recorder.get(helper.get(screen))).getOutputPath();
		try (FileOutputStream out = new FileOutputStream(path)) {
			out.write(new byte[] { 9, 8, 7 });
		}
		record.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
		// Runs any work the release posted with a delay of up to 600 ms before the upload is
		// awaited.
		idleFor(600);

		waitUntil("the voice reaches the server", () -> sentTo(other).size() == 1);
		JSONObject sent = sentTo(other).get(0);
		assertEquals("2", sent.getString("contenttype"));
		// The server's file at the sent URL holds the three bytes written above.
		assertEquals(3, server.file(sent.getString("content")).length);
		ListView list = rows(screen, R.id.im_detail_lv, 2);
		// The shown length is the media provider's three seconds, drawn as "3''".
		assertEquals("3''", text(row(list, 1), R.id.im_item_length_tv));
		assertTrue(conversation().get(1).isAudioType);
	}

	@Test
	public void theInputWayIsSwitchedAndKeptPerContact() throws Exception {
		receive(fromOther("嗨", "1"), other);
		IMDetailActivity screen = chat(other);
		// A chat opens in voice mode by default.
		assertTrue(screen.findViewById(R.id.im_detail_audio_rl).isShown());
		assertFalse(screen.findViewById(R.id.im_detail_text_rl).isShown());
		screen.findViewById(R.id.im_detail_turn_text_iv).performClick();
		assertTrue(screen.findViewById(R.id.im_detail_text_rl).isShown());
		assertFalse(screen.findViewById(R.id.im_detail_audio_rl).isShown());

		// A new screen for the same contact opens in the mode last chosen for it. Switching back
		// to voice is likewise kept for the following screen.
		IMDetailActivity again = chat(other);
		assertTrue(again.findViewById(R.id.im_detail_text_rl).isShown());
		again.findViewById(R.id.im_detail_turn_audio_iv).performClick();
		assertTrue(chat(other).findViewById(R.id.im_detail_audio_rl).isShown());
	}

	@Test
	public void aFailedTextIsResent() throws Exception {
		receive(fromOther("喂", "1"), other);
		IMDetailActivity screen = chat(other);
		screen.findViewById(R.id.im_detail_turn_text_iv).performClick();
		// The server is static and shared by every test, so refusing is reset in finally even if
		// the wait fails.
		server.messageService().setRefusing(true);
		try {
			((EditText) screen.findViewById(R.id.im_detail_et)).setText("听得到吗");
			screen.findViewById(R.id.im_detail_send_btn).performClick();
			ListView list = rows(screen, R.id.im_detail_lv, 2);
			// The refused message still gets a row, second after the received one, showing a fail
			// mark.
			waitUntil("the fail mark", () -> shown(row(list, 1), R.id.im_item_fail_iv));
		} finally {
			server.messageService().setRefusing(false);
		}
		ListView list = rows(screen, R.id.im_detail_lv, 2);
		// Tapping the fail mark asks for confirmation before anything is resent.
		row(list, 1).findViewById(R.id.im_item_fail_iv).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认重发该消息?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Exactly one message, because the refused attempt left nothing on the server.
		waitUntil("the server has it", () -> sentTo(other).size() == 1);
		assertEquals("听得到吗", sentTo(other).get(0).getString("content"));
		waitUntil("the fail mark goes", () -> !shown(row(list, 1), R.id.im_item_fail_iv));
		// The resend updates the stored message instead of adding one, so the conversation stays
		// at two.
		assertEquals(2, conversation().size());
		assertTrue(conversation().get(1).sendSuccess);
	}

	@Test
	public void aVoiceMessageIsPlayed() throws Exception {
		String last = fromOther(uploadedClip(), "2");
		receive(last, other);
		// Length 3 shows the clip was downloaded and measured before the screen opens.
		waitUntil("downloaded", () -> conversation().get(0).audioLength == 3);
		IMDetailActivity screen = chat(other);
		ListView list = rows(screen, R.id.im_detail_lv, 1);
		assertTrue("unread voice", shown(row(list, 0), R.id.im_item_new_iv));
		assertEquals("3''", text(row(list, 0), R.id.im_item_length_tv));

		View bubble = row(list, 0).findViewById(R.id.im_item_content_iv);
		assertTrue("a long press is taken, so no playing click follows it", bubble.performLongClick());
		assertEquals("复制", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
		assertFalse(conversation().get(0).readed);

		// A click starts playback. The bubble's drawable switches to the playing image, the unread
		// mark hides, and the message is then stored as read.
		bubble.performClick();
		waitUntil("playing", () -> shadowOf(((android.widget.ImageView) row(list, 0).findViewById(R.id.im_item_content_iv))
				.getDrawable()).getCreatedFromResId() == R.drawable.audio_msg_play_ic);
		assertFalse(shown(row(list, 0), R.id.im_item_new_iv));
		waitUntil("marked read", () -> conversation().get(0).readed);
	}

	@Test
	public void oneMessageIsCopiedOrDeleted() throws Exception {
		fromOther("甲", "1");
		receive(fromOther("乙", "1"), other);
		IMDetailActivity screen = chat(other);
		ListView list = rows(screen, R.id.im_detail_lv, 2);

		// Row 0 is the older message.
		row(list, 0).findViewById(R.id.im_item_content_tv).performLongClick();
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("复制", menu.getItems()[0].toString());
		menu.clickOnItem(0);
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("甲", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		row(list, 0).findViewById(R.id.im_item_content_tv).performLongClick();
		// Item 1 of the same menu deletes the message.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitUntil("one row left", () -> list.getAdapter().getCount() == 2); // one message and the footer
		assertEquals("乙", text(row(list, 0), R.id.im_item_content_tv));

		// The reload after this fetch shows the deleted message stays gone: the kept message, the
		// new one and the footer make three.
		receive(fromOther("丙", "1"), other); // the chat reloads
		waitUntil("reloaded", () -> list.getAdapter().getCount() == 3);
		assertEquals("乙", text(row(list, 0), R.id.im_item_content_tv));
		assertEquals(2, conversation().size());
	}

	@Test
	public void aParticipantsProfileOpens() throws Exception {
		receive(fromOther("看看我", "1"), other);
		IMDetailActivity screen = chat(other);
		ListView list = rows(screen, R.id.im_detail_lv, 1);
		// Tapping the sender's header starts the profile screen, with the user passed as a
		// parcelable under "UserDto".
		row(list, 0).findViewById(R.id.im_item_header).performClick();
		Intent profile = shadowOf(screen).getNextStartedActivity();
		assertEquals(ShowUserInfoActivity.class.getName(), profile.getComponent().getClassName());
		UserDto shown = profile.getParcelableExtra("UserDto");
		assertEquals(other, shown.getId());
		assertEquals(otherName, shown.getNickname());
	}

	@Test
	public void theSystemContactTakesNoInput() throws Exception {
		// Sender "0" is the system contact; its chat hides both the input bar and its divider.
		receive(server.messageService().sendMessage("0", me.getId(), "欢迎使用", "1"), "0");
		IMDetailActivity screen = chat("0");
		assertEquals("欢迎使用", text(row(rows(screen, R.id.im_detail_lv, 1), 0), R.id.im_item_content_tv));
		assertEquals(View.GONE, screen.findViewById(R.id.im_detail_bottom_rl).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.im_detail_divider).getVisibility());
	}

	@Test
	public void loggingOutClearsContactsMessagesBlockListAndMaxId() throws Exception {
		String first = fromOther("一", "1");
		receive(first, other);
		// A block entry is added so that logging out can be seen to clear it.
		BlackUidHelper.addToBlackList(other);
		UserSettingsActivity settings = Robolectric.buildActivity(UserSettingsActivity.class).setup().get();
		settings.findViewById(R.id.btn_exit).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定退出帐号(将清除私信记录)", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Clearing may finish after the click returns, so the test waits until contacts, messages
		// and all preferences are empty.
		waitUntil("all cleared", () -> contacts().getUserDtoList().isEmpty() && conversation().isEmpty()
				&& SBDApplication.getInstance().getPreferences().getAll().isEmpty());
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		assertTrue("finishAll closes the settings", settings.isFinishing());
		assertNull(SBDApplication.getInstance().getCurrentUser());
		assertFalse(SBDApplication.getInstance().isOAuthLogin());
		assertNull(maxId());
		assertFalse(BlackUidHelper.isInBlackList(other));

		// The same user signs back in and fetches again. With no max id the fetch starts from the
		// beginning, so the first message returns, and a single copy shows nothing old remained.
		SBDApplication.getInstance().setCurrentUser(me);
		receive(first, other); // from max id 0 again
		assertEquals(1, conversation().size());
	}
}
