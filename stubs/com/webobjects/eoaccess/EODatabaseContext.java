// Stand-in for WebObjects EOAccess: reads and writes rows over JDBC, translating qualifiers and sort orderings to SQL, written from this project's callers.
package com.webobjects.eoaccess;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.webobjects.eocontrol.EOAndQualifier;
import com.webobjects.eocontrol.EOCustomObject;
import com.webobjects.eocontrol.EOKeyValueQualifier;
import com.webobjects.eocontrol.EONotQualifier;
import com.webobjects.eocontrol.EOObjectStoreCoordinator;
import com.webobjects.eocontrol.EOOrQualifier;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSData;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSKeyValueCoding;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSSelector;
import com.webobjects.foundation.NSTimestamp;

/**
 * One JDBC connection, opened from the default coordinator's connection dictionary and used by
 * one thread at a time. Rows are maps by upper-case column name, with values converted by SQL type
 * (VARCHAR/CHAR/CLOB String, INTEGER/SMALLINT Integer, BIGINT Long, DECIMAL/NUMERIC BigDecimal,
 * DOUBLE Double, TIMESTAMP/DATE NSTimestamp, BLOB/VARBINARY NSData).
 */
public class EODatabaseContext {

	private static final Logger logger = Logger.getLogger(EODatabaseContext.class);
	/**
	 * This stub has one shared context for the whole application, unlike EOF, where each object
	 * store coordinator gets its own database context for each model's database.
	 */
	private static final EODatabaseContext defaultContext = new EODatabaseContext();

	private Connection connection;
	private NSDictionary connectedWith;

	public static EODatabaseContext defaultContext() {
		return defaultContext;
	}

	// connection

	private Connection connection() throws SQLException {
		NSDictionary settings = EOObjectStoreCoordinator.defaultCoordinator().connectionDictionary();
		if (connection != null && (!settings.equals(connectedWith) || connection.isClosed())) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.warn("Closing the old connection failed", e);
			}
			connection = null;
		}
		if (connection == null) {
			String url = (String) settings.objectForKey("URL");
			if (url == null) {
				throw new IllegalStateException("EOF: no database connection: the coordinator's connection dictionary has no \"URL\"");
			}
			String driver = (String) settings.objectForKey("driver");
			if (driver != null && driver.length() > 0) {
				try {
					Class.forName(driver);
				} catch (ClassNotFoundException e) {
					throw new SQLException("JDBC driver " + driver + " not found", e);
				}
			}
			connection = DriverManager.getConnection(url, (String) settings.objectForKey("username"), (String) settings.objectForKey("password"));
			connection.setAutoCommit(true);
			if (connectedWith != null && !settings.equals(connectedWith)) {
				EOModel.resetAttributes();
			}
			connectedWith = settings;
		}
		return connection;
	}

	/** The columns of the table, by upper-case name, from the database metadata. */
	public synchronized Map<String, EOAttribute> columnsOfTable(String table) {
		Map<String, EOAttribute> columns = new LinkedHashMap<String, EOAttribute>();
		try {
			Connection c = connection();
			DatabaseMetaData meta = c.getMetaData();
			try (ResultSet rs = meta.getColumns(c.getCatalog(), c.getSchema(), table, null)) {
				while (rs.next()) {
					String name = rs.getString("COLUMN_NAME").toUpperCase();
					columns.put(name, new EOAttribute(name, rs.getInt("DATA_TYPE")));
				}
			}
		} catch (SQLException e) {
			throw new EOGeneralAdaptorException("Cannot read the columns of table " + table + ": " + e.getMessage(), e, null);
		}
		if (columns.isEmpty()) {
			throw new IllegalStateException("EOF: table " + table + " does not exist in the database");
		}
		return columns;
	}

	// reading

	/** The rows of the entity (and its sub-entities) that match the qualifier, in the order of the sort orderings. */
	public synchronized List<Map<String, Object>> fetchRows(EOEntity entity, EOQualifier qualifier, NSArray sortOrderings, int fetchLimit,
			boolean usesDistinct) {
		SQLBuilder where = new SQLBuilder(entity, "q");
		SQLBuilder order = new SQLBuilder(entity, "o");
		String condition = qualifier == null ? null : where.sqlFor(qualifier);
		List<String> orderBy = new ArrayList<String>();
		if (sortOrderings != null) {
			for (Object o : sortOrderings) {
				EOSortOrdering s = (EOSortOrdering) o;
				String column = order.column(s.key(), false).expression;
				orderBy.add((s.isCaseInsensitive() ? "UPPER(" + column + ")" : column) + (s.isAscending() ? " ASC" : " DESC"));
			}
		}
		String table = entity.externalName() + " t0";
		StringBuilder sql = new StringBuilder("SELECT t0.* FROM ");
		List<String> conditions = new ArrayList<String>();
		if (entity.parentEntity() != null) {
			conditions.add("t0." + EOEntity.EntityNameColumn + " IN (" + quotedNames(entity) + ")");
		}
		if (condition != null && where.crossesToMany) {
			sql.append(table).append(order.joins);
			conditions.add("t0." + EOEntity.PrimaryKeyColumn + " IN (SELECT t0." + EOEntity.PrimaryKeyColumn + " FROM " + table + where.joins
					+ " WHERE " + condition + ")");
		} else {
			sql.append(table).append(where.joins).append(order.joins);
			if (condition != null) {
				conditions.add(condition);
			}
		}
		if (!conditions.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", conditions));
		}
		if (!orderBy.isEmpty()) {
			sql.append(" ORDER BY ").append(String.join(", ", orderBy));
		}
		return select(sql.toString(), where.values, fetchLimit);
	}

	/** The row of the entity with the primary key, or null. */
	public synchronized Map<String, Object> fetchRow(EOEntity entity, Object primaryKey) {
		// This always runs a query, because this stub keeps no snapshots of fetched rows, unlike
		// EOF, which can use the snapshot it holds for a primary key.
		String sql = "SELECT t0.* FROM " + entity.externalName() + " t0 WHERE t0." + EOEntity.PrimaryKeyColumn + " = ?";
		List<Object> values = new ArrayList<Object>();
		values.add(primaryKey);
		List<Map<String, Object>> rows = select(sql, values, 1);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The destination rows of a to-many relationship of the object with the primary key. */
	public synchronized List<Map<String, Object>> fetchToManyRows(EORelationship r, Object ownerKey) {
		EOEntity destination = r.destinationEntity();
		String sql;
		if (r.isManyToMany()) {
			sql = "SELECT t0.* FROM " + destination.externalName() + " t0 INNER JOIN " + r.joinTable() + " j ON j." + r.destinationColumn()
					+ " = t0." + EOEntity.PrimaryKeyColumn + " WHERE j." + r.sourceColumn() + " = ?";
		} else {
			sql = "SELECT t0.* FROM " + destination.externalName() + " t0 WHERE t0." + r.inverseForeignKeyColumn() + " = ?";
		}
		if (destination.parentEntity() != null) {
			sql += " AND t0." + EOEntity.EntityNameColumn + " IN (" + quotedNames(destination) + ")";
		}
		List<Object> values = new ArrayList<Object>();
		values.add(ownerKey);
		return select(sql, values, 0);
	}

	/**
	 * Runs the SQL; each row is an NSMutableDictionary keyed by the given keys in column order, or by
	 * the column labels, in upper case ("count" gives "COUNT"); SQL NULL is NSKeyValueCoding.NullValue.
	 */
	public synchronized NSArray rawRowsForSQL(String sql, NSArray keys) {
		NSMutableArray result = new NSMutableArray();
		try (PreparedStatement ps = connection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			int n = meta.getColumnCount();
			while (rs.next()) {
				NSMutableDictionary row = new NSMutableDictionary();
				for (int i = 1; i <= n; i++) {
					String key = (keys != null && i <= keys.count() ? keys.objectAtIndex(i - 1).toString() : meta.getColumnLabel(i)).toUpperCase();
					Object value = read(rs, i, meta.getColumnType(i));
					row.setObjectForKey(value == null ? NSKeyValueCoding.NullValue : value, key);
				}
				result.addObject(row);
			}
		} catch (SQLException e) {
			throw new EOGeneralAdaptorException("rawRowsForSQL failed: " + e.getMessage() + " SQL: " + sql, e, sql);
		}
		return result.immutableClone();
	}

	private List<Map<String, Object>> select(String sql, List<Object> values, int limit) {
		if (logger.isDebugEnabled()) {
			logger.debug(sql + " " + values);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement ps = connection().prepareStatement(sql)) {
			if (limit > 0) {
				ps.setMaxRows(limit);
			}
			bind(ps, values, null);
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData meta = rs.getMetaData();
				int n = meta.getColumnCount();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= n; i++) {
						row.put(meta.getColumnLabel(i).toUpperCase(), read(rs, i, meta.getColumnType(i)));
					}
					rows.add(row);
				}
			}
		} catch (SQLException e) {
			throw new EOGeneralAdaptorException("Fetch failed: " + e.getMessage() + " SQL: " + sql, e, sql);
		}
		return rows;
	}

	private static Object read(ResultSet rs, int i, int type) throws SQLException {
		switch (type) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return rs.getString(i);
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER: {
			int v = rs.getInt(i);
			return rs.wasNull() ? null : Integer.valueOf(v);
		}
		case Types.BIGINT: {
			long v = rs.getLong(i);
			return rs.wasNull() ? null : Long.valueOf(v);
		}
		case Types.DECIMAL:
		case Types.NUMERIC:
			return rs.getBigDecimal(i);
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL: {
			double v = rs.getDouble(i);
			return rs.wasNull() ? null : Double.valueOf(v);
		}
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE: {
			Timestamp t = rs.getTimestamp(i);
			return t == null ? null : new NSTimestamp(t);
		}
		case Types.BLOB:
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY: {
			byte[] b = rs.getBytes(i);
			return b == null ? null : new NSData(b);
		}
		default:
			Object o = rs.getObject(i);
			if (o instanceof Clob) {
				return rs.getString(i);
			}
			if (o instanceof Blob) {
				return new NSData(rs.getBytes(i));
			}
			return o;
		}
	}

	private static void bind(PreparedStatement ps, List<Object> values, List<Integer> types) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			Object v = values.get(i);
			int type = types == null ? Types.VARCHAR : types.get(i);
			if (v == null || v == NSKeyValueCoding.NullValue) {
				ps.setNull(i + 1, type);
			} else if (v instanceof NSData) {
				ps.setBytes(i + 1, ((NSData) v).bytes());
			} else if (v instanceof Date) {
				ps.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()));
			} else if (v instanceof String && (type == Types.CLOB || type == Types.NCLOB)) {
				ps.setString(i + 1, (String) v);
			} else {
				ps.setObject(i + 1, v);
			}
		}
	}

	private static String quotedNames(EOEntity entity) {
		StringBuilder b = new StringBuilder();
		for (String name : entity.entityNamesWithSubEntities()) {
			if (!name.matches("[A-Za-z0-9_]+")) {
				throw new IllegalStateException("eomodel: bad entity name " + name);
			}
			b.append(b.length() == 0 ? "" : ", ").append('\'').append(name).append('\'');
		}
		return b.toString();
	}

	// writing

	/** One SQL statement with its values; an UPDATE or DELETE of one row must change exactly one row. */
	public static class Statement {
		final String sql;
		final List<Object> values = new ArrayList<Object>();
		final List<Integer> types = new ArrayList<Integer>();
		final boolean oneRow;

		Statement(String sql, boolean oneRow) {
			this.sql = sql;
			this.oneRow = oneRow;
		}

		void add(Object value, int type) {
			values.add(value);
			types.add(type);
		}

		public String toString() {
			return sql + " " + values;
		}
	}

	private static int typeOf(EOEntity entity, String column) {
		EOAttribute a = entity.attributes().get(column);
		return a == null ? Types.VARCHAR : a.sqlType();
	}

	public Statement insertStatement(EOEntity entity, Map<String, Object> row) {
		StringBuilder columns = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String column : row.keySet()) {
			columns.append(columns.length() == 0 ? "" : ", ").append(column);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		Statement s = new Statement("INSERT INTO " + entity.externalName() + " (" + columns + ") VALUES (" + marks + ")", false);
		for (Map.Entry<String, Object> e : row.entrySet()) {
			s.add(e.getValue(), typeOf(entity, e.getKey()));
		}
		return s;
	}

	public Statement updateStatement(EOEntity entity, Object primaryKey, Map<String, Object> changes) {
		StringBuilder set = new StringBuilder();
		for (String column : changes.keySet()) {
			set.append(set.length() == 0 ? "" : ", ").append(column).append(" = ?");
		}
		// The WHERE clause holds only the primary key, so a row changed elsewhere is not detected
		// here, unlike EOF, whose optimistic locking also compares the attributes marked for
		// locking.
		Statement s = new Statement("UPDATE " + entity.externalName() + " SET " + set + " WHERE " + EOEntity.PrimaryKeyColumn + " = ?", true);
		for (Map.Entry<String, Object> e : changes.entrySet()) {
			s.add(e.getValue(), typeOf(entity, e.getKey()));
		}
		s.add(primaryKey, Types.VARCHAR);
		return s;
	}

	public Statement deleteStatement(EOEntity entity, Object primaryKey) {
		// a row of a table that also holds many-to-many join rows (CASELINKCONTENT) may be gone with those already
		boolean joinTable = false;
		for (EOEntity e : EOModel.allEntities()) {
			for (EORelationship r : e.relationships()) {
				joinTable |= r.isManyToMany() && entity.externalName().equalsIgnoreCase(r.joinTable());
			}
		}
		Statement s = new Statement("DELETE FROM " + entity.externalName() + " WHERE " + EOEntity.PrimaryKeyColumn + " = ?", !joinTable);
		s.add(primaryKey, Types.VARCHAR);
		return s;
	}

	/** Adds the join row unless it is there already. */
	public Statement joinInsertStatement(String table, String columnA, Object a, String columnB, Object b) {
		Statement s = new Statement("INSERT INTO " + table + " (" + columnA + ", " + columnB + ") SELECT ?, ? FROM (VALUES (0)) x WHERE NOT EXISTS (SELECT 1 FROM "
				+ table + " WHERE " + columnA + " = ? AND " + columnB + " = ?)", false);
		s.add(a, Types.VARCHAR);
		s.add(b, Types.VARCHAR);
		s.add(a, Types.VARCHAR);
		s.add(b, Types.VARCHAR);
		return s;
	}

	public Statement joinDeleteStatement(String table, String columnA, Object a, String columnB, Object b) {
		Statement s = new Statement("DELETE FROM " + table + " WHERE " + columnA + " = ? AND " + columnB + " = ?", false);
		s.add(a, Types.VARCHAR);
		s.add(b, Types.VARCHAR);
		return s;
	}

	/** Deletes the join rows of every many-to-many relationship of the model that names the deleted row. */
	public List<Statement> joinRowDeletesForDeletedObject(EOEntity entity, Object primaryKey) {
		Map<String, Statement> statements = new LinkedHashMap<String, Statement>();
		for (EOEntity e : EOModel.allEntities()) {
			for (EORelationship r : e.relationships()) {
				if (!r.isManyToMany()) {
					continue;
				}
				String column = null;
				if (entity.isKindOfEntity(r.entity())) {
					column = r.sourceColumn();
				} else if (entity.isKindOfEntity(r.destinationEntity())) {
					column = r.destinationColumn();
				}
				if (column != null) {
					Statement s = new Statement("DELETE FROM " + r.joinTable() + " WHERE " + column + " = ?", false);
					s.add(primaryKey, Types.VARCHAR);
					statements.put(s.sql, s);
				}
			}
		}
		return new ArrayList<Statement>(statements.values());
	}

	/** Runs the statements in one transaction; on any failure rolls back and throws EOGeneralAdaptorException. */
	public synchronized void executeInTransaction(List<Statement> statements) {
		Connection c;
		try {
			c = connection();
			c.setAutoCommit(false);
		} catch (SQLException e) {
			throw new EOGeneralAdaptorException("Cannot begin a transaction: " + e.getMessage(), e, null);
		}
		Statement current = null;
		try {
			for (Statement s : statements) {
				current = s;
				if (logger.isDebugEnabled()) {
					logger.debug(s);
				}
				try (PreparedStatement ps = c.prepareStatement(s.sql)) {
					bind(ps, s.values, s.types);
					int count = ps.executeUpdate();
					if (s.oneRow && count != 1) {
						throw new SQLException(count + " rows changed instead of 1 (the row was deleted or changed elsewhere)");
					}
				}
			}
			c.commit();
		} catch (SQLException e) {
			try {
				c.rollback();
			} catch (SQLException r) {
				logger.error("Rollback failed", r);
			}
			throw new EOGeneralAdaptorException("saveChanges failed: " + e.getMessage() + (current == null ? "" : " SQL: " + current), e,
					current == null ? null : current.toString());
		} finally {
			try {
				c.setAutoCommit(true);
			} catch (SQLException e) {
				logger.warn("Cannot reset auto-commit", e);
			}
		}
	}

	// qualifiers to SQL

	/** Builds joins (LEFT OUTER, aliases prefix1, prefix2 ...) for key paths from t0, and the SQL of qualifiers with their values. */
	private static class SQLBuilder {
		final EOEntity entity;
		final String prefix;
		final StringBuilder joins = new StringBuilder();
		final Map<String, String> aliases = new HashMap<String, String>();
		final List<Object> values = new ArrayList<Object>();
		boolean crossesToMany;
		int count;

		SQLBuilder(EOEntity entity, String prefix) {
			this.entity = entity;
			this.prefix = prefix;
		}

		static class Column {
			String expression;
			EORelationship relationship;
		}

		/** The column a key path ends in: an attribute, a to-one's foreign key, or a to-many destination's RECORDID. */
		Column column(String keyPath, boolean toManyAllowed) {
			String[] keys = keyPath.split("\\.");
			EOEntity e = entity;
			String alias = "t0";
			String path = "";
			Column c = new Column();
			for (int i = 0; i < keys.length; i++) {
				boolean last = i == keys.length - 1;
				EORelationship r = e.relationshipNamed(keys[i]);
				if (r == null) {
					EOAttribute a = e.attributeNamed(keys[i]);
					if (a == null || !last) {
						throw new IllegalArgumentException("EOF: " + e.name() + " has no " + (last ? "attribute or relationship" : "relationship")
								+ " \"" + keys[i] + "\" (key path \"" + keyPath + "\")");
					}
					c.expression = alias + "." + a.columnName();
					return c;
				}
				if (last && !r.isToMany()) {
					c.expression = alias + "." + r.foreignKeyColumn();
					c.relationship = r;
					return c;
				}
				if (r.isToMany() && !toManyAllowed) {
					throw new IllegalArgumentException("EOF: cannot sort on the to-many key path \"" + keyPath + "\"");
				}
				path = path + "." + keys[i];
				alias = join(alias, r, path);
				e = r.destinationEntity();
				if (last) {
					c.expression = alias + "." + EOEntity.PrimaryKeyColumn;
					c.relationship = r;
				}
			}
			return c;
		}

		private String join(String from, EORelationship r, String path) {
			String alias = aliases.get(path);
			if (alias != null) {
				return alias;
			}
			EOEntity destination = r.destinationEntity();
			alias = prefix + (++count);
			String table = destination.externalName();
			if (r.isManyToMany()) {
				String joinAlias = prefix + (++count);
				joins.append(" LEFT OUTER JOIN ").append(r.joinTable()).append(' ').append(joinAlias).append(" ON ").append(joinAlias).append('.')
						.append(r.sourceColumn()).append(" = ").append(from).append('.').append(EOEntity.PrimaryKeyColumn);
				joins.append(" LEFT OUTER JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
						.append(EOEntity.PrimaryKeyColumn).append(" = ").append(joinAlias).append('.').append(r.destinationColumn());
			} else if (r.isToMany()) {
				joins.append(" LEFT OUTER JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
						.append(r.inverseForeignKeyColumn()).append(" = ").append(from).append('.').append(EOEntity.PrimaryKeyColumn);
			} else {
				joins.append(" LEFT OUTER JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append('.')
						.append(EOEntity.PrimaryKeyColumn).append(" = ").append(from).append('.').append(r.foreignKeyColumn());
			}
			if (destination.parentEntity() != null) {
				joins.append(" AND ").append(alias).append('.').append(EOEntity.EntityNameColumn).append(" IN (").append(quotedNames(destination))
						.append(')');
			}
			crossesToMany |= r.isToMany();
			aliases.put(path, alias);
			return alias;
		}

		String sqlFor(EOQualifier q) {
			if (q instanceof EOAndQualifier || q instanceof EOOrQualifier) {
				NSArray parts = q instanceof EOAndQualifier ? ((EOAndQualifier) q).qualifiers() : ((EOOrQualifier) q).qualifiers();
				if (parts.count() == 0) {
					return q instanceof EOAndQualifier ? "1 = 1" : "1 = 0";
				}
				List<String> sql = new ArrayList<String>();
				for (Object part : parts) {
					sql.add(sqlFor((EOQualifier) part));
				}
				return "(" + String.join(q instanceof EOAndQualifier ? " AND " : " OR ", sql) + ")";
			}
			if (q instanceof EONotQualifier) {
				return "NOT (" + sqlFor(((EONotQualifier) q).qualifier()) + ")";
			}
			if (q instanceof EOKeyValueQualifier) {
				return comparison((EOKeyValueQualifier) q);
			}
			throw new IllegalArgumentException("EOF: cannot translate qualifier " + q + " to SQL");
		}

		private String comparison(EOKeyValueQualifier q) {
			Column c = column(q.key(), true);
			Object value = q.value();
			if (value == NSKeyValueCoding.NullValue) {
				value = null;
			}
			if (value instanceof EOCustomObject) {
				value = ((EOCustomObject) value).valueForKey(EOEntity.PrimaryKeyAttribute);
			} else if (value instanceof Boolean && c.relationship == null) {
				value = ((Boolean) value).booleanValue() ? "Y" : "N";
			}
			NSSelector op = q.selector();
			String col = c.expression;
			if (op.equals(EOQualifier.QualifierOperatorEqual)) {
				return value == null ? col + " IS NULL" : bound(col + " = ?", value);
			}
			if (op.equals(EOQualifier.QualifierOperatorNotEqual)) {
				return value == null ? col + " IS NOT NULL" : bound(col + " <> ?", value);
			}
			if (value == null) {
				throw new IllegalArgumentException("EOF: cannot compare " + q.key() + " with null using " + op.name());
			}
			if (op.equals(EOQualifier.QualifierOperatorLessThan)) {
				return bound(col + " < ?", value);
			}
			if (op.equals(EOQualifier.QualifierOperatorGreaterThan)) {
				return bound(col + " > ?", value);
			}
			if (op.equals(EOQualifier.QualifierOperatorLessThanOrEqualTo)) {
				return bound(col + " <= ?", value);
			}
			if (op.equals(EOQualifier.QualifierOperatorGreaterThanOrEqualTo)) {
				return bound(col + " >= ?", value);
			}
			if (op.equals(EOQualifier.QualifierOperatorLike)) {
				return bound(col + " LIKE ? ESCAPE '\\'", likePattern(value.toString()));
			}
			if (op.equals(EOQualifier.QualifierOperatorCaseInsensitiveLike)) {
				return bound("UPPER(" + col + ") LIKE UPPER(?) ESCAPE '\\'", likePattern(value.toString()));
			}
			if (op.equals(EOQualifier.QualifierOperatorContains)) {
				if (c.relationship != null) {
					return bound(col + " = ?", value);
				}
				return bound(col + " LIKE ? ESCAPE '\\'", "%" + escapeLike(value.toString()) + "%");
			}
			throw new IllegalArgumentException("EOF: unknown operator " + op.name());
		}

		private String bound(String sql, Object value) {
			values.add(value);
			return sql;
		}

		private static String escapeLike(String s) {
			return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
		}

		/** '*' any text, '?' one character; SQL's own wildcards are taken literally. */
		private static String likePattern(String pattern) {
			return escapeLike(pattern).replace('*', '%').replace('?', '_');
		}
	}
}
