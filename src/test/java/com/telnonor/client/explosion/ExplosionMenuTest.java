/*
 * Drives the explosion tab's title menu by position: 0 publishes, 2 opens help, 3 makes the viewed
 * circle the default, 4 searches for another circle and 5 returns to the member's own circle. Each
 * flow follows the started intent with follow and finishes the started screen. It then feeds that
 * screen's result back to the tab under the original request. Finally it checks the tab's rows and
 * title together with what the server stored. Publishing also checks input validation and the
 * share dialog that a new task's detail opens with.
 */
package com.telnonor.client.explosion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DetailExplosionActivity;
import com.telnonor.client.activity.ExplosionActivity;
import com.telnonor.client.activity.PubTaskActivity;
import com.telnonor.client.activity.SearchCircleActivity;
import com.telnonor.client.activity.UserExplosionActivity;
import com.telnonor.client.activity.WebViewActivity;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.widget.UMShareDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The explosion tab's menu: publish, my tasks, other circles and help. */
@RunWith(RobolectricTestRunner.class)
public class ExplosionMenuTest extends ExplosionTestCase {

	@Test
	public void aPublishedTaskTopsTheListAndItsDetailOffersToShare() throws Exception {
		UserDto me = member("男", "2", true);
		task(me, "旧任务");
		ExplosionActivity tab = start(ExplosionActivity.class, intent(ExplosionActivity.class));
		ListView list = (ListView) tab.findViewById(R.id.lv_order);
		await("the list", () -> shows(list, "旧任务"));

		// Menu entry 0 opens the publish screen.
		menu(tab, 0);
		Intent[] request = new Intent[1];
		PubTaskActivity pub = follow(tab, PubTaskActivity.class, request);
		// A due date three days ahead, so the picked date differs from the default date.
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DATE, 3);
		pub.findViewById(R.id.btn_time).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(due.get(Calendar.YEAR), due.get(Calendar.MONTH), due.get(Calendar.DATE));
		// Confirming the picker writes the date into the form; settle lets that update run before
		// the text is read.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// The date field and the stored finishtime both use the dashed form.
		String day = new SimpleDateFormat("yyyy-MM-dd").format(due.getTime());
		assertEquals(day, ((TextView) pub.findViewById(R.id.tv_date_pick)).getText().toString());
		((CheckBox) pub.findViewById(R.id.cb_same_school)).setChecked(true);
		// The content is padded with spaces; it is stored trimmed.
		Intent result = publish(pub, " 帮我取快递 ", "12.5");
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		JSONObject stored = last(server.explosionService().explosions(), 1);
		assertEquals("帮我取快递", stored.getString("content"));
		assertEquals("12.5", stored.getString("bid"));
		// The server stores the circle under the key "cirleid", spelled that way.
		assertEquals("2", stored.getString("cirleid"));
		assertEquals(day, stored.getString("finishtime"));
		// The checked same-school box is stored as "1".
		assertEquals("1", stored.getString("issameschool"));
		assertEquals(me.getId(), stored.getString("userid"));

		// Feeding the publish result back prepends the new task and starts its detail screen with
		// "share" set.
		shadowOf(tab).receiveResult(request[0], Activity.RESULT_OK, result);
		assertTrue(rows(list).get(0).contains("帮我取快递"));
		Intent detail = shadowOf(tab).getNextStartedActivity();
		assertEquals(DetailExplosionActivity.class.getName(), detail.getComponent().getClassName());
		assertTrue(detail.getBooleanExtra("share", false));
		start(DetailExplosionActivity.class, detail);
		// A detail screen started with the "share" extra shows the share dialog at once.
		assertTrue(ShadowDialog.getLatestDialog() instanceof UMShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void publishingWantsTextAndAnAmount() throws Exception {
		member("女", "2", true);
		int before = server.explosionService().explosions().size();
		ExplosionActivity tab = start(ExplosionActivity.class, intent(ExplosionActivity.class));
		menu(tab, 0);
		PubTaskActivity pub = follow(tab, PubTaskActivity.class, null);
		EditText content = (EditText) pub.findViewById(R.id.et_explosion_content);
		EditText money = (EditText) pub.findViewById(R.id.et_money);

		// Content of spaces only counts as empty.
		content.setText("   ");
		money.setText("5");
		pub.findViewById(R.id.btn_post).performClick();
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());

		content.setText("帮忙占座");
		// A blank amount is rejected the same way, after the content passes.
		money.setText(" ");
		pub.findViewById(R.id.btn_post).performClick();
		assertEquals("请输入金额", ShadowToast.getTextOfLatestToast());

		// A condition that always holds makes await run one round of up to 200 looper tasks,
		// draining pending work before the checks.
		await("the server to settle", () -> true);
		assertFalse(pub.isFinishing());
		// Neither rejected post stored a task.
		assertEquals(before, server.explosionService().explosions().size());
	}

	@Test
	public void myTasksListsWhatIPublishedAndPublishesFromItsEmptyList() throws Exception {
		UserDto me = member("女", "5", true);
		// A task of another member in the same circle, which must not appear under my tasks.
		task(member("男", "5", false), "别人的任务");
		UserExplosionActivity mine = start(UserExplosionActivity.class, intent(UserExplosionActivity.class));
		ListView list = (ListView) mine.findViewById(R.id.lv_circle);
		await("the empty list", () -> shows(list, "还没有爆炸单，点这里发布第一单"));
		list.getChildAt(0).findViewById(R.id.btn_empty).performClick();
		Intent[] request = new Intent[1];
		PubTaskActivity pub = follow(mine, PubTaskActivity.class, request);
		Intent result = publish(pub, "我的第一单", "20");
		// Publishing from my task list uses my default circle "5".
		assertEquals("5", last(server.explosionService().explosions(), 1).getString("cirleid"));
		shadowOf(mine).receiveResult(request[0], Activity.RESULT_OK, result);
		assertTrue(rows(list).get(0).contains("我的第一单"));
		// As from the tab, the result opens the new task's detail with "share" set.
		assertTrue(shadowOf(mine).getNextStartedActivity().getBooleanExtra("share", false));

		// a new visit: the list comes from the server, only mine
		com.telnonor.client.app.SBDApplication.getInstance().mCachedMap.clear();
		UserExplosionActivity again = start(UserExplosionActivity.class, intent(UserExplosionActivity.class));
		ListView list2 = (ListView) again.findViewById(R.id.lv_circle);
		await("my tasks", () -> shows(list2, "我的第一单"));
		assertFalse(shows(list2, "别人的任务"));
		// This list has no header, so the first task is child 0.
		list2.performItemClick(list2.getChildAt(0), 0, 0);
		DetailExplosionActivity detail = follow(again, DetailExplosionActivity.class, null);
		// On my own task, the full-payment button is not shown.
		assertFalse("no applying to my own task", detail.findViewById(R.id.tv_full_payment).isShown());
		// The detail header shows my nickname as the owner.
		await("the detail", () -> texts(detail.findViewById(R.id.lv_explosion)).contains(me.getNickname()));
	}

	@Test
	public void anotherCircleCanBeReadLeftAndMadeMyDefault() throws Exception {
		task(member("男", "3", false), "复旦的任务");
		task(member("男", "4", false), "浙大的任务");
		UserDto me = member("女", "3", true);
		ExplosionActivity tab = start(ExplosionActivity.class, intent(ExplosionActivity.class));
		TextView title = (TextView) tab.findViewById(R.id.tv_circle_title);
		ListView list = (ListView) tab.findViewById(R.id.lv_order);
		await("my circle", () -> shows(list, "复旦的任务"));

		// Searching for "浙江" finds exactly one circle, which becomes the viewed circle.
		pickCircle(tab, "浙江");
		assertEquals("浙江大学", title.getText().toString());
		await("the other circle", () -> shows(list, "浙大的任务"));
		assertFalse(shows(list, "复旦的任务"));

		// Menu entry 5 switches back to the member's default circle.
		menu(tab, 5);
		assertEquals("复旦大学", title.getText().toString());
		await("my circle again", () -> shows(list, "复旦的任务"));
		assertFalse(shows(list, "浙大的任务"));

		pickCircle(tab, "浙江");
		// Entry 3 asks to make the viewed circle the default, and the custom dialog's positive
		// button confirms it.
		menu(tab, 3);
		((com.telnonor.client.widget.SBDAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.sbd_alert_positive)
				.performClick();
		await("the answer", () -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
		// The server now holds the picked circle's id as the member's default.
		assertEquals("4", server.user(me.getId()).getString("circleid"));

		// Entry 2 opens the help page from the app's assets.
		menu(tab, 2);
		WebViewActivity help = follow(tab, WebViewActivity.class, null);
		assertEquals("file:///android_asset/notice.html",
				shadowOf((WebView) help.findViewById(R.id.wv_content)).getLastLoadedUrl());
	}

	/** Menu "other circles": search by name and pick the first circle found. */
	private static void pickCircle(ExplosionActivity tab, String name) {
		// Menu entry 4 opens the circle search with mode 2.
		menu(tab, 4);
		Intent[] request = new Intent[1];
		SearchCircleActivity search = follow(tab, SearchCircleActivity.class, request);
		assertEquals(2, request[0].getIntExtra("mode", 0));
		((EditText) search.findViewById(R.id.et_circle_name)).setText(name);
		search.findViewById(R.id.btn_search).performClick();
		ListView circles = (ListView) search.findViewById(R.id.lv_circle);
		// The search must find exactly one circle before it is picked.
		await("the circles found", () -> circles.getAdapter().getCount() == 1);
		// Lays the result list out so its first row exists as a child.
		rows(circles);
		circles.performItemClick(circles.getChildAt(0), 0, 0);
		assertTrue(search.isFinishing());
		// Picking a circle finishes the search, and its result intent is fed back to the tab under
		// the original request.
		shadowOf(tab).receiveResult(request[0], Activity.RESULT_OK, shadowOf(search).getResultIntent());
	}
}
