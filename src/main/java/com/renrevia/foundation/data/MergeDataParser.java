/*
 * Compares an export with a repository, both read from folders of serialized rows, and writes the
 * differences as object streams into a new merge folder. Rows loads one folder and indexes it by
 * table, by table and RECORDID, and lazily by referring column. From a main row and an Owned tree
 * it rebuilds an object: the main row, then its owned rows, depth first. createMergeDirectory runs
 * compare once per kind in a fixed order, and last writes the mergestop file holding the file
 * stamp and the eleven CountHolders. The file-name and count setters exist so that a parser built
 * from an existing merge folder can be filled from that file.
 */
package com.renrevia.foundation.data;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.renrevia.foundation.utilities.Application;
import com.webobjects.foundation.NSArray;

/**
 * Works out what merging an export into a repository changes, and holds the result for the
 * merge page and the merge thread. createMergeDirectory compares the rows of the export with the
 * rows of the repository (both as ExportStreamHandler writes them) object by object - an object
 * being its main row and the rows it owns (its localized names, its join rows, its steps,
 * questions, versions ...) - and writes into a new merge folder (temp.dir/merge~KEY~TIME) one
 * file of new and changed objects and one of deleted objects per kind (DeltaHolder objects),
 * and the file mergestop_TIME with the file names and the counts.
 */
public class MergeDataParser {

	/** A table owned by an object: its rows whose column refers to the owner's RECORDID. */
	private static class Owned {
		final String table;
		final String column;
		/**
		 * Tables owned in turn by each row of this table, matched on that row's RECORDID; the
		 * array is empty for a leaf.
		 */
		final Owned[] children;

		Owned(String table, String column, Owned... children) {
			this.table = table;
			this.column = column;
			this.children = children;
		}
	}

	/**
	 * Shorthand that keeps the nested tables below readable; with no children passed, varargs give
	 * an empty array.
	 */
	private static Owned own(String table, String column, Owned... children) {
		return new Owned(table, column, children);
	}

	/**
	 * Each array says what one kind of object owns, nested as deep as ownership goes. Each entry
	 * names the referring column as that table has it, so columns differ between entries.
	 */
	private static final Owned[] TAG_OWNED = { own("TAGRESOURCE", "TAGID") };
	private static final Owned[] VIEW_OWNED = { own("SITERESOURCE", "SITEID"), own("SITELOCALE", "SITEID"), own("SITETAG", "SITEID"),
			own("SITECHANNEL", "SITEID"), own("SITEPROPERTY", "SITEID") };
	private static final Owned[] WORKFLOW_OWNED = { own("WORKFLOWRESOURCE", "WORKFLOWID"),
			own("WORKFLOWSTEP", "WORKFLOWID", own("WORKFLOWSTEPRESOURCE", "WORKFLOWSTEPID"), own("WORKFLOWSTEPREJECTION", "WORKFLOWSTEPID"),
					own("WORKFLOWCONDITION", "WORKFLOWSTEPID")) };
	/**
	 * A channel's XMLSCHEMA rows are found through OWNERID, and each of them brings its resources
	 * and its SCHEMAATTRIBUTE rows, which in turn bring their own resources.
	 */
	private static final Owned[] CHANNEL_OWNED = { own("CONTENTCHANNELRESOURCE", "CONTENTCHANNELID"), own("CONTENTCHANNELTAG", "CONTENTCHANNELID"),
			own("CONTENTCHANNELREQUIREDTAG", "CONTENTCHANNELID"), own("CONTENTCHANNELTRANSLATIONLOCALE", "CONTENTCHANNELID"),
			own("CONTENTCHANNELPRIVILEGE", "CONTENTCHANNELID"), own("CONTENTPREVIEWURL", "CONTENTCHANNELID"),
			own("STYLESHEET", "CONTENTCHANNELID"),
			own("XMLSCHEMA", "OWNERID", own("XMLSCHEMARESOURCE", "XMLSCHEMAID"),
					own("SCHEMAATTRIBUTE", "SCHEMAID", own("SCHEMAATTRIBUTERESOURCE", "ATTRIBUTEID"))) };
	private static final Owned[] FORUM_OWNED = { own("DISCUSSIONBOARDRESOURCE", "DISCUSSIONID"), own("DISCUSSIONBOARDVIEW", "DISCUSSIONBOARDID"),
			own("DISCUSSIONBOARDLOCALE", "DISCUSSIONBOARDID"), own("DISCUSSIONBOARDCATEGORY", "DISCUSSIONBOARDID"),
			own("DBFORUM", "DISCUSSIONBOARDID", own("DBFORUMRESOURCE", "FORUMID")) };
	private static final Owned[] DATAFORM_OWNED = { own("SURVEYRESOURCE", "SURVEYID"), own("SURVEYPRIVILEGE", "SURVEYID"),
			own("SURVEYQUESTION", "SURVEYID", own("SURVEYQUESTIONRESOURCE", "SURVEYQUESTIONID"),
					own("SURVEYANSWER", "SURVEYQUESTIONID", own("SURVEYANSWERRESOURCE", "SURVEYANSWERID"))) };
	private static final Owned[] ROLE_OWNED = { own("SECURITYROLERESOURCE", "ROLEID"), own("SECURITYROLEPRIVILEGE", "ROLEID"),
			own("SECURITYROLEACTIVITY", "ROLEID"), own("SECURITYROLETAG", "ROLEID"), own("SECURITYROLEWORKFLOW", "ROLEID") };
	private static final Owned[] USER_OWNED = { own("USERLOCALE", "USERID"), own("USERROLE", "USERID"), own("USERWORKTEAM", "USERID"),
			own("USERVIEW", "USERID"), own("USERCATEGORY", "USERID"), own("USERPROPERTY", "USERID") };
	/**
	 * Empty, so a task object is only its NOTIFICATION row.
	 */
	private static final Owned[] TASK_OWNED = {};
	private static final Owned[] CONTENT_OWNED = { own("CONTENTTEXT", "CONTENTID", own("CONTENTTEXTCATEGORY", "CONTENTTEXTID"),
			own("CONTENTTEXTUSERGROUP", "CONTENTTEXTID"), own("CONTENTTEXTVIEW", "CONTENTTEXTID")), own("CONTENTTEXTPUB", "CONTENTID"),
			own("CONTENTVALUE", "CONTENTID"), own("RELATEDCONTENT", "CONTENTID") };

	/**
	 * The connection, currentExportDir and wrapper are set only by the comparing constructor. With
	 * the other constructor they stay null, so createMergeDirectory, which uses all three, needs
	 * the comparing constructor.
	 */
	private Connection connection;
	private File currentExportDir;
	private ImportDataWrapper wrapper;
	private File mergeDirectory;
	/**
	 * Taken by the field initializer, so it holds the free memory at construction time for both
	 * constructors.
	 */
	private final long freemem = Runtime.getRuntime().freeMemory();
	private int numContent = 0;
	/**
	 * Stays "" until createMergeDirectory sets it to "_" followed by the current milliseconds.
	 */
	private String stamp = "";

	/**
	 * After createMergeDirectory every one of these fields holds the same stamp. open names the
	 * actual file as kind prefix + stamp + ".txt", so the mergestop file records only the stamp.
	 */
	private String categoriesFileName = "";
	private String delcategoriesFileName = "";
	private String usergroupsFileName = "";
	private String delusergroupsFileName = "";
	private String forumsFileName = "";
	private String delforumsFileName = "";
	private String workflowsFileName = "";
	private String delworkflowsFileName = "";
	private String usersFileName = "";
	private String delusersFileName = "";
	private String channelsFileName = "";
	private String delchannelsFileName = "";
	private String rolesFileName = "";
	private String delrolesFileName = "";
	private String viewsFileName = "";
	private String delviewsFileName = "";
	private String tasksFileName = "";
	private String deltasksFileName = "";
	private String dataformsFileName = "";
	private String deldataformsFileName = "";
	private String contentsFileName = "";

	/**
	 * One CountHolder per kind, incremented by compare. The setters replace them whole when a
	 * merge folder is read back.
	 */
	private CountHolder categoriesCnt = new CountHolder();
	private CountHolder userGroupsCnt = new CountHolder();
	private CountHolder forumsCnt = new CountHolder();
	private CountHolder workflowsCnt = new CountHolder();
	private CountHolder usersCnt = new CountHolder();
	private CountHolder channelsCnt = new CountHolder();
	private CountHolder rolesCnt = new CountHolder();
	private CountHolder viewsCnt = new CountHolder();
	private CountHolder tasksCnt = new CountHolder();
	private CountHolder dataFormsCnt = new CountHolder();
	private CountHolder contentCnt = new CountHolder();

	/** For a merge folder made earlier (the names and counts are set from its mergestop file). */
	public MergeDataParser(File mergeDirectory) {
		// Only the merge folder is set. Names and counts keep their empty defaults until the
		// setters fill them.
		this.mergeDirectory = mergeDirectory;
	}

	/** For comparing the export (wrapper.getImportDir()) with the repository's rows in currentExportDir. */
	public MergeDataParser(Connection connection, File currentExportDir, ImportDataWrapper wrapper) {
		this.connection = connection;
		this.currentExportDir = currentExportDir;
		this.wrapper = wrapper;
	}

	// ---------------------------------------------------------------- rows of one side

	/** The rows of an export folder, by table, with lookups by RECORDID and by referring column. */
	private static class Rows {
		/**
		 * Every row of each table in read order; join rows are included.
		 */
		final Map<String, List<TableRecordBean>> byTable = new HashMap<String, List<TableRecordBean>>();
		/**
		 * Keyed "TABLE:RECORDID", for example "TAG:12". Join rows are left out and are matched by
		 * unique value instead. A later row with the same key replaces an earlier one.
		 */
		final Map<String, TableRecordBean> byID = new HashMap<String, TableRecordBean>();
		/**
		 * Keyed "TABLE.COLUMN", built on first use by referring.
		 */
		final Map<String, Map<String, List<TableRecordBean>>> byReference = new HashMap<String, Map<String, List<TableRecordBean>>>();

		Rows(File directory) throws IOException, ClassNotFoundException {
			// A missing or unreadable folder gives null here and leaves all three maps empty, so
			// that side compares as having no rows.
			File[] files = directory.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				// Only files without a dot in the name are row files; the numbered row files need
				// this, and other files in the folder are passed over.
				if (!file.isFile() || file.getName().indexOf('.') >= 0) {
					continue;
				}
				FileInputStream fileIn = new FileInputStream(file);
				ObjectInputStream in;
				// If the stream header cannot be read, the file stream is closed before
				// rethrowing, because no ObjectInputStream exists yet to close it.
				try { in = new ObjectInputStream(new BufferedInputStream(fileIn)); } catch (IOException e) { fileIn.close(); throw e; }
				try {
					while (true) {
						TableRecordBean record;
						try {
							record = (TableRecordBean) in.readObject();
						}
						catch (EOFException end) {
							// Reaching the end of the stream is the only way a file ends; the rows
							// carry no count.
							break;
						}
						List<TableRecordBean> rows = byTable.get(record.getTableName());
						if (rows == null) {
							rows = new ArrayList<TableRecordBean>();
							byTable.put(record.getTableName(), rows);
						}
						rows.add(record);
						if (!record.isIntermediateTable()) {
							byID.put(record.getTableName() + ":" + record.getColumnValue("RECORDID"), record);
						}
					}
				}
				finally {
					in.close();
				}
			}
		}

		List<TableRecordBean> table(String table) {
			List<TableRecordBean> rows = byTable.get(table);
			return rows == null ? new ArrayList<TableRecordBean>() : rows;
		}

		/**
		 * The first call for a table and column scans the whole table once and caches the index,
		 * so each later call is a map lookup. Rows whose column is null are never indexed. When
		 * nothing refers to the id, a new empty list comes back; otherwise the list is the cached
		 * one, so callers only read it.
		 */
		List<TableRecordBean> referring(String table, String column, String id) {
			String key = table + "." + column;
			Map<String, List<TableRecordBean>> index = byReference.get(key);
			if (index == null) {
				index = new HashMap<String, List<TableRecordBean>>();
				for (TableRecordBean row : table(table)) {
					String value = row.getColumnValue(column);
					if (value != null) {
						List<TableRecordBean> list = index.get(value);
						if (list == null) {
							list = new ArrayList<TableRecordBean>();
							index.put(value, list);
						}
						list.add(row);
					}
				}
				byReference.put(key, index);
			}
			List<TableRecordBean> rows = index.get(id);
			return rows == null ? new ArrayList<TableRecordBean>() : rows;
		}

		/** The object's main row followed by the rows it owns. */
		List<TableRecordBean> object(TableRecordBean main, Owned[] owned) {
			// The main row always comes first, so the object's RECORDID is that of its first row.
			List<TableRecordBean> rows = new ArrayList<TableRecordBean>();
			rows.add(main);
			addOwned(rows, main.getColumnValue("RECORDID"), owned);
			return rows;
		}

		/**
		 * Descends depth first. For a workflow with two steps the order is: the WORKFLOWRESOURCE
		 * rows, then step 1, step 1's resources, rejections and conditions, then step 2 and its
		 * rows. Children of a join row are not followed.
		 */
		private void addOwned(List<TableRecordBean> rows, String id, Owned[] owned) {
			for (Owned part : owned) {
				for (TableRecordBean row : referring(part.table, part.column, id)) {
					rows.add(row);
					if (!row.isIntermediateTable()) {
						addOwned(rows, row.getColumnValue("RECORDID"), part.children);
					}
				}
			}
		}
	}

	// ---------------------------------------------------------------- working out the differences

	/** Compares the export with the repository and writes the merge folder. */
	public void createMergeDirectory(String localeID) throws IOException, ClassNotFoundException, SQLException {
		// Both sides are loaded fully into memory before anything is written.
		Rows imported = new Rows(wrapper.getImportDir());
		Rows current = new Rows(currentExportDir);
		stamp = "_" + System.currentTimeMillis();
		File temp = new File(Application.getProperty("temp.dir"));
		// The folder is named "merge~", the new repository key, then the stamp with '_' turned
		// into '~'. For key "KB" and stamp "_123" this gives "merge~KB~123".
		mergeDirectory = new File(temp, "merge~" + wrapper.getNewRepositoryRefKey() + stamp.replace('_', '~'));
		// mkdirs also returns false when the folder already exists, so a second run with the same
		// key in the same millisecond fails here.
		if (!mergeDirectory.mkdirs()) {
			throw new IOException("Unable to create the merge folder " + mergeDirectory);
		}
		// Looks up LOOKUPCODE, so the connection must be open at this point.
		Map<String, String> tagKinds = tagKinds(imported, current);

		// The stamp and the folder must be set before the compare calls, because open builds each
		// file from both.
		categoriesFileName = delcategoriesFileName = usergroupsFileName = delusergroupsFileName = stamp;
		forumsFileName = delforumsFileName = workflowsFileName = delworkflowsFileName = stamp;
		usersFileName = delusersFileName = channelsFileName = delchannelsFileName = stamp;
		rolesFileName = delrolesFileName = viewsFileName = delviewsFileName = stamp;
		tasksFileName = deltasksFileName = dataformsFileName = deldataformsFileName = contentsFileName = stamp;

		// Categories and user groups are both TAG rows, told apart only by the lookup code of
		// their LOOKUPCODEID.
		compare(imported, current, "cat", filterTags(imported, tagKinds, "subjecttag"), filterTags(current, tagKinds, "subjecttag"), TAG_OWNED,
				categoriesCnt, true, null);
		compare(imported, current, "ug", filterTags(imported, tagKinds, "securitytag"), filterTags(current, tagKinds, "securitytag"),
				TAG_OWNED, userGroupsCnt, true, null);
		compare(imported, current, "vi", views(imported), views(current), VIEW_OWNED, viewsCnt, true, null);
		compare(imported, current, "wf", imported.table("WORKFLOW"), current.table("WORKFLOW"), WORKFLOW_OWNED, workflowsCnt, true, null);
		compare(imported, current, "chan", imported.table("CONTENTCHANNEL"), current.table("CONTENTCHANNEL"), CHANNEL_OWNED, channelsCnt,
				true, null);
		compare(imported, current, "forum", imported.table("DISCUSSIONBOARD"), current.table("DISCUSSIONBOARD"), FORUM_OWNED, forumsCnt,
				true, null);
		compare(imported, current, "data", imported.table("SURVEY"), current.table("SURVEY"), DATAFORM_OWNED, dataFormsCnt, true, null);
		compare(imported, current, "ro", imported.table("SECURITYROLE"), current.table("SECURITYROLE"), ROLE_OWNED, rolesCnt, true, null);
		// Users, tasks and content pass false: objects only in the repository are not written as
		// deleted, although their "del" file is still created. Only content gets channel names.
		compare(imported, current, "user", imported.table("USERINFORMATION"), current.table("USERINFORMATION"), USER_OWNED, usersCnt,
				false, null);
		compare(imported, current, "task", imported.table("NOTIFICATION"), current.table("NOTIFICATION"), TASK_OWNED, tasksCnt, false,
				null);
		compare(imported, current, "cont", imported.table("CONTENT"), current.table("CONTENT"), CONTENT_OWNED, contentCnt, false,
				channelNames(imported, localeID));
		writeMergeStop();
	}

	/** The lookup code (system value, lower case) of each tag's LOOKUPCODEID. */
	private Map<String, String> tagKinds(Rows imported, Rows current) throws SQLException {
		// Gathers tags of both sides, so a code used only by the repository is known too. Each
		// distinct LOOKUPCODEID is queried once. A missing LOOKUPCODE row or a null SYSTEMVALUE
		// maps to "", which matches no kind, so such tags are compared as neither categories nor
		// user groups.
		Map<String, String> kinds = new HashMap<String, String>();
		PreparedStatement statement = connection.prepareStatement("SELECT SYSTEMVALUE FROM LOOKUPCODE WHERE RECORDID = ?");
		try {
			List<TableRecordBean> tags = new ArrayList<TableRecordBean>(imported.table("TAG"));
			tags.addAll(current.table("TAG"));
			for (TableRecordBean tag : tags) {
				String code = tag.getColumnValue("LOOKUPCODEID");
				if (code != null && !kinds.containsKey(code)) {
					statement.setString(1, code);
					ResultSet result = statement.executeQuery();
					kinds.put(code, result.next() && result.getString(1) != null ? result.getString(1).toLowerCase() : "");
					result.close();
				}
			}
		}
		finally {
			statement.close();
		}
		return kinds;
	}

	private static List<TableRecordBean> filterTags(Rows rows, Map<String, String> kinds, String kind) {
		List<TableRecordBean> result = new ArrayList<TableRecordBean>();
		for (TableRecordBean tag : rows.table("TAG")) {
			// A tag with a null LOOKUPCODEID gets null from the map, so equals is false and the
			// tag is left out.
			if (kind.equals(kinds.get(tag.getColumnValue("LOOKUPCODEID")))) {
				result.add(tag);
			}
		}
		return result;
	}

	/** The sites below the repository (the views). */
	private static List<TableRecordBean> views(Rows rows) {
		List<TableRecordBean> result = new ArrayList<TableRecordBean>();
		for (TableRecordBean site : rows.table("SITE")) {
			String parent = site.getColumnValue("PARENTID");
			// A site with a null or empty PARENTID is the repository itself and is never compared
			// as a view.
			if (parent != null && parent.length() > 0) {
				result.add(site);
			}
		}
		return result;
	}

	/** The name of each channel of the export in the locale (its reference key without one; "" for system channels). */
	private Map<String, String> channelNames(Rows imported, String localeID) {
		Map<String, String> names = new HashMap<String, String>();
		for (TableRecordBean channel : imported.table("CONTENTCHANNEL")) {
			String id = channel.getColumnValue("RECORDID");
			String name = channel.getColumnValue("REFERENCEKEY");
			// The name starts as the channel's REFERENCEKEY. The last resource in the locale with
			// a non-empty NAME wins, and a null localeID keeps the reference key.
			for (TableRecordBean resource : imported.referring("CONTENTCHANNELRESOURCE", "CONTENTCHANNELID", id)) {
				if (localeID != null && localeID.equals(resource.getColumnValue("LOCALEID")) && resource.getColumnValue("NAME") != null
						&& resource.getColumnValue("NAME").length() > 0) {
					name = resource.getColumnValue("NAME");
				}
			}
			names.put(id, wrapper.getSystemChannelIDs().containsObject(id) ? "" : name);
		}
		return names;
	}

	/**
	 * Writes the differences of one kind: objects only in the export are new, objects whose rows
	 * differ are changed, objects only in the repository are deleted (when deletions apply).
	 */
	private void compare(Rows imported, Rows current, String prefix, List<TableRecordBean> importedMain, List<TableRecordBean> currentMain,
			Owned[] owned, CountHolder counts, boolean deletions, Map<String, String> channelNames) throws IOException {
		// Both streams are opened first so that each kind always has both files, even when empty.
		ObjectOutputStream changes = open(prefix + stamp);
		ObjectOutputStream deletes = open(prefix + "del" + stamp);
		try {
			Map<String, TableRecordBean> currentByID = new HashMap<String, TableRecordBean>();
			for (TableRecordBean main : currentMain) {
				// What is left in this map after the export loop is the set of objects only in the
				// repository.
				currentByID.put(main.getColumnValue("RECORDID"), main);
			}
			for (TableRecordBean main : importedMain) {
				String id = main.getColumnValue("RECORDID");
				List<TableRecordBean> rows = imported.object(main, owned);
				DeltaHolder delta;
				// remove, not get, so a matched object is not reported as deleted later. For
				// export {A, B} and repository {B, C}: A is new, B is changed if any of its rows
				// differ, and C is deleted when deletions apply.
				TableRecordBean existing = currentByID.remove(id);
				if (existing == null) {
					delta = new DeltaHolder(DeltaHolder.NEW, id);
					for (TableRecordBean row : rows) {
						delta.addRecord(row);
					}
					counts.incNew();
				}
				else {
					delta = new DeltaHolder(DeltaHolder.CHANGED, id);
					boolean differs = false;
					for (TableRecordBean row : rows) {
						// A join row has no RECORDID entry, so it is matched by unique value. Any
						// other row is matched by table and RECORDID in the repository.
						TableRecordBean there = row.isIntermediateTable() ? findJoinRow(current, row)
								: current.byID.get(row.getTableName() + ":" + row.getColumnValue("RECORDID"));
						// The flags are set on the export's row objects themselves, and those rows
						// are the ones written in the delta.
						row.setExists(there != null);
						row.setIdentical(there != null && row.hasSameValues(there));
						differs |= !row.isIdentical();
						delta.addRecord(row);
					}
					if (!differs) {
						// An object whose rows all match is neither counted nor written.
						continue;
					}
					counts.incChanged();
				}
				if (channelNames != null) {
					// An unknown channel gets "", like a system channel.
					String name = channelNames.get(main.getColumnValue("CONTENTCHANNELID"));
					delta.setContentChannelName(name == null ? "" : name);
				}
				changes.writeObject(delta);
				// Without reset the stream keeps a handle to every written object: the memory
				// would grow with the export, and a row written again would be sent only as a
				// back-reference.
				changes.reset();
			}
			if (deletions) {
				for (TableRecordBean main : currentByID.values()) {
					DeltaHolder delta = new DeltaHolder(DeltaHolder.DELETED, main.getColumnValue("RECORDID"));
					// A deletion carries only the main row; its owned rows are not gathered.
					delta.addRecord(main);
					counts.incDeleted();
					deletes.writeObject(delta);
					deletes.reset();
				}
			}
		}
		finally {
			changes.close();
			deletes.close();
		}
	}

	/**
	 * A linear scan of the table for each join row. getUniqueValue of the export's row is the side
	 * compared.
	 */
	private static TableRecordBean findJoinRow(Rows rows, TableRecordBean joinRow) {
		for (TableRecordBean row : rows.table(joinRow.getTableName())) {
			if (row.getUniqueValue().equals(joinRow.getUniqueValue())) {
				return row;
			}
		}
		return null;
	}

	private ObjectOutputStream open(String name) throws IOException {
		return new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(mergeDirectory, name + ".txt"))));
	}

	/** The mergestop file: the file names ("name=value\n") and the counts, in the order the merge page reads them. */
	private void writeMergeStop() throws IOException {
		// Written without an extension, unlike the kind files.
		ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(new File(mergeDirectory,
				"mergestop" + stamp))));
		try {
			// 21 "name=value\n" strings, then the 11 CountHolders, in the same kind order. Adding
			// or moving one means changing whatever reads this file in step.
			String[][] names = { { "categoriesFileName", categoriesFileName }, { "delcategoriesFileName", delcategoriesFileName },
					{ "usergroupsFileName", usergroupsFileName }, { "delusergroupsFileName", delusergroupsFileName },
					{ "forumsFileName", forumsFileName }, { "delforumsFileName", delforumsFileName }, { "workflowsFileName", workflowsFileName },
					{ "delworkflowsFileName", delworkflowsFileName }, { "usersFileName", usersFileName }, { "delusersFileName", delusersFileName },
					{ "channelsFileName", channelsFileName }, { "delchannelsFileName", delchannelsFileName }, { "rolesFileName", rolesFileName },
					{ "delrolesFileName", delrolesFileName }, { "viewsFileName", viewsFileName }, { "delviewsFileName", delviewsFileName },
					{ "tasksFileName", tasksFileName }, { "deltasksFileName", deltasksFileName }, { "dataformsFileName", dataformsFileName },
					{ "deldataformsFileName", deldataformsFileName }, { "contentsFileName", contentsFileName } };
			for (String[] name : names) {
				out.writeObject(name[0] + "=" + name[1] + "\n");
			}
			for (CountHolder counts : Arrays.asList(categoriesCnt, userGroupsCnt, forumsCnt, workflowsCnt, usersCnt, channelsCnt, rolesCnt,
					viewsCnt, tasksCnt, dataFormsCnt, contentCnt)) {
				out.writeObject(counts);
			}
		}
		finally {
			out.close();
		}
	}

	// ---------------------------------------------------------------- tables that refer to deleted objects

	private static NSArray<String> tables(String... names) {
		// Each call builds a new array.
		return new NSArray<String>(names);
	}

	/** Tables whose rows go with a deleted category. */
	public static NSArray<String> getMandatoryRelationsToCategories() {
		// Each pair of getters lists, for one kind, the tables whose rows go when such an object
		// is deleted (mandatory) and the tables whose reference to it is cleared instead
		// (optional).
		return tables("TAGRESOURCE", "SITETAG", "USERCATEGORY", "SECURITYROLETAG", "CONTENTCHANNELTAG", "CONTENTCHANNELREQUIREDTAG",
				"CONTENTTEXTCATEGORY", "WORKFLOWCONDITIONCATEGORY", "DISCUSSIONBOARDCATEGORY", "SUBSCRIPTIONTAG", "CONTENTRECOMMENDATIONTAG",
				"DBPRIVILEGEVALUETAG");
	}

	/** Tables whose reference to a deleted category is cleared. */
	public static NSArray<String> getOptionalRelationsToCategories() {
		return tables("TAG", "DBFORUM");
	}

	public static NSArray<String> getMandatoryRelationsToUserGroups() {
		return tables("TAGRESOURCE", "SITETAG", "SECURITYROLETAG", "CONTENTTEXTUSERGROUP", "XMLATTRIBUTEUSERGROUP",
				"WORKFLOWCONDITIONUSERGROUP");
	}

	public static NSArray<String> getOptionalRelationsToUserGroups() {
		return tables("TAG");
	}

	public static NSArray<String> getMandatoryRelationsToViews() {
		return tables("SITERESOURCE", "SITELOCALE", "SITETAG", "SITECHANNEL", "SITEPROPERTY", "USERVIEW", "CONTENTTEXTVIEW",
				"DISCUSSIONBOARDVIEW", "WORKFLOWCONDITIONVIEW");
	}

	public static NSArray<String> getOptionalRelationsToViews() {
		return tables("SITE");
	}

	public static NSArray<String> getMandatoryRelationsToWorkflow() {
		return tables("WORKFLOWRESOURCE", "WORKFLOWSTEP");
	}

	public static NSArray<String> getOptionalRelationsToWorkflow() {
		return tables("CONTENTCHANNEL");
	}

	/**
	 * Channels, forums, roles and tasks have no optional list; CONTENT is among a channel's
	 * mandatory tables.
	 */
	public static NSArray<String> getMandatoryRelationsToChannel() {
		return tables("CONTENTCHANNELRESOURCE", "CONTENTCHANNELTAG", "CONTENTCHANNELREQUIREDTAG", "CONTENTCHANNELTRANSLATIONLOCALE",
				"CONTENTCHANNELPRIVILEGE", "CONTENTPREVIEWURL", "SITECHANNEL", "STYLESHEET", "XMLSCHEMA", "CONTENT");
	}

	public static NSArray<String> getMandatoryRelationsToForums() {
		return tables("DISCUSSIONBOARDRESOURCE", "DISCUSSIONBOARDVIEW", "DISCUSSIONBOARDLOCALE", "DISCUSSIONBOARDCATEGORY", "DBFORUM",
				"DBMESSAGEFILTER", "DBPRIVILEGE");
	}

	public static NSArray<String> getMandatoryRelationsToDataForms() {
		return tables("SURVEYRESOURCE", "SURVEYPRIVILEGE", "SURVEYQUESTION", "SURVEYRESULTS");
	}

	public static NSArray<String> getOptionalRelationsToDataForms() {
		return tables("CONTENTCHANNEL");
	}

	public static NSArray<String> getMandatoryRelationsToRoles() {
		return tables("SECURITYROLERESOURCE", "SECURITYROLEPRIVILEGE", "SECURITYROLEACTIVITY", "SECURITYROLETAG", "SECURITYROLEWORKFLOW",
				"USERROLE", "SURVEYPRIVILEGE");
	}

	public static NSArray<String> getMandatoryRelationsToTasks() {
		return tables("NOTIFICATIONRECIPIENTS");
	}

	// ---------------------------------------------------------------- state

	public File getMergeDirectory() {
		return mergeDirectory;
	}

	/** The free memory when the parser was made. */
	public long getFreemem() {
		// Free memory taken from Runtime when the parser was built, not when this is called.
		return freemem;
	}

	/** Counts one new content object (the merge page counts them from the content file). */
	public void incNumContent() {
		// Not raised by compare; only calls to this method count content.
		numContent++;
	}

	/** True when any kind has new, changed or deleted objects, or there is new content. */
	public boolean anythingToMerge() {
		// The ten holders checked exclude contentCnt. Content is judged by numContent, so it
		// counts only after incNumContent has been called.
		for (CountHolder counts : Arrays.asList(categoriesCnt, userGroupsCnt, forumsCnt, workflowsCnt, usersCnt, channelsCnt, rolesCnt,
				viewsCnt, tasksCnt, dataFormsCnt)) {
			if (counts.hasAny()) {
				return true;
			}
		}
		return numContent > 0;
	}

	/**
	 * With the folder-reading constructor this is "" until set; after createMergeDirectory it is
	 * the stamp. The same holds for every name field below.
	 */
	public String getCategoriesFileName() {
		return categoriesFileName;
	}

	public void setCategoriesFileName(String value) {
		categoriesFileName = value;
	}

	public String getDelcategoriesFileName() {
		return delcategoriesFileName;
	}

	public void setDelcategoriesFileName(String value) {
		delcategoriesFileName = value;
	}

	public String getUsergroupsFileName() {
		return usergroupsFileName;
	}

	public void setUsergroupsFileName(String value) {
		usergroupsFileName = value;
	}

	public String getDelusergroupsFileName() {
		return delusergroupsFileName;
	}

	public void setDelusergroupsFileName(String value) {
		delusergroupsFileName = value;
	}

	public String getForumsFileName() {
		return forumsFileName;
	}

	public void setForumsFileName(String value) {
		forumsFileName = value;
	}

	public String getDelforumsFileName() {
		return delforumsFileName;
	}

	public void setDelforumsFileName(String value) {
		delforumsFileName = value;
	}

	public String getWorkflowsFileName() {
		return workflowsFileName;
	}

	public void setWorkflowsFileName(String value) {
		workflowsFileName = value;
	}

	public String getDelworkflowsFileName() {
		return delworkflowsFileName;
	}

	public void setDelworkflowsFileName(String value) {
		delworkflowsFileName = value;
	}

	public String getUsersFileName() {
		return usersFileName;
	}

	public void setUsersFileName(String value) {
		usersFileName = value;
	}

	public String getDelusersFileName() {
		return delusersFileName;
	}

	public void setDelusersFileName(String value) {
		delusersFileName = value;
	}

	public String getChannelsFileName() {
		return channelsFileName;
	}

	public void setChannelsFileName(String value) {
		channelsFileName = value;
	}

	public String getDelchannelsFileName() {
		return delchannelsFileName;
	}

	public void setDelchannelsFileName(String value) {
		delchannelsFileName = value;
	}

	public String getRolesFileName() {
		return rolesFileName;
	}

	public void setRolesFileName(String value) {
		rolesFileName = value;
	}

	public String getDelrolesFileName() {
		return delrolesFileName;
	}

	public void setDelrolesFileName(String value) {
		delrolesFileName = value;
	}

	public String getViewsFileName() {
		return viewsFileName;
	}

	public void setViewsFileName(String value) {
		viewsFileName = value;
	}

	public String getDelviewsFileName() {
		return delviewsFileName;
	}

	public void setDelviewsFileName(String value) {
		delviewsFileName = value;
	}

	public String getTasksFileName() {
		return tasksFileName;
	}

	public void setTasksFileName(String value) {
		tasksFileName = value;
	}

	public String getDeltasksFileName() {
		return deltasksFileName;
	}

	public void setDeltasksFileName(String value) {
		deltasksFileName = value;
	}

	public String getDataformsFileName() {
		return dataformsFileName;
	}

	public void setDataformsFileName(String value) {
		dataformsFileName = value;
	}

	public String getDeldataformsFileName() {
		return deldataformsFileName;
	}

	public void setDeldataformsFileName(String value) {
		deldataformsFileName = value;
	}

	public String getContentsFileName() {
		return contentsFileName;
	}

	public void setContentsFileName(String value) {
		contentsFileName = value;
	}

	/**
	 * The holder itself is returned, so counts changed through it show in mergestop and
	 * anythingToMerge.
	 */
	public CountHolder getCategoriesCnt() {
		return categoriesCnt;
	}

	public void setCategoriesCnt(CountHolder value) {
		categoriesCnt = value;
	}

	public CountHolder getUserGroupsCnt() {
		return userGroupsCnt;
	}

	public void setUserGroupsCnt(CountHolder value) {
		userGroupsCnt = value;
	}

	public CountHolder getForumsCnt() {
		return forumsCnt;
	}

	public void setForumsCnt(CountHolder value) {
		forumsCnt = value;
	}

	public CountHolder getWorkflowsCnt() {
		return workflowsCnt;
	}

	public void setWorkflowsCnt(CountHolder value) {
		workflowsCnt = value;
	}

	public CountHolder getUsersCnt() {
		return usersCnt;
	}

	public void setUsersCnt(CountHolder value) {
		usersCnt = value;
	}

	public CountHolder getChannelsCnt() {
		return channelsCnt;
	}

	public void setChannelsCnt(CountHolder value) {
		channelsCnt = value;
	}

	public CountHolder getRolesCnt() {
		return rolesCnt;
	}

	public void setRolesCnt(CountHolder value) {
		rolesCnt = value;
	}

	public CountHolder getViewsCnt() {
		return viewsCnt;
	}

	public void setViewsCnt(CountHolder value) {
		viewsCnt = value;
	}

	public CountHolder getTasksCnt() {
		return tasksCnt;
	}

	public void setTasksCnt(CountHolder value) {
		tasksCnt = value;
	}

	public CountHolder getDataFormsCnt() {
		return dataFormsCnt;
	}

	public void setDataFormsCnt(CountHolder value) {
		dataFormsCnt = value;
	}

	public CountHolder getContentCnt() {
		return contentCnt;
	}

	/**
	 * Replaces the holder, which writeMergeStop writes last in the count order.
	 */
	public void setContentCnt(CountHolder value) {
		contentCnt = value;
	}
}
