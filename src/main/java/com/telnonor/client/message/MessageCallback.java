/*
 * Single method that MessagePump calls with each Message of a registered type.
 */
package com.telnonor.client.message;

/**
 * 消息回调 在主线程中调用
 */
public interface MessageCallback {

	void onReceiveMessage(Message message);
}
