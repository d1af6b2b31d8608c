/*
 * Shows one level of a tag tree, the children of one parent tag, and lets the user sort, reorder,
 * add, edit and delete those tags or move up and down the tree. Navigation actions make a fresh
 * KeywordManagement and call setTag(NSArray) with a children list, then setParentTagToUse with
 * that parent. setTag records the current and previous levels, fills the display group, sorts it
 * and builds catList as the root-down path. The sort type and direction are kept in the session so
 * each new instance starts with the same order. Other actions hand off to KeywordEdit,
 * DeleteConfirmationPage or TagBranchManagement.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.TagManagementBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.OwnerResourceComparator;
import com.renrevia.model.utilities.logs.audit.CategoryActivityLog;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.TagTreeNodeData;
import com.renrevia.services.components.TreeLineData;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.eocontrol.EOSortOrdering;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

@SuppressWarnings("serial")
public class KeywordManagement extends TagManagementBasePage {
	/**
	 * Built by node() on its first call and returned as is after that, so later changes to tag do
	 * not rebuild it.
	 */
	public TagTreeNodeData _node = null;
	public NSMutableArray nodeArray = null;
	public EOGenericRecord myObject;
	public boolean requestIsFromNavBar = false;
	/**
	 * The list passed to setTag(NSArray); a null or empty list sets hasCats to false.
	 */
	public NSArray tags = null;
	public TreeLineData treeLineData = new TreeLineData();
	private String backImage = "bars.gif";
	/**
	 * Grandparent of the first listed tag, so GoUpOneLevel can list its children. Example: tags
	 * are the children of B, and B's parent is A; the first tag T gives T.parent().parent() = A,
	 * and going up lists A's children.
	 */
	public Tag previousKeyword = null;
	/**
	 * The first listed tag, or the tag given to setTag(Tag) when the list is empty; loadCatList
	 * builds the path from it.
	 */
	public Tag currentKeyword = null;
	public boolean hasCats = false;
	public String pathString = "";
	/**
	 * Ancestors from the root down to currentKeyword's parent, or down to currentKeyword itself
	 * when it has no parent.
	 */
	public NSArray catList = null;
	public Tag parentCat = null;
	/**
	 * Parent whose children this page lists; deleteAction rebuilds the page from it.
	 */
	public Tag parentcatToUse = null;

	
	/**
	 * Class Constructor.
	 */
	public KeywordManagement(WOContext context) {
		super(context);
		super.setCode(subjectTagCode());
		super.setDeleteConfirmationMessage("TAGBRANCHMANAGEMENT_CONFIRMDELETION_LABEL");
		super.setSectionTitleMessage("TAGBRANCHMANAGEMENT_SECTIONTITLE_LABEL");
		super.setDetailErrorMessage("TAGBRANCHMANAGEMENT_DETAILERROR_LABEL");
		super.setDeleteErrorBackText("TAGBRANCHMANAGEMENT_DELETEACTION_BACKTEXT");
		super.setDeleteErrorTitle("TAGBRANCHMANAGEMENT_DELETEACTION_TITLE");
		super.setBackErrorWoPage("KeywordManagement");
		super.setAddLabel("TAGBRANCHMANAGEMENT_ADD_LABEL");
		super.setDeleteLabel("TAGBRANCHMANAGEMENT_DELETE_LABEL");
		
		treeLineData.rowColorDark="tdnormal";
		treeLineData.rowColorLight="tdhighlight";
		
		super.initializeDisplayGroups("Tag");
		dataDisplayGroup.setNumberOfObjectsPerBatch(20);
		try{
			// The session keeps the sort type; on a first visit the name field becomes the default
			// and is written back for later pages.
			setSelectedSortType(super.cvSession().tagSortType);
			
			if(getSelectedSortType() == null)
			{
				setSelectedSortType(nameField);			
				super.cvSession().tagSortType = getSelectedSortType();
				
			}
			
			
			selectedSortTypeCode = super.cvSession().tagSortDirection;

			if(selectedSortTypeCode == null)
			{
				// Sets the session and the page field in one statement, so both hold the ascending
				// code.
				super.cvSession().tagSortDirection = selectedSortTypeCode = LookupCode.sortAscendingLookupCode(cvSession().defaultEditingContext());
			}


		}
		catch(CVDatabaseException e)
		{
			// If the lookup fails, selectedSortTypeCode stays null, and reorderArray then sorts
			// ascending.
			e.printStackTrace();
		}			
		
	}
	
	/**
	 * KeywordManagement uses the Subject Tag code.
	 * @return LookupCode of 'Subject Tag'.
	 */
	private LookupCode subjectTagCode(){
		// Stays null when the lookup throws, and the constructor then passes null to setCode.
		LookupCode code = null;
		try{
			code = LookupCode.subjectTagCode(super.defaultEditingContext());
		} catch (CVDatabaseException e){
			e.appendLogInfo("KeywordManagement.subjectTagCode() -- Unable to fetch Subject Tag LookupCode.");
			super.logException(e);
		}
		return code;
	}
	
	/**
	 * Returns the section heading with the number of tags.
	 * @return Section Heading.
	 */
	public String sectionHeading(){
		return super.sectionHeadingTitleWithCount("SITEWIDE_CATS_SECTION_LABEL", tags);
	}
	
	
	public void setTag(NSArray val){
		// Assumed true and reset to false below when the list is null or empty.
		hasCats=true;
		tags=val;
		
		try
		{
			if(val!=null && val.count()>0)
			{
				// When the first tag has no parent, the second parent() call throws; the catch
				// below logs it, and currentKeyword is not set from this list.
				previousKeyword=((Tag)val.objectAtIndex(0)).parent().parent();
				currentKeyword=(Tag)val.objectAtIndex(0);
			}
			else
			{
				hasCats=false;
				// The empty-list case falls back to the tag set through setTag(Tag); deleteAction
				// relies on this when the parent has no children left.
				currentKeyword=tag;
			}
		}
		catch(Exception e)
		{
			logger.error(e,e);
		}
		// The display group is replaced only for a non-empty list; an empty list leaves its
		// earlier contents.
		if(tags!=null && tags.count()>0)
		{
			dataDisplayGroup.setObjectArray(tags);
			reorderArray();
		}
		
		loadCatList();
	}
	
	
	public void loadCatList()
	{
		// A null currentKeyword leaves catList unchanged.
		if(currentKeyword!=null)
		{
			NSMutableArray tempList=new NSMutableArray();
			// Walks up from the parent. Example: current T under B under A (root) collects [B, A],
			// and the reversal gives catList [A, B].
			Tag iterator=currentKeyword.parent();
			if(iterator==null)
				iterator=currentKeyword;
			while(iterator!=null)
			{
				tempList.addObject(iterator);
				iterator=iterator.parent();
			}
			// The list always has at least one entry here, because the walk starts from a non-null
			// tag.
			if(tempList!=null && tempList.count()>0)
			{
				// Reverse so the path runs from the root down
				NSMutableArray tempList2=new NSMutableArray();
				for(int i=tempList.count()-1;i>=0;i--)
					tempList2.addObject(tempList.objectAtIndex(i));
			catList = new NSArray(tempList2);
			}
		}
	}

	public WOComponent goHomeAction()
    {
		WOComponent nextPage = null;

		nextPage = pageWithName( "TagBranchManagement" );
		return nextPage;
    }
	
	public String getParentTagName(){
		String name="";
		
		// Takes the last catList entry instead when reading the parent throws (for example, when
		// currentKeyword is null) or gives the text "null"; a missing parent gives "" from
		// getName(Tag) and no fallback.
		try{
			name=getName(currentKeyword.parent());
			if(name.equalsIgnoreCase("null"))
			{
				throw new Exception("name exception");
			}
		}
		catch(Exception e)
		{
			try{
				name=getName((Tag)catList.objectAtIndex(catList.count()-1));
			}
			catch(Exception x)
			{
				// Empty when catList is null or empty as well.
				name="";
			}
		}
		
		return name;
	}
	
	public WOComponent goToParentTag(){
		WOComponent nextPage = null;
		nextPage=pageWithName("KeywordManagement");
		try {
			((KeywordManagement)nextPage).setTag(parentCat.children());
			((KeywordManagement)nextPage).setParentTagToUse(parentCat);
		} catch(Exception e) {
			
			// Any failure, for example a null parentCat, leads to TagBranchManagement instead.
			nextPage = (TagBranchManagement)pageWithName("TagBranchManagement");
		}
		
		return nextPage;
	}
	
	public void setParentTagToUse(Tag tagval)
	{
		parentcatToUse=tagval;
	}
	
	public void setTag(Tag val){
		// Sets the inherited tag that getName, viewChildren, editAction, addNewBranch and node
		// read.
		tag=val;
	}
	
	public Tag getTag(){
		return tag;
	}
		
	/**
	 * Drills down one level: the new page lists tag's children, with tag as its parent to use.
	 */
	public WOComponent viewChildren()
    {
		WOComponent nextPage;
		nextPage = pageWithName("KeywordManagement");
		((KeywordManagement)nextPage).setTag(tag.children());
		((KeywordManagement)nextPage).setParentTagToUse(tag);
        return nextPage;
    }

	public boolean hasChildren()
    {
		int count = tag.childCount();
		return count > 0;
	}
	
	public boolean hasChildren(Tag key)
    {
		int count = key.childCount();
		return count > 0;
	}
	
	
	public String getName() {
		String name = "";

		if (tag != null) {
			myObject = tag;
			// Uses super.activeLocale(), while getName(Tag) and getTagName use
			// cvSession().activeLocale(); each call also overwrites myObject.
			name = ((Tag) myObject).displayName(super.activeLocale());
		}
		return name;
	}
	
	
	public String getDescription() {
		String name = "";
		
		if (tag != null) {
			myObject = tag;
			name = ((Tag) myObject).description(super.activeLocale() );
		}
		return name;
	}
	
	public String getName(Tag t) {
		String temp = "";
		
		if (t != null) {
			myObject = t;
			temp = ((Tag) myObject).displayName(cvSession().activeLocale() );
		}
		return temp;
	}
	
	/**
	 * Returns name of the parent tag or
	 * empty string if there is none.
	 * @return String name of the parent tag.
	 */
	public String getTagName() {
		String name = "";
		
		if (parentCat != null) {
			myObject = parentCat;
			name = ((Tag) myObject).displayName(cvSession().activeLocale() );
		}
		return name;
	}
	
	/**
	 * With listed tags, the new keyword's parent is the current level's parent, so it becomes a
	 * sibling of the listed tags; with none, currentKeyword itself becomes the parent.
	 */
	public WOComponent addKeywordToRoot(){
		WOComponent nextPage = null;
		nextPage = pageWithName( "KeywordEdit" );

		try
		{
			if(currentKeyword!=null && hasCats==true)
			{
				((KeywordEdit)nextPage).parentKeyword = currentKeyword.parent();
				((KeywordEdit)nextPage).keyword = currentKeyword.parent();
				
				getName(currentKeyword);
			}
			else
			if(currentKeyword!=null && hasCats==false)
			{
				((KeywordEdit)nextPage).parentKeyword = currentKeyword;
				
				((KeywordEdit)nextPage).keyword = currentKeyword;
				
			}
			((KeywordEdit)nextPage).loadCatList();
		}
		catch(Exception e)
		{
			// If the branch above throws, the last catList entry becomes the parent.
			try{
				if(catList!=null && catList.count()>0)
				{
					Tag par=(Tag)catList.objectAtIndex(catList.count()-1);
					((KeywordEdit)nextPage).parentKeyword = par;
					((KeywordEdit)nextPage).keyword = par;
				}
			}
			catch(Exception e1){}
		}
		((KeywordEdit)nextPage).tags=this.tags;
		// parentKeyword and keyword are set before addNewToRootSite runs, and loadCatList runs
		// again after it.
		if(requestIsFromNavBar)
			((KeywordEdit)nextPage).setRequestIsFromNavBar(true);
		((KeywordEdit)nextPage).addNewToRootSite();
		((KeywordEdit)nextPage).loadCatList();
		return nextPage;
	}
	
	/**
	 * The edit page gets the chosen tag, its parent and this level's list.
	 */
	public WOComponent editAction(){
		WOComponent nextPage = null;
		nextPage = pageWithName( "KeywordEdit" );
		
		((KeywordEdit)nextPage).editKeyword(tag);
		((KeywordEdit)nextPage).parentKeyword = tag.parent();
		((KeywordEdit)nextPage).tags=this.tags;
		((KeywordEdit)nextPage).loadCatList();
		return nextPage;
		
	}
	
	/**
	 * Creates a child under tag; the sibling list comes from tag's children only when this page
	 * has tags and tag is not null.
	 */
	public WOComponent addNewBranch(){
		WOComponent nextPage = null;
		nextPage = pageWithName( "KeywordEdit" );
		
		((KeywordEdit)nextPage).addNewToRootSite();
		try
		{
		((KeywordEdit)nextPage).parentKeyword = tag;
		((KeywordEdit)nextPage).keyword = tag;
		}
		catch(Exception e){}
		// The new branch's sibling list is taken from the children of the chosen parent tag.
		if(tags!=null && tags.count()>0 && tag!=null)
			((KeywordEdit)nextPage).tags=tag.children();
		
		((KeywordEdit)nextPage).loadCatList();
		return nextPage;
		
	}
	
	public boolean canAddKeyword() {
		return super.canEditCategoryTags();
	}
	
	@Override
	public String backImageToUse(){
		// Image path is the session's image URL followed by "bars.gif".
		return super.cvSession().applicationResourcePath_ImageURL()+backImage;
	}
	
	public TagTreeNodeData node(){
		if (_node == null) {
			_node = new TagTreeNodeData(super.activeLocale(), 
				getTag(), 
				"TagTreeLine", 
				super.defaultEditingContext(),
				cvSession().isLanguageRTL()
				);
		}
		return _node;
	}
	
	public String tagCount(){
		// Turns the inherited zero-based index into a one-based row number: index 0 gives "1".
		return ""+(1+index);
	}
	
	public WOComponent GoUpOneLevel()
    {
		WOComponent nextPage;
		// A null previousKeyword means the top level or an empty list, so the page goes to
		// TagBranchManagement.
		if(previousKeyword==null)
			nextPage=pageWithName("TagBranchManagement");
		else
		{
		nextPage = pageWithName("KeywordManagement");
		try
		{
		((KeywordManagement)nextPage).setTag(previousKeyword.children());
		((KeywordManagement)nextPage).setParentTagToUse(previousKeyword);
		}
		catch(Exception e)
		{
			logger.error(e,e);
			nextPage=pageWithName("TagBranchManagement");
		}
		}
        return nextPage;
    }
	
	public WOComponent doneAction(){
		WOComponent nextPage = null;

		nextPage = pageWithName( "TagBranchManagement" );
		return nextPage;
    }
	
	public WOComponent processForm(String actionChoice){
		WOComponent nextPage = null;
		if ( actionChoice != null )
		{
			// The match is trimmed and case-insensitive, and it recognises only CONFIRMDELETION;
			// any other choice returns null.
			if ( actionChoice.trim().toUpperCase().equals("CONFIRMDELETION") )
			{
				nextPage = confirmDeletion();
			}
		}
		return nextPage;
	}
	
	/**
	 * Saves the chosen sort type and direction in the session so later pages reuse them. No
	 * direction or "ASCENDING" sorts ascending, any other direction descending. The comparator
	 * sort always runs first, and sort type id 1 is then sorted again by the base class.
	 */
	public void reorderArray()
	{
		super.cvSession().tagSortType=getSelectedSortType();
		super.cvSession().tagSortDirection=selectedSortTypeCode;
		
		if ( selectedSortTypeCode == null || selectedSortTypeCode.systemValue().equals("ASCENDING") ) {
			sortDirection =  EOSortOrdering.CompareAscending;
			sortAscending = true;
		} else {
			sortDirection = EOSortOrdering.CompareDescending;
			sortAscending = false;
		}
		
		// Sorts every object in the display group, not only the current batch of 20.
		NSArray arrayToSort=dataDisplayGroup.allObjects();
		try
		{
			if(arrayToSort!=null)
			{
				arrayToSort=arrayToSort.sortedArrayUsingComparator(new OwnerResourceComparator(super.activeLocale(),sortAscending));
				
				if(getSelectedSortType().getId()==1)
					arrayToSort=super.sortArray(arrayToSort, getSelectedSortType(), sortDirection );
							
				dataDisplayGroup.setObjectArray(arrayToSort);
			}
		}
		catch(Exception e)
		{
			// When sorting fails, the display group keeps its earlier order.
			logger.error(e,e);
		}
	}
	
	public WOComponent moveUp(){
		
		// The base class moves the selected tag, and the list is then sorted again with the
		// current settings; returning null stays on this page.
		super.moveTagUp();
		reorderArray();
		return null;
	}
	
	public WOComponent moveDown(){
		
		super.moveTagDown();
		reorderArray();
		return null;
	}
	
	@Override
	public WOComponent confirmDeletion(){
		WOComponent nextPage = null;
		// Returns null when validateDeletion fails, so no confirmation page is shown.
		if ( validateDeletion() ) {
			try {
				nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
				((DeleteConfirmationPage)nextPage).useDeletableContentPage(this);
				StringBuffer sb = new StringBuffer();
				sb.append(super.getLocalizedResource( deleteConfirmationMessage));
				sb.append("<BR><UL>");
				for ( int i=0; i < _selectedObjects.count(); i++) {
					Tag tagListToDelete = (Tag) _selectedObjects.objectAtIndex(i);
					sb.append("<li>");
					// Names are HTML-escaped because the message is built as HTML and passed as
					// one string.
					sb.append(WOMessage.stringByEscapingHTMLString(tagListToDelete.displayName(super.activeLocale())));
					sb.append("</li>");
				}
				sb.append("</UL>");
				((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(sb.toString());
			} 
			catch (Throwable e)
			{
				logger.error(e,e);
			}
		}
		return nextPage;
	}

	
	@Override
	public WOComponent deleteAction()
	{
		WOComponent nextPage = null;
		EOEditingContext ec = super.defaultEditingContext();
		try
		{	
			if (_selectedObjects.count() > 0 )
			{
				// Counts down from the end of _selectedObjects; every deletion is logged and
				// prepared, then a single saveChanges commits them all.
				int i = _selectedObjects.count();
				
				while ( i > 0 )
				{
					Tag tagToDelete = (Tag) _selectedObjects.objectAtIndex(--i);
					CategoryActivityLog.logDeleteCategory(tagToDelete);
					tagToDelete.prepareForDeletion();
					ec.deleteObject(tagToDelete);
				}
			}
			
			ec.saveChanges();
			// Cleared so the parent tags and the title are worked out again.
			_parentTags = null;
			_sectionTitle = null;
			
			if ( isSubjectTag() ) {
				// The cache is reset only for the subject tag code.
				super.cvSession().cache().resetCache(3);
			}
			// The Tag overload runs first so that, when the parent has no children left,
			// setTag(null list) falls back to parentcatToUse as currentKeyword.
			nextPage = (com.renrevia.admin.design.KeywordManagement)pageWithName("KeywordManagement");
			((com.renrevia.admin.design.KeywordManagement)nextPage).setTag(parentcatToUse);
			((com.renrevia.admin.design.KeywordManagement)nextPage).setParentTagToUse(parentcatToUse);
			NSArray tempTags=null;
			if(parentcatToUse!=null) {
				if(( parentcatToUse.children() !=null) &&( parentcatToUse.children().count()>0)) {
					tempTags=parentcatToUse.children();
				}
			}

			((com.renrevia.admin.design.KeywordManagement)nextPage).setTag(tempTags);
		}
		catch (Throwable exception) {
			exception.printStackTrace();
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("TagBranchManagement.deleteAction(). Problem deleting Data List records for site " + super.activeSite().referenceKey());
			
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			// Discard the pending deletions
			ec.revert();
			
			// The error page links back to backErrorWoPage, which the constructor sets to
			// "KeywordManagement".
			nextPage = super.detailedErrorPage(
				pageWithName(backErrorWoPage),
				exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()),
				exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()),
				exceptionHandler.userMessage(super.activeLocale())
			);
		}
		return nextPage;
	}
	
	
	
	
}
