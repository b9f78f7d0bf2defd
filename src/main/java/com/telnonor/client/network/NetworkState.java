/*
 * Three connectivity states, each carrying the lowercase text that getName returns.
 */
package com.telnonor.client.network;

/**
 * 网络状态 getName()作为请求头network的值
 */
public enum NetworkState {
	WIFI("wifi"),
	MOBILE("mobile"),
	UNAVAILABLE("unavailable");

	private final String name;

	NetworkState(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
