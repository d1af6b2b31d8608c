package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Locale;
import com.renrevia.model.UserInformation;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Bulk owner change: makes the selected user the owner of the latest version of each selected
 * record, in its own locale and in each other selected locale.
 * <p>
 * Columns of a locale's counters: 0 changed, 1 skipped.
 */
public class ChangeOwnerBulkUpdate extends AbstractBulkUpdate
{
	private final UserInformation selectedUser;
	private final NSArray<Locale> selectedLocales;
	private final ContentChannel schemaOwner;

	/** The changed versions, indexed again once for the batch. */
	private final NSMutableArray<ContentText> changedTexts = new NSMutableArray<ContentText>();

	public ChangeOwnerBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, UserInformation selectedUser,
			NSArray<Locale> selectedLocales, ContentChannel schemaOwner)
	{
		super(request, ec);
		this.selectedUser = selectedUser;
		this.selectedLocales = (selectedLocales == null ? NSArray.EmptyArray : selectedLocales);
		this.schemaOwner = schemaOwner;
		initializeLocaleCounters(this.selectedLocales, 2);
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		require(selectedUser, "new owner");
		require(schemaOwner, "content channel");
	}

	@Override
	protected boolean handleContentText(ContentText contentText) throws Exception
	{
		boolean changed = changeOwner(contentText.latestVersionContentText());
		for (int i = 0; i < selectedLocales.count(); i++)
		{
			Locale locale = selectedLocales.objectAtIndex(i);
			if (locale.equals(contentText.locale()))
				continue;
			if (changeOwner(contentText.content().latestContentTextForLocale(locale)))
				countForLocale(i, 0);
			else
				countForLocale(i, 1);
		}
		return changed;
	}

	private boolean changeOwner(ContentText contentText) throws Exception
	{
		if (contentText == null || selectedUser.equals(contentText.owner()))
			return false;
		ContentHelper.changeOwnerInformation(ec, contentText, selectedUser);
		changedTexts.addObject(contentText);
		return true;
	}

	/**
	 * Indexes the changed versions again (the owner is part of the index).
	 */
	public void writeIndexes()
	{
		for (ContentText contentText : changedTexts)
			LuceneIndexerConsumer.indexContentTextRecord(contentText);
	}
}
