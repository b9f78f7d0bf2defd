/*
 * Stand-in for the Umeng social share SDK (vendor SDK not available): written from the app's callers only.
 */
package com.umeng.socialize.bean;

/**
 * 被分享的对象。
 */
public class SocializeEntity {
}
