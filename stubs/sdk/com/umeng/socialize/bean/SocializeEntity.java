/*
 * Stand-in for the Umeng social share SDK (vendor SDK not available): written from the app's callers only.
 */
package com.umeng.socialize.bean;

/**
 * 被分享的对象，以描述符区分。
 */
public class SocializeEntity {

	private String mDescriptor;

	public SocializeEntity(String descriptor) {
		this.mDescriptor = descriptor;
	}

	public String getDescriptor() {
		return mDescriptor;
	}
}
