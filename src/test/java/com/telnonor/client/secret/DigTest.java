/*
 * Drives DigSecretActivity under Robolectric against the harness's server. Secrets are buried
 * through SecretSteps and a user is signed in. The tests then dig and read the outcome back from
 * the started Intent, the action bar's shovel count, toasts, the dig button's state and the
 * server's "bucketnumber" field. The screen refreshes the current user asynchronously and rewrites
 * the count and button when it does, so several tests wait for that refresh before acting.
 * openRefreshed puts a mark on the server-side user so the test can see when that refresh has
 * landed.
 */
package com.telnonor.client.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DecryptActivity;
import com.telnonor.client.activity.DigSecretActivity;
import com.telnonor.client.activity.JigsawDecryptActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.SecretDto;
import com.telnonor.client.interfaces.dtos.SecretDtoV2;
import com.telnonor.client.interfaces.dtos.UserDto;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Dig with the filter and shovels. */
@RunWith(RobolectricTestRunner.class)
public class DigTest extends AppTestCase {

	/**
	 * Runs before every test so that secrets buried by other tests cannot match the filter and
	 * change which owner a dig finds.
	 */
	@Before
	public void noSecrets() {
		server.secretService().clear();
	}

	/**
	 * Reads the count from the server's user record, so assertions check what was charged rather
	 * than what the screen shows.
	 */
	private static int shovels(String userId) throws Exception {
		return server.user(userId).getInt("bucketnumber");
	}

	/** The dig screen once its own refresh of the user has come back (a mark on the server tells when). */
	private static DigSecretActivity openRefreshed(UserDto me) {
		// The mark is set before the screen is built, so the current user's headphoto can only
		// read "refreshed" once a fetch made after that point has come back.
		server.setHeadphoto(me.getId(), "refreshed");
		DigSecretActivity dig = Robolectric.buildActivity(DigSecretActivity.class).setup().get();
		waitUntil("the screen's refresh", () -> "refreshed".equals(SBDApplication.getInstance().getCurrentUser().getHeadphoto()));
		return dig;
	}

	@Test
	public void theFilterPicksTheOwnersSexAndADigSpendsAShovel() throws Exception {
		// Two owners of opposite sexes with one secret each. The key "3" is a single grid cell, so
		// his secret is a grid secret; the nine-digit key makes hers a jigsaw secret (see
		// SecretSteps.bury).
		String him = server.addUser(newAccount("him"), "123456", "他", "男");
		String her = server.addUser(newAccount("her"), "123456", "她", "女");
		SecretSteps.bury(him, "他的秘密", "3");
		SecretSteps.bury(her, "她的秘密", "102345678");
		// The digger is male and owns no secrets, so only the filter decides which of the two is
		// found.
		UserDto me = signIn(newAccount("digger"), "男");

		DigSecretActivity dig = Robolectric.buildActivity(DigSecretActivity.class).setup().get();
		// Choosing the female filter must store 2 in this preference. digUp builds a new screen,
		// so the choice takes effect only by surviving in the preferences.
		dig.onOptionsItemSelected(new RoboMenuItem(R.id.search_filter_female));
		assertEquals(2, SBDApplication.getInstance().getPreferences().getInt("pref_key_digsecret_selectpoint", 0));
		// A jigsaw secret opens JigsawDecryptActivity with a SecretDtoV2 whose decrypkey is the
		// nine-digit key.
		Intent found = SecretSteps.digUp();
		assertEquals(JigsawDecryptActivity.class.getName(), found.getComponent().getClassName());
		SecretDtoV2 jigsaw = found.getParcelableExtra("secret");
		assertEquals(her, jigsaw.getUserid());
		assertEquals("102345678", jigsaw.getDecrypkey());
		// A fresh account shows 3 shovels (see aRefusedDigSpendsNoShovel), so this first dig
		// leaves 2 and the second below leaves 1.
		assertEquals(2, shovels(me.getId()));

		dig.onOptionsItemSelected(new RoboMenuItem(R.id.search_filter_male));
		found = SecretSteps.digUp();
		// A grid secret opens DecryptActivity instead, with a SecretDto whose sudoku field holds
		// the cell.
		assertEquals(DecryptActivity.class.getName(), found.getComponent().getClassName());
		SecretDto grid = found.getParcelableExtra("secret");
		assertEquals(him, grid.getUserid());
		assertEquals("3", grid.getSudoku());
		assertEquals("他的秘密", grid.getContent());
		assertEquals(1, shovels(me.getId()));
	}

	@Test
	public void nothingFoundOrNoShovelsLeft() throws Exception {
		UserDto me = signIn(newAccount("empty"), "女");
		// The only secret on the server is the digger's own, and the assertion below requires that
		// it is not found, so this dig finds nothing.
		SecretSteps.bury(me.getId(), "我自己的", "4");
		// With exactly one shovel, the single dig both finds nothing and spends the last shovel,
		// so both outcomes show at once.
		server.setShovels(me.getId(), 1);

		DigSecretActivity dig = Robolectric.buildActivity(DigSecretActivity.class).setup().get();
		final TextView count = (TextView) dig.getSupportActionBar().getCustomView().findViewById(R.id.abc_search_chance_count_tv);
		// Waits for the refresh to set the count before clicking, so the click cannot race it.
		waitUntil("the fresh count", () -> count.getText().toString().equals("1"));
		View button = dig.findViewById(R.id.dig_btn);
		button.performClick();
		waitUntil("the answer", () -> count.getText().toString().equals("0"));
		// Advances the main looper past the dig animation (digUp waits the same four seconds), so
		// any screen the dig would open has already been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull("one's own secret is not found", shadowOf(dig).getNextStartedActivity());
		assertEquals("您的铲子已用完，去埋秘密赚铁铲吧!", ShadowToast.getTextOfLatestToast());
		assertFalse(button.isEnabled());
		assertEquals(0, shovels(me.getId()));

	}

	@Test
	public void openedWithNoShovelsItSaysSoAndTheButtonIsOff() throws Exception {
		UserDto me = signIn(newAccount("none"), "男");
		// Both the local user and the server hold zero, so the toast and the disabled button must
		// appear during setup with no refresh needed.
		me.setBucketnumber(0);
		server.setShovels(me.getId(), 0);
		DigSecretActivity dig = Robolectric.buildActivity(DigSecretActivity.class).setup().get();
		assertEquals("您的铲子已用完，去埋秘密赚铁铲吧!", ShadowToast.getTextOfLatestToast());
		assertFalse(dig.findViewById(R.id.dig_btn).isEnabled());
	}

	@Test
	public void aRefreshedCountAboveZeroEnablesTheButton() throws Exception {
		UserDto me = signIn(newAccount("refill"), "男");
		// The screen opens with a local count of 0, and only the refreshed server count of 2 can
		// turn the button on.
		me.setBucketnumber(0);
		server.setShovels(me.getId(), 2);
		DigSecretActivity dig = Robolectric.buildActivity(DigSecretActivity.class).setup().get();
		final TextView count = (TextView) dig.getSupportActionBar().getCustomView().findViewById(R.id.abc_search_chance_count_tv);
		waitUntil("the fresh count", () -> count.getText().toString().equals("2"));
		assertTrue(dig.findViewById(R.id.dig_btn).isEnabled());
	}

	@Test
	public void aUserRefreshDuringADigLeavesTheButtonOff() throws Exception {
		UserDto me = signIn(newAccount("busy"), "男");
		DigSecretActivity dig = openRefreshed(me);
		View button = dig.findViewById(R.id.dig_btn);
		// Starts a dig; the refresh forced below lands while the dig is in flight and must not
		// re-enable the button.
		button.performClick();
		// A new mark tells when this second refresh, started by updateUser, has landed.
		server.setHeadphoto(me.getId(), "again");
		SBDApplication.getInstance().updateUser();
		waitUntil("the next refresh", () -> "again".equals(SBDApplication.getInstance().getCurrentUser().getHeadphoto()));
		// Runs whatever the refresh posted to the main looper before the button is checked.
		ShadowLooper.idleMainLooper();
		assertFalse(button.isEnabled());
	}

	@Test
	public void aRefusedDigSpendsNoShovel() throws Exception {
		UserDto me = signIn(newAccount("refused"), "女");
		DigSecretActivity dig = openRefreshed(me);
		final TextView count = (TextView) dig.getSupportActionBar().getCustomView().findViewById(R.id.abc_search_chance_count_tv);
		// spent elsewhere after the screen counted them
		server.setShovels(me.getId(), 0);
		dig.findViewById(R.id.dig_btn).performClick();
		// The server holds no shovels, so it refuses the dig, and the screen answers with this
		// toast.
		waitUntil("the refusal", () -> "系统繁忙,请稍后再试!".equals(ShadowToast.getTextOfLatestToast()));
		// The count keeps the 3 the screen read, the button stays on and the server still holds 0:
		// a refused dig charges nothing on either side.
		assertEquals("3", count.getText().toString());
		assertTrue(dig.findViewById(R.id.dig_btn).isEnabled());
		assertEquals(0, shovels(me.getId()));
	}
}
