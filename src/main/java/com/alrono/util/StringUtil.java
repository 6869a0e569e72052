/*
 * Turns literal backslash-u escapes in a string into characters. Also tests, through the string's
 * UTF-8 bytes, whether text is pure ASCII, with a second test that also needs at least one
 * non-digit.
 */
package com.alrono.util;

import java.io.UnsupportedEncodingException;

public class StringUtil {
	public static String convertUnicode(String s) {
		// Each backslash-u followed by four hex digits becomes one char, so "A" + backslash-u +
		// "0042" + "C" becomes "ABC". A sequence that fails to parse or runs past the end is left
		// as is, because the exception is swallowed.
		int index = s.indexOf("\\u");
		while (index != -1) {
			int end = index + 6;
			int begin = index + 2;
			try {
				char tmp = (char) (Integer.parseInt(s.substring(begin, end), 16) & 0xffff);
				s = s.substring(0, index) + tmp + s.substring(index + 6);
			} catch (Exception nfe) {

			}
			// Searching again from index+1 steps past the replaced char or the escape that failed,
			// so the loop always moves forward.
			index = s.indexOf("\\u", index + 1);
		}
		return s;
	}
	
	public static boolean isAscii(String s) {
		byte[] b;
		try {
			// In UTF-8 each non-ASCII char is encoded as bytes with the high bit set, so one such
			// byte proves the text is not ASCII; an empty string gives true.
			b = s.getBytes("UTF-8");
			for (byte temp : b) {
				if((temp & 0x80) != 0) return false;
			}
			return true;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Gives true only for ASCII text with at least one non-digit; all-digit text gives false, and
	 * so does the empty string, because onlyNumber starts as true.
	 */
	public static boolean isAsciiNoNumbers(String s) {
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
			boolean onlyNumber = true;
			for (byte temp : b) {
				if((temp & 0x80) != 0) return false;
				if(temp < '0' || temp > '9') onlyNumber = false;
			}
			if(onlyNumber) {
				return false;
			} else {
				return true;
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when the UTF-8 charset is not supported.
		return false;
	}
}
