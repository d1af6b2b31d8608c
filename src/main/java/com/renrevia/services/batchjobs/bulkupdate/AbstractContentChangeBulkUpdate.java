package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.ContentTextPub;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EORelationshipManipulation;
import com.webobjects.foundation.NSArray;

/**
 * Common part of the bulk changes of a record's attributes (display dates, categories, views).
 * The change is made on the latest version of the record, in its own locale and in each other
 * selected locale. Then:
 * <ul>
 * <li>with workflow bypassed (in-place editing), or in a channel without workflow, a published
 * record is published again so the change is live;</li>
 * <li>in a channel with workflow, the changed version is sent into workflow.</li>
 * </ul>
 */
public abstract class AbstractContentChangeBulkUpdate extends AbstractBulkUpdate
{
	protected final ContentChannel schemaOwner;
	protected final Site activeSite;
	protected final UserInformation activeUser;
	protected final NSArray<Locale> selectedLocales;
	protected final CVMailInfo mailInfo;
	protected final CVServerConnectionInfo stagingConnectionInfo;
	protected final CVServerConnectionInfo liveConnectionInfo;
	protected final boolean bypassWorkflowAndPublish;
	protected final CVConfigurationManager configManager;

	protected AbstractContentChangeBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, ContentChannel schemaOwner,
			Site activeSite, UserInformation activeUser, NSArray<Locale> selectedLocales, CVMailInfo mailInfo,
			CVServerConnectionInfo stagingConnectionInfo, CVServerConnectionInfo liveConnectionInfo,
			boolean bypassWorkflowAndPublish, CVConfigurationManager configManager)
	{
		super(request, ec);
		this.schemaOwner = schemaOwner;
		this.activeSite = activeSite;
		this.activeUser = activeUser;
		this.selectedLocales = (selectedLocales == null ? NSArray.EmptyArray : selectedLocales);
		this.mailInfo = mailInfo;
		this.stagingConnectionInfo = stagingConnectionInfo;
		this.liveConnectionInfo = liveConnectionInfo;
		this.bypassWorkflowAndPublish = bypassWorkflowAndPublish;
		this.configManager = configManager;
		initializeLocaleCounters(this.selectedLocales, 2);
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		require(schemaOwner, "content channel");
		require(activeSite, "repository");
		require(activeUser, "user");
	}

	/**
	 * Makes the change on one version.
	 * 
	 * @return true if the version was changed
	 */
	protected abstract boolean change(ContentText contentText);

	/** Removes the objects to remove from, and adds the objects to add to, the record's to-many relationship; true when it changed. */
	protected static boolean changeToMany(ContentText contentText, String key, NSArray toRemove, NSArray toAdd)
	{
		boolean changed = false;
		for (Object item : toRemove)
		{
			NSArray current = (NSArray) contentText.valueForKey(key);
			if (current != null && current.containsObject(item))
			{
				contentText.removeObjectFromBothSidesOfRelationshipWithKey((EORelationshipManipulation) item, key);
				changed = true;
			}
		}
		for (Object item : toAdd)
		{
			NSArray current = (NSArray) contentText.valueForKey(key);
			if (current == null || !current.containsObject(item))
			{
				contentText.addObjectToBothSidesOfRelationshipWithKey((EORelationshipManipulation) item, key);
				changed = true;
			}
		}
		return changed;
	}

	@Override
	protected boolean handleContentText(ContentText contentText) throws Exception
	{
		boolean changed = changeAndFinish(contentText.latestVersionContentText());
		for (int i = 0; i < selectedLocales.count(); i++)
		{
			Locale locale = selectedLocales.objectAtIndex(i);
			if (locale.equals(contentText.locale()))
				continue;
			ContentText other = contentText.content().latestContentTextForLocale(locale);
			if (other != null && changeAndFinish(other))
				countForLocale(i, 0);
			else
				countForLocale(i, 1);
		}
		return changed;
	}

	private boolean changeAndFinish(ContentText contentText) throws Exception
	{
		if (contentText == null || contentText.isCheckedOut() || !change(contentText))
			return false;
		if (bypassWorkflowAndPublish || !schemaOwner.hasWorkflow())
		{
			if (contentText.isPublished())
			{
				ContentTextPub contentTextPub = contentText.publishRecord(true, true);
				if (contentTextPub != null)
				{
					ContentHelper.writeHistoryForPublish(ec, contentText, activeUser, "", null);
					LuceneIndexerConsumer.indexISearchableRecord(contentTextPub);
				}
			}
		}
		else
		{
			ContentHelper.createWorkFlowTask(ec, contentText, activeSite, activeUser, mailInfo);
		}
		LuceneIndexerConsumer.indexContentTextRecord(contentText);
		return true;
	}
}
