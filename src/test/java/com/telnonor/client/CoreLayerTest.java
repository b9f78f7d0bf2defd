/*
 * Tests the client's core layers against the AppTestCase server: SbdClient answers and failures,
 * saving the current user and broadcasting MY_USER_UPDATE, chat storage through the DAO, uploads,
 * circle search, the black list, resetting the default circle, restoring the audio mode, and
 * signing storage URLs. Asynchronous calls write into one-element arrays that the anonymous
 * handlers can change, then the test waits with waitUntil. Where a callback is posted to the main
 * looper, the test drains it with ShadowLooper instead.
 */
package com.telnonor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.BaiduBosClient;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.PageRevelationCircleDto;
import com.telnonor.client.interfaces.dtos.RevelationCircleDto;
import com.telnonor.client.interfaces.dtos.UploadFileResponseDto;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.tools.AudioRecorderHelper;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.JSONHelper;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest extends AppTestCase {

	@Test
	public void anErrorAnswerReachesOnFailureWithItsCode() {
		// 0 means no answer yet; onSuccess writes -1 so that an unexpected success ends the wait
		// and fails the 404 check.
		final int[] code = {0};
		final String[] message = {null};
		SbdClient.getUser("no-such-user", new HttpResponseHandler<UserDto>() {
			@Override
			public void onSuccess(UserDto result) {
				code[0] = -1;
			}

			@Override
			public void onFailure(int c, String error) {
				code[0] = c;
				message[0] = error;
			}
		});
		waitUntil("the answer", () -> code[0] != 0);
		assertEquals(404, code[0]);
		assertNotNull(message[0]);
	}

	@Test
	public void anAnswerWaitingForTheMainThreadSurvivesACollection() throws Exception {
		final UserDto[] user = {null};
		// The user "0" on the server is expected to have the nickname 系统.
		SbdClient.getUser("0", new HttpResponseHandler<UserDto>() {
			@Override
			public void onSuccess(UserDto result) {
				user[0] = result;
			}
		});
		// the loopback server answers long before this; the answer waits on the main looper
		Thread.sleep(1000);
		// A collection runs while the answer is still queued; the handler must stay reachable even
		// though the test itself keeps no reference to it.
		System.gc();
		waitUntil("the answer", () -> user[0] != null);
		assertEquals("系统", user[0].getNickname());
	}

	@Test
	public void theCurrentUserSurvivesARestartAndIsBroadcastOnlyOnAChange() throws Exception {
		SBDApplication app = SBDApplication.getInstance();
		final int[] updates = {0};
		MessageCallback counter = new MessageCallback() {
			@Override
			public void onReceiveMessage(Message message) {
				updates[0]++;
			}
		};
		// The counter is registered before signIn so that the sign-in broadcast is counted;
		// idleMainLooper then delivers it.
		app.getMessagePump().register(Message.Type.MY_USER_UPDATE, counter);
		UserDto user = signIn(newAccount("core"), "女");
		ShadowLooper.idleMainLooper();
		assertEquals(1, updates[0]);

		// A JSON round trip gives an equal but separate object, so "no change" must be judged by
		// content, not identity.
		app.setCurrentUser(JSONHelper.parseObject(JSONHelper.toJSON(user), UserDto.class));
		ShadowLooper.idleMainLooper();
		assertEquals("the same user again is no change", 1, updates[0]);

		// A second copy that differs only in its nickname, so exactly one more broadcast is
		// expected.
		UserDto renamed = JSONHelper.parseObject(JSONHelper.toJSON(user), UserDto.class);
		renamed.setNickname("新名字");
		app.setCurrentUser(renamed);
		ShadowLooper.idleMainLooper();
		assertEquals(2, updates[0]);

		// a new process: a new application object reads the saved user
		SBDApplication restarted = new SBDApplication();
		// Application.attach is not public, so reflection gives the new object the same base
		// context, and with it the same saved preferences, before onCreate runs.
		Method attach = Application.class.getDeclaredMethod("attach", Context.class);
		attach.setAccessible(true);
		attach.invoke(restarted, RuntimeEnvironment.getApplication().getBaseContext());
		restarted.onCreate();
		assertEquals(user.getId(), restarted.getCurrentUser().getId());
		assertEquals("新名字", restarted.getCurrentUser().getNickname());
	}

	@Test
	public void aChatMessageIsStoredAndReadBackThroughTheProvider() {
		ChatContentDAO dao = SBDDAOFactory.getDAO(ChatContentDAO.class);
		ChatContent sent = new ChatContent("你好", 1000L, true, true);
		sent.fromUid = "11";
		sent.toUid = "22";
		sent.msgId = "m1";
		// add reports one stored row.
		assertEquals(1, dao.add(sent));

		// Asking for the 22 and 11 pair finds the message sent from 11 to 22; the 22 and 33 pair
		// finds nothing.
		List<ChatContent> conversation = dao.getChatContentList("22", "11");
		assertEquals(1, conversation.size());
		assertEquals("你好", conversation.get(0).text);
		assertEquals("11", conversation.get(0).fromUid);
		assertTrue(dao.getChatContentList("22", "33").isEmpty());
	}

	@Test
	public void anUploadSendsTheWholeStreamWhateverItsAvailableCount() throws Exception {
		signIn(newAccount("upl"), "男");
		final String[] url = {null};
		// a stream made of two parts tells only the first part's size as available
		SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("abc".getBytes("UTF-8")),
				new ByteArrayInputStream("def".getBytes("UTF-8")));
		SbdClient.upload(RuntimeEnvironment.getApplication(), SBDApplication.getInstance().getCurrentUser().getId(),
				"b", "a.txt", in, "text/plain", new HttpResponseHandler<UploadFileResponseDto>() {
					@Override
					public void onSuccess(UploadFileResponseDto result) {
						url[0] = result.getUrl();
					}
				});
		waitUntil("the upload", () -> url[0] != null);
		// All six bytes must arrive even though available() reported only three.
		assertArrayEquals("abcdef".getBytes("UTF-8"), server.file(url[0]));
	}

	@Test
	public void aCircleSearchFindsANameWithAnAmpersandAndSpaces() {
		// The name contains '&' and spaces, which must survive encoding in the search request.
		String name = newAccount("甲") + " & 乙";
		String id = server.revelationService().addCircle(name);
		// A second circle named only the text before the first space, so a request that cut the
		// name at a space or '&' would match it as well and fail the size check.
		server.revelationService().addCircle(name.substring(0, name.indexOf(' ')));
		final List<?>[] found = {null};
		SbdClient.getCircles(RuntimeEnvironment.getApplication(), "", name, "1", 1, 20, new HttpResponseHandler<PageRevelationCircleDto>() {
			@Override
			public void onSuccess(PageRevelationCircleDto result) {
				found[0] = result.getContent();
			}
		});
		waitUntil("the search", () -> found[0] != null);
		assertEquals(1, found[0].size());
		assertEquals(id, ((RevelationCircleDto) found[0].get(0)).getId());
	}

	@Test
	public void theBlackListKeepsItsUidsAfterTheCacheIsCleaned() {
		BlackUidHelper.clean();
		BlackUidHelper.addToBlackList("u1");
		BlackUidHelper.clean();
		BlackUidHelper.addToBlackList("u2");
		// clean between the two adds must not lose u1; the saved value joins uids with '|' and
		// ends with one.
		assertEquals("u1|u2|", SBDApplication.getInstance().getPreferences().getString("pref_key_chat_uid_black_list", null));
	}

	@Test
	public void aNewUserDoesNotGetTheDefaultCircleOfTheUserBefore() throws Exception {
		SBDApplication app = SBDApplication.getInstance();
		signIn(newAccount("first"), "男");
		RevelationCircleDto circle = new RevelationCircleDto();
		circle.setId("1");
		circle.setName("第一个圈子");
		// Sets a default circle for the first user; setCurrentUser(null) signs out before the
		// second user signs in.
		app.setDefaultCircle(circle);
		app.setCurrentUser(null);
		signIn(newAccount("second"), "女");
		assertNull(app.getDefaultCircle());
	}

	@Test
	public void releasingTheAudioHelperPutsTheAudioModeBack() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// Adds a proximity sensor to the shadow sensor manager so that getDefaultSensor can return
		// one.
		Shadows.shadowOf(sensors).addSensor(proximity);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		AudioRecorderHelper helper = new AudioRecorderHelper();
		// something near the sensor
		helper.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {-1f}).build());
		// Something near the sensor switches the audio mode to in-call, and release must set it
		// back to normal.
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		helper.release();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
	}

	@Test
	public void aStorageUrlIsSignedWithTheUtcTime() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// A zone eight hours from UTC makes a local-time signature differ by eight hours, far
		// outside the 60 s window.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
		try {
			String url = BaiduBosClient.getUrl("b", "a.jpg", "GET");
			// 14 is the length of "authorization="; the decoded value is split on '/', and part 2
			// holds the UTC timestamp.
			String authorization = URLDecoder.decode(url.substring(url.indexOf("authorization=") + 14), "UTF-8");
			SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			long signed = utc.parse(authorization.split("/")[2]).getTime();
			// Allows 60 s between signing and checking; the authorization text is the failure
			// message.
			assertTrue(authorization, Math.abs(System.currentTimeMillis() - signed) < 60000);
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
