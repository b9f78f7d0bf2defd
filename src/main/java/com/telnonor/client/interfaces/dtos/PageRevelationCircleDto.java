/*
 * Page of RevelationCircleDto entries, adding only the content list to what PageDto declares.
 */
package com.telnonor.client.interfaces.dtos;

import java.util.List;

public class PageRevelationCircleDto extends PageDto {
	//content	[分页圈子列表]
	private List<RevelationCircleDto> content;

	public List<RevelationCircleDto> getContent() {
		return content;
	}

	public void setContent(List<RevelationCircleDto> content) {
		this.content = content;
	}


}
