/*
 * Requests translation for each selected record into each selected locale other than the record's
 * own. For each such locale, the record's content creates a locale request, and the locale
 * descriptions are joined into one text. If at least one request was made, a history record with
 * the localization-requested code and that text is saved. After that, a translation event is
 * posted with the requests and the text.
 */
package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentHistory;
import com.renrevia.model.ContentLocaleRequest;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.tasks.events.CreateTranslationTask;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Bulk translation request: requests the translation of each selected record into each selected
 * locale other than its own, as the record page does: a ContentLocaleRequest per locale, a
 * history entry naming the locales, and translation tasks.
 */
public class RequestTranslationBulkUpdate extends AbstractBulkUpdate
{
	private final NSArray<Locale> selectedLocales;
	private final Site activeSite;
	private final UserInformation activeUser;
	private final CVMailInfo mailInfo;

	public RequestTranslationBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, NSArray<Locale> selectedLocales,
			Site activeSite, UserInformation activeUser, CVMailInfo mailInfo)
	{
		super(request, ec);
		this.selectedLocales = (selectedLocales == null ? NSArray.EmptyArray : selectedLocales);
		this.activeSite = activeSite;
		this.activeUser = activeUser;
		this.mailInfo = mailInfo;
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		require(activeSite, "repository");
		require(activeUser, "user");
		// Without target locales there would be nothing to request, so the whole batch is refused.
		if (selectedLocales.count() == 0)
			throw new IllegalArgumentException("Bulk update argument missing: locales to translate into");
	}

	@Override
	protected boolean handleContentText(ContentText contentText) throws Exception
	{
		NSMutableArray<ContentLocaleRequest> requests = new NSMutableArray<ContentLocaleRequest>();
		StringBuilder localesText = new StringBuilder();
		for (Locale locale : selectedLocales)
		{
			// The record's own locale is not a translation target. If it is the only selected
			// locale, the record yields no request.
			if (locale.equals(contentText.locale()))
				continue;
			requests.addObject(contentText.content().createContentLocaleRequest(contentText, locale));
			// The separator goes only between entries. For example, descriptions A and B give "A,
			// B", with no leading or trailing comma.
			if (localesText.length() > 0)
				localesText.append(", ");
			localesText.append(locale.localeDesc());
		}
		// Returning false here means no history record is written and no event is posted for this
		// record.
		if (requests.count() == 0)
			return false;

		ContentHistory contentHistory = ContentHistory.createdAndInitializeHistoryRecord(ec, contentText, activeUser, null);
		contentHistory.setDescLookupCode(LookupCode.contentHistoryLocalizationRequested(ec));
		contentHistory.setComments(localesText.toString());
		// The editing context, including the new history record, is saved before the translation
		// event is posted.
		ec.saveChanges();
		CreateTranslationTask.postEvent(requests, contentText, localesText.toString(), mailInfo, activeSite, null);
		return true;
	}
}
