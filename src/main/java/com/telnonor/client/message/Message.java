/*
 * Immutable envelope that MessagePump hands to callbacks: a type, which selects the listeners, and
 * an optional payload.
 */
package com.telnonor.client.message;

/**
 * 消息泵中传递的消息
 */
public class Message {

	/** 消息类型 */
	public enum Type {
		/** 当前用户信息变化(登录、退出、资料更新) */
		MY_USER_UPDATE,
		/** 收到新的聊天消息 */
		NEW_CHAT_MSG_RECEIVE,
		/** 聊天消息的已读状态变化 */
		CHAT_MSG_READ_STATE_CHANGE
	}

	public final Type type;

	/** broadcastMessage时附带的数据，可以为null */
	public final Object data;

	public Message(Type type, Object data) {
		this.type = type;
		this.data = data;
	}
}
