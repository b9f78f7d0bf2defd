/*
 * Stand-in for the app's backend, used by the tests and the start harness: message.svc (private
 * messages between users: send one, fetch the new ones a page at a time). Runs inside
 * BackendServer, which routes the requests here and holds the lock.
 */
package com.telnonor.server;

import com.telnonor.server.BackendServer.Request;
import com.telnonor.server.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MessageService {
	/** 每次增量获取最多返回的条数，还有更多时 repeatsign 为 "1" */
	static final int PAGE_SIZE = 20;

	private final BackendServer mServer;
	// in id order
	private final List<Message> mMessages = new ArrayList<Message>();
	private long mNextId = 1;
	private boolean mRefusing;

	static final class Message {
		long id;
		String senduserid;
		String receiveuserid;
		String content;
		String contenttype;
		String time;

		/** MessageDto */
		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", String.valueOf(id));
			o.put("senduserid", senduserid);
			o.put("content", content);
			o.put("contenttype", contenttype);
			o.put("time", time);
			return o;
		}
	}

	MessageService(BackendServer server) {
		mServer = server;
	}

	// ------------------------------------------------------------------ test hooks

	/** Stores a message as message.svc/add does (from "0" for a system notice); returns its id. */
	public String sendMessage(String fromUserId, String toUserId, String content, String contenttype) {
		synchronized (mServer) {
			if (mServer.findUser(toUserId) == null) {
				throw new IllegalArgumentException("no user " + toUserId);
			}
			return String.valueOf(store(fromUserId, toUserId, content, contenttype).id);
		}
	}

	/** While set, message.svc/add refuses every message (code "01"), as a server that can't take them. */
	public void setRefusing(boolean refusing) {
		synchronized (mServer) {
			mRefusing = refusing;
		}
	}

	/** Stored messages in id order: id, senduserid, receiveuserid, content, contenttype, time. */
	public List<JSONObject> messages() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Message m : mMessages) {
					JSONObject o = m.toJson();
					o.put("receiveuserid", m.receiveuserid);
					list.add(o);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	// ------------------------------------------------------------------ message.svc

	String handle(Request req) throws Exception {
		switch (req.op) {
		case "add":
			return add(req);
		case "getincremental":
			return incremental(req);
		default:
			return null;
		}
	}

	private String add(Request req) throws Exception {
		User sender = mServer.caller(req);
		if (sender == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		String receiver = BackendServer.str(body, "receiveuserid");
		String content = BackendServer.str(body, "content");
		String contenttype = BackendServer.str(body, "contenttype");
		if (mRefusing) {
			return BackendServer.refuse("01", "暂时无法发送");
		}
		if (mServer.findUser(receiver) == null) {
			return BackendServer.refuse("01", "接收用户不存在");
		}
		if (content == null) {
			return BackendServer.refuse("01", "消息内容不能为空");
		}
		if (!"1".equals(contenttype) && !"2".equals(contenttype)) {
			return BackendServer.refuse("01", "消息类型不正确");
		}
		return BackendServer.ok(String.valueOf(store(sender.id, receiver, content, contenttype).id));
	}

	private Message store(String from, String to, String content, String contenttype) {
		Message m = new Message();
		m.id = mNextId++;
		m.senduserid = from;
		m.receiveuserid = to;
		m.content = content;
		m.contenttype = contenttype;
		m.time = BackendServer.formatTime(System.currentTimeMillis());
		mMessages.add(m);
		return m;
	}

	/**
	 * Messages to the caller with an id above maxid, ascending, at most PAGE_SIZE; repeatsign "1"
	 * while more wait. content is always an array.
	 */
	private String incremental(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		long maxId;
		try {
			maxId = Long.parseLong(req.param("maxid").trim());
		} catch (Exception e) {
			maxId = 0;
		}
		JSONArray content = new JSONArray();
		boolean more = false;
		for (Message m : mMessages) {
			if (m.id > maxId && user.id.equals(m.receiveuserid)) {
				if (content.length() == PAGE_SIZE) {
					more = true;
					break;
				}
				content.put(m.toJson());
			}
		}
		JSONObject result = new JSONObject();
		result.put("content", content);
		result.put("repeatsign", more ? "1" : "0");
		return result.toString();
	}
}
