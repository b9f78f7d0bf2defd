/*
 * Gathers app and device facts (version, screen size, device and subscriber ids, Wi-Fi MAC and
 * channel id), caching most of them in static fields after the first non-empty lookup. It also
 * provides helpers for crash-log folders, opening a URL, time windows and sharing text. The
 * channel id is read from a preference; if it is not there, it comes from the first line of the
 * bundled config asset, which goes through desDecode and is then saved to the preference.
 */
package com.telnonor.client.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;

import com.telnonor.client.R;
import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.lib.security.DESCoder;
import com.telnonor.client.log.L;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class BusinessUtil {
	private static String versionName;
	private static String screen;
	/**
	 * imei starts as an empty string while the other cached fields start as null;
	 * TextUtils.isEmpty treats both the same way, so each value is looked up again until a
	 * non-empty one is found.
	 */
	private static String imei = "";
	private static String imsi;
	private static String mac;
	private static String channelId;
	
	public static String getVersionName(Context ctx) {
		if (TextUtils.isEmpty(versionName)) {
	        PackageManager pm = ctx.getPackageManager();
	        try {
				PackageInfo pinfo = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_CONFIGURATIONS);
				versionName = pinfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				// The fallback text is returned but not cached, so the next call asks the package
				// manager again.
				return "unknown version";
			}
		}
		return versionName;
	}
	
	public static String getScreen(Context context){
		if (TextUtils.isEmpty(screen)) {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Built as width x height in pixels, for example 1080x1920, using the orientation in
			// effect at the first call; it is never refreshed.
			screen = dm.widthPixels + "x" + dm.heightPixels;
		}
		return screen;
		}
	
	public static String getDeviceIMEI(Context ctx) {
        try{
            if(TextUtils.isEmpty(imei)) {
                TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);  
                // If the permission is missing, the SecurityException is swallowed and the cached
                // value, which starts empty, is returned.
                imei = telephonyManager.getDeviceId();
            }
        } catch(SecurityException e) {
        }
        return imei;
    }
	
	public static String getWifiMacAddress(Context ctx) {
		if (TextUtils.isEmpty(mac)) {
			WifiManager wm = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
			if (wm != null && wm.getConnectionInfo() != null) {
				mac = wm.getConnectionInfo().getMacAddress();
			}
		}
		return mac;
	}
	
	public static String getDeviceIMSI(Context ctx) {
		try{
			if(TextUtils.isEmpty(imsi)) {
			    TelephonyManager telephonyManager = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);            
			    imsi = telephonyManager.getSubscriberId();
			}
		} catch(SecurityException e) {
		}
		return imsi;
	}
	
	/**
	 * Synchronized so that concurrent first calls read the asset only once. The result, including
	 * the fallback "unknown", is cached for the process, but only a decoded value is written to
	 * the preference.
	 */
	public synchronized static String getChannelId(Context ctx) {
		if (channelId == null) {
			SBDApplication app = SBDApplication.getInstance();
			channelId = app.getPreferences().getString("pref_channel_id", null);
			if (channelId == null) {
				BufferedReader br = null;
				try {
					br = new BufferedReader(new InputStreamReader(ctx.getAssets().open("config")));
					String line = br.readLine();
					if (line != null) {
						channelId = desDecode(line);
						L.d("channelId=" + channelId);
						app.getPreferences().edit().putString("pref_channel_id", channelId).commit();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (Exception e) {
						}
					}
				}
				if (channelId == null) {
					channelId = "unknown";
				}
			}
		}
		return channelId;
	}
	
	private static final Object DES_ENCODER_LOCK = new Object();
	public static String desDecode(String channel){
		synchronized (DES_ENCODER_LOCK) {
			// The input must be Base64, and the decrypted bytes are turned into a String using the
			// platform default charset.
			byte[] encrypted = Base64.decode(channel, Base64.DEFAULT);
			final String KEY = Util.getThreadSafeStringBuilder().append('s').append('b').append('d').append('m').append('i').append('m').append('i').append(1).append(2).append(3).append(4).append(5).toString();
		    final byte[] decrypted = DESCoder.decrypt(encrypted, KEY);
		    final String chan = new String(decrypted);
		    return chan;
		}
	}
	
	public static File getCrashLogDir(Context ctx) {
		File file = new File(ctx.getExternalCacheDir(), "crash");
		// The result of mkdirs is not checked, so the File is returned whether or not the folder
		// exists.
		file.mkdirs();
		return file;
	}
	
	public static File getJNICrashLogDir(Context ctx) {
		File file = new File(ctx.getExternalCacheDir(), "jnicrash");
		file.mkdirs();
		return file;
	}

	public static void openBrowser(String url) {
		Intent in = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse(url);
		in.setData(uri);
		// NEW_TASK is required because the activity is started from the application context rather
		// than from an Activity.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		SBDApplication.getInstance().startActivity(in);
	}

	public static boolean isWithinSevenDays(long time){
		//七天的毫秒数
		long sevenDay = 7 * 24 * 60 * 60 * 1000;
		long timeNow = System.currentTimeMillis();
		// True while the current time is less than seven days (604,800,000 ms, which fits in int
		// arithmetic) after time; a time 6 days ago gives true, 8 days ago gives false, and a
		// future time gives true.
		return timeNow < time + sevenDay;
	}
	
	public static boolean isWithinOneDays(long time){
		//一天的毫秒数
		long oneDay = 24 * 60 * 60 * 1000;
		long timeNow = System.currentTimeMillis();
		// Same check with one day, 86,400,000 ms.
		return timeNow < time + oneDay;
	}
	
	
	public static String getVersionCode(Context context){
		String versionCode = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager
					.getPackageInfo(context.getPackageName(), 0);
			// Returns null if the package lookup fails, whereas getVersionCodeInt returns 0 in
			// that case.
			versionCode = String.valueOf(packageInfo.versionCode);
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	public static int getVersionCodeInt(Context context){
		int versionCode = 0;
		try {
			PackageManager packageManager = context.getPackageManager();
			PackageInfo packageInfo = packageManager
					.getPackageInfo(context.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}
		return versionCode;
	}
	
	public static boolean shareText(Context context, String shareText) {
		return shareText(context, context.getString(R.string.share), shareText);
	}

	public static boolean shareText(Context context, String title, String shareText) {
		boolean tag = false;
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.setType("text/*");
			if (!TextUtils.isEmpty(shareText)) {
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				// sms_body is the extra that SMS apps read for the message body.
				intent.putExtra("sms_body", shareText);
			}
			intent.putExtra(Intent.EXTRA_SUBJECT, title);
			context.startActivity(Intent.createChooser(intent, title));
		} catch (Exception e) {
			L.e(e);
		}
		return tag;
	}
}
