/*
 * Tells which kind of network is active by querying ConnectivityManager on demand. After
 * startListen it also records the last state seen from connectivity broadcasts and logs each
 * change.
 */
package com.telnonor.client.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.log.L;

/**
 * 网络状态管理 监听网络变化，getNetworkState()每次从ConnectivityManager读取当前状态，不会返回null
 */
public class NetworkStateManager {

	private static NetworkState sLastState;

	/** 在Application.onCreate中调用一次 */
	public static void startListen() {
		sLastState = getNetworkState();
		// The receiver is registered on the application context and never unregistered, so each
		// call to startListen adds another receiver.
		SBDApplication.getInstance().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				NetworkState state = getNetworkState();
				// Only real transitions are logged and stored; repeated broadcasts for the same
				// state change nothing.
				if (state != sLastState) {
					L.d("NetworkStateManager network changed: " + sLastState + " -> " + state);
					sLastState = state;
				}
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static NetworkState getNetworkState() {
		ConnectivityManager cm = (ConnectivityManager) SBDApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing service, no active network, or one that is not connected all count as
		// UNAVAILABLE. Any connected type other than Wi-Fi reports MOBILE.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return NetworkState.UNAVAILABLE;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NetworkState.WIFI;
		}
		return NetworkState.MOBILE;
	}
}
