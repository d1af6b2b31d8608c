package com.renrevia.model;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * A privilege (its type: 1 view, 2 post topics, 3 reply, 4 attach files) of a board or forum, with one value per
 * audience (DBPrivilegeValue: user groups, user level, owner).
 */
public class DBPrivilege extends DatedEO {

	public static String eoEntityName() {
		return "DBPrivilege";
	}

	protected String[] ownedRelationshipKeys() {
		return new String[] { "privilegeValues" };
	}

	public Integer privilegeType() {
		return (Integer) storedValueForKey("privilegeType");
	}

	public NSArray privilegeValues() {
		return (NSArray) storedValueForKey("privilegeValues");
	}

	private static final NSArray PRIVILEGES = new NSArray(new Object[] { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3), Integer.valueOf(4) });

	/** The privilege types there are. */
	public static NSArray availablePrivileges() {
		return PRIVILEGES;
	}

	/** The value of this privilege for the audience (1 user groups, 2 user level, 3 owner), or null. */
	public DBPrivilegeValue valueForAudience(Integer audience) {
		NSArray values = privilegeValues();
		for (int i = 0; values != null && i < values.count(); i++) {
			DBPrivilegeValue value = (DBPrivilegeValue) values.objectAtIndex(i);
			if (audience != null && audience.equals(value.audience()))
				return value;
		}
		return null;
	}

	/** The forum's privilege of the type, or null. */
	public static DBPrivilege privilegeForForum(DBForum forum, Integer type) {
		NSArray privileges = forum.privileges();
		for (int i = 0; privileges != null && i < privileges.count(); i++) {
			DBPrivilege privilege = (DBPrivilege) privileges.objectAtIndex(i);
			if (type != null && type.equals(privilege.privilegeType()))
				return privilege;
		}
		return null;
	}

	/** A new privilege of the type for the board or the forum (whichever is given). */
	public static DBPrivilege generatePrivilegeForObject(EOEditingContext ec, DiscussionBoard board, DBForum forum, Integer type) {
		DBPrivilege privilege = new DBPrivilege();
		ec.insertObject(privilege);
		privilege.takeStoredValueForKey(type, "privilegeType");
		if (board != null)
			privilege.addObjectToBothSidesOfRelationshipWithKey(board, "discussionBoard");
		if (forum != null)
			privilege.addObjectToBothSidesOfRelationshipWithKey(forum, "forum");
		return privilege;
	}

	/** Replaces the forum's privileges by copies of the board's. */
	public static void syncForumSecurityWithBoard(EOEditingContext ec, DBForum forum, DiscussionBoard board) throws CVDatabaseException {
		NSArray old = forum.privileges() == null ? NSArray.EmptyArray : new NSArray(forum.privileges());
		for (int i = 0; i < old.count(); i++) {
			DBPrivilege privilege = (DBPrivilege) old.objectAtIndex(i);
			privilege.prepareForDeletion();
			forum.removeObjectFromBothSidesOfRelationshipWithKey(privilege, "privileges");
			ec.deleteObject(privilege);
		}
		NSArray boardPrivileges = board.privileges();
		for (int i = 0; boardPrivileges != null && i < boardPrivileges.count(); i++) {
			DBPrivilege source = (DBPrivilege) boardPrivileges.objectAtIndex(i);
			DBPrivilege copy = generatePrivilegeForObject(ec, null, forum, source.privilegeType());
			NSArray values = source.privilegeValues();
			for (int j = 0; values != null && j < values.count(); j++) {
				DBPrivilegeValue value = (DBPrivilegeValue) values.objectAtIndex(j);
				DBPrivilegeValue valueCopy = DBPrivilegeValue.generatePrivilegeValueForAudience(ec, copy, value.audience());
				valueCopy.setActivityValue((Integer) value.storedValueForKey("activityValue"));
				valueCopy.setUserLevel(value.userLevel());
				valueCopy.syncObjectsToProperty(value.userGroups(), valueCopy.userGroups(), "userGroups");
			}
		}
	}
}
