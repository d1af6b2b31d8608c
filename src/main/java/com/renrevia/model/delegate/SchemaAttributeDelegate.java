package com.renrevia.model.delegate;

import com.renrevia.model.LookupCode;

/**
 * The kinds of schema attributes, by the system value of their SCHEMA_ATTRIBUTE_TYPE lookup code.
 */
public class SchemaAttributeDelegate {

	private static boolean is(LookupCode type, String systemValue) {
		return type != null && systemValue.equals(type.systemValue());
	}

	public static boolean isTextFieldType(LookupCode type) {
		return is(type, "TEXTFIELD");
	}

	public static boolean isTextAreaType(LookupCode type) {
		return is(type, "TEXTAREA");
	}

	/** Edited with the rich-text (WYSIWYG) editor. */
	public static boolean isWysiwygEditType(LookupCode type) {
		return is(type, "WYSIWYG");
	}

	/** Values chosen from a data list. */
	public static boolean isListType(LookupCode type) {
		return is(type, "LIST");
	}

	public static boolean isBooleanType(LookupCode type) {
		return is(type, "BOOLEAN");
	}

	public static boolean isIntegerType(LookupCode type) {
		return is(type, "INTEGER");
	}

	public static boolean isFloatType(LookupCode type) {
		return is(type, "FLOAT");
	}

	public static boolean isDateType(LookupCode type) {
		return is(type, "DATE");
	}

	/** A number the application counts up for each new document. */
	public static boolean isCounterType(LookupCode type) {
		return is(type, "COUNTER");
	}

	/** An attached file. */
	public static boolean isFileType(LookupCode type) {
		return is(type, "FILE");
	}
}
