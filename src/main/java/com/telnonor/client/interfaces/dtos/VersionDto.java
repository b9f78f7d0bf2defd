/*
 * Version details from the server. Every field is a plain string, including the 0/1 flags enforce
 * and incremental, so they are compared as text.
 */
package com.telnonor.client.interfaces.dtos;

public class VersionDto {
	//current	[当前版本号]		字符串
	private String current;
	//replace	[替换版本号]		字符串
	private String replace;
	//client	[终端类型]		1代表IOS;2代表Android
	private String client;
	//message	[更新信息]		字符串
	private String message;
	//enforce	[更新强制标记]		0不强制;1强制 
	private String enforce;
	//incremental	[增量包]		0非增量包;1增量包
	private String incremental;
	//downloadurl	[下载地址]		字符串
	private String downloadurl;
	/**
	 * current and replace are kept as raw text; nothing here orders or compares versions, so that
	 * is left to the code that reads them.
	 */
	public String getCurrent() {
		return current;
	}
	public void setCurrent(String current) {
		this.current = current;
	}
	public String getReplace() {
		return replace;
	}
	public void setReplace(String replace) {
		this.replace = replace;
	}
	public String getClient() {
		return client;
	}
	public void setClient(String client) {
		this.client = client;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getEnforce() {
		return enforce;
	}
	public void setEnforce(String enforce) {
		this.enforce = enforce;
	}

	public String getIncremental() {
		return incremental;
	}
	public void setIncrementale(String incremental) {
		this.incremental = incremental;
	}
	public String getDownloadurl() {
		return downloadurl;
	}
	public void setDownloadurl(String downloadurl) {
		this.downloadurl = downloadurl;
	}

	
	
}
