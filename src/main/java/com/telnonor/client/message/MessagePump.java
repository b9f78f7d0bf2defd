/*
 * Lets components subscribe to message types and receive broadcasts later on the main thread.
 * register and unregister edit per-type lists of weak references while holding the map's lock.
 * broadcastMessage posts a Runnable to the main looper, and dispatch snapshots the live callbacks
 * before calling them.
 */
package com.telnonor.client.message;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 消息泵 按消息类型注册回调，广播的消息在主线程中分发
 * 回调以弱引用保存，已回收的回调在分发时移除；页面销毁时用 unregister 注销
 */
public class MessagePump {

	private final Map<Message.Type, List<WeakReference<MessageCallback>>> mCallbacks = new EnumMap<Message.Type, List<WeakReference<MessageCallback>>>(Message.Type.class);

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public void register(Message.Type type, MessageCallback callback) {
		synchronized (mCallbacks) {
			List<WeakReference<MessageCallback>> list = mCallbacks.get(type);
			if (list == null) {
				list = new ArrayList<WeakReference<MessageCallback>>();
				mCallbacks.put(type, list);
			}
			// 同一个回调只注册一次
			for (WeakReference<MessageCallback> ref : list) {
				// Callbacks are compared by identity, so registering the same object twice for one
				// type is ignored.
				if (ref.get() == callback) {
					return;
				}
			}
			list.add(new WeakReference<MessageCallback>(callback));
		}
	}

	/** 注销该回调注册的所有消息类型 */
	public void unregister(MessageCallback callback) {
		synchronized (mCallbacks) {
			for (List<WeakReference<MessageCallback>> list : mCallbacks.values()) {
				Iterator<WeakReference<MessageCallback>> it = list.iterator();
				while (it.hasNext()) {
					if (it.next().get() == callback) {
						it.remove();
					}
				}
			}
		}
	}

	/** 可以在任意线程调用，回调在主线程执行 */
	public void broadcastMessage(Message.Type type, Object data) {
		final Message message = new Message(type, data);
		// Posted rather than called directly, so listeners always run on the main thread, in the
		// order the broadcasts were posted.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				dispatch(message);
			}
		});
	}

	private void dispatch(Message message) {
		// Callbacks are copied under the lock and called after it is released. A callback can
		// therefore register or unregister during dispatch, but one removed by an earlier callback
		// still gets this message.
		final List<MessageCallback> callbacks = new ArrayList<MessageCallback>();
		synchronized (mCallbacks) {
			List<WeakReference<MessageCallback>> list = mCallbacks.get(message.type);
			if (list == null) {
				return;
			}
			Iterator<WeakReference<MessageCallback>> it = list.iterator();
			while (it.hasNext()) {
				MessageCallback callback = it.next().get();
				if (callback == null) {
					it.remove();
				} else {
					callbacks.add(callback);
				}
			}
		}
		for (MessageCallback callback : callbacks) {
			callback.onReceiveMessage(message);
		}
	}
}
