package com.renrevia.foundation.data;

import java.io.Serializable;
import java.sql.Types;

/**
 * One column of an exported table row: its name, its kind (TEXT, CHAR, NUMBER, DATE or CLOB;
 * ctype holds the same as a number) and its value as text (a DATE as milliseconds since 1970;
 * "" for NULL).
 */
public class Column implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final int TEXT = 1;
	public static final int NUMBER = 2;
	public static final int DATE = 3;
	public static final int CLOB = 4;
	public static final int CHAR = 5;

	private final String name;
	private String type;
	private String value;
	/** The kind of the column as a number (TEXT, NUMBER, DATE, CLOB or CHAR). */
	public int ctype;
	/** False when the import must keep the value as it is (no RECORDID replacement). */
	public boolean shouldReplace = true;

	public Column(String name, String type, String value) {
		this.name = name;
		setType(type);
		this.value = value;
	}

	/** The kind of a column of the given java.sql.Types type. */
	public static String typeForSqlType(int sqlType) {
		switch (sqlType) {
		case Types.CLOB:
		case Types.NCLOB:
		case Types.LONGVARCHAR:
			return "CLOB";
		case Types.CHAR:
		case Types.NCHAR:
			return "CHAR";
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "DATE";
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "NUMBER";
		default:
			return "TEXT";
		}
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
		if ("CLOB".equals(type)) {
			ctype = CLOB;
		}
		else if ("CHAR".equals(type)) {
			ctype = CHAR;
		}
		else if ("NUMBER".equals(type)) {
			ctype = NUMBER;
		}
		else if ("DATE".equals(type)) {
			ctype = DATE;
		}
		else {
			ctype = TEXT;
		}
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/** True when the values are equal ("" and null count as equal). */
	public boolean hasSameValue(Column other) {
		String mine = value == null ? "" : value;
		String theirs = other == null || other.value == null ? "" : other.value;
		return mine.equals(theirs);
	}

	public String toString() {
		return name + "(" + type + ")=" + value;
	}
}
