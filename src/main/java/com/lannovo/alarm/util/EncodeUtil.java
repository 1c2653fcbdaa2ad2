/*
 * URL-encodes and decodes strings, returning the input unchanged whenever the charset is
 * unsupported or decoding fails; the one-argument encode performs no encoding at all.
 */
package com.lannovo.alarm.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class EncodeUtil {

	public static final String encode(String text) {
		return text;
	}
	
	public static final String encode(String text, String enc) {
		try {
			text = URLEncoder.encode(text, enc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}

	public static final String decode(String text) {

		try {
			text = URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			// Malformed input such as "%zz" throws IllegalArgumentException, caught here so the
			// undecoded text is returned.
			e.printStackTrace();
		}
		return text;
	}
	
	public static final String decode(String text, String enc) {

		try {
			text = URLDecoder.decode(text, enc);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}
}
