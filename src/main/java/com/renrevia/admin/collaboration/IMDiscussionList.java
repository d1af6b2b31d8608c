/*
 * Backs an admin page that lists the discussion boards visible under the active user's allowed
 * sites and locale, with per-board statistics, navigation to related edit pages, and bulk
 * deletion. The row accessors all read the `discussionBoard` field, which must hold the board
 * being shown before each call. Topic count, message count and last-post text are cached in
 * `cacheDict` under a prefix plus the board's guid until `recomputeStatistics` drops them.
 * Deletion runs in order: `setItemChecked` collects boards, `processForm("confirmDeletion")`
 * checks the selection and opens a `DeleteConfirmationPage` holding this page, and `deleteAction`
 * removes the collected boards.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDataFormatException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.DateTimeUtils;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.utilities.logs.audit.DiscussionBoardActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.discussion.DiscussionServices;
import com.renrevia.services.discussion.DiscussionWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

public class IMDiscussionList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer  {

	/**
	 * Loaded on the first `discussions()` call and then kept for the life of this page instance,
	 * so boards added later appear only on a new instance.
	 */
	private NSArray 	_discussions 		= null;
	
	/**
	 * Current row; the accessors below dereference it without a null check.
	 */
	public DiscussionBoard 			discussionBoard 		= null;
	public boolean 				pageError 			= false;
	/**
	 * Boards ticked for deletion; `setItemChecked` keeps it free of duplicates.
	 */
	public NSMutableArray 		_selectedObjects 	= new NSMutableArray();
	
	public boolean 				selectionError 	= false;
	
	/**
	 * Maps keys such as "TOPIC_" + guid to display strings, so each statistic is computed at most
	 * once per board per page instance.
	 */
	public NSMutableDictionary 	cacheDict 			= new NSMutableDictionary();
	
	public IMDiscussionList(WOContext c) {
		super(c);
		// The display groups are initialized for the DiscussionBoard entity before
		// `dataDisplayGroup` is given the board list.
		super.initializeDisplayGroups(DiscussionBoard.eoEntityName());
		dataDisplayGroup.setObjectArray(discussions());
	}
	
	public NSArray discussions() {
		if (_discussions == null) {
			_discussions = DiscussionBoard.discussionBoardsForViews(super.defaultEditingContext(),
																		cvSession().allowedSitesForActiveUser(),
																		super.activeLocale(), 
																		true);
		}
		
		return _discussions;
	}
	
	public String discussionName() {
		return discussionBoard.name(super.activeLocale());
	}
	
	public String forumCount() {
		int result = 0;

		// A board with a null forums relation shows "0".
		if (discussionBoard.forums() != null)
			result = discussionBoard.forums().count();
		
		return String.valueOf(result);
	}
	
	public String topicCount() {
		String result = (String)cacheDict.objectForKey("TOPIC_" + discussionBoard.guid());

		if (result == null) {
			int count = 0;

			count = discussionBoard.topicCountForDiscussion();
	
			result = String.valueOf(count);
			
			cacheDict.setObjectForKey(result, "TOPIC_" + discussionBoard.guid());
		}
		
		return result;
	}
	
	public String messageCount() {
		String result = (String)cacheDict.objectForKey("MESSAGE_" + discussionBoard.guid());

		if (result == null) {
			int count = 0;

			count = discussionBoard.messageCountForDiscussion();
	
			result = String.valueOf(count);
			
			cacheDict.setObjectForKey(result, "MESSAGE_" + discussionBoard.guid());
		}
		
		return result;
	}
	
	public String lastPost() {
		String result = (String)cacheDict.objectForKey("LASTPOST_" + discussionBoard.guid());

		// A null date or a formatting failure caches "", so neither is retried until
		// `recomputeStatistics` clears the key.
		if (result == null) {
			NSTimestamp lastPostVal = discussionBoard.lastPostDateForDiscussion();
			
			if (lastPostVal != null) {
				try {		
					result = DateTimeUtils.formatDate(lastPostVal, super.activeLocale().dateTimeFormat());
				} catch (CVDataFormatException e) {
					logger.error(e, e);
				}
			}
			
			if (result == null)
				result = "";
			
			cacheDict.setObjectForKey(result, "LASTPOST_" + discussionBoard.guid());
		}
		
		return result;
	}
	
	public String sectionTitle() {
		// The heading's count comes from every object in the display group, not only the visible
		// batch.
		return super.sectionHeadingTitleWithCount("IMDISCUSSIONLIST_SECTION_LABEL", dataDisplayGroup.allObjects());
	}
	
	public WOComponent manageForum() {
		IMDiscussionForumList nextPage = (IMDiscussionForumList)pageWithName("IMDiscussionForumList");
		
		nextPage.useDiscussion(discussionBoard, null);
		
		return nextPage;
	}
	
	public WOComponent addDiscussion() {
		IMDiscussionEdit nextPage = (IMDiscussionEdit)pageWithName("IMDiscussionEdit");
		DiscussionWrapper wrapper = new DiscussionWrapper();
		nextPage.useWrapper(wrapper); 
		
		return nextPage;
	}
	
	public WOComponent viewDiscussion() {
		IMDiscussionEdit nextPage = (IMDiscussionEdit)pageWithName("IMDiscussionEdit");
		DiscussionWrapper wrapper = new DiscussionWrapper(discussionBoard, super.activeLocale());
		nextPage.useWrapper(wrapper); 
		
		return nextPage;
	}
	
	public boolean canManageForums() {
		return true;	
	}
	
	public boolean canDeleteDiscussion() {
		return super.canDeleteMessageBoard();
	}
	
	public boolean canEditDiscussions() {
		return super.canModifyMessageBoard();
	}
	
	public boolean isValid()
	{
		pageError = false;
		selectionError = false;

		// Fails only when nothing is ticked; `pageError` mirrors `selectionError`.
		selectionError = (_selectedObjects == null || _selectedObjects.count()==0);
		pageError = selectionError;
		
		return !pageError;
	}
	
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;
		
		// On an empty selection this returns null, which in WebObjects redisplays the current page
		// with the error flags set.
		if (isValid()) {
			try	{
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				nextPage.useDeletableContentPage(this);
				nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
			}
			catch (Throwable e) {
				ExceptionLogWriter.logException(e, "IMDiscussionList.confirmDeletion()");
			}
		}
		return nextPage;
	}
	
	private String confirmDeletionMessage(int count) {
		StringBuffer sb = new StringBuffer();
		
		String recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		// Picks the singular label only when count is 1; for 3 the text reads as the
		// about-to-delete phrase, "3", the plural label and ". ", then the confirmation text.
		if (count == 1)
			recordsLabel = super.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
					
		sb.append(super.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE")).append(" ").append(count).append(" ").append(recordsLabel).append(". ");
		sb.append(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		
		return sb.toString();
	}
	
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		
		EOEditingContext ec = super.defaultEditingContext();
		
		try {
			// Walks the selection from the last index down to 0 and saves after each board, so
			// boards already saved stay deleted if a later one throws; `revert` then discards only
			// the pending change.
			int i = _selectedObjects.count();
			while (i > 0) {		
				DiscussionBoard boardToDelete = (DiscussionBoard)_selectedObjects.objectAtIndex(--i);
				
				// The activity is logged before `prepareForDeletion` and `deleteObject` run.
				DiscussionBoardActivityLog.logDeleteDiscussionBoard(boardToDelete);
				
				boardToDelete.prepareForDeletion();
				ec.deleteObject(boardToDelete);
				ec.saveChanges();
			}
			
			// A fresh list instance is returned so the board list is loaded again.
			nextPage = returnPage();
		}
		catch (Exception e) {
			ec.revert();
			logger.error(e, e);
	  		nextPage = super.genericErrorPage(returnPage(), super.getLocalizedResource("IMDISCUSSIONLIST_RETURN_LINK"));
		}
		
		return nextPage;
	}
	
	public WOComponent returnPage() {
		IMDiscussionList returnPage = (IMDiscussionList)pageWithName("IMDiscussionList");
		
		return returnPage;
	}
	
	public void setItemChecked(boolean newItemChecked) {
		if (newItemChecked) {
			// The `containsObject` checks keep adds and removes idempotent when the same checkbox
			// value is posted again.
			if (!_selectedObjects.containsObject(discussionBoard))
		    	_selectedObjects.addObject(discussionBoard);
		}
		else {
			if (_selectedObjects.containsObject(discussionBoard))
		    	_selectedObjects.removeObject(discussionBoard);
		}
	}
	
	public boolean itemChecked() {
		return _selectedObjects.containsObject(discussionBoard);
	}
	
	public WOComponent recomputeStatistics() {
		// After the metrics are recomputed the three cached strings for this board are dropped so
		// the next render reads new values; returning null redisplays this page.
		DiscussionServices.recomputeMetricsForBoard(discussionBoard);	
		cacheDict.removeObjectForKey("TOPIC_" + discussionBoard.guid());
		cacheDict.removeObjectForKey("MESSAGE_" + discussionBoard.guid());
		cacheDict.removeObjectForKey("LASTPOST_" + discussionBoard.guid());
		
		return null;
  }
	public WOComponent manageFiltersAction() {
		IMDiscussionFilterList nextPage = (IMDiscussionFilterList)pageWithName("IMDiscussionFilterList");
		
		nextPage.useDiscussion(discussionBoard);
		
		return nextPage;
	}
	
	public WOComponent processForm(String actionChoice) {
		// Only "confirmDeletion" is handled; null or any other choice returns null.
		if (actionChoice != null && actionChoice.equals("confirmDeletion"))
			return confirmDeletion();
		
		return null;
	}
}
