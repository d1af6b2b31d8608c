/*
 * Models a document (CONTENT) with its versions (ContentText), replies, metrics, translation
 * requests and aliases, and answers which version to show, publish or translate. Most queries walk
 * the in-memory contentTextList and filter by locale (null meaning every locale) and by the
 * published, pending, minor-version and workflow-step flags. They rely on
 * ContentText.sortedByMajorAndMinorVersion to put the version treated as newest at index 0. Two
 * static paths bypass the editing context: importData writes an imported document through JDBC
 * statements on the caller's connection, and jdbcDeleteContent builds the ordered DELETE
 * statements that remove a document. The map built by
 * getAllZeroMinorVersionsSortedByLocaleAndMajorVersion feeds the two publishable-version checks.
 */
package com.renrevia.model;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

import com.renrevia.model.utilities.ContentImportWrapper;
import com.renrevia.model.utilities.PreparedStatementHelper;
import com.renrevia.model.utilities.logs.LogTableWriter;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Entity Content (table CONTENT).
 */
public class Content extends DatedEO
{
	public static String eoEntityName()
	{
		return "Content";
	}

	public String documentID()
	{
		return (String) storedValueForKey("documentID");
	}

	public NSTimestamp displayStartDate()
	{
		return (NSTimestamp) storedValueForKey("displayStartDate");
	}

	public void setDisplayStartDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "displayStartDate");
	}

	public NSTimestamp displayEndDate()
	{
		return (NSTimestamp) storedValueForKey("displayEndDate");
	}

	public void setDisplayEndDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "displayEndDate");
	}

	public boolean isModerated()
	{
		return isYes("moderated");
	}

	public void setIsModerated(boolean value)
	{
		setYes(value, "moderated");
	}

	public String userName()
	{
		return (String) storedValueForKey("userName");
	}

	public Content alias()
	{
		return (Content) storedValueForKey("alias");
	}

	public void setUserInformation(UserInformation value)
	{
		takeStoredValueForKey(value, "userInformation");
	}

	public ContentChannel contentChannel()
	{
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	public static String contentChannelKey()
	{
		return "contentChannel";
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	public static String localeKey()
	{
		return "locale";
	}

	public Site ownerSite()
	{
		return (Site) storedValueForKey("ownerSite");
	}

	public static String ownerSiteKey()
	{
		return "ownerSite";
	}

	public Content parent()
	{
		return (Content) storedValueForKey("parent");
	}

	public static String parentKey()
	{
		return "parent";
	}

	public Query query()
	{
		return (Query) storedValueForKey("query");
	}

	public static String queryKey()
	{
		return "query";
	}

	public NSArray<Content> children()
	{
		return (NSArray<Content>) storedValueForKey("children");
	}

	public NSArray<ContentText> contentTextList()
	{
		return (NSArray<ContentText>) storedValueForKey("contentTextList");
	}

	public NSArray<Content> relatedContents()
	{
		return (NSArray<Content>) storedValueForKey("relatedContents");
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { "contentTextList", "contentLocaleRequests", "contentMetrics", "tasks" };
	}

	/**
	 * caseLinks goes through the CASELINKCONTENT join table, and relatedContents through a join
	 * table as well; neither relationship is listed as owned.
	 */
	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "relatedContents", "caseLinks" };
	}

	public static Content getContentForDocumentID(EOEditingContext ec, Site site, String documentID)
	{
		// ownerSite is matched against the site's root parent, not the given site itself, so a
		// lookup from a sub-site finds documents stored under its top site; at most one row is
		// fetched.
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("documentID = %@ and ownerSite = %@", new NSArray(new Object[] { documentID, site.rootParent() }));
		NSArray found = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return found.count() > 0 ? (Content) found.objectAtIndex(0) : null;
	}

	public Content rootParent()
	{
		// Follows parent links up to the top document of a reply thread; a document without a
		// parent returns itself.
		Content content = this;
		while (content.parent() != null)
			content = content.parent();
		return content;
	}

	private NSArray versionsInLocale(Locale locale)
	{
		// A null locale keeps every version, and a null version list gives an empty result.
		NSMutableArray result = new NSMutableArray();
		NSArray texts = contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (locale == null || locale.equals(ct.locale()))
				result.addObject(ct);
		}
		return ContentText.sortedByMajorAndMinorVersion(result);
	}

	/** The newest version in the locale, or null. */
	public ContentText latestContentTextForLocale(Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		try
		{
			return latestInLocale(locale);
		}
		catch (RuntimeException e)
		{
			// Runtime failures while walking the versions are turned into the checked
			// CVDatabaseException for outside callers.
			throw new com.renrevia.foundation.exceptions.CVDatabaseException(e);
		}
	}

	/** As latestContentTextForLocale, for the model's own use. */
	ContentText latestInLocale(Locale locale)
	{
		NSArray versions = versionsInLocale(locale);
		// Index 0 of the sorted list is the version treated as newest; null when the locale has no
		// version.
		return versions.count() > 0 ? (ContentText) versions.objectAtIndex(0) : null;
	}

	/**
	 * The version shown in the locale: the published one, else (when pending ones may be
	 * shown) the pending one, else the newest.
	 */
	public ContentText currentDisplayContentText(Locale locale, boolean includePending)
	{
		// Example: versions 2.1 (pending), 2.0 (published) and 1.0 give 2.0, although 2.1 is
		// newer; with nothing published and includePending, the first pending version wins;
		// otherwise the newest is returned.
		NSArray versions = versionsInLocale(locale);
		for (int i = 0; i < versions.count(); i++)
		{
			if (((ContentText) versions.objectAtIndex(i)).isPublished())
				return (ContentText) versions.objectAtIndex(i);
		}
		if (includePending)
		{
			for (int i = 0; i < versions.count(); i++)
			{
				if (((ContentText) versions.objectAtIndex(i)).isPending())
					return (ContentText) versions.objectAtIndex(i);
			}
		}
		return versions.count() > 0 ? (ContentText) versions.objectAtIndex(0) : null;
	}

	/** The metrics record of the document that counts its views (the one without a tag), or null. */
	public ContentMetrics getDefaultMetric()
	{
		NSArray metrics = (NSArray) storedValueForKey("contentMetrics");
		for (int i = 0; metrics != null && i < metrics.count(); i++)
		{
			// The untagged record is the default; tagged ones are the custom metrics returned by
			// getCustomMetrics.
			if (((ContentMetrics) metrics.objectAtIndex(i)).tag() == null)
				return (ContentMetrics) metrics.objectAtIndex(i);
		}
		return null;
	}

	/** Prepares the document and (when asked) all its replies below it for deletion, deleting the replies. */
	public void traverseChildrenForDeletion(boolean deleteChildren) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// The children are copied first, because deleting a child may change the children
		// relationship while the loop is still walking it.
		NSArray children = children() == null ? NSArray.EmptyArray : new NSArray(children());
		for (int i = 0; i < children.count(); i++)
		{
			Content child = (Content) children.objectAtIndex(i);
			// Depth first: each child's own replies are handled before the child itself is
			// deleted, and this document is prepared only after all its children.
			child.traverseChildrenForDeletion(deleteChildren);
			if (deleteChildren)
				editingContext().deleteObject(child);
		}
		prepareForDeletion();
	}

	private static final Logger logger = Logger.getLogger(Content.class);

	private static String yesNo(boolean value)
	{
		return value ? yes() : no();
	}

	/** The values of the master identifier attributes in the XML, separated by blanks. */
	public static String masterIdentifiers(String xml, NSArray attributes)
	{
		// Null XML, null attributes or an empty attribute list give null, and so does an XML with
		// no non-blank values.
		if (xml == null || attributes == null || attributes.count() == 0)
			return null;
		StringBuilder sb = new StringBuilder();
		try
		{
			org.w3c.dom.Document doc = ContentValue.parse(xml);
			for (int i = 0; i < attributes.count(); i++)
			{
				String xpath = ((XMLSchemaAttribute) attributes.objectAtIndex(i)).xpath();
				// Each attribute's XPath is evaluated as a string against the parsed document; an
				// attribute without an XPath is skipped. Example: values " A1 ", "" and "B2" give
				// "A1 B2".
				String value = xpath == null ? null : javax.xml.xpath.XPathFactory.newInstance().newXPath().evaluate(xpath, doc);
				if (value != null && value.trim().length() > 0)
					sb.append(sb.length() > 0 ? " " : "").append(value.trim());
			}
		}
		catch (Exception e)
		{
			// Values gathered before a parse or XPath failure are still returned.
			logger.warn("Unable to read the master identifiers of an imported record", e);
		}
		return sb.length() > 0 ? sb.toString() : null;
	}

	private static void insertJoinRows(PreparedStatementHelper helper, String table, String otherColumn, String contentTextID, NSArray records) throws SQLException
	{
		// Each record gives one row pairing the version id with the record's guid; null or empty
		// records insert nothing.
		for (int i = 0; records != null && i < records.count(); i++)
		{
			PreparedStatement ps = helper.statementForSQL("INSERT INTO " + table + " (CONTENTTEXTID, " + otherColumn + ") VALUES (?, ?)");
			ps.setString(1, contentTextID);
			ps.setString(2, ((AbstractEO) records.objectAtIndex(i)).guid());
			ps.executeUpdate();
		}
	}

	/**
	 * Writes one imported document through the helper's connection (committed by the caller):
	 * the CONTENT row, its first CONTENTTEXT version (published, or pending at the workflow's
	 * first step), its categories, user groups and views, its history entry and, when
	 * published, its CONTENTTEXTPUB row.
	 */
	public static void importData(ContentImportWrapper w, PreparedStatementHelper helper) throws SQLException
	{
		NSTimestamp now = new NSTimestamp();
		// Missing dates fall back to the moment of import, and a missing owner falls back to the
		// importing user's id and name.
		NSTimestamp added = w.getDateAdded() != null ? w.getDateAdded() : now;
		NSTimestamp modified = w.getDateModified() != null ? w.getDateModified() : now;
		String ownerID = w.getOwner() != null ? w.getOwner().guid() : w.getUserID();
		String ownerName = w.getOwner() != null ? w.getOwner().fullName() : w.getUserName();
		// The wrapper must carry a channel; a null one throws NullPointerException before any row
		// is written.
		String channelID = w.getContentChannel().guid();
		boolean published = w.isPublish();
		// A version is pending only when it is not published and the wrapper has a workflow; the
		// step id is kept only for pending versions.
		boolean pending = !published && w.isHasWorkflow();
		String stepID = pending && w.getWorkflowStep() != null ? w.getWorkflowStep().guid() : null;

		PreparedStatement ps = helper.statementForSQL("INSERT INTO CONTENT (RECORDID, DATEADDED, DATEMODIFIED, DOCUMENTID, DISPLAYSTARTDATE, DISPLAYENDDATE, "
				+ "MODERATED, CHECKEDOUT, OWNERID, OWNERNAME, CONTENTCHANNELID, LOCALEID, OWNERSITEID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setString(1, w.getContentID());
		ps.setTimestamp(2, added);
		ps.setTimestamp(3, modified);
		ps.setString(4, w.getDocumentID());
		ps.setTimestamp(5, w.getDisplayStartDate());
		ps.setTimestamp(6, w.getDisplayEndDate());
		// An imported document starts neither moderated nor checked out.
		ps.setString(7, no());
		ps.setString(8, no());
		ps.setString(9, ownerID);
		ps.setString(10, ownerName);
		ps.setString(11, channelID);
		ps.setString(12, w.getLocaleID());
		ps.setString(13, w.getRepositoryID());
		ps.executeUpdate();

		ps = helper.statementForSQL("INSERT INTO CONTENTTEXT (RECORDID, DATEADDED, DATEMODIFIED, DOCUMENTID, ALIASID, MAJORVERSION, MINORVERSION, CREATEDATE, "
				+ "DISPLAYSTARTDATE, DISPLAYENDDATE, EVENTSTARTDATE, EVENTENDDATE, PUBLISHDATE, INDEXMASTERIDENTIFIERS, LATESTVERSION, PUBLISHED, PENDING, "
				+ "LOCALEID, CONTENTID, OWNERID, OWNERNAME, USERNAME, USERID, XML, METAXML, PRIORITYID, CONTENTCHANNELID, WFSTEPID, SITEID) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		ps.setString(1, w.getContentTextID());
		ps.setTimestamp(2, added);
		ps.setTimestamp(3, modified);
		ps.setString(4, w.getDocumentID());
		ps.setString(5, w.getAliasID());
		// A published import becomes version 1.0 and an unpublished one 0.1, so only the published
		// one counts as a major version.
		ps.setInt(6, published ? 1 : 0);
		ps.setInt(7, published ? 0 : 1);
		ps.setTimestamp(8, added);
		ps.setTimestamp(9, w.getDisplayStartDate());
		ps.setTimestamp(10, w.getDisplayEndDate());
		ps.setTimestamp(11, w.isEvent() ? w.getEventStartDate() : null);
		ps.setTimestamp(12, w.isEvent() ? w.getEventEndDate() : null);
		// The publish date is set only for published versions, to the import time.
		ps.setTimestamp(13, published ? now : null);
		ps.setString(14, masterIdentifiers(w.getXml(), w.getMasterIdentifierAtts()));
		// The first and only version of the document is also its latest.
		ps.setString(15, yes());
		ps.setString(16, yesNo(published));
		ps.setString(17, yesNo(pending));
		ps.setString(18, w.getLocaleID());
		ps.setString(19, w.getContentID());
		ps.setString(20, ownerID);
		ps.setString(21, ownerName);
		ps.setString(22, w.getUserName());
		ps.setString(23, w.getUserID());
		ps.setString(24, w.getXml());
		ps.setString(25, w.getMetaXml());
		ps.setString(26, w.getPriorityID());
		ps.setString(27, channelID);
		ps.setString(28, stepID);
		ps.setString(29, w.getRepositoryID());
		ps.executeUpdate();

		// Categories and user groups are both stored by their tag guid, while views are stored by
		// the site guid.
		insertJoinRows(helper, "CONTENTTEXTCATEGORY", "TAGID", w.getContentTextID(), w.getSelectedContentTags());
		insertJoinRows(helper, "CONTENTTEXTUSERGROUP", "TAGID", w.getContentTextID(), w.getSelectedSecurityTags());
		insertJoinRows(helper, "CONTENTTEXTVIEW", "SITEID", w.getContentTextID(), w.getSelectedSites());

		// A history row is written only when a status is given; its workflow step is null unless
		// the version is pending.
		if (w.getHistoryStatusID() != null)
		{
			ps = helper.statementForSQL("INSERT INTO CONTENTHISTORY (RECORDID, DATEADDED, DATEMODIFIED, CONTENTTEXTID, DESCLOOKUPCODEID, WORKFLOWSTEPID) VALUES (?, ?, ?, ?, ?, ?)");
			ps.setString(1, LogTableWriter.newRecordID());
			ps.setTimestamp(2, now);
			ps.setTimestamp(3, now);
			ps.setString(4, w.getContentTextID());
			ps.setString(5, w.getHistoryStatusID());
			ps.setString(6, stepID);
			ps.executeUpdate();
		}
		// Only a published version gets a CONTENTTEXTPUB row, keyed by a new record id and tying
		// the document, version and locale together.
		if (published)
		{
			ps = helper.statementForSQL("INSERT INTO CONTENTTEXTPUB (RECORDID, DATEADDED, DATEMODIFIED, DOCUMENTID, CONTENTTEXTID, CONTENTID, LOCALEID) VALUES (?, ?, ?, ?, ?, ?, ?)");
			ps.setString(1, LogTableWriter.newRecordID());
			ps.setTimestamp(2, now);
			ps.setTimestamp(3, now);
			ps.setString(4, w.getDocumentID());
			ps.setString(5, w.getContentTextID());
			ps.setString(6, w.getContentID());
			ps.setString(7, w.getLocaleID());
			ps.executeUpdate();
		}
	}

	/**
	 * The SQL statements that delete the document with all its versions and what belongs to
	 * them; with related, also its metrics, translation requests, attribute summaries and its
	 * links to related documents. The ids in the statements are record GUIDs read from the
	 * database, checked to hold only letters, digits, '-' and '_'.
	 */
	public static Vector jdbcDeleteContent(Content content, boolean related) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		String id = content.guid();
		// Because the id is joined into the SQL text, a null id or one with any other character is
		// refused with IllegalArgumentException before any statement is built.
		if (id == null || !id.matches("[A-Za-z0-9_-]+"))
			throw new IllegalArgumentException("Not a record id: " + id);
		// This subquery finds the document's versions, so the history, category, user group and
		// view deletes that use it must come before the CONTENTTEXT delete, or they would match
		// nothing.
		String texts = "(SELECT RECORDID FROM CONTENTTEXT WHERE CONTENTID = '" + id + "')";
		Vector sql = new Vector();
		sql.add("DELETE FROM CONTENTVALUE WHERE CONTENTID = '" + id + "'");
		sql.add("DELETE FROM CONTENTTEXTPUB WHERE CONTENTID = '" + id + "'");
		sql.add("DELETE FROM CONTENTHISTORY WHERE CONTENTTEXTID IN " + texts);
		sql.add("DELETE FROM CONTENTTEXTCATEGORY WHERE CONTENTTEXTID IN " + texts);
		sql.add("DELETE FROM CONTENTTEXTUSERGROUP WHERE CONTENTTEXTID IN " + texts);
		sql.add("DELETE FROM CONTENTTEXTVIEW WHERE CONTENTTEXTID IN " + texts);
		sql.add("DELETE FROM CONTENTTEXT WHERE CONTENTID = '" + id + "'");
		if (related)
		{
			sql.add("DELETE FROM CONTENTMETRICS WHERE CONTENTID = '" + id + "'");
			sql.add("DELETE FROM CONTENTLOCALEREQUEST WHERE CONTENTID = '" + id + "'");
			sql.add("DELETE FROM CONTENTATTRIBUTESUMMARY WHERE CONTENTID = '" + id + "'");
			// Links are removed in both directions, where this document is the source and where it
			// is the target.
			sql.add("DELETE FROM RELATEDCONTENT WHERE CONTENTID = '" + id + "' OR RELATEDCONTENTID = '" + id + "'");
		}
		// The CONTENT row goes last, after every row that refers to it, so whoever runs the
		// statements must keep the list's order.
		sql.add("DELETE FROM CONTENT WHERE RECORDID = '" + id + "'");
		return sql;
	}

	/** The replies below this document. */
	public NSArray childList()
	{
		return children();
	}

	/** The versions that are published or pending. */
	public NSArray allPublishedOrPendingContentTexts()
	{
		return allPublishedOrPendingContentTextsForLocale(null);
	}

	/** The versions in the locale (all locales for null) that are published or pending. */
	public NSArray allPublishedOrPendingContentTextsForLocale(Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray texts = contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			// A version counts when it is published or pending; versions that are neither are left
			// out.
			if ((locale == null || locale.equals(ct.locale())) && (ct.isPublished() || ct.isPending()))
				result.addObject(ct);
		}
		return result;
	}

	/** The versions with minor version 0, by locale, each list newest major version first; only locales that have some. */
	public Map<Locale, List<ContentText>> getAllZeroMinorVersionsSortedByLocaleAndMajorVersion()
	{
		Map<Locale, List<ContentText>> result = new HashMap<Locale, List<ContentText>>();
		// Sorting first keeps each locale's list in sorted order. Example: 3.0, 2.1, 2.0 and 1.0
		// in one locale give [3.0, 2.0, 1.0]; versions with a null or nonzero minor version are
		// skipped.
		NSArray texts = ContentText.sortedByMajorAndMinorVersion(contentTextList());
		for (int i = 0; i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (ct.minorVersion() == null || ct.minorVersion().intValue() != 0)
				continue;
			List<ContentText> list = result.get(ct.locale());
			if (list == null)
			{
				list = new ArrayList<ContentText>();
				result.put(ct.locale(), list);
			}
			list.add(ct);
		}
		return result;
	}

	/** True when the map (see getAllZeroMinorVersionsSortedByLocaleAndMajorVersion) holds a version in the locale that is not published and out of workflow. */
	public static boolean hasAtLeastOnePublishableContentTextInThisLocale(Locale locale, Map<Locale, List<ContentText>> versionsByLocale)
	{
		// A null map or a locale without an entry gives false.
		List<ContentText> list = versionsByLocale == null ? null : versionsByLocale.get(locale);
		for (int i = 0; list != null && i < list.size(); i++)
		{
			// Publishable means not published and with no workflow step left.
			if (!list.get(i).isPublished() && list.get(i).workflowStep() == null)
				return true;
		}
		return false;
	}

	/** True when the map holds a publishable version (as above) in a locale other than the given one. */
	public static boolean hasAtLeastOnePublishableContentTextInLocaleOtherThan(Locale locale, Map<Locale, List<ContentText>> versionsByLocale)
	{
		if (versionsByLocale == null)
			return false;
		for (Map.Entry<Locale, List<ContentText>> entry : versionsByLocale.entrySet())
		{
			// Example: with versions in "en" and "fr" and locale "en", only the "fr" list is
			// checked.
			if (!entry.getKey().equals(locale) && hasAtLeastOnePublishableContentTextInThisLocale(entry.getKey(), versionsByLocale))
				return true;
		}
		return false;
	}

	/** The active translation requests of the document. */
	public NSArray activeLocalizedRequests()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray requests = (NSArray) storedValueForKey("contentLocaleRequests");
		for (int i = 0; requests != null && i < requests.count(); i++)
		{
			ContentLocaleRequest request = (ContentLocaleRequest) requests.objectAtIndex(i);
			// A request is active when its activeRequest value equals the yes() value.
			if (yes().equals(request.valueForKey("activeRequest")))
				result.addObject(request);
		}
		return result;
	}

	/** A new active request (inserted, saved by the caller) to translate the version into the locale. */
	public ContentLocaleRequest createContentLocaleRequest(ContentText contentText, Locale locale)
	{
		ContentLocaleRequest request = new ContentLocaleRequest();
		// The request is inserted before relationships are set, so both sides of each relationship
		// are in the same editing context.
		editingContext().insertObject(request);
		// The request records the major and minor number of the version to translate from.
		request.takeStoredValueForKey(contentText.majorVersion(), "requestMajorVersion");
		request.takeStoredValueForKey(contentText.minorVersion(), "requestMinorVersion");
		request.setActiveRequest(yes());
		request.addObjectToBothSidesOfRelationshipWithKey(locale, "locale");
		addObjectToBothSidesOfRelationshipWithKey(request, "contentLocaleRequests");
		return request;
	}

	/** The documents that are aliases of this document. */
	public NSArray getAliasesReferencingThisContent(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return fetchCheckedWithQualifier(ec, eoEntityName(), equalsQualifier("alias", this));
	}

	/** The documents of the channel that have a pending version. */
	public static NSArray getContentForContentChannelAndPendingFlag(EOEditingContext ec, ContentChannel channel) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// Only pending versions of the channel are fetched; each document is returned once, in the
		// order its first pending version was fetched.
		NSArray texts = fetchCheckedWithQualifier(ec, ContentText.eoEntityName(), EOQualifier.qualifierWithQualifierFormat("contentChannel = %@ and pending = 'Y'", new NSArray(channel)));
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < texts.count(); i++)
		{
			Content content = ((ContentText) texts.objectAtIndex(i)).content();
			if (content != null && !result.containsObject(content))
				result.addObject(content);
		}
		return result;
	}

	/** The newest version, in the locale of the given version, of the top document of this thread. */
	public ContentText rootParentForContentText(ContentText contentText)
	{
		// Uses the top document of the thread and may return null when that document has no
		// version in the locale.
		return rootParent().latestInLocale(contentText.locale());
	}

	/** The newest version in each locale of the document. */
	public NSArray latestContentTextForAllLocales() throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		try
		{
			return latestInAllLocales();
		}
		catch (RuntimeException e)
		{
			throw new com.renrevia.foundation.exceptions.CVDatabaseException(e);
		}
	}

	/** As latestContentTextForAllLocales, for the model's own use. */
	NSArray latestInAllLocales()
	{
		NSMutableArray result = new NSMutableArray();
		NSMutableArray locales = new NSMutableArray();
		// One version per locale is kept, the first in sorted order. Example: en 2.0, fr 1.1, en
		// 1.0 give en 2.0 and fr 1.1.
		NSArray texts = ContentText.sortedByMajorAndMinorVersion(contentTextList());
		for (int i = 0; i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (!locales.containsObject(ct.locale()))
			{
				locales.addObject(ct.locale());
				result.addObject(ct);
			}
		}
		return result;
	}

	/** The major versions (n.0) in the locale (all locales for null) that are not published (pending or unpublished) and have passed their workflow (no step left), newest first. */
	public NSArray readyToPublishContentTextForLocale(Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray texts = ContentText.sortedByMajorAndMinorVersion(contentTextList());
		for (int i = 0; i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			// Example: 3.0 without a step qualifies, 3.1 does not (minor not 0), and 2.0 still at
			// a workflow step does not.
			if ((locale == null || locale.equals(ct.locale())) && !ct.isPublished() && ct.minorVersion() != null && ct.minorVersion().intValue() == 0
					&& ct.workflowStep() == null)
				result.addObject(ct);
		}
		return result;
	}

	public NSArray readyToPublishContentTextForAllLocales()
	{
		return readyToPublishContentTextForLocale(null);
	}

	/** The pending versions in the locale, sorted by the orderings. */
	public NSArray allPendingContentTextsForLocaleUsingOrdering(Locale locale, NSArray orderings) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray pending = new NSMutableArray();
		NSArray texts = contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (ct.isPending() && (locale == null || locale.equals(ct.locale())))
				pending.addObject(ct);
		}
		// Null orderings keep the versions in their stored order.
		return orderings == null ? pending : EOSortOrdering.sortedArrayUsingKeyOrderArray(pending, orderings);
	}

	/** The metrics records of the document that count a custom metric (a tag). */
	public NSArray getCustomMetrics()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray metrics = (NSArray) storedValueForKey("contentMetrics");
		for (int i = 0; metrics != null && i < metrics.count(); i++)
		{
			// A record with a tag is a custom metric, the complement of the untagged default
			// chosen by getDefaultMetric.
			if (((ContentMetrics) metrics.objectAtIndex(i)).tag() != null)
				result.addObject(metrics.objectAtIndex(i));
		}
		return result;
	}
}
