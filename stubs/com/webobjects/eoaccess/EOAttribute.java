// Stand-in for WebObjects EOAccess: one column of an entity's table, written from this project's callers.
package com.webobjects.eoaccess;

import java.sql.Types;

/** A column, read from the database's metadata; its key is the column name, matched case-insensitively. */
public class EOAttribute {

	private final String columnName;
	private final int sqlType;

	public EOAttribute(String columnName, int sqlType) {
		this.columnName = columnName;
		this.sqlType = sqlType;
	}

	public String columnName() {
		return columnName;
	}

	/** The java.sql.Types code of the column. */
	public int sqlType() {
		return sqlType;
	}

	public boolean isBinary() {
		return sqlType == Types.BLOB || sqlType == Types.VARBINARY || sqlType == Types.BINARY || sqlType == Types.LONGVARBINARY;
	}

	public String toString() {
		return columnName;
	}
}
