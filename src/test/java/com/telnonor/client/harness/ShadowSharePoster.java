/*
 * Records a share instead of making one. setShareContent keeps the content on this instance, and
 * postShare copies it and the platform into static fields that tests read afterwards. The listener
 * is never called.
 */
package com.telnonor.client.harness;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Keeps the last share a share sheet posted: its platform and its title, text and URL. */
@Implements(UMSocialService.class)
public class ShadowSharePoster {

	public static SHARE_MEDIA sPlatform;
	/**
	 * Null until a post happens. Also null if postShare runs on an instance before
	 * setShareContent.
	 */
	public static String[] sPosted;

	private String[] mContent;

	@Implementation
	protected void setShareContent(String title, String content, String targetUrl) {
		mContent = new String[] { title, content, targetUrl };
	}

	@Implementation
	protected void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
		sPlatform = platform;
		sPosted = mContent;
	}
}
