/*
 * Batch of pushed messages, plus repeatsign, which says whether the full message set must be
 * fetched again.
 */
package com.telnonor.client.interfaces.dtos;

public class IncrementalMessageDto {
	//content	[推送消息内容]		字符串．可能有多条
	private MessageDto[] content;
	//repeatsign	[重复标记]		0什么都不做	1重新获取全量消息
	private String repeatsign;
	public MessageDto[] getContent() {
		return content;
	}
	public void setContent(MessageDto[] content) {
		this.content = content;
	}
	public String getRepeatsign() {
		return repeatsign;
	}
	public void setRepeatsign(String repeatsign) {
		this.repeatsign = repeatsign;
	}


	/**
	 * The id is taken by position, not by comparing ids: ids 7, 12, 9 yield 9. A null or empty
	 * array yields null.
	 */
	public String getMaxMsgId(){
		if(content != null && content.length > 0){
			MessageDto message = content[content.length - 1];
			return message.getId();
		}
		return null;
	}


}
