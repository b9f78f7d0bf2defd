/*
 * Page of RevelationDto entries on top of PageDto, with a toString for logging.
 */
package com.telnonor.client.interfaces.dtos;

import java.util.List;

public class PageRevelationDto extends PageDto {
	//类型为列表的时，起始页必须从1开始
	//content	[分页日志列表]
	private List<RevelationDto> content;

	public List<RevelationDto> getContent() {
		return content;
	}

	public void setContent(List<RevelationDto> content) {
		this.content = content;
	}

	/**
	 * Prints only the list and none of the fields from PageDto; each element shows through
	 * RevelationDto's own toString.
	 */
	@Override
	public String toString() {
		return "PageRevelationDto{" +
				"content=" + content +
				'}';
	}
}
