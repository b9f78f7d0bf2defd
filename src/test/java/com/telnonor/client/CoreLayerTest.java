package com.telnonor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.HttpResponseHandler;
import com.telnonor.client.interfaces.SbdClient;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.message.Message;
import com.telnonor.client.message.MessageCallback;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.tools.JSONHelper;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CoreLayerTest extends AppTestCase {

	@Test
	public void anErrorAnswerReachesOnFailureWithItsCode() {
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
	public void theCurrentUserSurvivesARestartAndIsBroadcastOnlyOnAChange() throws Exception {
		SBDApplication app = SBDApplication.getInstance();
		final int[] updates = {0};
		MessageCallback counter = new MessageCallback() {
			@Override
			public void onReceiveMessage(Message message) {
				updates[0]++;
			}
		};
		app.getMessagePump().register(Message.Type.MY_USER_UPDATE, counter);
		UserDto user = signIn(newAccount("core"), "女");
		ShadowLooper.idleMainLooper();
		assertEquals(1, updates[0]);

		app.setCurrentUser(JSONHelper.parseObject(JSONHelper.toJSON(user), UserDto.class));
		ShadowLooper.idleMainLooper();
		assertEquals("the same user again is no change", 1, updates[0]);

		UserDto renamed = JSONHelper.parseObject(JSONHelper.toJSON(user), UserDto.class);
		renamed.setNickname("新名字");
		app.setCurrentUser(renamed);
		ShadowLooper.idleMainLooper();
		assertEquals(2, updates[0]);

		// a new process: a new application object reads the saved user
		SBDApplication restarted = new SBDApplication();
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
		assertEquals(1, dao.add(sent));

		List<ChatContent> conversation = dao.getChatContentList("22", "11");
		assertEquals(1, conversation.size());
		assertEquals("你好", conversation.get(0).text);
		assertEquals("11", conversation.get(0).fromUid);
		assertTrue(dao.getChatContentList("22", "33").isEmpty());
	}
}
