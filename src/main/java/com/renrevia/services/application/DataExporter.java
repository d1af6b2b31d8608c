/*
 * Builds an export in three stages: seed rows, rows reached through ID references, then an info
 * header and a zip of the work directory. export() is the entry point. It reads the repository's
 * reference key and its site tree, lists every table's columns from the database metadata, and
 * calls exportRows for the seed rows before exportReferringRows widens them. Only exportRows
 * writes records, and it fills the state that later steps read: exported drives the reference
 * search and the HASFILES flags, written stops duplicates, counts feeds the summary and references
 * feeds the missing-user warning. The setters must be called before export(), because channelIDs,
 * infoHeader and addSummary read the dependent channels and data lists.
 */
package com.renrevia.services.application;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import com.renrevia.foundation.data.Column;
import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.data.ExportStreamHandler;
import com.renrevia.foundation.data.TableRecordBean;
import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVIOUtils;
import com.renrevia.foundation.utilities.Version;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DataList;
import com.renrevia.util.xml.XMLUtil;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

/**
 * Exports data of a repository into a zip file that the import (RepositoryRestore, ImportData)
 * reads: head.txt holds the export information (SCEXPORTINFO), and a file per table the rows as
 * serialized TableRecordBean objects (ExportStreamHandler).
 *
 * A repository export holds the repository's sites, every row owned by one of them (column
 * OWNERSITEID or SITEID) and, repeatedly, every row that refers (through a column ending in ID)
 * to a row already exported. A channel export starts from the selected and dependent content
 * channels and the data lists they use (plus the repository's category or user group tags when
 * asked), and leaves out the content records unless the content is asked for.
 */
public class DataExporter {

	private static final Logger logger = Logger.getLogger(DataExporter.class);

	/** Tables of the content records of a channel, left out of a channel export without content. */
	private static final String CONTENT_TABLE_PREFIX = "CONTENT";
	/**
	 * Tables that begin with CONTENT but belong to the channel itself, so isContentTable keeps
	 * them in a channel export without content.
	 */
	private static final String[] CHANNEL_TABLES = { "CONTENTCHANNEL", "CONTENTCHANNELRESOURCE", "CONTENTCHANNELPRIVILEGE",
			"CONTENTPREVIEWURL" };

	private final String activeSiteID;
	private final String localeID;
	private final IProgressStatus status;
	private final ExportDataWrapper wrapper;
	/**
	 * Null makes zipFile place the zip in the repository's backups directory.
	 */
	private final File tempDir;

	/**
	 * Both stay null unless set, and null is read as an empty list by channelIDs, dataListIDs,
	 * infoHeader, channelReferenceKey and addSummary.
	 */
	private NSArray dependentChannels = null;
	private NSArray dataListsForChannel = null;
	private Map guidReplacementMap = new HashMap();

	/** RECORDIDs exported so far, by table. */
	private final Map<String, Set<String>> exported = new LinkedHashMap<String, Set<String>>();
	/** The rows written, as table and RECORDID (or unique value for tables without one). */
	private final Set<String> written = new java.util.HashSet<String>();
	/** Row counts by table. */
	private final Map<String, Integer> counts = new HashMap<String, Integer>();
	/** The values of the exported rows' columns ending in ID, to find the users they refer to. */
	private final Set<String> references = new LinkedHashSet<String>();

	/** An export left on the server (in the repository's backups) or run as a batch job. */
	public DataExporter(String activeSiteID, String localeID, IProgressStatus status, ExportDataWrapper wrapper) {
		this(activeSiteID, localeID, status, wrapper, null);
	}

	/** An export the user downloads: the zip file is made in tempDir. */
	public DataExporter(String activeSiteID, String localeID, IProgressStatus status, ExportDataWrapper wrapper, File tempDir) {
		this.activeSiteID = activeSiteID;
		this.localeID = localeID;
		this.status = status;
		this.wrapper = wrapper;
		this.tempDir = tempDir;
	}

	/** The channels whose data lists the exported channels use (ContentChannel objects). */
	public void setDependentChannels(NSArray value) {
		dependentChannels = value;
	}

	/** The data lists the exported channels use (DataList objects). */
	public void setDataListsForChannel(NSArray value) {
		dataListsForChannel = value;
	}

	/** Values to write in place of others (old GUID to new GUID) in the exported rows. */
	public void setGuidReplacementMap(HashMap value) {
		// Null becomes an empty map, so replaceGuids can test isEmpty without a null check and
		// return at once.
		guidReplacementMap = value == null ? new HashMap() : value;
	}

	/**
	 * Looks up a localized string for the exporter's locale; here it is used only for the progress
	 * messages.
	 */
	private String text(String key) {
		return CVLocalizedResourceManager.resourceForKeyAndLocale(key, localeID);
	}

	/**
	 * Writes the export and answers the zip file.
	 */
	public File export() throws Exception {
		status.setMajorStatus(text("DATAEXPORTER_EXPORTING"));
		status.setCurrentProgress("0");
		// A fresh directory for this export alone; the finally block deletes it, so only the zip,
		// written elsewhere, outlives the call.
		File work = Application.appInstance().createUniqueDirectoryInAppInstanceTempDirectory();
		// This one connection serves every query of the export and is closed in finally;
		// channelReferenceKey takes its own.
		Connection connection = IMConnectionPool.getConnection();
		ExportStreamHandler handler = null;
		try {
			// Fails with SQLException before anything is written when the active site has no SITE
			// row.
			String referenceKey = siteReferenceKey(connection);
			List<String> siteIDs = repositorySiteIDs(connection);
			handler = new ExportStreamHandler("", work);
			// Tables and columns come from the database metadata, so any table with OWNERSITEID,
			// SITEID or other ID columns is followed without a list kept in code.
			Map<String, List<String>> tables = tablesAndColumns(connection);
			boolean repository = wrapper.getExportRepository();

			// Repository seed: the SITE rows of the whole tree first, then each table's rows owned
			// by those sites. A table with both OWNERSITEID and SITEID is queried twice, but
			// written keeps each row to a single record.
			if (repository) {
				exportRows(connection, handler, "SITE", "RECORDID", siteIDs);
				for (String table : tables.keySet()) {
					List<String> columns = tables.get(table);
					// SITE rows were already exported by RECORDID above.
					if (table.equals("SITE")) {
						continue;
					}
					if (columns.contains("OWNERSITEID")) {
						exportRows(connection, handler, table, "OWNERSITEID", siteIDs);
					}
					if (columns.contains("SITEID")) {
						exportRows(connection, handler, table, "SITEID", siteIDs);
					}
				}
			}
			else {
				// Channel seed: channels and data lists by GUID, and tags only when the user asked
				// for them.
				exportRows(connection, handler, "CONTENTCHANNEL", "RECORDID", channelIDs());
				exportRows(connection, handler, "DATALIST", "RECORDID", dataListIDs());
				if (wrapper.getExportCategories()) {
					exportTags(connection, handler, siteIDs, "subjecttag");
				}
				if (wrapper.getExportUserGroups()) {
					exportTags(connection, handler, siteIDs, "securitytag");
				}
			}
			// Content tables are followed always in a repository export, and in a channel export
			// only when content was asked for.
			exportReferringRows(connection, handler, tables, repository || wrapper.getExportContentData());
			// The header is written after every record, because the user warning is built from the
			// references collected while the rows were written.
			handler.writeInfoHeader(infoHeader(referenceKey, repository, usersNotIncluded(connection)));
			handler.close();
			// After a successful close the handler is cleared so the finally block does not close
			// it a second time.
			handler = null;
			// Runs after all rows are written, since it reads counts.
			addSummary(repository);

			status.setMinorStatus(text("DATAEXPORTER_ZIPPING"));
			// The zip lies outside the work directory, so deleting work in finally leaves it in
			// place.
			File zip = zipFile(referenceKey);
			CVIOUtils.zip(work, zip);
			status.setCurrentProgress("100");
			return zip;
		}
		finally {
			if (handler != null) {
				try {
					handler.close();
				}
				catch (Exception e) {
					logger.warn("Unable to close the export stream", e);
				}
			}
			connection.close();
			try {
				// A failed delete is only logged, so it neither hides the returned zip nor
				// replaces an exception already thrown.
				FileUtils.deleteDirectory(work);
			}
			catch (Exception e) {
				logger.warn("Unable to remove " + work, e);
			}
		}
	}

	private File zipFile(String referenceKey) {
		String name = wrapper.getZipFileName();
		// A blank name becomes referenceKey_millis.zip; a name without the extension gets it
		// added, so "monthly" becomes "monthly.zip", while "monthly.zip" is kept and trimmed at
		// the return.
		if (name == null || name.trim().length() == 0) {
			name = referenceKey + "_" + System.currentTimeMillis() + ".zip";
		}
		else if (!name.endsWith(".zip")) {
			name = name.trim() + ".zip";
		}
		// Left-on-server and batch exports, and any exporter built without tempDir, go to
		// backups/referenceKey; only a download with a tempDir uses it.
		File directory = (wrapper.isLeaveOnServer() || wrapper.isBatchJob() || tempDir == null)
				? new File(Application.appInstance().backupsDirectory(), referenceKey) : tempDir;
		directory.mkdirs();
		return new File(directory, name.trim());
	}

	private String siteReferenceKey(Connection connection) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("SELECT REFERENCEKEY FROM SITE WHERE RECORDID = ?");
		try {
			statement.setString(1, activeSiteID);
			ResultSet result = statement.executeQuery();
			// Only the first row is read; a missing row and a null key are both treated as no
			// repository.
			String key = result.next() ? result.getString(1) : null;
			result.close();
			if (key == null) {
				throw new SQLException("No repository " + activeSiteID);
			}
			return key;
		}
		finally {
			statement.close();
		}
	}

	/** The repository and all the views below it. */
	private List<String> repositorySiteIDs(Connection connection) throws SQLException {
		// Walks the SITE tree breadth first: each pass fetches the children of the sites found by
		// the previous pass, and the loop stops when a pass finds none. Example: repository R with
		// views A and B, and C under A, takes three queries and answers R, A, B, C.
		List<String> all = new ArrayList<String>();
		all.add(activeSiteID);
		List<String> level = new ArrayList<String>(all);
		while (!level.isEmpty()) {
			List<String> next = new ArrayList<String>();
			PreparedStatement statement = connection.prepareStatement("SELECT RECORDID FROM SITE WHERE PARENTID IN (" + marks(level.size()) + ")");
			try {
				bind(statement, level);
				ResultSet result = statement.executeQuery();
				while (result.next()) {
					String id = result.getString(1);
					// A site already in the list is not queued again, so a PARENTID cycle ends the
					// walk instead of repeating it.
					if (!all.contains(id)) {
						all.add(id);
						next.add(id);
					}
				}
				result.close();
			}
			finally {
				statement.close();
			}
			level = next;
		}
		return all;
	}

	/** The tables of the database with their columns (upper case). */
	private static Map<String, List<String>> tablesAndColumns(Connection connection) throws SQLException {
		Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
		DatabaseMetaData meta = connection.getMetaData();
		// The table list is read and closed before any column query runs; tables in a schema named
		// INFORMATION_SCHEMA are skipped.
		ResultSet result = meta.getTables(null, null, "%", new String[] { "TABLE" });
		List<String[]> found = new ArrayList<String[]>();
		while (result.next()) {
			String schema = result.getString("TABLE_SCHEM");
			if (schema != null && schema.equalsIgnoreCase("INFORMATION_SCHEMA")) {
				continue;
			}
			found.add(new String[] { schema, result.getString("TABLE_NAME") });
		}
		result.close();
		for (String[] table : found) {
			List<String> columns = new ArrayList<String>();
			ResultSet columnResult = meta.getColumns(null, table[0], table[1], "%");
			while (columnResult.next()) {
				columns.add(columnResult.getString("COLUMN_NAME").toUpperCase());
			}
			columnResult.close();
			// Names are upper-cased so the tests against "SITE", "OWNERSITEID" and the ID suffix
			// hold whatever case the driver reports; same-named tables of two schemas share a key,
			// the later one's columns replacing the earlier.
			tables.put(table[1].toUpperCase(), columns);
		}
		return tables;
	}

	/**
	 * The selected channels come as objects turned into strings, the dependent ones add their
	 * GUIDs; duplicates are dropped, selected channels first.
	 */
	private List<String> channelIDs() {
		List<String> ids = new ArrayList<String>();
		NSArray selected = wrapper.getContentChannels();
		for (int i = 0; selected != null && i < selected.count(); i++) {
			ids.add(String.valueOf(selected.objectAtIndex(i)));
		}
		for (int i = 0; dependentChannels != null && i < dependentChannels.count(); i++) {
			String id = ((ContentChannel) dependentChannels.objectAtIndex(i)).guid();
			if (!ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/**
	 * No duplicate check here; exportRows writes each row once anyway.
	 */
	private List<String> dataListIDs() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; dataListsForChannel != null && i < dataListsForChannel.count(); i++) {
			ids.add(((DataList) dataListsForChannel.objectAtIndex(i)).guid());
		}
		return ids;
	}

	/** The repository's tags of the type whose lookup code has the given system value. */
	private void exportTags(Connection connection, ExportStreamHandler handler, List<String> siteIDs, String tagType) throws Exception {
		// The site IDs fill the IN list and the tag type binds to the last mark, so the values
		// must stay in that order. Example: two sites give "IN (?,?)" with tagType on mark 3.
		List<String> values = new ArrayList<String>(siteIDs);
		values.add(tagType);
		List<String> ids = new ArrayList<String>();
		PreparedStatement statement = connection.prepareStatement("SELECT T.RECORDID FROM TAG T, LOOKUPCODE L WHERE T.LOOKUPCODEID = L.RECORDID AND T.OWNERSITEID IN ("
				+ marks(siteIDs.size()) + ") AND LOWER(L.SYSTEMVALUE) = LOWER(?)");
		try {
			bind(statement, values);
			ResultSet result = statement.executeQuery();
			while (result.next()) {
				ids.add(result.getString(1));
			}
			result.close();
		}
		finally {
			statement.close();
		}
		exportRows(connection, handler, "TAG", "RECORDID", ids);
	}

	/**
	 * True for a table starting with CONTENT unless it is one of the channel tables, so
	 * CONTENTCHANNEL and CONTENTPREVIEWURL answer false and CONTENT answers true.
	 */
	private static boolean isContentTable(String table) {
		if (!table.startsWith(CONTENT_TABLE_PREFIX)) {
			return false;
		}
		for (String channelTable : CHANNEL_TABLES) {
			if (channelTable.equals(table)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Adds, until nothing more is found, the rows that refer to exported rows.
	 */
	private void exportReferringRows(Connection connection, ExportStreamHandler handler, Map<String, List<String>> tables,
			boolean withContent) throws Exception {
		// The first pass searches for every RECORDID exported so far, each later pass only for
		// those the previous pass added. Example: if pass one adds rows X and Y, pass two queries
		// every ID column for X and Y alone, and if it adds Z, pass three looks only for Z.
		Set<String> newIDs = allExportedIDs();
		while (!newIDs.isEmpty()) {
			Set<String> before = allExportedIDs();
			List<String> ids = new ArrayList<String>(newIDs);
			for (String table : tables.keySet()) {
				if (table.equals("SITE") || (!withContent && isContentTable(table))) {
					continue;
				}
				for (String column : tables.get(table)) {
					// Searches each column ending in ID except RECORDID itself and a column named
					// just ID.
					if (column.endsWith("ID") && !column.equals("RECORDID") && column.length() > 2) {
						exportRows(connection, handler, table, column, ids);
					}
				}
			}
			// The loop ends once a pass adds no RECORDID, which it must, because each row enters
			// exported at most once.
			Set<String> after = allExportedIDs();
			after.removeAll(before);
			newIDs = after;
		}
	}

	private Set<String> allExportedIDs() {
		Set<String> all = new LinkedHashSet<String>();
		for (Set<String> ids : exported.values()) {
			all.addAll(ids);
		}
		return all;
	}

	/** Exports the rows of table whose column holds one of the values (each row once). */
	private void exportRows(Connection connection, ExportStreamHandler handler, String table, String column, List<String> values)
			throws Exception {
		// Values are bound in chunks of 500 marks per query; 1234 values take three queries with
		// 500, 500 and 234 marks.
		final int chunk = 500;
		for (int start = 0; start < values.size(); start += chunk) {
			List<String> part = values.subList(start, Math.min(values.size(), start + chunk));
			PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table + " WHERE " + column + " IN (" + marks(part.size()) + ")");
			try {
				bind(statement, part);
				ResultSet result = statement.executeQuery();
				while (result.next()) {
					TableRecordBean record = new TableRecordBean(table, result);
					Column recordID = record.getColumn("RECORDID");
					// Rows without a RECORDID column are keyed by their unique value; the table
					// and key mark the row as written, and a row seen before is skipped.
					String key = recordID != null ? recordID.getValue() : record.getUniqueValue();
					if (!written.add(table + ":" + key)) {
						continue;
					}
					// Only rows with a RECORDID join exported, so rows of tables without one never
					// start a further search.
					if (recordID != null) {
						Set<String> ids = exported.get(table);
						if (ids == null) {
							ids = new LinkedHashSet<String>();
							exported.put(table, ids);
						}
						ids.add(key);
					}
					// GUIDs are replaced after the key is recorded, so exported and written keep
					// the database values used in the queries, while the written record and
					// references get the replacements.
					replaceGuids(record);
					// Every non-null ID value is kept whatever it points to; usersNotIncluded
					// later picks out those that are users.
					for (Column value : record.getColumns().values()) {
						if (value.getName().endsWith("ID") && !value.getName().equals("RECORDID") && value.getValue() != null) {
							references.add(value.getValue());
						}
					}
					handler.writeRecord(record);
					Integer count = counts.get(table);
					counts.put(table, count == null ? 1 : count + 1);
					// Updates the status text when the handler's count is a multiple of 100.
					if (handler.getCount() % 100 == 0) {
						status.setMinorStatus(text("DATAEXPORTER_TABLE") + " " + table + " (" + handler.getCount() + ")");
					}
				}
				result.close();
			}
			finally {
				statement.close();
			}
		}
	}

	private void replaceGuids(TableRecordBean record) {
		if (guidReplacementMap.isEmpty()) {
			return;
		}
		// Every column's value is looked up, not only ID columns, and a match is written as the
		// string form of its replacement.
		for (Column column : record.getColumns().values()) {
			Object replacement = guidReplacementMap.get(column.getValue());
			if (replacement != null) {
				column.setValue(String.valueOf(replacement));
			}
		}
	}

	/**
	 * The WARNING element naming (USER_NOT_INCLUDED, GUID and NAME) the users that exported rows
	 * refer to but that the export does not hold; the import has them replaced by users it has.
	 */
	private String usersNotIncluded(Connection connection) throws SQLException {
		// Referenced IDs that are exported users are dropped; the rest are looked up in
		// USERINFORMATION, where IDs of other tables find no row.
		Set<String> included = exported.containsKey("USERINFORMATION") ? exported.get("USERINFORMATION") : new LinkedHashSet<String>();
		List<String> values = new ArrayList<String>(references);
		values.removeAll(included);
		StringBuilder xml = new StringBuilder();
		for (int start = 0; start < values.size(); start += 500) {
			List<String> part = values.subList(start, Math.min(values.size(), start + 500));
			PreparedStatement statement = connection.prepareStatement("SELECT RECORDID, FIRSTNAME, LASTNAME, LOGIN FROM USERINFORMATION WHERE RECORDID IN ("
					+ marks(part.size()) + ")");
			try {
				bind(statement, part);
				ResultSet result = statement.executeQuery();
				while (result.next()) {
					// The name is written as first name, last name and login in brackets, all
					// escaped for the attribute.
					xml.append("<USER_NOT_INCLUDED GUID=\"").append(XMLUtil.escapeXML(result.getString(1))).append("\" NAME=\"")
							.append(XMLUtil.escapeXML(result.getString(2) + " " + result.getString(3) + " (" + result.getString(4) + ")")).append("\"/>");
				}
				result.close();
			}
			finally {
				statement.close();
			}
		}
		// An empty string when no referenced user is left out, so infoHeader adds nothing.
		return xml.length() == 0 ? "" : "<WARNING>" + xml + "</WARNING>";
	}

	private String infoHeader(String referenceKey, boolean repository, String warning) {
		StringBuilder xml = new StringBuilder("<SCEXPORTINFO>");
		// The time in milliseconds since the epoch, as text.
		element(xml, "DATE", String.valueOf(System.currentTimeMillis()));
		element(xml, "USER", wrapper.getFullName());
		element(xml, "SOURCE_REPOSITORY_REFKEY", referenceKey);
		element(xml, "SOURCE_REPOSITORY_ID", activeSiteID);
		element(xml, "EXPORT_TYPE", repository ? "REPOSITORY" : "CHANNEL");
		// Only the part before the first space is kept.
		element(xml, "VERSION", Version.versionNumber().split(" ")[0]); // dotted, as the import parses it
		// A repository export always reports content, categories and user groups as included.
		element(xml, "INCLUDE_CONTENT", String.valueOf(repository || wrapper.getExportContentData()));
		element(xml, "INCLUDE_CATEGORIES", String.valueOf(repository || wrapper.getExportCategories()));
		element(xml, "INCLUDE_USER_GROUPS", String.valueOf(repository || wrapper.getExportUserGroups()));
		if (!repository) {
			xml.append("<SELECTED_CHANNELS>");
			NSArray selected = wrapper.getContentChannels();
			for (int i = 0; selected != null && i < selected.count(); i++) {
				channelElement(xml, String.valueOf(selected.objectAtIndex(i)));
			}
			xml.append("</SELECTED_CHANNELS><DEPENDENT_CHANNELS>");
			for (int i = 0; dependentChannels != null && i < dependentChannels.count(); i++) {
				channelElement(xml, ((ContentChannel) dependentChannels.objectAtIndex(i)).guid());
			}
			xml.append("</DEPENDENT_CHANNELS>");
		}
		xml.append(warning).append("</SCEXPORTINFO>");
		return xml.toString();
	}

	private void channelElement(StringBuilder xml, String guid) {
		xml.append("<CHANNEL>");
		element(xml, "GUID", guid);
		element(xml, "REFERENCE_KEY", channelReferenceKey(guid));
		Set<String> contents = exported.get("CONTENT");
		// Depends only on whether any CONTENT row was exported, so it is the same for each channel
		// of the header.
		element(xml, "HASFILES", String.valueOf(contents != null && !contents.isEmpty()));
		xml.append("</CHANNEL>");
	}

	private String channelReferenceKey(String guid) {
		// Dependent channels answer from memory; other channels are read with a separate pooled
		// connection, and a missing row or a failed read falls back to the GUID itself.
		for (int i = 0; dependentChannels != null && i < dependentChannels.count(); i++) {
			ContentChannel channel = (ContentChannel) dependentChannels.objectAtIndex(i);
			if (guid.equals(channel.guid())) {
				return channel.referenceKey();
			}
		}
		Connection connection = null;
		try {
			connection = IMConnectionPool.getConnection();
			PreparedStatement statement = connection.prepareStatement("SELECT REFERENCEKEY FROM CONTENTCHANNEL WHERE RECORDID = ?");
			try {
				statement.setString(1, guid);
				ResultSet result = statement.executeQuery();
				String key = result.next() ? result.getString(1) : guid;
				result.close();
				return key;
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			logger.warn("Unable to read the reference key of channel " + guid, e);
			return guid;
		}
		finally {
			if (connection != null) {
				try {
					connection.close();
				}
				catch (SQLException e) {
					logger.warn(e, e);
				}
			}
		}
	}

	/**
	 * A null value gives an empty element such as <USER></USER>.
	 */
	private static void element(StringBuilder xml, String name, String value) {
		xml.append('<').append(name).append('>');
		xml.append(value == null ? "" : XMLUtil.escapeXML(value));
		xml.append("</").append(name).append('>');
	}

	/** Puts what was exported into the summary of the progress status. */
	private void addSummary(boolean repository) {
		NSDictionary summary = status.getSumaryDict();
		// Only a mutable summary is filled; any other summary is left as it is.
		if (!(summary instanceof NSMutableDictionary)) {
			return;
		}
		NSMutableDictionary dictionary = (NSMutableDictionary) summary;
		dictionary.setObjectForKey(count("SITE"), "VIEWS");
		dictionary.setObjectForKey(count("CONTENTCHANNEL"), "CHANNELS");
		// Counted from the list set on the exporter, not from the exported rows.
		dictionary.setObjectForKey(String.valueOf(dependentChannels == null ? 0 : dependentChannels.count()), "DEPENDENTCHANNELS");
		dictionary.setObjectForKey(count("TAG"), "CATEGORIES");
		dictionary.setObjectForKey(count("SECURITYROLE"), "ROLES");
		dictionary.setObjectForKey(count("USERINFORMATION"), "USERS");
		dictionary.setObjectForKey(count("NEWSLETTER"), "NEWSLTTERS");
		dictionary.setObjectForKey(count("SURVEY"), "DATAFORMS");
		dictionary.setObjectForKey(count("DATALIST"), "DATALISTS");
	}

	private String count(String table) {
		Integer count = counts.get(table);
		return String.valueOf(count == null ? 0 : count);
	}

	/**
	 * One mark per value: marks(3) gives "?,?,?".
	 */
	private static String marks(int count) {
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < count; i++) {
			marks.append(i == 0 ? "?" : ",?");
		}
		return marks.toString();
	}

	/**
	 * Binds the values to marks 1 to n in list order, matching marks.
	 */
	private static void bind(PreparedStatement statement, List<String> values) throws SQLException {
		for (int i = 0; i < values.size(); i++) {
			statement.setString(i + 1, values.get(i));
		}
	}
}
