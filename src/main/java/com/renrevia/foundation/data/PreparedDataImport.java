package com.renrevia.foundation.data;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

import com.renrevia.foundation.utilities.Application;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Imports the rows of an unpacked export (see ExportStreamHandler) into the database through the
 * given connection, one row per handleRecord call. Before that it reads all rows once to learn
 * which RECORDIDs the export holds and decides their new RECORDIDs (getGuidsTable()): the
 * replacements of the wrapper, existing locales (by locale code) and existing categories and
 * user groups (by reference key) of this installation, the target site when the import goes
 * into another site, and a new RECORDID for every row when the import is a copy. A reference to
 * a replaced RECORDID is replaced with it. A new repository gets the next free top-level site
 * number (OBJECTID). Locales this installation lacks are collected (getNewLocales()) for the
 * caller to add; changed RECORDIDs, changed OBJECTIDs and the copy commands for the content
 * files of documents whose RECORDID changed are collected as text.
 */
public class PreparedDataImport implements CVIDataImport {

	private static final Logger logger = Logger.getLogger(PreparedDataImport.class);

	/** Longer CONTENTVALUE values are not imported; the values of their publication are rebuilt. */
	private static final int MAX_CONTENT_VALUE_LENGTH = 595;

	/** The classes of the rows that ExportStreamHandler writes; a row file holding any other is refused. */
	private static final ObjectInputFilter EXPORT_CLASSES = ObjectInputFilter.Config.createFilter("com.renrevia.foundation.data.TableRecordBean;"
			+ "com.renrevia.foundation.data.Column;java.util.LinkedHashMap;java.util.HashMap;java.util.Map$Entry;java.lang.String;!*");


	private final Connection connection;
	private final File rootDir;
	private final ImportDataWrapper wrapper;
	private final Hashtable<String, String> guidsTable = new Hashtable<String, String>();
	private final Set<String> skippedIDs = new HashSet<String>();
	private final StringBuffer guidChangedBuffer = new StringBuffer();
	private final StringBuffer oidChangedBuffer = new StringBuffer();
	private final StringBuffer copyResourceFile = new StringBuffer();
	private final NSMutableArray newLocales = new NSMutableArray();
	private final NSMutableArray recIDsOfContentTextPubsNeedingContentValuesRecreated = new NSMutableArray();
	private final ArrayList<String> filenames = new ArrayList<String>();
	private long count = 0;
	private String sourceRootObjectID = null;
	private String newRootObjectID = null;
	private String sourceRefKey = null;

	public PreparedDataImport(Connection connection, File rootDir, ImportDataWrapper wrapper) throws SQLException, IOException,
			ClassNotFoundException {
		this.connection = connection;
		this.rootDir = rootDir;
		this.wrapper = wrapper;
		File[] subdirectories = rootDir.listFiles();
		if (subdirectories != null) {
			Arrays.sort(subdirectories);
			for (File subdirectory : subdirectories) {
				if (subdirectory.isDirectory()) {
					for (File file : recordFiles(subdirectory)) {
						filenames.add(file.getPath());
					}
				}
			}
		}
		prepare();
	}

	/** The files of the folder that hold rows: files named after a table, without extension. */
	private static ArrayList<File> recordFiles(File directory) {
		ArrayList<File> files = new ArrayList<File>();
		File[] all = directory.listFiles();
		if (all != null) {
			Arrays.sort(all);
			for (File file : all) {
				if (file.isFile() && file.getName().indexOf('.') < 0) {
					files.add(file);
				}
			}
		}
		return files;
	}

	/** All row files of the export: those at the top of the folder and those of its subfolders. */
	private ArrayList<File> allRecordFiles() {
		ArrayList<File> files = recordFiles(rootDir);
		for (String name : filenames) {
			files.add(new File(name));
		}
		return files;
	}

	private static String newGuid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	private boolean hasValue(String value) {
		return value != null && value.trim().length() > 0;
	}

	/** Reads every row once and decides the new RECORDIDs. */
	private void prepare() throws SQLException, IOException, ClassNotFoundException {
		Map replacements = wrapper.getGuidReplacementMap();
		for (Object key : replacements.keySet()) {
			// a replacement chosen among the super users of this installation carries the mark "*"
			if (replacements.get(key) != null) {
				guidsTable.put(String.valueOf(key), String.valueOf(replacements.get(key)).replaceFirst("^\\*", ""));
			}
		}
		if (hasValue(wrapper.replaceSiteGuidInImport) && wrapper.getSourceRepositoryGUID() != null) {
			guidsTable.put(wrapper.getSourceRepositoryGUID(), wrapper.replaceSiteGuidInImport);
			skippedIDs.add(wrapper.getSourceRepositoryGUID());
		}
		Set<String> importedIDs = new HashSet<String>();
		for (File file : allRecordFiles()) {
			FileInputStream fileIn = new FileInputStream(file);
			ObjectInputStream in;
			try {
				in = new ObjectInputStream(new BufferedInputStream(fileIn));
				in.setObjectInputFilter(EXPORT_CLASSES);
			}
			catch (IOException e) {
				fileIn.close();
				throw e;
			}
			try {
				while (true) {
					TableRecordBean record;
					try {
						record = (TableRecordBean) in.readObject();
					}
					catch (EOFException end) {
						break;
					}
					count++;
					prepareRecord(record, importedIDs);
				}
			}
			finally {
				in.close();
			}
		}
		if (wrapper.isClone()) {
			for (String id : importedIDs) {
				if (!guidsTable.containsKey(id)) {
					guidsTable.put(id, newGuid());
				}
			}
		}
		for (Map.Entry<String, String> entry : guidsTable.entrySet()) {
			if (!entry.getKey().equals(entry.getValue())) {
				guidChangedBuffer.append(entry.getKey()).append(" -> ").append(entry.getValue()).append('\n');
			}
		}
		if (sourceRootObjectID != null && hasValue(wrapper.getCurrentSiteObjectID()) && !siteExists(mapped(wrapper.getSourceRepositoryGUID()))) {
			newRootObjectID = wrapper.getCurrentSiteObjectID().trim();
		}
	}

	private void prepareRecord(TableRecordBean record, Set<String> importedIDs) throws SQLException {
		String table = record.getTableName();
		String id = record.getColumnValue("RECORDID");
		if (id == null) {
			return;
		}
		if (table.equals("LOCALE")) {
			skippedIDs.add(id);
			if (wrapper.localeListIds != null && wrapper.localeListIds.containsObject(id)) {
				return;
			}
			String local = singleValue("SELECT RECORDID FROM LOCALE WHERE LOCALECODE = ?", record.getColumnValue("LOCALECODE"));
			if (local != null) {
				guidsTable.put(id, local);
			}
			else {
				newLocales.addObject(new LocaleHolder(record));
			}
			return;
		}
		if (table.equals("DATALIST") && wrapper.systemDataListIds != null && wrapper.systemDataListIds.containsObject(id)) {
			skippedIDs.add(id);
			return;
		}
		if (table.equals("CONTENTCHANNEL") && wrapper.getSystemChannelIDs().containsObject(id)) {
			skippedIDs.add(id);
			return;
		}
		if (table.equals("TAG")) {
			String refKey = record.getColumnValue("REFERENCEKEY");
			if (refKey != null && (wrapper.getExistingCategoriesRefKeys().containsObject(refKey)
					|| wrapper.getExistingUserGroupsRefKeys().containsObject(refKey))) {
				String existing = singleValue("SELECT RECORDID FROM TAG WHERE REFERENCEKEY = ? AND OWNERSITEID = ?", refKey,
						wrapper.getCurrentRepositoryGUID());
				if (existing != null) {
					guidsTable.put(id, existing);
					skippedIDs.add(id);
					return;
				}
			}
		}
		if (table.equals("SITE") && id.equals(wrapper.getSourceRepositoryGUID())) {
			sourceRootObjectID = record.getColumnValue("OBJECTID");
			sourceRefKey = record.getColumnValue("REFERENCEKEY");
		}
		if (wrapper.getExcludeSet().containsObject(id)) {
			skippedIDs.add(id);
			return;
		}
		importedIDs.add(id);
	}

	private String singleValue(String sql, String... values) throws SQLException {
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				statement.setString(i + 1, values[i]);
			}
			ResultSet result = statement.executeQuery();
			String value = result.next() ? result.getString(1) : null;
			result.close();
			return value;
		}
		finally {
			statement.close();
		}
	}

	private boolean siteExists(String id) throws SQLException {
		return id != null && singleValue("SELECT RECORDID FROM SITE WHERE RECORDID = ?", id) != null;
	}

	private String mapped(String id) {
		String replacement = id == null ? null : guidsTable.get(id);
		return replacement == null ? id : replacement;
	}

	/** Imports one row (rows the preparation decided to leave out are passed over). */
	public void handleRecord(TableRecordBean record) throws SQLException, IOException {
		String table = record.getTableName();
		String id = record.getColumnValue("RECORDID");
		if (id != null && skippedIDs.contains(id)) {
			return;
		}
		if (table.equals("CONTENTVALUE")) {
			String value = record.getColumnValue("VALUE");
			if (value != null && value.length() > MAX_CONTENT_VALUE_LENGTH) {
				String pubID = mapped(record.getColumnValue("CONTENTTEXTPUBID"));
				if (pubID != null && !recIDsOfContentTextPubsNeedingContentValuesRecreated.containsObject(pubID)) {
					recIDsOfContentTextPubsNeedingContentValuesRecreated.addObject(pubID);
				}
				return;
			}
		}
		for (Column column : record.getColumns().values()) {
			String name = column.getName();
			if (column.shouldReplace && (name.equals("RECORDID") || name.endsWith("ID")) && column.getValue() != null) {
				column.setValue(mapped(column.getValue()));
			}
		}
		if (table.equals("CONTENTCHANNEL")) {
			Object newKey = wrapper.getChannelRefKeyReplaceDict().objectForKey(record.getColumnValue("REFERENCEKEY"));
			if (newKey != null) {
				record.getColumn("REFERENCEKEY").setValue(newKey.toString());
			}
		}
		if (table.equals("SITE")) {
			renumberSite(record, id);
		}
		if (table.equals("CONTENTTEXT") && id != null && !id.equals(mapped(id))) {
			noteContentFiles(id, mapped(id));
		}
		insert(record);
	}

	/** A site of a new repository: its OBJECTID moves under the new top-level number, its key is the new one. */
	private void renumberSite(TableRecordBean record, String originalID) {
		Column objectID = record.getColumn("OBJECTID");
		if (newRootObjectID != null && objectID != null && objectID.getValue() != null && objectID.getValue().startsWith(sourceRootObjectID)) {
			String changed = newRootObjectID + objectID.getValue().substring(sourceRootObjectID.length());
			oidChangedBuffer.append("SITE ").append(objectID.getValue()).append(" -> ").append(changed).append('\n');
			objectID.setValue(changed);
		}
		if (originalID.equals(wrapper.getSourceRepositoryGUID()) && hasValue(wrapper.getNewRepositoryRefKey())
				&& record.getColumn("REFERENCEKEY") != null) {
			record.getColumn("REFERENCEKEY").setValue(wrapper.getNewRepositoryRefKey());
		}
	}

	/** Notes the command that copies the content files of a document to its new RECORDID. */
	private void noteContentFiles(String oldID, String newID) {
		String from = (sourceRefKey == null ? "" : sourceRefKey) + "/" + oldID;
		String to = (hasValue(wrapper.getNewRepositoryRefKey()) ? wrapper.getNewRepositoryRefKey() : sourceRefKey) + "/" + newID;
		if (Application.isOSWindows()) {
			copyResourceFile.append("xcopy /E /I source\\").append(from.replace('/', '\\')).append(" destination\\")
					.append(to.replace('/', '\\')).append('\n');
		}
		else {
			copyResourceFile.append("cp -R source/").append(from).append(" destination/").append(to).append('\n');
		}
	}

	private void insert(TableRecordBean record) throws SQLException {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (Column column : record.getColumns().values()) {
			if (names.length() > 0) {
				names.append(", ");
				marks.append(", ");
			}
			names.append(column.getName());
			marks.append('?');
		}
		PreparedStatement statement = connection.prepareStatement("INSERT INTO " + record.getTableName() + " (" + names + ") VALUES (" + marks + ")");
		try {
			int index = 1;
			for (Column column : record.getColumns().values()) {
				setValue(statement, index++, column);
			}
			statement.executeUpdate();
		}
		finally {
			statement.close();
		}
	}

	/** Binds the column's text value as its kind of value ("" is NULL). */
	static void setValue(PreparedStatement statement, int index, Column column) throws SQLException {
		String value = column.getValue();
		if (value == null || value.length() == 0) {
			statement.setNull(index, column.ctype == Column.NUMBER ? Types.NUMERIC : column.ctype == Column.DATE ? Types.TIMESTAMP : Types.VARCHAR);
		}
		else if (column.ctype == Column.DATE) {
			statement.setTimestamp(index, new Timestamp(Long.parseLong(value.trim())));
		}
		else if (column.ctype == Column.NUMBER) {
			statement.setBigDecimal(index, new java.math.BigDecimal(value.trim()));
		}
		else {
			statement.setString(index, value);
		}
	}

	/** The error code the database gives for a duplicate primary key. */
	public int primaryKeyErrorCode() {
		String url = Application.getProperty("JDBCURL");
		url = url == null ? "" : url.toLowerCase();
		if (url.startsWith("jdbc:oracle:")) {
			return 1;
		}
		if (url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:jtds:")) {
			return 2627;
		}
		return 23505;
	}

	/** The number of rows of the export (records.count, else counted). */
	public long getCount() {
		File countFile = new File(rootDir, ExportStreamHandler.COUNT_FILE);
		if (countFile.isFile()) {
			try {
				return Long.parseLong(new String(Files.readAllBytes(countFile.toPath()), StandardCharsets.UTF_8).trim());
			}
			catch (IOException | NumberFormatException e) {
				logger.warn("Unable to read " + countFile, e);
			}
		}
		return count;
	}

	/** The row files in subfolders of the export folder (the caller adds those at its top). */
	public ArrayList getFilenames() {
		return new ArrayList<String>(filenames);
	}

	/** The folder the row files are read from. */
	public String getOutfilename() {
		return rootDir.getPath() + File.separator;
	}

	/** The export's RECORDIDs and the RECORDIDs they are imported under. */
	public Hashtable getGuidsTable() {
		return guidsTable;
	}

	/** Locales (LocaleHolder) the export uses that this installation lacks. */
	public NSMutableArray getNewLocales() {
		return newLocales;
	}

	/** "old -> new" for every changed RECORDID. */
	public StringBuffer getGuidChangedBuffer() {
		return guidChangedBuffer;
	}

	/** "SITE old -> new" for every changed OBJECTID. */
	public StringBuffer getOidChangedBuffer() {
		return oidChangedBuffer;
	}

	/** Commands that copy the content files of documents whose RECORDID changed. */
	public StringBuffer getCopyResourceFile() {
		return copyResourceFile;
	}

	/** Publications (CONTENTTEXTPUB RECORDIDs) whose content values must be rebuilt. */
	public NSArray getRecIDsOfContentTextPubsNeedingContentValuesRecreated() {
		return recIDsOfContentTextPubsNeedingContentValuesRecreated;
	}
}
