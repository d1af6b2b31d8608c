package com.renrevia.model.utilities;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import com.renrevia.model.utilities.logs.LogTableWriter;
import com.webobjects.eocontrol.EOEditingContext;

/**
 * Checks a string against the width of the column that stores an attribute (table = entity name in
 * capitals, column = attribute key in capitals), read from the database's metadata.
 */
public class EOAttributeValidator {

	private static final Logger logger = Logger.getLogger(EOAttributeValidator.class);

	private static final Map<String, Integer> widths = new ConcurrentHashMap<String, Integer>();

	/**
	 * @return 0 when value fits (or is null, or the width is unknown); otherwise the column width in
	 *         bytes, which value exceeds
	 */
	public static int validateEOAttributeStr(EOEditingContext ec, String entityName, String attributeKey, String value) {
		if (value == null) {
			return 0;
		}
		int width = columnWidth(entityName.toUpperCase(), attributeKey.toUpperCase());
		if (width > 0 && value.getBytes(StandardCharsets.UTF_8).length > width) {
			return width;
		}
		return 0;
	}

	private static int columnWidth(String table, String column) {
		String cacheKey = table + "." + column;
		Integer width = widths.get(cacheKey);
		if (width == null) {
			width = Integer.valueOf(0);
			Connection connection = null;
			try {
				connection = LogTableWriter.openConnection();
				ResultSet columns = connection.getMetaData().getColumns(null, null, table, column);
				if (columns.next()) {
					String type = columns.getString("TYPE_NAME");
					if (type != null && type.toUpperCase().contains("CHAR")) {
						width = Integer.valueOf(columns.getInt("COLUMN_SIZE"));
					}
				}
				columns.close();
			} catch (Exception e) {
				logger.error("Unable to read the width of " + cacheKey, e);
				return 0;
			} finally {
				try {
					if (connection != null) connection.close();
				} catch (Exception ignore) {
					logger.debug(ignore);
				}
			}
			widths.put(cacheKey, width);
		}
		return width.intValue();
	}
}
