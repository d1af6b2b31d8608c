/*
 * Loads the driver once and checks the schema on a connection that is really closed afterwards.
 * getConnection then reuses an open connection from the shared idle list, or opens a new one, and
 * wraps it in a proxy. Closing the proxy calls giveBack, which rolls back open work and returns
 * the connection to the list, or closes it once the list is full. The idle list is changed only
 * under the class lock.
 */
package com.renrevia.foundation.database;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import org.apache.log4j.Logger;

import com.renrevia.foundation.utilities.Application;

/**
 * JDBC connections to the product's database, made from the settings JDBCDriver, JDBCURL,
 * JDBCUserid and JDBCPassword. A connection handed out returns to the pool when it is closed.
 * On the first connection, when the table SITE does not exist yet, the schema (resource
 * sql/schema.sql) and the rows the program expects (sql/data.sql) are applied.
 */
public class IMConnectionPool {

	private static final Logger logger = Logger.getLogger(IMConnectionPool.class);

	/**
	 * Holds real connections, never proxies: removeFirst takes the oldest and addLast puts a
	 * returned one at the end.
	 */
	private static final LinkedList<Connection> idle = new LinkedList<Connection>();
	/**
	 * Set only after the schema check succeeds, so a failed start is tried again on the next
	 * getConnection.
	 */
	private static boolean initialized = false;

	private IMConnectionPool() {
	}

	/** Loads the driver and makes sure the database holds the schema. */
	public static synchronized void initializePool() {
		if (initialized) {
			return;
		}
		try {
			Class.forName(Application.getProperty("JDBCDriver"));
			Connection connection = openConnection();
			try {
				createSchemaIfMissing(connection);
			}
			finally {
				connection.close();
			}
			initialized = true;
			logger.info("Connection pool initialized for " + Application.getProperty("JDBCURL"));
		}
		catch (Exception e) {
			// The failure is only logged, so getConnection goes on, and openConnection reports the
			// database error itself.
			logger.error("Unable to initialize the connection pool for " + Application.getProperty("JDBCURL"), e);
		}
	}

	/** A connection from the pool; closing it gives it back. */
	public static Connection getConnection() throws SQLException {
		if (!initialized) {
			initializePool();
		}
		Connection connection = null;
		synchronized (IMConnectionPool.class) {
			// Drops idle connections that have been closed in the meantime, until it finds an open
			// one or the list is empty.
			while (connection == null && !idle.isEmpty()) {
				Connection candidate = idle.removeFirst();
				if (!candidate.isClosed()) {
					connection = candidate;
				}
			}
		}
		if (connection == null) {
			// Opened outside the lock, so a slow connect does not hold up other callers.
			connection = openConnection();
		}
		// Every borrower starts in auto-commit, whatever the previous borrower set.
		connection.setAutoCommit(true);
		// Each borrower gets a new proxy, so its closed flag belongs to that borrower alone.
		return pooled(connection);
	}

	private static Connection openConnection() throws SQLException {
		String user = Application.getProperty("JDBCUserid");
		String password = Application.getDatabasePassword();
		return DriverManager.getConnection(Application.getProperty("JDBCURL"), user == null ? "" : user,
				password == null ? "" : password);
	}

	private static void giveBack(Connection connection) throws SQLException {
		if (connection.isClosed()) {
			return;
		}
		if (!connection.getAutoCommit()) {
			// Discards the borrower's uncommitted work, so setAutoCommit(true) on the next loan
			// cannot commit it.
			connection.rollback();
		}
		// db.pool.max.size is read on each return and defaults to 20; with "5", a sixth idle
		// connection is closed instead of kept.
		int maxSize = 20;
		String configured = Application.getProperty("db.pool.max.size");
		if (configured != null && configured.trim().length() > 0) {
			maxSize = Integer.parseInt(configured.trim());
		}
		synchronized (IMConnectionPool.class) {
			if (idle.size() < maxSize) {
				idle.addLast(connection);
				return;
			}
		}
		connection.close();
	}

	private static Connection pooled(final Connection connection) {
		InvocationHandler handler = new InvocationHandler() {
			// A second close is a no-op, so one connection never enters the idle list twice.
			private boolean closed = false;

			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				String name = method.getName();
				if (name.equals("close")) {
					if (!closed) {
						closed = true;
						giveBack(connection);
					}
					return null;
				}
				if (name.equals("isClosed")) {
					// Reports true once the proxy is closed, even though the real connection may
					// still be open in the pool.
					return Boolean.valueOf(closed || connection.isClosed());
				}
				// A stale holder cannot use a connection that is now lent to another borrower.
				if (closed && !name.equals("toString") && !name.equals("hashCode") && !name.equals("equals")) {
					throw new SQLException("Connection is closed");
				}
				try {
					return method.invoke(connection, args);
				}
				catch (InvocationTargetException e) {
					// Unwraps the reflection wrapper, so callers see the driver's own exception.
					throw e.getCause();
				}
			}
		};
		return (Connection) Proxy.newProxyInstance(IMConnectionPool.class.getClassLoader(), new Class[] { Connection.class }, handler);
	}

	private static void createSchemaIfMissing(Connection connection) throws SQLException {
		ResultSet tables = connection.getMetaData().getTables(null, null, "SITE", null);
		boolean exists;
		try {
			exists = tables.next();
		}
		finally {
			tables.close();
		}
		if (exists) {
			return;
		}
		logger.info("Table SITE not found: creating the schema and the initial rows");
		Statement statement = connection.createStatement();
		try {
			// The schema runs first, because the rows need its tables; RUNSCRIPT is an H2 command
			// that reads both scripts from the class path.
			statement.execute("RUNSCRIPT FROM 'classpath:sql/schema.sql' CHARSET 'UTF-8'");
			statement.execute("RUNSCRIPT FROM 'classpath:sql/data.sql' CHARSET 'UTF-8'");
		}
		finally {
			statement.close();
		}
		if (!connection.getAutoCommit()) {
			connection.commit();
		}
	}
}
