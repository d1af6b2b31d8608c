/*
 * Drives a WebObjects page that creates or edits one subject tag (keyword) in a tag tree. A caller
 * first primes it with addNewToRootSite, addKeywordToParent or editKeyword, which set _isNew,
 * parentKeyword and the form fields. The form then reaches saveAction, saveNaddAction or
 * cancelAction, either directly or through processForm. saveAction validates the name and
 * reference key, checks a per-level count limit, then creates or updates the Tag, saves it and
 * logs the activity. returnPage picks the next page from returnToEditPage and parentKeyword;
 * loadCatList builds the breadcrumb path that notLast and getTagName walk.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.TagManagementBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.model.utilities.logs.audit.CategoryActivityLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.eocontrol.EOGenericRecord;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class KeywordEdit extends TagManagementBasePage {

	/**
	 * The tag being edited; for a new tag it holds whatever the caller set until saveAction
	 * replaces it with a fresh Tag, and returnPage sets it to the parent so loadCatList includes
	 * that parent.
	 */
	public Tag keyword;
	public Tag parentKeyword = null;

	/**
	 * Lazily filled by subjectCode(); stays null after a failed fetch, so the next call tries
	 * again.
	 */
	private LookupCode _subjectCode = null;
	/**
	 * Chooses insert versus update in saveAction, the duplicate-key rule in tagRefKeyValidation,
	 * and whether loadCatList starts at keyword or at its parent.
	 */
	private boolean _isNew = false;
	public String keywordName = null;
	public String keywordDescription = null;
	public Tag repetitionTag = null;
	public boolean nameError = false;
	public boolean returnToTagBranchManagement = false;
	public boolean pageError = false;
	private boolean requestIsFromNavBar = false;
	public String nameErrorMessage = null;
	public String referenceKey = null;
	public boolean referenceKeyError = false;
	public String referenceKeyErrorMessage = null;
	public Tag previousKeyword = null;
	/**
	 * Sibling list for the template; hasNoSiblings treats null and empty alike.
	 */
	public NSArray tags = null;

	public EOGenericRecord myObject;
	// When user successfully creates a category and says you want to add more,
	// then we send them back to the same Edit.java Page
	public boolean returnToEditPage = false;

	/**
	 * Breadcrumb path from root down, with parentCat and catIndex as the template's current item
	 * and position in it.
	 */
	public NSArray catList = null;
	public Tag parentCat = null;
	public int catIndex = 0;

	/**
	 * isValid turns these into nameError or referenceKeyError, so setting either blocks the save.
	 */
	public boolean eoFail4Name = false;  
	public boolean eoFail4RefKey = false;  
	
	/**
	 * saveAction refuses a new save once the level already holds this many tags, e.g. a parent
	 * with 99999 children.
	 */
	public int maxCategoryValue = 99999;

	public KeywordEdit(WOContext context)
	{
		super(context);
		// subjectTagCode returns null after logging if the fetch fails, so the base page may get a
		// null code.
		super.setCode(subjectTagCode());
	}

	public void setRequestIsFromNavBar(boolean b)
	{

		requestIsFromNavBar = b;
		// Coming from the navigation bar loads the top-level tags as the sibling list.
		if(requestIsFromNavBar)
		{
			tags = parentTags();
		}

	}

	public boolean getRequestIsFromNavBar()
	{
		return requestIsFromNavBar;
	}

	public void loadCatList()
	{
		//******************************************
		// Loads the path of the keyword
		//******************************************
		if (keyword != null)
		{
			NSMutableArray tempList = new NSMutableArray();
			// Editing C under B under A starts at B and collects B, A, reversed to [A, B]; a new
			// tag whose keyword is its parent P starts at P itself.
			Tag temp = ((_isNew) ? keyword : keyword.parent());

			// Iterate up to the root node
			while (temp != null)
			{
				tempList.addObject(temp);
				temp = temp.parent();
			}

			// Assign the collected path to the global path variable, reversing the order
			// so that it runs from the root down
			if ((tempList != null) && tempList.count() > 0)
			{
				NSMutableArray tempList2 = new NSMutableArray();
				for (int i = (tempList.count() - 1); i >= 0; i--)
					tempList2.addObject(tempList.objectAtIndex(i));
				catList = new NSArray(tempList2);
			}
		}
	}

	public WOComponent goHomeAction()
	{
		WOComponent nextPage = pageWithName("KeywordManagement");
		// The page returned is always TagBranchManagement.
		nextPage = (TagBranchManagement) pageWithName("TagBranchManagement");
		return nextPage;
	}

	public boolean notLast()
	{
		// True for every breadcrumb item but the last, e.g. with three items for catIndex 0 and 1.
		return (catIndex < catList.count() - 1);
	}

	public String getTagName()
	{
		String name = "";

		if (parentCat != null)
		{
			// Also points myObject at the current breadcrumb tag as a side effect.
			myObject = (EOGenericRecord) parentCat;
			name = parentCat.displayName(cvSession().activeLocale());
		}
		return name;
	}

	public WOComponent goToParentTag()
	{
		WOComponent nextPage = null;
		nextPage = pageWithName("KeywordManagement");
		try
		{
			((KeywordManagement) nextPage).setTag(parentCat.children());
		}
		catch (Exception e)
		{
			// Any failure setting up the list, such as a null parentCat, falls back to the branch
			// management page.
			nextPage = (TagBranchManagement) pageWithName("TagBranchManagement");
		}
		return nextPage;
	}

	/**
	 * Method: addNewToRootSite<br>
	 * The new tag added here will be added to the site.
	 */
	public void addNewToRootSite(){
		// parentKeyword stays as it is (null by default), so saveAction links the new tag to the
		// site.
		_isNew = true;
	}

	/**
	 * Returns true if the session's user has sufficient privileges to edit the
	 * tag in a given parent context, and false otherwise.
	 */
	public boolean canModifyKeyword()
	{
		return super.canEditCategoryTags();
	}

	/**
	 * Returns true if the session's user has sufficient privileges to create
	 * a tag in a given parent context, and false otherwise.
	 */
	public boolean canAddKeyword()
	{
		return super.canEditCategoryTags();
	}

	/**
	 * Method: addKeywordToParent<br>
	 * The new keyword added here will be added to the parent container if
	 * parent context is not null.<br>
	 * If parent is null, subtag is added to the Site.
	 * @param value -- Parent (Tag) object.
	 */
	public void addKeywordToParent(Tag value){
		_isNew = true;
		parentKeyword = value;
	}

	/**
	 * Method: editKeyword<br>
	 * Open the keyword for edition.
	 * @param value -- Keyword (Tag) object.
	 */
	public void editKeyword(Tag value){
		keyword = value;
		// A null value leaves the form fields untouched; _isNew is not changed here.
		if (keyword != null) {
			keywordName = keyword.displayName(((CVSession) session()).activeLocale());
			keywordDescription = keyword.description(((CVSession) session()).activeLocale());
			referenceKey = keyword.referenceKey();
			parentKeyword = keyword.parent();
		}
	}

	public LookupCode subjectCode() {
		if(_subjectCode == null){
			try {
				_subjectCode = LookupCode.subjectTagCode(cvSession().defaultEditingContext());
			} catch (Throwable t) {
				ExceptionLogWriter.logException(t, " KeywordEdit.subjectCode() Unable to fetch Fetch subject tag LookupCode");
			}
		}
		return _subjectCode;
	}

	/**
	 * Resets all three flags, then runs both validations; any thrown error is rethrown as
	 * CVDatabaseException with nameError set.
	 */
	private boolean isValid() throws CVDatabaseException {
		nameError = false;
		referenceKeyError = false; 
		pageError = false;
		
		try {
			tagNameValidation();
			tagRefKeyValidation();
		} catch (CVDatabaseException cvde){
			nameError = true;
			cvde.appendLogInfo("keywordEdit.isValid() problem validating the name of subject tag");
			throw cvde;
		} catch (Throwable t){
			final CVDatabaseException cvde = new CVDatabaseException(t);
			cvde.appendLogInfo("keywordEdit.isValid() problem validating the name of subject tag");
			nameError = true;
			throw cvde;
		}
		
		if (eoFail4Name) {
			pageError = true;
			nameError = true;
			if (logger.isDebugEnabled())
			{
				logger.debug("Validation failed: Name");
			}
		}
		if (eoFail4RefKey) {
			pageError = true;
			referenceKeyError = true;
			if (logger.isDebugEnabled())
			{
				logger.debug("Validation failed: ReferenceKey");
			}
		}
		
		// pageError ends up depending only on the two field flags, e.g. a name error alone makes
		// this return false.
		pageError = (nameError || referenceKeyError);
		
		return !pageError;
	}

	public String getName() {
		String name = "";
		// Returns "" when no repetition tag is set, unlike getName(Tag), which returns "NULL".
		if (repetitionTag != null) {
			myObject = (EOGenericRecord) repetitionTag;
			name = repetitionTag.displayName(cvSession().activeLocale());
		}
		return name;
	}

	public String getName(Tag t) {
		String temp = "NULL";
		if (t != null) {
			myObject = (EOGenericRecord) t;
			temp = t.displayName(cvSession().activeLocale());
		}
		return temp;
	}

	private void tagNameValidation() throws CVDatabaseException 
	{
		// Whitespace-only names count as empty.
		if (this.keywordName == null || this.keywordName.trim().equalsIgnoreCase("")) 
		{
			nameError = true;
			nameErrorMessage = ((CVSession) session()).getLocalizedResource("KEYWORDEDIT_NAMEERROR_MESSAGE");
		}
	}

	public static boolean isValidRefKey(String stringValue)
	{
		boolean result = false;

		// True only when the first character is a letter: "A1" gives true, "1A", null and "" give
		// false.
		if (stringValue != null && !stringValue.isEmpty())
			result = Character.isLetter(stringValue.charAt(0));

		return result;
	}

	private void tagRefKeyValidation() throws CVDatabaseException {
		// The blank check runs before the character check, so only a non-blank key is checked for
		// invalid characters.
		if (referenceKey == null || referenceKey.trim().isEmpty())
		{
			referenceKeyError = true;
			referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("KEYWORDEDIT_REFKEYERROR_MESSAGE");
		} else if (StringUtils.referenceKeyHasInvalidCharacters(referenceKey.trim())) {
			referenceKeyError = true;
			referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("KEYWORDEDIT_INVALIDCHAR_IN_REFKEY_ERROR");			
		}

		if( !referenceKeyError ) {
			// make sure there is no other tag with this reference key
			referenceKey = StringUtils.formatReferenceKey(referenceKey.trim()); 
			try {
				Tag existingTag = Tag.subjectTagForReferenceKeyInDomain(
						cvSession().defaultEditingContext(),
						referenceKey,
						((CVSession)session()).activeSite());
				// For a new tag any match is a duplicate; when editing, a match is allowed only if
				// it is the tag being edited.
				if( _isNew && existingTag != null ) {
					referenceKeyError = true;
				} else {
					referenceKeyError = (existingTag != null) && (!existingTag.equals(this.keyword));
				}
				if(referenceKeyError)
					referenceKeyErrorMessage = ((CVSession)session()).getLocalizedResource("KEYWORDEDIT_DUPLICATEREFKEYFOUND_ERROR");
			} catch (CVDatabaseException cvde){
				cvde.appendLogInfo("keywordEdit.tagRefKeyValidation() Failed to fetch Tag with reference key: " + referenceKey);
				throw cvde;
			} catch (Throwable t){
				final CVDatabaseException cvde = new CVDatabaseException(t);
				cvde.appendLogInfo("keywordEdit.tagRefKeyValidation(). Failed to fetch Tag with reference key: " + referenceKey);
				throw cvde;
			}
		}
	}

	public WOComponent saveAction()
	{
		WOComponent nextPage = null;
		EOEditingContext ec = super.defaultEditingContext();
		try {
			if (isValid())
			{
				// Root-level tags are counted with Tag.parentNumber, child tags with the parent's
				// objectCount; e.g. 99998 children still allows one more.
				if ((this.parentKeyword == null && Tag.parentNumber(ec) < this.maxCategoryValue) ||
						(this.parentKeyword != null && this.parentKeyword.objectCount().intValue() < this.maxCategoryValue)) {

					if (_isNew) {
						//Create new Keyword and set relationships
						keyword = new Tag();
						// The tag is inserted into the editing context before its relationships
						// are set.
						ec.insertObject(keyword);
						keyword.addObjectToBothSidesOfRelationshipWithKey(super.activeSite(), Tag.ownerSiteKey());
						keyword.addObjectToBothSidesOfRelationshipWithKey(this.subjectCode(), Tag.lookupCodeKey());
						if (parentKeyword != null){
							keyword.addObjectToBothSidesOfRelationshipWithKey(parentKeyword, Tag.parentKey());
						}else{
							// A root-level tag is tied to the site through the
							// "viewsAssignedToTag" relationship instead of a parent.
							keyword.addObjectToBothSidesOfRelationshipWithKey(super.activeSite(), "viewsAssignedToTag");
						}
						keyword.generateObjectId(super.defaultEditingContext());
					}
					//sortOrder; by default the tag is placed after the current maximum sort order in its level
					if(keyword.sortOrder() == null){
						int currentMaxSortOrderValue = Tag.currentMaxSortOrderInLevel(defaultEditingContext(), keyword,activeSite());
						keyword.setSortOrder(new Integer(currentMaxSortOrderValue+1));
					}					
					//referenceKey
					keyword.setReferenceKey(referenceKey);
					//description
					keyword.setDescription(this.keywordDescription);
					//name
					keyword.setDisplayName(super.activeLocale(), this.keywordName);
					// Saved before the activity log call, so the log sees the stored tag.
					ec.saveChanges();
					if(_isNew){
						//log tag new
						CategoryActivityLog.logAddCategory(keyword, Locale.defaultLocale(ec));
					}else{
						CategoryActivityLog.logUpdateCategory(keyword, Locale.defaultLocale(ec));
					}
					// Cleared so that saving again from this page updates rather than inserts a
					// second tag.
					_isNew = false;
					super.cvSession().cache().resetCache(3);
					nextPage = returnPage();
				} else {
					// When the count limit is hit, nextPage stays null and the limit message is
					// shown through the name error.
					this.nameError = true;
					this.nameErrorMessage = ((CVSession) session()).getLocalizedResource("KEYWORDEDIT_MAX_CATEGORYLIMITREACHED_ERROR");
					this.pageError = true;
				}
			}
		}catch(Throwable t){
			// Any failure in validation or saving lands here: it is logged, a Message page linking
			// back to TagBranchManagement is shown, and revert discards the unsaved changes.
			CVDatabaseException cvde = 
				new CVDatabaseException(t, 3800);
			cvde.appendLogInfo("KeywordEdit.saveAction(). Failed to save Keyword properties");
			ExceptionHandler exceptionHandler = new ExceptionHandler(cvde);
			exceptionHandler.logException(cvSession().defaultEditingContext());
			nextPage = pageWithName("Message");
			((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("KEYWORDPROPERTY_SAVEACTION_BACKTEXT", ((CVSession)session()).activeLocale()), "TagBranchManagement"); 
			((Message)nextPage).useTitle(exceptionHandler.resourceForKey("KEYWORDPROPERTY_SAVE_TITLE", ((CVSession)session()).activeLocale()));
			((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
			cvSession().defaultEditingContext().revert();
		}
		return nextPage;
	}

	public WOComponent cancelAction(){
		returnToEditPage = false;
		WOComponent nextPage = returnPage();
		return nextPage;
	}

	public WOComponent saveNaddAction(){
		// Setting the flag first makes returnPage open a blank KeywordEdit after a successful
		// save.
		returnToEditPage = true;
		WOComponent nextPage = saveAction();
		return nextPage;
	}

	/**
	 * Method: returnPage<br>
	 * Returns the page to navigate to according to certain conditions:<br>
	 * * Whether the user pressed the 'save and add more' button or not.<br>
	 * * Whether the parent is valid or null.<br>
	 * @return WOComponent for the page to navigate to.
	 */
	public WOComponent returnPage() {
		WOComponent nextPage = null;
		if(parentKeyword != null){
			if(returnToEditPage){
				// The new edit page gets the same parent, with keyword set to that parent so its
				// breadcrumb ends at the parent.
				nextPage = (KeywordEdit)pageWithName("KeywordEdit");
				((KeywordEdit)nextPage)._isNew = true;
				((KeywordEdit)nextPage).parentKeyword = parentKeyword;
				((KeywordEdit)nextPage).keyword = parentKeyword;
				if(parentKeyword.children() != null && parentKeyword.children().count() > 0){
					((KeywordEdit)nextPage).tags = parentKeyword.children();
				} else {
					((KeywordEdit)nextPage).tags = parentTags();
				}
				((KeywordEdit)nextPage).loadCatList();
			}else{
				// The management page shows the parent's children if any, otherwise the
				// grandparent's children, otherwise an empty list.
				nextPage = (KeywordManagement) pageWithName("KeywordManagement");
				((KeywordManagement)nextPage).setParentTagToUse(parentKeyword);
				((KeywordManagement)nextPage).tag = parentKeyword.parent();
				if(parentKeyword.children() != null && parentKeyword.children().count() > 0){
					((KeywordManagement)nextPage).setTag(parentKeyword.children());

				}else if(parentKeyword.parent() != null && parentKeyword.parent().children().count() > 0){
					((KeywordManagement)nextPage).setTag(parentKeyword.parent().children());
				}else{
					NSArray temp = null;
					((KeywordManagement)nextPage).setTag(parentKeyword);
					((KeywordManagement)nextPage).setTag(temp);
				}
			}
		}else{ //root
			if(returnToEditPage){
				// At root level the new edit page gets no breadcrumb, and its tags are set only
				// when parentTags() returns a list.
				nextPage = (KeywordEdit)pageWithName("KeywordEdit");
				((KeywordEdit)nextPage)._isNew = true;
				((KeywordEdit)nextPage).parentKeyword = parentKeyword;
				NSArray fetchedTags = parentTags();
				if(fetchedTags != null) ((KeywordEdit)nextPage).tags = fetchedTags;
			}else{
				nextPage = pageWithName("TagBranchManagement");
			}
		}
		return nextPage;
	}

	public boolean hasNoSiblings(){
		return ((tags == null || tags.count() == 0));
	}

	/**
	 * Returns null after logging when the code cannot be fetched.
	 */
	private LookupCode subjectTagCode(){
		LookupCode code = null;
		try {
			code = LookupCode.subjectTagCode(super.defaultEditingContext());
		} catch (CVDatabaseException cvde) {
			cvde.appendLogInfo("TagBranchManagement.subjectTagCode() -- Unable to fetch Subject Tag LookupCode.");
			super.logException(cvde);
		}
		return code;
	}

	public WOComponent processForm(String actionChoice)
	{

		WOComponent nextPage = null;
		if (actionChoice != null)
		{
			// Choices are trimmed and matched without case; a null or unknown choice returns null.
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
			{
				// Explicitly cleared so a plain save never reopens the edit page.
				returnToEditPage = false;
				nextPage = this.saveAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("SAVENADDACTION"))
			{
				nextPage = this.saveNaddAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
			{
				nextPage = this.cancelAction();
			}
		}
		return nextPage;
	}
	
	public String getIndexDisplay() {
		// Adds one to the inherited index for display, e.g. 0 gives "1".
		return "" + (1 + this.index);
	}
}
