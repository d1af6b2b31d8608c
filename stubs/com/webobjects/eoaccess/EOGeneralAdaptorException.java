// Stand-in for WebObjects EOAccess: a failure of the database (JDBC) layer, written from this project's callers.
package com.webobjects.eoaccess;

import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;

public class EOGeneralAdaptorException extends RuntimeException {

	private final NSDictionary userInfo;

	public EOGeneralAdaptorException(String message) {
		this(message, null, null);
	}

	/** The userInfo holds the database's message under "SQLException" message and the failed statement under "SQL". */
	public EOGeneralAdaptorException(String message, Throwable cause, String sql) {
		super(message, cause);
		NSMutableDictionary info = new NSMutableDictionary();
		if (cause != null && cause.getMessage() != null) {
			info.setObjectForKey(cause.getMessage(), "SQLException");
		}
		if (sql != null) {
			info.setObjectForKey(sql, "SQL");
		}
		userInfo = info.immutableClone();
	}

	public NSDictionary userInfo() {
		return userInfo;
	}
}
