package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity ContentChannel (table CONTENTCHANNEL).
 */
public class ContentChannel extends AbstractResourceOwner
{
	public static String eoEntityName()
	{
		return "ContentChannel";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public Integer counter()
	{
		return (Integer) storedValueForKey("counter");
	}

	public String counterPrefix()
	{
		return (String) storedValueForKey("counterPrefix");
	}

	public String workFlowID()
	{
		return (String) storedValueForKey("workFlowID");
	}

	public boolean channelHasTalkBack()
	{
		return isYes("talkBack");
	}

	public boolean viewsAffectsWorkflow()
	{
		return isYes("viewsAffectWorkflow");
	}

	public boolean categoriesAffectsWorkflow()
	{
		return isYes("categoriesAffectWorkflow");
	}

	public boolean userGroupsAffectsWorkflow()
	{
		return isYes("userGroupsAffectWorkflow");
	}

	public boolean displayDatesAffectsWorkflow()
	{
		return isYes("displayDatesAffectWorkflow");
	}

	public boolean eventDatesAffectsWorkflow()
	{
		return isYes("eventDatesAffectWorkflow");
	}

	public boolean showContentEntryField()
	{
		return isYes("showContentEntryField");
	}

	public boolean showMetaDataEntryField()
	{
		return isYes("showMetaDataEntryField");
	}

	public boolean channelHasRelatedContent()
	{
		return isYes("relatedContent");
	}

	public boolean isRemoveVersions()
	{
		return isYes("removeVersions");
	}

	public boolean requiredCategoriesInProperties()
	{
		return isYes("requiredCategoriesInProperties");
	}

	/** The stored flag (Y/N) of requiredCategoriesInProperties, under the key the channel page uses. */
	public String categoriesRequired()
	{
		return (String) storedValueForKey("requiredCategoriesInProperties");
	}

	public void setCategoriesRequired(String value)
	{
		takeStoredValueForKey(value, "requiredCategoriesInProperties");
	}

	public boolean requiredUserGroupsInProperties()
	{
		return isYes("requiredUserGroupsInProperties");
	}

	public boolean restrictUserGroupsSelection()
	{
		return isYes("restrictUserGroupsSelection");
	}

	public Integer reviewDate()
	{
		return (Integer) storedValueForKey("reviewDate");
	}

	public Integer validTimeFrame()
	{
		return (Integer) storedValueForKey("validTimeFrame");
	}

	public NSArray<Tag> metricTags()
	{
		return (NSArray<Tag>) storedValueForKey("metricTags");
	}

	public NSArray<Tag> requiredCategories()
	{
		return (NSArray<Tag>) storedValueForKey("requiredCategories");
	}

	public Survey rating()
	{
		return (Survey) storedValueForKey("rating");
	}

	public NSArray<Locale> translationRequestLocales()
	{
		return (NSArray<Locale>) storedValueForKey("translationLocales");
	}

	public boolean channelIsEvent()
	{
		return isYes("isEvent");
	}

	public boolean restrictEditingToCurrentStepHolders()
	{
		return isYes("restrictEditing");
	}

	public boolean checkoutEnabled()
	{
		return isYes("checkoutEnabled");
	}

	public Site site()
	{
		return (Site) storedValueForKey("site");
	}

	public LookupCode lookupCode()
	{
		return (LookupCode) storedValueForKey("lookupCode");
	}

	public Workflow workflow()
	{
		return (Workflow) storedValueForKey("workflow");
	}

	public NSArray<ContentChannelPrivilege> contentChannelPrivileges()
	{
		return (NSArray<ContentChannelPrivilege>) storedValueForKey("contentChannelPrivileges");
	}

	public NSArray<ContentPreviewUrl> contentPreviewUrls()
	{
		return (NSArray<ContentPreviewUrl>) storedValueForKey("contentPreviewUrls");
	}

	public NSArray<XMLSchema> xmlSchemas()
	{
		return (NSArray<XMLSchema>) storedValueForKey("xmlSchemas");
	}

	public NSArray<Tag> tags()
	{
		return (NSArray<Tag>) storedValueForKey("tags");
	}

	public NSArray<Content> allContent()
	{
		return (NSArray<Content>) storedValueForKey("allContent");
	}

	public NSArray<ContentChannelResource> contentChannelResources()
	{
		return (NSArray<ContentChannelResource>) storedValueForKey("contentChannelResources");
	}

	protected String resourcesKey()
	{
		return "contentChannelResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new ContentChannelResource();
	}

	/** A channel goes with its schemas, preview URLs and privileges. */
	protected String[] ownedRelationshipKeys()
	{
		return new String[] { resourcesKey(), "xmlSchemas", "contentPreviewUrls", "contentChannelPrivileges" };
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "metricTags", "requiredCategories", "translationLocales", "tags", "userGroups" };
	}

	private static final String SYSTEM_TYPE = "SYSTEM";
	private static final String SITE_TYPE = "SITE";
	private static final String EXTERNAL_TYPE = "EXTERNAL";
	private static final String EVENT_TYPE = "EVENT";

	private boolean isOfType(String systemValue)
	{
		LookupCode code = lookupCode();
		return code != null && systemValue.equalsIgnoreCase((String) code.valueForKey("systemValue"));
	}

	public boolean isSystemType()
	{
		return isOfType(SYSTEM_TYPE);
	}

	public boolean isSiteType()
	{
		return isOfType(SITE_TYPE);
	}

	public boolean isExternalType()
	{
		return isOfType(EXTERNAL_TYPE);
	}

	/** The channels of the system type (not owned by a repository). */
	public static NSArray systemChannels(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return fetchCheckedWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("lookupCode.systemValue caseInsensitiveLike %@", new NSArray(SYSTEM_TYPE)));
	}

	/** The channels of the site's repository, sorted by their names in the locale. */
	public static NSArray allForSiteInLocale(EOEditingContext ec, Locale locale, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return sortByName(fetchCheckedWithQualifier(ec, eoEntityName(), equalsQualifier("site", site.rootParent())), locale);
	}

	public boolean hasWorkflow()
	{
		return workflow() != null;
	}

	/** The schema types (lookup code system values) of a channel's document and metadata schemas. */
	public static final String RESPONSE_SCHEMA_TYPE = "RESPONSE";
	public static final String METADATA_SCHEMA_TYPE = "META";

	/** The reference key of the system channel that holds the FAQ topics. */
	public static final String FAQ_TOPIC_KEY = "FAQTOPIC";

	private XMLSchema schemaOfType(String type)
	{
		NSArray schemas = xmlSchemas();
		for (int i = 0; schemas != null && i < schemas.count(); i++)
		{
			XMLSchema schema = (XMLSchema) schemas.objectAtIndex(i);
			if (schema.schemaType() != null && type.equalsIgnoreCase((String) schema.schemaType().valueForKey("systemValue")))
				return schema;
		}
		return null;
	}

	/** The schema that describes the channel's documents, or null. */
	public XMLSchema responseSchema()
	{
		return schemaOfType(RESPONSE_SCHEMA_TYPE);
	}

	/** The channel's metadata schema, or null. */
	public XMLSchema metaDataSchema()
	{
		return schemaOfType(METADATA_SCHEMA_TYPE);
	}

	public boolean hasMetaDataSchema()
	{
		return metaDataSchema() != null;
	}

	private static NSArray searchableNonFileAttributes(XMLSchema schema)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray atts = schema == null ? null : schema.schemaAttributes();
		for (int i = 0; atts != null && i < atts.count(); i++)
		{
			XMLSchemaAttribute att = (XMLSchemaAttribute) atts.objectAtIndex(i);
			if (att.isSearchable() && !att.isFile())
				result.addObject(att);
		}
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(result, new NSArray(EOSortOrdering.sortOrderingWithKey("sortOrder", EOSortOrdering.CompareAscending)));
	}

	/** The searchable attributes, other than files, of the channel's document schema. */
	public static NSArray searchableNonFileXMLSchemaAttributesForContentChannelObject(ContentChannel channel)
	{
		return searchableNonFileAttributes(channel.responseSchema());
	}

	/** The searchable attributes, other than files, of the channel's metadata schema. */
	public static NSArray searchableNonFileMetaSchemaAttributesForContentChannelObject(ContentChannel channel)
	{
		return searchableNonFileAttributes(channel.metaDataSchema());
	}

	/** The system channel that holds the FAQ topics, or null. */
	public static ContentChannel faqTopic(EOEditingContext ec)
	{
		return systemChannel(ec, FAQ_TOPIC_KEY);
	}

	/** The channels of the site's repository whose documents can be recommended, sorted by name. */
	public static NSArray contentChannelForRecommendations(EOEditingContext ec, Site site, Locale locale) throws CVDatabaseException
	{
		return allForSiteInLocale(ec, locale, site);
	}

	/** The channels for recommendations on which the user has the modify privilege. */
	public static NSArray contentChannelsForRecommendationsAndUser(EOEditingContext ec, Site site, Locale locale, UserInformation user) throws CVDatabaseException
	{
		NSArray all = contentChannelForRecommendations(ec, site, locale);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < all.count(); i++)
		{
			if (user.hasModifyPrivilegeForContentChannel((ContentChannel) all.objectAtIndex(i)))
				result.addObject(all.objectAtIndex(i));
		}
		return result;
	}

	/** All attributes of the channel's schemas. */
	public NSArray allAttributesForChannel()
	{
		NSMutableArray result = new NSMutableArray();
		NSArray schemas = xmlSchemas();
		for (int i = 0; schemas != null && i < schemas.count(); i++)
			result.addObjectsFromArray(((XMLSchema) schemas.objectAtIndex(i)).schemaAttributes());
		return result;
	}

	/** The counter of document numbers as stored now (read again from the database); 0 when there is none. */
	public int fetchCurrentCounter()
	{
		editingContext().refaultObject(this);
		return counter() == null ? 0 : counter().intValue();
	}

	public boolean userCanModify(UserInformation user) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return user.hasModifyPrivilegeForContentChannel(this);
	}

	public boolean userCanDelete(UserInformation user) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.hasPrivilegeForContentChannel(this, "DELETE");
	}

	public boolean userCanBulkUpdateCategories(UserInformation user)
	{
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.hasPrivilegeForContentChannel(this, "BULK_UPDATE_CATEGORIES");
	}

	public boolean userCanBulkUpdateViews(UserInformation user)
	{
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.hasPrivilegeForContentChannel(this, "BULK_UPDATE_VIEWS");
	}

	/** The channels of the site's repository, with the system channels when includeSystem, sorted by name. */
	public static NSArray allForSiteInLocale(EOEditingContext ec, Locale locale, Site site, boolean includeSystem) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray channels = new NSMutableArray(fetchCheckedWithQualifier(ec, eoEntityName(), equalsQualifier("site", site.rootParent())));
		if (includeSystem)
			channels.addObjectsFromArray(systemChannels(ec));
		return sortByName(channels, locale);
	}

	private static ContentChannel systemChannel(EOEditingContext ec, String referenceKey)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("referenceKey = %@ and site = nil", new NSArray(referenceKey));
		NSArray channels = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return channels.count() > 0 ? (ContentChannel) channels.objectAtIndex(0) : null;
	}

	/** The system channel of the discussion messages, or null. */
	public static ContentChannel discussion(EOEditingContext ec)
	{
		return systemChannel(ec, "DISCUSSION");
	}

	/** The system channel of the email templates, or null. */
	public static ContentChannel email(EOEditingContext ec)
	{
		return systemChannel(ec, "EMAIL");
	}

	/** The system channel of the FAQ questions, or null. */
	public static ContentChannel faq(EOEditingContext ec)
	{
		return systemChannel(ec, "FAQ");
	}

	/** The system channel of the talkback messages, or null. */
	public static ContentChannel talkback(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return systemChannel(ec, "TALKBACK");
	}

	public boolean channelAllowsCheckOut()
	{
		return checkoutEnabled();
	}

	public boolean userCanView(UserInformation user) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return user.hasViewPrivilegeForContentChannel(this);
	}

	/** The channel of the site's repository with the reference key, or null. */
	public static ContentChannel contentChannelForRefKey(EOEditingContext ec, Site site, String referenceKey)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("referenceKey = %@ and site = %@", new NSArray(new Object[] { referenceKey, site.rootParent() }));
		NSArray channels = fetchWithQualifier(ec, eoEntityName(), q, 1);
		return channels.count() > 0 ? (ContentChannel) channels.objectAtIndex(0) : null;
	}

	/** The channel of the site's repository with the name in the locale (ignoring case), or null. */
	public static ContentChannel contentChannelWithName(EOEditingContext ec, Site site, Locale locale, String name)
	{
		NSArray channels = fetchWithQualifier(ec, eoEntityName(), equalsQualifier("site", site.rootParent()));
		for (int i = 0; i < channels.count(); i++)
		{
			ContentChannel channel = (ContentChannel) channels.objectAtIndex(i);
			if (name != null && name.equalsIgnoreCase(channel.name(locale)))
				return channel;
		}
		return null;
	}

	/**
	 * True when the channel's workflow cannot be changed to the given one: a version of the
	 * channel's documents still stands at a step of its current workflow.
	 */
	public boolean contentChannelUsingWorkflow(EOEditingContext ec, Workflow newWorkflow)
	{
		Workflow current = workflow();
		if (current == null || current.equals(newWorkflow))
			return false;
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("contentChannel = %@ and workflowStep.workflow = %@", new NSArray(new Object[] { this, current }));
		return fetchWithQualifier(ec, ContentText.eoEntityName(), q, 1).count() > 0;
	}

	/** The channels of the site's repository of the type, sorted by name. */
	public static NSArray sortedContentChannelForSiteAndLookupCodeByLocale(EOEditingContext ec, Site site, LookupCode type, Locale locale) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		// the system's own channels (e-mail templates, discussions...) belong to no repository and are listed with each one's
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("(site = %@ or site = nil) and lookupCode = %@", new NSArray(new Object[] { site.rootParent(), type }));
		return sortByName(fetchCheckedWithQualifier(ec, eoEntityName(), q), locale);
	}

	/** The channels of the site's repository of the type on which one of the roles gives the privilege, sorted by name. */
	public static NSArray sortedContentChannelForSiteAndLookupCodeAndSecurityRolesAndPrivilegeByLocale(EOEditingContext ec, Site site, LookupCode type, Locale locale,
			NSArray roles, Privilege privilege) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSArray channels = sortedContentChannelForSiteAndLookupCodeByLocale(ec, site, type, locale);
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < channels.count(); i++)
		{
			ContentChannel channel = (ContentChannel) channels.objectAtIndex(i);
			boolean given = false;
			for (int r = 0; !given && roles != null && r < roles.count(); r++)
			{
				NSArray privileges = ((SecurityRole) roles.objectAtIndex(r)).contentChannelPrivileges();
				for (int p = 0; !given && privileges != null && p < privileges.count(); p++)
				{
					ContentChannelPrivilege ccp = (ContentChannelPrivilege) privileges.objectAtIndex(p);
					given = channel.equals(ccp.contentChannel()) && privilege != null && privilege.equals(ccp.privilege());
				}
			}
			if (given)
				result.addObject(channel);
		}
		return result;
	}

	/** The stylesheets of the channel, sorted by name. */
	public NSArray allLocalizedStylesheets(Locale locale, Site site)
	{
		// the channel's own, and those made for its schemas (the stylesheet editor links a new one to the schema)
		return sortByName(fetchWithQualifier(editingContext(), Stylesheet.eoEntityName(), EOQualifier.qualifierWithQualifierFormat(
				"contentChannel = %@ or xmlSchema.ownerChannel = %@", new NSArray(new Object[] { this, this }))), locale);
	}

	/** The label of the content section in the locale (the channel's own label, which is not localized). */
	public String contentSection(Locale locale)
	{
		return (String) storedValueForKey("contentSectionName");
	}

	/** The label of the metadata section in the locale (the channel's own label, which is not localized). */
	public String metaSection(Locale locale)
	{
		return (String) storedValueForKey("metaSectionName");
	}

	public boolean hasWYSIWYGComponent()
	{
		XMLSchema schema = responseSchema();
		return schema != null && schema.hasWYSIWYGComponent();
	}

	/** The steps of the channel's workflow in their order (empty without a workflow). */
	public NSArray workflowSteps()
	{
		return workflow() == null ? NSArray.EmptyArray : workflow().sortedWorkflowSteps();
	}

	/** The channel's preview addresses sorted by name. */
	public NSArray sortedChannelPreviews()
	{
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(contentPreviewUrls() == null ? NSArray.EmptyArray : contentPreviewUrls(),
				new NSArray(EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareCaseInsensitiveAscending)));
	}

	public boolean userCanTranslate(UserInformation user) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.hasPrivilegeForContentChannel(this, "TRANSLATE");
	}

	public boolean userIsMasterPublisher(UserInformation user) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.hasPrivilegeForContentChannel(this, "MASTER_PUBLISH");
	}

	public boolean userCanDeleteHistory(UserInformation user) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return user.isSuperUserOrAdminOrSupportOrSiteAdmin() || user.hasPrivilegeForContentChannel(this, "DELETE_HISTORY");
	}

	/**
	 * Rows {"RECORDID": guid} of the latest versions of the channel's documents in the locale
	 * that may be seen in the site with the object id (or below it), ordered by status
	 * (published, pending, unpublished, expired, redirected; reversed when not ascending), then
	 * by document id.
	 */
	public static NSArray getContentTextIDsByStatus(EOEditingContext ec, String localeID, String channelID, String siteObjectID, final boolean ascending) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("contentChannel.recordID = %@ and locale.recordID = %@ and latestVersion = 'Y'",
				new NSArray(new Object[] { channelID, localeID }));
		NSArray texts = fetchCheckedWithQualifier(ec, ContentText.eoEntityName(), q);
		NSMutableArray visible = new NSMutableArray();
		for (int i = 0; i < texts.count(); i++)
		{
			ContentText ct = (ContentText) texts.objectAtIndex(i);
			NSArray views = ct.views();
			boolean seen = siteObjectID == null || views == null || views.count() == 0;
			for (int j = 0; !seen && j < views.count(); j++)
			{
				String objectID = ((Site) views.objectAtIndex(j)).objectID();
				seen = objectID != null && (objectID.equals(siteObjectID) || objectID.startsWith(siteObjectID + "."));
			}
			if (seen)
				visible.addObject(ct);
		}
		java.util.Collections.sort(visible, new java.util.Comparator()
		{
			public int compare(Object a, Object b)
			{
				ContentText x = (ContentText) a;
				ContentText y = (ContentText) b;
				int byStatus = x.status().ordinal() - y.status().ordinal();
				if (!ascending)
					byStatus = -byStatus;
				if (byStatus != 0)
					return byStatus;
				return String.valueOf(x.documentID()).compareTo(String.valueOf(y.documentID()));
			}
		});
		NSMutableArray rows = new NSMutableArray();
		for (int i = 0; i < visible.count(); i++)
		{
			com.webobjects.foundation.NSMutableDictionary row = new com.webobjects.foundation.NSMutableDictionary();
			row.setObjectForKey(((ContentText) visible.objectAtIndex(i)).guid(), "RECORDID");
			rows.addObject(row);
		}
		return rows;
	}

	/** The xpaths of the attributes of the channel's schemas, sorted. */
	public NSArray sortedXpathArrayAsString() throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		try
		{
			NSMutableArray xpaths = new NSMutableArray();
			NSArray atts = allAttributesForChannel();
			for (int i = 0; i < atts.count(); i++)
			{
				String xpath = ((XMLSchemaAttribute) atts.objectAtIndex(i)).xpath();
				if (xpath != null && !xpaths.containsObject(xpath))
					xpaths.addObject(xpath);
			}
			java.util.Collections.sort(xpaths);
			return xpaths;
		}
		catch (RuntimeException e)
		{
			throw new com.renrevia.foundation.exceptions.CVDatabaseException(e);
		}
	}
}
