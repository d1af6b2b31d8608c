/*
 * Turns IContentText items into spreadsheet rows. getHeaders returns 15 localized column titles in
 * the active locale. getData returns 15 cells per item in the same order, so a column is added or
 * moved by changing both arrays at the same index. Dates use the active locale's date-time format,
 * and cells that may be missing become empty strings.
 */
package com.renrevia.admin.content;

import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.IContentText;
import com.renrevia.model.Locale;
import com.renrevia.services.application.CVLocalizedResourceManager;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.spreadsheet.IDataExtractor;

public class ContentTextDataExtractor implements IDataExtractor<IContentText> {

	/**
	 * Used for header text, the status label, the workflow step name and the date format, so one
	 * extractor produces output in only one locale.
	 */
	private Locale activeLocale;
	private TokenScanner tokenScanner;

	/**
	 * Both arguments are checked here so that getHeaders and getData can use them without further
	 * null checks.
	 */
	public ContentTextDataExtractor(final Locale activeLocale, final TokenScanner tokenScanner) {
		if (activeLocale == null) {
			throw new IllegalArgumentException("ERROR: activeLocale cannot be null!");
		}
		if (tokenScanner == null) {
			throw new IllegalArgumentException("ERROR: tokenScanner cannot be null!");
		}
		this.activeLocale = activeLocale;
		this.tokenScanner = tokenScanner;
	}

	/**
	 * Header keys go through the same resource manager as the status column, keyed by the active
	 * locale's code.
	 */
	private String localize(final String resourceSelector) {
		return CVLocalizedResourceManager.getLocalizedResource(resourceSelector, activeLocale.localeCode());
	}

	public String[] getHeaders() {

		// The order here must match the data array in getData. For example, index 5 is the status
		// title and index 6 is the version title.
		final String[] headers = {
				localize("DOCID"), 
				localize("MASTER_IDENTIFIER"), 
				localize("SITEWIDE_LOCALE_LABEL"), 

				localize("SITE_WIDE_IS_MASTER_DOC"), 
				localize("SITE_WIDE_LOCK_LABEL"), 
				localize("CONTENTSEARCHRESULTS_STATUS"),
				localize("SITEWIDE_VERSION"), 
				localize("WORKFLOW"),
				localize("CONTENTSEARCHRESULTS_MODIFIED_BY"),
				localize("CONTENTSEARCHRESULTS_MODIFIED_DATE"), 
				localize("SITE_WIDE_DATE_ADDED_LABEL"),
				localize("SITE_WIDE_CREATED_BY"), 
				localize("CONTENTFIND_DOCUMENT_OWNER"), 
				localize("SITE_WIDE_START_DATE_LABEL"),
				localize("SITE_WIDE_END_DATE_LABEL")
		};

		return headers;
	}

	@Override
	public String[] getData(final IContentText ict) {

		// May be null. The status cell then becomes an empty string instead of calling
		// ContentStatus, which rejects null details.
		final IContentText.StatusDetails statusDetails = ict.statusAndVersion();

		// The status cell already includes the version. For version "3" it reads as the localized
		// label followed by " (3)", and the next cell repeats ict.version() on its own. A missing
		// workflow step or a null timestamp gives "" rather than null. Owner and creator come from
		// ict.ownerName() and ict.content().userName() respectively.
		final String[] data = {
				ict.documentID(),
				tokenScanner.scanForTokens(ict.indexMasterIdentifiers()), 
				ict.locale().localeDesc(),
				
				StringUtils.getYesNoString(ict.isBaseLocale()), 
				StringUtils.getYesNoString(ict.isChannelCheckoutEnabledAndIsCheckedOut()),
				statusDetails != null ? ContentStatus.getLocalizedStatusAndVersion(statusDetails, activeLocale.localeCode()) : "", 
				ict.version(),
				ict.workflowStep() != null ? ict.workflowStep().name(activeLocale) : "", 
				ict.userName(),

				StringUtils.nullAsBlank(DateTimeUtils.formatNullableTimeStamp(ict.contentRecordDateModified(), activeLocale.dateTimeFormat())),
				StringUtils.nullAsBlank(DateTimeUtils.formatNullableTimeStamp(ict.contentRecordDateAdded(), activeLocale.dateTimeFormat())),

				ict.content().userName(), 
				ict.ownerName(),
				StringUtils.nullAsBlank(DateTimeUtils.formatNullableTimeStamp(ict.displayStartDate(), activeLocale.dateTimeFormat())),
				StringUtils.nullAsBlank(DateTimeUtils.formatNullableTimeStamp(ict.displayEndDate(), activeLocale.dateTimeFormat())) };

		return data;
	}
}
