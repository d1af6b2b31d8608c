package com.renrevia.model.utilities.logs;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.renrevia.foundation.database.IMConnectionPool;

/**
 * Writes one row into an audit table (ACTIVITYLOG, SECURITYAUDITLOG, IMPORTLOG) through a JDBC
 * connection of the product's connection pool. The row gets a
 * new RECORDID and DATEADDED. A failure is logged and never reaches the caller: an audit entry must not
 * break the action that it records.
 */
public class LogTableWriter {

	private static final Logger logger = Logger.getLogger(LogTableWriter.class);

	/**
	 * Inserts a row with the given columns and values (same order) plus RECORDID and DATEADDED.
	 * @return true when the row was written
	 */
	public static boolean insertRow(String table, String[] columns, Object[] values) {
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (RECORDID, DATEADDED");
		StringBuilder marks = new StringBuilder("?, ?");
		for (int i = 0; i < columns.length; i++) {
			sql.append(", ").append(columns[i]);
			marks.append(", ?");
		}
		sql.append(") VALUES (").append(marks).append(")");
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = openConnection();
			statement = connection.prepareStatement(sql.toString());
			statement.setString(1, newRecordID());
			statement.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				if (value instanceof java.util.Date) {
					statement.setTimestamp(i + 3, new Timestamp(((java.util.Date) value).getTime()));
				} else {
					statement.setObject(i + 3, value);
				}
			}
			statement.executeUpdate();
			if (!connection.getAutoCommit()) {
				connection.commit();
			}
			return true;
		} catch (Exception e) {
			logger.error("Unable to write a row into " + table, e);
			return false;
		} finally {
			try {
				if (statement != null) statement.close();
			} catch (Exception ignore) {
				logger.debug(ignore);
			}
			try {
				if (connection != null) connection.close();
			} catch (Exception ignore) {
				logger.debug(ignore);
			}
		}
	}

	/** A new primary key: 32 upper-case hex characters, as EOF assigns them. */
	public static String newRecordID() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	/** A connection of the product's connection pool; the caller closes it (which gives it back). */
	public static Connection openConnection() throws Exception {
		return IMConnectionPool.getConnection();
	}
}
