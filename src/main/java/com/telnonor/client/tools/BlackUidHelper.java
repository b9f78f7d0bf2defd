/*
 * Keeps a block list of chat user ids in a static cache and stores it in one preference as ids
 * that are each followed by '|'. The cache is loaded from the preference on first use, and each
 * add or remove that changes it rewrites the whole preference.
 */
package com.telnonor.client.tools;

import android.text.TextUtils;

import com.telnonor.client.app.SBDApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BlackUidHelper {
	private static List<String> mBlackList;
	
	private static List<String> getBlackUidList() {
		SBDApplication app = SBDApplication.getInstance();
		if (mBlackList == null) {
			mBlackList = new ArrayList<String>();
			String uids = app.getPreferences().getString("pref_key_chat_uid_black_list", null);
			if (!TextUtils.isEmpty(uids)) {
				// split drops trailing empty strings, so a stored value such as a|b| gives just a
				// and b.
				String[] uidArray = uids.split("\\|");
				mBlackList.addAll(Arrays.asList(uidArray));
			}
		}
		return mBlackList;
	}
	
	public static void addToBlackList(String uid) {
		if (mBlackList == null) {
			getBlackUidList();
		}
		// Duplicates are skipped, so the preference is written only when the list changes; the
		// stored text always ends with a separator.
		if (!mBlackList.contains(uid)) {
			mBlackList.add(uid);
			StringBuilder sb = Util.getThreadSafeStringBuilder();
			for (String str : mBlackList) {
				sb.append(str).append('|');
			}
			SBDApplication.getInstance().getPreferences().edit().putString("pref_key_chat_uid_black_list", sb.toString()).commit();
		}
	}
	
	public static void removeFromBlackList(String uid) {
		if (mBlackList == null) {
			getBlackUidList();
		}
		if (mBlackList.contains(uid)) {
			mBlackList.remove(uid);
			StringBuilder sb = Util.getThreadSafeStringBuilder();
			for (String str : mBlackList) {
				sb.append(str).append('|');
			}
			SBDApplication.getInstance().getPreferences().edit().putString("pref_key_chat_uid_black_list", sb.toString()).commit();
		}
	}
	
	public static boolean isInBlackList(String uid) {
		if (mBlackList == null) {
			getBlackUidList();
		}
		return mBlackList.contains(uid);
	}
	
	/**
	 * Drops the cache only; the preference is kept, and the list is reloaded from it on next use.
	 */
	public static void clean() {
		if (mBlackList != null && mBlackList.size() > 0) {
			mBlackList = null;
		}
	}
}
