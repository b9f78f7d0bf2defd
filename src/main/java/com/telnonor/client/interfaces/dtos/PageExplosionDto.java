/*
 * Page of ExplosionDto items; paging fields come from PageDto, and content stays null until it is
 * set.
 */
package com.telnonor.client.interfaces.dtos;

import java.util.List;

public class PageExplosionDto extends PageDto {
	//类型为列表的时，起始页必须从1开始
	//content	[报料体]
	private List<ExplosionDto> content;
	public List<ExplosionDto> getContent() {
		return content;
	}
	public void setContent(List<ExplosionDto> content) {
		this.content = content;
	}

}
