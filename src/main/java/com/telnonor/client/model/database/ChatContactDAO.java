/*
 * Maps chat contacts between UserDto or ChatUser objects and rows of the chat_contact table, keyed
 * by uid. add upserts the profile columns, the query methods turn rows into ChatUser through
 * toChatUser, and updateChatWay and deleteAll change rows in place. The constructor is private, so
 * instances come from SBDDAOFactory.
 */
package com.telnonor.client.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.interfaces.dtos.UserDto;
import com.telnonor.client.log.L;
import com.telnonor.client.pojo.ChatUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the chat_contact table (created by SBDPoviderDBHelper). All access goes through
 * the content resolver; failures are logged and turned into a default return value.
 */
public class ChatContactDAO {

	protected static final String COLONM_NAME_UID = "uid";
	protected static final String COLONM_NAME_NICKNAME = "nickname";
	protected static final String COLONM_NAME_HEADER_URL = "header_url";
	protected static final String COLONM_NAME_SEX = "sex";
	protected static final String COLONM_NAME_PROVINCE = "province";
	protected static final String COLONM_NAME_CITY = "city";
	protected static final String COLONM_NAME_AGE = "age";
	protected static final String COLONM_NAME_SIGN = "sign";
	protected static final String COLONM_NAME_CHAT_WAY = "chat_way";// 聊天方式:0 文字,1:语音

	/** The indices read in toChatUser follow this order. */
	private static final String[] PROJECTION = { COLONM_NAME_UID, COLONM_NAME_NICKNAME, COLONM_NAME_HEADER_URL, COLONM_NAME_SEX, COLONM_NAME_PROVINCE, COLONM_NAME_CITY, COLONM_NAME_AGE, COLONM_NAME_SIGN, COLONM_NAME_CHAT_WAY };

	/**
	 * Every resolver call in this class goes through this single Uri.
	 */
	private static final Uri URI_CHAT_CONTACT = Uri.parse("content://com.telnonor.client.privider/chat_contact");

	private Context mContext = SBDApplication.getInstance();

	private ChatContactDAO() {

	}

	/**
	 * 添加联系人 已存在同一uid时更新资料(保留chat_way)，不产生重复的行
	 * 
	 * @return 1 成功, -1 失败
	 */
	public long add(UserDto user) {
		long result = -1;
		try {
			final ContentValues cvs = new ContentValues();
			cvs.put(COLONM_NAME_UID, user.getId());
			cvs.put(COLONM_NAME_NICKNAME, user.getNickname());
			cvs.put(COLONM_NAME_HEADER_URL, user.getHeadphoto());
			cvs.put(COLONM_NAME_SEX, user.getSex());
			cvs.put(COLONM_NAME_PROVINCE, user.getProvince());
			cvs.put(COLONM_NAME_CITY, user.getCity());
			cvs.put(COLONM_NAME_AGE, user.getAge());
			cvs.put(COLONM_NAME_SIGN, user.getSign());
			// The update runs first, and the insert only when the update matched no row. Example:
			// adding uid 42 twice inserts once, updates the second time, and returns 1 both times.
			final int updateCount = mContext.getContentResolver().update(URI_CHAT_CONTACT, cvs, COLONM_NAME_UID + "=?", new String[] { user.getId() });
			if (updateCount > 0) {
				result = 1;
			} else {
				final Uri newUri = mContext.getContentResolver().insert(URI_CHAT_CONTACT, cvs);
				L.d("ChatContactDAO add result: " + newUri);
				// insert returns null when nothing was stored, which maps to -1. An exception
				// anywhere above also leaves result at -1.
				result = newUri != null ? 1 : -1;
			}
		} catch (Exception e) {
			L.e(e);
		}
		return result;
	}

	/** 所有联系人，元素为ChatUser */
	public List<UserDto> getUserDtoList() {
		final List<UserDto> list = new ArrayList<UserDto>();
		Cursor cursor = null;
		try {
			// Rows come back in ascending _id order. An exception or a null cursor yields an empty
			// list, never null.
			cursor = mContext.getContentResolver().query(URI_CHAT_CONTACT, PROJECTION, null, null, "_id ASC");
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					list.add(toChatUser(cursor));
					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			L.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	/** 按uid查找联系人，没有时返回null */
	public ChatUser getUserDto(String uid) {
		ChatUser user = null;
		Cursor cursor = null;
		try {
			cursor = mContext.getContentResolver().query(URI_CHAT_CONTACT, PROJECTION, COLONM_NAME_UID + "=?", new String[] { uid }, "_id ASC");
			// If several rows share the uid, only the one with the lowest _id is returned.
			if (cursor != null && cursor.moveToFirst()) {
				user = toChatUser(cursor);
			}
		} catch (Exception e) {
			L.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return user;
	}

	public int updateChatWay(ChatUser user) {
		try {
			final ContentValues cv = new ContentValues();
			cv.put(COLONM_NAME_CHAT_WAY, user.getChatWay());
			final int updateCount = mContext.getContentResolver().update(URI_CHAT_CONTACT, cv, COLONM_NAME_UID + "=?", new String[] { user.getId() });
			// Any count from 0 up, including 0 when no row has this uid, gives 1. Only an
			// exception gives 0.
			return updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	public int deleteAll() {
		try {
			final int deleteCount = mContext.getContentResolver().delete(URI_CHAT_CONTACT, null, null);
			// Likewise returns 1 even when the table was already empty.
			return deleteCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	/**
	 * Column indices 0 to 8 follow PROJECTION's order. Reordering PROJECTION means changing these
	 * reads to match.
	 */
	private static ChatUser toChatUser(Cursor cursor) {
		final ChatUser user = new ChatUser();
		user.setId(cursor.getString(0));
		user.setNickname(cursor.getString(1));
		user.setHeadphoto(cursor.getString(2));
		user.setSex(cursor.getString(3));
		user.setProvince(cursor.getString(4));
		user.setCity(cursor.getString(5));
		user.setAge(cursor.getString(6));
		user.setSign(cursor.getString(7));
		user.setChatWay(cursor.getInt(8));
		return user;
	}
}
