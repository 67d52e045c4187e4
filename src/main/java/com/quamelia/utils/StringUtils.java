package com.quamelia.utils;

import okio.ByteString;

public class StringUtils {

	/** The MD5 of the UTF-8 bytes of text, as 32 lowercase hex digits. */
	public static String getMD5(String text) {
		return ByteString.encodeUtf8(text).md5().hex();
	}
}
