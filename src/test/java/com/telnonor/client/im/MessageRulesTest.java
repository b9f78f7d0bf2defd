/*
 * Runs Robolectric checks of the rules the message jobs rely on. Each test sends messages through
 * the test server, hands the client only the newest message id with receive, and then inspects the
 * local chat store or a list screen. Screens and stores are checked with waitUntil rather than one
 * idle pass, because the fetched results arrive asynchronously. The sort test feeds both list
 * screens' sort methods the same forty rows.
 */
package com.telnonor.client.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.activity.IMListActivity;
import com.telnonor.client.activity.PrivacyActivity;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.pojo.IMListItemData;
import com.telnonor.client.tools.BlackUidHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The rules the message jobs rest on: block list, max id and paging, read state, list order. */
@RunWith(RobolectricTestRunner.class)
public class MessageRulesTest extends ImTestCase {

	@Test
	public void blockedSendersAreDroppedWhileTheMaxIdMovesOn() throws Exception {
		// A third account provides a sender who is not on the block list, so dropped messages can
		// be told apart from kept ones.
		String thirdName = newAccount("imC");
		String third = server.addUser(thirdName, "123456", thirdName, "男");
		// The block must be in place before the messages are sent, so the fetch meets a blocked
		// message below the newest id.
		BlackUidHelper.addToBlackList(other);
		fromOther("骚扰", "1");
		// The newest message comes from the unblocked sender, so receiving its id must carry the
		// fetch past the blocked one first.
		String last = server.messageService().sendMessage(third, me.getId(), "正常", "1");
		receive(last, third);
		// The blocked message is dropped rather than held back, while the third user's single
		// message is stored.
		assertTrue(conversation().isEmpty());
		assertEquals(1, chats().getChatContentList(me.getId(), third).size());

		// After the unblock, only the new message should arrive: the count of 1, not 2, shows that
		// the max id had already moved past the blocked one.
		BlackUidHelper.removeFromBlackList(other);
		String next = fromOther("好了", "1");
		receive(next, other);
		assertEquals(1, conversation().size());
		assertEquals("好了", conversation().get(0).text);
	}

	@Test
	public void morePagesAreFetchedAtOnceAndNothingTwice() throws Exception {
		// All 25 messages exist before the client hears of any, so receiving only the last id must
		// pull in every earlier one.
		String last = null;
		for (int i = 0; i < 25; i++) {
			last = fromOther("第" + i + "条", "1");
		}
		receive(last, other);
		// The count is awaited rather than read at once, since a multi-page fetch finishes in
		// steps.
		waitUntil("all 25", () -> conversation().size() == 25);
		// The 25th message sits at index 24, which shows the list is complete and oldest first.
		assertEquals("第24条", conversation().get(24).text);

		// One more message must raise the count to exactly 26, so nothing already fetched is
		// stored a second time.
		String more = fromOther("再来", "1");
		receive(more, other);
		assertEquals(26, conversation().size());
	}

	@Test
	public void aRowTapMarksTheLastTextReadAndOpeningTheChatTheRestButNotVoice() throws Exception {
		// The clip is the oldest of the three messages, at index 0 once they are stored.
		fromOther(uploadedClip(), "2");
		Thread.sleep(1100); // server times have whole seconds: the texts are newer
		fromOther("文字", "1");
		// Only the newest id is passed to receive; the two earlier messages come with that fetch.
		receive(fromOther("最后", "1"), other);
		PrivacyActivity tab = MessageJobsTest.messages();
		ListView list = MessageJobsTest.rows(tab, R.id.im_list, 1);
		// The single row must first show the new-message flag, or the later check for its removal
		// would prove nothing.
		waitUntil("unread", () -> MessageJobsTest.shown(MessageJobsTest.row(list, 0), R.id.im_list_item_new_flag));
		// A row tap marks exactly one message read, the last text, and leaves the other text and
		// the clip unread.
		list.performItemClick(MessageJobsTest.row(list, 0), 0, 0);
		waitUntil("one marked read", () -> conversation().stream().filter(c -> c.readed).count() == 1);
		android.content.Intent opened = shadowOf(tab).getNextStartedActivity();
		shadowOf(tab).receiveResult(opened, android.app.Activity.RESULT_CANCELED, null); // back from the chat
		// Once back, the row must show the date rather than the flag, even though the other text
		// and the clip are still unread.
		waitUntil("the date instead of the mark", () -> !MessageJobsTest.shown(MessageJobsTest.row(list, 0), R.id.im_list_item_new_flag)
				&& MessageJobsTest.shown(MessageJobsTest.row(list, 0), R.id.im_list_item_date));

		MessageJobsTest.chat(other);
		// Indices 1 and 2 are the two texts; opening the chat marks both read, while the clip at
		// index 0 is left alone.
		waitUntil("the texts read", () -> conversation().get(1).readed && conversation().get(2).readed);
		assertFalse("voice stays unread until played", conversation().get(0).readed);
	}

	@Test
	public void bothListsSortEqualTimesWithoutBreakingTheComparator() throws Exception {
		// One message gives each list exactly one row.
		receive(fromOther("嗨", "1"), other);
		PrivacyActivity privacy = MessageJobsTest.messages();
		// the secret tab's chat button opens this screen (SecretTabTest): it lists the chat, a row opens it
		IMListActivity imList = Robolectric.buildActivity(IMListActivity.class).setup().get();
		ListView rows = MessageJobsTest.rows(imList, R.id.im_list, 1);
		// The row summary shows the text of the last message.
		assertEquals("嗨", MessageJobsTest.text(MessageJobsTest.row(rows, 0), R.id.im_list_item_summary));
		rows.performItemClick(MessageJobsTest.row(rows, 0), 0, 0);
		// The started chat is addressed by the partner's uid in the "chat_uid" extra.
		assertEquals(other, shadowOf(imList).getNextStartedActivity().getStringExtra("chat_uid"));
		for (int list = 0; list < 2; list++) {
			// Reseeding with 1 on each pass gives both sorts identical input.
			Random random = new Random(1);
			List<IMListItemData> data = new ArrayList<IMListItemData>();
			for (int i = 0; i < 40; i++) {
				IMListItemData item = new IMListItemData();
				item.chatToUser = new UserDto();
				item.chatToUser.setId(String.valueOf(i + 1));
				// Times come only from 0, 1000 and 2000, so forty rows contain many ties. A
				// comparator that gives inconsistent answers on ties can make Java's list sort
				// throw.
				item.lastChatContent = new ChatContent("x", 1000L * random.nextInt(3), false, true);
				data.add(item);
			}
			if (list == 0) {
				privacy.sort(data);
			} else {
				imList.sort(data);
			}
			// Only a non-increasing time order is required; rows with equal times may come in any
			// order.
			for (int i = 1; i < data.size(); i++) {
				assertTrue("newest first", data.get(i - 1).lastChatContent.time >= data.get(i).lastChatContent.time);
			}
		}
	}

	@Test
	public void theUnreadDotsQueryLeavesTheListsQueriesWorking() throws Exception {
		receive(fromOther("嗨", "1"), other);
		// A one-element array lets the lambda read a flag the test sets later.
		final boolean[] stop = { false };
		// The background thread repeats the all-conversations query while the main thread runs 300
		// single-conversation queries, and each of those must still find the message.
		Thread dots = new Thread(() -> {
			while (!stop[0]) {
				chats().getLatestChatContentList(me.getId()); // Home's and the secret tab's dot
			}
		});
		dots.start();
		try {
			for (int i = 0; i < 300; i++) {
				assertTrue("query " + i, chats().getLatestChatContent(me.getId(), other) != null);
			}
		} finally {
			stop[0] = true;
			dots.join();
		}
	}

	/** A closed screen is told no more news: only the open list reloads. */
	@Test
	public void aClosedListHearsNoMoreMessages() throws Exception {
		ActivityController<PrivacyActivity> closed = Robolectric.buildActivity(PrivacyActivity.class).setup();
		// The first screen goes through the full lifecycle to destroy before any message arrives.
		closed.pause().stop().destroy();
		PrivacyActivity open = MessageJobsTest.messages();
		receive(fromOther("早", "1"), other);
		// Waiting for the open list's row shows the news has been delivered before the closed
		// screen is checked.
		MessageJobsTest.rows(open, R.id.im_list, 1);
		// The sleep plus a main-looper drain lets any late reload posted to the closed screen run
		// before its count is read.
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		assertEquals(0, ((ListView) closed.get().findViewById(R.id.im_list)).getAdapter().getCount());
	}
}
