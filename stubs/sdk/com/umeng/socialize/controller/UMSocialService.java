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
 * 在主线程异步回调 onStart 与 onComplete(平台, 200, 实体)。
 */
public class UMSocialService {

	/** 分享成功的状态码 */
	private static final int STATUS_SUCCESS = 200;

	private SocializeEntity mEntity;
	private SocializeConfig mConfig = new SocializeConfig();
	private String mTitle;
	private String mContent;
	private String mTargetUrl;

	public UMSocialService(String descriptor) {
		this.mEntity = new SocializeEntity(descriptor);
	}

	public SocializeConfig getConfig() {
		return mConfig;
	}

	public void setShareContent(String title, String content, String targetUrl) {
		this.mTitle = title;
		this.mContent = content;
		this.mTargetUrl = targetUrl;
	}

	public void postShare(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onStart();
				listener.onComplete(platform, STATUS_SUCCESS, mEntity);
			}
		});
	}
}
