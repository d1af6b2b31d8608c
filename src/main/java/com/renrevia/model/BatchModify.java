package com.renrevia.model;

import com.webobjects.foundation.NSTimestamp;

/**
 * An entry of a batch job's history: who changed the job (created, saved, activated, deactivated) and when.
 */
public class BatchModify extends DatedEO {

	public static String eoEntityName() {
		return "BatchModify";
	}

	public void setActionTaken(String value) {
		takeStoredValueForKey(value, "actionTaken");
	}

	public void setTimeStamp(NSTimestamp value) {
		takeStoredValueForKey(value, "timeStamp");
	}

	public void setIpAddress(String value) {
		takeStoredValueForKey(value, "ipAddress");
	}

	public void setUserID(String value) {
		takeStoredValueForKey(value, "userID");
	}

	public void setBatchjobs(BatchJob value) {
		takeStoredValueForKey(value, "batchjobs");
	}

	/** The action taken, in words: "C" created, "S" saved, "A" activated, "D" deactivated. */
	public String getAction() {
		String action = (String) storedValueForKey("actionTaken");
		if ("C".equals(action))
			return "Created";
		if ("S".equals(action))
			return "Saved";
		if ("A".equals(action))
			return "Activated";
		if ("D".equals(action))
			return "Deactivated";
		return action;
	}
}
