/*
 * Page of RevelationReplyDto entries, adding only the content list to PageDto.
 */
package com.telnonor.client.interfaces.dtos;

import java.util.List;

public class PageRevelationReplyDto extends PageDto {
	//类型为列表的时，起始页必须从1开始
	//content	[分页日志评论列表]
	private List<RevelationReplyDto> content;

	public List<RevelationReplyDto> getContent() {
		return content;
	}

	public void setContent(List<RevelationReplyDto> content) {
		this.content = content;
	}

}
