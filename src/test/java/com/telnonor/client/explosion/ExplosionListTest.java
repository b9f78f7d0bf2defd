/*
 * Exercises ExplosionActivity, the tab that lists a circle's tasks. Each test seeds tasks on the
 * test server for one circle and signs in a member. It starts the tab either inside HomeActivity
 * or on its own, then reads the laid-out rows after awaiting the load. The tests cover paging at
 * 20 a page, a refresh on resume, the empty row's publish button, a failed load and starting
 * without a user.
 */
package com.telnonor.client.explosion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.ExplosionActivity;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.PubTaskActivity;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.UserDto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The explosion tab: browsing a circle's tasks. */
@RunWith(RobolectricTestRunner.class)
public class ExplosionListTest extends ExplosionTestCase {

	@Test
	public void theFirstTabShowsMyCirclesTasksPageByPage() throws Exception {
		UserDto owner = member("男", "1", false);
		for (int i = 1; i <= 25; i++) {
			task(owner, "北大任务" + i);
		}
		member("女", "1", true);
		HomeActivity home = start(HomeActivity.class, intent(HomeActivity.class));
		// HomeActivity hosts its tabs through a LocalActivityManager, and the explosion tab is the
		// one current after start.
		Activity tab = home.getLocalActivityManager().getCurrentActivity();
		assertTrue(tab instanceof ExplosionActivity);
		// The title shows the name the server holds for circle "1".
		assertEquals("北京大学", ((TextView) tab.findViewById(R.id.tv_circle_title)).getText().toString());

		ListView list = (ListView) tab.findViewById(R.id.lv_order);
		await("the first page", () -> shows(list, "北大任务25"));
		// Row 0 is the newest task, with its due date and a taker count of zero.
		assertTrue(rows(list).get(0).containsAll(java.util.Arrays.asList("北大任务25", "日期 " + TODAY, "抢单人数 0")));
		// 20 a page: the first page holds tasks 25 down to 6.
		assertFalse("20 a page", shows(list, "北大任务5"));

		scrollStops(list);
		await("the second page", () -> shows(list, "北大任务1"));
	}

	@Test
	public void theTabRefreshesWhenItComesBackScrolledToTheTop() throws Exception {
		UserDto me = member("男", "6", true);
		task(me, "武大任务一");
		// The controller keeps control of the lifecycle, so the test can pause and resume the same
		// tab.
		ActivityController<ExplosionActivity> controller = Robolectric.buildActivity(ExplosionActivity.class,
				intent(ExplosionActivity.class)).setup();
		ListView list = (ListView) controller.get().findViewById(R.id.lv_order);
		await("the list", () -> shows(list, "武大任务一"));
		scrollStops(list);

		task(me, "武大任务二");
		// After pause and resume, the tab reloads from the server, so the task added meanwhile
		// tops the list.
		controller.pause().resume();
		await("the refreshed list", () -> shows(list, "武大任务二"));
		assertTrue(rows(list).get(0).contains("武大任务二"));
	}

	@Test
	public void anEmptyCircleOffersToPublishTheFirstTask() throws Exception {
		member("女", "8", true);
		ExplosionActivity tab = start(ExplosionActivity.class, intent(ExplosionActivity.class));
		ListView list = (ListView) tab.findViewById(R.id.lv_order);
		// An empty circle shows a single row with a publish button.
		await("the empty row", () -> shows(list, "还没有爆炸单，点这里发布第一单"));
		// Lays the list out so getChildAt(0) returns the empty row.
		rows(list);
		list.getChildAt(0).findViewById(R.id.btn_empty).performClick();
		Intent publish = shadowOf(tab).getNextStartedActivity();
		assertEquals(PubTaskActivity.class.getName(), publish.getComponent().getClassName());
		// The publish screen receives the tab's current circle as the "circle" parcelable.
		assertEquals("8", ((RevelationCircleDto) publish.getParcelableExtra("circle")).getId());
	}

	@Test
	public void aFailedLoadStopsTheSpinnerAndLetsPagingGoOn() throws Exception {
		UserDto me = member("男", "7", false);
		// Only the signed-in copy of the user points at circle "404", while the server record
		// keeps "7"; this test expects the load for that circle to fail.
		me.setCircleid("404");
		com.telnonor.client.app.SBDApplication.getInstance().setCurrentUser(me);
		ExplosionActivity tab = start(ExplosionActivity.class, intent(ExplosionActivity.class));
		in.srain.cube.views.ptr.PtrFrameLayout ptr = (in.srain.cube.views.ptr.PtrFrameLayout) tab
				.findViewById(R.id.rotate_header_list_view_frame);
		ListView list = (ListView) tab.findViewById(R.id.lv_order);
		await("the load to start", () -> ptr.isRefreshing());
		scrollStops(list);
		// An idle scroll at the end during the load adds one loading footer.
		assertEquals("loading more", 1, list.getFooterViewsCount());
		// The failed page must remove the footer and stop the spinner, or paging and pulling could
		// not start again.
		await("the failed page to give the footer back", () -> list.getFooterViewsCount() == 0);
		await("the spinner to stop", () -> !ptr.isRefreshing());
	}

	@Test
	public void withoutAUserTheTabClosesAtOnce() {
		// With no member signed in by this test, the tab is already finishing right after setup.
		assertTrue(Robolectric.buildActivity(ExplosionActivity.class).setup().get().isFinishing());
	}
}
