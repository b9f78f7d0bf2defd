/*
 * Tests favour, hate and share on the revelation tab against the shared server, each starting from
 * signInWithCircle(1), so the circle holds one post by another user. Each action is tapped on a
 * laid-out list row or on the detail's header and bar. The shown count is read back right away,
 * and the stored JSON is polled with await until the server has it.
 */
package com.telnonor.client.revelation;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DetailRevelationActivity;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.interfaces.dtos.RevelationDto;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Favour, hate and share from the list and the detail; one of favour/hate per user. */
@RunWith(RobolectricTestRunner.class)
public class RevelationVoteTest extends RevelationTestCase {

	/**
	 * The last entry of the service's revelation list. After signInWithCircle(1) this is the
	 * single seeded post, read afresh on every call so that polling sees updates.
	 */
	private static JSONObject post() {
		List<JSONObject> all = revelations().revelations();
		return all.get(all.size() - 1);
	}

	@Test
	public void aFavourFromTheListCountsOnceAndThenHateIsRefused() throws Exception {
		signInWithCircle(1);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);
		// row lays the list out again on every call, so each lookup gets the row as it is
		// currently bound.
		row(list, 0).findViewById(R.id.btn_card_favor).performClick();
		assertEquals("1", text(row(list, 0), R.id.tv_favor));
		// The shown count changes at once on the tap, while storing is awaited in the expect
		// field.
		await("the favour stored", () -> post().getInt("expect") == 1);

		// The second vote is refused on the client: a toast appears, the hate count stays 0, and
		// the stored bored count stays 0.
		row(list, 0).findViewById(R.id.btn_card_hate).performClick();
		assertEquals(tab.getString(R.string.already_expect), toast());
		assertEquals("0", text(row(list, 0), R.id.tv_hate));
		assertEquals(0, post().getInt("bored"));
	}

	/** The user already hated the post elsewhere: the server refuses the favour and the client takes it back. */
	@Test
	public void theServersRefusalRollsTheVoteBack() throws Exception {
		signInWithCircle(1);
		RevelationActivity tab = openTab();
		// The vote is stored after the list loaded, so the row does not show it and the favour tap
		// goes through to the server.
		revelations().vote(post().getString("id"), me.getId(), 4);
		ListView list = tab.findViewById(R.id.lv_circle);
		row(list, 0).findViewById(R.id.btn_card_favor).performClick();
		// The item object is polled directly, and both its favour count and its own-vote flag must
		// return to 0.
		RevelationDto shown = (RevelationDto) list.getItemAtPosition(0);
		await("the list's rollback", () -> shown.getExpect() == 0 && shown.getIsexpect() == 0);

		DetailRevelationActivity detail = openPost(tab, 0, false);
		View header = header(detail);
		// the detail loaded the post with my hate: the favour is refused at once
		header.findViewById(R.id.btn_card_favor).performClick();
		// Unlike the list, the detail refuses at once, and nothing reaches the server, so expect
		// stays 0.
		assertEquals(detail.getString(R.string.already_borded), toast());
		assertEquals("0", text(header, R.id.tv_card_favor));
		assertEquals(0, post().getInt("expect"));
	}

	@Test
	public void sharesFromTheListAndTheDetailAreCounted() throws Exception {
		signInWithCircle(1);
		RevelationActivity tab = openTab();
		ListView list = tab.findViewById(R.id.lv_circle);
		// Tapping share on the row opens the share panel, and shareTo then picks a platform in it.
		row(list, 0).findViewById(R.id.tv_share).performClick();
		shareTo(R.id.um_share_weixin);
		await("the share counted", () -> post().getInt("share") == 1);
		assertEquals("分享成功.", toast());

		DetailRevelationActivity detail = openPost(tab, 0, false);
		// The detail already shows 1, the count stored by the first share.
		assertEquals("1", text(header(detail), R.id.tv_share));
		bar(detail, R.id.tv_share).performClick();
		shareTo(R.id.um_share_qq);
		await("the second share", () -> post().getInt("share") == 2);
		// The header is checked only after the await, once the server has counted the second
		// share.
		assertEquals("2", text(header(detail), R.id.tv_share));
	}
}
