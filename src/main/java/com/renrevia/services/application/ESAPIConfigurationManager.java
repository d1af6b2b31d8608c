/*
 * Reads a repository's configuration parameters, picks those with one of three key prefixes, and
 * turns them into editable property objects or into Properties keyed by what follows the prefix.
 * Each list method filters the repository's cached configuration by prefix, and each Properties
 * method is built from the list of the same kind. Whitelist entries are checked against
 * VALIDATOR_NAMES, which also maps validator config key suffixes to validator names. The three
 * property classes compare and hash by config key alone.
 */
package com.renrevia.services.application;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import com.renrevia.foundation.utilities.CVConfigParameter;
import com.webobjects.foundation.NSArray;

/**
 * The input validation settings of a repository, kept as configuration parameters:
 * <ul>
 * <li>ESAPI_DISABLE_&lt;NAME&gt;=true|false switches a check of the input filter off (RenreviaESAPIProperty);</li>
 * <li>RENREVIA_WHITELIST_&lt;FIELD&gt; describes how the input of one kind of field is checked
 * (RenreviaWhitelistProperty), as "description|maxLength|regexName|VALIDATE or ENCODE|allowsNull|isInput|enableChanged|isCanonicalize";</li>
 * <li>ESAPI_VALIDATOR_&lt;NAME&gt; holds the regular expression of a named validator (ValidationProperty).</li>
 * </ul>
 */
public class ESAPIConfigurationManager {

	/**
	 * Keys are matched with a case-sensitive startsWith, and the rest of a key names the check,
	 * field or validator.
	 */
	public static final String ESAPI_PREFIX = "ESAPI_DISABLE_";
	public static final String WHITELIST_PREFIX = "RENREVIA_WHITELIST_";
	public static final String VALIDATOR_PREFIX = "ESAPI_VALIDATOR_";

	/** The named validators: configuration key suffix and validator name. */
	private static final String[][] VALIDATOR_NAMES = { { "PLAIN_TEXT_TOKEN_TYPE", "TextFieldTokenType" },
			{ "RICH_TEXT_TOKEN_TYPE", "RichTextTokenType" }, { "UNICODE_STRING_3", "UnicodeString3" } };

	/** Whether a field's input is checked against its validator or encoded. */
	public enum VALIDATE_OR_ENCODE {
		/**
		 * Entries store these names; parsing upper-cases the field first, so "encode" reads as
		 * ENCODE.
		 */
		VALIDATE, ENCODE
	}

	/** A check of the input filter that a repository may switch off. */
	public static class RenreviaESAPIProperty {
		private final String configKey;
		private boolean disabled;

		RenreviaESAPIProperty(String configKey, boolean disabled) {
			this.configKey = configKey;
			this.disabled = disabled;
		}

		public String getConfigKey() {
			return configKey;
		}

		/** The key of the UI text that describes the check. */
		public String getResourceDescriptor() {
			// The whole key is kept after CONFIG_, so ESAPI_DISABLE_X gives
			// CONFIG_ESAPI_DISABLE_X.
			return "CONFIG_" + configKey;
		}

		public boolean isDisabled() {
			return disabled;
		}

		public void setDisabled(boolean value) {
			disabled = value;
		}

		/**
		 * Equal when the keys match, whatever the disabled flag.
		 */
		public boolean equals(Object other) {
			return other instanceof RenreviaESAPIProperty && configKey.equals(((RenreviaESAPIProperty) other).configKey);
		}

		public int hashCode() {
			return configKey.hashCode();
		}
	}

	/** How the input of one kind of field is checked. */
	public static class RenreviaWhitelistProperty {
		/**
		 * An entry has exactly eight pipe-separated fields.
		 */
		private static final int FIELDS = 8;

		private final String configKey;
		private String description = "";
		private String maxLength = "";
		/**
		 * Defaults for a blank or malformed entry: the first validator name, VALIDATE and every
		 * flag true.
		 */
		private String regexName = VALIDATOR_NAMES[0][1];
		private VALIDATE_OR_ENCODE validateOrEncode = VALIDATE_OR_ENCODE.VALIDATE;
		private boolean allowsNull = true;
		private boolean input = true;
		private boolean enableChanged = true;
		private boolean canonicalize = true;

		RenreviaWhitelistProperty(String configKey, String value) {
			this.configKey = configKey;
			// A malformed value raises no error: it is ignored and the defaults apply. Example:
			// RENREVIA_WHITELIST_FIRST_NAME with no value gets the description "first name".
			if (value != null && value.trim().length() > 0 && validate(value.trim())) {
				// The -1 limit keeps empty trailing fields, matching the count check in validate.
				String[] fields = value.trim().split("\\|", -1);
				description = fields[0];
				maxLength = fields[1];
				regexName = fields[2];
				// Safe to parse without a catch, since validate accepted the same field.
				validateOrEncode = VALIDATE_OR_ENCODE.valueOf(fields[3].trim().toUpperCase());
				allowsNull = Boolean.parseBoolean(fields[4].trim());
				input = Boolean.parseBoolean(fields[5].trim());
				enableChanged = Boolean.parseBoolean(fields[6].trim());
				canonicalize = Boolean.parseBoolean(fields[7].trim());
			}
			else {
				description = configKey.substring(WHITELIST_PREFIX.length()).replace('_', ' ').toLowerCase();
			}
		}

		/**
		 * Whether value is a well-formed entry (empty: the entry's defaults).
		 */
		public static boolean validate(String value) {
			if (value == null || value.trim().length() == 0) {
				return true;
			}
			String[] fields = value.trim().split("\\|", -1);
			// Example of a valid entry: "Name|50|TextFieldTokenType|VALIDATE|true|true|true|true".
			if (fields.length != FIELDS || fields[0].indexOf('|') >= 0) {
				return false;
			}
			// A blank max length is allowed; otherwise it must be a non-negative integer, so "0"
			// and "255" pass while "-1" and "abc" fail.
			if (fields[1].trim().length() > 0) {
				try {
					if (Integer.parseInt(fields[1].trim()) < 0) {
						return false;
					}
				}
				catch (NumberFormatException e) {
					return false;
				}
			}
			// The validator field must equal one of the names in VALIDATOR_NAMES, case included.
			if (validatorConfigKey(fields[2].trim()) == null) {
				return false;
			}
			try {
				VALIDATE_OR_ENCODE.valueOf(fields[3].trim().toUpperCase());
			}
			catch (IllegalArgumentException e) {
				return false;
			}
			// Each flag must read true or false in any case; "yes" fails.
			for (int i = 4; i < FIELDS; i++) {
				String flag = fields[i].trim();
				if (!flag.equalsIgnoreCase("true") && !flag.equalsIgnoreCase("false")) {
					return false;
				}
			}
			return true;
		}

		public boolean isNotValid() {
			// Checks the entry as getValue would store it; a pipe in the description or max length
			// would shift the stored fields.
			return !validate(getValue()) || description.indexOf('|') >= 0 || maxLength.indexOf('|') >= 0;
		}

		/** The entry as it is stored. */
		public String getValue() {
			// The enum prints its name and the flags print true or false, so the defaults for
			// FIRST_NAME give "first name||TextFieldTokenType|VALIDATE|true|true|true|true".
			return description + "|" + maxLength + "|" + regexName + "|" + validateOrEncode + "|" + allowsNull + "|" + input + "|"
					+ enableChanged + "|" + canonicalize;
		}

		public String getConfigKey() {
			return configKey;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String value) {
			description = value == null ? "" : value;
		}

		public String getMaxLength() {
			return maxLength;
		}

		public void setMaxLength(String value) {
			// Trimmed, unlike the value read by the constructor.
			maxLength = value == null ? "" : value.trim();
		}

		public String getRegexName() {
			return regexName;
		}

		public void setRegexName(String value) {
			regexName = value;
		}

		public VALIDATE_OR_ENCODE getValidateOrEncode() {
			return validateOrEncode;
		}

		public void setValidateOrEncode(VALIDATE_OR_ENCODE value) {
			validateOrEncode = value;
		}

		public boolean isAllowsNull() {
			return allowsNull;
		}

		public void setAllowsNull(boolean value) {
			allowsNull = value;
		}

		public boolean isInput() {
			return input;
		}

		public void setInput(boolean value) {
			input = value;
		}

		public boolean getEnableChanged() {
			return enableChanged;
		}

		public void setEnableChanged(boolean value) {
			enableChanged = value;
		}

		public boolean getIsCanonicalize() {
			return canonicalize;
		}

		public void setIsCanonicalize(boolean value) {
			canonicalize = value;
		}

		public boolean equals(Object other) {
			return other instanceof RenreviaWhitelistProperty && configKey.equals(((RenreviaWhitelistProperty) other).configKey);
		}

		public int hashCode() {
			return configKey.hashCode();
		}
	}

	/** The regular expression of a named validator. */
	public static class ValidationProperty {
		private final String configKey;
		private String value;

		ValidationProperty(String configKey, String value) {
			this.configKey = configKey;
			// Null is stored as an empty string, as in setValue.
			this.value = value == null ? "" : value;
		}

		public String getConfigKey() {
			return configKey;
		}

		/** The name the validator is known by (e.g. "TextFieldTokenType"). */
		public String getValidatorName() {
			return validatorName(configKey);
		}

		public String getValue() {
			return value;
		}

		public void setValue(String newValue) {
			value = newValue == null ? "" : newValue;
		}

		/** True when the value is not a regular expression. */
		public boolean isNotValid() {
			// Any exception from compiling counts as invalid.
			try {
				Pattern.compile(value);
				return false;
			}
			catch (Exception e) {
				return true;
			}
		}

		public boolean equals(Object other) {
			return other instanceof ValidationProperty && configKey.equals(((ValidationProperty) other).configKey);
		}

		public int hashCode() {
			return configKey.hashCode();
		}
	}

	/**
	 * Answers the config key for a validator name, or null when the name is unknown; validate
	 * relies on the null.
	 */
	private static String validatorConfigKey(String validatorName) {
		for (String[] names : VALIDATOR_NAMES) {
			if (names[1].equals(validatorName)) {
				return VALIDATOR_PREFIX + names[0];
			}
		}
		return null;
	}

	/**
	 * A known key maps to its name, and any other key answers what follows the prefix, so
	 * ESAPI_VALIDATOR_RICH_TEXT_TOKEN_TYPE gives RichTextTokenType and ESAPI_VALIDATOR_EMAIL gives
	 * EMAIL.
	 */
	private static String validatorName(String configKey) {
		for (String[] names : VALIDATOR_NAMES) {
			if ((VALIDATOR_PREFIX + names[0]).equals(configKey)) {
				return names[1];
			}
		}
		return configKey.substring(VALIDATOR_PREFIX.length());
	}

	private static List<CVConfigParameter> parametersWithPrefix(String siteRefKey, String prefix) {
		// Reads the repository's cached configuration on each call.
		NSArray parameters = CVConfigurationManager.cachedInstanceForRepository(siteRefKey).getAllConfigurationParameters(false);
		List<CVConfigParameter> result = new ArrayList<CVConfigParameter>();
		for (int i = 0; i < parameters.count(); i++) {
			CVConfigParameter parameter = (CVConfigParameter) parameters.objectAtIndex(i);
			if (parameter.getKey().startsWith(prefix)) {
				result.add(parameter);
			}
		}
		return result;
	}

	public static List<RenreviaESAPIProperty> getESAPIPropertiesList(String siteRefKey) {
		List<RenreviaESAPIProperty> result = new ArrayList<RenreviaESAPIProperty>();
		for (CVConfigParameter parameter : parametersWithPrefix(siteRefKey, ESAPI_PREFIX)) {
			// Only a value of true, in any case and with surrounding spaces, switches the check
			// off; a null value reads as "null" and leaves the check on.
			result.add(new RenreviaESAPIProperty(parameter.getKey(), "true".equalsIgnoreCase(String.valueOf(parameter.getValue()).trim())));
		}
		return result;
	}

	public static List<RenreviaWhitelistProperty> getWhitelistPropertiesList(String siteRefKey) {
		List<RenreviaWhitelistProperty> result = new ArrayList<RenreviaWhitelistProperty>();
		for (CVConfigParameter parameter : parametersWithPrefix(siteRefKey, WHITELIST_PREFIX)) {
			result.add(new RenreviaWhitelistProperty(parameter.getKey(), parameter.getValue()));
		}
		return result;
	}

	public static List<ValidationProperty> getValidationPropertiesList(String siteRefKey) {
		List<ValidationProperty> result = new ArrayList<ValidationProperty>();
		for (CVConfigParameter parameter : parametersWithPrefix(siteRefKey, VALIDATOR_PREFIX)) {
			result.add(new ValidationProperty(parameter.getKey(), parameter.getValue()));
		}
		return result;
	}

	/** The checks of the input filter: name (after ESAPI_DISABLE_) = "true" when switched off. */
	public static Properties getESAPIProperties(String siteRefKey) {
		Properties result = new Properties();
		for (RenreviaESAPIProperty property : getESAPIPropertiesList(siteRefKey)) {
			// ESAPI_DISABLE_X set to true gives the property X=true.
			result.setProperty(property.getConfigKey().substring(ESAPI_PREFIX.length()), String.valueOf(property.isDisabled()));
		}
		return result;
	}

	/** The field checks: field name (after RENREVIA_WHITELIST_) = the stored entry. */
	public static Properties getWhitelistProperties(String siteRefKey) {
		Properties result = new Properties();
		for (RenreviaWhitelistProperty property : getWhitelistPropertiesList(siteRefKey)) {
			result.setProperty(property.getConfigKey().substring(WHITELIST_PREFIX.length()), property.getValue());
		}
		return result;
	}

	/** The validators: "Validator." + validator name = regular expression. */
	public static Properties getValidationProperties(String siteRefKey) {
		Properties result = new Properties();
		for (ValidationProperty property : getValidationPropertiesList(siteRefKey)) {
			// ESAPI_VALIDATOR_PLAIN_TEXT_TOKEN_TYPE becomes Validator.TextFieldTokenType holding
			// its regular expression.
			result.setProperty("Validator." + property.getValidatorName(), property.getValue());
		}
		return result;
	}
}
