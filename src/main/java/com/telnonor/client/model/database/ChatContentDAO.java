/*
 * Stores and reads chat messages between two users in an SQLite table, mostly through a content
 * provider at a fixed URI, and once through a raw query on the provider's database helper.
 * Messages are written by add and then changed by row _id (read flag, send state, audio length,
 * deletion) or by a pair of uids. The read methods map each cursor row to a ChatContent by column
 * position, so they rely on the column order of CREATE_TABLE_SQL. Every method catches its own
 * exceptions, logs them and returns a fallback value rather than throwing.
 */
package com.telnonor.client.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.telnonor.client.app.SBDApplication;
import com.telnonor.client.log.L;
import com.telnonor.client.pojo.ChatContent;
import com.telnonor.client.provider.SBDPoviderDBHelper;
import com.telnonor.client.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class ChatContentDAO {

	/**
	 * Table name, used both in the DDL and in the raw SQL of getLatestChatContentList.
	 */
	public static final String TABLE_NAME = "chat_content";

	protected static final String COLONM_NAME_MSG_ID = "msg_id";
	protected static final String COLONM_NAME_FROM_UID = "from_uid";
	protected static final String COLONM_NAME_TO_UID = "to_uid";
	protected static final String COLONM_NAME_SEND_TIME = "send_time";
	protected static final String COLONM_NAME_TEXT_CONTENT = "text_content";
	protected static final String COLONM_NAME_AUDIO_URL = "audio_url";
	protected static final String COLONM_NAME_AUDIO_PATH = "audio_path";
	protected static final String COLONM_NAME_READED = "readed";
	protected static final String COLONM_NAME_SEND_STATE = "send_state";
	protected static final String COLONM_NAME_AUDIO_TIME = "audio_time";
	protected static final String COLONM_NAME_MSG_TYPE = "msg_type";// 消息类型:0
																	// 文字,1:语音
	protected static final String COLONM_NAME_EXTEND1 = "extend1";
	protected static final String COLONM_NAME_EXTEND2 = "extend2";
	protected static final String COLONM_NAME_EXTEND3 = "extend3";

	/**
	 * Column order here matters: the queries use a null projection or SELECT *, so cursor index 0
	 * is _id, 1 msg_id and so on up to 11 msg_type; the readers never read the three extend
	 * columns.
	 */
	public static final String CREATE_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + ChatContentDAO.TABLE_NAME + "(_id integer primary key AUTOINCREMENT," + COLONM_NAME_MSG_ID + " text," + COLONM_NAME_FROM_UID + " text," + COLONM_NAME_TO_UID + " text," + COLONM_NAME_SEND_TIME + " long," + COLONM_NAME_TEXT_CONTENT + " text," + COLONM_NAME_AUDIO_URL + " text," + COLONM_NAME_AUDIO_PATH + " text," + COLONM_NAME_READED + " int," + COLONM_NAME_SEND_STATE + " int," + COLONM_NAME_AUDIO_TIME + " int," + COLONM_NAME_MSG_TYPE + " int," + COLONM_NAME_EXTEND1 + " text," + COLONM_NAME_EXTEND2 + " text," + COLONM_NAME_EXTEND3 + " text" + ")";

	/**
	 * Every call except getLatestChatContentList goes through this provider URI.
	 */
	private static final Uri URI_CHAT_CONTENT = Uri.parse("content://com.telnonor.client.privider/chat_content");

	/**
	 * Application context taken once when the object is built and used for every resolver call.
	 */
	private Context mContext = SBDApplication.getInstance();

	private ChatContentDAO() {

	}

	// 转义为SQL字符串字面量，防止注入
	private static String escape(String value) {
		// String.valueOf turns a null uid into the text null, so it is quoted and compared as that
		// word, not as SQL NULL.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	/**
	 * Returns 1 when the provider gives back a URI and -1 otherwise; the row id is not returned
	 * but written into info._id.
	 */
	public long add(ChatContent info) {

		long result = -1;
		try {
			final ContentValues cvs = new ContentValues();
			cvs.put(COLONM_NAME_MSG_ID, info.msgId);
			cvs.put(COLONM_NAME_FROM_UID, info.fromUid);
			cvs.put(COLONM_NAME_TO_UID, info.toUid);
			cvs.put(COLONM_NAME_SEND_TIME, info.time);
			cvs.put(COLONM_NAME_TEXT_CONTENT, info.text);
			cvs.put(COLONM_NAME_AUDIO_URL, info.audioUrl);
			cvs.put(COLONM_NAME_AUDIO_PATH, info.audioPath);
			// Booleans are stored as 1 or 0, and the readers treat only 1 as true.
			cvs.put(COLONM_NAME_READED, info.readed ? 1 : 0);
			cvs.put(COLONM_NAME_SEND_STATE, info.sendSuccess ? 1 : 0);
			cvs.put(COLONM_NAME_AUDIO_TIME, info.audioLength);
			// Text messages get 0 here, which is what markAllTextChatContentReaded matches on.
			cvs.put(COLONM_NAME_MSG_TYPE, info.isAudioType ? 1 : 0);
			final Uri newUri = mContext.getContentResolver().insert(URI_CHAT_CONTENT, cvs);
			try {
				// The new row id is taken from the last segment of the returned URI; if the URI is
				// null this throws, is logged, and _id stays unchanged while result becomes -1
				// below.
				info._id = Integer.parseInt(newUri.getLastPathSegment());
			} catch (Exception e) {
				L.e(e);
			}
			L.d("result: " + newUri);
			result = newUri != null ? 1 : -1;
		} catch (Exception e) {
			L.e(e);
		}
		return result;

	}

	/**
	 * Returns both directions of one conversation, oldest first by send_time; on any error the
	 * list holds whatever rows were read before it.
	 */
	public List<ChatContent> getChatContentList(String myUid, String chatToUid) {

		final List<ChatContent> list = new ArrayList<ChatContent>();
		Cursor cursor = null;
		L.d("@@@@@@@@ getChatContent " + chatToUid);
		try {

			final StringBuilder sb = Util.getThreadSafeStringBuilder();
			// Matches (me to them) OR (them to me); for myUid A and chatToUid B the clause is
			// (from_uid='A' AND to_uid='B') OR (from_uid='B' AND to_uid='A').
			sb.append('(').append(COLONM_NAME_FROM_UID).append('=').append(escape(myUid)).append(" AND ").append(COLONM_NAME_TO_UID).append('=').append(escape(chatToUid)).append(") OR (").append(COLONM_NAME_FROM_UID).append('=').append(escape(chatToUid)).append(" AND ").append(COLONM_NAME_TO_UID).append('=').append(escape(myUid)).append(')');
			final String where = sb.toString();
			// The builder is emptied after copying, which matters only if the helper hands the
			// same builder out again.
			sb.delete(0, sb.length());
			L.d("@@@@@@@@ getChatContent where:" + where);
			cursor = mContext.getContentResolver().query(URI_CHAT_CONTENT, null, where, null, COLONM_NAME_SEND_TIME + " ASC");
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					final ChatContent cc;
					cc = new ChatContent();
					cc._id = cursor.getInt(0);
					cc.msgId = cursor.getString(1);
					cc.fromUid = cursor.getString(2);
					cc.toUid = cursor.getString(3);
					cc.time = cursor.getLong(4);
					cc.text = cursor.getString(5);
					cc.audioUrl = cursor.getString(6);
					cc.audioPath = cursor.getString(7);
					cc.readed = cursor.getInt(8) == 1;
					cc.sendSuccess = cursor.getInt(9) == 1;
					cc.audioLength = cursor.getInt(10);
					cc.isAudioType = cursor.getInt(11) == 1;
					// Derived fields are filled by initAllField with myUid.
					cc.initAllField(myUid);
					list.add(cc);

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

	/**
	 * Same conversation filter as getChatContentList, but returns only the newest message, or null
	 * when there is none or the query fails.
	 */
	public ChatContent getLatestChatContent(String myUid, String chatToUid) {

		ChatContent cc = null;
		Cursor cursor = null;
		try {

			final StringBuilder sb = Util.getThreadSafeStringBuilder();
			sb.append('(').append(COLONM_NAME_FROM_UID).append('=').append(escape(myUid)).append(" AND ").append(COLONM_NAME_TO_UID).append('=').append(escape(chatToUid)).append(") OR (").append(COLONM_NAME_FROM_UID).append('=').append(escape(chatToUid)).append(" AND ").append(COLONM_NAME_TO_UID).append('=').append(escape(myUid)).append(')');
			final String where = sb.toString();
			sb.delete(0, sb.length());
			// LIMIT 1 rides along in the sort-order string; only the first row is read in any
			// case.
			cursor = mContext.getContentResolver().query(URI_CHAT_CONTENT, null, where, null, COLONM_NAME_SEND_TIME + " DESC LIMIT 1");

			if (cursor != null && cursor.moveToFirst()) {
				cc = new ChatContent();
				cc._id = cursor.getInt(0);
				cc.msgId = cursor.getString(1);
				cc.fromUid = cursor.getString(2);
				cc.toUid = cursor.getString(3);
				cc.time = cursor.getLong(4);
				cc.text = cursor.getString(5);
				cc.audioUrl = cursor.getString(6);
				cc.audioPath = cursor.getString(7);
				cc.readed = cursor.getInt(8) == 1;
				cc.sendSuccess = cursor.getInt(9) == 1;
				cc.audioLength = cursor.getInt(10);
				cc.isAudioType = cursor.getInt(11) == 1;
				// Here fromMe is set directly instead of through initAllField, so other derived
				// fields are left at their defaults.
				cc.fromMe = myUid.equals(cc.fromUid);
			}
		} catch (Exception e) {
			L.e(e);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return cc;

	}

	/**
	 * The row is picked by the message's _id, so the object must come from add or a query.
	 */
	public int markReaded(ChatContent chatContent) {

		try {
			final ContentValues cv = new ContentValues();
			cv.put(COLONM_NAME_READED, 1);
			final int updateCount = mContext.getContentResolver().update(URI_CHAT_CONTENT, cv, "_id" + "=" + chatContent._id, null);
			L.d("markReaded " + chatContent._id);
			// The update count is never negative, so any call that does not throw returns 1, even
			// when no row matched.
			return updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	/**
	 * Stores the message's current audioLength in the audio_time column of its row.
	 */
	public int updateAudioTimeLength(ChatContent chatContent) {
		int result = 0;
		try {
			final ContentValues cv = new ContentValues();
			cv.put(COLONM_NAME_AUDIO_TIME, chatContent.audioLength);
			final int updateCount = mContext.getContentResolver().update(URI_CHAT_CONTENT, cv, "_id" + "=" + chatContent._id, null);
			L.d("updateAudioTimeLength " + chatContent._id);
			result = updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			result = 0;
			L.e(e);
		}
		return result;
	}

	/**
	 * 标记发给指定用户的文字消息为已读
	 * */
	public int markAllTextChatContentReaded(String chatToUid) {
		try {
			final ContentValues cv = new ContentValues();
			cv.put(COLONM_NAME_READED, 1);

			final StringBuilder sb = Util.getThreadSafeStringBuilder();
			sb.append(COLONM_NAME_TO_UID).append('=').append(escape(chatToUid)).append(" AND ").append(COLONM_NAME_MSG_TYPE).append("=0");
			final String where = sb.toString();
			sb.delete(0, sb.length());
			final int updateCount = mContext.getContentResolver().update(URI_CHAT_CONTENT, cv, where, null);
			return updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	/**
	 * Writes 1 or 0 into send_state for the row with this _id.
	 */
	public int markSendSuccess(ChatContent chatContent, boolean success) {
		try {
			final ContentValues cv = new ContentValues();
			cv.put(COLONM_NAME_SEND_STATE, success ? 1 : 0);
			final int updateCount = mContext.getContentResolver().update(URI_CHAT_CONTENT, cv, "_id" + "=" + chatContent._id, null);

			return updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	/**
	 * Removes one row by _id; like the updates, 1 means the call did not throw, not that a row was
	 * removed.
	 */
	public int delete(ChatContent chatContent) {
		try {
			final int updateCount = mContext.getContentResolver().delete(URI_CHAT_CONTENT, "_id" + "=" + chatContent._id, null);
			return updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	/**
	 * Null selection removes every row in the table.
	 */
	public int deleteAll() {
		try {
			final int updateCount = mContext.getContentResolver().delete(URI_CHAT_CONTENT, null, null);
			return updateCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			L.e(e);
		}
		return 0;
	}

	/**
	 * 删除某对好友之间的聊天记录
	 * 
	 * @param chatToUid
	 * @param myUid
	 * 
	 * @return
	 */
	public int delete(String myUid, String chatToUid) {
		int result = 0;
		try {
			final StringBuilder sb = Util.getThreadSafeStringBuilder();
			sb.append('(').append(COLONM_NAME_FROM_UID).append('=').append(escape(myUid)).append(" AND ").append(COLONM_NAME_TO_UID).append('=').append(escape(chatToUid)).append(") OR (").append(COLONM_NAME_FROM_UID).append('=').append(escape(chatToUid)).append(" AND ").append(COLONM_NAME_TO_UID).append('=').append(escape(myUid)).append(')');
			final String where = sb.toString();
			sb.delete(0, sb.length());
			final int delCount = mContext.getContentResolver().delete(URI_CHAT_CONTENT, where, null);
			result = delCount >= 0 ? 1 : 0;
		} catch (Exception e) {
			result = 0;
			L.e(e);
		}
		return result;
	}

	/**
	 * 最近的聊天列表
	 * 
	 * @param myUid
	 * @return
	 */
	public List<ChatContent> getLatestChatContentList(String myUid) {

		final StringBuilder sb = Util.getThreadSafeStringBuilder();
		final List<ChatContent> list = new ArrayList<ChatContent>();
		// The inner UNION keeps rows sent by myUid as they are and swaps from and to on rows
		// received by myUid, so each row reads (myUid, partner); grouping then gives one MAX(_id)
		// per partner. Example with myUid A and rows 1 A to B, 2 B to A, 3 A to C: normalized
		// pairs are (1,A,B), (2,A,B), (3,A,C), groups yield ids 2 and 3, and the outer SELECT
		// returns those full rows. The newest is chosen by _id, not by send_time.
		sb.append("SELECT * FROM ").append(ChatContentDAO.TABLE_NAME).append(" WHERE _id IN(SELECT MAX(_id) FROM ").append("(SELECT _id,").append(COLONM_NAME_FROM_UID).append(',').append(COLONM_NAME_TO_UID).append(',').append(COLONM_NAME_SEND_TIME).append(" FROM ").append(ChatContentDAO.TABLE_NAME).append(" WHERE ").append(COLONM_NAME_FROM_UID).append('=').append(escape(myUid)).append(" UNION SELECT ").append("_id,").append(COLONM_NAME_TO_UID).append(" as ").append(COLONM_NAME_FROM_UID).append(',').append(COLONM_NAME_FROM_UID).append(" as ").append(COLONM_NAME_TO_UID).append(',').append(COLONM_NAME_SEND_TIME).append(" FROM ").append(ChatContentDAO.TABLE_NAME).append(" WHERE ").append(COLONM_NAME_TO_UID).append('=').append(escape(myUid)).append(')').append(" char_temp GROUP BY ").append(COLONM_NAME_FROM_UID).append(',').append(COLONM_NAME_TO_UID).append(")");

		final String sql = sb.toString();
		sb.delete(0, sb.length());
		L.d("@@@@@@@@@@@@@ getLatestChatContentList " + sql);
		Cursor cursor = null;
		try {
			// This query skips the content provider and reads the helper's database directly,
			// because it needs a raw subquery.
			final SQLiteDatabase db = SBDPoviderDBHelper.getInstance(SBDApplication.getInstance()).getReadableDatabase();
			cursor = db.rawQuery(sql, null);
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {
					final ChatContent cc;
					cc = new ChatContent();
					cc._id = cursor.getInt(0);
					cc.msgId = cursor.getString(1);
					cc.fromUid = cursor.getString(2);
					cc.toUid = cursor.getString(3);
					cc.time = cursor.getLong(4);
					cc.text = cursor.getString(5);
					cc.audioUrl = cursor.getString(6);
					cc.audioPath = cursor.getString(7);
					cc.readed = cursor.getInt(8) == 1;
					cc.sendSuccess = cursor.getInt(9) == 1;
					cc.audioLength = cursor.getInt(10);
					cc.isAudioType = cursor.getInt(11) == 1;
					// fromMe is set here and initAllField then receives myUid as well.
					cc.fromMe = myUid.equals(cc.fromUid);
					cc.initAllField(myUid);
					list.add(cc);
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

}
