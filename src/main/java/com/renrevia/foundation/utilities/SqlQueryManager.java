package com.renrevia.foundation.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The named SQL queries of the resource sql/queries.properties, filled in with values. In a
 * query, ${name} stands for the value of name, and $[name] for ", " and the value when the
 * value is not blank (an optional column of the select list), nothing otherwise.
 */
public class SqlQueryManager {

	public static final String QUERIES = "sql/queries.properties";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([A-Za-z_][A-Za-z0-9_]*)\\}|\\$\\[([A-Za-z_][A-Za-z0-9_]*)\\]");

	private static SqlQueryManager instance = null;

	private final Properties queries = new Properties();

	private SqlQueryManager() {
		InputStream in = SqlQueryManager.class.getClassLoader().getResourceAsStream(QUERIES);
		if (in == null) {
			throw new IllegalStateException("The resource " + QUERIES + " is missing");
		}
		try {
			try {
				queries.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			finally {
				in.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Unable to read " + QUERIES, e);
		}
	}

	public static synchronized SqlQueryManager getInstance() {
		if (instance == null) {
			instance = new SqlQueryManager();
		}
		return instance;
	}

	/** A map for the values of a query that keeps no null: a null value is stored as "". */
	public static Map<String, String> newNullFreeMap() {
		return new HashMap<String, String>() {
			private static final long serialVersionUID = 1L;

			public String put(String key, String value) {
				return super.put(key, value == null ? "" : value);
			}
		};
	}

	/** The query with the values filled in; IllegalArgumentException for an unknown query or value. */
	public String getSql(String queryID, Map<String, String> values) {
		String query = queries.getProperty(queryID);
		if (query == null) {
			throw new IllegalArgumentException("No query " + queryID + " in " + QUERIES);
		}
		Matcher matcher = PLACEHOLDER.matcher(query);
		StringBuffer sql = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
			if (!values.containsKey(name)) {
				throw new IllegalArgumentException("Query " + queryID + " needs a value for " + name);
			}
			String value = values.get(name) == null ? "" : values.get(name);
			if (matcher.group(2) != null) {
				value = value.trim().length() == 0 ? "" : ", " + value.trim();
			}
			matcher.appendReplacement(sql, Matcher.quoteReplacement(value));
		}
		matcher.appendTail(sql);
		return sql.toString();
	}
}
