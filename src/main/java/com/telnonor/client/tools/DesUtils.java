/*
 * Encrypts a string with DES under a string key and returns the ciphertext as Base64 text without
 * line breaks.
 */
package com.telnonor.client.tools;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES加密 登录和注册时加密密码
 * DES/ECB/PKCS5Padding，密钥取key的UTF-8字节(前8字节)，结果为Base64(不换行)
 */
public class DesUtils {

	public static String encrypt(String data, String key) throws Exception {
		// DESKeySpec throws if the UTF-8 key is shorter than 8 bytes.
		SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey);
		byte[] encrypted = cipher.doFinal(data.getBytes("UTF-8"));
		return Base64.encodeToString(encrypted, Base64.NO_WRAP);
	}
}
