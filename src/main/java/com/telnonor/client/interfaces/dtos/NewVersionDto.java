/*
 * Version check reply: hasnewversion is a string flag, and content holds the nested VersionDto
 * with the details.
 */
package com.telnonor.client.interfaces.dtos;

public class NewVersionDto {
	//hasnewversion	[是否有新版]		0没有新版本 1有新版本
	private String hasnewversion;
	//content	[版本信息]
	private VersionDto content;
	public VersionDto getContent() {
		return content;
	}
	public void setContent(VersionDto content) {
		this.content = content;
	}
	public String getHasnewversion() {
		return hasnewversion;
	}
	public void setHasnewversion(String hasnewversion) {
		this.hasnewversion = hasnewversion;
	}

}
