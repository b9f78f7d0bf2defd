/*
 * Stand-in for the app's backend, used by the tests and the start harness: singleexplosion.svc
 * (paid tasks in a circle, the applications to take them, the owner's choice of one, reports and
 * shares). Runs inside BackendServer, which routes the requests here and holds the lock; the
 * circles are RevelationService's.
 */
package com.telnonor.server;

import com.telnonor.server.BackendServer.Request;
import com.telnonor.server.BackendServer.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExplosionService {
	private static final int STATUS_OPEN = 0;
	private static final int STATUS_TAKEN = 1;
	private static final int TYPE_SHARE = 5;

	private final BackendServer mServer;
	private final Map<String, Explosion> mExplosions = new LinkedHashMap<String, Explosion>();
	private final Map<String, Reply> mReplies = new LinkedHashMap<String, Reply>();
	private final List<JSONObject> mReports = new ArrayList<JSONObject>();
	private long mNextId = 1;
	private long mNextReplyId = 1;

	static final class Explosion {
		String id;
		String bid;
		String content;
		String cirleid;
		String cirlename;
		String finishtime;
		String userid;
		String issameschool;
		String time;
		int status = STATUS_OPEN;
		int taker;
		int share;
		String takeruserid;
		String takernickname;
		String takesign;
		String takerheaderphoto;
		String takersex;
		Set<String> reporters = new HashSet<String>();
		Set<String> takers = new HashSet<String>();

		long number() {
			return Long.parseLong(id);
		}

		/** ExplosionDto; the owner's name, photo, sex and sign as they are now; isreport/istaker for the viewer. */
		JSONObject toJson(User owner, String viewer) throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("bid", bid);
			o.put("content", content);
			o.put("cirleid", cirleid);
			o.put("cirlename", cirlename);
			o.put("finishtime", finishtime);
			o.put("userid", userid);
			o.put("nickname", owner == null ? "" : owner.nickname);
			o.put("headphoto", owner == null ? "" : owner.headphoto);
			o.put("sex", owner == null ? null : owner.sex);
			o.put("sign", owner == null ? "" : BackendServer.orEmpty(owner.sign));
			o.put("issameschool", issameschool);
			o.put("time", time);
			o.put("status", status);
			o.put("taker", taker);
			o.put("share", String.valueOf(share));
			o.put("isreport", viewer != null && reporters.contains(viewer) ? "1" : "0");
			o.put("istaker", viewer != null && takers.contains(viewer) ? "1" : "0");
			o.put("takeruserid", takeruserid);
			o.put("takernickname", takernickname);
			o.put("takesign", takesign);
			o.put("takerheaderphoto", takerheaderphoto);
			o.put("takersex", takersex);
			return o;
		}
	}

	static final class Reply {
		String id;
		String singleexplosionid;
		String userid;
		String nickname;
		String headphoto;
		String content;
		int takertype;
		String time;
		long timeline;

		/** ExplosionReplyDto */
		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("id", id);
			o.put("singleexplosionid", singleexplosionid);
			o.put("userid", userid);
			o.put("nickname", nickname);
			o.put("headphoto", headphoto);
			o.put("content", content);
			o.put("takertype", takertype);
			o.put("time", time);
			o.put("timeline", timeline);
			return o;
		}
	}

	ExplosionService(BackendServer server) {
		mServer = server;
	}

	// ------------------------------------------------------------------ test hooks

	/** Stored tasks in creation order (ExplosionDto keys). */
	public List<JSONObject> explosions() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Explosion e : mExplosions.values()) {
					list.add(e.toJson(mServer.findUser(e.userid), null));
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** Stored applications in creation order (ExplosionReplyDto keys). */
	public List<JSONObject> replies() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Reply r : mReplies.values()) {
					list.add(r.toJson());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** Stored reports: singleexplosionid, userid, type, content. */
	public List<JSONObject> reports() {
		synchronized (mServer) {
			return BackendServer.copies(mReports);
		}
	}

	/** Stores an open task of ownerId in circleId as add does (no checks); returns its id. */
	public String addExplosion(String ownerId, String circleId, String content, String bid, String finishtime, boolean sameSchool) {
		synchronized (mServer) {
			Explosion e = new Explosion();
			e.id = String.valueOf(mNextId++);
			e.bid = bid;
			e.content = content;
			e.cirleid = circleId;
			e.cirlename = mServer.revelationService().circleName(circleId);
			e.finishtime = finishtime;
			e.userid = ownerId;
			e.issameschool = sameSchool ? "1" : "0";
			e.time = BackendServer.formatTime(System.currentTimeMillis());
			mExplosions.put(e.id, e);
			return e.id;
		}
	}

	/** Stores an application of userId as addreply does (no checks); returns its id. */
	public String addReply(String explosionId, String userId, String content, int takertype) {
		synchronized (mServer) {
			User user = mServer.findUser(userId);
			Explosion e = mExplosions.get(explosionId);
			Reply reply = new Reply();
			reply.id = String.valueOf(mNextReplyId++);
			reply.singleexplosionid = explosionId;
			reply.userid = userId;
			reply.nickname = user.nickname;
			reply.headphoto = user.headphoto;
			reply.content = content;
			reply.takertype = takertype;
			reply.timeline = System.currentTimeMillis();
			reply.time = BackendServer.formatTime(reply.timeline);
			mReplies.put(reply.id, reply);
			e.takers.add(userId);
			e.taker++;
			return reply.id;
		}
	}

	// ------------------------------------------------------------------ singleexplosion.svc

	String handle(Request req) throws Exception {
		switch (req.op) {
		case "add":
			return add(req);
		case "addreply":
			return addReply(req);
		case "allowreply":
			return allowReply(req);
		case "getone": {
			Explosion e = mExplosions.get(req.param("singleexplosionid"));
			if (e == null) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "任务不存在");
			}
			return e.toJson(mServer.findUser(e.userid), req.caller()).toString();
		}
		case "getsingleexplosionreply": {
			String id = req.param("singleexplosionid");
			if (!mExplosions.containsKey(id)) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "任务不存在");
			}
			// 最新的在前
			List<Reply> all = new ArrayList<Reply>(mReplies.values());
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (int i = all.size() - 1; i >= 0; i--) {
				if (all.get(i).singleexplosionid.equals(id)) {
					rows.add(all.get(i).toJson());
				}
			}
			return BackendServer.page(rows, req);
		}
		case "circlesingleexplosion": {
			String circleId = req.param("circleid");
			if (mServer.revelationService().circleName(circleId) == null) {
				return BackendServer.error(BackendServer.ERR_NOT_FOUND, "圈子不存在");
			}
			return BackendServer.page(list(circleId, null, req.param("order"), req.caller()), req);
		}
		case "mysingleexplosion": {
			// 没有用户参数：用户是请求头里的 userid
			if (mServer.caller(req) == null) {
				return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
			}
			return BackendServer.page(list(null, req.caller(), req.param("order"), req.caller()), req);
		}
		case "comment":
			return comment(req);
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
		String content = trimmed(BackendServer.str(body, "content"));
		String bid = trimmed(BackendServer.str(body, "bid"));
		String circleId = BackendServer.str(body, "cirleid");
		String finishtime = BackendServer.str(body, "finishtime");
		if (content == null) {
			return BackendServer.refuse("01", "任务内容不能为空");
		}
		if (bid == null || !isAmount(bid)) {
			return BackendServer.refuse("01", "金额不正确");
		}
		String circleName = mServer.revelationService().circleName(circleId);
		if (circleName == null) {
			return BackendServer.refuse("01", "圈子不存在");
		}
		Date finish = parseDay(finishtime);
		if (finish == null) {
			return BackendServer.refuse("01", "截止日期不正确");
		}
		if (finish.before(today())) {
			return BackendServer.refuse("01", "截止日期已过");
		}
		Explosion e = new Explosion();
		e.id = String.valueOf(mNextId++);
		e.bid = bid;
		e.content = content;
		e.cirleid = circleId;
		e.cirlename = circleName;
		e.finishtime = finishtime;
		e.userid = user.id;
		e.issameschool = "1".equals(BackendServer.str(body, "issameschool")) ? "1" : "0";
		e.time = BackendServer.formatTime(System.currentTimeMillis());
		mExplosions.put(e.id, e);
		return BackendServer.ok(e.id);
	}

	/** An application to take the task; refusals as {"code":"01","message":...}, which the client shows. */
	private String addReply(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		Explosion e = mExplosions.get(BackendServer.str(body, "singleexplosionid"));
		if (e == null) {
			return BackendServer.refuse("01", "任务不存在");
		}
		String content = BackendServer.str(body, "content");
		int takertype = BackendServer.integer(body, "takertype", -1);
		if (content == null || content.trim().length() == 0) {
			return BackendServer.refuse("01", "请输入接单宣言内容");
		}
		if (takertype < 0 || takertype > 2) {
			return BackendServer.refuse("01", "付款方式不正确");
		}
		if (e.status != STATUS_OPEN || isPast(e)) {
			return BackendServer.refuse("01", "任务已结束");
		}
		if (e.userid.equals(user.id)) {
			return BackendServer.refuse("01", "不能接自己发布的任务");
		}
		// 同校：只有圈子的信息可比，申请人的默认圈子须是任务的圈子
		if ("1".equals(e.issameschool) && !e.cirleid.equals(user.circleid)) {
			return BackendServer.refuse("01", "该任务仅限同校用户");
		}
		if (e.takers.contains(user.id)) {
			return BackendServer.refuse("01", "您已经申请过该任务");
		}
		Reply reply = new Reply();
		reply.id = String.valueOf(mNextReplyId++);
		reply.singleexplosionid = e.id;
		reply.userid = user.id;
		reply.nickname = user.nickname;
		reply.headphoto = user.headphoto;
		reply.content = content;
		reply.takertype = takertype;
		reply.timeline = System.currentTimeMillis();
		reply.time = BackendServer.formatTime(reply.timeline);
		mReplies.put(reply.id, reply);
		e.takers.add(user.id);
		e.taker++;
		return BackendServer.ok(reply.id);
	}

	/** The owner accepts one application: the task is taken (status 1). Refusals in the errorcode form. */
	private String allowReply(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		Reply reply = mReplies.get(req.param("replyid"));
		if (reply == null) {
			return BackendServer.error(BackendServer.ERR_NOT_FOUND, "申请不存在");
		}
		Explosion e = mExplosions.get(reply.singleexplosionid);
		if (!e.userid.equals(user.id)) {
			return BackendServer.error(BackendServer.ERR_FORBIDDEN, "只有发布者可以选择接单人");
		}
		if (e.status != STATUS_OPEN) {
			return BackendServer.error(BackendServer.ERR_FORBIDDEN, "任务已结束");
		}
		User taker = mServer.findUser(reply.userid);
		e.status = STATUS_TAKEN;
		e.takeruserid = reply.userid;
		e.takernickname = taker == null ? reply.nickname : taker.nickname;
		e.takerheaderphoto = taker == null ? reply.headphoto : taker.headphoto;
		e.takesign = taker == null ? null : taker.sign;
		e.takersex = taker == null ? null : taker.sex;
		return BackendServer.ok();
	}

	/** type 0-2: report with that reason, once per user; 5: a share done, counted each time. */
	private String comment(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		Explosion e = mExplosions.get(BackendServer.str(body, "singleexplosionId"));
		if (e == null) {
			return BackendServer.refuse("01", "任务不存在");
		}
		int type = BackendServer.integer(body, "type", -1);
		switch (type) {
		case 0:
		case 1:
		case 2:
			if (!e.reporters.add(user.id)) {
				return BackendServer.refuse("01", "您已经举报过了");
			}
			JSONObject report = new JSONObject();
			report.put("singleexplosionid", e.id);
			report.put("userid", user.id);
			report.put("type", String.valueOf(type));
			report.put("content", BackendServer.orEmpty(BackendServer.str(body, "content")));
			mReports.add(report);
			return BackendServer.ok();
		case TYPE_SHARE:
			e.share++;
			return BackendServer.ok();
		default:
			return BackendServer.refuse("01", "未知的操作类型");
		}
	}

	/**
	 * Tasks of one circle (circleId) or of one owner (ownerId), open and finished: order "0" hot
	 * (applications, then shares), anything else newest first; ties go to the newer task.
	 */
	private List<JSONObject> list(String circleId, String ownerId, String order, String viewer) throws JSONException {
		List<Explosion> found = new ArrayList<Explosion>();
		for (Explosion e : mExplosions.values()) {
			if (circleId != null && circleId.equals(e.cirleid) || ownerId != null && ownerId.equals(e.userid)) {
				found.add(e);
			}
		}
		final boolean hot = "0".equals(order);
		Collections.sort(found, new Comparator<Explosion>() {
			@Override
			public int compare(Explosion a, Explosion b) {
				if (hot && a.taker != b.taker) {
					return a.taker > b.taker ? -1 : 1;
				}
				if (hot && a.share != b.share) {
					return a.share > b.share ? -1 : 1;
				}
				return Long.compare(b.number(), a.number());
			}
		});
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Explosion e : found) {
			rows.add(e.toJson(mServer.findUser(e.userid), viewer));
		}
		return rows;
	}

	private static String trimmed(String s) {
		return s == null || s.trim().length() == 0 ? null : s.trim();
	}

	private static boolean isAmount(String s) {
		try {
			return Double.parseDouble(s) >= 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** "yyyy-MM-dd", or null. */
	private static Date parseDay(String s) {
		if (s == null) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		format.setLenient(false);
		try {
			return format.parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	private static Date today() {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** The due day has gone by (the task stays open through its due day). */
	private static boolean isPast(Explosion e) {
		Date finish = parseDay(e.finishtime);
		return finish != null && finish.before(today());
	}
}
