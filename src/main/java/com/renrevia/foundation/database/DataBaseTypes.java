package com.renrevia.foundation.database;

import java.util.Calendar;

import com.renrevia.foundation.utilities.Application;
import com.webobjects.foundation.NSTimestamp;

/**
 * Which SQL dialect branch of the product's own SQL fits the database, from the JDBC settings:
 * Microsoft SQL Server (or H2 with ";MODE=MSSQLServer" in JDBCURL) takes the Transact-SQL
 * branch; Oracle takes the Oracle branch, and so does H2 otherwise, since the Oracle forms the
 * product uses (NVL, ROWNUM, outer joins) run on H2 as they are.
 */
public class DataBaseTypes {

	private DataBaseTypes() {
	}

	private static String url() {
		String url = Application.getProperty("JDBCURL");
		return url == null ? "" : url.toLowerCase();
	}

	private static String driver() {
		String driver = Application.getProperty("JDBCDriver");
		return driver == null ? "" : driver.toLowerCase();
	}

	public static boolean isOracle() {
		return url().startsWith("jdbc:oracle:") || driver().startsWith("oracle.") || (isH2() && !isMsSqlServer());
	}

	private static boolean isH2() {
		return url().startsWith("jdbc:h2:");
	}

	public static boolean isMsSqlServer() {
		return url().startsWith("jdbc:sqlserver:") || url().startsWith("jdbc:jtds:sqlserver:")
				|| (url().startsWith("jdbc:h2:") && url().contains(";mode=mssqlserver"));
	}

	/** The SQL expression for the current date and time in this database's dialect. */
	public static String sqlDate() {
		if (isMsSqlServer() && !isH2()) {
			return "GETDATE()";
		}
		if (isOracle() && !isH2()) {
			return "SYSDATE";
		}
		return "CURRENT_TIMESTAMP";
	}

	/** The start date stored for content that is displayed from the beginning: 1 January 1900. */
	public static NSTimestamp defaultStartDateTimestamp() {
		return midnight(1900, Calendar.JANUARY, 1);
	}

	/** The end date stored for content that is displayed for ever: 31 December 9999. */
	public static NSTimestamp defaultEndDateTimestamp() {
		return midnight(9999, Calendar.DECEMBER, 31);
	}

	private static NSTimestamp midnight(int year, int month, int day) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month, day, 0, 0, 0);
		return new NSTimestamp(calendar.getTimeInMillis());
	}
}
