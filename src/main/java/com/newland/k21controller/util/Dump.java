/*
 * Formats bytes as space-separated upper-case hex pairs for log lines.
 */
package com.newland.k21controller.util;

/**
 * 将字节数组转为十六进制字符串，用于日志
 */
public class Dump {

	/**
	 * Gives e.g. "02 00 04" for {0x02, 0x00, 0x04}, and "null" for null.
	 */
	public static String getHexDump(byte[] array) {
		if (array == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (byte b : array) {
			if (sb.length() > 0)
				sb.append(' ');
			// The & 0xFF makes (byte) 0xE1 print as E1 rather than a sign-extended FFFFFFE1.
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}
}
