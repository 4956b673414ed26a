/*
 * Unpacks packed BCD, two decimal digits per byte, into an int.
 */
package com.newland.k21controller.util;

/**
 * BCD码转换
 */
public class BCDUtil {

	/**
	 * Reads the first digits BCD digits, two to a byte with the high half first: {0x00, 0x25}
	 * with 4 digits gives 25.
	 */
	public static int bcd2Int(byte[] bcd, int digits) {
		int value = 0;
		for (int i = 0; i < digits; i++) {
			// An even i takes the high nibble, so {0x00, 0x25} gives the digits 0, 0, 2, 5.
			int b = bcd[i / 2] >> (i % 2 == 0 ? 4 : 0);
			value = value * 10 + (b & 0x0F);
		}
		return value;
	}
}
