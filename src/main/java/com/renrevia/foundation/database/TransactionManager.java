package com.renrevia.foundation.database;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.renrevia.foundation.utilities.Application;

/**
 * Plain JDBC transactions for work that bypasses the editing contexts (imports, bulk deletes).
 */
public class TransactionManager {

	private static final Logger logger = Logger.getLogger(TransactionManager.class);

	private TransactionManager() {
	}

	/**
	 * A new connection from the pool, once the configured JDBC driver (setting JDBCDriver) is
	 * loaded; ClassNotFoundException when the driver is not on the class path.
	 */
	public static Connection createConnection() throws SQLException, ClassNotFoundException {
		String driver = Application.getProperty("JDBCDriver");
		if (driver != null && driver.trim().length() > 0) {
			Class.forName(driver.trim());
		}
		return IMConnectionPool.getConnection();
	}

	/** Runs the SQL statements of the vector as one batch on the statement. */
	public static void executeBatchStatements(Vector sql, Statement statement) throws SQLException {
		if (sql == null || sql.isEmpty()) {
			return;
		}
		for (Enumeration e = sql.elements(); e.hasMoreElements();) {
			statement.addBatch((String) e.nextElement());
		}
		statement.executeBatch();
		statement.clearBatch();
	}

	public static void commitConnection(Connection connection) throws SQLException {
		if (connection != null && !connection.getAutoCommit()) {
			connection.commit();
		}
	}

	/** Closes the statement; a failure is only logged. */
	public static void closeStatement(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			}
			catch (SQLException e) {
				logger.error("Unable to close statement", e);
			}
		}
	}

	/** Gives the connection back; a failure is only logged. */
	public static void closeConnection(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			}
			catch (SQLException e) {
				logger.error("Unable to close connection", e);
			}
		}
	}

	public static void closeStatementAndConnection(Statement statement, Connection connection) {
		closeStatement(statement);
		closeConnection(connection);
	}
}
