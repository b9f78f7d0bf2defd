/*
 * Tests start-up from the launcher. The launch Intent must target HomeActivity: with no saved user
 * it finishes and passes on to RegisterActivity, and with a signed-in user it shows five tabs
 * hosted as child activities. The cover over the tabs hides on a tap and stays hidden on later
 * launches. A last test opens FindPasswordActivity directly.
 */
package com.telnonor.client.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TabHost;

import com.telnonor.client.R;
import com.telnonor.client.activity.ExplosionActivity;
import com.telnonor.client.activity.FindPasswordActivity;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.MainActivity;
import com.telnonor.client.activity.PrivacyActivity;
import com.telnonor.client.activity.ProfileActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.activity.RevelationActivity;
import com.telnonor.client.harness.AppTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Opening the app from the launcher, with and without a saved user; the find-password screen. */
@RunWith(RobolectricTestRunner.class)
public class OpenAppTest extends AppTestCase {

	private static HomeActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		// Takes the package manager's launch intent, so the test checks the manifest's launcher
		// entry rather than starting HomeActivity by name.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(HomeActivity.class.getName(), launcher.getComponent().getClassName());
		return Screens.open(HomeActivity.class, launcher);
	}

	/** The layout's tab host (Robolectric's TabActivity shadow answers getTabHost() with a detached one). */
	private static TabHost tabsOf(HomeActivity home) {
		return (TabHost) home.findViewById(android.R.id.tabhost);
	}

	@Test
	public void withNoSavedUserTheSignInEntryScreenOpens() {
		HomeActivity home = launch();

		// With no saved user, home finishes itself and starts the entry screen, whose action bar
		// stays hidden.
		assertTrue(home.isFinishing());
		RegisterActivity entry = Screens.follow(home, RegisterActivity.class);
		assertFalse(entry.isFinishing());
		assertFalse(entry.getSupportActionBar().isShowing());
	}

	@Test
	public void aSavedUserOpensHomeWithItsFiveTabsAndTheCoverHidesForGood() throws Exception {
		signIn(newAccount("home"), "男");
		HomeActivity home = launch();

		assertFalse(home.isFinishing());
		TabHost tabs = tabsOf(home);
		assertEquals(5, tabs.getTabWidget().getTabCount());
		assertEquals(0, tabs.getCurrentTab());
		// In tab order, clicking tab i must make screens[i] the current child activity and mark
		// that tab selected.
		Class<?>[] screens = { ExplosionActivity.class, RevelationActivity.class, MainActivity.class,
				PrivacyActivity.class, ProfileActivity.class };
		for (int i = 0; i < screens.length; i++) {
			tabs.getTabWidget().getChildTabViewAt(i).performClick();
			assertEquals(screens[i], home.getLocalActivityManager().getCurrentActivity().getClass());
			assertTrue(tabs.getTabWidget().getChildTabViewAt(i).isSelected());
		}

		View cover = home.findViewById(R.id.fl_cover);
		assertEquals(View.VISIBLE, cover.getVisibility());
		// A tap hides the cover, and switching tabs afterwards does not bring it back.
		cover.performClick();
		assertEquals(View.GONE, cover.getVisibility());
		tabs.getTabWidget().getChildTabViewAt(0).performClick();
		assertEquals(View.GONE, cover.getVisibility());

		// A second launch still finds the cover GONE, so the hidden state has to outlive this
		// activity.
		HomeActivity again = launch();
		assertEquals(View.GONE, again.findViewById(R.id.fl_cover).getVisibility());
	}

	@Test
	public void theFindPasswordScreenOpens() {
		FindPasswordActivity screen = Screens.open(FindPasswordActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FindPasswordActivity.class));

		assertFalse(screen.isFinishing());
		assertTrue(screen.getWindow().getDecorView().isShown());
		assertTrue(screen.getSupportActionBar().isShowing());
	}
}
