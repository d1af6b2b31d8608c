package com.renrevia.model.utilities.logs.audit;



/** Activity log of the lookup data generation (start and end of a run). */
public class LookupDataActivityLog extends ActivityLog {

	public static void logLookupDataStarted() {
		log("LOOKUPDATA_STARTED", null, null, null, null, null);
	}

	public static void logLookupDataEnded() {
		log("LOOKUPDATA_ENDED", null, null, null, null, null);
	}
}
