/*
 * Hashes the text's UTF-8 bytes with MD5, as lowercase hex.
 */
package com.quamelia.utils;

import okio.ByteString;

public class StringUtils {

	public static String getMD5(String text) {
		return ByteString.encodeUtf8(text).md5().hex();
	}
}
