package com.renrevia.services.discussion;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.DBForum;
import com.renrevia.model.DBPrivilege;
import com.renrevia.model.DBPrivilegeValue;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Locale;
import com.renrevia.model.ReputationLevel;
import com.renrevia.model.Site;
import com.renrevia.model.Survey;
import com.renrevia.model.Tag;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;

/**
 * The settings of a discussion board as the board edit page shows them, written back to the
 * board (a new one when the wrapper was made without a board) by doSave. Besides its name,
 * reference key, views, locales and categories, a board has its abuse handling (whether abuse can
 * be reported, after how many reports the post is unpublished, moderated or its author banned, for
 * how many days), the number of correct and helpful answers a topic may have, the ratings of topics
 * and messages, and its privileges: for each privilege type the user groups it is restricted to,
 * the reputation level it needs and whether it is restricted to the owner. Forums that do not
 * override the board's security get the board's privileges again.
 */
public class DiscussionWrapper
{
	private static final Integer AUDIENCE_USER_GROUPS = Integer.valueOf(1);
	private static final Integer AUDIENCE_USER_LEVEL = Integer.valueOf(2);
	private static final Integer AUDIENCE_OWNER = Integer.valueOf(3);

	/** The board; null until a new board is saved. */
	public DiscussionBoard discussion = null;
	public boolean isNew = true;
	/** The user groups offered by the page; privileges keep only these groups (all when null). */
	public NSArray userGroups = null;

	private Locale locale = null;
	private String name = null;
	private String referenceKey = null;
	private NSArray categories = null;
	private NSArray<Site> views = null;
	private NSArray locales = null;
	private Site repository = null;
	private String userID = null;
	private String userName = null;
	private boolean allowAbuse = false;
	private Integer abuseThreshold = null;
	private boolean unpublishIfAbuse = false;
	private boolean moderateIfAbuse = false;
	private boolean banIfAbuse = false;
	private Integer banDays = null;
	private Integer solvedQuantity = null;
	private Integer helpfulQuantity = null;
	private Survey topicRating = null;
	private Survey messageRating = null;
	private NSDictionary userGroupPrivilegeDict = null;
	private NSDictionary userLevelPrivilegeDict = null;
	private NSDictionary ownerPrivilegeDict = null;
	private NSArray userGroupsToRemove = null;

	/** For a new board. */
	public DiscussionWrapper()
	{
	}

	/** For the board, its name read in the locale. */
	public DiscussionWrapper(DiscussionBoard board, Locale locale)
	{
		this.discussion = board;
		this.locale = locale;
		this.isNew = (board == null);
		if (board != null)
		{
			name = board.name(locale);
			referenceKey = board.referenceKey();
			categories = board.categories();
			views = board.views();
			locales = board.locales();
			repository = board.site();
			allowAbuse = board.allowAbuse();
			abuseThreshold = (Integer) board.storedValueForKey("abuseThreshold");
			unpublishIfAbuse = isYes(board, "unpublishIfAbuse");
			moderateIfAbuse = isYes(board, "moderateIfAbuse");
			banIfAbuse = isYes(board, "banIfAbuse");
			banDays = (Integer) board.storedValueForKey("banDays");
			solvedQuantity = board.solvedQuantity();
			helpfulQuantity = board.helpfulQuantity();
			topicRating = (Survey) board.storedValueForKey("topicRating");
			messageRating = (Survey) board.storedValueForKey("messageRating");
		}
	}

	private static boolean isYes(EOEnterpriseObject eo, String key)
	{
		Object value = eo.storedValueForKey(key);
		return value != null && AbstractEO.yes().equalsIgnoreCase(value.toString().trim());
	}

	private static String yesNo(boolean value)
	{
		return value ? AbstractEO.yes() : AbstractEO.no();
	}

	public DiscussionBoard getDiscussion()
	{
		return discussion;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String value)
	{
		name = value;
	}

	public String getReferenceKey()
	{
		return referenceKey;
	}

	public void setReferenceKey(String value)
	{
		referenceKey = value;
	}

	public NSArray getCategories()
	{
		return categories;
	}

	public void setCategories(NSMutableArray value)
	{
		categories = value;
	}

	public NSArray<Site> getViews()
	{
		return views;
	}

	public void setViews(NSMutableArray value)
	{
		views = value;
	}

	public NSArray getLocales()
	{
		return locales;
	}

	public void setLocales(NSArray value)
	{
		locales = value;
	}

	/** The locale the name is written in. */
	public void setLocale(Locale value)
	{
		locale = value;
	}

	/** The repository a new board belongs to. */
	public void setRepository(Site value)
	{
		repository = value;
	}

	/** GUID of the user who saves the board. */
	public void setUserID(String value)
	{
		userID = value;
	}

	public void setUserName(String value)
	{
		userName = value;
	}

	public boolean isAllowAbuse()
	{
		return allowAbuse;
	}

	public void setAllowAbuse(boolean value)
	{
		allowAbuse = value;
	}

	public Integer getAbuseThreshold()
	{
		return abuseThreshold;
	}

	public void setAbuseThreshold(Integer value)
	{
		abuseThreshold = value;
	}

	public boolean isUnpublishIfAbuse()
	{
		return unpublishIfAbuse;
	}

	public void setUnpublishIfAbuse(boolean value)
	{
		unpublishIfAbuse = value;
	}

	public boolean isModerateIfAbuse()
	{
		return moderateIfAbuse;
	}

	public void setModerateIfAbuse(boolean value)
	{
		moderateIfAbuse = value;
	}

	public boolean isBanIfAbuse()
	{
		return banIfAbuse;
	}

	public void setBanIfAbuse(boolean value)
	{
		banIfAbuse = value;
	}

	public Integer getBanDays()
	{
		return banDays;
	}

	public void setBanDays(Integer value)
	{
		banDays = value;
	}

	public Integer getSolvedQuantity()
	{
		return solvedQuantity;
	}

	public void setSolvedQuantity(Integer value)
	{
		solvedQuantity = value;
	}

	public Integer getHelpfulQuantity()
	{
		return helpfulQuantity;
	}

	public void setHelpfulQuantity(Integer value)
	{
		helpfulQuantity = value;
	}

	public Survey getTopicRating()
	{
		return topicRating;
	}

	public void setTopicRating(Survey value)
	{
		topicRating = value;
	}

	public Survey getMessageRating()
	{
		return messageRating;
	}

	public void setMessageRating(Survey value)
	{
		messageRating = value;
	}

	/** Privilege type (as a String) -> the user groups the privilege is restricted to. */
	public void setUserGroupPrivilegeDict(NSDictionary value)
	{
		userGroupPrivilegeDict = value;
	}

	/** Privilege type (as a String) -> the ReputationLevel the privilege needs. */
	public void setUserLevelPrivilegeDict(NSDictionary value)
	{
		userLevelPrivilegeDict = value;
	}

	/** Privilege type (as a String) -> Boolean, true when the privilege is restricted to the owner. */
	public void setOwnerPrivilegeDict(NSDictionary value)
	{
		ownerPrivilegeDict = value;
	}

	/** User groups no longer reachable through the board's views; they are taken out of its privileges. */
	public void setUserGroupsToRemove(NSArray<Tag> value)
	{
		userGroupsToRemove = value;
	}

	/**
	 * Writes the settings to the board in ec (creating it when new), without saving. The forums
	 * that follow the board's security get its privileges again.
	 */
	public void doSave(EOEditingContext ec) throws CVDatabaseException
	{
		try
		{
			if (discussion == null)
			{
				discussion = new DiscussionBoard();
				ec.insertObject(discussion);
				discussion.addObjectToBothSidesOfRelationshipWithKey(repository, "ownerSite");
				isNew = true;
			}
			discussion.setName(locale, name);
			discussion.takeStoredValueForKey(referenceKey, "referenceKey");
			discussion.takeStoredValueForKey(yesNo(allowAbuse), "allowAbuse");
			discussion.takeStoredValueForKey(abuseThreshold, "abuseThreshold");
			discussion.takeStoredValueForKey(yesNo(unpublishIfAbuse), "unpublishIfAbuse");
			discussion.takeStoredValueForKey(yesNo(moderateIfAbuse), "moderateIfAbuse");
			discussion.takeStoredValueForKey(yesNo(banIfAbuse), "banIfAbuse");
			discussion.takeStoredValueForKey(banDays, "banDays");
			discussion.takeStoredValueForKey(solvedQuantity, "solvedQuantity");
			discussion.takeStoredValueForKey(helpfulQuantity, "helpfulQuantity");
			discussion.takeStoredValueForKey(userID, "userID");
			discussion.takeStoredValueForKey(userName, "userName");
			setToOne("topicRating", topicRating);
			setToOne("messageRating", messageRating);
			syncToMany(discussion, "views", views);
			syncToMany(discussion, "locales", locales);
			syncToMany(discussion, "categories", categories);
			savePrivileges(ec);
			NSArray forums = discussion.forums();
			for (int i = 0; forums != null && i < forums.count(); i++)
			{
				DBForum forum = (DBForum) forums.objectAtIndex(i);
				if (!forum.isOverriden())
				{
					DBPrivilege.syncForumSecurityWithBoard(ec, forum, discussion);
				}
			}
		}
		catch (RuntimeException e)
		{
			throw new CVDatabaseException("Unable to save the discussion board " + referenceKey, e);
		}
	}

	private void setToOne(String key, EOEnterpriseObject value)
	{
		EOEnterpriseObject current = (EOEnterpriseObject) discussion.storedValueForKey(key);
		if (current != value)
		{
			if (current != null)
			{
				discussion.removeObjectFromBothSidesOfRelationshipWithKey(current, key);
			}
			if (value != null)
			{
				discussion.addObjectToBothSidesOfRelationshipWithKey(value, key);
			}
		}
	}

	/** Makes the to-many relationship hold exactly the wanted records. */
	private static void syncToMany(EOEnterpriseObject owner, String key, NSArray wanted)
	{
		NSArray current = (NSArray) owner.storedValueForKey(key);
		NSArray now = (current == null) ? NSArray.EmptyArray : new NSArray(current);
		for (int i = 0; i < now.count(); i++)
		{
			if (wanted == null || !wanted.containsObject(now.objectAtIndex(i)))
			{
				owner.removeObjectFromBothSidesOfRelationshipWithKey((EOEnterpriseObject) now.objectAtIndex(i), key);
			}
		}
		for (int i = 0; wanted != null && i < wanted.count(); i++)
		{
			if (!now.containsObject(wanted.objectAtIndex(i)))
			{
				owner.addObjectToBothSidesOfRelationshipWithKey((EOEnterpriseObject) wanted.objectAtIndex(i), key);
			}
		}
	}

	private DBPrivilege privilegeOfType(Integer type)
	{
		NSArray privileges = discussion.privileges();
		for (int i = 0; privileges != null && i < privileges.count(); i++)
		{
			DBPrivilege privilege = (DBPrivilege) privileges.objectAtIndex(i);
			if (type.equals(privilege.privilegeType()))
			{
				return privilege;
			}
		}
		return null;
	}

	private static DBPrivilegeValue valueFor(EOEditingContext ec, DBPrivilege privilege, Integer audience)
	{
		DBPrivilegeValue value = privilege.valueForAudience(audience);
		return (value != null) ? value : DBPrivilegeValue.generatePrivilegeValueForAudience(ec, privilege, audience);
	}

	/** One privilege per type, each with its user-group, user-level and owner values. */
	private void savePrivileges(EOEditingContext ec)
	{
		NSArray types = DBPrivilege.availablePrivileges();
		for (int i = 0; i < types.count(); i++)
		{
			Integer type = (Integer) types.objectAtIndex(i);
			String key = String.valueOf(type);
			DBPrivilege privilege = privilegeOfType(type);
			if (privilege == null)
			{
				privilege = DBPrivilege.generatePrivilegeForObject(ec, discussion, null, type);
			}

			NSMutableArray groups = new NSMutableArray();
			NSArray chosen = (userGroupPrivilegeDict == null) ? null : (NSArray) userGroupPrivilegeDict.objectForKey(key);
			for (int j = 0; chosen != null && j < chosen.count(); j++)
			{
				Object group = chosen.objectAtIndex(j);
				boolean removed = userGroupsToRemove != null && userGroupsToRemove.containsObject(group);
				boolean offered = userGroups == null || userGroups.containsObject(group);
				if (!removed && offered && !groups.containsObject(group))
				{
					groups.addObject(group);
				}
			}
			DBPrivilegeValue groupValue = valueFor(ec, privilege, AUDIENCE_USER_GROUPS);
			groupValue.syncObjectsToProperty(groups, groupValue.userGroups(), "userGroups");
			groupValue.setActivityValue(Integer.valueOf(groups.count() > 0 ? 1 : 0));

			ReputationLevel level = (userLevelPrivilegeDict == null) ? null : (ReputationLevel) userLevelPrivilegeDict.objectForKey(key);
			DBPrivilegeValue levelValue = valueFor(ec, privilege, AUDIENCE_USER_LEVEL);
			levelValue.setUserLevel(level == null ? null : level.reputationLevel());
			levelValue.setActivityValue(Integer.valueOf(level != null ? 1 : 0));

			Boolean owner = (ownerPrivilegeDict == null) ? null : (Boolean) ownerPrivilegeDict.objectForKey(key);
			DBPrivilegeValue ownerValue = valueFor(ec, privilege, AUDIENCE_OWNER);
			ownerValue.setActivityValue(Integer.valueOf(owner != null && owner.booleanValue() ? 1 : 0));
		}
	}
}
