/*
 * Tests the my-info screen in its two modes. One is "my_center", reached through the secret tab's
 * action-bar button, which shows logout and share. The other is "regist_success", which completes
 * a registration. The helpers open the screen from the intent the tab recorded and press the
 * positive button of titled confirm dialogs. The tests cover photo upload through PhotoApps, field
 * saving, the prompt before leaving with changes, logout with removal of local chats, and a camera
 * shot that survives a rebuild.
 */
package com.telnonor.client.profile;

import static com.telnonor.client.profile.PhotoApps.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telnonor.client.R;
import com.telnonor.client.activity.MainActivity;
import com.telnonor.client.activity.PersonalInfoActivity;
import com.telnonor.client.activity.RegisterActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.widget.UMShareDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** "My info" (PersonalInfoActivity): from the secret tab's "我的", and in registration mode. */
@RunWith(RobolectricTestRunner.class)
public class PersonalInfoJobsTest extends AppTestCase {

	/** The secret tab (MainActivity) and its action-bar "我的", which starts my info. */
	private static PersonalInfoActivity openFromSecretTab() {
		// The button sits in the action bar's custom view rather than the layout. Robolectric only
		// records the intent it starts, so the test opens that intent itself.
		MainActivity secret = Robolectric.buildActivity(MainActivity.class).setup().get();
		secret.getSupportActionBar().getCustomView().findViewById(R.id.my_centry).performClick();
		Intent intent = shadowOf(secret).getNextStartedActivity();
		assertEquals("my_center", intent.getStringExtra("come_from"));
		return open(intent);
	}

	/**
	 * setup runs create through resume, so the screen is fully built on return.
	 */
	private static PersonalInfoActivity open(Intent intent) {
		return (PersonalInfoActivity) Robolectric.buildActivity(PersonalInfoActivity.class, intent).setup().get();
	}

	/**
	 * Checks the title first so the wrong dialog cannot be confirmed. Draining the main looper
	 * afterwards lets the button's posted work finish.
	 */
	private static AlertDialog confirm(String title) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		return dialog;
	}

	@Test
	public void aNewUserWithoutAPhotoSavesAGalleryPhotoAndHisFields() throws Exception {
		// The head photo is cleared on the current user so the screen starts without one.
		UserDto me = signIn(newAccount("info"), "男");
		me.setHeadphoto(null);
		SBDApplication.getInstance().setCurrentUser(me);
		PersonalInfoActivity info = openFromSecretTab();
		// The my_center mode shows both the logout and the share rows.
		assertEquals(View.VISIBLE, info.findViewById(R.id.my_quit_accout_btn).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.my_share_rl).getVisibility());
		Button complete = (Button) info.findViewById(R.id.my_complete_btn);
		assertEquals("保存信息", complete.getText().toString());

		// The save button becomes enabled only once the crop result is back, hence the wait.
		byte[] cropped = PhotoApps.pickAndCrop(info);
		waitUntil("save to be offered", complete::isEnabled);
		((EditText) info.findViewById(R.id.my_nickname_et)).setText("阿明");
		((EditText) info.findViewById(R.id.my_sign_et)).setText("晴");
		// A preset city radio fills both province and city, as the stored values below show.
		click(info, R.id.my_age_70_rb);
		click(info, R.id.my_city_sz_rb);
		click(info, R.id.my_complete_btn);
		waitUntil("saved", () -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));

		JSONObject stored = server.user(me.getId());
		assertEquals("阿明", stored.getString("nickname"));
		assertEquals("晴", stored.getString("sign"));
		assertEquals("70", stored.getString("age"));
		assertEquals("广东", stored.getString("province"));
		assertEquals("深圳", stored.getString("city"));
		// The uploaded file must equal the cropped bytes exactly, so the crop output is sent
		// without re-encoding.
		assertArrayEquals(cropped, server.file(stored.getString("headphoto")));
		// After a save nothing is pending, the button is disabled again, and finish closes at
		// once.
		assertFalse(complete.isEnabled());
		info.finish();
		assertTrue("nothing unsaved: it closes at once", info.isFinishing());
	}

	@Test
	public void afterRegistrationSavingCompletesItAndCloses() throws Exception {
		UserDto me = signIn(newAccount("reg"), "女");
		// The "regist_success" mode changes the button's label and behaviour.
		PersonalInfoActivity info = open(new Intent(SBDApplication.getInstance(), PersonalInfoActivity.class)
				.putExtra("come_from", "regist_success"));
		Button complete = (Button) info.findViewById(R.id.my_complete_btn);
		assertEquals("完成注册", complete.getText().toString());
		// Save is enabled from the start, with no edit needed, unlike in my_center mode.
		assertTrue(complete.isEnabled());
		assertEquals(View.GONE, info.findViewById(R.id.my_quit_accout_btn).getVisibility());

		// Only the sex is changed; the stored city "北京" comes from the screen's default, since the
		// test picks none.
		click(info, R.id.my_sexual_female_rb);
		click(info, R.id.my_complete_btn);
		waitUntil("done", () -> "登陆成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("女", server.user(me.getId()).getString("sex"));
		assertEquals("北京", server.user(me.getId()).getString("city"));
		// A registration save also closes the screen.
		assertTrue(info.isFinishing());
	}

	@Test
	public void shareOpensTheShareSheetAndLeavingWithChangesAsksFirst() throws Exception {
		signIn(newAccount("share"), "男");
		PersonalInfoActivity info = openFromSecretTab();
		click(info, R.id.my_share_rl);
		assertTrue(ShadowDialog.getLatestDialog() instanceof UMShareDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The share sheet is dismissed so the next latest dialog is the leave prompt.
		ShadowDialog.getLatestDialog().dismiss();

		// A single radio change is enough to make finish hold back and ask.
		click(info, R.id.my_sexual_female_rb);
		info.finish();
		assertFalse(info.isFinishing());
		confirm("您是否放弃改动资料");
		assertTrue(info.isFinishing());
	}

	@Test
	public void logoutForgetsTheUserAndHisChatsAndShowsTheSignIn() throws Exception {
		UserDto me = signIn(newAccount("quit"), "男");
		// A local chat row for this user lets the logout's wipe be seen.
		ChatContentDAO chats = SBDDAOFactory.getDAO(ChatContentDAO.class);
		ChatContent chat = new ChatContent("在吗", 1000L, true, true);
		chat.fromUid = me.getId();
		chat.toUid = "10001";
		chats.add(chat);
		PersonalInfoActivity info = openFromSecretTab();

		click(info, R.id.my_quit_accout_btn);
		confirm("确定退出帐号(将清除私信记录)");
		// The user is cleared at once, but the chats go later, hence the wait below.
		assertNull(SBDApplication.getInstance().getCurrentUser());
		assertEquals(RegisterActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		assertTrue(info.isFinishing());
		waitUntil("the chats to go", () -> chats.getChatContentList(me.getId(), "10001").isEmpty());
	}

	/** The system may rebuild the screen while the camera is in front: the shot is still cropped and saved. */
	@Test
	public void aCameraPhotoIsSavedWhenTheScreenWasRebuiltMeanwhile() throws Exception {
		UserDto me = signIn(newAccount("rebuilt"), "女");
		// The controller is kept so takeAndCrop can rebuild the screen while the camera is in
		// front.
		ActivityController<PersonalInfoActivity> screen = Robolectric.buildActivity(PersonalInfoActivity.class,
				new Intent(SBDApplication.getInstance(), PersonalInfoActivity.class).putExtra("come_from", "my_center")).setup();
		byte[] cropped = PhotoApps.takeAndCrop(screen.get(), screen);
		// Read again after the photo flow, because the rebuild leaves the controller holding a new
		// instance.
		PersonalInfoActivity info = screen.get();
		waitUntil("save to be offered", info.findViewById(R.id.my_complete_btn)::isEnabled);
		click(info, R.id.my_complete_btn);
		waitUntil("saved", () -> "保存成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertArrayEquals(cropped, server.file(server.user(me.getId()).getString("headphoto")));
	}
}
