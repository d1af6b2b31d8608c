package com.renrevia.admin.content;

import com.renrevia.model.IContentText;
import com.renrevia.services.application.CVLocalizedResourceManager;

/**
 * Convenience class used for Content Status 
 */
public class ContentStatus {
	// resource key constants
	private static final String EXPIRED_RESOURCE_KEY = "EXPIRED";
	private static final String PENDING_RESOURCE_KEY = "PENDING";
	/**
	 * Published content uses the "LIVE" resource key, not the enum constant's name.
	 */
	private static final String PUBLISHED_RESOURCE_KEY = "LIVE";
	private static final String REDIRECTED_RESOURCE_KEY = "REDIRECTED";
	private static final String UNPUBLISHED_RESOURCE_KEY = "SITE_WIDE_UNPUBLISHED_LABEL";
	
	// member variables
	private String activeLocaleCode = null;
	
	/**
	 * Primary constructor for this class
	 * @param activeLocaleCode the locale code used for localization
	 */
	public ContentStatus(String activeLocaleCode) {
		// A null locale code is not rejected here; the instance methods throw
		// IllegalArgumentException on first use instead.
		this.activeLocaleCode = activeLocaleCode;
	}
	
	/**
	 * Returns the localized label of the given status in the active locale
	 * @return the localized status label
	 */
	public String getLocalizedStatus(IContentText.Status status) {
		return getLocalizedStatus(status, this.activeLocaleCode);
	}

	/**
	 * Returns the localized label of the given status in the given locale
	 * @return the localized status label
	 */
	public static String getLocalizedStatus(IContentText.Status status, String activeLocaleCode) {
		// Stays null for any status that has no case below.
		String localizedStatus = null;

		if (activeLocaleCode == null) {
			throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null!");
		}
		
		// Both checks run before the switch, so a null status gets this message instead of the
		// NullPointerException a switch on a null enum would throw.
		if (status == null) {
			throw new IllegalArgumentException("ERROR: status of type IContentText.Status cannot be null!");
		}

		switch (status) {
		case EXPIRED:
			localizedStatus = CVLocalizedResourceManager
					.getLocalizedResource(EXPIRED_RESOURCE_KEY, activeLocaleCode);
			break;
		case PENDING:
			localizedStatus = CVLocalizedResourceManager
					.getLocalizedResource(PENDING_RESOURCE_KEY, activeLocaleCode);
			break;
		case PUBLISHED:
			localizedStatus = CVLocalizedResourceManager
					.getLocalizedResource(PUBLISHED_RESOURCE_KEY, activeLocaleCode);
			break;
		case REDIRECTED:
			localizedStatus = CVLocalizedResourceManager
					.getLocalizedResource(REDIRECTED_RESOURCE_KEY, activeLocaleCode);
			break;
		case UNPUBLISHED:
			localizedStatus = CVLocalizedResourceManager
					.getLocalizedResource(UNPUBLISHED_RESOURCE_KEY, activeLocaleCode);
			break;
		// An unlisted status returns null rather than failing.
		default:
			// Do nothing
			break;
		}

		return localizedStatus;
	}

	/**
	 * Returns a pretty printed string with document status and version info
	 * 
	 * @param statusDetails
	 *            status and version of the content
	 * @param activeLocaleCode
	 *            the locale code used for localization
	 * @return document status and version info for display purposes
	 */
	public static String getLocalizedStatusAndVersion(IContentText.StatusDetails statusDetails, String activeLocaleCode) {

		if (activeLocaleCode == null) {
			throw new IllegalArgumentException("ERROR: activeLocaleCode cannot be null!");
		}

		if (statusDetails == null) {
			throw new IllegalArgumentException("ERROR: statusDetails of type IContentText.StatusDetails cannot be null!");
		}

		final String version = statusDetails.getVersion();
		final IContentText.Status status = statusDetails.getStatus();
		// A null label is appended as the text "null". For example, a label L with version 3 gives
		// "L (3)", and with no version just "L".
		final String localizedStatus = getLocalizedStatus(status, activeLocaleCode);
		final StringBuilder localizedText = new StringBuilder();
		
		localizedText.append(localizedStatus);
		
		if (version != null) {
			localizedText.append(" (");
			localizedText.append(version);
			localizedText.append(")");
		}

		return localizedText.toString();
	}
	
	/**
	 * Returns a pretty printed string with document status and version info
	 * 
	 * @param content
	 *            The ContentText object from which status and version is extracted
	 * @return document status and version info for display purposes
	 */
	public String getLocalizedStatusAndVersion(IContentText content) {

		// content must not be null. If statusAndVersion() returns null, the static overload throws
		// IllegalArgumentException.
		final IContentText.StatusDetails statusDetails = content.statusAndVersion();
		
		return getLocalizedStatusAndVersion(statusDetails, this.activeLocaleCode);
	}
}
