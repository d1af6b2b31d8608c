package com.renrevia.foundation.utilities;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

/**
 * String helpers of the product.
 */
public class StringUtils {

	/** What a document ID (and a channel's document ID prefix) may contain. */
	public static final String DOCID_PATTERN = "^[A-Za-z0-9_\\-]+$";

	/** Characters a reference key may hold (spaces become underscores in formatReferenceKey). */
	private static final Pattern REFERENCE_KEY_PATTERN = Pattern.compile("^[A-Za-z0-9_\\- ]*$");

	private static final Pattern TAG_PATTERN = Pattern.compile("<[^>]*>");

	private StringUtils() {
	}

	public static boolean hasValue(String value) {
		return value != null && value.trim().length() > 0;
	}

	public static boolean hasNoValue(String value) {
		return !hasValue(value);
	}

	public static boolean isNotNull(String value) {
		return hasValue(value);
	}

	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String nullAsBlank(String value) {
		return value == null ? "" : value;
	}

	/** True for "true", "yes", "y", "on" and "1", in any case. */
	public static boolean isValueTrue(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y") || v.equalsIgnoreCase("on")
				|| v.equals("1");
	}

	/** The boolean a stored flag stands for: 'Y' (or another true value) is true. */
	public static boolean getBooleanValue(String value) {
		return isValueTrue(value);
	}

	public static String getYesNoString(boolean value) {
		return value ? "Yes" : "No";
	}

	/** True when the string holds a NUL character. */
	public static boolean hasNullByteCharacter(String value) {
		return value != null && value.indexOf('\0') >= 0;
	}

	/** True when value contains one of the characters of invalidCharacters. */
	public static boolean containInvalidCharacters(String value, String invalidCharacters) {
		if (value == null || invalidCharacters == null) {
			return false;
		}
		for (int i = 0; i < invalidCharacters.length(); i++) {
			if (value.indexOf(invalidCharacters.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	/** True when key matches the regular expression pattern as a whole. */
	public static boolean isKeyValid(String key, String pattern) {
		return key != null && Pattern.compile(pattern).matcher(key).matches();
	}

	/** A reference key in its stored form: trimmed, upper case, spaces replaced by underscores. */
	public static String formatReferenceKey(String key) {
		if (key == null) {
			return null;
		}
		return key.trim().toUpperCase().replaceAll("\\s+", "_");
	}

	/** True when key holds characters other than letters, digits, '_', '-' and spaces. */
	public static boolean referenceKeyHasInvalidCharacters(String key) {
		return key == null || !REFERENCE_KEY_PATTERN.matcher(key).matches();
	}

	/** The string with every character dropped that is neither a letter, a digit nor in allowed. */
	public static String stringWithOnlyLettersOrDigits(String value, String allowed) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || (allowed != null && allowed.indexOf(c) >= 0)) {
				result.append(c);
			}
		}
		return result.toString();
	}

	/** Replaces every occurrence of key in text with replacement. */
	public static String replace(String text, String key, String replacement) {
		if (text == null || key == null || key.length() == 0) {
			return text;
		}
		return text.replace(key, replacement == null ? "" : replacement);
	}

	/** The text of an HTML fragment: tags removed, breaks and paragraphs as line ends, entities decoded. */
	public static String htmlToText(String html) {
		if (html == null) {
			return null;
		}
		String text = html.replaceAll("(?i)<br\\s*/?>", "\n").replaceAll("(?i)</p\\s*>", "\n");
		text = TAG_PATTERN.matcher(text).replaceAll("");
		text = text.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
		return text.trim();
	}

	/** The text whose bytes in the given encoding are read again as UTF-8. */
	public static String stringToUTF8(String encoding, String text) {
		if (text == null) {
			return null;
		}
		try {
			return new String(text.getBytes(encoding), "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Unknown encoding " + encoding, e);
		}
	}

	/** A short identity of an object for debug output: its class and identity hash. */
	public static String toId(Object object) {
		if (object == null) {
			return "null";
		}
		return object.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(object));
	}
}
