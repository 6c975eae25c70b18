package com.galnenia.avabel;

public class ExampleUtil {
	/**
	 * True for null, "" and a string of white space only.
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}
}
