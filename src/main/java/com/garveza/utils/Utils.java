package com.garveza.utils;

public class Utils {

	/** 字节数组转字符串,与 new String(characteristic.getValue()) 的解码一致 */
	public static String bytesToString(byte[] bytes) {
		// Decodes with the platform default charset, which is UTF-8 on Android.
		return new String(bytes);
	}
}
