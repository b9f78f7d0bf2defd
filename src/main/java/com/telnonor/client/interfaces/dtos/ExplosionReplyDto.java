package com.telnonor.client.interfaces.dtos;

import android.text.TextUtils;

import com.telnonor.client.tools.Util;

import java.io.Serializable;

/**
 * 接单申请
 * Serializable (Intent extra "explosion_reply").
 */
public class ExplosionReplyDto implements Serializable {
	//id	[申请id]		长整型数字
	private String id;
	//singleexplosionid	[爆料id]		长整型数字
	private String singleexplosionid;
	//content	[接单宣言]		字符串
	private String content;
	//userid	[用户id]		长整型数字
	private String userid;
	//nickname	[昵称]		字符串
	private String nickname;
	//headphoto	[头像]		字符串(url)
	private String headphoto;
	//takertype	[支付方式]		整型数字 0,1,2
	private int takertype;
	//time	[申请时间]		字符串（2014-12-12 12:00:00）
	private String time;

	//LOCAL FILED
	private long timeline = 0;

	/**
	 * Parses time once and caches it, as ExplosionDto does.
	 */
	public long getTimeline() {
		if (timeline == 0 && !TextUtils.isEmpty(time)) {
			try {
				timeline = Util.formatTime(time);
			} catch (Exception e) {
				timeline = System.currentTimeMillis();
			}
		}
		return timeline;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setSingleexplosionid(String singleexplosionid) {
		this.singleexplosionid = singleexplosionid;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public void setTimeline(long timeline) {
		this.timeline = timeline;
	}

	public String getHeadphoto() {
		return headphoto;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public int getTakertype() {
		return takertype;
	}

	public void setTakertype(int takertype) {
		this.takertype = takertype;
	}
}
