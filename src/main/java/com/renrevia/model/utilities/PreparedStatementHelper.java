package com.renrevia.model.utilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Keeps one PreparedStatement per SQL text on a connection for the length of a bulk import, so
 * that each record reuses the statements prepared for the first one. closeAllStatements closes
 * them at the end; the connection itself belongs to the caller.
 */
public class PreparedStatementHelper {

	private static final Logger logger = Logger.getLogger(PreparedStatementHelper.class);

	private final Connection connection;
	private final Map<String, PreparedStatement> statements = new HashMap<String, PreparedStatement>();

	public PreparedStatementHelper(Connection connection) {
		this.connection = connection;
	}

	/** The statement for this SQL text, prepared on first request; its parameters are cleared. */
	public PreparedStatement statementForSQL(String sql) throws SQLException {
		PreparedStatement statement = statements.get(sql);
		if (statement == null) {
			statement = connection.prepareStatement(sql);
			statements.put(sql, statement);
		} else {
			statement.clearParameters();
		}
		return statement;
	}

	public void closeAllStatements() {
		for (PreparedStatement statement : statements.values()) {
			try {
				statement.close();
			} catch (SQLException e) {
				logger.warn("Unable to close a prepared statement", e);
			}
		}
		statements.clear();
	}
}
