/*
 * Exercises the post detail screen through the RevelationTestCase helpers. Posts and replies are
 * seeded on the fake revelation server, the list tab is opened and a row is followed into
 * DetailRevelationActivity. Assertions read the header view, the reply list, toasts, dialogs and
 * the server's stored records, with await polling until background loads reach the main thread.
 * Some tests then go back to the tab to check that counts changed in the detail carry into the
 * list row, including a row that was scrolled away.
 */
package com.telnonor.client.revelation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DetailRevelationActivity;
import com.telnonor.client.activity.PhotoActivity;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.interfaces.dtos.RevelationDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Reading a post (anonymous masking, photos, replies page by page, copy, report) and replying. */
@RunWith(RobolectricTestRunner.class)
public class RevelationDetailTest extends RevelationTestCase {

	@Test
	public void anAnonymousPostShowsAMaskedNameItsPhotosAndCopiesItsText() throws Exception {
		// Signs in with a circle holding no posts of its own, so the post added next is the only
		// row, row 0.
		signInWithCircle(0);
		// The true flag makes the post anonymous, and both photos are served by the test server.
		revelations().addPost(other, circle, "楼下有人卖煎饼", true, server.baseUrl() + "a.jpg", server.baseUrl() + "b.jpg");
		DetailRevelationActivity detail = openPost(openTab(), 0, false);
		View header = header(detail);
		// An anonymous author shows only the first character of the name followed by asterisks.
		assertEquals("路**", text(header, R.id.tv_user_name));
		assertEquals("楼下有人卖煎饼", text(header, R.id.tv_revelation_content));

		GridView photos = (GridView) header.findViewById(R.id.gv_photo);
		// Position 1 is the second photo, so the pager should open on index 1 of its two pages.
		photos.performItemClick(null, 1, 0);
		PhotoActivity pager = follow(detail, PhotoActivity.class);
		ViewPager pages = (ViewPager) pager.findViewById(R.id.vp_photo);
		assertEquals(2, pages.getAdapter().getCount());
		assertEquals(1, pages.getCurrentItem());

		header.performLongClick();
		// The long press opens a list dialog whose item 0 copies the post text to the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("楼下有人卖煎饼", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", toast());
	}

	@Test
	public void repliesComeNewestFirstAndEachPageOnce() throws Exception {
		List<String> expected = fortyFiveReplies();
		DetailRevelationActivity detail = openPost(openTab(), 0, false);
		// Pages hold 20 replies, so the first page shows the 20 newest.
		assertEquals(expected.subList(0, 20), replies(detail));

		ListView list = (ListView) detail.findViewById(R.id.lv_revelation);
		// Two scrolls to the end before waiting send repeated end-of-list events; the final
		// equality against all 45 replies shows that no page was added twice.
		scrollToEnd(list);
		scrollToEnd(list);
		scrollUntil(list, "page 2", () -> replies(detail).size() >= 40);
		scrollUntil(list, "page 3", () -> replies(detail).size() >= 45);
		scrollToEnd(list);
		// The loading footer goes away once the last page is in, so its absence marks the end.
		await("the end", () -> list.getFooterViewsCount() == 0);
		assertEquals(expected, replies(detail));
	}

	@Test
	public void aPullWhileTheNextPageLoadsShowsThePageOneReplies() throws Exception {
		List<String> expected = fortyFiveReplies();
		DetailRevelationActivity detail = openPost(openTab(), 0, false);
		ListView list = (ListView) detail.findViewById(R.id.lv_revelation);
		in.srain.cube.views.ptr.PtrFrameLayout ptr = (in.srain.cube.views.ptr.PtrFrameLayout) detail
				.findViewById(R.id.rotate_header_list_view_frame);
		// Scrolling to the end starts the page-two load, and the pull-to-refresh below starts
		// while it may still be pending.
		scrollToEnd(list);
		ptr.autoRefresh();
		// Waits until the refresh is over and the loading footer is gone, so that neither request
		// is still outstanding.
		await("the refresh", () -> !ptr.isRefreshing() && list.getFooterViewsCount() == 0);
		// Only the first 20 rows are compared, so the test holds whether or not page two stays
		// after the refresh.
		assertEquals(expected.subList(0, 20), replies(detail).subList(0, 20));
	}

	@Test
	public void aReportIsSentWithItsReasonOncePerUser() throws Exception {
		signInWithCircle(1);
		DetailRevelationActivity detail = openPost(openTab(), 0, false);
		String[] reasons = detail.getResources().getStringArray(R.array.report_list);
		// Ensures that the dialog indexes clicked below, 0 and 1, exist in the reasons list.
		assertTrue(reasons.length >= 3);
		// The action bar's custom view is what opens the report dialog.
		detail.getSupportActionBar().getCustomView().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		await("the report", () -> "举报已提交".equals(toast()));
		List<JSONObject> reports = revelations().reports();
		JSONObject report = reports.get(reports.size() - 1);
		assertEquals(me.getId(), report.getString("userid"));
		// The stored type is the index of the clicked reason, as a string: item 1 gives "1".
		assertEquals("1", report.getString("type"));

		detail.getSupportActionBar().getCustomView().performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A second report from the same user is refused, whichever reason is picked.
		await("the refusal", () -> "您已经举报过了".equals(toast()));
	}

	/** Anonymous by default, named after the toggle; on return the list row shows the new counts and marks. */
	@Test
	public void repliesGoOnTopAndTheRowKeepsTheNewCountsOnReturn() throws Exception {
		signInWithCircle(1);
		RevelationActivity tab = openTab();
		// Passing true opens the post with the reply toolbar showing, as the next line asserts.
		DetailRevelationActivity detail = openPost(tab, 0, true);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_comment_toolbar).getVisibility());
		reply(detail, "我也看到了");
		// A reply is anonymous by default, so my own name is masked.
		assertEquals(Arrays.asList("小***:我也看到了"), replies(detail));
		bar(detail, R.id.tv_comment).performClick();
		// Switches back to the reply bar and turns the anonymous toggle off for the next reply.
		detail.findViewById(R.id.ll_anonymous).performClick();
		reply(detail, "实名作证");
		// The newest reply goes on top, and this one shows the full name.
		assertEquals(Arrays.asList("小明:实名作证", "小***:我也看到了"), replies(detail));
		assertEquals("2", text(header(detail), R.id.tv_comment));
		List<JSONObject> stored = revelations().replies();
		// Stored in sending order: the first reply is anonymous ("1") and the second is named
		// ("0").
		assertEquals("1", stored.get(stored.size() - 2).getString("isanonymous"));
		assertEquals("0", stored.get(stored.size() - 1).getString("isanonymous"));

		bar(detail, R.id.btn_favor).performClick();
		assertEquals("1", text(header(detail), R.id.tv_card_favor));
		// The favour counts once the server's copy of the post has expect set to 1.
		await("the favour stored", () -> last().getInt("expect") == 1);

		detail.finish(); // what Back ends in (Robolectric's own onBackPressed skips the screen's finish())
		// Going back gives the tab the finished detail's result, which row 0 then shows.
		back(detail, tab);
		ListView list = tab.findViewById(R.id.lv_circle);
		assertEquals("2", text(row(list, 0), R.id.tv_comment));
		assertEquals("1", text(row(list, 0), R.id.tv_favor));
		row(list, 0).findViewById(R.id.btn_card_favor).performClick();
		// A second favour from the row is refused with the already_expect message, and the count
		// stays 1.
		assertEquals(tab.getString(R.string.already_expect), toast());
		assertEquals("1", text(row(list, 0), R.id.tv_favor));
	}

	@Test
	public void aRowScrolledAwayTakesTheNewCountsWhenShownAgain() throws Exception {
		// Twenty-five posts make the list long enough for row 0 to leave the screen.
		signInWithCircle(25);
		RevelationActivity tab = openTab();
		DetailRevelationActivity detail = openPost(tab, 0, false);
		// The opened post's id comes from the "revelation" extra the tab put in the intent.
		String id = ((RevelationDto) detail.getIntent().getSerializableExtra("revelation")).getId();
		bar(detail, R.id.btn_favor).performClick();
		await("the favour stored", () -> revelations().revelations().stream()
				.anyMatch(o -> id.equals(o.optString("id")) && o.optInt("expect") == 1));
		ListView list = tab.findViewById(R.id.lv_circle);
		list.setSelection(19);
		// Row 19 is bound and the first visible position is past 0, so row 0's view has been
		// scrolled away.
		assertTrue(row(list, 19) != null && list.getFirstVisiblePosition() > 0);

		detail.finish();
		back(detail, tab);
		list.setSelection(0);
		// Shown again, row 0 is bound afresh and must pick up the favour made in the detail.
		assertEquals("1", text(row(list, 0), R.id.tv_favor));
	}

	/** Signs in; the circle's post gets 45 replies, returned as the screen lists them, newest first. */
	private List<String> fortyFiveReplies() throws Exception {
		signInWithCircle(1);
		// After signInWithCircle(1) the last stored revelation is the circle's only post.
		String post = last().getString("id");
		List<String> expected = new ArrayList<String>();
		for (int i = 1; i <= 45; i++) {
			revelations().addReply(post, other, "回" + i, false);
			// Inserting at the front keeps the newest reply first: after three rounds the list
			// reads 回3, 回2, 回1.
			expected.add(0, "路人甲:回" + i);
		}
		return expected;
	}

	private static JSONObject last() {
		// The newest stored revelation is the last one in the list.
		List<JSONObject> all = revelations().revelations();
		return all.get(all.size() - 1);
	}

	private static void reply(DetailRevelationActivity detail, String text) {
		int before = replies(detail).size();
		((EditText) detail.findViewById(R.id.et_reply_content)).setText(text);
		detail.findViewById(R.id.btn_post).performClick();
		// Waits for the list to grow rather than for a toast, since the reply shows up once the
		// request returns.
		await("the reply", () -> replies(detail).size() > before);
		// After sending, the screen switches back from the reply bar to the option toolbar.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.bottom_option_toolbar).getVisibility());
	}

	@Test
	public void withoutAPostTheScreenClosesAtOnce() throws Exception {
		signInWithCircle(0);
		// Without the "revelation" extra, create() alone is enough for the screen to finish;
		// destroy then releases it.
		ActivityController<DetailRevelationActivity> detail = Robolectric.buildActivity(DetailRevelationActivity.class).create();
		assertTrue(detail.get().isFinishing());
		detail.destroy();
	}
}
