/*
 * Tests cracking another user's secret. SecretSteps buries it for an owner made before each test,
 * digs it up into DecryptActivity (grid) or JigsawDecryptActivity, and the test follows it to the
 * success or fail screen. Each screen change is awaited through next, and the server's record is
 * read through stored, which relies on the cleared service holding only this test's secret. The
 * later steps on DecryptSuccessActivity cover the owner, voice playback, votes, chat and the
 * jigsaw's share dialog, checked both on screen and in the record's crackers, failers and votes.
 */
package com.telnonor.client.secret;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DecryptActivity;
import com.telnonor.client.activity.DecryptFailActivity;
import com.telnonor.client.activity.DecryptSuccessActivity;
import com.telnonor.client.activity.DigSecretActivity;
import com.telnonor.client.activity.IMDetailActivity;
import com.telnonor.client.activity.JigsawDecryptActivity;
import com.telnonor.client.activity.ShowUserInfoActivity;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.harness.ShadowSharePoster;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.widget.UMShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Crack a grid or jigsaw secret, read it, vote, chat, share; the failure screen. */
@RunWith(RobolectricTestRunner.class)
public class CrackTest extends AppTestCase {

	/**
	 * The owner's id from addUser; the profile, chat and owner-name checks compare against it.
	 */
	private String mOwner;
	private UserDto mMe;

	@Before
	public void aSecretOfSomeoneElse() throws Exception {
		server.secretService().clear();
		mOwner = server.addUser(newAccount("owner"), "123456", "主人", "女");
		// With a null head photo, the success screen has to show the owner without one.
		server.setHeadphoto(mOwner, null);
		// The cracker's id is what crackers and failers must contain and what votes is keyed by.
		mMe = signIn(newAccount("cracker"), "男");
	}

	private static <T extends Activity> T open(Intent intent, Class<T> cls) {
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static Intent next(Activity screen, String what) {
		// peek leaves the intent in place, so polling does not consume it; get then takes it.
		waitUntil(what, () -> shadowOf(screen).peekNextStartedActivity() != null);
		return shadowOf(screen).getNextStartedActivity();
	}

	private JSONObject stored() {
		return server.secretService().secrets().get(0);
	}

	@Test
	public void theRightCellOpensTheSecretAndItsOwner() throws Exception {
		// Buried with key 7. A tap on cell 2 first shows that one miss does not end the attempt
		// before the right cell.
		SecretSteps.bury(mOwner, "我喜欢你", "7");
		DecryptActivity grid = open(SecretSteps.digUp(), DecryptActivity.class);
		assertEquals("左上角", ((TextView) grid.findViewById(R.id.decypt_user_tip_tv)).getText().toString());
		grid.findViewById(R.id.select_descryt_position_2).performClick();
		grid.findViewById(R.id.select_descryt_position_7).performClick();
		DecryptSuccessActivity read = open(next(grid, "the success screen"), DecryptSuccessActivity.class);
		// The server lists the cracker once the right cell is hit.
		assertTrue(stored().getJSONArray("crackers").toString().contains(mMe.getId()));

		assertEquals("我喜欢你", ((TextView) read.findViewById(R.id.decypt_success_anwser_text)).getText().toString());
		final TextView name = (TextView) read.findViewById(R.id.decypt_success_owner_name);
		// The owner's name loads apart from the secret, so it is awaited.
		waitUntil("the owner", () -> "主人".equals(name.getText().toString()));
		read.findViewById(R.id.decypt_success_owner_header).performClick();
		Intent profile = shadowOf(read).getNextStartedActivity();
		assertEquals(ShowUserInfoActivity.class.getName(), profile.getComponent().getClassName());
		// The profile screen gets the owner as a parcelable UserDto under the key UserDto.
		assertEquals(mOwner, ((UserDto) profile.getParcelableExtra("UserDto")).getId());
	}

	@Test
	public void threeMissesShowTheFailScreenWhichGoesBackToDigging() throws Exception {
		SecretSteps.bury(mOwner, "猜不到", "9");
		DecryptActivity grid = open(SecretSteps.digUp(), DecryptActivity.class);
		// Three wrong cells, 1, 2 and 3, against key 9. Afterwards cell 9 is disabled, so no
		// further tap counts.
		grid.findViewById(R.id.select_descryt_position_1).performClick();
		grid.findViewById(R.id.select_descryt_position_2).performClick();
		grid.findViewById(R.id.select_descryt_position_3).performClick();
		assertTrue(!grid.findViewById(R.id.select_descryt_position_9).isEnabled());
		// The failure reaches the server as one entry in failers.
		waitUntil("the report", () -> stored().getJSONArray("failers").length() == 1);
		// One shadow second is idled before next polls for the fail screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		DecryptFailActivity fail = open(next(grid, "the fail screen"), DecryptFailActivity.class);
		// Two more shadow seconds on the fail screen lead to DigSecretActivity without any tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(DigSecretActivity.class.getName(), shadowOf(fail).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(shadows = ShadowSharePoster.class)
	public void restoringThePictureOpensTheSecretWithTheTimeAndTheShareSheetPostsIt() throws Exception {
		// Key 102345678 differs from 012345678 only in its first two tiles, so tapping tiles 0 and
		// 1 restores the picture.
		SecretSteps.bury(mOwner, "拼好了", "102345678");
		JigsawDecryptActivity jigsaw = open(SecretSteps.digUp(), JigsawDecryptActivity.class);
		final View first = jigsaw.findViewById(R.id.jigsaw_descryt_position_0);
		final View second = jigsaw.findViewById(R.id.jigsaw_descryt_position_1);
		// Both tiles must have bitmaps before they are tapped and swapped.
		waitUntil("the tiles", () -> first.getBackground() instanceof BitmapDrawable && second.getBackground() instanceof BitmapDrawable);
		first.performClick();
		second.performClick();
		DecryptSuccessActivity read = open(next(jigsaw, "the success screen"), DecryptSuccessActivity.class);
		assertTrue(stored().getJSONArray("crackers").toString().contains(mMe.getId()));
		assertEquals("拼好了", ((TextView) read.findViewById(R.id.decypt_success_anwser_text)).getText().toString());

		// After success, the latest dialog is the jigsaw result, with the solve time and a level
		// image.
		Dialog done = ShadowDialog.getLatestDialog();
		assertEquals("1 秒", ((TextView) done.findViewById(R.id.jigsaw_decrypt_time_spend)).getText().toString());
		ImageView level = (ImageView) done.findViewById(R.id.jigsaw_decrypt_level_name);
		assertEquals(R.drawable.level_ic_4, shadowOf(level.getDrawable()).getCreatedFromResId());
		done.findViewById(R.id.jigsaw_decrypt_dialog_share_content).performClick();
		UMShareDialog sheet = (UMShareDialog) ShadowDialog.getLatestDialog();
		sheet.findViewById(R.id.um_share_weixin).performClick();
		// ShadowSharePoster, installed through @Config, records the platform and the posted
		// strings in static fields.
		assertEquals(SHARE_MEDIA.WEIXIN, ShadowSharePoster.sPlatform);
		// Index 1 holds the text with the solve time, and index 2 ends with the query string
		// asserted here.
		assertTrue(ShadowSharePoster.sPosted[1].contains("解密大师 称号，只用了 1秒"));
		assertTrue(ShadowSharePoster.sPosted[2].endsWith("?s=1&os=1"));
	}

	@Test
	public void aVoiceSecretIsDownloadedAndPlayed() throws Exception {
		// A duration of 3500 ms shows as toShowAudioLengthText(3), so 3.5 s is displayed as 3.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
		// Buried with the owner's uploaded three-byte voice; tapping cell 3 below opens it.
		SecretSteps.bury(mOwner, "2", SecretSteps.uploadVoice(mOwner, new byte[] {5, 6, 7}), "3");
		DecryptActivity grid = open(SecretSteps.digUp(), DecryptActivity.class);
		grid.findViewById(R.id.select_descryt_position_3).performClick();
		DecryptSuccessActivity read = open(next(grid, "the success screen"), DecryptSuccessActivity.class);
		assertEquals(View.VISIBLE, read.findViewById(R.id.decypt_success_anwser_audio_rl).getVisibility());
		final TextView length = (TextView) read.findViewById(R.id.decypt_success_anwser_audio_length_tv);
		waitUntil("the voice downloaded", () -> length.getText().length() > 0);
		assertEquals(ChatContent.toShowAudioLengthText(3), length.getText().toString());

		final ImageView play = (ImageView) read.findViewById(R.id.decypt_success_anwser_audio_iv);
		play.performClick();
		// Playback is detected by the play icon changing to audio_msg_play_ic.
		waitUntil("playing", () -> shadowOf(play.getDrawable()).getCreatedFromResId() == R.drawable.audio_msg_play_ic);
	}

	@Test
	public void votingAndChattingWithTheOwner() throws Exception {
		SecretSteps.bury(mOwner, "有料吗", "1");
		DecryptActivity grid = open(SecretSteps.digUp(), DecryptActivity.class);
		grid.findViewById(R.id.select_descryt_position_1).performClick();
		DecryptSuccessActivity read = open(next(grid, "the success screen"), DecryptSuccessActivity.class);
		final TextView name = (TextView) read.findViewById(R.id.decypt_success_owner_name);
		waitUntil("the owner without a head photo", () -> "主人".equals(name.getText().toString()));

		// After the justice_true tap, the chat entry appears and the vote row hides; the wait is
		// on the chat entry.
		read.findViewById(R.id.decypt_success_justice_true).performClick();
		final View chat = read.findViewById(R.id.decypt_success_im);
		waitUntil("the vote", () -> chat.getVisibility() == View.VISIBLE);
		assertEquals("该秘密已被您标记为有料", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, read.findViewById(R.id.decypt_success_justice_ll).getVisibility());
		// votes maps the voter's id to "1" for this choice and to "0" for justice_false, as
		// boringGoesOnDigging shows.
		assertEquals("1", stored().getJSONObject("votes").getString(mMe.getId()));

		chat.performClick();
		Intent im = shadowOf(read).getNextStartedActivity();
		assertEquals(IMDetailActivity.class.getName(), im.getComponent().getClassName());
		// The chat opens with the owner's id under chat_uid.
		assertEquals(mOwner, im.getStringExtra("chat_uid"));
	}

	@Test
	public void boringGoesOnDigging() throws Exception {
		SecretSteps.bury(mOwner, "无聊", "2");
		DecryptActivity grid = open(SecretSteps.digUp(), DecryptActivity.class);
		grid.findViewById(R.id.select_descryt_position_2).performClick();
		DecryptSuccessActivity read = open(next(grid, "the success screen"), DecryptSuccessActivity.class);
		read.findViewById(R.id.decypt_success_justice_false).performClick();
		// The boring vote closes the screen and restarts digging at once, while the vote reaches
		// the server later, hence the wait.
		assertTrue(read.isFinishing());
		assertEquals(DigSecretActivity.class.getName(), shadowOf(read).getNextStartedActivity().getComponent().getClassName());
		waitUntil("the vote", () -> stored().getJSONObject("votes").has(mMe.getId()));
		assertEquals("0", stored().getJSONObject("votes").getString(mMe.getId()));
	}

	@Test
	public void leavingAJigsawHalfDoneStopsItsClock() throws Exception {
		SecretSteps.bury(mOwner, "没拼完", "102345678");
		ActivityController<JigsawDecryptActivity> screen = Robolectric.buildActivity(JigsawDecryptActivity.class, SecretSteps.digUp()).setup();
		final View first = screen.get().findViewById(R.id.jigsaw_descryt_position_0);
		waitUntil("the tiles", () -> first.getBackground() instanceof BitmapDrawable);
		first.performClick();
		// The screen is destroyed with the puzzle half done; its timer text must then stay frozen.
		screen.pause().stop().destroy();
		TextView clock = (TextView) screen.get().findViewById(R.id.decypt_timer_tv);
		String stopped = clock.getText().toString();
		// Three shadow seconds would move a running clock, so the text must still equal the one
		// read right after destroy.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(stopped, clock.getText().toString());
	}
}
