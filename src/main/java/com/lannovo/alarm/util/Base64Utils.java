/*
 * Thin wrappers over android.util.Base64 that pass NO_WRAP in each call, so encoded output is a
 * single line with no line breaks.
 */
package com.lannovo.alarm.util;

import android.util.Base64;

public class Base64Utils {

	public static byte[] encode(final byte[] input) {
		return Base64.encode(input, Base64.NO_WRAP);
	}

	public static String encodeToString(final byte[] input) {
		return Base64.encodeToString(input, Base64.NO_WRAP);
	}

	public static byte[] decode(final byte[] input) {
		return Base64.decode(input, Base64.NO_WRAP);
	}

	public static byte[] decode(final String str) {
		return Base64.decode(str, Base64.NO_WRAP);
	}

}
