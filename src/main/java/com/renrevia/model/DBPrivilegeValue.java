package com.renrevia.model;

import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

/**
 * The setting of a privilege for one audience: 1 user groups (the privilege is restricted to them), 2 user
 * level (reputation level needed), 3 owner (restricted to the owner). ACTIVITYVALUE 1 means the restriction is on.
 */
public class DBPrivilegeValue extends DatedEO {

	public static String eoEntityName() {
		return "DBPrivilegeValue";
	}

	protected String[] joinedRelationshipKeys() {
		return new String[] { "userGroups" };
	}

	public Integer audience() {
		return (Integer) storedValueForKey("audience");
	}

	public void setActivityValue(Integer value) {
		takeStoredValueForKey(value, "activityValue");
	}

	public Integer userLevel() {
		return (Integer) storedValueForKey("userLevel");
	}

	public void setUserLevel(Integer value) {
		takeStoredValueForKey(value, "userLevel");
	}

	public NSArray userGroups() {
		return (NSArray) storedValueForKey("userGroups");
	}

	public boolean isUserGroupAudience() {
		return audience() != null && audience().intValue() == 1;
	}

	public boolean isUserLevelAudience() {
		return audience() != null && audience().intValue() == 2;
	}

	public boolean isOwnerAudience() {
		return audience() != null && audience().intValue() == 3;
	}

	public boolean isRestrictionOn() {
		Integer value = (Integer) storedValueForKey("activityValue");
		return value != null && value.intValue() == 1;
	}

	/** A new value of the privilege for the audience, restriction off. */
	public static DBPrivilegeValue generatePrivilegeValueForAudience(EOEditingContext ec, DBPrivilege privilege, Integer audience) {
		DBPrivilegeValue value = new DBPrivilegeValue();
		ec.insertObject(value);
		value.takeStoredValueForKey(audience, "audience");
		value.setActivityValue(Integer.valueOf(0));
		value.addObjectToBothSidesOfRelationshipWithKey(privilege, "privilege");
		return value;
	}

	/** Makes the to-many relationship key hold exactly wanted: adds what is missing from current, removes the rest. */
	public void syncObjectsToProperty(NSArray wanted, NSArray current, String key) {
		NSArray now = current == null ? NSArray.EmptyArray : new NSArray(current);
		for (int i = 0; i < now.count(); i++) {
			Object object = now.objectAtIndex(i);
			if (wanted == null || !wanted.containsObject(object))
				removeObjectFromBothSidesOfRelationshipWithKey((EOEnterpriseObject) object, key);
		}
		for (int i = 0; wanted != null && i < wanted.count(); i++) {
			Object object = wanted.objectAtIndex(i);
			if (!now.containsObject(object))
				addObjectToBothSidesOfRelationshipWithKey((EOEnterpriseObject) object, key);
		}
	}
}
