package com.renrevia.model.utilities.logs.audit;

import com.renrevia.model.AbstractEO;
import com.renrevia.model.utilities.logs.LogTableWriter;
import com.webobjects.eocontrol.EOEnterpriseObject;

/**
 * Common writer of the activity logs: each entry is one row of ACTIVITYLOG with the activity (for example
 * DELETE_CHANNEL), the kind and id of the object acted on, a readable name, the acting user's id and
 * free details.
 */
public abstract class ActivityLog {

	protected static boolean log(String activity, EOEnterpriseObject object, String objectName, String userID, String details) {
		String objectType = null;
		String objectID = null;
		if (object != null) {
			objectType = object.entityName();
			if (object instanceof AbstractEO) {
				objectID = ((AbstractEO) object).guid();
			}
		}
		return log(activity, objectType, objectID, objectName, userID, details);
	}

	protected static boolean log(String activity, String objectType, String objectID, String objectName, String userID, String details) {
		return LogTableWriter.insertRow("ACTIVITYLOG",
				new String[] { "ACTIVITY", "OBJECTTYPE", "OBJECTID", "OBJECTNAME", "USERID", "DETAILS" },
				new Object[] { activity, objectType, objectID, objectName, userID, details });
	}

	/** The guid of an object, or null. */
	protected static String idOf(AbstractEO object) {
		return object == null ? null : object.guid();
	}
}
