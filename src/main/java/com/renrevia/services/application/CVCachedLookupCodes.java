package com.renrevia.services.application;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.LookupCode;

/**
 * Lookup codes the pages need again and again, fetched once per session (in the session's
 * editing context) and kept in the session cache.
 */
public class CVCachedLookupCodes {

	/** The session cache that holds the lookup codes. */
	public static final int LOOKUP_CODE_CACHE = 2;

	private static final String RESPONSE_SCHEMA_CODE = "RESPONSE_SCHEMA_CODE";

	/** The schema type of the schemas that describe the documents of a content channel. */
	public static LookupCode responseSchemaCode(CVSession session) throws CVDatabaseException {
		LookupCode code = (LookupCode) session.cache().objectForKey(LOOKUP_CODE_CACHE, RESPONSE_SCHEMA_CODE);
		if (code == null) {
			code = LookupCode.lookupCodeForSystemValue(session.defaultEditingContext(), "SCHEMA_TYPE", "RESPONSE");
			session.cache().setObjectForKey(LOOKUP_CODE_CACHE, code, RESPONSE_SCHEMA_CODE);
		}
		return code;
	}
}
