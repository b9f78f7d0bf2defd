package com.telnonor.client.pojo;

import com.telnonor.client.interfaces.dtos.UserDto;

/**
 * 聊天列表的实体类
 */
public class IMListItemData  {
	/** 是否在黑名单中 */
	public boolean isInBlackList;
	/** 是否为新的对话 */
	public boolean isNew;
	/** 与之对话的用户的信息 */
	public UserDto chatToUser;
	/** 最后的会话内容 */
	public ChatContent lastChatContent;
}
