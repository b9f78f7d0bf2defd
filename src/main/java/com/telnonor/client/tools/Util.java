/*
 * Small stateless helpers for server time parsing and formatting, chat and conversation-list
 * timestamps, MD5 hex digests, file deletion and copying, stream reading, and display text for
 * names and amounts. Both chat formats classify a time with daysBeforeToday and isThisYear against
 * the device clock and the default time zone. The only shared state is the per-thread
 * StringBuilder.
 */
package com.telnonor.client.tools;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具
 */
public class Util {

	/** 服务端时间格式 */
	private static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	private static final String DATE_PATTERN = "yyyy-MM-dd";

	/**
	 * There is one builder per thread and it is reused; a caller must finish with it before the
	 * same thread asks again, because the next call clears it.
	 */
	private static final ThreadLocal<StringBuilder> sStringBuilder = new ThreadLocal<StringBuilder>() {
		@Override
		protected StringBuilder initialValue() {
			return new StringBuilder();
		}
	};

	/** 每个线程一个StringBuilder，返回前清空 */
	public static StringBuilder getThreadSafeStringBuilder() {
		StringBuilder sb = sStringBuilder.get();
		sb.setLength(0);
		return sb;
	}

	/** 请求签名用的时间戳 yyyy-MM-dd HH:mm:ss */
	public static String formatTimeString(long time) {
		return formatTime(time, TIME_PATTERN);
	}

	public static String formatTime(long time, String pattern) {
		return formatTime(new Date(time), pattern);
	}

	public static String formatTime(Date date, String pattern) {
		// A new formatter on each call, since SimpleDateFormat is not thread-safe; it uses the
		// default time zone and locale.
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
	}

	/**
	 * 解析服务端时间 yyyy-MM-dd HH:mm:ss 或 yyyy-MM-dd，空值返回0，无法解析时抛出IllegalArgumentException
	 */
	public static long formatTime(String time) {
		if (TextUtils.isEmpty(time)) {
			return 0;
		}
		// A 10-character value matches DATE_PATTERN; anything longer is parsed with TIME_PATTERN,
		// for example a 19-character timestamp.
		String pattern = time.trim().length() > DATE_PATTERN.length() ? TIME_PATTERN : DATE_PATTERN;
		try {
			return new SimpleDateFormat(pattern, Locale.getDefault()).parse(time.trim()).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException("无法解析时间:" + time, e);
		}
	}

	/** 聊天界面的时间: 今天 HH:mm，昨天 HH:mm，今年 MM-dd HH:mm，更早 yyyy-MM-dd HH:mm */
	public static String formatTimeMsgUI(long time) {
		int days = daysBeforeToday(time);
		if (days == 0) {
			return formatTime(time, "HH:mm");
		} else if (days == 1) {
			return "昨天 " + formatTime(time, "HH:mm");
		} else if (isThisYear(time)) {
			return formatTime(time, "MM-dd HH:mm");
		}
		return formatTime(time, "yyyy-MM-dd HH:mm");
	}

	/** 会话列表的日期: 今天 HH:mm，昨天，今年 MM-dd，更早 yyyy-MM-dd */
	public static String formatTimeMsgUI2(long time) {
		int days = daysBeforeToday(time);
		if (days == 0) {
			return formatTime(time, "HH:mm");
		} else if (days == 1) {
			return "昨天";
		} else if (isThisYear(time)) {
			return formatTime(time, "MM-dd");
		}
		return formatTime(time, DATE_PATTERN);
	}

	/** time所在的日期距今天的天数，今天为0，昨天为1，将来的时间为负数 */
	private static int daysBeforeToday(long time) {
		Calendar today = Calendar.getInstance();
		// Moves the calendar back to midnight at the start of today in the default time zone.
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		long start = today.getTimeInMillis();
		if (time >= start) {
			// Times within 24 hours after midnight give 0; later times give -1, so the callers
			// format them with the this-year or full-date pattern.
			return time - start < 24L * 60 * 60 * 1000 ? 0 : -1;
		}
		today.add(Calendar.DAY_OF_MONTH, -1);
		// Times from yesterday's midnight onward give 1; anything older gives 2, which only means
		// "before yesterday".
		return time >= today.getTimeInMillis() ? 1 : 2;
	}

	private static boolean isThisYear(long time) {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// The year is read before the calendar moves to time, so the two years can be compared.
		c.setTimeInMillis(time);
		return c.get(Calendar.YEAR) == year;
	}

	/** 当前毫秒数，用于文件名 */
	public static String getTimestamp() {
		return String.valueOf(System.currentTimeMillis());
	}

	/** 32位小写十六进制MD5 */
	public static String md5(String str) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);
			for (byte b : bytes) {
				// Writes the high nibble first; the mask removes sign extension, so byte -1
				// becomes "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must support MD5 and UTF-8, so neither exception is expected.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getVersionCode(Context context) {
		return BusinessUtil.getVersionCode(context);
	}

	/** 删除目录下的所有文件(递归)，目录本身保留；参数是文件时删除该文件 */
	public static void deleteFiles(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		if (file.isDirectory()) {
			// listFiles returns null when the directory cannot be read; that case is skipped.
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children) {
					if (child.isDirectory()) {
						// The subdirectory is emptied first because File.delete cannot remove a
						// directory that still holds files; failed deletes are ignored.
						deleteFiles(child);
					}
					child.delete();
				}
			}
		} else {
			file.delete();
		}
	}

	public static void closeCloseable(Closeable closeable) {
		if (closeable != null) {
			// Errors from close are ignored on purpose, so this can run in finally blocks.
			try {
				closeable.close();
			} catch (IOException e) {
			}
		}
	}

	public static void copyFile(String src, String dst) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.flush();
		} finally {
			// Both streams are closed even when copying fails; if opening dst throws, in is still
			// closed and the null out is skipped.
			closeCloseable(in);
			closeCloseable(out);
		}
	}

	/** 读出流余下的全部内容，流不关闭 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	/** 匿名显示的名字: 只保留第一个字，如 "张三丰" -> "张***" */
	public static String ellipsis(String name) {
		if (TextUtils.isEmpty(name)) {
			return "***";
		}
		// offsetByCodePoints keeps a first character made of a surrogate pair whole instead of
		// splitting it; an empty name gives "***".
		return name.substring(0, name.offsetByCodePoints(0, 1)) + "***";
	}

	/** 金额显示: 千分位，如 "12345" -> "12,345"；不是数字时原样返回 */
	public static String formateNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return "0";
		}
		try {
			// Groups thousands and keeps at most two decimals, so "1234.567" becomes "1,234.57";
			// the separators follow the default locale.
			return new DecimalFormat("#,##0.##").format(Double.parseDouble(number.trim()));
		} catch (NumberFormatException e) {
			return number;
		}
	}
}
