/*
 * Request body for posting a new explosion item: strings for the ids, the text, the expiry date
 * and the school scope, plus a toString that lists every field for logging.
 */
package com.telnonor.client.interfaces.dtos;

public class AddExplosionDto {
	//bid	[球队ID]	[非空]  	长整型数字
	private String bid;
	//circleid	[球队ID]	[非空]  	长整型数字
	private String circleid;
	//content	[爆料内容]	[非空]  	字符串
	private String content;
	//finishtime	[爆料失效时间]	[非空]  	字符串（2013-12-15）
	private String finishtime;
	//issameschool	[非空]  	,0:只显示本校爆料1:显示其他学校爆料
	private String issameschool;

	public String getBid() {
		return bid;
	}
	public void setBid(String bid) {
		this.bid = bid;
	}
	public String getCircleid() {
		return circleid;
	}
	public void setCircleid(String circleid) {
		this.circleid = circleid;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getFinishtime() {
		return finishtime;
	}
	public void setFinishtime(String finishtime) {
		this.finishtime = finishtime;
	}
	public String getIssameschool() {
		return issameschool;
	}
	public void setIssameschool(String issameschool) {
		this.issameschool = issameschool;
	}
	@Override
	public String toString() {
		// An unset field prints as 'null' in quotes, so the output shows which setters were never
		// called before sending.
		return "AddExplosionDto{" +
				"bid='" + bid + '\'' +
				", circleid='" + circleid + '\'' +
				", content='" + content + '\'' +
				", finishtime='" + finishtime + '\'' +
				", issameschool='" + issameschool + '\'' +
				'}';
	}

}
