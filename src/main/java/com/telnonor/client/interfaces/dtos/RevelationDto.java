package com.telnonor.client.interfaces.dtos;

import android.text.TextUtils;

import com.telnonor.client.tools.Util;

import java.io.Serializable;
import java.util.List;

/**
 * 爆料
 * Serializable (Intent extra, list cache). Two revelations are equal when their ids match, so a
 * copy returned by the detail screen finds its row again.
 */
public class RevelationDto implements Serializable {
	//id	[爆料id]		长整型数字
	private String id;
	//cirleid	[圈子id]		长整型数字
	private String cirleid;
	//cirlename	[圈子名称]		字符串
	private String cirlename;
	//content	[爆料内容]		字符串
	private String content;
	//nickname	[昵称]		字符串
	private String nickname;
	//headphoto	[头像]		字符串(url)
	private String headphoto;
	//sign	[签名]		字符串
	private String sign;
	//isanonymous	[是否匿名]		0不匿名 1匿名
	private int isanonymous;
	//time	[发布时间]		字符串（2014-12-12 12:00:00）
	private String time;
	//photos	[图片列表]
	private List<PhotoDto> photos;
	//comment	[评论数]		整型数字
	private int comment;
	//expect	[有料数]		整型数字
	private int expect;
	//bored	[无聊数]		整型数字
	private int bored;
	//share	[分享数]		整型数字
	private int share;
	//isexpect	[当前用户是否点过有料]		0否 1是
	private int isexpect;
	//isbored	[当前用户是否点过无聊]		0否 1是
	private int isbored;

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

	/**
	 * 既没点有料也没点无聊时才能互动
	 */
	public boolean isInteractive() {
		return isexpect != 1 && isbored != 1;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCirleid() {
		return cirleid;
	}

	public void setCirleid(String cirleid) {
		this.cirleid = cirleid;
	}

	public String getCirlename() {
		return cirlename;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public int getIsanonymous() {
		return isanonymous;
	}

	public void setIsanonymous(int isanonymous) {
		this.isanonymous = isanonymous;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public List<PhotoDto> getPhotos() {
		return photos;
	}

	public void setPhotos(List<PhotoDto> photos) {
		this.photos = photos;
	}

	public int getComment() {
		return comment;
	}

	public void setComment(int comment) {
		this.comment = comment;
	}

	public int getExpect() {
		return expect;
	}

	public void setExpect(int expect) {
		this.expect = expect;
	}

	public int getBored() {
		return bored;
	}

	public void setBored(int bored) {
		this.bored = bored;
	}

	public int getShare() {
		return share;
	}

	public void setShare(int share) {
		this.share = share;
	}

	public int getIsexpect() {
		return isexpect;
	}

	public void setIsexpect(int isexpect) {
		this.isexpect = isexpect;
	}

	public int getIsbored() {
		return isbored;
	}

	public void setIsbored(int isbored) {
		this.isbored = isbored;
	}

	@Override
	public boolean equals(Object o) {
		return this == o || o instanceof RevelationDto && id != null && id.equals(((RevelationDto) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
