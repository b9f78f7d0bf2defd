/*
 * Tests the profile tab, started on its own with the create, start, postCreate and resume
 * lifecycle because the home screen's first tab never settles. save taps the button and waits for
 * a named toast, and each test then checks the server's stored user. The tests cover editing every
 * field with a camera photo, the registration mode that Home opens after a first login, the
 * buttons leading to other screens, city choice through the "more" dialogs, sharing through a
 * shadowed poster, failed saves, and a rebuild while the camera is in front.
 */
package com.telnonor.client.profile;

import static com.telnonor.client.profile.PhotoApps.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.FeedbackActivity;
import com.telnonor.client.activity.HomeActivity;
import com.telnonor.client.activity.MyRevelationActivity;
import com.telnonor.client.activity.ProfileActivity;
import com.telnonor.client.activity.UserSettingsActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.harness.ShadowSharePoster;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.tools.Area;
import com.telnonor.client.widget.UMShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile tab (HomeActivity's fifth tab): editing and saving my profile, its modes and buttons. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTestCase {

	/** The fifth tab as HomeActivity's tab host starts it. */
	private static ProfileActivity openProfileTab() {
		// (the first tab's pull-to-refresh never settles under a paused clock, so the tab is started alone)
		return Robolectric.buildActivity(ProfileActivity.class).create().start().postCreate(null).resume().get();
	}

	/**
	 * Waits for the given toast text so a save and its failure modes are told apart by their
	 * message.
	 */
	private static void save(ProfileActivity profile, String toast) {
		click(profile, R.id.my_complete_btn);
		waitUntil("the toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void editingEveryFieldAndACameraPhotoSavesThemAll() throws Exception {
		UserDto me = signIn(newAccount("prof"), "男");
		ProfileActivity profile = openProfileTab();
		Button complete = (Button) profile.findViewById(R.id.my_complete_btn);
		assertEquals("保存信息", complete.getText().toString());
		// In view mode, save stays disabled until something changes.
		assertFalse(complete.isEnabled());

		byte[] cropped = PhotoApps.takeAndCrop(profile);
		waitUntil("save to be offered", complete::isEnabled);
		// Each row tap switches its field into edit mode before text is typed into it.
		click(profile, R.id.my_nickname_rl);
		((EditText) profile.findViewById(R.id.my_nickname_et)).setText("小红");
		click(profile, R.id.my_sign_rl);
		((EditText) profile.findViewById(R.id.my_sign_et)).setText("今天不开心");
		click(profile, R.id.my_sexual_female_rb);
		click(profile, R.id.my_age_90_rb);
		click(profile, R.id.my_city_more_ll);
		// Looking the province up by name keeps the test independent of list order; the second
		// dialog lists its cities, and item 0 is taken.
		List<String> provinces = Arrays.asList(Area.GetProvince());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(provinces.indexOf("浙江"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The chosen city replaces the label of the "more" row.
		assertEquals("杭州", ((TextView) profile.findViewById(R.id.my_more_tv)).getText().toString());

		save(profile, "保存成功！");
		JSONObject stored = server.user(me.getId());
		assertEquals("小红", stored.getString("nickname"));
		assertEquals("今天不开心", stored.getString("sign"));
		assertEquals("女", stored.getString("sex"));
		assertEquals("90", stored.getString("age"));
		assertEquals("浙江", stored.getString("province"));
		assertEquals("杭州", stored.getString("city"));
		// The newest upload is the head photo; its bucket and a file name built from the user id
		// are fixed, and the saved headphoto is the URL the upload returned.
		JSONObject upload = server.uploads().get(server.uploads().size() - 1);
		assertEquals("user-profile-imgs", upload.getString("bucketName"));
		assertEquals("user_head_" + me.getId() + ".jpg", upload.getString("fileName"));
		assertEquals(upload.getString("url"), stored.getString("headphoto"));
		assertArrayEquals(cropped, server.file(stored.getString("headphoto")));
		// back in view mode
		assertEquals("小红", ((TextView) profile.findViewById(R.id.my_nickname_tv)).getText().toString());
		// After the save the tab is back in view mode, so the button is disabled again.
		assertFalse(complete.isEnabled());
	}

	@Test
	public void afterAFirstRegistrationHomeFocusesTheTabToCompleteIt() throws Exception {
		UserDto me = signIn(newAccount("first"), "女");
		// The first-login flag makes Home open on tab index 4 and puts the profile tab into
		// registration mode.
		SBDApplication.getInstance().mFirstLogin = true;
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(4, ((TabHost) home.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals(View.GONE, home.findViewById(R.id.fl_cover).getVisibility());
		ProfileActivity profile = (ProfileActivity) home.getLocalActivityManager().getCurrentActivity();
		Button complete = (Button) profile.findViewById(R.id.my_complete_btn);
		assertEquals("完成注册", complete.getText().toString());
		assertTrue(complete.isEnabled());
		// Registration mode hides settings and history and shows the nickname editor at once.
		assertEquals(View.GONE, profile.findViewById(R.id.btn_setting).getVisibility());
		assertEquals(View.GONE, profile.findViewById(R.id.my_histroy_btn).getVisibility());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.my_nickname_et).getVisibility());

		click(profile, R.id.my_age_80_rb);
		save(profile, "保存成功！");
		assertEquals("80", server.user(me.getId()).getString("age"));
		// A successful save switches the tab back to normal mode and clears the first-login flag.
		assertEquals("保存信息", complete.getText().toString());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_setting).getVisibility());
		assertFalse(SBDApplication.getInstance().mFirstLogin);
	}

	@Test
	public void historyFeedbackAndSettingsOpenTheirScreens() throws Exception {
		signIn(newAccount("btn"), "男");
		ProfileActivity profile = openProfileTab();
		// getNextStartedActivity takes the intent off the queue, so each check sees only its own
		// click's screen.
		click(profile, R.id.my_histroy_btn);
		assertEquals(MyRevelationActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		click(profile, R.id.abc_feedback_ll);
		assertEquals(FeedbackActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
		click(profile, R.id.btn_setting);
		assertEquals(UserSettingsActivity.class.getName(),
				shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMunicipalityUnderMoreReplacesATickedPresetCity() throws Exception {
		UserDto me = signIn(newAccount("city"), "男");
		ProfileActivity profile = openProfileTab();
		// A preset city is ticked first so the test can show that the "more" choice replaces it.
		click(profile, R.id.my_city_gz_rb);
		click(profile, R.id.my_city_more_ll);
		// A municipality needs only one dialog item: no city dialog follows, and it is stored as
		// both province and city.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(Arrays.asList(Area.GetProvince()).indexOf("重庆"));
		assertEquals("重庆", ((TextView) profile.findViewById(R.id.my_more_tv)).getText().toString());

		save(profile, "保存成功！");
		assertEquals("重庆", server.user(me.getId()).getString("province"));
		assertEquals("重庆", server.user(me.getId()).getString("city"));
	}

	@Test
	@Config(shadows = ShadowSharePoster.class)
	public void theShareRowPostsTheAppToAPickedPlatform() throws Exception {
		signIn(newAccount("share"), "女");
		ProfileActivity profile = openProfileTab();
		click(profile, R.id.my_share_rl);
		UMShareDialog sheet = (UMShareDialog) ShadowDialog.getLatestDialog();
		assertTrue(sheet.isShowing());
		sheet.findViewById(R.id.um_share_qq).performClick();
		assertEquals(SHARE_MEDIA.QQ, ShadowSharePoster.sPlatform);
		// The second posted text carries the app's share message.
		assertTrue(ShadowSharePoster.sPosted[1].contains("这款挖秘密的应用要火了"));
	}

	@Test
	public void anEmptyNicknameOrAFailedSaveStoresNothingAndLetsTheUserRetry() throws Exception {
		UserDto me = signIn(newAccount("empty"), "男");
		ProfileActivity profile = openProfileTab();
		PhotoApps.takeAndCrop(profile);
		Button complete = (Button) profile.findViewById(R.id.my_complete_btn);
		waitUntil("save to be offered", complete::isEnabled);
		click(profile, R.id.my_nickname_rl);
		((EditText) profile.findViewById(R.id.my_nickname_et)).setText("");
		save(profile, "昵称不能为空！");
		assertFalse("the spinner is gone", ShadowDialog.getLatestDialog().isShowing());
		assertTrue("save can be tapped again", complete.isEnabled());
		assertEquals(me.getNickname(), server.user(me.getId()).getString("nickname"));

		// a user the server doesn't know: the save fails
		me.setId("99999999");
		SBDApplication.getInstance().setCurrentUser(me);
		// A new tab instance reads the changed current user.
		profile = openProfileTab();
		click(profile, R.id.my_sexual_female_rb);
		save(profile, "保存失败，请稍后再试！");
		// After the failed save, the button is enabled again for a retry.
		assertTrue(profile.findViewById(R.id.my_complete_btn).isEnabled());
	}

	/** The system may rebuild the tab while the camera is in front: the shot is still cropped and saved. */
	@Test
	public void aCameraPhotoIsSavedWhenTheTabWasRebuiltMeanwhile() throws Exception {
		UserDto me = signIn(newAccount("rebuilt"), "男");
		// The controller is kept so takeAndCrop can rebuild the tab, using the same lifecycle as
		// openProfileTab.
		ActivityController<ProfileActivity> tab = Robolectric.buildActivity(ProfileActivity.class).create().start().postCreate(null).resume();
		byte[] cropped = PhotoApps.takeAndCrop(tab.get(), tab);
		// Read after the photo flow, because the rebuild leaves a new instance in the controller.
		ProfileActivity profile = tab.get();
		waitUntil("save to be offered", profile.findViewById(R.id.my_complete_btn)::isEnabled);
		save(profile, "保存成功！");
		assertArrayEquals(cropped, server.file(server.user(me.getId()).getString("headphoto")));
	}
}
