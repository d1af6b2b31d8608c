/*
 * Admin page that lists the categories and forums of one discussion board, browsed one category
 * level at a time. Callers must call useDiscussion before the page renders; it fills two display
 * groups from categories() and forums(), which, like breadCrum, allTags and parentDiscussionCats,
 * fetch once and cache their result in private fields. The display mode (forums per category or
 * all forums of the board) is kept in the session, so each new instance of this page restores the
 * last choice. Fields such as category, forum and breadCat must be set to the current row before
 * the accessors that read them are called. Checked forums gather in _selectedObjects, which
 * confirmDeletion checks and deleteAction deletes, while the navigation actions build a fresh page
 * for another parent category.
 */
package com.renrevia.admin.collaboration;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.DBForum;
import com.renrevia.model.DiscussionBoard;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.DiscussionForumActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSTimestamp;

import java.io.Serializable;
import java.util.Enumeration;

public class IMDiscussionForumList extends AdminHoverListPage implements INavigationForm, IDeletableContentContainer{
	public DiscussionBoard discussionBoard = null;
	public Tag parentCategory = null;
	private NSArray _cats = null;
	private NSArray _parentDiscussionCats = null;
	private NSMutableArray _breadCrum = null;
	public WODisplayGroup categoryDisplayGroup = null;
	public WODisplayGroup forumDisplayGroup = null;
	public Tag breadCat = null;
	public Tag category = null;
	public DBForum forum = null;
	/**
	 * Holds the DBForum rows the user has checked; setItemChecked keeps it free of duplicates.
	 */
	public NSMutableArray _selectedObjects = new NSMutableArray();
	public boolean pageError = false;
	public boolean selectionError = false;
	private NSArray _forums = null;
	/**
	 * Session key whose value is an Integer equal to DISPLAY_CATEGORY or DISPLAY_FORUM, written by
	 * changeDisplayView and read in the constructor.
	 */
	public static final String CATEGORY_DISPLAY_KEY = "IMDISCUSSIONFORUMLIST_CAT_DISPLAY";
	private NSMutableArray _displayOptionsArray = null;
	public static final int DISPLAY_CATEGORY = 0;
	public static final int DISPLAY_FORUM = 1;
	public DisplayOption displayCategoryOption = null;
	public DisplayOption displayForumOption = null;
	public DisplayOption nextDisplayOption = null;
	public DisplayOption selectedDisplayOption = null;
	/**
	 * Count strings keyed by a prefix plus a guid, so each count is computed at most once for the
	 * life of this page instance.
	 */
	public NSMutableDictionary cacheDict = new NSMutableDictionary();
	
	public IMDiscussionForumList(WOContext context) {
		super(context);
		// Both data sources use the session's default editing context, and both groups page their
		// rows in batches of DEFAULT_OBJECS_PER_BATCH.
		EODatabaseDataSource catDs = new EODatabaseDataSource(super.cvSession().defaultEditingContext(),"Tag");
		categoryDisplayGroup = new WODisplayGroup();
		categoryDisplayGroup.setDataSource(catDs);
		categoryDisplayGroup.setNumberOfObjectsPerBatch(DEFAULT_OBJECS_PER_BATCH);
		EODatabaseDataSource forumDs = new EODatabaseDataSource(super.cvSession().defaultEditingContext(),"DBForum");
		forumDisplayGroup = new WODisplayGroup();
		forumDisplayGroup.setDataSource(forumDs);
		forumDisplayGroup.setNumberOfObjectsPerBatch(DEFAULT_OBJECS_PER_BATCH);
		displayCategoryOption = new DisplayOption("IMDISCUSSIONFORUMLIST_DISPLAYCAT_LABEL",DISPLAY_CATEGORY);
		displayForumOption = new DisplayOption("IMDISCUSSIONFORUMLIST_DISPLAYFORUM_LABEL",DISPLAY_FORUM);
		// Forum mode is the default; a stored session value other than 0 or 1 leaves it in place.
		selectedDisplayOption = displayForumOption;
		if(super.cvSession().objectForKey(CATEGORY_DISPLAY_KEY) != null){
			Integer cachedDisplay = (Integer)super.cvSession().objectForKey(CATEGORY_DISPLAY_KEY);
			if(cachedDisplay.intValue() == DISPLAY_CATEGORY){
				selectedDisplayOption = displayCategoryOption;
			}else if(cachedDisplay.intValue() == DISPLAY_FORUM){
				selectedDisplayOption = displayForumOption;
			}
		}
	}

	/**
	 * The caches behind categories() and forums() are filled here and are not cleared by a later
	 * call, so the navigation actions create a new page instance instead of calling this again.
	 */
	public void useDiscussion(DiscussionBoard board, Tag parentCategory) {
		discussionBoard = board;
		this.parentCategory = parentCategory;
		categoryDisplayGroup.setObjectArray(categories());
		forumDisplayGroup.setObjectArray(forums());
	}

	public WOComponent changeDisplayView(){
		if(logger.isDebugEnabled()){
	   	  logger.debug("switchDisplay action called");
	    }
		// The mode is stored first so later pages reuse it, then _forums is cleared so forums()
		// refetches under the new mode; categories do not depend on the mode, so their group is
		// left alone.
		super.cvSession().setObjectForKey(new Integer(selectedDisplayOption.value), CATEGORY_DISPLAY_KEY);
		_forums = null;
		if(logger.isDebugEnabled()) {
			logger.debug("selectedDisplayOption = " + selectedDisplayOption);
		}
		forumDisplayGroup.setObjectArray(forums());
		return null;
	}
	
	public boolean categoryDisplay(){
		// Compares the value fields through DisplayOption.equals(DisplayOption).
		return selectedDisplayOption != null && selectedDisplayOption.equals(displayCategoryOption);
	}
	
	public String forumCategoryDisplayName(){
		// A single space is returned when the forum has no category.
		String result = " ";
		if(forum.category() != null)
			result = forum.category().name(super.activeLocale());
		return result;
	}

	public boolean canAddForum() {
		return super.canModifyMessageBoard();
	}

	
	public boolean canDeleteForum() {
		return super.canDeleteMessageBoard();
	}
	
	public String categoryName() {
		return categoryObjectName(category);
	}
	
	public String breadCatName() {
		return categoryObjectName(breadCat);
	}
	
	public String parentCatName() {
		// A null parent category means the page shows the top level.
		if(parentCategory != null)
			return categoryObjectName(parentCategory);
		else
			return super.getLocalizedResource("SITE_WIDE_NONE_LABEL");
	}
	
	private String categoryObjectName(Tag cat) {
		return cat.name(super.activeLocale());
	}
	
	public String categoryDescription() {
		return category.description(super.activeLocale());
	}
	
	public String forumName() {
		return forum.name(super.activeLocale());
	}

	public String forumDescription() {
		return forum.description(super.activeLocale());
	}
	
	public String discussionBoardName() {
		return discussionBoard.name(super.activeLocale());
	}

	public String categorySectionTitle(){
		return super.sectionHeadingTitleWithCount("SITEWIDE_CATS_SECTION_LABEL", categoryDisplayGroup.allObjects());
	}
	
	public String forumSectionTitle(){
		return super.sectionHeadingTitleWithCount("IMDISCUSSIONFORUMLIST_FORUM_SECTION_LABEL", forumDisplayGroup.allObjects());
	}
	
	
	public String forumCountForCat(){
		// With board guid B and category guid C the key is "CATCOUNT_B_C"; at the top level it is
		// "CATCOUNT_B", and the count is fetched with a null category.
		String key = "CATCOUNT_" + discussionBoard.guid();
		if(category != null){
			key += "_" + category.guid();
		}
		String result = (String)cacheDict.objectForKey(key);
		if(result == null){
			int count = 0;
			count = DBForum.forumCountForCategoryAndDiscussionBoard(super.defaultEditingContext(),discussionBoard,category);
			result = String.valueOf(count);
			cacheDict.setObjectForKey(result, key);
		}
		return result;
 	}
	
	public String topicCount(){
		// Cached per forum guid, so each forum's topic count is fetched once per page instance.
		String result = (String)cacheDict.objectForKey("TOPIC_" + forum.guid());
		if(result == null){
			int count = 0;
			count = forum.topicCountForForum();
			result = String.valueOf(count);
			cacheDict.setObjectForKey(result, "TOPIC_" + forum.guid());
		}
		return result;
	}
	
	public String messageCount(){
		// Same per-guid caching as topicCount, under a separate MESSAGE_ prefix.
		String result = (String)cacheDict.objectForKey("MESSAGE_" + forum.guid());
		if(result == null){
			int count = 0;
			count = forum.messageCountForForum();
			result = String.valueOf(count);
			cacheDict.setObjectForKey(result, "MESSAGE_" + forum.guid());
		}
		return result;
	}
	
	public NSArray breadCrum() {
		// A null result is not cached, so the walk is repeated on each call while it finds
		// nothing.
		if(_breadCrum == null) {
			if(parentCategory != null) {
				Tag cat = parentCategory;
				NSMutableArray tmp = null;
				// Walks up from parentCategory while each ancestor lies within allTags(). If C's
				// parent is B, B's parent is A, and A's parent falls outside the set, tmp becomes
				// [C, B, A] and is reversed so the trail reads A, B, C from the root down.
				while(canAddCatToBreadCrum(cat)) {
					if(tmp == null) {
						tmp = new NSMutableArray();
					}
					tmp.addObject(cat);
					cat = cat.parent();
				}
				if(tmp != null && tmp.count() > 0) {
					Enumeration e = tmp.reverseObjectEnumerator();
					while(e.hasMoreElements()) {
						if(_breadCrum == null) {
							_breadCrum = new NSMutableArray();
						}
						_breadCrum.addObject(e.nextElement());
					}
					
				}
			}
		}
		return _breadCrum;
	}
	
	private boolean canAddCatToBreadCrum(Tag cat) {
		boolean result = false;
		// If the tag fetch failed, allTags() is null, so no category is added and the trail stays
		// null.
		if(cat != null && allTags() != null && allTags().containsObject(cat))
			result = true;
		return result;
	}
	
	private NSArray _allTags = null;
	private NSArray allTags() {
		if(_allTags == null) {
			try {
				// On a CVDatabaseException the field stays null and the fetch is tried again on
				// the next call.
				_allTags = Tag.allChildrenTagsForArrayOfTags(super.defaultEditingContext(),parentDiscussionCats());
			} catch (CVDatabaseException e) {
				logger.error(e,e);
			}
		}
		return _allTags;
	}
	
	public NSArray parentDiscussionCats() {
		if(_parentDiscussionCats == null) {
			try {
				// The top-level categories are derived from the board's allowed categories and
				// sorted by name in the active locale; any exception is logged and null is
				// returned.
				_parentDiscussionCats = Tag.parentTagsForAllowedTags(discussionBoard.categories());
				if(_parentDiscussionCats != null)
					_parentDiscussionCats = Tag.sortListByName(_parentDiscussionCats,super.activeLocale());
			} catch (Exception e) {
				logger.error(e,e);
			} 
		}
		return _parentDiscussionCats;
	}
	
	public NSArray categories() {
		if(_cats == null) {
			try {
				// At the top level the board's parent categories are shown; below it, the children
				// of parentCategory, sorted for the active locale.
				if(parentCategory == null) {
					_cats = parentDiscussionCats();
				}
				else {
					_cats = parentCategory.sortedChildren(super.defaultEditingContext(),super.activeLocale());
				}
			} catch (Exception e) {
				logger.error(e,e);
			} 
		}
		return _cats;
	}

	public NSArray forums(){
		if(_forums == null){
			if(logger.isDebugEnabled()) {
				logger.debug("FETCH -- > selectedDisplayOption = " + selectedDisplayOption);
			}
			// Category mode fetches only the forums of parentCategory, which is passed as is even
			// when null; forum mode fetches every forum of the board regardless of category.
			if(categoryDisplay()){
				if(logger.isDebugEnabled()) {
					logger.debug("CATEGORY FETCH");
				}
				_forums = DBForum.forumsForDiscussionBoardAndCategoryAndLocale(super.defaultEditingContext(),discussionBoard,parentCategory,super.activeLocale());
			}else{
				if(logger.isDebugEnabled()) {
					logger.debug("FORUM FETCH");
				}
				_forums = DBForum.forumsForDiscussionBoardAndLocale(super.defaultEditingContext(),discussionBoard,super.activeLocale());
			}
		}
		return _forums;
	}
	
	public boolean isValid() {
		pageError = false;
		selectionError = false;
		// display a error message if nothing is selected
		selectionError = (_selectedObjects == null || _selectedObjects.count() == 0);			
		// Page errors currently come only from an empty selection.
		pageError = selectionError;
		return !pageError;
	}

	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;
		if(isValid()){
			try{
				// Any Throwable is logged and null is returned, which in WebObjects keeps the user
				// on the current page.
				nextPage = (DeleteConfirmationPage)this.pageWithName("DeleteConfirmationPage");
				nextPage.useDeletableContentPage(this);
				nextPage.useDeleteConfirmationMessage(confirmDeletionMessage(_selectedObjects.count()));
			}catch(Throwable e){
				ExceptionLogWriter.logException(e, "IMDiscussionList.confirmDeletion()");
			}
		}
		return nextPage;
	}
	
	private String confirmDeletionMessage(int count){
		StringBuffer sb = new StringBuffer();
		String recordsLabel = this.getLocalizedResource("SITE_WIDE_RECORDS_LOWERSCASE_LABEL");
		// Only a count of exactly 1 uses the singular label, so zero reads as plural.
		if(count == 1)
			recordsLabel = this.getLocalizedResource("SITE_WIDE_RECORD_LOWERSCASE_LABEL");
		// Builds "<about-to-delete text> 3 records. <confirmation text>" for a count of 3.
		sb.append(this.getLocalizedResource("CONTENTSEARCHRESULTS_ABOUT_TO_DELETE"))
			.append(" ").append(count).append(" ").append(recordsLabel)
			.append(". ").append(this.getLocalizedResource("DELETECONFIRMATIONPAGE_CONTENT"));
		return sb.toString();
	}
	
	public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = this.defaultEditingContext();
		try {
			// Runs from the last selected forum to the first. Each forum is logged, prepared and
			// saved on its own, so a failure part way leaves earlier deletions committed and
			// revert discards only the pending one.
			for(int i = _selectedObjects.count(); i > 0; ) {
				DBForum forumToDelete = (DBForum) _selectedObjects.objectAtIndex(--i);
				DiscussionForumActivityLog.logDeleteForum(forumToDelete);
				forumToDelete.prepareForDeletion();
				ec.deleteObject(forumToDelete);
				ec.saveChanges();
			}
			// A fresh instance is returned so every cached list and count is fetched again without
			// the deleted forums.
			nextPage = returnSamePage();
		}catch (Exception e) {
			ec.revert();
			super.logException(e,"");
			nextPage = super.genericErrorPage(this.returnPage(),"IMDISCUSSIONLIST_RETURN_LINK");
		}
		return nextPage;
	}
	
	public WOComponent returnPage() {
		// Error path returns to the board list page rather than this one.
		IMDiscussionList returnPage = (IMDiscussionList)super.pageWithName("IMDiscussionList");
		return returnPage;
	}
	
	public WOComponent returnSamePage() {
		IMDiscussionForumList nextPage = (IMDiscussionForumList)super.pageWithName("IMDiscussionForumList");
		nextPage.useDiscussion(discussionBoard, parentCategory);
		return nextPage;
	}

	
	public void setItemChecked(boolean newItemChecked) {
		// The containment checks keep a forum from being added twice or removed when absent.
		if(newItemChecked) {
			if(!_selectedObjects.containsObject(forum)) 	
				_selectedObjects.addObject(forum);
		} else {
			if(_selectedObjects.containsObject(forum))	
				_selectedObjects.removeObject(forum);
		}
	}
	
	public boolean itemChecked() {
		return _selectedObjects.containsObject(forum);
	}
	
	public WOComponent subCategoriesAction() {
		IMDiscussionForumList nextPage = (IMDiscussionForumList)super.pageWithName("IMDiscussionForumList");
		// Drills into the current row's category, which becomes the new page's parent.
		nextPage.useDiscussion(discussionBoard, category);
		return nextPage;
	}

	public WOComponent breadCrumAction() {
		IMDiscussionForumList nextPage = (IMDiscussionForumList)super.pageWithName("IMDiscussionForumList");
		// Jumps to the clicked breadcrumb category.
		nextPage.useDiscussion(discussionBoard, breadCat);
		return nextPage;
	}

	public WOComponent topCategoriesAction() {
		IMDiscussionForumList nextPage = (IMDiscussionForumList)super.pageWithName("IMDiscussionForumList");
		// A null parent brings the new page back to the board's top-level categories.
		nextPage.useDiscussion(discussionBoard, null);
		return nextPage;
	}

	public WOComponent topicsAction() {
		IMDiscussionTopicList nextPage = (IMDiscussionTopicList)super.pageWithName("IMDiscussionTopicList");
		nextPage.useForum(this.forum);
		return nextPage;
	}
	
	public WOComponent addForumAction() {
		IMDiscussionForumEdit nextPage = (IMDiscussionForumEdit)pageWithName("IMDiscussionForumEdit");
		// A null forum makes the edit page create a new forum; the current mode and parent
		// category are passed along.
		nextPage.useForum(discussionBoard, parentCategory, null, categoryDisplay());
		return nextPage;
	}

	public WOComponent editForumAction() {
		IMDiscussionForumEdit nextPage = (IMDiscussionForumEdit)pageWithName("IMDiscussionForumEdit");
		nextPage.useForum(discussionBoard, parentCategory, forum, categoryDisplay());
		return nextPage;
	}	

	public NSMutableArray displayOptionsArray(){
		if(_displayOptionsArray == null){
			_displayOptionsArray = new NSMutableArray();
			_displayOptionsArray.addObject(displayCategoryOption);
			_displayOptionsArray.addObject(displayForumOption);
		}
		return _displayOptionsArray;
	}	
	
	public class DisplayOption implements Serializable{

		/**
		 * value is DISPLAY_CATEGORY or DISPLAY_FORUM; display holds the localized label looked up
		 * from the resource key given to the constructor.
		 */
		public int value = -1;
		public String display = null;
		
		
		public DisplayOption(String display, int value){
			this.value = value;
			this.display = IMDiscussionForumList.this.getLocalizedResource(display);
		}
		
		/**
		 * Overloads rather than overrides Object.equals, so it applies only where the argument's
		 * static type is DisplayOption, as in categoryDisplay.
		 */
		public boolean equals(DisplayOption val){
			return val != null && this.value == val.value;
		}

		public String toString(){
			StringBuffer sb = new StringBuffer();
			sb.append("DisplayOption[");
			sb.append("value="+this.value);
			sb.append("display="+this.display);
			sb.append("]");
			return sb.toString();
		}
	}

	/**
	 * Set as a side effect of forumStatus, so forumStatus must run for a row before statusCss is
	 * read for it.
	 */
	public String statusCss = "normal";
	public String forumStatus(){
		NSTimestamp endDate = forum.endDate();
		NSTimestamp startDate = forum.startDate();
		NSTimestamp today = new NSTimestamp();
		// Expiry is tested first: a forum whose end date has passed reads as expired even if its
		// start date lies in the future.
		if(endDate != null && endDate.before(today)){
			statusCss = "error";
			return "IMDISCUSSIONFORUMLIST_FORUM_EXPIRED";
		}else if(startDate != null && startDate.after(today)){
			statusCss = "normal";
			return "IMDISCUSSIONFORUMLIST_FORUM_PENDING";
		}else{
			statusCss = "normal";
			return "IMDISCUSSIONFORUMLIST_FORUM_ACTIVE";
		}
	}
	
	public WOComponent processForm(String actionChoice) {
		// Only the "confirmDeletion" choice triggers an action; any other value, or null, returns
		// null.
		if(actionChoice != null) {
			if(actionChoice.equals("confirmDeletion")) {
				return confirmDeletion();
			} else return null;
		} else {
			return null;
		}
	}
}
