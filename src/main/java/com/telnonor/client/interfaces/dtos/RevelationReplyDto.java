/*
 * Holds one reply to a revelation, with every field kept as a string except the millisecond
 * timeline. getTimeline fills the timeline lazily from the time text.
 */
package com.telnonor.client.interfaces.dtos;

import android.text.TextUtils;

import com.telnonor.client.tools.Util;

/**
 * 爆料评论
 */
public class RevelationReplyDto {
	//id	[评论id]		长整型数字
	private String id;
	//revelationid	[爆料id]		长整型数字
	private String revelationid;
	//content	[评论内容]		字符串
	private String content;
	//userid	[用户id]		长整型数字
	private String userid;
	//nickname	[昵称]		字符串
	private String nickname;
	//headphoto	[头像]		字符串(url)
	private String headphoto;
	//isanonymous	[是否匿名]		"0"不匿名 "1"匿名
	private String isanonymous;
	//time	[评论时间]		字符串（2014-12-12 12:00:00）
	private String time;
	//timeline	[评论时间]		毫秒, 为0时由time解析
	private long timeline = 0;

	/**
	 * The stored value, else time parsed once, as ExplosionDto does.
	 */
	public long getTimeline() {
		// Parsing runs only while timeline is still 0 and time has text. After that the cached
		// value is returned, and setTimeline(0) makes the next call parse again.
		if (timeline == 0 && !TextUtils.isEmpty(time)) {
			try {
				timeline = Util.formatTime(time);
			} catch (Exception e) {
				// If Util.formatTime throws, the current clock is stored, so an unparseable time
				// shows as now and is never parsed again.
				timeline = System.currentTimeMillis();
			}
		}
		return timeline;
	}

	public void setTimeline(long timeline) {
		this.timeline = timeline;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setRevelationid(String revelationid) {
		this.revelationid = revelationid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getHeadphoto() {
		return headphoto;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public String getIsanonymous() {
		return isanonymous;
	}

	public void setIsanonymous(String isanonymous) {
		this.isanonymous = isanonymous;
	}
}
