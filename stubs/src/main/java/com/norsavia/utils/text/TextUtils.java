/*
 * Stand-in for the platform's text helpers (com.norsavia.utils.text.TextUtils).
 */
package com.norsavia.utils.text;

import java.util.ArrayList;

public class TextUtils {

	/** Every character that is not a letter, digit or underscore becomes an underscore. */
	public static String ToAlphaNumericAndUnderscore(String text) {
		if (text == null)
			return null;
		return text.replaceAll("[^A-Za-z0-9_]", "_");
	}

	/**
	 * Splits text at the delimiter into at most max tokens (-1: no limit), the last token holding
	 * the rest; blank text gives no tokens.
	 */
	public static String[] tokenize(String text, char delimiter, int max, boolean trim) {
		ArrayList<String> tokens = new ArrayList<>();
		if (text == null || text.trim().isEmpty())
			return new String[0];
		int start = 0;
		while (true) {
			int end = text.indexOf(delimiter, start);
			if (end < 0 || (max > 0 && tokens.size() == max - 1)) {
				tokens.add(text.substring(start));
				break;
			}
			tokens.add(text.substring(start, end));
			start = end + 1;
		}
		if (trim)
			tokens.replaceAll(String::trim);
		return tokens.toArray(new String[0]);
	}
}
