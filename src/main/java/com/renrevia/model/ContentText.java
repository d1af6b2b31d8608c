package com.renrevia.model;

import java.util.List;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSTimestamp;

/**
 * Entity ContentText (table CONTENTTEXT).
 */
public class ContentText extends DatedEO implements IContentText
{
	public static String eoEntityName()
	{
		return "ContentText";
	}

	/** A new text is version 1.0 until its creator numbers it (the message board's topics and messages keep that one version). */
	public void awakeFromInsertion(EOEditingContext ec)
	{
		super.awakeFromInsertion(ec);
		if (majorVersion() == null)
			setMajorVersion(Integer.valueOf(1));
		if (minorVersion() == null)
			setMinorVersion(Integer.valueOf(0));
	}

	public String documentID()
	{
		return (String) storedValueForKey("documentID");
	}

	public String aliasID()
	{
		return (String) storedValueForKey("aliasID");
	}

	public void setAliasID(String value)
	{
		takeStoredValueForKey(value, "aliasID");
	}

	public String answered()
	{
		return (String) storedValueForKey("answered");
	}

	public void setAnswered(String value)
	{
		takeStoredValueForKey(value, "answered");
	}

	public String basedLocaleID()
	{
		return (String) storedValueForKey("basedLocaleID");
	}

	public void setBasedLocaleID(String value)
	{
		takeStoredValueForKey(value, "basedLocaleID");
	}

	public Integer basedMajorVersion()
	{
		return (Integer) storedValueForKey("basedMajorVersion");
	}

	public void setBasedMajorVersion(Integer value)
	{
		takeStoredValueForKey(value, "basedMajorVersion");
	}

	public Integer basedMinorVersion()
	{
		return (Integer) storedValueForKey("basedMinorVersion");
	}

	public void setBasedMinorVersion(Integer value)
	{
		takeStoredValueForKey(value, "basedMinorVersion");
	}

	public Integer majorVersion()
	{
		return (Integer) storedValueForKey("majorVersion");
	}

	public void setMajorVersion(Integer value)
	{
		takeStoredValueForKey(value, "majorVersion");
	}

	public static String majorVersionKey()
	{
		return "majorVersion";
	}

	public Integer minorVersion()
	{
		return (Integer) storedValueForKey("minorVersion");
	}

	public void setMinorVersion(Integer value)
	{
		takeStoredValueForKey(value, "minorVersion");
	}

	public static String minorVersionKey()
	{
		return "minorVersion";
	}

	public String checkedOutById()
	{
		return (String) storedValueForKey("checkedOutById");
	}

	public NSTimestamp createDate()
	{
		return (NSTimestamp) storedValueForKey("createDate");
	}

	public static String createDateKey()
	{
		return "createDate";
	}

	public NSTimestamp displayStartDate()
	{
		return (NSTimestamp) storedValueForKey("displayStartDate");
	}

	public void setDisplayStartDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "displayStartDate");
	}

	public static String displayStartDateKey()
	{
		return "displayStartDate";
	}

	public NSTimestamp displayEndDate()
	{
		return (NSTimestamp) storedValueForKey("displayEndDate");
	}

	public void setDisplayEndDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "displayEndDate");
	}

	public NSTimestamp publishDate()
	{
		return (NSTimestamp) storedValueForKey("publishDate");
	}

	public void setPublishDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "publishDate");
	}

	public void setDisplayReviewDate(NSTimestamp value)
	{
		takeStoredValueForKey(value, "displayReviewDate");
	}

	/** The review date (column DISPLAYREVIEWDATE), under the key the content wrappers use. */
	public NSTimestamp reviewDate()
	{
		return (NSTimestamp) storedValueForKey("displayReviewDate");
	}

	public void setReviewDate(NSTimestamp value)
	{
		setDisplayReviewDate(value);
	}

	public NSTimestamp wfStepNotificationOverride()
	{
		return (NSTimestamp) storedValueForKey("wfStepNotificationOverride");
	}

	public void setWfStepNotificationOverride(NSTimestamp value)
	{
		takeStoredValueForKey(value, "wfStepNotificationOverride");
	}

	public String indexMasterIdentifiers()
	{
		return (String) storedValueForKey("indexMasterIdentifiers");
	}

	public void setIndexMasterIdentifiers(String value)
	{
		takeStoredValueForKey(value, "indexMasterIdentifiers");
	}

	public static String indexMasterIdentifiersKey()
	{
		return "indexMasterIdentifiers";
	}

	public String latestVersionFlag()
	{
		return (String) storedValueForKey("latestVersion");
	}

	public String localeID()
	{
		return (String) storedValueForKey("localeID");
	}

	public static String localeIDKey()
	{
		return "localeID";
	}

	public String ownerID()
	{
		return (String) storedValueForKey("ownerID");
	}

	public String ownerName()
	{
		return (String) storedValueForKey("ownerName");
	}

	public void setOwnerName(String value)
	{
		takeStoredValueForKey(value, "ownerName");
	}

	public String userName()
	{
		return (String) storedValueForKey("userName");
	}

	public String xml()
	{
		return (String) storedValueForKey("xml");
	}

	public void setXml(String value)
	{
		takeStoredValueForKey(value, "xml");
	}

	public void setPriority(LookupCode value)
	{
		takeStoredValueForKey(value, "priority");
	}

	/** The priority (a PRIORITY lookup code), under the key the content wrappers use. */
	public LookupCode priorityLevel()
	{
		return (LookupCode) storedValueForKey("priority");
	}

	public void setPriorityLevel(LookupCode value)
	{
		setPriority(value);
	}

	public Content content()
	{
		return (Content) storedValueForKey("content");
	}

	public static String contentKey()
	{
		return "content";
	}

	public ContentChannel contentChannel()
	{
		return (ContentChannel) storedValueForKey("contentChannel");
	}

	public Locale locale()
	{
		return (Locale) storedValueForKey("locale");
	}

	public static String localeKey()
	{
		return "locale";
	}

	public UserInformation owner()
	{
		return (UserInformation) storedValueForKey("owner");
	}

	public UserInformation userInformation()
	{
		return (UserInformation) storedValueForKey("userInformation");
	}

	public void setUserInformation(UserInformation value)
	{
		takeStoredValueForKey(value, "userInformation");
	}

	public WorkflowStep workflowStep()
	{
		return (WorkflowStep) storedValueForKey("workflowStep");
	}

	public void setWorkflowStep(WorkflowStep value)
	{
		takeStoredValueForKey(value, "workflowStep");
	}

	public static String workflowStepKey()
	{
		return "workflowStep";
	}

	public Site site()
	{
		return (Site) storedValueForKey("site");
	}

	public NSArray<Tag> categories()
	{
		return (NSArray<Tag>) storedValueForKey("categories");
	}

	public NSArray<Tag> userGroups()
	{
		return (NSArray<Tag>) storedValueForKey("userGroups");
	}

	public static String userGroupsKey()
	{
		return "userGroups";
	}

	public NSArray<Site> views()
	{
		return (NSArray<Site>) storedValueForKey("views");
	}

	public static String viewsKey()
	{
		return "views";
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "categories", "userGroups", "views" };
	}

	/** Set while the user saves and goes on editing; not stored. */
	private boolean saveAndContinueClicked = false;

	public static String contentIDNonClassKey()
	{
		return "contentID";
	}

	public void setSaveAndContinueClicked(boolean value)
	{
		saveAndContinueClicked = value;
	}

	public boolean saveAndContinueClicked()
	{
		return saveAndContinueClicked;
	}

	public boolean isPublished()
	{
		return isYes("published");
	}

	public boolean isPending()
	{
		return isYes("pending");
	}

	public boolean isLatestVersion()
	{
		return isYes("latestVersion");
	}

	public boolean isBaseLocale()
	{
		return content() != null && locale() != null && locale().equals(content().locale());
	}

	public boolean isCheckedOut()
	{
		String by = checkedOutById();
		return by != null && by.length() > 0;
	}

	public boolean isCheckedOutByOtherUser(UserInformation user)
	{
		return isCheckedOut() && (user == null || !checkedOutById().equals(user.guid()));
	}

	public boolean isChannelCheckoutEnabledAndIsCheckedOut()
	{
		return contentChannel() != null && contentChannel().checkoutEnabled() && isCheckedOut();
	}

	public boolean isExpired()
	{
		return displayEndDate() != null && displayEndDate().before(new NSTimestamp());
	}

	/** "major.minor". */
	public String version()
	{
		return (majorVersion() == null ? "0" : majorVersion().toString()) + "." + (minorVersion() == null ? "0" : minorVersion().toString());
	}

	public String prettyPrintVersion()
	{
		return version();
	}

	public IContentText.Status status()
	{
		if (isPublished())
			return isExpired() ? IContentText.Status.EXPIRED : IContentText.Status.PUBLISHED;
		if (isPending())
			return IContentText.Status.PENDING;
		if (aliasID() != null && aliasID().length() > 0)
			return IContentText.Status.REDIRECTED;
		return IContentText.Status.UNPUBLISHED;
	}

	public IContentText.StatusDetails statusAndVersion()
	{
		return new IContentText.StatusDetails(status(), version());
	}

	public NSTimestamp contentRecordDateAdded()
	{
		return content() == null ? null : content().dateAdded();
	}

	public NSTimestamp contentRecordDateModified()
	{
		return content() == null ? null : content().dateModified();
	}

	public ContentText latestVersionContentText() throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return content().latestContentTextForLocale(locale());
	}

	public ContentText latestVersionContentTextForLocale(Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return content().latestContentTextForLocale(locale);
	}

	/** The published record of this version, or null. */
	public ContentTextPub currentContentTextPub()
	{
		NSArray pubs = (NSArray) storedValueForKey("contentTextPubs");
		return pubs != null && pubs.count() > 0 ? (ContentTextPub) pubs.objectAtIndex(pubs.count() - 1) : null;
	}

	public boolean canModifyThisContentTextInstance(UserInformation user)
	{
		return contentChannel() != null && user.hasModifyPrivilegeForContentChannel(contentChannel()) && !isCheckedOutByOtherUser(user);
	}

	/** A user may view the document when it is limited to no views or to one of the user's views. */
	public boolean userCanViewDocument(UserInformation user)
	{
		if (user.isSuperUserOrAdminOrSupportOrSiteAdmin() || views() == null || views().count() == 0)
			return true;
		NSArray userViews = user.views();
		for (int i = 0; userViews != null && i < userViews.count(); i++)
		{
			if (views().containsObject(userViews.objectAtIndex(i)))
				return true;
		}
		return false;
	}

	/** Takes over the document's id, channel, site and dates. */
	public void copyDatafromContentRecord(Content c)
	{
		takeStoredValueForKey(c.documentID(), "documentID");
		takeStoredValueForKey(c.contentChannel(), "contentChannel");
		takeStoredValueForKey(c.ownerSite(), "site");
		setDisplayStartDate(c.displayStartDate());
		setDisplayEndDate(c.displayEndDate());
	}

	/**
	 * Publishes this version (or marks it pending when publish is false) and records the
	 * published copy; unless keepOtherVersionsPublished, the other versions in this locale stop
	 * being published.
	 */
	public ContentTextPub publishRecord(boolean publish, boolean keepOtherVersionsPublished)
	{
		EOEditingContext ec = editingContext();
		if (!keepOtherVersionsPublished && content() != null)
		{
			NSArray texts = content().contentTextList();
			for (int i = 0; texts != null && i < texts.count(); i++)
			{
				ContentText other = (ContentText) texts.objectAtIndex(i);
				if (other != this && locale() != null && locale().equals(other.locale()) && other.isPublished())
					other.unpublishThisVersion();
			}
		}
		setYes(publish, "published");
		setYes(!publish, "pending");
		if (!publish)
			return null;
		setPublishDate(new NSTimestamp());
		ContentTextPub pub = new ContentTextPub();
		ec.insertObject(pub);
		pub.takeStoredValueForKey(documentID(), "documentID");
		pub.addObjectToBothSidesOfRelationshipWithKey(this, "contentText");
		pub.addObjectToBothSidesOfRelationshipWithKey(content(), "content");
		pub.addObjectToBothSidesOfRelationshipWithKey(locale(), "locale");
		return pub;
	}

	/** Stops publishing this version and removes its published copies. */
	public void unpublishThisVersion()
	{
		setYes(false, "published");
		NSArray pubs = (NSArray) storedValueForKey("contentTextPubs");
		pubs = pubs == null ? NSArray.EmptyArray : new NSArray(pubs);
		for (int i = 0; i < pubs.count(); i++)
		{
			ContentTextPub pub = (ContentTextPub) pubs.objectAtIndex(i);
			pub.removeDependents();
			removeObjectFromBothSidesOfRelationshipWithKey(pub, "contentTextPubs");
			editingContext().deleteObject(pub);
		}
	}

	protected String[] ownedRelationshipKeys()
	{
		return new String[] { "contentTextPubs", "contentHistories" };
	}

	/** The versions, newest (highest major, then minor version) first. */
	public static NSArray sortedByMajorAndMinorVersion(NSArray versions)
	{
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(versions == null ? NSArray.EmptyArray : versions, new NSArray(new Object[] {
				EOSortOrdering.sortOrderingWithKey("majorVersion", EOSortOrdering.CompareDescending),
				EOSortOrdering.sortOrderingWithKey("minorVersion", EOSortOrdering.CompareDescending) }));
	}

	/** The versions with the given GUIDs, in the order of the list. */
	public static NSArray contentTextListForGuidList(EOEditingContext ec, List<String> guids)
	{
		return objectsForIDs(ec, eoEntityName(), new NSArray(guids.toArray()));
	}

	/** The latest versions of the channel's documents in the locale (only published or pending ones when latestOnly is false). */
	public static NSArray latestContentTextsInLocale(EOEditingContext ec, ContentChannel channel, Locale locale, boolean latestOnly)
	{
		String format = latestOnly ? "contentChannel = %@ and locale = %@ and latestVersion = 'Y'"
				: "contentChannel = %@ and locale = %@ and (published = 'Y' or pending = 'Y')";
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat(format, new NSArray(new Object[] { channel, locale })));
	}

	/** The latest base-locale versions of the channel's documents with an open translation request into the destination locale. */
	public static NSArray pendingTranslationRequestsForLocaleInChannel(EOEditingContext ec, ContentChannel channel, Locale baseLocale, Locale destinationLocale)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("activeRequest = 'Y' and dateTranslated = nil and locale = %@ and content.contentChannel = %@",
				new NSArray(new Object[] { destinationLocale, channel }));
		NSArray requests = fetchWithQualifier(ec, ContentLocaleRequest.eoEntityName(), q);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < requests.count(); i++)
		{
			Content content = (Content) ((ContentLocaleRequest) requests.objectAtIndex(i)).valueForKey("content");
			ContentText latest = content == null ? null : content.latestInLocale(baseLocale);
			if (latest != null && !result.containsObject(latest))
				result.addObject(latest);
		}
		return result;
	}

	/**
	 * The versions of the channel's documents in the locale and in one of the sites, optionally
	 * only published ones, only latest ones, and only those in one of the given workflow steps.
	 */
	public static NSArray contentTextsForContentChannelAndSitesAndLocale(ContentChannel channel, NSArray sites, Locale locale, EOEditingContext ec,
			boolean publishedOnly, boolean latestOnly, NSArray workflowSteps, boolean usesDistinct) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray and = new NSMutableArray();
		and.addObject(equalsQualifier("contentChannel", channel));
		and.addObject(equalsQualifier("locale", locale));
		if (sites != null && sites.count() > 0)
		{
			NSMutableArray or = new NSMutableArray();
			for (int i = 0; i < sites.count(); i++)
				or.addObject(equalsQualifier("site", sites.objectAtIndex(i)));
			and.addObject(new com.webobjects.eocontrol.EOOrQualifier(or));
		}
		if (publishedOnly)
			and.addObject(equalsQualifier("published", yes()));
		if (latestOnly)
			and.addObject(equalsQualifier("latestVersion", yes()));
		// the versions standing in one of the given workflow steps (the nav bar's records in workflow)
		if (workflowSteps != null)
		{
			NSMutableArray or = new NSMutableArray();
			for (int i = 0; i < workflowSteps.count(); i++)
				or.addObject(equalsQualifier("workflowStep", workflowSteps.objectAtIndex(i)));
			and.addObject(new com.webobjects.eocontrol.EOOrQualifier(or));
		}
		return fetchCheckedWithQualifierAndSortOrdering(ec, eoEntityName(), new com.webobjects.eocontrol.EOAndQualifier(and), null, usesDistinct, 0);
	}

	/** True when the document is an alias of this version's document, or this version's document an alias of it. */
	public boolean isContentLinkedToAlias(EOEditingContext ec, Content other)
	{
		Content mine = content();
		if (mine == null || other == null)
			return false;
		return mine.equals(other.alias()) || other.equals(mine.alias());
	}

	/** The newest versions, in the locale, of the documents that are aliases of this version's document. */
	public NSArray allContentLinkedToAlias(EOEditingContext ec, Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		if (content() == null)
			return result;
		NSArray aliases = fetchWithQualifier(ec, Content.eoEntityName(), equalsQualifier("alias", content()));
		for (int i = 0; i < aliases.count(); i++)
		{
			ContentText latest = ((Content) aliases.objectAtIndex(i)).latestInLocale(locale);
			if (latest != null)
				result.addObject(latest);
		}
		return result;
	}

	/** "major.minor" of the version this translation is based on, or an empty text. */
	public String prettyPrintTranslationBasedVersion()
	{
		if (basedMajorVersion() == null || basedMinorVersion() == null)
			return "";
		return basedMajorVersion() + "." + basedMinorVersion();
	}

	/** The published version of the document in the locale, or null. */
	public ContentText getPublishedVersionForLocale(Locale locale)
	{
		NSArray texts = content() == null ? null : content().contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (ct.isPublished() && locale != null && locale.equals(ct.locale()))
				return ct;
		}
		return null;
	}

	/** The newest history entry of the version, or null. */
	public static ContentHistory getLastContentHistory(EOEditingContext ec, ContentText contentText)
	{
		NSArray history = fetchRecords(ec, ContentHistory.eoEntityName(), equalsQualifier("contentText", contentText),
				new NSArray(EOSortOrdering.sortOrderingWithKey("dateAdded", EOSortOrdering.CompareDescending)), false, 1);
		return history.count() > 0 ? (ContentHistory) history.objectAtIndex(0) : null;
	}

	public static ContentText contentTextForGuid(EOEditingContext ec, String guid) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return (ContentText) objectForID(ec, eoEntityName(), guid);
	}

	/** The versions with the GUIDs, in their order. */
	public static NSArray contentTextArrayForGuids(EOEditingContext ec, NSArray guids)
	{
		return objectsForIDs(ec, eoEntityName(), guids);
	}

	/** The versions in the locale of the document (other than the given version) with a major version below the given one; only unpublished ones unless all. */
	public static NSArray contentTextForContentAndLessThanMajorVersion(EOEditingContext ec, ContentText contentText, Integer majorVersion, boolean all)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray texts = contentText.content().contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (ct != contentText && ct.locale() != null && ct.locale().equals(contentText.locale()) && ct.majorVersion() != null
					&& ct.majorVersion().intValue() < majorVersion.intValue() && (all || !(ct.isPublished() || ct.isPending())))
				result.addObject(ct);
		}
		return result;
	}

	/** The versions of the document with the major version and a lower minor version. */
	public static NSArray contentTextForContentAndMajorVersionAndLessThanMinorVersion(EOEditingContext ec, Content content, Integer majorVersion, Integer minorVersion)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray texts = content.contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (majorVersion.equals(ct.majorVersion()) && ct.minorVersion() != null && ct.minorVersion().intValue() < minorVersion.intValue())
				result.addObject(ct);
		}
		return result;
	}

	/** The versions of the document in the locale with a minor version other than 0 that are neither published nor pending. */
	public static NSArray minorVersionsContentTextsForContentAndLocale(EOEditingContext ec, Content content, Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray texts = content.contentTextList();
		for (int i = 0; texts != null && i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			if (locale.equals(ct.locale()) && ct.minorVersion() != null && ct.minorVersion().intValue() != 0 && !ct.isPublished() && !ct.isPending())
				result.addObject(ct);
		}
		return result;
	}

	/** The newest versions, in the locale, of the documents that may be seen in one of the sites (all for no sites). */
	public static NSArray contentTextListForContentListAndLocaleAndSites(EOEditingContext ec, NSArray contents, NSArray sites, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; contents != null && i < contents.count(); i++)
		{
			ContentText latest = ((Content) contents.objectAtIndex(i)).latestInLocale(locale);
			if (latest == null)
				continue;
			NSArray views = latest.views();
			boolean visible = sites == null || sites.count() == 0 || views == null || views.count() == 0;
			for (int j = 0; !visible && j < sites.count(); j++)
				visible = views.containsObject(sites.objectAtIndex(j));
			if (visible)
				result.addObject(latest);
		}
		return result;
	}

	/** The newest version of the document in the locale, or null. */
	public static ContentText localizedPeerByLocaleAndContent(EOEditingContext ec, Content content, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return content == null ? null : content.latestContentTextForLocale(locale);
	}

	/** The newest versions, in the locale, of the replies to the parent's document. */
	public static NSArray localizedChildrenForParent(EOEditingContext ec, ContentText parent, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		try
		{
			return childrenInLocale(parent, locale);
		}
		catch (RuntimeException e)
		{
			throw new com.renrevia.foundation.exceptions.CVDatabaseException(e);
		}
	}

	private static NSArray childrenInLocale(ContentText parent, Locale locale)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray children = parent.content().children();
		for (int i = 0; children != null && i < children.count(); i++)
		{
			ContentText latest = ((Content) children.objectAtIndex(i)).latestInLocale(locale);
			if (latest != null)
				result.addObject(latest);
		}
		return sortedByCreateDate(result);
	}

	public static int localizedChildCountForParent(EOEditingContext ec, ContentText parent, Locale locale)
	{
		return childrenInLocale(parent, locale).count();
	}

	private static NSArray sortedByCreateDate(NSArray texts)
	{
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(texts, new NSArray(EOSortOrdering.sortOrderingWithKey("createDate", EOSortOrdering.CompareAscending)));
	}

	/** The newest versions, in the locale, of the FAQ questions of the site's repository not yet placed under a topic. */
	public static NSArray unassignedFaqList(EOEditingContext ec, Locale locale, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		ContentChannel faq = ContentChannel.faq(ec);
		NSMutableArray result = new NSMutableArray();
		if (faq == null)
			return result;
		NSArray contents = fetchCheckedWithQualifier(ec, Content.eoEntityName(), EOQualifier.qualifierWithQualifierFormat("contentChannel = %@ and ownerSite = %@ and parent = nil",
				new NSArray(new Object[] { faq, site.rootParent() })));
		for (int i = 0; i < contents.count(); i++)
		{
			ContentText latest = ((Content) contents.objectAtIndex(i)).latestInLocale(locale);
			if (latest != null)
				result.addObject(latest);
		}
		return sortedByCreateDate(result);
	}

	/**
	 * The versions of the channel in the repository whose document id or master identifiers
	 * contain the text, visible in one of the sites (all for none), in the locale; only the
	 * newest version of each document when latestOnly, else only published ones (publishedFlag Y).
	 */
	public static NSArray searchResultsForDocId(EOEditingContext ec, String text, String channelID, String repositoryID, String publishedFlag, NSArray sites, Locale locale,
			boolean latestOnly) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray and = new NSMutableArray();
		and.addObject(EOQualifier.qualifierWithQualifierFormat("documentID caseInsensitiveLike %@ or indexMasterIdentifiers caseInsensitiveLike %@",
				new NSArray(new Object[] { "*" + text + "*", "*" + text + "*" })));
		and.addObject(equalsQualifier("contentChannel.recordID", channelID));
		Site repository = (Site) objectForID(ec, Site.eoEntityName(), repositoryID);
		if (repository != null)
			and.addObject(equalsQualifier("content.ownerSite", repository.rootParent()));
		if (locale != null)
			and.addObject(equalsQualifier("locale", locale));
		if (latestOnly)
			and.addObject(equalsQualifier("latestVersion", yes()));
		else if (publishedFlag != null)
			and.addObject(equalsQualifier("published", publishedFlag));
		NSArray found = fetchCheckedWithQualifier(ec, eoEntityName(), new com.webobjects.eocontrol.EOAndQualifier(and));
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < found.count(); i++)
		{
			ContentText ct = (ContentText) found.objectAtIndex(i);
			NSArray views = ct.views();
			boolean visible = sites == null || sites.count() == 0 || views == null || views.count() == 0;
			for (int j = 0; !visible && j < sites.count(); j++)
				visible = views.containsObject(sites.objectAtIndex(j));
			if (visible)
				result.addObject(ct);
		}
		return result;
	}

	public boolean isSaveAndContinueClicked()
	{
		return saveAndContinueClicked;
	}

	/** The locale this translation is based on, or null. */
	public Locale basedLocale()
	{
		return basedLocaleID() == null || editingContext() == null ? null : Locale.localeWithCodeOrID(editingContext(), basedLocaleID());
	}

	public boolean isUserhasModifyPrivilege(UserInformation user)
	{
		return contentChannel() != null && user.hasModifyPrivilegeForContentChannel(contentChannel());
	}

	/** The user may change this version: modify privilege and not checked out by someone else. */
	public boolean isUpdateable(UserInformation user)
	{
		return canModifyThisContentTextInstance(user);
	}

	/** Check-out applies on the channel, the user may modify, and nobody else holds the version. */
	public boolean canCheckInOrCheckOutThisContentTextInstance(UserInformation user)
	{
		return contentChannel() != null && contentChannel().channelAllowsCheckOut() && isUserhasModifyPrivilege(user)
				&& (!isCheckedOutByOtherUser(user) || user.isSuperUserOrAdminOrSupportOrSiteAdmin());
	}

	public boolean canPublishThisContentTextInstance(UserInformation user)
	{
		return contentChannel() != null && user.mayPublishInContentChannelAndLocale(contentChannel(), locale()) && !isCheckedOutByOtherUser(user);
	}

	public void checkOutContent(UserInformation user)
	{
		takeStoredValueForKey(user.guid(), "checkedOutById");
	}

	public void checkInContent()
	{
		takeStoredValueForKey(null, "checkedOutById");
	}

	/** The newest versions of the document in the other locales. */
	public NSArray contentTextLocalizedPeerArray() throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray result = new NSMutableArray();
		NSArray latest = content().latestInAllLocales();
		for (int i = 0; i < latest.count(); i++)
		{
			ContentText ct = (ContentText) latest.objectAtIndex(i);
			if (locale() == null || !locale().equals(ct.locale()))
				result.addObject(ct);
		}
		return result;
	}

	/** The newest version of the document in each locale. */
	public static NSArray latestContentTextInAllLocales(Content content)
	{
		return content.latestInAllLocales();
	}

	/** Makes the user the owner of this version and of its document. */
	public void setOwnerInformation(UserInformation user)
	{
		takeStoredValueForKey(user, "owner");
		takeStoredValueForKey(user.fullName(), "ownerName");
		if (content() != null)
		{
			content().takeStoredValueForKey(user.guid(), "ownerID");
			content().takeStoredValueForKey(user.fullName(), "ownerName");
		}
	}
}
