/*
 * Stand-in for the Umeng social share SDK (vendor SDK not available): written from the app's callers only.
 */
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享服务。替身不联系分享平台：postShare() 把内容当作已由用户发出，
 * 给了监听器时在主线程异步回调 onStart 与 onComplete(平台, 200, 实体)。
 */
public class UMSocialService {

	/** 分享成功的状态码 */
	private static final int STATUS_SUCCESS = 200;

	private SocializeEntity mEntity;
	private SocializeConfig mConfig = new SocializeConfig();

	public UMSocialService(String descriptor) {
		this.mEntity = new SocializeEntity();
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	/** 替身不发给任何平台，内容无需保存 */
	public void setShareContent(String title, String content, String targetUrl) {
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(platform, STATUS_SUCCESS, mEntity);
			}
		});
	}
}
