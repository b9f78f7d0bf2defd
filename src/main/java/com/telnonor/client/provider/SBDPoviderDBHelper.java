/*
 * Creates and upgrades the SQLite database behind the app's provider, which holds a chat message
 * table and a chat contact table.
 */
package com.telnonor.client.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telnonor.client.log.L;

public class SBDPoviderDBHelper extends SQLiteOpenHelper{
	private static final String dbName = "ninegame_provider.db";
	private static final int VERSION = 2; //当前数据库版本号
	
	private static SBDPoviderDBHelper mSBDPoviderDBHelper;

	/**
	 * Synchronized so concurrent first calls share one helper; the context passed on the first
	 * call is the one kept.
	 */
	public synchronized static SBDPoviderDBHelper getInstance(Context context) {
		if (mSBDPoviderDBHelper == null) {
			mSBDPoviderDBHelper = new SBDPoviderDBHelper(context);
		}
		return mSBDPoviderDBHelper;
	}
	public SBDPoviderDBHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createChatTables(db);
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step raises oldVersion so later steps can chain; a version 1 database gains the
		// chat_way column that onCreate already includes for new installs, so both paths end with
		// the same schema.
		if (oldVersion == 1) {
			upgradeToVersion2(db);
			oldVersion = 2;
		}
		// Only logs, and only when the steps above reached the target version.
		if (oldVersion == newVersion) {
			L.d("SBDPoviderDBHelper# upgrade db success");
		}
	}

	private void createChatTables(SQLiteDatabase db) {

		// 创建聊天消息的内容表
		String sql = "CREATE TABLE IF NOT EXISTS chat_content(" + 
				"_id integer primary key AUTOINCREMENT," + 
				"msg_id text," + 
				"from_uid text," + 
				"to_uid text," + 
				"send_time long," + 
				"text_content text," + 
				"audio_url text," + 
				"audio_path text," + 
				"readed int," + 
				"send_state int," + 
				"audio_time int," + 
				"msg_type int," + 
				"extend1 text," +
				"extend2 text," +
				"extend3 text" +
				")";
		db.execSQL(sql);
		
		// 创建聊天联系人表
		sql = "CREATE TABLE IF NOT EXISTS chat_contact(" + 
				"_id integer primary key AUTOINCREMENT," + 
				"uid text," + 
				"nickname text," + 
				"header_url text," + 
				"sex text," + 
				"province text," + 
				"city text," + 
				"age text,"+ 
				"sign text," + 
				"extend1 text," +
				"extend2 text," + 
				"chat_way int DEFAULT 1" +
				")";
		db.execSQL(sql);
	}
	
	private void upgradeToVersion2(SQLiteDatabase db) {
		// Existing contact rows get chat_way 1 through the column default.
		String sql = "ALTER TABLE chat_contact ADD COLUMN chat_way int DEFAULT 1"; 
		db.execSQL(sql);
	}

}
