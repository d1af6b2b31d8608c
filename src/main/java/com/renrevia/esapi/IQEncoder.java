package com.renrevia.esapi;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Input validation and output encoding of the security filter (JDK regular expressions).
 * <ul>
 * <li>A parameter with a whitelist entry (by "action_parameter" or by parameter name, case
 * insensitive) is checked as the entry says: canonical form, length, empty value, the named
 * validator's regular expression; ENCODE entries are HTML encoded.</li>
 * <li>Every parameter passes the general checks, each of which a repository may switch off
 * (ESAPI_DISABLE_&lt;NAME&gt;=true): MIXED_ENCODING rejects characters encoded more than once
 * (a tampered request); SCRIPT_CHECK rejects script elements, javascript: links and event
 * handler attributes (a user's input, kept and shown again).</li>
 * </ul>
 */
public class IQEncoder {

	private static final Logger logger = Logger.getLogger(IQEncoder.class);

	public static final String MIXED_ENCODING = "MIXED_ENCODING";
	public static final String SCRIPT_CHECK = "SCRIPT_CHECK";

	private static final Pattern MULTIPLE_ENCODING = Pattern.compile(
			"(?i)%25(3c|3e|22|27)|&amp;(lt|gt|quot|#0*6[02]|#0*34|#x0*3[ce]|#x0*22);|%26(lt|gt|quot|%2360|%2362)|&#0*37;(3c|3e)");
	private static final Pattern SCRIPT = Pattern.compile("(?is)<\\s*script\\b|javascript\\s*:|<[^>]*\\son[a-z]+\\s*=");

	private final Map<String, Boolean> disabledChecks = new HashMap<String, Boolean>();
	private final Map<String, IQWhitelistData> whitelist = new HashMap<String, IQWhitelistData>();
	private final Map<String, Pattern> validators = new HashMap<String, Pattern>();

	private IQEncoder() {
	}

	/** A new encoder with every general check on and no whitelist entries. */
	public static IQEncoder getInstance() {
		return new IQEncoder();
	}

	/**
	 * Takes over a repository's settings: switched-off checks (name = "true"), whitelist entries
	 * (parameter name = entry) and validators ("Validator." + name = regular expression).
	 */
	public void overrideWithCustomizations(Properties esapiProperties, Properties whitelistProperties, Properties validationProperties) {
		if (esapiProperties != null) {
			for (String name : esapiProperties.stringPropertyNames()) {
				disabledChecks.put(name.toUpperCase(), Boolean.valueOf("true".equalsIgnoreCase(esapiProperties.getProperty(name).trim())));
			}
		}
		if (whitelistProperties != null) {
			for (String name : whitelistProperties.stringPropertyNames()) {
				IQWhitelistData data = IQWhitelistData.parse(whitelistProperties.getProperty(name));
				if (data != null) {
					whitelist.put(name.toUpperCase(), data);
				}
			}
		}
		if (validationProperties != null) {
			for (String name : validationProperties.stringPropertyNames()) {
				String validator = name.startsWith("Validator.") ? name.substring("Validator.".length()) : name;
				try {
					validators.put(validator, Pattern.compile(validationProperties.getProperty(name)));
				}
				catch (PatternSyntaxException e) {
					logger.error("The validator " + validator + " is not a regular expression: " + validationProperties.getProperty(name), e);
				}
			}
		}
	}

	/** The whitelist entry of the parameter in the action (or of the parameter in any action), or null. */
	public IQWhitelistData getIQWhitelistData(String action, String paramName) {
		if (paramName == null) {
			return null;
		}
		IQWhitelistData data = action == null ? null : whitelist.get((action + "_" + paramName).toUpperCase());
		return data != null ? data : whitelist.get(paramName.toUpperCase());
	}

	private boolean isEnabled(String check) {
		return !Boolean.TRUE.equals(disabledChecks.get(check));
	}

	/**
	 * The value if it passes the checks (or its safe form, as its whitelist entry says); a value
	 * that fails them throws.
	 */
	public String safeRequestParameter(String action, String paramName, String value) throws IQValidationException {
		if (value == null) {
			value = "";
		}
		if (isEnabled(MIXED_ENCODING) && MULTIPLE_ENCODING.matcher(value).find()) {
			throw new IQValidationException("Multiple encoding in " + paramName, "the value is encoded more than once", MIXED_ENCODING, false);
		}
		IQWhitelistData data = getIQWhitelistData(action, paramName);
		boolean input = data == null || data.isInput();
		if (isEnabled(SCRIPT_CHECK) && SCRIPT.matcher(canonicalize(value)).find()) {
			throw new IQValidationException("Script in " + paramName, "the value holds a script", SCRIPT_CHECK, input);
		}
		if (data == null) {
			return value;
		}
		String checked = data.canonicalize() ? canonicalize(value) : value;
		if (checked.trim().length() == 0) {
			if (!data.allowsNull()) {
				throw new IQValidationException(paramName + " is required", "the value is empty", data.regexName(), input);
			}
			return value;
		}
		if (data.maxLength() >= 0 && checked.length() > data.maxLength()) {
			throw new IQValidationException(paramName + " is too long", "longer than " + data.maxLength() + " characters", data.regexName(), input);
		}
		if (data.isEncode()) {
			return data.enableChanged() ? encodeForHTML(checked) : value;
		}
		Pattern validator = validators.get(data.regexName());
		if (validator == null) {
			logger.warn("No validator " + data.regexName() + " for the parameter " + paramName + "; the value is not checked against it");
		}
		else if (!validator.matcher(checked).matches()) {
			throw new IQValidationException(paramName + " does not match " + data.regexName(), "the value does not match the validator", data.regexName(),
					input);
		}
		return data.enableChanged() ? checked : value;
	}

	/** The value decoded from HTML entities and percent escapes until nothing more decodes. */
	private static String canonicalize(String value) {
		String current = value;
		for (int i = 0; i < 3; i++) {
			String decoded = StringEscapeUtils.unescapeHtml(current);
			if (decoded.matches("(?s).*%[0-9a-fA-F]{2}.*")) {
				try {
					decoded = java.net.URLDecoder.decode(decoded.replace("+", "%2B"), "UTF-8");
				}
				catch (Exception e) {
					// not percent encoding after all
				}
			}
			if (decoded.equals(current)) {
				break;
			}
			current = decoded;
		}
		return current;
	}

	/** The text with the characters that mean something in HTML escaped, to show it as written. */
	public String encodeForHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length() + 16);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&#x27;");
				break;
			case '/':
				sb.append("&#x2F;");
				break;
			default:
				if (c < 0x20 && c != '\t' && c != '\n' && c != '\r') {
					sb.append("&#xFFFD;");
				}
				else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
