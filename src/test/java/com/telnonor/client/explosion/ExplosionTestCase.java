/*
 * Shared base for the explosion tests, built on the in-process server from AppTestCase. It creates
 * members and tasks directly on the server and starts screens through Robolectric once the main
 * looper is idle. It reads screens by force-laying-out list rows and collecting their visible
 * texts. await is the single point of synchronisation. Server answers, animations and the pull
 * header's scroller all run as main-looper tasks, so tests check state only after an await or
 * settle. follow and publish chain screens the way the system would, keeping the starting intent
 * so results can be fed back.
 */
package com.telnonor.client.explosion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.PubTaskActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.ExplosionDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.JSONHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.os.Looper;

import java.time.Duration;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Helpers of the explosion tests: users in a circle, tasks on the server, what a screen shows. */
public abstract class ExplosionTestCase extends AppTestCase {

	/**
	 * The dashed date used as every seeded task's due date, and the form the list rows show it in.
	 */
	static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	/** A new user whose default circle is circleId; signed in when signIn is set. */
	static UserDto member(String sex, String circleId, boolean signIn) throws Exception {
		String account = newAccount("ex");
		String id = server.addUser(account, "123456", account, sex);
		server.setDefaultCircle(id, circleId);
		// The user is re-read from the server after the circle is set, so the returned dto carries
		// the circle id that task() relies on.
		UserDto user = JSONHelper.parseObject(server.user(id).toString(), UserDto.class);
		if (signIn) {
			SBDApplication.getInstance().setCurrentUser(user);
		}
		return user;
	}

	static String task(UserDto owner, String content) {
		// Every seeded task has bid "50", is due TODAY and is open to all schools.
		return server.explosionService().addExplosion(owner.getId(), owner.getCircleid(), content, "50", TODAY, false);
	}

	static JSONObject stored(String explosionId) {
		// A linear scan by "id". It returns null when no task matches, and callers that read from
		// the result then fail with an exception.
		for (JSONObject o : server.explosionService().explosions()) {
			if (o.optString("id").equals(explosionId)) {
				return o;
			}
		}
		return null;
	}

	/** The n-th last of the stored rows (1 = the newest). */
	static JSONObject last(List<JSONObject> stored, int n) {
		// n = 1 gives the last element and n = 2 the one before it. An n larger than the list's
		// size throws.
		return stored.get(stored.size() - n);
	}

	/** The task as the list hands it to the detail screen. */
	static ExplosionDto dto(String explosionId) throws Exception {
		// Round-trips the stored JSON through the client's parser, so the dto matches what the
		// server serves.
		return JSONHelper.parseObject(stored(explosionId).toString(), ExplosionDto.class);
	}

	/** Starts a screen once running animations have ended (starting idles the looper at a standing clock). */
	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		settle();
		// setup takes the screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	static Intent intent(Class<?> cls) {
		return new Intent(RuntimeEnvironment.getApplication(), cls);
	}

	/** Texts of the visible TextViews under view, in order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		// A view that is not VISIBLE contributes nothing, and neither do its children. Texts are
		// collected depth first, in child order.
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
				&& i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	/** Texts of each row the list shows (header and footer rows included). */
	static List<List<String>> rows(ListView list) {
		// A fixed 720 by 100000 exact size makes the ListView create every row as a child, not
		// only those on screen, so getChildAt can reach later rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 100000);
		List<List<String>> rows = new ArrayList<List<String>>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(texts(list.getChildAt(i)));
		}
		return rows;
	}

	/** Opens the title menu of the explosion tab and picks an entry. */
	static void menu(Activity explosion, int position) {
		settle();
		explosion.findViewById(R.id.ll_title_right).performClick();
		// The most recent popup window is the menu the click just opened.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_menu);
		// Lays the menu out so the entry at position exists as a child.
		rows(list);
		list.performItemClick(list.getChildAt(position), position, position);
	}

	/** The user's finger stops scrolling the list (at its end, all rows being laid out). */
	static void scrollStops(ListView list) throws Exception {
		rows(list);
		// Reads the scroll listener the screen registered on the list and calls it with
		// SCROLL_STATE_IDLE, as when a scroll ends.
		java.lang.reflect.Field f = android.widget.AbsListView.class.getDeclaredField("mOnScrollListener");
		f.setAccessible(true);
		((android.widget.AbsListView.OnScrollListener) f.get(list)).onScrollStateChanged(list,
				android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/**
	 * Runs the main looper task by task, moving the clock on between rounds, until the condition
	 * holds (the pull header re-posts itself until its clock-driven scroller ends).
	 */
	static void await(String what, Condition condition) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// The deadline is wall-clock time, 30 seconds from the call.
		long deadline = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				// At most 200 tasks per round, so a task that keeps re-posting itself cannot hold
				// the loop before the condition is checked.
				for (int i = 0; i < 200 && !looper.isIdle(); i++) {
					looper.runOneTask();
				}
				if (condition.holds()) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out waiting for " + what);
				}
				// Moving the looper clock on 20 ms makes delayed posts due. The short sleep gives
				// other threads time to post their results.
				ShadowSystemClock.advanceBy(Duration.ofMillis(20));
				Thread.sleep(5);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(what, e);
		}
	}

	static void settle() {
		// Done once no task on the main looper is due.
		await("the animations to end", () -> shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Whether some row shows text. */
	static boolean shows(ListView list, String text) {
		for (List<String> row : rows(list)) {
			if (row.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/** Starts the screen the activity asked for, as the system would. */
	static <T extends Activity> T follow(Activity from, Class<T> cls, Intent[] request) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		// The next started intent must target cls. Otherwise the test fails, naming the screen it
		// did start.
		org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
		// request is optional. Tests that must return a result pass a one-element array to receive
		// the intent.
		if (request != null) {
			request[0] = intent;
		}
		return start(cls, intent);
	}

	/** Fills in and posts the publish screen; returns the result it hands back. */
	static Intent publish(PubTaskActivity pub, String content, String money) {
		((EditText) pub.findViewById(R.id.et_explosion_content)).setText(content);
		((EditText) pub.findViewById(R.id.et_money)).setText(money);
		pub.findViewById(R.id.btn_post).performClick();
		// The screen finishes only once the server has accepted the task.
		await("the task to be published", () -> pub.isFinishing());
		// A published task hands back RESULT_OK, with the intent the list uses to insert the new
		// row.
		org.junit.Assert.assertEquals(Activity.RESULT_OK, shadowOf(pub).getResultCode());
		return shadowOf(pub).getResultIntent();
	}
}
