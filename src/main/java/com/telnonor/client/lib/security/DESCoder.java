/*
 * Declares a static decrypt(data, key). Every call ends in an exception, whatever data and key are
 * passed.
 */
package com.telnonor.client.lib.security;

/**
 * 占位实现(placeholder): 渠道号的解码有意不提供，也不随包附带config资源。
 * decrypt不做任何解密，总是抛出UnsupportedOperationException；
 * BusinessUtil.getChannelId捕获异常后使用"unknown"作为渠道号。
 */
public class DESCoder {

	public static byte[] decrypt(byte[] data, String key) {
		throw new UnsupportedOperationException("DESCoder.decrypt is a placeholder");
	}
}
