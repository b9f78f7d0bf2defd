/*
 * Helpers the secret tests share, each turning an asynchronous operation of the app into a
 * blocking step. bury and uploadVoice call SbdClient with a handler that writes its outcome into a
 * one-element array, then poll with AppTestCase.waitUntil until that slot fills. digUp drives a
 * fresh DigSecretActivity for whichever user is signed in and returns the Intent the dig started.
 */
package com.telnonor.client.secret;

import static com.telnonor.client.harness.AppTestCase.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.telnonor.client.R;
import com.telnonor.client.activity.DigSecretActivity;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.AddJigsawSecretDto;
import com.telnonor.client.interfaces.dtos.AddSecretDto;
import com.telnonor.client.interfaces.dtos.AddSecretResultDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the secret tests share: an owner's secret buried through the app's client, a dig through the dig screen. */
final class SecretSteps {

	static void bury(String ownerId, String content, String key) {
		// Defaults to type "1", a text secret.
		bury(ownerId, "1", content, key);
	}

	/** Buries a secret of ownerId (type "1" text, "2" voice url): in grid cell key ("1".."9") or, with a 9-digit key, as a jigsaw. */
	static void bury(String ownerId, String type, String content, String key) {
		// The one-element array lets the anonymous handler hand back a value. It holds the result
		// DTO on success or the error string on failure, so null means no answer yet.
		final Object[] done = {null};
		HttpResponseHandler<AddSecretResultDto> handler = new HttpResponseHandler<AddSecretResultDto>() {
			@Override
			public void onSuccess(AddSecretResultDto result) {
				done[0] = result;
			}

			@Override
			public void onFailure(int code, String error) {
				done[0] = error;
			}
		};
		// A one-character key selects a grid secret in that cell through addSecret. Any longer
		// key, for example "102345678", is sent as a jigsaw through addSecretV2.
		if (key.length() == 1) {
			AddSecretDto dto = new AddSecretDto();
			dto.setContent(content);
			dto.setPhotopath("system://store_bg_defualt2");
			dto.setTip("左上角");
			dto.setNumber("2");
			dto.setSudoku(key);
			dto.setType(type);
			SbdClient.addSecret(RuntimeEnvironment.getApplication(), ownerId, dto, handler);
		} else {
			AddJigsawSecretDto dto = new AddJigsawSecretDto();
			dto.setContent(content);
			dto.setPhotopath("system://store_jigsaw_bg_defualt");
			dto.setTip("");
			dto.setNumber("2");
			dto.setJigsaw(key);
			dto.setType(type);
			SbdClient.addSecretV2(RuntimeEnvironment.getApplication(), ownerId, dto, handler);
		}
		waitUntil("the secret buried", () -> done[0] != null);
		// A failure leaves a String in the slot, which becomes an assertion error carrying the
		// server's message.
		if (!(done[0] instanceof AddSecretResultDto)) {
			throw new AssertionError("bury failed: " + done[0]);
		}
	}

	/** Uploads a recording of ownerId as the store screens do; returns its url. */
	static String uploadVoice(String ownerId, byte[] data) {
		final String[] url = {null};
		// Only onSuccess is overridden, so a failed upload leaves url[0] null and the wait below
		// cannot succeed.
		SbdClient.upload(RuntimeEnvironment.getApplication(), ownerId, "user-secret-audios", "s_" + ownerId + ".3gp",
				new ByteArrayInputStream(data), "audio/amr", new HttpResponseHandler<UploadFileResponseDto>() {
					@Override
					public void onSuccess(UploadFileResponseDto result) {
						url[0] = result.getUrl();
					}
				});
		waitUntil("the upload", () -> url[0] != null);
		return url[0];
	}

	/** Opens the dig screen of the signed-in user, digs, and returns the screen it opens after the animation. */
	static Intent digUp() {
		DigSecretActivity dig = Robolectric.buildActivity(DigSecretActivity.class).setup().get();
		final TextView count = (TextView) dig.getSupportActionBar().getCustomView().findViewById(R.id.abc_search_chance_count_tv);
		// The count is empty until the screen has loaded the user's shovels, and digging before
		// then would race that load.
		waitUntil("the shovels", () -> !count.getText().toString().isEmpty());
		// A dig that the server answers lowers the shown count by one, for example "3" to "2".
		// Reaching that value is the sign the answer arrived.
		final String after = String.valueOf(Integer.parseInt(count.getText().toString()) - 1);
		dig.findViewById(R.id.dig_btn).performClick();
		waitUntil("the dig answer", () -> count.getText().toString().equals(after));
		// Four seconds of main-looper time cover the dig animation, after which the found secret's
		// screen has been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		// Returns null when nothing was started, for example when the dig found no secret.
		return shadowOf(dig).getNextStartedActivity();
	}
}
