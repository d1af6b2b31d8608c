package com.renrevia.foundation.data;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One exported table row: the table name and its columns by name. A row of a join table (no
 * RECORDID) is an intermediate table row. For a merge the row also says whether it exists in the
 * repository already, whether it is identical there, whether it is deleted, and which row it
 * was cloned from.
 */
public class TableRecordBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String tableName;
	private final LinkedHashMap<String, Column> columns = new LinkedHashMap<String, Column>();
	private boolean deleted = false;
	private boolean exists = false;
	private boolean identical = false;
	private TableRecordBean clonesource = null;

	public TableRecordBean(String tableName) {
		this.tableName = tableName;
	}

	/** The current row of the result set as a record of the table. */
	public TableRecordBean(String tableName, ResultSet row) throws SQLException {
		this(tableName);
		ResultSetMetaData meta = row.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String type = Column.typeForSqlType(meta.getColumnType(i));
			String value;
			if (type.equals("DATE")) {
				Timestamp date = row.getTimestamp(i);
				value = date == null ? "" : String.valueOf(date.getTime());
			}
			else {
				String text = row.getString(i);
				value = text == null ? "" : text;
			}
			addColumn(new Column(meta.getColumnLabel(i).toUpperCase(), type, value));
		}
	}

	public void addColumn(Column column) {
		columns.put(column.getName().toUpperCase(), column);
	}

	public String getTableName() {
		return tableName;
	}

	/** The columns by upper-case name, in the order of the table. */
	public Map<String, Column> getColumns() {
		return columns;
	}

	public Column getColumn(String name) {
		return columns.get(name.toUpperCase());
	}

	/** The value of the column, or null when the row has no such column. */
	public String getColumnValue(String name) {
		Column column = getColumn(name);
		return column == null ? null : column.getValue();
	}

	/** A row of a join table: it has no RECORDID. */
	public boolean isIntermediateTable() {
		return getColumn("RECORDID") == null;
	}

	/** What identifies the row: table and RECORDID, or table and all values of a join row. */
	public String getUniqueValue() {
		if (!isIntermediateTable()) {
			return tableName + ":" + getColumnValue("RECORDID");
		}
		StringBuilder unique = new StringBuilder(tableName);
		for (Iterator<Column> i = columns.values().iterator(); i.hasNext();) {
			unique.append(':').append(i.next().getValue());
		}
		return unique.toString();
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/** The row exists in the repository already (a merge updates it). */
	public boolean isExists() {
		return exists;
	}

	public void setExists(boolean exists) {
		this.exists = exists;
	}

	/** The row exists with the same values (a merge leaves it). */
	public boolean isIdentical() {
		return identical;
	}

	public void setIdentical(boolean identical) {
		this.identical = identical;
	}

	/** The row this row was copied from, or null. */
	public TableRecordBean getClonesource() {
		return clonesource;
	}

	public void setClonesource(TableRecordBean clonesource) {
		this.clonesource = clonesource;
	}

	/** True when every column of this row has the same value in the other row. */
	public boolean hasSameValues(TableRecordBean other) {
		for (Column column : columns.values()) {
			if (!column.hasSameValue(other.getColumn(column.getName()))) {
				return false;
			}
		}
		return true;
	}

	public String toString() {
		return tableName + columns.values();
	}
}
