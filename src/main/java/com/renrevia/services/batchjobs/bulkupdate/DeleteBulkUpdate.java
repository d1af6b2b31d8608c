package com.renrevia.services.batchjobs.bulkupdate;

import com.renrevia.foundation.utilities.CVServerConnectionInfo;
import com.renrevia.model.BulkUpdateRequest;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.renrevia.services.search.LuceneIndexerConsumer;
import com.renrevia.services.wrappers.ContentHelper;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Bulk delete: deletes the content of each selected record, with all its versions and locales.
 * The search indexes of the deleted contents are removed once for the whole batch.
 */
public class DeleteBulkUpdate extends AbstractBulkUpdate
{
	private final ContentChannel schemaOwner;
	private final Site activeSite;
	private final CVServerConnectionInfo stagingConnectionInfo;
	private final CVServerConnectionInfo liveConnectionInfo;

	/** GUIDs of the deleted records (ContentText), for the summary page. */
	private final NSMutableArray<String> deletedContentTextIDs = new NSMutableArray<String>();

	/** GUIDs of the deleted contents, for removing their search indexes. */
	private final NSMutableArray<String> deletedContentIDs = new NSMutableArray<String>();

	public DeleteBulkUpdate(BulkUpdateRequest request, EOEditingContext ec, ContentChannel schemaOwner, Site activeSite,
			CVServerConnectionInfo stagingConnectionInfo, CVServerConnectionInfo liveConnectionInfo)
	{
		super(request, ec);
		this.schemaOwner = schemaOwner;
		this.activeSite = activeSite;
		this.stagingConnectionInfo = stagingConnectionInfo;
		this.liveConnectionInfo = liveConnectionInfo;
	}

	@Override
	public void validateArguments()
	{
		super.validateArguments();
		require(schemaOwner, "content channel");
		require(activeSite, "repository");
	}

	@Override
	protected boolean handleContentText(ContentText contentText) throws Exception
	{
		if (contentText.isCheckedOut())
			return false;
		Content content = contentText.content();
		if (content == null || deletedContentIDs.containsObject(content.guid()))
		{
			// another selected record of the same content already removed it
			deletedContentTextIDs.addObject(contentText.guid());
			return content != null;
		}
		deletedContentIDs.addObject(content.guid());
		deletedContentTextIDs.addObject(contentText.guid());
		ContentHelper.deleteContentAction(ec, content);
		return true;
	}

	/**
	 * Removes the search indexes of the deleted contents.
	 */
	public void writeLogsAndIndex()
	{
		if (deletedContentIDs.count() > 0)
			LuceneIndexerConsumer.deleteIndexesForContentGuids(deletedContentIDs, activeSite, false);
	}

	@Override
	public void updateSummary()
	{
		BulkUpdateRequest.BulkUpdateSummary summary = fillSummary();
		summary.setDeletedContentTextIDs(deletedContentTextIDs);
		request.persistBulkUpdateStatus(summary);
	}

	public NSArray<String> getDeletedContentTextIDs()
	{
		return deletedContentTextIDs;
	}
}
