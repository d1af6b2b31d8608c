package com.renrevia.model;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.renrevia.foundation.data.ExportDataWrapper;
import com.renrevia.foundation.data.ExportStreamHandler;
import com.renrevia.foundation.data.TableRecordBean;
import com.renrevia.foundation.interfaces.IProgressStatus;
import com.renrevia.model.utilities.logs.LogTableWriter;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGlobalID;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity Site (table SITE).
 */
public class Site extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "Site";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public static String referenceKeyKey()
	{
		return "referenceKey";
	}

	public String objectID()
	{
		return (String) storedValueForKey("objectID");
	}

	public Integer objectCount()
	{
		return (Integer) storedValueForKey("objectCount");
	}

	public boolean isRegisteredView()
	{
		return isYes("registeredView");
	}

	public String autoAssignOnApprove()
	{
		return (String) storedValueForKey("autoAssignOnApprove");
	}

	public String autoAssignOnInit()
	{
		return (String) storedValueForKey("autoAssignOnInit");
	}

	public String autoAssignOnReject()
	{
		return (String) storedValueForKey("autoAssignOnReject");
	}

	public String autoAssignTranslation()
	{
		return (String) storedValueForKey("autoAssignTranslation");
	}

	public String selfAdminCats()
	{
		return (String) storedValueForKey("selfAdminCats");
	}

	public String selfAdminLocales()
	{
		return (String) storedValueForKey("selfAdminLocales");
	}

	public String selfAdminTeams()
	{
		return (String) storedValueForKey("selfAdminTeams");
	}

	public boolean restrictTaskCategories()
	{
		return isYes("restrictTaskCategories");
	}

	public Site parent()
	{
		return (Site) storedValueForKey("parent");
	}

	public static String parentKey()
	{
		return "parent";
	}

	public NSArray<Site> children()
	{
		return (NSArray<Site>) storedValueForKey("children");
	}

	public Locale defaultLocale()
	{
		return (Locale) storedValueForKey("defaultLocale");
	}

	public SecurityRole defaultUserRole()
	{
		return (SecurityRole) storedValueForKey("defaultUserRole");
	}

	public XMLSchema designatedUserRegSchema()
	{
		return (XMLSchema) storedValueForKey("designatedUserRegSchema");
	}

	public NSArray<Locale> availableLocales()
	{
		return (NSArray<Locale>) storedValueForKey("availableLocales");
	}

	public NSArray<Tag> tagsAssignedToView()
	{
		return (NSArray<Tag>) storedValueForKey("tagsAssignedToView");
	}

	public NSArray<ContentChannel> contentChannelList()
	{
		return (NSArray<ContentChannel>) storedValueForKey("contentChannelList");
	}

	public NSArray<DiscussionBoard> discussionBoards()
	{
		return (NSArray<DiscussionBoard>) storedValueForKey("discussionBoards");
	}

	public NSArray<ReputationConfig> reputationConfigList()
	{
		return (NSArray<ReputationConfig>) storedValueForKey("reputationConfigList");
	}

	public NSArray<SecurityRole> securityRoles()
	{
		return (NSArray<SecurityRole>) storedValueForKey("securityRoles");
	}

	public NSArray<WorkTeam> workTeams()
	{
		return (NSArray<WorkTeam>) storedValueForKey("workTeams");
	}

	public NSArray<ContentChannel> registeredChannels()
	{
		return (NSArray<ContentChannel>) storedValueForKey("registeredChannels");
	}

	public NSArray<SiteResource> siteResources()
	{
		return (NSArray<SiteResource>) storedValueForKey("siteResources");
	}

	protected String resourcesKey()
	{
		return "siteResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new SiteResource();
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "availableLocales", "tagsAssignedToView", "registeredChannels", "userGroups" };
	}

	/** The reference key of the site that holds the system-wide records and the super users. */
	public static final String SYSTEM_REFERENCE_KEY = "SYSTEM";

	private static final String SECURITY_TAG_CODE = "SECURITYTAG";
	private static final String SUBJECT_TAG_CODE = "subjecttag";

	public static Site forGUID(EOEditingContext ec, String guid) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return (Site) objectForID(ec, eoEntityName(), guid);
	}

	/** The SYSTEM site, or null on a repository database without one. */
	public static Site systemSite(EOEditingContext ec)
	{
		return parentSiteWithRefKey(ec, SYSTEM_REFERENCE_KEY);
	}

	public boolean isSystemSite()
	{
		return parent() == null && SYSTEM_REFERENCE_KEY.equals(referenceKey());
	}

	/** The top-level site (repository) with the given reference key, or null. */
	public static Site parentSiteWithRefKey(EOEditingContext ec, String referenceKey)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("referenceKey = %@ and parent = nil", new NSArray(referenceKey));
		NSArray sites = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return sites.count() > 0 ? (Site) sites.objectAtIndex(0) : null;
	}

	/** The site with the given reference key in the repository of the given site, or null. */
	public static Site siteFromRefKey(EOEditingContext ec, Site site, String referenceKey) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		if (referenceKey == null)
			return null;
		Enumeration e = site.rootParent().siteWithChildren().objectEnumerator();
		while (e.hasMoreElements())
		{
			Site candidate = (Site) e.nextElement();
			if (referenceKey.equalsIgnoreCase(candidate.referenceKey()))
				return candidate;
		}
		return null;
	}

	/** All top-level sites except the SYSTEM site. */
	public static NSArray allRepositories(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("parent = nil and referenceKey <> %@", new NSArray(SYSTEM_REFERENCE_KEY));
		return fetchCheckedWithQualifier(ec, eoEntityName(), q);
	}

	/** All top-level sites, sorted by their names in the locale. */
	public static NSArray parentSites(EOEditingContext ec, Locale locale)
	{
		return sortByName(fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("parent = nil", null)), locale);
	}

	/** The object id for a new top-level site: one more than the highest one in use. */
	public static String parentNumber(EOEditingContext ec)
	{
		NSArray sites = fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("parent = nil", null));
		int highest = 0;
		for (int i = 0; i < sites.count(); i++)
		{
			String objectID = ((Site) sites.objectAtIndex(i)).objectID();
			try
			{
				if (objectID != null)
					highest = Math.max(highest, Integer.parseInt(objectID.trim()));
			}
			catch (NumberFormatException e)
			{
				// not a number: does not take part
			}
		}
		return String.valueOf(highest + 1);
	}

	/** The distinct top-level sites of the given sites. */
	public static NSArray parentSitesForAllowedSites(NSArray sites)
	{
		NSMutableArray result = new NSMutableArray();
		if (sites != null)
		{
			for (int i = 0; i < sites.count(); i++)
			{
				Site root = ((Site) sites.objectAtIndex(i)).rootParent();
				if (!result.containsObject(root))
					result.addObject(root);
			}
		}
		return result;
	}

	public EOGlobalID __globalID()
	{
		return editingContext().globalIDForObject(this);
	}

	/** The name in the site's default locale. */
	public String name()
	{
		return name(defaultLocale());
	}

	public Site rootParent()
	{
		Site site = this;
		while (site.parent() != null)
			site = site.parent();
		return site;
	}

	public int childCount()
	{
		NSArray children = children();
		return children == null ? 0 : children.count();
	}

	/** All sites below this one, each parent before its children. */
	public NSArray allChildren()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray children = children();
		if (children != null)
		{
			for (int i = 0; i < children.count(); i++)
			{
				Site child = (Site) children.objectAtIndex(i);
				result.addObject(child);
				result.addObjectsFromArray(child.allChildren());
			}
		}
		return result;
	}

	/** This site followed by all sites below it. */
	public NSArray siteWithChildren()
	{
		NSMutableArray result = new NSMutableArray(this);
		result.addObjectsFromArray(allChildren());
		return result;
	}

	/** The repository of this site with all its sites. */
	public NSArray allSitesInFamily()
	{
		return rootParent().siteWithChildren();
	}

	public NSArray sortedChildren(Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return sortByName(children(), locale);
	}

	public NSArray sortedAvailableLocales()
	{
		return Locale.sortLocaleArray(availableLocales());
	}

	/** The steps of every workflow of this site's repository. */
	public NSArray allWorkflowStepsInRepository()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray workflows = fetchWithQualifier(editingContext(), Workflow.eoEntityName(), equalsQualifier("ownerSite", rootParent()));
		for (int i = 0; i < workflows.count(); i++)
			result.addObjectsFromArray(((Workflow) workflows.objectAtIndex(i)).workflowSteps());
		return result;
	}

	private NSArray tagsWithCode(String code)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and lookupCode.systemValue caseInsensitiveLike %@", new NSArray(new Object[] { rootParent(), code }));
		return fetchWithQualifier(editingContext(), Tag.eoEntityName(), q);
	}

	/**
	 * For a view, the user groups assigned to it (stored with the view); for a repository (a site
	 * without parent), all user groups (security tags) of the repository.
	 */
	public NSArray userGroups()
	{
		if (parent() != null)
			return (NSArray) storedValueForKey("userGroups");
		return tagsWithCode(SECURITY_TAG_CODE);
	}

	/** The categories (subject tags) of this site's repository. */
	public NSArray tagList()
	{
		return tagsWithCode(SUBJECT_TAG_CODE);
	}

	/** The user groups of this site's repository, sorted by name in the locale. */
	public NSArray securityTagList(EOEditingContext ec, Locale locale)
	{
		return sortByName(tagsWithCode(SECURITY_TAG_CODE), locale);
	}

	/** The sites with the GUIDs (unknown ones left out). */
	public static NSArray forGUIDs(EOEditingContext ec, NSArray guids)
	{
		return objectsForIDs(ec, eoEntityName(), guids);
	}

	/** The top-level site with the name in the locale (ignoring case), or null. */
	public static Site parentSiteWithNameInLocale(EOEditingContext ec, String name, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSArray sites = fetchCheckedWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("parent = nil", null));
		for (int i = 0; i < sites.count(); i++)
		{
			Site site = (Site) sites.objectAtIndex(i);
			if (name != null && name.equalsIgnoreCase(site.name(locale)))
				return site;
		}
		return null;
	}

	/** The top-level site with the reference key (ignoring case), or null. */
	public static Site parentSiteWithRefKeyInLocale(EOEditingContext ec, String referenceKey, Locale locale)
	{
		return referenceKey == null ? null : parentSiteWithRefKey(ec, referenceKey.trim().toUpperCase());
	}

	/** The site of the repository of root with the name in the locale (ignoring case), or null. */
	public static Site siteWithNameWithinRoot(EOEditingContext ec, String name, Site root, Locale locale)
	{
		NSArray sites = root.rootParent().siteWithChildren();
		for (int i = 0; i < sites.count(); i++)
		{
			Site site = (Site) sites.objectAtIndex(i);
			if (name != null && name.equalsIgnoreCase(site.name(locale)))
				return site;
		}
		return null;
	}

	/** True when a document version of this site's repository stands at the step. */
	public boolean isWorkflowStepInUse(WorkflowStep step)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("workflowStep = %@ and content.ownerSite = %@", new NSArray(new Object[] { step, rootParent() }));
		return fetchWithQualifier(editingContext(), ContentText.eoEntityName(), q, 1).count() > 0;
	}

	/**
	 * Writes the repository (given by its GUID, or else by its reference key) through the
	 * connection into the export stream: its site rows and those of its views, the rows of
	 * every table that belong to these sites (OWNERSITEID or SITEID), and then, until nothing
	 * more is found, the rows that refer to rows already written; with the export information
	 * (SCEXPORTINFO) as header. The stream is closed at the end, also when the export fails.
	 */
	public static void exportData(String siteID, String siteObjectID, String siteRefKey, Connection connection, IProgressStatus status, ExportDataWrapper wrapper,
			ExportStreamHandler stream) throws Exception
	{
		try
		{
			String repositoryID = siteID;
			if (repositoryID == null)
			{
				List<String> found = ids(connection, "SELECT RECORDID FROM SITE WHERE PARENTID IS NULL AND REFERENCEKEY = ?", java.util.Collections.singletonList(siteRefKey));
				if (found.isEmpty())
					throw new java.sql.SQLException("No repository with reference key " + siteRefKey);
				repositoryID = found.get(0);
			}
			if (status != null)
				status.setMinorStatus(siteRefKey);
			List<String> siteIDs = new ArrayList<String>();
			siteIDs.add(repositoryID);
			List<String> level = new ArrayList<String>(siteIDs);
			while (!level.isEmpty())
			{
				level = ids(connection, "SELECT RECORDID FROM SITE WHERE PARENTID IN (" + marks(level.size()) + ")", level);
				level.removeAll(siteIDs);
				siteIDs.addAll(level);
			}
			Map<String, List<String>> tables = tablesAndColumns(connection);
			Set<String> written = new HashSet<String>();
			Set<String> newIDs = new HashSet<String>();
			newIDs.addAll(exportRows(connection, stream, "SITE", "RECORDID", siteIDs, written));
			for (Map.Entry<String, List<String>> table : tables.entrySet())
			{
				if (table.getKey().equals("SITE"))
					continue;
				if (table.getValue().contains("OWNERSITEID"))
					newIDs.addAll(exportRows(connection, stream, table.getKey(), "OWNERSITEID", siteIDs, written));
				if (table.getValue().contains("SITEID"))
					newIDs.addAll(exportRows(connection, stream, table.getKey(), "SITEID", siteIDs, written));
			}
			while (!newIDs.isEmpty())
			{
				List<String> ids = new ArrayList<String>(newIDs);
				newIDs = new HashSet<String>();
				for (Map.Entry<String, List<String>> table : tables.entrySet())
				{
					if (table.getKey().equals("SITE"))
						continue;
					for (String column : table.getValue())
					{
						if (column.endsWith("ID") && !column.equals("RECORDID") && column.length() > 2)
							newIDs.addAll(exportRows(connection, stream, table.getKey(), column, ids, written));
					}
				}
			}
			stream.writeInfoHeader("<SCEXPORTINFO><DATE>" + System.currentTimeMillis() + "</DATE><SOURCE_REPOSITORY_REFKEY>" + siteRefKey
					+ "</SOURCE_REPOSITORY_REFKEY><SOURCE_REPOSITORY_ID>" + repositoryID + "</SOURCE_REPOSITORY_ID><SOURCE_REPOSITORY_OBJECTID>" + siteObjectID
					+ "</SOURCE_REPOSITORY_OBJECTID><EXPORT_TYPE>REPOSITORY</EXPORT_TYPE></SCEXPORTINFO>");
		}
		finally
		{
			stream.close();
		}
	}

	private static String marks(int count)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++)
			sb.append(i == 0 ? "?" : ", ?");
		return sb.toString();
	}

	private static List<String> ids(Connection connection, String sql, List<String> values) throws java.sql.SQLException
	{
		List<String> result = new ArrayList<String>();
		if (values.isEmpty() && sql.contains("IN ()"))
			return result;
		PreparedStatement statement = connection.prepareStatement(sql);
		try
		{
			for (int i = 0; i < values.size(); i++)
				statement.setString(i + 1, values.get(i));
			ResultSet rows = statement.executeQuery();
			while (rows.next())
				result.add(rows.getString(1));
			rows.close();
		}
		finally
		{
			statement.close();
		}
		return result;
	}

	/** Writes the rows of the table whose column holds one of the ids and that were not written yet; answers their GUIDs. */
	private static List<String> exportRows(Connection connection, ExportStreamHandler stream, String table, String column, List<String> ids, Set<String> written)
			throws Exception
	{
		List<String> result = new ArrayList<String>();
		for (int start = 0; start < ids.size(); start += 500)
		{
			List<String> chunk = ids.subList(start, Math.min(ids.size(), start + 500));
			PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + table + " WHERE " + column + " IN (" + marks(chunk.size()) + ")");
			try
			{
				for (int i = 0; i < chunk.size(); i++)
					statement.setString(i + 1, chunk.get(i));
				ResultSet rows = statement.executeQuery();
				while (rows.next())
				{
					TableRecordBean record = new TableRecordBean(table, rows);
					String recordID = record.getColumnValue("RECORDID");
					// join-table rows have no GUID; they are told apart by their column values
					String key = recordID != null ? table + "/" + recordID : rowKey(table, rows);
					if (written.add(key))
					{
						stream.writeRecord(record);
						if (recordID != null)
							result.add(recordID);
					}
				}
				rows.close();
			}
			finally
			{
				statement.close();
			}
		}
		return result;
	}

	private static String rowKey(String table, ResultSet rows) throws java.sql.SQLException
	{
		StringBuilder sb = new StringBuilder(table);
		int count = rows.getMetaData().getColumnCount();
		for (int i = 1; i <= count; i++)
		{
			String value = rows.getString(i);
			sb.append('/').append(value == null ? -1 : value.length()).append(':').append(value);
		}
		return sb.toString();
	}

	private static Map<String, List<String>> tablesAndColumns(Connection connection) throws java.sql.SQLException
	{
		Map<String, List<String>> tables = new LinkedHashMap<String, List<String>>();
		DatabaseMetaData meta = connection.getMetaData();
		ResultSet result = meta.getTables(null, null, "%", new String[] { "TABLE" });
		List<String[]> found = new ArrayList<String[]>();
		while (result.next())
		{
			String schema = result.getString("TABLE_SCHEM");
			if (schema == null || !schema.equalsIgnoreCase("INFORMATION_SCHEMA"))
				found.add(new String[] { schema, result.getString("TABLE_NAME") });
		}
		result.close();
		for (String[] table : found)
		{
			List<String> columns = new ArrayList<String>();
			ResultSet columnResult = meta.getColumns(null, table[0], table[1], "%");
			while (columnResult.next())
				columns.add(columnResult.getString("COLUMN_NAME").toUpperCase());
			columnResult.close();
			tables.put(table[1].toUpperCase(), columns);
		}
		return tables;
	}

	/** A view goes with its sub-views and extended properties; a repository also with its channels, roles and teams. */
	protected String[] ownedRelationshipKeys()
	{
		return new String[] { resourcesKey(), "children", "siteProperties", "contentChannelList", "securityRoles", "workTeams" };
	}

	/**
	 * A repository also takes its users, workflows, top-level tags, its own schemas, its batch jobs (grouped by its key),
	 * its documents and its forms with it, and the log entries about it and about what went with it.
	 */
	protected void removeDependents()
	{
		super.removeDependents();
		EOEditingContext ec = editingContext();
		if (ec == null || parent() != null)
			return;
		NSMutableArray owned = new NSMutableArray();
		owned.addObjectsFromArray(fetchWithQualifier(ec, "UserInformation", equalsQualifier("ownerSite", this)));
		owned.addObjectsFromArray(fetchWithQualifier(ec, "Workflow", equalsQualifier("ownerSite", this)));
		owned.addObjectsFromArray(fetchWithQualifier(ec, "Tag", EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and parent = nil", new NSArray(this))));
		owned.addObjectsFromArray(fetchWithQualifier(ec, "XMLSchema", equalsQualifier("ownerID", guid())));
		owned.addObjectsFromArray(fetchWithQualifier(ec, "BatchJob", equalsQualifier("groupName", referenceKey())));
		owned.addObjectsFromArray(fetchWithQualifier(ec, "Content", equalsQualifier("ownerSite", this)));
		owned.addObjectsFromArray(fetchWithQualifier(ec, "Survey", equalsQualifier("ownerSite", this)));
		for (int i = 0; i < owned.count(); i++)
		{
			AbstractEO eo = (AbstractEO) owned.objectAtIndex(i);
			eo.removeDependents();
			ec.deleteObject(eo);
		}
		deleteLogEntries(recordIDsForAbstractEOs(ec.deletedObjects()).arrayByAddingObject(guid()));
	}

	/**
	 * Deletes the log entries about the records or by the users of the given GUIDs, and those of the sites among them;
	 * the entries that record the deletion of a repository stay.
	 */
	private static void deleteLogEntries(NSArray<String> guids)
	{
		try
		{
			Connection connection = LogTableWriter.openConnection();
			try
			{
				for (int start = 0; start < guids.count(); start += 500)
				{
					List<String> chunk = guids.subList(start, Math.min(guids.count(), start + 500));
					String in = " IN (" + marks(chunk.size()) + ")";
					List<String> values = new ArrayList<String>(chunk);
					values.addAll(chunk);
					values.add("DELETE_REPOSITORY");
					update(connection, "DELETE FROM ACTIVITYLOG WHERE (OBJECTID" + in + " OR USERID" + in + ") AND ACTIVITY <> ?", values);
					values.set(values.size() - 1, "REPOSITORY_DELETED");
					update(connection, "DELETE FROM SECURITYAUDITLOG WHERE (SITEID" + in + " OR USERID" + in + ") AND ACTION <> ?", values);
					update(connection, "DELETE FROM IMPORTLOG WHERE SITEID" + in, chunk);
				}
				if (!connection.getAutoCommit())
					connection.commit();
			}
			finally
			{
				connection.close();
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Unable to delete the log entries of a repository", e);
		}
	}

	private static void update(Connection connection, String sql, List<String> values) throws java.sql.SQLException
	{
		PreparedStatement statement = connection.prepareStatement(sql);
		try
		{
			for (int i = 0; i < values.size(); i++)
				statement.setString(i + 1, values.get(i));
			statement.executeUpdate();
		}
		finally
		{
			statement.close();
		}
	}
}
