/*
 * Plain holder for what a share action sends: a title, body text, a link, and a share name kept
 * for statistics. Every field starts null and is set through its setter.
 */
package com.telnonor.client.pojo;

/**
 * 分享内容
 */
public class ShareModel {
	//分享名称(统计用)
	private String shareName;
	//标题
	private String title;
	//正文
	private String text;
	//链接
	private String url;

	public String getShareName() {
		return shareName;
	}

	public void setShareName(String shareName) {
		this.shareName = shareName;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
