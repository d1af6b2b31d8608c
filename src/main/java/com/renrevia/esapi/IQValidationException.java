package com.renrevia.esapi;

import java.util.HashMap;
import java.util.Map;

/**
 * A request parameter that failed input validation, with details under names: "reason" (why),
 * "regexName" (the validator that rejected it), "isInput" (Boolean: whether the parameter is a
 * user's form input, whose entry is kept and shown again, or else a tampered parameter).
 */
public class IQValidationException extends Exception {

	private final Map<String, Object> extraInfo = new HashMap<String, Object>();

	public IQValidationException(String message, String reason, String regexName, boolean isInput) {
		super(message);
		extraInfo.put("reason", reason);
		extraInfo.put("regexName", regexName);
		extraInfo.put("isInput", Boolean.valueOf(isInput));
	}

	/** The detail with the name, or null. */
	public Object getExtraInfo(String name) {
		return extraInfo.get(name);
	}
}
