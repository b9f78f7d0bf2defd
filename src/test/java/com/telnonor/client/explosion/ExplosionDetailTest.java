/*
 * Drives the task detail screen against the in-process test server. Each test seeds a task and its
 * applications through server.explosionService(). It then opens DetailExplosionActivity with that
 * stored task as the "explosion" extra. Next it clicks through the screen and the screens it
 * starts, and checks both the rendered rows and the rows the server stored. Every check follows an
 * await from ExplosionTestCase, which pumps the main looper until the screen shows the expected
 * state. The flows covered are paging, pull-to-refresh during paging, applying, the owner's
 * choice, refusal once the task is taken, reporting and sharing.
 */
package com.telnonor.client.explosion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.AcceptExplosionActivity;
import com.telnonor.client.activity.DetailExplosionActivity;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.ResultDto;
import com.telnonor.client.interfaces.dtos.UserDto;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** One task's detail: read, apply, accept, report and share, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ExplosionDetailTest extends ExplosionTestCase {

	/**
	 * Today's date in slash form, the form the detail screen prints for creation dates. The header
	 * holds this form and TODAY's dashed form side by side.
	 */
	static final String SHOWN_TODAY = new SimpleDateFormat("yyyy/MM/dd").format(new Date());

	/**
	 * Waits until the header's taker count matches the server's "taker" field and the list has no
	 * footer. The footer is the loading row, so its absence means the first page of applications
	 * has been answered.
	 */
	private static DetailExplosionActivity detail(String explosionId) throws Exception {
		Intent intent = intent(DetailExplosionActivity.class).putExtra("explosion", dto(explosionId));
		DetailExplosionActivity detail = start(DetailExplosionActivity.class, intent);
		ListView list = (ListView) detail.findViewById(R.id.lv_explosion);
		await("the detail", () -> rows(list).get(0).contains("抢单人数 " + stored(explosionId).getInt("taker"))
				&& list.getFooterViewsCount() == 0);
		return detail;
	}

	/**
	 * Row 0 of this list is the task header and the applications follow newest first, so the n-th
	 * newest application sits at row n.
	 */
	private static ListView replies(Activity detail) {
		return (ListView) detail.findViewById(R.id.lv_explosion);
	}

	@Test
	public void theDetailShowsTheTaskAndItsApplicationsPageByPage() throws Exception {
		// The owner stays signed out. A second member signs in further down, so the screen shows
		// someone else's task.
		UserDto owner = member("男", "6", false);
		String id = server.explosionService().addExplosion(owner.getId(), "6", "搬宿舍", "1200", TODAY, true);
		// takertype cycles through i % 3. The newest application, "申请25", gets 25 % 3 = 1, which
		// row 1 shows as the same label the half-payment screen uses.
		for (int i = 1; i <= 25; i++) {
			server.explosionService().addReply(id, member("女", "6", false).getId(), "申请" + i, i % 3);
		}
		member("女", "6", true);
		DetailExplosionActivity detail = detail(id);
		ListView list = replies(detail);
		List<String> header = rows(list).get(0);
		// The bid "1200" shows grouped as "1,200".
		assertTrue(header.toString(), header.containsAll(Arrays.asList(owner.getNickname(), SHOWN_TODAY, TODAY,
				"仅限同校同学接单", "状态：抢单中", "抢单人数 25", "1,200", "搬宿舍")));
		assertTrue(rows(list).get(1).containsAll(Arrays.asList("申请25", "半价接单", SHOWN_TODAY)));
		// At 20 a page, the first page holds applications 25 down to 6, so "申请5" can only appear
		// after paging.
		assertFalse("20 a page", shows(list, "申请5"));

		// An idle scroll at the list's end loads the next page, which holds applications 5 down to
		// 1.
		scrollStops(list);
		await("the second page", () -> shows(list, "申请1"));
	}

	@Test
	public void aPullWhileTheNextPageLoadsShowsThePageOneApplications() throws Exception {
		UserDto owner = member("男", "6", false);
		String id = task(owner, "搬家");
		for (int i = 1; i <= 25; i++) {
			server.explosionService().addReply(id, member("女", "6", false).getId(), "申请" + i, 0);
		}
		member("女", "6", true);
		DetailExplosionActivity detail = detail(id);
		ListView list = replies(detail);
		in.srain.cube.views.ptr.PtrFrameLayout ptr = (in.srain.cube.views.ptr.PtrFrameLayout) detail
				.findViewById(R.id.rotate_header_list_view_frame);
		scrollStops(list);
		// The pull refresh starts while the next-page request started by scrollStops is still
		// unanswered.
		ptr.autoRefresh();
		// Both the spinner and the footer must be gone, so both requests have been answered before
		// the rows are read.
		await("the refresh", () -> !ptr.isRefreshing() && list.getFooterViewsCount() == 0);
		// Page one spans application 25 down to 6; finding both ends shows the whole first page is
		// shown after the overlapping loads.
		assertTrue(shows(list, "申请25") && shows(list, "申请6"));
	}

	@Test
	public void anApplicationTopsTheListWithMyNameAndToday() throws Exception {
		String id = task(member("男", "6", false), "修电脑");
		UserDto me = member("女", "6", true);
		DetailExplosionActivity detail = detail(id);
		// The half-payment button opens the application screen with payment 1.
		detail.findViewById(R.id.tv_half_payment).performClick();
		// One-element holder that follow fills with the started intent, so the result can later be
		// delivered under the same request.
		Intent[] request = new Intent[1];
		AcceptExplosionActivity accept = follow(detail, AcceptExplosionActivity.class, request);
		assertEquals(1, request[0].getIntExtra("payment", -1));
		TextView payment = (TextView) accept.getSupportActionBar().getCustomView().findViewById(R.id.textView4);
		assertEquals("半价接单", payment.getText().toString());

		((EditText) accept.findViewById(R.id.et_reply_content)).setText("我会修");
		accept.findViewById(R.id.btn_post).performClick();
		// The application screen finishes only after the server has stored the application.
		await("the application", () -> accept.isFinishing());
		JSONObject reply = last(server.explosionService().replies(), 1);
		assertEquals(me.getId(), reply.getString("userid"));
		assertEquals(id, reply.getString("singleexplosionid"));
		// The chosen payment reaches the server as takertype.
		assertEquals(1, reply.getInt("takertype"));

		// Hands the application screen's result intent back to the detail screen, as the system
		// would on return.
		shadowOf(detail).receiveResult(request[0], Activity.RESULT_OK, shadowOf(accept).getResultIntent());
		// The new application appears at row 1, directly below the header, without a reload from
		// the server.
		assertTrue(rows(replies(detail)).get(1).containsAll(Arrays.asList(me.getNickname(), "我会修", "半价接单", SHOWN_TODAY)));
	}

	@Test
	public void theOwnerAcceptsOneApplicationAndTheTaskIsFinished() throws Exception {
		// This time the owner is the signed-in member, so clicking an application offers a choice.
		UserDto owner = member("男", "6", true);
		String id = task(owner, "送花");
		server.explosionService().addReply(id, member("女", "6", false).getId(), "我去", 0);
		// Newest first: row 1 shows "我也去" and row 2 shows "我去".
		server.explosionService().addReply(id, member("女", "6", false).getId(), "我也去", 2);
		DetailExplosionActivity detail = detail(id);
		ListView list = replies(detail);
		// Clicking row 2 opens a dialog whose item 0 confirms that applicant.
		list.performItemClick(list.getChildAt(2), 2, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Stored status 1 plus a toast marks the choice as answered.
		await("the choice", () -> stored(id).getInt("status") == 1 && ShadowToast.getLatestToast() != null);
		// Second to last of the two stored replies is the first one added, the one shown at row 2.
		JSONObject chosen = last(server.explosionService().replies(), 2);
		assertEquals("我去", chosen.getString("content"));
		assertNotNull(ShadowToast.getLatestToast().getView());
		assertTrue(rows(list).get(0).contains("状态：已选定接单人"));
		assertEquals(chosen.getString("userid"), stored(id).getString("takeruserid"));

		// Clears the recorded dialog so that a missing second dialog can be detected.
		ShadowAlertDialog.reset();
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertNull("a finished task takes no second choice", ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void onlyTheOwnerChoosesAndAFinishedTaskTakesNoApplications() throws Exception {
		UserDto owner = member("男", "6", false);
		String id = task(owner, "遛狗");
		// Keeps the reply id so the owner can choose it later, while the application screen is
		// open.
		String first = server.explosionService().addReply(id, member("女", "6", false).getId(), "我来", 0);
		member("女", "6", true);
		DetailExplosionActivity detail = detail(id);
		ListView list = replies(detail);
		// The signed-in member is not the owner, so clicking an application opens no dialog.
		list.performItemClick(list.getChildAt(1), 1, 0);
		assertNull("not the owner: no choice", ShadowAlertDialog.getLatestAlertDialog());

		// an application without a declaration
		detail.findViewById(R.id.tv_full_payment).performClick();
		Intent[] request = new Intent[1];
		AcceptExplosionActivity accept = follow(detail, AcceptExplosionActivity.class, request);
		accept.findViewById(R.id.btn_post).performClick();
		// Empty text is rejected with a toast before anything is posted.
		assertEquals("请输入接单宣言内容!", ShadowToast.getTextOfLatestToast());

		// the owner chooses meanwhile: the open screen's application is refused with the server's reason
		boolean[] done = {false};
		// The owner's choice is made straight through SbdClient, bypassing the screen the test
		// holds open.
		SbdClient.allowExplosionReply(detail, owner.getId(), first, new HttpResponseHandler<ResultDto>() {
			@Override
			public void onSuccess(ResultDto result) {
				done[0] = true;
			}
		});
		await("the owner's choice", () -> done[0]);
		// Reply count before the second post, so the refused post can be shown to store nothing.
		int replies = server.explosionService().replies().size();
		((EditText) accept.findViewById(R.id.et_reply_content)).setText("我也来");
		accept.findViewById(R.id.btn_post).performClick();
		await("the refusal", () -> "任务已结束".equals(ShadowToast.getTextOfLatestToast()));
		// On refusal the application screen stays open, with the server's reason in a toast.
		assertFalse(accept.isFinishing());
		assertEquals(replies, server.explosionService().replies().size());

		// the finished task's detail offers no application
		DetailExplosionActivity finished = detail(id);
		assertTrue(rows(replies(finished)).get(0).contains("状态：已选定接单人"));
		// On a taken task, this payment button starts no screen.
		finished.findViewById(R.id.tv_none_payment).performClick();
		assertNull(shadowOf(finished).getNextStartedActivity());
	}

	@Test
	public void aTaskIsReportedWithAReasonAndItsSharesAreCounted() throws Exception {
		String id = task(member("男", "6", false), "代课");
		UserDto me = member("女", "6", true);
		DetailExplosionActivity detail = detail(id);
		// The action bar's custom view opens the list of report reasons.
		detail.getSupportActionBar().getCustomView().performClick();
		AlertDialog reasons = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("举报该用户", shadowOf(reasons).getTitle().toString());
		// Picking reason item 1 is stored as report type "1".
		shadowOf(reasons).clickOnItem(1);
		await("the report", () -> "举报已提交".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject report = last(server.explosionService().reports(), 1);
		assertEquals(id, report.getString("singleexplosionid"));
		assertEquals(me.getId(), report.getString("userid"));
		assertEquals("1", report.getString("type"));

		detail.findViewById(R.id.tv_share).performClick();
		// The share dialog's QQ entry completes the share in this environment.
		ShadowDialog.getLatestDialog().findViewById(R.id.um_share_qq).performClick();
		await("the share", () -> "分享成功.".equals(ShadowToast.getTextOfLatestToast()));
		// The share count is awaited separately, because the stored "share" field may reach "1"
		// only after the success toast.
		await("the share counted", () -> "1".equals(stored(id).getString("share")));
	}
}
