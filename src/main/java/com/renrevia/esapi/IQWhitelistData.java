package com.renrevia.esapi;

/**
 * How the input of one kind of field is checked, from its entry
 * "description|maxLength|regexName|VALIDATE or ENCODE|allowsNull|isInput|enableChanged|isCanonicalize"
 * (the RENREVIA_WHITELIST_ configuration parameters).
 */
public class IQWhitelistData {

	private final String description;
	private final int maxLength;
	private final String regexName;
	private final boolean encode;
	private final boolean allowsNull;
	private final boolean input;
	private final boolean enableChanged;
	private final boolean canonicalize;

	private IQWhitelistData(String[] fields) {
		description = fields[0].trim();
		maxLength = fields[1].trim().length() == 0 ? -1 : Integer.parseInt(fields[1].trim());
		regexName = fields[2].trim();
		encode = "ENCODE".equalsIgnoreCase(fields[3].trim());
		allowsNull = Boolean.parseBoolean(fields[4].trim());
		input = Boolean.parseBoolean(fields[5].trim());
		enableChanged = Boolean.parseBoolean(fields[6].trim());
		canonicalize = Boolean.parseBoolean(fields[7].trim());
	}

	/** The entry read, or null when it is blank or not well formed. */
	static IQWhitelistData parse(String entry) {
		if (entry == null) {
			return null;
		}
		String[] fields = entry.trim().split("\\|", -1);
		if (fields.length != 8) {
			return null;
		}
		try {
			return new IQWhitelistData(fields);
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** The text that tells the user what the field accepts. */
	public String getDescription() {
		return description;
	}

	int maxLength() {
		return maxLength;
	}

	String regexName() {
		return regexName;
	}

	boolean isEncode() {
		return encode;
	}

	boolean allowsNull() {
		return allowsNull;
	}

	boolean isInput() {
		return input;
	}

	/** Whether the value is replaced by its safe form (canonical, or HTML encoded). */
	boolean enableChanged() {
		return enableChanged;
	}

	boolean canonicalize() {
		return canonicalize;
	}
}
