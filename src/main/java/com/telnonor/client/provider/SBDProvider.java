/*
 * Exposes the chat message and chat contact tables through content URIs under AUTHORITY. Every
 * operation first maps the URI to a table name with getType, which throws IllegalArgumentException
 * for any other path, and then passes its arguments straight to the database from the shared
 * helper. onCreate has to run before any of them, since it sets dbHelper.
 */
package com.telnonor.client.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

/**
 * 自定义的内容提供者<br>
 * 管理聊天内容表和聊天联系人表
 * 
 *
 */
public class SBDProvider extends ContentProvider {
	/** 用于匹配Content */
	private static final UriMatcher sUriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/** authority是你当前Content Provider的唯一标识 */
	public static final String AUTHORITY = "com.telnonor.client.privider";

	private static final int CODE_CHAT_CONTENT = 1;

	private static final int CODE_CHAT_CONTACT = 2;

	private SBDPoviderDBHelper dbHelper;

	// 初始化
	static {
		sUriMatcher.addURI(AUTHORITY, "chat_content", CODE_CHAT_CONTENT);
		sUriMatcher.addURI(AUTHORITY, "chat_contact", CODE_CHAT_CONTACT);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = dbHelper.getWritableDatabase().delete(getType(uri),
				selection, selectionArgs);

		return result;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// Returns the table name rather than a MIME type, and every other method here relies on
		// that.
		switch (sUriMatcher.match(uri)) {
		case CODE_CHAT_CONTENT:
			type = "chat_content";
			break;

		case CODE_CHAT_CONTACT:
			type = "chat_contact";
			break;

		default:
			throw new IllegalArgumentException("未知Uri:" + uri);
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long result = dbHelper.getWritableDatabase().insert(getType(uri), null,
				values);
		// A new row id of 7 gives the request URI with /7 appended; a failed insert returns null.
		return (result != -1 ? Uri.withAppendedPath(uri, String.valueOf(result))
				: null);
	}

	private Uri replace(Uri uri, ContentValues values) {
		long result = dbHelper.getWritableDatabase().replace(getType(uri),
				null, values);
		return (result != -1 ? Uri.withAppendedPath(uri, String.valueOf(result))
				: null);
	}

	@Override
	public boolean onCreate() {
		// Uses the process-wide helper so the provider and other callers share one helper and its
		// database.
		dbHelper = SBDPoviderDBHelper.getInstance(getContext());

		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		// No grouping or having clause is ever applied.
		return dbHelper.getReadableDatabase().query(getType(uri), projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return dbHelper.getWritableDatabase().update(getType(uri), values,
				selection, selectionArgs);
	}
}
