package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOQualifier;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Entity Tag (table TAG).
 */
public class Tag extends AbstractResourceOwner implements IParentChild
{
	public static String eoEntityName()
	{
		return "Tag";
	}

	public String referenceKey()
	{
		return (String) storedValueForKey("referenceKey");
	}

	public void setReferenceKey(String value)
	{
		takeStoredValueForKey(value, "referenceKey");
	}

	public String objectID()
	{
		return (String) storedValueForKey("objectID");
	}

	public Integer objectCount()
	{
		return (Integer) storedValueForKey("objectCount");
	}

	public Integer sortOrder()
	{
		return (Integer) storedValueForKey("sortOrder");
	}

	public void setSortOrder(Integer value)
	{
		takeStoredValueForKey(value, "sortOrder");
	}

	public static String sortOrderKey()
	{
		return "sortOrder";
	}

	public Tag parent()
	{
		return (Tag) storedValueForKey("parent");
	}

	public static String parentKey()
	{
		return "parent";
	}

	public NSArray<Tag> children()
	{
		return (NSArray<Tag>) storedValueForKey("children");
	}

	public static String ownerSiteKey()
	{
		return "ownerSite";
	}

	public static String lookupCodeKey()
	{
		return "lookupCode";
	}

	public NSArray<TagResource> tagResources()
	{
		return (NSArray<TagResource>) storedValueForKey("tagResources");
	}

	protected String resourcesKey()
	{
		return "tagResources";
	}

	protected AbstractLocaleResource newResource()
	{
		return new TagResource();
	}

	protected String[] joinedRelationshipKeys()
	{
		return new String[] { "viewsAssignedToTag" };
	}

	private static final String SECURITY_TAG_CODE = "SECURITYTAG";
	private static final String SUBJECT_TAG_CODE = "subjecttag";

	private static NSArray topTagsOfSite(EOEditingContext ec, Site site, String code)
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and parent = nil and lookupCode.systemValue caseInsensitiveLike %@",
				new NSArray(new Object[] { site.rootParent(), code }));
		return fetchWithQualifier(ec, eoEntityName(), q);
	}

	/** The top-level user groups of the site's repository, sorted by name. */
	public static NSArray parentSecurityTagsForSite(EOEditingContext ec, Locale locale, Site site)
	{
		return sortByName(topTagsOfSite(ec, site, SECURITY_TAG_CODE), locale);
	}

	/** The first limit top-level user groups of the site's repository, sorted by name. */
	public static NSArray parentSecurityTagsForSite(EOEditingContext ec, Locale locale, Site site, int limit)
	{
		return firstOf(parentSecurityTagsForSite(ec, locale, site), limit);
	}

	/** The top-level categories of the site's repository, sorted by name. */
	public static NSArray parentSubjectTagsForSite(EOEditingContext ec, Locale locale, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return sortByName(topTagsOfSite(ec, site, SUBJECT_TAG_CODE), locale);
	}

	public static NSArray parentSubjectTagsForSite(EOEditingContext ec, Locale locale, Site site, int limit) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return firstOf(parentSubjectTagsForSite(ec, locale, site), limit);
	}

	private static NSArray firstOf(NSArray list, int limit)
	{
		if (limit <= 0 || list.count() <= limit)
			return list;
		NSMutableArray first = new NSMutableArray();
		for (int i = 0; i < limit; i++)
			first.addObject(list.objectAtIndex(i));
		return first;
	}

	public static int numberOfCategories(EOEditingContext ec, Site site)
	{
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and lookupCode.systemValue caseInsensitiveLike %@",
				new NSArray(new Object[] { site.rootParent(), SUBJECT_TAG_CODE }))).count();
	}

	public static int numberOfUserGroups(EOEditingContext ec, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return site.rootParent().userGroups().count();
	}

	/** The category of the site's repository with the reference key, or null. */
	public static Tag subjectTagForReferenceKeyInDomain(EOEditingContext ec, String referenceKey, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return tagForReferenceKeyAndTypeInDomain(ec, referenceKey, site, SUBJECT_TAG_CODE);
	}

	/** The user group of the site's repository with the reference key, or null. */
	public static Tag securityTagForReferenceKeyInDomain(EOEditingContext ec, String referenceKey, Site site) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return tagForReferenceKeyAndTypeInDomain(ec, referenceKey, site, SECURITY_TAG_CODE);
	}

	/** The tag of the type (lookup code system value) in the site's repository with the reference key, or null. */
	public static Tag tagForReferenceKeyAndTypeInDomain(EOEditingContext ec, String referenceKey, Site site, String type) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and referenceKey = %@ and lookupCode.systemValue caseInsensitiveLike %@",
				new NSArray(new Object[] { site.rootParent(), referenceKey, type }));
		NSArray tags = fetchCheckedWithQualifier(ec, eoEntityName(), q, 1);
		return tags.count() > 0 ? (Tag) tags.objectAtIndex(0) : null;
	}

	/** The distinct top-level tags of the given tags. */
	public static NSArray parentTagsForAllowedTags(NSArray tags)
	{
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; tags != null && i < tags.count(); i++)
		{
			Tag top = (Tag) tags.objectAtIndex(i);
			while (top.parent() != null)
				top = top.parent();
			if (!result.containsObject(top))
				result.addObject(top);
		}
		return result;
	}

	private static void addDistinct(NSMutableArray result, NSArray more)
	{
		for (int i = 0; more != null && i < more.count(); i++)
		{
			if (!result.containsObject(more.objectAtIndex(i)))
				result.addObject(more.objectAtIndex(i));
		}
	}

	/** As allChildrenTagsForArrayOfTags, for the model's own use. */
	static NSArray withAllChildren(NSArray tags)
	{
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; tags != null && i < tags.count(); i++)
		{
			Tag tag = (Tag) tags.objectAtIndex(i);
			if (!result.containsObject(tag))
				result.addObject(tag);
			addDistinct(result, withAllChildren(tag.children()));
		}
		return result;
	}

	/** The given tags and all tags below them. */
	public static NSArray allChildrenTagsForArrayOfTags(EOEditingContext ec, NSArray tags) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; tags != null && i < tags.count(); i++)
		{
			Tag tag = (Tag) tags.objectAtIndex(i);
			if (!result.containsObject(tag))
				result.addObject(tag);
			addDistinct(result, allChildrenTagsForArrayOfTags(ec, tag.children()));
		}
		return result;
	}

	/** The greatest sort order among the tags directly below the parent (top level for a null parent), 0 when none. */
	public static int currentMaxSortOrderInLevel(EOEditingContext ec, Tag parent, Site site)
	{
		NSArray level = parent == null ? topTagsOfSiteAnyType(ec, site) : parent.children();
		int max = 0;
		for (int i = 0; level != null && i < level.count(); i++)
		{
			Integer order = ((Tag) level.objectAtIndex(i)).sortOrder();
			if (order != null && order.intValue() > max)
				max = order.intValue();
		}
		return max;
	}

	private static NSArray topTagsOfSiteAnyType(EOEditingContext ec, Site site)
	{
		return fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and parent = nil", new NSArray(site.rootParent())));
	}

	public int childCount()
	{
		return children() == null ? 0 : children().count();
	}

	public NSArray sortedChildren(EOEditingContext ec, Locale locale)
	{
		return sortByName(children(), locale);
	}

	public IParentChild getParent()
	{
		return parent();
	}

	public boolean isChild(IParentChild possibleParent)
	{
		for (Tag tag = parent(); tag != null; tag = tag.parent())
		{
			if (tag.equals(possibleParent))
				return true;
		}
		return false;
	}

	public boolean isEqual(IParentChild other)
	{
		return equals(other);
	}

	public boolean isChild(Tag possibleParent)
	{
		return isChild((IParentChild) possibleParent);
	}

	public boolean isEqual(Tag other)
	{
		return equals(other);
	}

	/** The description in the locale: the tag's own description text. */
	public String description(Locale locale)
	{
		return (String) storedValueForKey("description");
	}

	public void setDescription(String value)
	{
		takeStoredValueForKey(value, "description");
	}

	/** The reference key of the tag that stands for "no user group". */
	public static final String NULL_SECURITY_TAG_KEY = "NULLSECURITYTAG";

	/** The tag that stands for "no user group" (a tag of the SYSTEM site), or null. */
	public static Tag nullSecurityTag(EOEditingContext ec) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		EOQualifier q = EOQualifier.qualifierWithQualifierFormat("referenceKey = %@ and ownerSite.referenceKey = %@", new NSArray(new Object[] { NULL_SECURITY_TAG_KEY, Site.SYSTEM_REFERENCE_KEY }));
		NSArray tags = fetchCheckedWithQualifier(ec, eoEntityName(), q, 1);
		return tags.count() > 0 ? (Tag) tags.objectAtIndex(0) : null;
	}

	public boolean isNullSecurityTag()
	{
		return NULL_SECURITY_TAG_KEY.equals(referenceKey());
	}

	/** The highest object id number of the top-level tags (0 when there are none). */
	public static int parentNumber(EOEditingContext ec)
	{
		NSArray tags = fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("parent = nil", null));
		int highest = 0;
		for (int i = 0; i < tags.count(); i++)
		{
			String objectID = ((Tag) tags.objectAtIndex(i)).objectID();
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
		return highest;
	}

	/**
	 * Gives a new tag its object id: the next top-level number, or below a parent the parent's
	 * id, a dot and the parent's next child number (counted in the parent's objectCount).
	 */
	public void generateObjectId(EOEditingContext ec)
	{
		Tag parent = parent();
		if (parent == null)
		{
			takeStoredValueForKey(String.valueOf(parentNumber(ec) + 1), "objectID");
		}
		else
		{
			int next = (parent.objectCount() == null ? 0 : parent.objectCount().intValue()) + 1;
			parent.takeStoredValueForKey(Integer.valueOf(next), "objectCount");
			takeStoredValueForKey(parent.objectID() + "." + next, "objectID");
		}
		if (objectCount() == null)
			takeStoredValueForKey(Integer.valueOf(0), "objectCount");
	}

	/** Writes the audit log record of the tag's deletion (as a user group or as a category). */
	public static void deleteTagActivityLog(Tag tag)
	{
		LookupCode code = (LookupCode) tag.storedValueForKey("lookupCode");
		if (code != null && SECURITY_TAG_CODE.equalsIgnoreCase((String) code.valueForKey("systemValue")))
			com.renrevia.model.utilities.logs.audit.UserGroupActivityLog.logDeleteUserGroup(tag);
		else
			com.renrevia.model.utilities.logs.audit.CategoryActivityLog.logDeleteCategory(tag);
	}

	/** The top-level tags of the type in the site's repository, sorted by name (descending when not ascending). */
	public static NSArray parentTagsForLocaleAndSiteAndCode(EOEditingContext ec, Locale locale, Site site, LookupCode code, boolean ascending)
			throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSArray tags = sortByName(fetchWithQualifier(ec, eoEntityName(), EOQualifier.qualifierWithQualifierFormat("ownerSite = %@ and parent = nil and lookupCode = %@",
				new NSArray(new Object[] { site.rootParent(), code }))), locale);
		if (ascending)
			return tags;
		NSMutableArray reversed = new NSMutableArray();
		for (int i = tags.count() - 1; i >= 0; i--)
			reversed.addObject(tags.objectAtIndex(i));
		return reversed;
	}

	public static NSArray parentTagsForLocaleAndSiteAndCode(EOEditingContext ec, Locale locale, Site site, LookupCode code)
			throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		return parentTagsForLocaleAndSiteAndCode(ec, locale, site, code, true);
	}

	/** The allowed tags that are the required branch or lie below it. */
	public static NSArray filterAllowedTagsForRequiredCategory(NSArray allowedTags, Tag requiredBranch)
	{
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; allowedTags != null && i < allowedTags.count(); i++)
		{
			Tag tag = (Tag) allowedTags.objectAtIndex(i);
			if (tag.equals(requiredBranch) || tag.isChild(requiredBranch))
				result.addObject(tag);
		}
		return result;
	}

	/**
	 * The categories usable in the views: those assigned to the views and all below them;
	 * when the views have none, the channel's categories and all below them.
	 */
	public static NSArray allowedTagsForAllowedViews(EOEditingContext ec, ContentChannel channel, NSArray views) throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSMutableArray assigned = new NSMutableArray();
		for (int i = 0; views != null && i < views.count(); i++)
		{
			NSArray tags = ((Site) views.objectAtIndex(i)).tagsAssignedToView();
			for (int j = 0; tags != null && j < tags.count(); j++)
			{
				if (!assigned.containsObject(tags.objectAtIndex(j)))
					assigned.addObject(tags.objectAtIndex(j));
			}
		}
		if (assigned.count() == 0 && channel != null && channel.tags() != null)
			assigned.addObjectsFromArray(channel.tags());
		return allChildrenTagsForArrayOfTags(ec, assigned);
	}

	private static NSArray matchingByName(NSArray tags, String pattern, Locale locale, int limit)
	{
		NSMutableArray result = new NSMutableArray();
		NSArray sorted = sortByName(tags, locale);
		for (int i = 0; i < sorted.count() && (limit <= 0 || result.count() < limit); i++)
		{
			Tag tag = (Tag) sorted.objectAtIndex(i);
			if (nameMatches(tag.name(locale), pattern))
				result.addObject(tag);
		}
		return result;
	}

	/** Up to limit tags below the parents (and the parents) whose names in the locale match the pattern (* wildcards, ignoring case). */
	public static NSArray allChildrenTagsForArrayOfParentTagsMatchingName(EOEditingContext ec, NSMutableArray parents, String pattern, Locale locale, int limit)
	{
		return matchingByName(withAllChildren(parents), pattern, locale, limit);
	}

	/** Up to limit user groups of the site's repository whose names match the pattern. */
	public static NSArray userGroupsForSiteAndLocalizedName(EOEditingContext ec, Site site, String pattern, Locale locale, int limit)
	{
		return matchingByName(withAllChildren(site.rootParent().userGroups()), pattern, locale, limit);
	}

	/** Up to limit user groups the user may give (all of the repository for administrators) whose names match the pattern. */
	public static NSArray userGroupsForSiteAndUserByLocalizedName(EOEditingContext ec, Site site, UserInformation user, String pattern, Locale locale, int limit)
	{
		NSArray groups = user.isSuperUserOrAdminOrSupportOrSiteAdmin() ? site.rootParent().userGroups() : user.roleTags();
		return matchingByName(withAllChildren(groups), pattern, locale, limit);
	}

	/** As userGroupsForSiteAndUserByLocalizedName, limited to the channel's tags when the channel has any. */
	public static NSArray userGroupsForSiteAndContentChannelAndUserByLocalizedName(EOEditingContext ec, Site site, ContentChannel channel, UserInformation user, String pattern,
			Locale locale, int limit)
	{
		NSArray groups = userGroupsForSiteAndUserByLocalizedName(ec, site, user, pattern, locale, 0);
		NSArray channelTags = channel.tags();
		NSMutableArray result = new NSMutableArray();
		for (int i = 0; i < groups.count() && (limit <= 0 || result.count() < limit); i++)
		{
			if (channelTags == null || channelTags.count() == 0 || channelTags.containsObject(groups.objectAtIndex(i)))
				result.addObject(groups.objectAtIndex(i));
		}
		return result;
	}

	/** The name as HTML that shows the tool tip (for example the category's path) on hover. */
	public static String displayNameWithToolTip(String name, String toolTip)
	{
		String escapedName = org.apache.commons.lang.StringEscapeUtils.escapeHtml(name == null ? "" : name);
		if (toolTip == null || toolTip.length() == 0)
			return escapedName;
		return "<span title=\"" + org.apache.commons.lang.StringEscapeUtils.escapeHtml(toolTip) + "\">" + escapedName + "</span>";
	}

	/** The tags with the GUIDs (unknown ones left out). */
	public static NSArray forGUIDs(EOEditingContext ec, NSArray guids)
	{
		return objectsForIDs(ec, eoEntityName(), guids);
	}

	/** The user groups the user's roles give, sorted by name. */
	public static NSArray fetchRoleTagsForUser(EOEditingContext ec, UserInformation user, Locale locale)
	{
		return sortByName(user.roleTags(), locale);
	}

	/**
	 * Up to limit top-level tags of the type in the site's repository that the user may use:
	 * all of them for an administrator, else those the user's roles give (or lie above).
	 */
	public static NSArray parentTagsForLocaleAndSiteAndCodeAndUser(EOEditingContext ec, Locale locale, Site site, LookupCode code, UserInformation user, int limit)
			throws com.renrevia.foundation.exceptions.CVDatabaseException
	{
		NSArray tags = parentTagsForLocaleAndSiteAndCode(ec, locale, site, code, true);
		if (!user.isSuperUserOrAdminOrSupportOrSiteAdmin())
		{
			NSArray allowed = parentTagsForAllowedTags(user.roleTags());
			NSMutableArray mine = new NSMutableArray();
			for (int i = 0; i < tags.count(); i++)
			{
				if (allowed.containsObject(tags.objectAtIndex(i)))
					mine.addObject(tags.objectAtIndex(i));
			}
			tags = mine;
		}
		return firstOf(tags, limit);
	}

	/** Up to limit user groups assigned to the views (and those below them), sorted by name. */
	public static NSArray userGroupsForViews(EOEditingContext ec, Locale locale, NSArray views, int limit)
	{
		NSMutableArray groups = new NSMutableArray();
		for (int i = 0; views != null && i < views.count(); i++)
		{
			NSArray tags = ((Site) views.objectAtIndex(i)).tagsAssignedToView();
			for (int j = 0; tags != null && j < tags.count(); j++)
			{
				Tag tag = (Tag) tags.objectAtIndex(j);
				LookupCode code = (LookupCode) tag.storedValueForKey("lookupCode");
				if (code != null && SECURITY_TAG_CODE.equalsIgnoreCase((String) code.valueForKey("systemValue")) && !groups.containsObject(tag))
					groups.addObject(tag);
			}
		}
		return firstOf(sortByName(withAllChildren(groups), locale), limit);
	}

	/** Up to limit user groups the user may give on the channel, sorted by name (see userGroupsForSiteAndContentChannelAndUserByLocalizedName). */
	public static NSArray userGroupsForSiteAndContentChannelAndUser(EOEditingContext ec, Site site, ContentChannel channel, UserInformation user, int limit)
	{
		return userGroupsForSiteAndContentChannelAndUserByLocalizedName(ec, site, channel, user, null, Locale.defaultLocale(ec), limit);
	}
}
