/*
 * Serializable item as received from the server, with almost every field kept as a string, plus
 * two locally derived long timestamps. getTimeline and getFinishTimeLine convert the time and
 * finishtime strings through Util.formatTime on their first call and cache the result. Later
 * setter calls do not reset that cache, so a new string is only picked up while the cached value
 * is still 0.
 */
package com.telnonor.client.interfaces.dtos;

import android.text.TextUtils;

import com.telnonor.client.tools.Util;

import java.io.Serializable;

public class ExplosionDto implements Serializable {
	//id	[爆料id]		长整型数字
	private String id;
	//bid	[球队id]		长整型数字
	private String bid;
	//content	[爆料内容]
	private String content;
	//cirleid	[球队id]		长整型数字
	private String cirleid;
	//cirlename	[球队名称]		字符串
	private String cirlename;
	//finishtime	[失效时间]		字符串（2013-12-12）已失效（爆料：已失效/报料：已结束）
	private String finishtime;
	//userid	[用户id]		长整型数字
	private String userid;
	//nickname	[昵称]		字符串
	private String nickname;
	//sex	[性别]		,0 未选择/1男/2女
	private String sex;
	//issameschool	[是否同校]		,0同校/1非同校
	private String issameschool;
	//report	[举报类型]		报料功能
	private String report;
	//taker	[爆料抢占状况]		,0:未抢，1：已抢
	private int taker = 0;

	//share	[分享次数]		整型数字
	private String share;
	//isreport	[是否已举报]		0是未举报，1是已举报
	private String isreport;
	//istaker	[是否抢占用户]		0:未抢，1：抢
	private String istaker;

    //time	[报料时间]		字符串（2014-12-12）
    private String time;

	//indexStatus   [首页特定状态]      字符串（报料: 对应海报功能-已保存, 爆料: 最新， 即将结束，最热）
	private int status;

	//headphoto	[头像]   字符串(url)
	private String headphoto;

	//takeruserid	[抢下该报料的用户ID]	长整型数字
	private String takeruserid;
	//takernickname	[抢下该报料的用户昵称]	字符串
	private String takernickname;
	//takesign	[简介]	字符串
	private String takesign;
	//takerheaderphoto   [抢下该报料用户头像]     (url)
	private String takerheaderphoto;
    //reason    [报料未选中原因]   字符串
    private String reason;
	//takersex	[抢下该报料用户性别]	,0 未选择/1男/2女
	private String takersex;

    //sign  [签名]  字符串
    private String sign;

    //LOCAL FILED
    private long timeline = 0;
    /**
     * Both cached values use 0 to mean not yet computed, so a date string that converts to exactly
     * 0 is parsed again on every call.
     */
    private long finishTimeLine = 0;
    /**
     * With time null or empty the result stays 0. With a string that Util.formatTime rejects, the
     * current clock time is stored instead, so an unparsable date reads as now.
     */
    public long getTimeline() {
        if(timeline == 0 && !TextUtils.isEmpty(time)){
            try {
                timeline = Util.formatTime(time);
            } catch (Exception e) {
                // The fallback is cached as well, so repeated calls return the same moment rather
                // than a moving clock.
                timeline = System.currentTimeMillis();
            }
        }
        // The value lives in a non-transient field, so it is written out with the object when
        // serialized, and a deserialized copy skips the parse.
        return timeline;
    }

    /**
     * Uses the same lazy scheme as getTimeline, applied to finishtime; an empty finishtime yields
     * 0, which is earlier than any real time.
     */
    public long getFinishTimeLine() {
        if(finishTimeLine == 0 && !TextUtils.isEmpty(finishtime)){
            try {
                finishTimeLine = Util.formatTime(finishtime);
            } catch (Exception e) {
                finishTimeLine = System.currentTimeMillis();
            }
        }
        return finishTimeLine;
    }


    public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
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

	public void setCirlename(String cirlename) {
		this.cirlename = cirlename;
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

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getIssameschool() {
		return issameschool;
	}

	public void setIssameschool(String issameschool) {
		this.issameschool = issameschool;
	}

	public String getReport() {
		return report;
	}

	public void setReport(String report) {
		this.report = report;
	}

	/**
	 * taker is held as an int that starts at 0 before any setter runs, unlike the istaker string,
	 * which stays null until it is set.
	 */
	public int getTaker() {
		return taker;
	}

	public void setTaker(int taker) {
		this.taker = taker;
	}

	public String getShare() {
		return share;
	}

	public void setShare(String share) {
		this.share = share;
	}


	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public String getFinishtime() {
		return finishtime;
	}

	/**
	 * Does not clear finishTimeLine; once getFinishTimeLine has run, the old converted value keeps
	 * being returned.
	 */
	public void setFinishtime(String finishtime) {
		this.finishtime = finishtime;
	}


	public String getTakersex() {
		return takersex;
	}

	public void setTakersex(String takersex) {
		this.takersex = takersex;
	}

	public String getIstaker() {
		return istaker;
	}

	public void setIstaker(String istaker) {
		this.istaker = istaker;
	}

	public String getIsreport() {
		return isreport;
	}

	public void setIsreport(String isreport) {
		this.isreport = isreport;
	}

	public String getTime() {
		return time;
	}

	/**
	 * Does not clear timeline, so after getTimeline has cached a value, a new time string is not
	 * reflected there.
	 */
	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * status is an int defaulting to 0 when the server omits it.
	 */
	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getHeadphoto() {
		return headphoto;
	}

	public void setHeadphoto(String headphoto) {
		this.headphoto = headphoto;
	}

	public String getTakeruserid() {
		return takeruserid;
	}

	public void setTakeruserid(String takeruserid) {
		this.takeruserid = takeruserid;
	}

	public String getTakernickname() {
		return takernickname;
	}

	public void setTakernickname(String takernickname) {
		this.takernickname = takernickname;
	}

	public String getTakesign() {
		return takesign;
	}

	public void setTakesign(String takesign) {
		this.takesign = takesign;
	}

	public String getTakerheaderphoto() {
		return takerheaderphoto;
	}

	public void setTakerheaderphoto(String takerheaderphoto) {
		this.takerheaderphoto = takerheaderphoto;
	}

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

}
