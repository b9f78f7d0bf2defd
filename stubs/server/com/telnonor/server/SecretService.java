/*
 * Stand-in for the app's backend, used by the tests and the start harness: secret.svc (bury a
 * secret in a grid cell or as a jigsaw, dig one of someone else's with a shovel, report the
 * cracking, vote on what was read). Runs inside BackendServer, which routes the requests here and
 * holds the lock; shovels are the users' bucketnumber.
 */
package com.telnonor.server;

import com.telnonor.server.BackendServer.Request;
import com.telnonor.server.BackendServer.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SecretService {
	/** 埋一个秘密赚的铁铲数 */
	static final int BURY_REWARD = 1;

	private static final String DECRYPTYPE_SUDOKU = "0";
	private static final String DECRYPTYPE_JIGSAW = "1";
	private static final String SOLVED_JIGSAW = "012345678";

	private final BackendServer mServer;
	private final Map<String, Secret> mSecrets = new LinkedHashMap<String, Secret>();
	// digger id -> ids of the secrets dug and not yet reported
	private final Map<String, Set<String>> mPendingDigs = new HashMap<String, Set<String>>();
	private final Random mRandom = new Random();
	private long mNextId = 1;

	static final class Secret {
		String id;
		String userid;
		String type;
		String content;
		String photopath;
		String tip;
		String number;
		String decryptype;
		String decrypkey;
		Set<String> crackers = new HashSet<String>();
		Set<String> failers = new HashSet<String>();
		// cracker id -> "1" 有料 / "0" 无聊
		Map<String, String> votes = new LinkedHashMap<String, String>();

		/** SecretDtoV2 of a find */
		JSONObject toJson() throws JSONException {
			JSONObject o = new JSONObject();
			o.put("code", true);
			o.put("id", id);
			o.put("userid", userid);
			o.put("type", type);
			o.put("content", content);
			o.put("photopath", photopath);
			o.put("tip", tip);
			o.put("decryptype", decryptype);
			o.put("decrypkey", decrypkey);
			return o;
		}

		JSONObject toStoredJson() throws JSONException {
			JSONObject o = toJson();
			o.remove("code");
			o.put("number", number);
			o.put("crackers", new JSONArray(crackers));
			o.put("failers", new JSONArray(failers));
			o.put("votes", new JSONObject(votes));
			return o;
		}
	}

	SecretService(BackendServer server) {
		mServer = server;
	}

	// ------------------------------------------------------------------ test hooks

	/**
	 * Stored secrets in burying order: id, userid, type, content, photopath, tip, number,
	 * decryptype, decrypkey, crackers, failers, votes (cracker id -> isreal).
	 */
	public List<JSONObject> secrets() {
		synchronized (mServer) {
			List<JSONObject> list = new ArrayList<JSONObject>();
			try {
				for (Secret s : mSecrets.values()) {
					list.add(s.toStoredJson());
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return list;
		}
	}

	/** Forgets every secret and pending dig, so that a test digs only what it buried. */
	public void clear() {
		synchronized (mServer) {
			mSecrets.clear();
			mPendingDigs.clear();
		}
	}

	// ------------------------------------------------------------------ secret.svc

	String handle(Request req) throws Exception {
		switch (req.op) {
		case "add":
			return bury(req, false);
		case "addjigsaw":
			return bury(req, true);
		case "getonesecret":
			return dig(req);
		case "decryptresult":
			return decryptResult(req);
		case "real":
			return real(req);
		default:
			return null;
		}
	}

	/** add: the key is the cell (sudoku); addjigsaw: the key is the owner's scramble (jigsaw). */
	private String bury(Request req, boolean jigsaw) throws Exception {
		User owner = mServer.caller(req);
		if (owner == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		String type = BackendServer.str(body, "type");
		String number = BackendServer.str(body, "number");
		String content = BackendServer.str(body, "content");
		if (!"1".equals(type) && !"2".equals(type)) {
			return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "秘密类型不正确");
		}
		if (!"1".equals(number) && !"2".equals(number)) {
			return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "秘密人数不正确");
		}
		if (content == null) {
			return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "秘密内容不能为空");
		}
		String key;
		if (jigsaw) {
			key = BackendServer.str(body, "jigsaw");
			if (!isScramble(key)) {
				return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "拼图顺序不正确");
			}
		} else {
			key = BackendServer.str(body, "sudoku");
			if (key == null || !key.matches("[1-9]")) {
				return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "请选择埋藏的格子");
			}
		}
		Secret s = new Secret();
		s.id = String.valueOf(mNextId++);
		s.userid = owner.id;
		s.type = type;
		s.content = content;
		s.photopath = BackendServer.str(body, "photopath");
		s.tip = BackendServer.orEmpty(BackendServer.str(body, "tip"));
		s.number = number;
		s.decryptype = jigsaw ? DECRYPTYPE_JIGSAW : DECRYPTYPE_SUDOKU;
		s.decrypkey = key;
		mSecrets.put(s.id, s);
		owner.bucketnumber += BURY_REWARD;
		return BackendServer.ok(s.id);
	}

	/** A permutation of 0-8 that is not already solved. */
	private static boolean isScramble(String key) {
		if (key == null || key.length() != 9 || SOLVED_JIGSAW.equals(key)) {
			return false;
		}
		for (char c = '0'; c <= '8'; c++) {
			if (key.indexOf(c) < 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Spends one shovel on every answer. appoint 0 any, 1 male owners, 2 female owners. A find is
	 * someone else's secret this digger has not cracked, and a single-person secret ("number" 1)
	 * nobody has cracked yet; none gives {"code":false}.
	 */
	private String dig(Request req) throws Exception {
		User digger = mServer.caller(req);
		if (digger == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		if (digger.bucketnumber <= 0) {
			return BackendServer.error(BackendServer.ERR_FORBIDDEN, "您的铲子已用完，去埋秘密赚铁铲吧!");
		}
		String appoint = req.param("appoint");
		String sex = "1".equals(appoint) ? "男" : "2".equals(appoint) ? "女" : null;
		List<Secret> candidates = new ArrayList<Secret>();
		for (Secret s : mSecrets.values()) {
			if (s.userid.equals(digger.id) || s.crackers.contains(digger.id)) {
				continue;
			}
			if ("1".equals(s.number) && !s.crackers.isEmpty()) {
				continue;
			}
			User owner = mServer.findUser(s.userid);
			if (sex != null && (owner == null || !sex.equals(owner.sex))) {
				continue;
			}
			candidates.add(s);
		}
		digger.bucketnumber--;
		if (candidates.isEmpty()) {
			JSONObject none = new JSONObject();
			none.put("code", false);
			return none.toString();
		}
		Secret found = candidates.get(mRandom.nextInt(candidates.size()));
		Set<String> pending = mPendingDigs.get(digger.id);
		if (pending == null) {
			pending = new HashSet<String>();
			mPendingDigs.put(digger.id, pending);
		}
		pending.add(found.id);
		return found.toJson().toString();
	}

	/** One report per dig: "1" cracked, "0" failed. */
	private String decryptResult(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		String id = BackendServer.str(body, "id");
		String success = BackendServer.str(body, "issuccess");
		Secret s = mSecrets.get(id);
		Set<String> pending = mPendingDigs.get(user.id);
		if (s == null || pending == null || !pending.contains(id)) {
			return BackendServer.error(BackendServer.ERR_FORBIDDEN, "没有挖到这个秘密");
		}
		if (!"1".equals(success) && !"0".equals(success)) {
			return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "结果不正确");
		}
		pending.remove(id);
		if ("1".equals(success)) {
			s.crackers.add(user.id);
		} else {
			s.failers.add(user.id);
		}
		return BackendServer.ok();
	}

	/** The cracker's verdict, once: "1" 有料, "0" 无聊. */
	private String real(Request req) throws Exception {
		User user = mServer.caller(req);
		if (user == null) {
			return BackendServer.error(BackendServer.ERR_NO_USER, "用户不存在");
		}
		JSONObject body = req.json();
		Secret s = mSecrets.get(BackendServer.str(body, "id"));
		String isreal = BackendServer.str(body, "isreal");
		if (s == null || !s.crackers.contains(user.id)) {
			return BackendServer.error(BackendServer.ERR_FORBIDDEN, "没有解开这个秘密");
		}
		if (s.votes.containsKey(user.id)) {
			return BackendServer.error(BackendServer.ERR_FORBIDDEN, "您已经评价过了");
		}
		if (!"1".equals(isreal) && !"0".equals(isreal)) {
			return BackendServer.error(BackendServer.ERR_BAD_REQUEST, "评价不正确");
		}
		s.votes.put(user.id, isreal);
		return BackendServer.ok();
	}
}
