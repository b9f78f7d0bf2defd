/*
 * Decides whether to look for an app update: only when the last check is more than one day old and
 * the last refused upgrade is more than three days old, where a stored 0 means never.
 */
package com.telnonor.client.tools;

import com.telnonor.client.app.SBDApplication;

public class CheckUpgradeUtil {
	public static boolean needCheckNewVersion() {
		boolean check = false;
		SBDApplication app = SBDApplication.getInstance();
		long lastCheckTime = app.getPreferences().getLong("pref_last_check_upgrade_timestamp", 0L);
		long onedayms = 24 * 60 * 60 * 1000;
		long threeDayms = 3 * onedayms;
		long lastRejectUpgradeTimestamp = app.getPreferences().getLong("pref_last_reject_upgrade_timestamp", 0L); 
		// For example, a check 25 hours ago and a refusal 2 days ago give false until the refusal
		// is more than 72 hours old.
		if((lastCheckTime==0 || lastCheckTime+onedayms < System.currentTimeMillis()) &&
				(lastRejectUpgradeTimestamp==0 || lastRejectUpgradeTimestamp+threeDayms< System.currentTimeMillis())){
			check = true;
		}
		return check;
	}
}
