/*
 * Wraps a list of ExplosionReplyDto; unlike the other page types it does not extend PageDto, so it
 * holds only the list.
 */
package com.telnonor.client.interfaces.dtos;

import java.util.List;

public class PageExplosionReplyDto {
	//类型为列表的时，起始页必须从1开始
	//content	[日志列表体]
	private List<ExplosionReplyDto> content;

	public List<ExplosionReplyDto> getContent() {
		return content;
	}

	public void setContent(List<ExplosionReplyDto> content) {
		this.content = content;
	}

}
