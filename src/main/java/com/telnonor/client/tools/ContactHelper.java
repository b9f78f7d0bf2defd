/*
 * Answers whether a uid is a known chat contact and records new ones. Every public method holds
 * the ContactHelper class lock while touching the map, and getUserMap relies on its callers
 * holding that lock.
 */
package com.telnonor.client.tools;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.message.Message;
import com.telnonor.client.model.database.ChatContactDAO;
import com.telnonor.client.model.database.SBDDAOFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊天联系人 内存中的uid -> UserDto表，第一次使用时从chat_contact表加载；
 * 加入的联系人同时保存到chat_contact表
 */
public class ContactHelper {

	private static Map<String, UserDto> mUserMap;

	private static Map<String, UserDto> getUserMap() {
		// Null means not yet loaded. The first call reads every row through ChatContactDAO, and if
		// two rows share an id the later one wins.
		if (mUserMap == null) {
			mUserMap = new HashMap<String, UserDto>();
			List<UserDto> users = SBDDAOFactory.getDAO(ChatContactDAO.class).getUserDtoList();
			for (UserDto user : users) {
				mUserMap.put(user.getId(), user);
			}
		}
		return mUserMap;
	}

	public synchronized static boolean isInUserMap(String uid) {
		return getUserMap().containsKey(uid);
	}

	/** 加入或更新联系人；新的联系人加入后通知会话列表刷新 */
	public static void addToUserMap(UserDto user) {
		boolean isNew;
		synchronized (ContactHelper.class) {
			// put returns the previous entry, so null means this uid was unknown. The row is
			// written to the table whether the contact is new or not.
			isNew = getUserMap().put(user.getId(), user) == null;
			SBDDAOFactory.getDAO(ChatContactDAO.class).add(user);
		}
		// The broadcast runs after the lock is released, and only for a contact that was new.
		if (isNew) {
			SBDApplication.getInstance().getMessagePump().broadcastMessage(Message.Type.NEW_CHAT_MSG_RECEIVE, null);
		}
	}

	/** 清空内存中的联系人(退出登录时调用，数据库由调用者清空) */
	public synchronized static void clean() {
		// An empty map, not null, so getUserMap will not reload from the table after this.
		mUserMap = new HashMap<String, UserDto>();
	}
}
