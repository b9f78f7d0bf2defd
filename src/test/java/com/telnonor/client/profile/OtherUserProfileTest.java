/*
 * Checks another user's profile card, which is built from a UserDto passed as the "UserDto" extra.
 * The test first uploads a small file under the signed-in account so the card's head photo URL
 * points at something the server can serve. It then checks the text fields, the photo viewer
 * started by a tap once the photo has downloaded, and the copy action behind a long press.
 */
package com.telnonor.client.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.ShowUserInfoActivity;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Another user's profile card (ShowUserInfoActivity, started with the user as extra "UserDto"). */
@RunWith(RobolectricTestRunner.class)
public class OtherUserProfileTest extends AppTestCase {

	@Test
	public void theCardShowsTheUserHisPhotoOpensAndLongPressCopies() throws Exception {
		UserDto me = signIn(newAccount("me"), "男");
		// A one-element array lets the anonymous handler report back; null means the upload is
		// still pending.
		final String[] url = {null};
		// Real bytes are uploaded so the card's photo URL resolves to a file the server can
		// return.
		SbdClient.upload(SBDApplication.getInstance(), me.getId(), "user-profile-imgs", "user_head_x.jpg",
				new ByteArrayInputStream(new byte[] {1, 2, 3, 4}), "image/jpeg",
				new HttpResponseHandler<UploadFileResponseDto>() {
					@Override
					public void onSuccess(UploadFileResponseDto result) {
						url[0] = result.getUrl();
					}

					@Override
					public void onFailure(int code, String error) {
						// Failure also stores a non-null value, so the wait below ends instead of
						// running to its limit.
						url[0] = "";
					}
				});
		waitUntil("the photo upload", () -> url[0] != null);
		UserDto other = new UserDto();
		// Every field shown comes from this object, so the id needs no matching server account.
		other.setId("424242");
		other.setNickname("隔壁老王");
		other.setSex("男");
		other.setCity("成都");
		other.setAge("80");
		other.setSign("人生苦短");
		// The suffix makes the photo URL differ on every run while still reaching the uploaded
		// file.
		other.setHeadphoto(url[0] + "?t=" + System.nanoTime());
		ShowUserInfoActivity card = Robolectric.buildActivity(ShowUserInfoActivity.class,
				new Intent(SBDApplication.getInstance(), ShowUserInfoActivity.class).putExtra("UserDto", other))
				.setup().get();
		assertEquals("隔壁老王", text(card, R.id.user_nickname_tv));
		assertEquals("男", text(card, R.id.user_sexual_tv));
		assertEquals("成都", text(card, R.id.user_city_tv));
		assertEquals("80", text(card, R.id.user_age_tv));
		assertEquals("人生苦短", text(card, R.id.user_sign_TV));

		ImageView head = (ImageView) card.findViewById(R.id.user_head_pic_iv);
		// The tap is repeated inside the wait because it starts a viewer only after the photo has
		// downloaded; peek leaves the intent for the get below.
		waitUntil("the photo download", () -> {
			head.performClick();
			return shadowOf(card).peekNextStartedActivity() != null;
		});
		Intent view = shadowOf(card).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		// The viewer receives a data uri with a path, not just a MIME type.
		assertNotNull(view.getData().getPath());

		ClipboardManager clipboard = (ClipboardManager) card.getSystemService(Context.CLIPBOARD_SERVICE);
		card.findViewById(R.id.user_nickname_tv).performLongClick();
		// The long press opens a dialog whose first item copies the field's text.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("隔壁老王", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		card.findViewById(R.id.user_sign_TV).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The same action on the sign field replaces the clipboard with that field's text.
		assertEquals("人生苦短", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	/**
	 * Reads a TextView's current text by id from the card.
	 */
	private static String text(ShowUserInfoActivity card, int id) {
		return ((TextView) card.findViewById(id)).getText().toString();
	}
}
