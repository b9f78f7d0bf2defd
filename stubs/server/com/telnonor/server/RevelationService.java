/*
 * Stand-in for the app's backend, used by the tests and the start harness: revelation.svc (circle
 * posts, their replies, favour/hate/share/report, the default circle) and the circles the server
 * holds. Runs inside BackendServer, which routes the requests here and holds the lock.
 */
package com.telnonor.server;

import com.telnonor.server.BackendServer.Request;
import com.telnonor.server.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RevelationService {
	/** 服务器自带的圈子：id, name */
	private static final String[][] CIRCLES = {
			{"1", "北京大学"},
			{"2", "清华大学"},
			{"3", "复旦大学"},
			{"4", "浙江大学"},
			{"5", "中山大学"},
			{"6", "武汉大学"},
			{"7", "南京大学"},
			{"8", "四川大学"},
	};

	// comment types
	private static final int TYPE_FAVOR = 3;
	private static final int TYPE_HATE = 4;
	private static final int TYPE_SHARE = 5;

	private final BackendServer mServer;
	private final Map<String, String> mCircles = new LinkedHashMap<String, String>();
	private final Map<String, Revelation> mRevelations = new LinkedHashMap<String, Revelation>();
	private final List<Reply> mReplies = new ArrayList<Reply>();
	private final List<JSONObject> mReports = new ArrayList<JSONObject>();
	private long mNextId = 1;
	private long mNextReplyId = 1;

	static final class Revelation {
		String id;
		String cirleid;
		String cirlename;
		String userid;
		String nickname;
		String headphoto;
		String sign;
		String content;
		String time;
		long timeline;
		int isanonymous;
		int comment;
		int expect;
		int bored;
		int share;
		List<String> photos = new ArrayList<String>();
		Set<String> expecters = new HashSet<String>();
		Set<String> borers = new HashSet<String>();
		Set<String> reporters = new HashSet<String>();

		long number() {
			return Long.parseLong(id);
		}

		int hot() {
			return expect + comment + share;
		}

		/** RevelationDto; isexpect/isbored are the viewer's own marks. */
		JSONObject toJson(String viewer) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("cirleid", cirleid);
			o.put("cirlename", cirlename);
			o.put("content", content);
			o.put("nickname", nickname);
			o.put("headphoto", headphoto);
			o.put("sign", sign);
			o.put("time", time);
			o.put("timeline", timeline);
			o.put("isanonymous", isanonymous);
			o.put("comment", comment);
			o.put("expect", expect);
			o.put("bored", bored);
			o.put("share", share);
			o.put("isexpect", viewer != null && expecters.contains(viewer) ? 1 : 0);
			o.put("isbored", viewer != null && borers.contains(viewer) ? 1 : 0);
			JSONArray list = new JSONArray();
			for (String url : photos) {
				JSONObject photo = new JSONObject();
				photo.put("url", url);
				list.put(photo);
			}
			o.put("photos", list);
			return o;
		}
	}

	static final class Reply {
		String id;
		String revelationid;
		String userid;
		String nickname;
		String headphoto;
		String content;
		String isanonymous;
		String time;
		long timeline;

		/** RevelationReplyDto */
		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("revelationid", revelationid);
			o.put("userid", userid);
			o.put("nickname", nickname);
			o.put("headphoto", headphoto);
			o.put("content", content);
			o.put("isanonymous", isanonymous);
			o.put("time", time);
			o.put("timeline", timeline);
			return o;
		}
	}

	RevelationService(BackendServer server) {
		mServer = server;
		for (String[] circle : CIRCLES) {
			mCircles.put(circle[0], circle[1]);
		}
	}

	/** Name of a circle the server holds, or null. */
	String circleName(String circleId) {
		return circleId == null ? null : mCircles.get(circleId);
	}

	// ------------------------------------------------------------------ test hooks

	/** The circles the server holds: id, name. */
	public List<JSONObject> circles() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Map.Entry<String, String> e : mCircles.entrySet()) {
					list.add(circleJson(e.getKey(), e.getValue()));
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** Stored posts in creation order (RevelationDto keys plus the author's userid). */
	public List<JSONObject> revelations() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Revelation r : mRevelations.values()) {
					JSONObject o = r.toJson(null);
					o.put("userid", r.userid);
					list.add(o);
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** Adds a circle the server then holds; returns its id. */
	public String addCircle(String name) {
		synchronized (mServer) {
			String id = String.valueOf(mCircles.size() + 1);
			mCircles.put(id, name);
			return id;
		}
	}

	/** A post by the user in the circle, stored as add stores it; returns its id. */
	public String addPost(String userId, String circleId, String content, boolean anonymous, String... photoUrls) {
		synchronized (mServer) {
			Revelation r = store(mServer.findUser(userId), circleId, content, anonymous ? 1 : 0);
			Collections.addAll(r.photos, photoUrls);
			return r.id;
		}
	}

	/** A reply by the user to the post, stored as addreply stores it. */
	public void addReply(String revelationId, String userId, String content, boolean anonymous) {
		synchronized (mServer) {
			storeReply(mRevelations.get(revelationId), mServer.findUser(userId), content, anonymous ? "1" : "0");
		}
	}

	/** The user favours (3) or hates (4) the post, as comment does. */
	public void vote(String revelationId, String userId, int type) {
		synchronized (mServer) {
			Revelation r = mRevelations.get(revelationId);
			if (type == TYPE_FAVOR && r.expecters.add(userId)) {
				r.expect++;
			} else if (type == TYPE_HATE && r.borers.add(userId)) {
				r.bored++;
			}
		}
	}

	/** Stored replies in creation order (RevelationReplyDto keys). */
	public List<JSONObject> replies() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Reply r : mReplies) {
					list.add(r.toJson());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** Stored reports: revelationid, userid, type, content. */
	public List<JSONObject> reports() {
		synchronized (mServer) {
			return BackendServer.copies(mReports);
		}
	}

	// ------------------------------------------------------------------ revelation.svc

	String handle(Request req) throws Exception {
		switch (req.op) {
		case "add":
			return add(req);
		case "userdefault": {
			String userid = req.param("userid");
			if (userid == null) {
				userid = req.caller();
			}
			User user = mServer.findUser(userid);
			if (user == null) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "用户不存在");
			}
			// 默认圈子的爆料；没有默认圈子时为空
			return BackendServer.page(list(user.circleid, null, req.param("order"), req.caller()), req);
		}
		case "circlerevelation": {
			String circleId = req.param("circleid");
			if (circleName(circleId) == null) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "圈子不存在");
			}
			return BackendServer.page(list(circleId, null, req.param("order"), req.caller()), req);
		}
		case "myrevelation": {
			// 没有用户参数：用户是请求头里的 userid
			if (mServer.caller(req) == null) {
				return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
			}
			return BackendServer.page(list(null, req.caller(), req.param("order"), req.caller()), req);
		}
		case "getone": {
			Revelation r = mRevelations.get(req.param("revelationid"));
			if (r == null) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "爆料不存在");
			}
			return r.toJson(req.caller()).toString();
		}
		case "getrevelationreply": {
			String id = req.param("revelationid");
			if (!mRevelations.containsKey(id)) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "爆料不存在");
			}
			// 最新的在前
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = mReplies.size() - 1; i >= 0; i--) {
				Reply reply = mReplies.get(i);
				if (reply.revelationid.equals(id)) {
					rows.add(reply.toJson());
				}
			}
			return BackendServer.page(rows, req);
		}
		case "addreply":
			return addReply(req);
		case "setdefault": {
			User user = mServer.caller(req);
			if (user == null) {
				return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
			}
			String circleId = BackendServer.str(req.json(), "circleid");
			String name = circleName(circleId);
			if (name == null) {
				return BackendServer.refuse("01", "圈子不存在");
			}
			user.circleid = circleId;
			user.circlename = name;
			return BackendServer.ok();
		}
		case "comment":
			return comment(req);
		case "circles":
			return circles(req);
		default:
			return null;
		}
	}

	private String add(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		String content = BackendServer.str(body, "content");
		String circleId = BackendServer.str(body, "cirleid");
		if (content == null || content.trim().length() == 0) {
			return BackendServer.refuse("01", "爆料内容不能为空");
		}
		if (circleName(circleId) == null) {
			return BackendServer.refuse("01", "圈子不存在");
		}
		Revelation r = store(user, circleId, content, BackendServer.integer(body, "isanonymous", 0) == 1 ? 1 : 0);
		JSONArray photos = body.optJSONArray("photos");
		if (photos != null) {
			for (int i = 0; i < photos.length(); i++) {
				JSONObject photo = photos.optJSONObject(i);
				String url = photo == null ? null : BackendServer.str(photo, "url");
				if (url != null) {
					r.photos.add(url);
				}
			}
		}
		return BackendServer.ok(r.id);
	}

	/** A new post with zero counters and the server's time. */
	private Revelation store(User user, String circleId, String content, int isanonymous) {
		Revelation r = new Revelation();
		r.id = String.valueOf(mNextId++);
		r.cirleid = circleId;
		r.cirlename = circleName(circleId);
		r.userid = user.id;
		r.nickname = user.nickname;
		r.headphoto = user.headphoto;
		r.sign = user.sign;
		r.content = content;
		r.isanonymous = isanonymous;
		r.timeline = System.currentTimeMillis();
		r.time = BackendServer.formatTime(r.timeline);
		mRevelations.put(r.id, r);
		return r;
	}

	private String addReply(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		Revelation r = mRevelations.get(BackendServer.str(body, "revelationid"));
		if (r == null) {
			return BackendServer.refuse("01", "爆料不存在");
		}
		String content = BackendServer.str(body, "content");
		if (content == null || content.trim().length() == 0) {
			return BackendServer.refuse("01", "回复内容不能为空");
		}
		Reply reply = storeReply(r, user, content, "1".equals(BackendServer.str(body, "isanonymous")) ? "1" : "0");
		return BackendServer.ok(reply.id);
	}

	/** A new reply with the server's time; the post counts it. */
	private Reply storeReply(Revelation r, User user, String content, String isanonymous) {
		Reply reply = new Reply();
		reply.id = String.valueOf(mNextReplyId++);
		reply.revelationid = r.id;
		reply.userid = user.id;
		reply.nickname = user.nickname;
		reply.headphoto = user.headphoto;
		reply.content = content;
		reply.isanonymous = isanonymous;
		reply.timeline = System.currentTimeMillis();
		reply.time = BackendServer.formatTime(reply.timeline);
		mReplies.add(reply);
		r.comment++;
		return reply;
	}

	/**
	 * type 0-2: report with that reason, once per user; 3 favour, 4 hate: one of the two per user;
	 * 5: a share done, counted each time.
	 */
	private String comment(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		Revelation r = mRevelations.get(BackendServer.str(body, "revelationid"));
		if (r == null) {
			return BackendServer.refuse("01", "爆料不存在");
		}
		int type = BackendServer.integer(body, "type", -1);
		switch (type) {
		case 0:
		case 1:
		case 2:
			if (!r.reporters.add(user.id)) {
				return BackendServer.refuse("01", "您已经举报过了");
			}
			JSONObject report = new JSONObject();
			report.put("revelationid", r.id);
			report.put("userid", user.id);
			report.put("type", String.valueOf(type));
			report.put("content", BackendServer.orEmpty(BackendServer.str(body, "content")));
			mReports.add(report);
			return BackendServer.ok();
		case TYPE_FAVOR:
		case TYPE_HATE:
			if (r.expecters.contains(user.id) || r.borers.contains(user.id)) {
				return BackendServer.refuse("01", "您已经表过态了");
			}
			if (type == TYPE_FAVOR) {
				r.expecters.add(user.id);
				r.expect++;
			} else {
				r.borers.add(user.id);
				r.bored++;
			}
			return BackendServer.ok();
		case TYPE_SHARE:
			r.share++;
			return BackendServer.ok();
		default:
			return BackendServer.refuse("01", "未知的操作类型");
		}
	}

	/** name: a substring filter (none = all); classify and order are accepted, their values are not known. */
	private String circles(Request req) throws Exception {
		String name = req.param("name");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Map.Entry<String, String> e : mCircles.entrySet()) {
			if (name == null || e.getValue().contains(name.trim())) {
				rows.add(circleJson(e.getKey(), e.getValue()));
			}
		}
		return BackendServer.page(rows, req);
	}

	private static JSONObject circleJson(String id, String name) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", id);
		o.put("name", name);
		return o;
	}

	/**
	 * Posts of one circle (circleId) or of one author (authorId), in the order asked for: "0" hot
	 * (expect + comment + share), anything else newest first. Ties go to the newer post, so the
	 * order stays the same from page to page.
	 */
	private List<JSONObject> list(String circleId, String authorId, String order, String viewer) throws JSONException {
		List<Revelation> found = new ArrayList<Revelation>();
		for (Revelation r : mRevelations.values()) {
			if (circleId != null && circleId.equals(r.cirleid) || authorId != null && authorId.equals(r.userid)) {
				found.add(r);
			}
		}
		final boolean hot = "0".equals(order);
		Collections.sort(found, new Comparator<Revelation>() {
			@Override
			public int compare(Revelation a, Revelation b) {
				if (hot && a.hot() != b.hot()) {
					return a.hot() > b.hot() ? -1 : 1;
				}
				return Long.compare(b.number(), a.number());
			}
		});
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Revelation r : found) {
			rows.add(r.toJson(viewer));
		}
		return rows;
	}
}
