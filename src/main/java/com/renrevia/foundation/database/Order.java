package com.renrevia.foundation.database;

/** Direction of a sort in SQL. */
public enum Order {
	ASCENDING("ASC"), DESCENDING("DESC");

	private final String sql;

	private Order(String sql) {
		this.sql = sql;
	}

	/** The SQL keyword: ASC or DESC. */
	public String sql() {
		return sql;
	}

	/** The SQL keyword too: the query templates put an Order's text after ORDER BY. */
	public String toString() {
		return sql;
	}
}
