/*
 * Keeps the find results of a search and replace in the GSRSEARCHRESULT table, per application
 * instance and session, and manages the user's selection there. All access is plain JDBC on pooled
 * connections, not editing contexts. insertContentFindHits stores hits as selected, and
 * updateTableWithSortFields fills the name columns that the sorted list needs. The list, selection
 * and count methods then read or flip SELECTED, and the delete methods clear a session or a whole
 * instance. The private update and query helpers bind String parameters by position and return
 * their connection through close on every path.
 */
package com.renrevia.model;

import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.Order;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * The documents found by a search and replace find, per application instance and session, with the
 * user's selection (SELECTED 'Y'/'N') and the names to sort by. Written and read with plain SQL.
 */
public class GSRSearchResult extends DatedEO {

	public static String eoEntityName() {
		return "GSRSearchResult";
	}

	private static final Logger logger = Logger.getLogger(GSRSearchResult.class);

	/** Which results a list shows: all, the selected or the deselected ones. */
	public enum SelectFilters {
		ALL, SELECTED, DESELECTED
	}

	/**
	 * Package-private so GSRDocDetail can reuse it. A null connection is ignored, and a failing
	 * close is logged as a warning rather than thrown, so it never replaces an exception already
	 * in flight.
	 */
	static void close(Connection connection) {
		try {
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			logger.warn("Unable to close a connection", e);
		}
	}

	/** Runs an update with String parameters; returns the number of rows changed. */
	private static int update(String sql, String... parameters) throws CVDatabaseException {
		Connection connection = null;
		try {
			connection = IMConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// Parameters bind from index 1 in the order given, so they must follow the
			// placeholders in sql.
			for (int i = 0; i < parameters.length; i++)
				statement.setString(i + 1, parameters[i]);
			int count = statement.executeUpdate();
			statement.close();
			return count;
		} catch (Exception e) {
			// Any failure, checked or not, is wrapped with the SQL text in the message.
			throw new CVDatabaseException("Unable to run " + sql, e);
		} finally {
			close(connection);
		}
	}

	/** Runs a query with String parameters; returns the first column of each row. */
	private static List<String> query(String sql, String... parameters) throws CVDatabaseException {
		Connection connection = null;
		List<String> result = new ArrayList<String>();
		try {
			connection = IMConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			for (int i = 0; i < parameters.length; i++)
				statement.setString(i + 1, parameters[i]);
			ResultSet rows = statement.executeQuery();
			while (rows.next())
				result.add(rows.getString(1));
			rows.close();
			statement.close();
			return result;
		} catch (Exception e) {
			throw new CVDatabaseException("Unable to run " + sql, e);
		} finally {
			close(connection);
		}
	}

	/**
	 * Stores the documents a find returned (CONTENTTEXT record ids) for the instance and session,
	 * all of them selected.
	 */
	public static void insertContentFindHits(Object processor, String instance, String sessionID, List<String> contentTextIDs) throws CVException {
		// For each id, copies one CONTENTTEXT row under a new record id and marks it selected. The
		// version is built as major.minor with a missing part read as 0; for example, major 2 with
		// a null minor gives "2.0". An id with no CONTENTTEXT row inserts nothing.
		String sql = "INSERT INTO GSRSEARCHRESULT (RECORDID, INSTANCE, SESSIONID, CONTENTTEXTID, DOCUMENTID, VERSION, INDEXMASTERIDENTIFIERS, "
				+ "CONTENTCHANNELID, WORKFLOWSTEPID, LOCALEID, SELECTED) "
				+ "SELECT ?, ?, ?, RECORDID, DOCUMENTID, CAST(COALESCE(MAJORVERSION, 0) AS VARCHAR) || '.' || CAST(COALESCE(MINORVERSION, 0) AS VARCHAR), "
				+ "INDEXMASTERIDENTIFIERS, CONTENTCHANNELID, WFSTEPID, LOCALEID, 'Y' FROM CONTENTTEXT WHERE RECORDID = ?";
		Connection connection = null;
		try {
			connection = IMConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement(sql);
			// One prepared statement is reused, running one insert per id; an empty list inserts
			// nothing.
			for (String contentTextID : contentTextIDs) {
				statement.setString(1, com.renrevia.model.utilities.logs.LogTableWriter.newRecordID());
				statement.setString(2, instance);
				statement.setString(3, sessionID);
				statement.setString(4, contentTextID);
				statement.executeUpdate();
			}
			statement.close();
		} catch (Exception e) {
			throw new CVDatabaseException("Unable to store the find results of session " + sessionID, e);
		} finally {
			close(connection);
		}
	}

	/** Fills in the channel, workflow step and locale names (in the given locale) that lists sort by. */
	public static void updateTableWithSortFields(String instance, String sessionID, String localeID) throws CVDatabaseException {
		// The channel and step names use the localized name in the given locale, falling back to
		// the reference key when no such name exists. MAX reduces each subquery to a single value.
		// A result whose channel or step row is missing gets null, and LOCALENAME comes from
		// LOCALEDESC, which is not localized.
		update("UPDATE GSRSEARCHRESULT G SET "
				+ "CHANNELNAME = (SELECT COALESCE(MAX(CCR.NAME), MAX(CC.REFERENCEKEY)) FROM CONTENTCHANNEL CC LEFT OUTER JOIN CONTENTCHANNELRESOURCE CCR "
				+ "ON CC.RECORDID = CCR.CONTENTCHANNELID AND CCR.LOCALEID = ? WHERE CC.RECORDID = G.CONTENTCHANNELID), "
				+ "WORKFLOWSTEPNAME = (SELECT COALESCE(MAX(WSR.NAME), MAX(WS.REFERENCEKEY)) FROM WORKFLOWSTEP WS LEFT OUTER JOIN WORKFLOWSTEPRESOURCE WSR "
				+ "ON WS.RECORDID = WSR.WORKFLOWSTEPID AND WSR.LOCALEID = ? WHERE WS.RECORDID = G.WORKFLOWSTEPID), "
				+ "LOCALENAME = (SELECT MAX(L.LOCALEDESC) FROM LOCALE L WHERE L.RECORDID = G.LOCALEID) "
				+ "WHERE G.INSTANCE = ? AND G.SESSIONID = ?", localeID, localeID, instance, sessionID);
	}

	/** The CONTENTTEXT record ids of the results, filtered by selection and sorted. */
	public static List<String> fetchContentTextIDList(String instance, String sessionID, IContentText.SortBy sortBy, Order order, SelectFilters filter)
			throws CVDatabaseException {
		// Any sortBy other than LOCALE, WORKFLOW or CHANNEL, null included, sorts by DOCUMENTID.
		String column = "DOCUMENTID";
		if (sortBy == IContentText.SortBy.LOCALE)
			column = "LOCALENAME";
		else if (sortBy == IContentText.SortBy.WORKFLOW)
			column = "WORKFLOWSTEPNAME";
		else if (sortBy == IContentText.SortBy.CHANNEL)
			column = "CHANNELNAME";
		// Column and direction are spliced into the SQL text, since placeholders cannot name
		// columns or keywords; a null order sorts ascending.
		String direction = order == null ? "ASC" : order.sql();
		String where = "WHERE INSTANCE = ? AND SESSIONID = ?";
		if (filter == SelectFilters.SELECTED)
			where += " AND SELECTED = 'Y'";
		else if (filter == SelectFilters.DESELECTED)
			where += " AND SELECTED = 'N'";
		// DOCUMENTID breaks ties in the same direction; for example, sorting by CHANNELNAME DESC
		// orders the rows of one channel by DOCUMENTID DESC.
		return query("SELECT CONTENTTEXTID FROM GSRSEARCHRESULT " + where + " ORDER BY " + column + " " + direction + ", DOCUMENTID " + direction,
				instance, sessionID);
	}

	public static boolean isSelected(String instance, String sessionID, String contentTextID) throws CVDatabaseException {
		// True if any matching row holds 'Y'; when no row matches, the result is false.
		return query("SELECT SELECTED FROM GSRSEARCHRESULT WHERE INSTANCE = ? AND SESSIONID = ? AND CONTENTTEXTID = ?", instance, sessionID,
				contentTextID).contains("Y");
	}

	public static void persistSelection(String instance, String sessionID, String contentTextID) throws CVDatabaseException {
		// Changes every row of the session with that content text id; zero rows changed raises no
		// error.
		update("UPDATE GSRSEARCHRESULT SET SELECTED = 'Y' WHERE INSTANCE = ? AND SESSIONID = ? AND CONTENTTEXTID = ?", instance, sessionID, contentTextID);
	}

	public static void unpersistSelection(String instance, String sessionID, String contentTextID) throws CVDatabaseException {
		update("UPDATE GSRSEARCHRESULT SET SELECTED = 'N' WHERE INSTANCE = ? AND SESSIONID = ? AND CONTENTTEXTID = ?", instance, sessionID, contentTextID);
	}

	public static void persistAllForInstanceAndSession(String instance, String sessionID) throws CVDatabaseException {
		update("UPDATE GSRSEARCHRESULT SET SELECTED = 'Y' WHERE INSTANCE = ? AND SESSIONID = ?", instance, sessionID);
	}

	public static void unpersistAllForInstanceAndSession(String instance, String sessionID) throws CVDatabaseException {
		update("UPDATE GSRSEARCHRESULT SET SELECTED = 'N' WHERE INSTANCE = ? AND SESSIONID = ?", instance, sessionID);
	}

	public static int selectionCount(String instance, String sessionID) throws CVDatabaseException {
		// COUNT(*) always yields exactly one row, so get(0) exists; its text is parsed back into
		// an int.
		List<String> count = query("SELECT COUNT(*) FROM GSRSEARCHRESULT WHERE INSTANCE = ? AND SESSIONID = ? AND SELECTED = 'Y'", instance, sessionID);
		return Integer.parseInt(count.get(0));
	}

	/** Removes the results of a session. */
	public static void deleteForIntanceAndSession(String instance, String sessionID) throws CVDatabaseException {
		// Removes only the given session's rows; other sessions of the instance stay.
		update("DELETE FROM GSRSEARCHRESULT WHERE INSTANCE = ? AND SESSIONID = ?", instance, sessionID);
	}

	/** Removes the results of all sessions of an application instance (at its start). */
	public static void deleteForInstance(String instance) throws CVDatabaseException {
		// Removes the rows of every session of the instance in one statement.
		update("DELETE FROM GSRSEARCHRESULT WHERE INSTANCE = ?", instance);
	}
}
