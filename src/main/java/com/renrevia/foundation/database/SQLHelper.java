package com.renrevia.foundation.database;

import java.sql.Clob;
import java.sql.SQLException;

import javax.sql.rowset.serial.SerialClob;

import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSSelector;

/**
 * SQL details that differ between databases.
 */
public class SQLHelper {

	private SQLHelper() {
	}

	/**
	 * The selector for an ascending sort that ignores case: SQL Server compares case-insensitively
	 * already, other databases need the case-insensitive comparison.
	 */
	public static NSSelector compareCaseInsensitiveAscending() {
		if (DataBaseTypes.isMsSqlServer()) {
			return EOSortOrdering.CompareAscending;
		}
		return EOSortOrdering.CompareCaseInsensitiveAscending;
	}

	/** An empty CLOB, to insert before the value is written into the stored CLOB. */
	public static Clob getEmptyClob() throws SQLException {
		return new SerialClob(new char[0]);
	}

	/** Writes value as the whole content of the CLOB. */
	public static void setValueToClob(Clob clob, String value) throws SQLException {
		clob.truncate(0);
		if (value != null && value.length() > 0) {
			clob.setString(1, value);
		}
	}
}
