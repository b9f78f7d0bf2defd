/*
 * Checks the circle list tab, which shows posts in one circle 20 at a time and is sorted, switched
 * and set as default from its title menu. Tests seed posts with signInWithCircle, open
 * RevelationActivity and compare the row texts that contents reads. await waits for background
 * reloads, with the loading footer's removal marking that a load has finished. Picking another
 * circle goes through SearchCircleActivity and returns by its activity result, including after the
 * tab has been rebuilt.
 */
package com.telnonor.client.revelation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.PublishRevelationActivity;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.activity.SearchCircleActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** My circle, newest or hottest, page by page; another circle; making it my default. */
@RunWith(RobolectricTestRunner.class)
public class RevelationListTest extends RevelationTestCase {

	/**
	 * Builds the expected post texts from one number to another, both ends included, counting down
	 * when from is larger: posts(3, 1) gives 帖3, 帖2, 帖1. posts(25, 6) gives exactly 20 texts, and
	 * from equal to to gives one.
	 */
	private static List<String> posts(int from, int to) {
		List<String> list = new ArrayList<String>();
		for (int i = from; from < to ? i <= to : i >= to; i += from < to ? 1 : -1) {
			list.add("帖" + i);
		}
		return list;
	}

	@Test
	public void myCircleShowsItsPostsUnderItsName() throws Exception {
		// Three posts are seeded, and the newest comes first.
		signInWithCircle(3);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);
		// The title is looked up from the window's decor view, which also holds the action bar.
		assertEquals(circleName, text(tab.getWindow().getDecorView(), R.id.tv_circle_title));
		assertEquals("帖3", text(row(list, 0), R.id.tv_revelation_content));
		assertEquals(posts(3, 1), contents(list));
	}

	@Test
	public void anEmptyCircleOffersToPublishIntoIt() throws Exception {
		signInWithCircle(0);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);
		// An empty circle shows a single row whose button starts publishing.
		row(list, 0).findViewById(R.id.btn_empty).performClick();
		Intent publish = shadowOf(tab).getNextStartedActivity();
		assertEquals(PublishRevelationActivity.class.getName(), publish.getComponent().getClassName());
		// The publish screen is told which circle to post to through a parcelable "circle" extra.
		assertEquals(circle, ((RevelationCircleDto) publish.getParcelableExtra("circle")).getId());
	}

	/** Hot first by default; the sort menu reloads page 1 once, and scrolling adds page 2 once. */
	@Test
	public void sortingAndPagingLoadEachPageOnce() throws Exception {
		signInWithCircle(25);
		// Taking size() - 25 picks the first of the 25 seeded posts, 帖1; three votes make it the
		// hottest, so it leads the default hot list.
		String hot = revelations().revelations().get(revelations().revelations().size() - 25).getString("id");
		revelations().vote(hot, other, 3);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);
		assertEquals("帖1", contents(list).get(0));
		// Page one holds 20 rows.
		assertEquals(20, contents(list).size());

		// Menu item 2 reloads sorted newest first.
		menu(tab, 2);
		await("the newest first", () -> contents(list).indexOf("帖25") == 0);
		await("page 1", () -> list.getFooterViewsCount() == 0);
		// 帖25 down to 帖6 is exactly one 20-row page, which shows the reload put page one in once.
		assertEquals(posts(25, 6), contents(list));

		// Scrolling adds page two, the last five posts.
		scrollUntil(list, "page 2", () -> contents(list).size() >= 25);
		scrollToEnd(list);
		// A further scroll finds no more posts, and the footer is removed.
		await("no more", () -> list.getFooterViewsCount() == 0);
		// Exactly 25 texts in order shows that neither page was added twice.
		assertEquals(posts(25, 1), contents(list));
	}

	@Test
	public void anotherCircleIsReadThenMyCircleComesBack() throws Exception {
		signInWithCircle(2);
		String otherName = newAccount("别圈");
		// The new circle takes the same name as the new account.
		String otherCircle = revelations().addCircle(otherName);
		revelations().addPost(other, otherCircle, "外1", false);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);

		pickCircle(tab, otherName);
		await("the other circle", () -> Arrays.asList("外1").equals(contents(list)));
		assertEquals(otherName, text(tab.getWindow().getDecorView(), R.id.tv_circle_title));

		// Menu item 5 goes back to my own circle.
		menu(tab, 5);
		await("my circle", () -> posts(2, 1).equals(contents(list)));
		assertEquals(circleName, text(tab.getWindow().getDecorView(), R.id.tv_circle_title));
	}

	@Test
	public void makingTheShownCircleMyDefaultAsksOnce() throws Exception {
		signInWithCircle(1);
		String otherName = newAccount("新圈");
		String otherCircle = revelations().addCircle(otherName);
		RevelationActivity tab = openTab();
		pickCircle(tab, otherName);

		// Menu item 3 asks for confirmation before making the shown circle my default.
		menu(tab, 3);
		Dialog ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.sbd_alert_positive).performClick();
		await("the answer", () -> "设置成功".equals(toast()));
		assertEquals(otherCircle, server.user(me.getId()).getString("circleid"));
		assertEquals(otherCircle, SBDApplication.getInstance().getDefaultCircle().getId());
		// The choice reaches the server, the app's default circle and the app's current user.
		assertEquals(otherCircle, SBDApplication.getInstance().getCurrentUser().getCircleid());

		// Changes the default on the server behind the app's back, so the second request has
		// something to change.
		server.setDefaultCircle(me.getId(), circle);
		menu(tab, 3);
		// The second request shows no new dialog, yet the server is set to the shown circle again.
		assertSame(ask, ShadowDialog.getLatestDialog());
		await("set again", () -> circleOf(me.getId()).equals(otherCircle));
	}

	private static String circleOf(String userId) throws Exception {
		return server.user(userId).getString("circleid");
	}

	/** The title menu's "other circle": searches the name and picks the one found. */
	private static void pickCircle(RevelationActivity tab, String name) {
		// Menu item 4 opens the circle search.
		menu(tab, 4);
		SearchCircleActivity search = follow(tab, SearchCircleActivity.class);
		((EditText) search.findViewById(R.id.et_circle_name)).setText(name);
		search.findViewById(R.id.btn_search).performClick();
		ListView found = (ListView) search.findViewById(R.id.lv_circle);
		// Waits until the search returns one result, whose item is the name string itself.
		await("the circle found", () -> found.getAdapter().getCount() == 1 && name.equals(found.getAdapter().getItem(0)));
		found.performItemClick(null, 0, 0);
		assertTrue(search.isFinishing());
		// Going back delivers the search result to the tab.
		back(search, tab);
	}

	/** The system may rebuild the tab while the search is open: the circle picked still shows. */
	@Test
	public void aCirclePickedWhileTheTabWasRebuiltShows() throws Exception {
		signInWithCircle(1);
		RevelationCircleDto picked = new RevelationCircleDto();
		picked.setName(newAccount("他圈"));
		picked.setId(revelations().addCircle(picked.getName()));
		// The controller is kept instead of calling setup(), so the helper below can rebuild this
		// same tab.
		ActivityController<RevelationActivity> screen = Robolectric.buildActivity(RevelationActivity.class).create().start().postCreate(null).resume();
		menu(screen.get(), 4);
		// The search's request code is kept so that the answer can be matched to it after the
		// rebuild.
		int search = shadowOf(screen.get()).getNextStartedActivityForResult().requestCode;
		// The helper gets the request code and an answer whose "circle" extra is the picked
		// circle.
		RevelationActivity tab = rebuiltThenAnswered(screen, search, new Intent().putExtra("circle", picked));
		assertEquals(picked.getName(), ((TextView) tab.findViewById(R.id.tv_circle_title)).getText().toString());
	}
}
