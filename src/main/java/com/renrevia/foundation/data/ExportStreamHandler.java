package com.renrevia.foundation.data;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes an export into a folder: the export information (XML with root SCEXPORTINFO) into
 * head.txt, and the rows of each table as serialized TableRecordBean objects into a file named
 * after the table (no extension). close() writes the number of rows into records.count. The
 * prefix goes in front of every file name.
 */
public class ExportStreamHandler {

	public static final String HEAD_FILE = "head.txt";
	public static final String COUNT_FILE = "records.count";

	private final String prefix;
	private final File directory;
	private final Map<String, ObjectOutputStream> streams = new LinkedHashMap<String, ObjectOutputStream>();
	private long count = 0;

	public ExportStreamHandler(String prefix, File directory) {
		this.prefix = prefix == null ? "" : prefix;
		this.directory = directory;
		directory.mkdirs();
	}

	public File getDirectory() {
		return directory;
	}

	/** The number of rows written so far. */
	public long getCount() {
		return count;
	}

	/** Writes the export information. */
	public void writeInfoHeader(String xml) throws IOException {
		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, prefix + HEAD_FILE)), StandardCharsets.UTF_8);
		try {
			writer.write(xml);
		}
		finally {
			writer.close();
		}
	}

	/** Appends the row to the file of its table. */
	public void writeRecord(TableRecordBean record) throws IOException {
		String table = record.getTableName().toUpperCase();
		ObjectOutputStream out = streams.get(table);
		if (out == null) {
			out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(directory, prefix + table))));
			streams.put(table, out);
		}
		out.writeObject(record);
		out.reset();
		count++;
	}

	/**
	 * Writes the rows of the table that match the condition (SQL after WHERE, with ? for the
	 * values; all rows when null); returns how many.
	 */
	public int exportTable(Connection connection, String table, String condition, Object... values) throws SQLException, IOException {
		String sql = "SELECT * FROM " + table + (condition == null ? "" : " WHERE " + condition);
		PreparedStatement statement = connection.prepareStatement(sql);
		int rows = 0;
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				writeRecord(new TableRecordBean(table.toUpperCase(), result));
				rows++;
			}
			result.close();
		}
		finally {
			statement.close();
		}
		return rows;
	}

	/** Closes the table files and writes the row count. */
	public void close() throws IOException {
		for (ObjectOutputStream out : streams.values()) {
			out.close();
		}
		streams.clear();
		Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, prefix + COUNT_FILE)), StandardCharsets.UTF_8);
		try {
			writer.write(String.valueOf(count));
		}
		finally {
			writer.close();
		}
	}
}
