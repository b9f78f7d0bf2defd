/*
 * Provides the revelation tab's Robolectric tests with a signed-in user, a seeded circle, and
 * helpers that drive the screens as a user and the system would. signInWithCircle seeds the shared
 * server and the app's current user into the fields me, other, circle and circleName, and it must
 * run before openTab, which builds the home screen and waits for the first page. Every wait goes
 * through await, which steps the main looper and the shadow clock together in frame. The other
 * helpers lay out rows, open screens through follow and parcelled, hand results back with back,
 * and read lists, toasts and texts.
 */
package com.telnonor.client.revelation;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DetailRevelationActivity;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.RevelationDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.JSONHelper;
import com.telnonor.server.RevelationService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The revelation tab's tests: a signed-in user whose default circle is a fresh one, and the screens. */
public abstract class RevelationTestCase extends AppTestCase {

	/**
	 * The current user as the app holds it. It is parsed from the server's record after the
	 * default circle was set.
	 */
	protected UserDto me;
	/**
	 * The id server.addUser returned for the author of every seeded post.
	 */
	protected String other;
	/**
	 * The id addCircle returned; circleName below is the name that circle was created with.
	 */
	protected String circle;
	protected String circleName;

	/**
	 * Gives access to the shared server's revelation service, used both to seed data and to read
	 * back what the client stored.
	 */
	protected static RevelationService revelations() {
		return server.revelationService();
	}

	/** Signs a fresh user in; his default circle is a new one holding posts "帖1".."帖n" by another user. */
	protected void signInWithCircle(int posts) throws Exception {
		// The circle is created before either user, so posts can go into it and the signed-in user
		// can later get it as his default.
		circleName = newAccount("圈");
		circle = revelations().addCircle(circleName);
		other = server.addUser(newAccount("o"), "123456", "路人甲", "女");
		// Counts from 1 to posts inclusive, so signInWithCircle(3) adds 帖1, 帖2 and 帖3 in that
		// order; 0 adds none. All of them are by other, never by me.
		for (int i = 1; i <= posts; i++) {
			revelations().addPost(other, circle, "帖" + i, false);
		}
		String id = server.addUser(newAccount("me"), "123456", "小明", "男");
		// The default circle is set before the user is read back, so the parsed UserDto already
		// carries it.
		server.setDefaultCircle(id, circle);
		// A JSON round trip turns the server's record into the client-side UserDto.
		me = JSONHelper.parseObject(server.user(id).toString(), UserDto.class);
		SBDApplication.getInstance().setCurrentUser(me);
		// as the app's start does with a saved user (signed: later unsigned calls carry its headers)
		SBDApplication.getInstance().updateUser();
	}

	/**
	 * Runs the main looper frame by frame, moving the clock on, until the condition holds (the
	 * pull-to-refresh header re-posts itself until its scroller, driven by the clock, ends); then
	 * two more seconds, so that scrolls and the header's delayed close end before lifecycle steps,
	 * which idle the looper and would spin on a running scroll.
	 */
	protected static void await(String what, Condition condition) {
		// The deadline uses wall-clock time, not the shadow clock that frame moves 20 ms per step.
		// With the 5 ms sleep, 30 s of real time allows at most about 6000 frames.
		long deadline = System.currentTimeMillis() + 30000;
		try {
			while (!condition.holds()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out waiting for " + what);
				}
				frame();
				// The real sleep lets work on other threads, if any, advance between frames.
				Thread.sleep(5);
			}
		} catch (AssertionError e) {
			// A timeout is rethrown as it is; only other exceptions from the condition are wrapped
			// with the description.
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
		// These 100 frames move the shadow clock 100 × 20 ms = 2 s, the settling time the javadoc
		// describes.
		for (int i = 0; i < 100; i++) {
			frame();
		}
	}

	/**
	 * One frame runs up to 200 queued main-looper tasks and stops early once the looper is idle.
	 * It then advances the shadow clock 20 ms, so delayed posts become due. The cap stops a task
	 * that re-posts itself from spinning forever within one frame.
	 */
	private static void frame() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		for (int i = 0; i < 200 && !looper.isIdle(); i++) {
			looper.runOneTask();
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(20));
	}

	/** The revelation tab of the home screen, its first page loaded. */
	protected static RevelationActivity openTab() {
		// setup runs the lifecycle through resume. Tab index 1 is the one whose activity is looked
		// up below as RevelationActivity.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		((TabHost) home.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
		// The tab's activity lives in the home screen's LocalActivityManager under this id, not as
		// a started activity.
		RevelationActivity tab = (RevelationActivity) home.getLocalActivityManager().getActivity("RevelationActivity");
		ListView list = tab.findViewById(R.id.lv_circle);
		// The first page counts as loaded on three signs: rows exist, the circle title is filled
		// in, and no footer remains. The footer is the page-loading marker, as scrollUntil also
		// treats it.
		await("the first page", () -> list.getChildCount() > 0 && ((TextView) tab.findViewById(R.id.tv_circle_title)).getText().length() > 0
				&& list.getFooterViewsCount() == 0);
		return tab;
	}

	/** Starts the screen the activity asked for, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> cls) {
		// Takes and removes the next intent the activity started, and fails if it targets another
		// class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The screen is built from a parcelled copy, so it cannot change objects that the caller
		// still holds through its extras.
		return Robolectric.buildActivity(cls, parcelled(intent)).setup().get();
	}

	/** The intent as another screen gets it: its extras copied, not shared. */
	private static Intent parcelled(Intent intent) {
		// Null passes through, so back also works when the finished screen set no result intent.
		if (intent == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			// Rewinds before reading; otherwise createFromParcel would start at the end of what
			// was just written.
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			// Recycled in finally, so the pooled parcel is returned even when unparcelling throws.
			parcel.recycle();
		}
	}

	/** Hands the finished screen's result back to the screen that started it. */
	protected static void back(Activity finished, Activity caller) {
		// The finished screen's own intent serves as the request intent. The result code and data
		// are what that screen set, with the data copied through parcelled.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				parcelled(shadowOf(finished).getResultIntent()));
	}

	/** Opens the title menu and picks the row. */
	protected static void menu(RevelationActivity tab, int position) {
		// Tapping the title's right side shows the menu as a PopupWindow, and the latest one the
		// shadow application recorded is read back.
		tab.findViewById(R.id.ll_title_right).performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView menu = popup.getContentView().findViewById(R.id.lv_menu);
		menu.performItemClick(null, position, 0);
	}

	/** The row view the list shows at the position (laid out). */
	protected static View row(ListView list, int position) {
		// Lays the list out at 720 × 1280 so that it creates child views; without a layout,
		// getChildAt has nothing to return.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);
		// Children are indexed from the first visible position. With a first visible position of
		// 3, position 5 gives child 2, and a position off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The contents of the rows the list holds, in order. */
	protected static List<String> contents(ListView list) {
		// Expects a HeaderViewListAdapter, as a ListView with header or footer views has.
		// Unwrapping it makes the indexes count posts only.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> contents = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			RevelationDto dto = (RevelationDto) rows.getItem(i);
			// A null item stays null, so the result lines up with adapter positions.
			contents.add(dto == null ? null : dto.getContent());
		}
		return contents;
	}

	/** The user scrolls the list to its end and lets go. */
	protected static void scrollToEnd(ListView list) {
		// Selecting the last position brings it into view, and row then lays the list out so the
		// selection takes effect before the listener is told.
		list.setSelection(list.getCount() - 1);
		row(list, list.getCount() - 1);
		// Calls the registered scroll listener directly with the idle state, as the end of a
		// released scroll reports.
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Opens the post in the list row, as a tap on the row (or on its comment count) does. */
	protected static DetailRevelationActivity openPost(RevelationActivity tab, int position, boolean toReply) {
		ListView list = tab.findViewById(R.id.lv_circle);
		// Laid out first, so the row and its comment-count view exist to be clicked.
		View row = row(list, position);
		if (toReply) {
			row.findViewById(R.id.tv_comment).performClick();
		} else {
			list.performItemClick(row, position, 0);
		}
		// Both ways of tapping must start DetailRevelationActivity; follow asserts this and builds
		// the screen from a parcelled copy.
		DetailRevelationActivity detail = follow(tab, DetailRevelationActivity.class);
		ListView replies = (ListView) detail.findViewById(R.id.lv_revelation);
		// the post's fresh copy and its replies load apart: wait for both
		Object passed = detail.getIntent().getSerializableExtra("revelation");
		// Compares by identity: the wait ends once mRevelation is no longer the object read from
		// the intent and the footer is gone.
		await("the post and its replies", () -> replies.getFooterViewsCount() == 0
				&& ReflectionHelpers.getField(detail, "mRevelation") != passed);
		return detail;
	}

	/** The post's header in the detail. */
	protected static View header(DetailRevelationActivity detail) {
		// Row 0 counts header views, so it is the post's header rather than the first reply.
		return row((ListView) detail.findViewById(R.id.lv_revelation), 0);
	}

	/** The replies the detail lists, each as "name:text". */
	protected static List<String> replies(DetailRevelationActivity detail) {
		ListView list = (ListView) detail.findViewById(R.id.lv_revelation);
		// The wrapped adapter leaves the header post out, so only replies are counted.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> replies = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			// Binds a fresh view for each reply instead of reading laid-out children, so replies
			// off screen are included too.
			View row = rows.getView(i, null, list);
			replies.add(text(row, R.id.tv_user_name) + ":" + text(row, R.id.tv_comment));
		}
		return replies;
	}

	/** A view of the detail's bottom bar. */
	protected static View bar(DetailRevelationActivity detail, int id) {
		// Scoped to the bottom toolbar, because ids such as tv_share also appear in the header
		// row.
		return detail.findViewById(R.id.bottom_option_toolbar).findViewById(id);
	}

	/** Shares through the share panel the last tap opened. */
	protected static void shareTo(int platform) {
		// The platform is a view id inside the latest dialog, such as R.id.um_share_weixin.
		ShadowDialog.getLatestDialog().findViewById(platform).performClick();
	}

	/** The user scrolls to the end again whenever no page is loading, until the condition holds. */
	protected static void scrollUntil(ListView list, String what, Condition condition) {
		// Each poll checks the condition first. It scrolls again only when no footer shows, so no
		// new scroll happens while a page is still loading.
		await(what, () -> {
			if (condition.holds()) {
				return true;
			}
			if (list.getFooterViewsCount() == 0) {
				scrollToEnd(list);
			}
			return false;
		});
	}

	protected static String toast() {
		// Text of the latest toast shown, or null if no toast was shown.
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String text(View parent, int id) {
		// The id must name a TextView inside parent; the cast fails otherwise.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
