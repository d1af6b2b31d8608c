package com.renrevia.im.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

import com.renrevia.foundation.database.IMConnectionPool;
import com.renrevia.foundation.database.TransactionManager;
import com.renrevia.foundation.exceptions.CVSecurityException;
import com.renrevia.foundation.utilities.CVEncryption;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVLocalizedResourceManager;

/**
 * The password rules of a repository, from its configuration parameters: OK_PASSWORD_MIN_LENGTH
 * (minimum length), OK_PASSWORD_EXPIRY (days until a password expires, -1 for never) and
 * OK_PASSWORD_STRENGTH (the character classes a password needs, as OKPasswordStrengthConfiguration
 * writes them). The messages are the UI texts of the locale (OK_PASSWORD_*_MESSAGE; %s stands
 * for the number or the characters).
 */
public class OKPasswordSecurity {

	private static final Logger logger = Logger.getLogger(OKPasswordSecurity.class);

	private final CVConfigurationManager configurationManager;
	private final Locale locale;

	public OKPasswordSecurity(CVConfigurationManager configurationManager, Locale locale) {
		this.configurationManager = configurationManager;
		this.locale = locale;
	}

	/** For checks that show no message (the default locale is used for messages). */
	public OKPasswordSecurity(CVConfigurationManager configurationManager) {
		this(configurationManager, null);
	}

	/**
	 * The character classes a password needs. Stored as
	 * "configured=Y;upper=Y;lower=Y;digit=Y;special=Y;specialCharacters=!@#".
	 */
	public static class OKPasswordStrengthConfiguration {
		public boolean isConfigured = false;
		public boolean requiresUpperCaseCharacter = false;
		public boolean requiresLowerCaseCharacter = false;
		public boolean requiresDecimalDigit = false;
		public boolean requiresSpecialCharacters = false;
		public String specialCharacters = null;

		/** The configuration written by toString; no rules for an empty text. */
		public OKPasswordStrengthConfiguration(String stored) {
			if (stored == null) {
				return;
			}
			// the special characters are written last and may themselves contain ';'
			int specialStart = stored.indexOf(";specialCharacters=");
			if (specialStart >= 0) {
				specialCharacters = stored.substring(specialStart + ";specialCharacters=".length());
				stored = stored.substring(0, specialStart);
			}
			for (String entry : stored.split(";")) {
				int equals = entry.indexOf('=');
				if (equals < 0) {
					continue;
				}
				String key = entry.substring(0, equals).trim();
				String value = entry.substring(equals + 1);
				boolean on = value.trim().equalsIgnoreCase("Y");
				if (key.equals("configured")) {
					isConfigured = on;
				}
				else if (key.equals("upper")) {
					requiresUpperCaseCharacter = on;
				}
				else if (key.equals("lower")) {
					requiresLowerCaseCharacter = on;
				}
				else if (key.equals("digit")) {
					requiresDecimalDigit = on;
				}
				else if (key.equals("special")) {
					requiresSpecialCharacters = on;
				}
				else if (key.equals("specialCharacters")) {
					specialCharacters = value;
				}
			}
		}

		/** True when the password has a character of each required class. */
		public boolean isSatisfiedBy(String password) {
			if (!isConfigured) {
				return true;
			}
			boolean upper = false;
			boolean lower = false;
			boolean digit = false;
			boolean special = false;
			for (int i = 0; i < password.length(); i++) {
				char c = password.charAt(i);
				upper |= Character.isUpperCase(c);
				lower |= Character.isLowerCase(c);
				digit |= Character.isDigit(c);
				special |= specialCharacters != null && specialCharacters.indexOf(c) >= 0;
			}
			return (!requiresUpperCaseCharacter || upper) && (!requiresLowerCaseCharacter || lower)
					&& (!requiresDecimalDigit || digit) && (!requiresSpecialCharacters || special);
		}

		public String toString() {
			return "configured=" + yn(isConfigured) + ";upper=" + yn(requiresUpperCaseCharacter) + ";lower="
					+ yn(requiresLowerCaseCharacter) + ";digit=" + yn(requiresDecimalDigit) + ";special="
					+ yn(requiresSpecialCharacters) + ";specialCharacters=" + (specialCharacters == null ? "" : specialCharacters);
		}

		private static String yn(boolean value) {
			return value ? "Y" : "N";
		}
	}

	private int intParameter(String key, int defaultValue) {
		String value = configurationManager.valueForKey(key);
		if (value == null || value.trim().length() == 0) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			logger.error("Configuration parameter " + key + " is not a number: " + value);
			return defaultValue;
		}
	}

	/** Days until a password expires; -1 when passwords do not expire. */
	public int getPasswordExpiryValueFromConfiguration() {
		return intParameter("OK_PASSWORD_EXPIRY", -1);
	}

	/** The minimum length of a password. */
	public int getPasswordMinimumValueFromConfiguration() {
		return intParameter("OK_PASSWORD_MIN_LENGTH", 0);
	}

	public OKPasswordStrengthConfiguration getCurrentPasswordStrengthConfiguration() {
		return new OKPasswordStrengthConfiguration(configurationManager.valueForKey("OK_PASSWORD_STRENGTH"));
	}

	private String text(String key, Object... arguments) {
		String pattern = CVLocalizedResourceManager.getLocalizedResource(key, locale == null ? null : locale.localeCode());
		return arguments.length == 0 || pattern == null ? pattern : String.format(pattern, arguments);
	}

	public String getLocalizedMessageForPasswordExpiry() {
		int days = getPasswordExpiryValueFromConfiguration();
		return days < 0 ? text("OK_PASSWORD_NO_EXPIRY_MESSAGE") : text("OK_PASSWORD_EXPIRY_MESSAGE", String.valueOf(days));
	}

	public String getLocalizedMessageForPasswordLength() {
		return text("OK_PASSWORD_LENGTH_MESSAGE", String.valueOf(getPasswordMinimumValueFromConfiguration()));
	}

	/** The rules of this repository as an HTML list. */
	public String getLocalizedPasswordConfigurationMessageForDisplayHTML() {
		return getLocalizedPasswordConfigurationMessageForDisplayHTML(getPasswordMinimumValueFromConfiguration(),
				getCurrentPasswordStrengthConfiguration());
	}

	/** The given rules (as being edited) as an HTML list. */
	public String getLocalizedPasswordConfigurationMessageForDisplayHTML(int minimumLength, OKPasswordStrengthConfiguration strength) {
		StringBuilder html = new StringBuilder("<ul>");
		html.append("<li>").append(text("OK_PASSWORD_LENGTH_MESSAGE", String.valueOf(minimumLength))).append("</li>");
		if (strength != null && strength.isConfigured) {
			if (strength.requiresUpperCaseCharacter) {
				html.append("<li>").append(text("OK_PASSWORD_UPPERCASE_REQUIRED_MESSAGE")).append("</li>");
			}
			if (strength.requiresLowerCaseCharacter) {
				html.append("<li>").append(text("OK_PASSWORD_LOWERCASE_REQUIRED_MESSAGE")).append("</li>");
			}
			if (strength.requiresDecimalDigit) {
				html.append("<li>").append(text("OK_PASSWORD_DIGIT_REQUIRED_MESSAGE")).append("</li>");
			}
			if (strength.requiresSpecialCharacters) {
				html.append("<li>").append(text("OK_PASSWORD_SPECIAL_REQUIRED_MESSAGE", escape(strength.specialCharacters)))
						.append("</li>");
			}
		}
		return html.append("</ul>").toString();
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String getLocalizedPasswordInvalidErrorMessage() {
		return text("OK_PASSWORD_INVALID_ERROR_MESSAGE");
	}

	/** True when the password meets the minimum length and the character classes. */
	public boolean isValidPassword(String password) {
		return password != null && password.length() >= getPasswordMinimumValueFromConfiguration()
				&& getCurrentPasswordStrengthConfiguration().isSatisfiedBy(password);
	}

	/**
	 * True when the repository of the site lets passwords expire and the user's password is older
	 * than that: its age counts from the user's last PASSWORD_CHANGED activity (or from the
	 * creation of the account when there is none).
	 */
	public boolean hasUserPasswordExpired(UserInformation user, Site site) {
		CVConfigurationManager manager = site == null ? configurationManager
				: CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
		String value = manager.valueForKey("OK_PASSWORD_EXPIRY");
		int days;
		try {
			days = value == null ? -1 : Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			logger.error("Configuration parameter OK_PASSWORD_EXPIRY is not a number: " + value);
			return false;
		}
		if (days < 0) {
			return false;
		}
		Date changed = user.dateAdded();
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = IMConnectionPool.getConnection();
			statement = connection.prepareStatement(
					"SELECT MAX(DATEADDED) FROM ACTIVITYLOG WHERE ACTIVITY = ? AND OBJECTTYPE = ? AND OBJECTID = ?");
			statement.setString(1, "PASSWORD_CHANGED");
			statement.setString(2, "UserInformation");
			statement.setString(3, user.guid());
			ResultSet result = statement.executeQuery();
			if (result.next() && result.getTimestamp(1) != null) {
				changed = result.getTimestamp(1);
			}
			result.close();
		}
		catch (SQLException e) {
			logger.error("Unable to read the last password change of " + user.guid(), e);
		}
		finally {
			TransactionManager.closeStatementAndConnection(statement, connection);
		}
		if (changed == null) {
			return false;
		}
		return changed.getTime() + days * 24L * 60 * 60 * 1000 < System.currentTimeMillis();
	}

	/** As isValidPassword(String), and the password must differ from the user's current one. */
	public boolean isValidPassword(String password, UserInformation user) {
		if (!isValidPassword(password)) {
			return false;
		}
		if (user != null && user.password() != null) {
			try {
				return !CVEncryption.validatePassword(password, user.password());
			}
			catch (CVSecurityException e) {
				logger.error("Unable to compare with the current password of " + user, e);
			}
		}
		return true;
	}
}
