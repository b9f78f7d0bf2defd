/*
 * Before each test, parks the app's polling threads, clears static caches left by the previous
 * test, registers the content provider, and signs in a fresh user with a fresh correspondent.
 * Tests put messages on the server with fromOther or uploadedClip, then call receive. receive
 * starts the app's fetch and waits until the stored max id and the sender's contact show the
 * message arrived. maxId, chats, contacts and conversation read back what the app stored.
 */
package com.telnonor.client.im;

import com.telnonor.client.app.GetIMTaskService;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.harness.AppTestCase;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.model.database.ChatContactDAO;
import com.telnonor.client.model.database.ChatContentDAO;
import com.telnonor.client.model.database.SBDDAOFactory;
import com.telnonor.client.pojo.ChatContent;

import com.telnonor.client.provider.SBDPoviderDBHelper;
import com.telnonor.client.provider.SBDProvider;
import com.telnonor.client.tools.BlackUidHelper;
import com.telnonor.client.tools.ContactHelper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Base of the private-message tests: me and another user, messages sent to me on the server, and
 * the app's own fetch (getIMImmediate, as MainActivity starts it) with nothing else polling.
 */
public abstract class ImTestCase extends AppTestCase {

	protected UserDto me;
	/**
	 * Server id of the correspondent; otherName is both its account and its nickname.
	 */
	protected String other;
	protected String otherName;

	/**
	 * Every test's SBDApplication starts a GetIMTaskService thread that polls for whoever is signed
	 * in when it wakes. Each one (this test's too) is woken once while nobody is signed in and then
	 * sleeps for weeks, so that only the fetches a test starts reach the server.
	 */
	@Before
	public void parkPollersAndSignIn() throws Exception {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.getClass().getName().equals("com.telnonor.client.app.GetIMTaskService")) {
				continue;
			}
			// The interval is set first. The interrupt then wakes the thread from its current
			// sleep, so its next sleep uses the near-endless interval.
			t.getClass().getMethod("setGetIMTimeInterval", int.class).invoke(t, Integer.MAX_VALUE);
			t.interrupt();
			long deadline = System.currentTimeMillis() + 5000;
			// Waits up to five seconds per thread, until the interrupt has been consumed and the
			// thread is in a timed wait again with the new interval.
			while ((t.isInterrupted() || t.getState() != Thread.State.TIMED_WAITING)
					&& System.currentTimeMillis() < deadline) {
				Thread.sleep(5);
			}
		}
		// Each test is a new process: statics of the last one still hold its database and caches
		Field helper = SBDPoviderDBHelper.class.getDeclaredField("mSBDPoviderDBHelper");
		helper.setAccessible(true);
		// Nulled so that the next use creates a helper on this test's database.
		helper.set(null, null);
		for (String[] field : new String[][] { { SBDDAOFactory.class.getName(), "sDAOMap" },
				{ ContactHelper.class.getName(), "mUserMap" }, { BlackUidHelper.class.getName(), "mBlackList" } }) {
			Field f = Class.forName(field[0]).getDeclaredField(field[1]);
			f.setAccessible(true);
			// A final map can't be reassigned, so it is emptied in place; any other field is set
			// to null.
			if (f.getType() == java.util.Map.class && java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
				((java.util.Map<?, ?>) f.get(null)).clear();
			} else {
				f.set(null, null);
			}
		}
		// Registers the app's provider under its authority, so content resolver calls in this test
		// reach it.
		Robolectric.setupContentProvider(SBDProvider.class, SBDProvider.AUTHORITY);
		// Robolectric's player knows no clip: every one lasts three seconds
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		otherName = newAccount("imB");
		other = server.addUser(otherName, "123456", otherName, "女");
		// Signing in comes only after every poller is asleep again, so their single wake-up found
		// nobody signed in.
		me = signIn(newAccount("imA"), "男");
	}

	/** A message from the other user to me, stored on the server; returns its id. */
	protected String fromOther(String content, String contenttype) {
		// Goes straight into the server's message service, so no app request is involved in
		// sending.
		return server.messageService().sendMessage(other, me.getId(), content, contenttype);
	}

	/** A clip the other user uploaded, as its URL. */
	protected String uploadedClip() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl()
				+ "common.svc/uploadfile?bucketName=user-secret-audios&fileName=b.3gp").openConnection();
		// Posts four bytes as the other user. Tests later check that a downloaded clip is exactly
		// four bytes long.
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("userid", other);
		try (OutputStream out = c.getOutputStream()) {
			out.write(new byte[] { 1, 2, 3, 4 });
		}
		try (java.util.Scanner s = new java.util.Scanner(c.getInputStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole response body; the body's url field
			// is returned.
			return new JSONObject(s.useDelimiter("\\A").next()).getString("url");
		}
	}

	/**
	 * The app fetches now (as MainActivity does) until it holds this message id and the sender. A
	 * fetch still finishing its last page would skip the call, so it waits for that one first.
	 */
	protected void receive(final String lastId, final String sender) throws Exception {
		final GetIMTaskService service = SBDApplication.getInstance().getGetIMTaskService();
		final Field getting = GetIMTaskService.class.getDeclaredField("mIsGetting");
		getting.setAccessible(true);
		// getIMImmediate is called only once mIsGetting is false, so the call starts a new fetch
		// instead of being skipped.
		waitUntil("the last fetch to finish", () -> !getting.getBoolean(service));
		service.getIMImmediate();
		// Both checks are needed: the max id shows the messages were stored, and the contact shows
		// the sender's profile was saved too.
		waitUntil("message " + lastId, () -> lastId.equals(maxId()) && contacts().getUserDto(sender) != null);
	}

	protected static String maxId() {
		// Null when no max id was ever saved, or after logging out cleared the preferences.
		return SBDApplication.getInstance().getPreferences().getString("pref_key_max_chat_msg_id", null);
	}

	protected static ChatContentDAO chats() {
		return SBDDAOFactory.getDAO(ChatContentDAO.class);
	}

	protected static ChatContactDAO contacts() {
		return SBDDAOFactory.getDAO(ChatContactDAO.class);
	}

	protected List<ChatContent> conversation() {
		// Holds the messages between me and the other user in the DAO's order; the tests treat
		// index 0 as the oldest.
		return chats().getChatContentList(me.getId(), other);
	}
}
