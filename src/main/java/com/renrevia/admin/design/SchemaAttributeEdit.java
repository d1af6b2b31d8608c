package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.model.DataList;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.LookupCode;
import com.renrevia.model.Tag;
import com.renrevia.model.delegate.SchemaAttributeDelegate;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.AttributeSecurityWrapper;
import com.renrevia.services.wrappers.ContentChannelWrapper;
import com.renrevia.services.wrappers.SchemaAttrWrapperHelper;
import com.renrevia.services.wrappers.SchemaAttributeWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * This page edits one schema attribute: its type-dependent fields, its parent and child order, and
 * its user group security. Saving stores the attribute through its parent, regenerates the schema
 * and returns to the attribute list.
 */
public class SchemaAttributeEdit extends AdminListPage implements INavigationForm {

	private boolean hasInvokedSave = false;
	
	/* -------------------
	 * Start Page Content 
	 * ------------------- */
	
	public boolean displayOrderError = false;
	
	/* Used for determining the top level schema name */
	public SchemaAttributeWrapper rootWrapper = null;
	
	/* The list of complex types to which this attribute can be attached */
	public NSArray complexList = null;
	
	/* The currently selected parent in the list */
	public SchemaAttributeWrapper selectedParentWrapper = null;
	public SchemaAttributeWrapper currentParentWrapper = null;
	
	/* Repetition variable for iterating over schema children */
	public SchemaAttributeWrapper currentChildWrapper = null;
	public NSArray sortedChildren = null;
	public NSArray sortOrderValues = null;
	
	/* Individual fields */
	public String nameErrorString = null;
	public boolean nameError = false;
	public String systemValueErrorString = null;
	public boolean systemValueError = false;
	public LookupCode currentLookupCode = null;
	
	/* The attribute being edited */
	public SchemaAttributeWrapper attributeWrapper = null;
	
	/* Set when an error occurs. */
	public boolean pageError = false;
	
	public boolean showTextHeight = false;
	public boolean showTextWidth = false;
	public boolean showWysiwygType = false;
	
	public boolean showSecurityRegex = false;
	public boolean overrideSecurityRegex = false;
	
	public boolean textHeightError = false;
	public boolean textWidthError = false;
	public boolean securityRegexError = false;
	
	public boolean isFileType = false;
	
	public boolean selectError = false;
	public boolean hasMasterIDError = false;
	
	public boolean defaultSecurityError = false;
	public boolean noSecurityError = false;
	
	/* Repetition variable used for listing WYSIWYG sub-types */
	public LookupCode currentSubType = null;
	private NSMutableDictionary subTypesTable = new NSMutableDictionary();
	
	/* Lookup Codes available in the system */
	private NSArray _htmlAreaTypes = null;
	
	/* Data List values. Repetition variable to go through displaying the lists */
	private NSArray _dataListTypes = null;
	private NSArray _dataLists = null;
	public DataList currentList = null;
	
	public boolean showListType = false;
	public boolean showCounterType = false;
	public String counterPrefix = null;
	
	
	/* Used for returning the user back to the channel they came from */
	public ContentChannelWrapper channelWrapper = null;

	/* The minimum height in pixels of an HTML area */
	private final int MINIMUM_HEIGHT = 200;
	
	private String default_RichTextArea_Regex = null;
	private String default_TextArea_Regex = null;
	private String default_TextField_Regex = null;

	
	/* -----------------------------
	 * Page initialization methods
	 * ----------------------------- */
	
	public SchemaAttributeEdit(WOContext context) {
      super(context);
		}
		
	public void useChannelWrapper(ContentChannelWrapper val) {
		this.channelWrapper = val;
		return;
		}
		
	/**
	 * Call this method externally to use a specific parent wrapper.
	 */
	public void setParentWrapper(SchemaAttributeWrapper parentToUse) {
		this.selectedParentWrapper = parentToUse;
		return;
	}
	
	/**
	 * Returns the page title for a complex type attribute.
	 * 
	 * @return
	 */
	public String complexPageTitle() {
		return this.schemaName() + " " + super.getLocalizedResource("SCHEMAATTRIBUTEEDIT_NODEPAGE_TITLE");
	}
	
	/**
	 * Returns the page title for a non-complex type attribute.
	 * 
	 * @return
	 */
	public String nonComplexPageTitle() {
		return this.schemaName() + " " + super.getLocalizedResource("SCHEMAATTRIBUTEEDIT_ATTRIBUTEPAGE_TITLE");
	}
	
	/* --------------------------------
	 * Methods for displaying the page
	 * -------------------------------- */
	 
	 public String schemaName() {
	 	// This requires useWrapperWithRoot() to have set rootWrapper first.
	 	return this.rootWrapper.ownerWrapper().schemaName();
	 }
	 
	 /**
	  * Returns true if the schema type is response or metadata; otherwise the attribute is made non-indexable.
	  * 
	  * @return
	  */
	 public boolean showResponseSchemaOptions() {
	 	
	 	boolean result = false;
	 	
	 	String schemaType = this.schemaTypeString();
	 	
	 	if ( (schemaType != null) && ((schemaType.equals("RESPONSE")) || (schemaType.equals("METADATA_SCHEMA"))) ) {
	 		result = true;
	 	}
	 	else {
	 		// This getter has a side effect. For any schema type other than RESPONSE or
	 		// METADATA_SCHEMA, including a null type, the attribute is forced to non-indexable
	 		// each time the page asks.
	 		this.attributeWrapper.setIndexable(false);	
	 	}
	 	
	 	return result;
	 }
	 
	 public boolean isMetaDataSchema(){
	 	boolean result = false;
	 	String schemaType = this.schemaTypeString();
	 	if ( (schemaType != null) && (schemaType.equals("METADATA_SCHEMA")) ) {
	 		result = true;
	 	}
	 	return result;
	 }
	 
	 /**
	  * Null-safe retrieval of the schema type string.
	  * 
	  * @return
	  */
	 private String schemaTypeString() {
	 	
	 	String schemaType = null;
	 	
	 	// This returns null when there is no root or owner, and callers treat null as neither
	 	// RESPONSE nor METADATA_SCHEMA.
	 	if ( (this.rootWrapper != null) && (this.rootWrapper.ownerWrapper() != null) ) {
	 		schemaType = this.rootWrapper.ownerWrapper().schemaType().systemValue();
	 	}
	 	
	 	return schemaType;
	 }

	/**
	 * All attributes that need to participate in repetitions/etc need to be initialized using this
	 * method at the top of the EC stack, before the page traversal phase starts.
	 */
	public void useWrapperWithRoot(SchemaAttributeWrapper rootSchemaWrapper, SchemaAttributeWrapper schemaWrapperToUse) {
		
		/* The current wrapper */
		this.attributeWrapper = schemaWrapperToUse;
		
		/* The root wrapper of the schema */
		this.rootWrapper = rootSchemaWrapper;
		
		/* Check if the text field should be enabled */
		this.checkForTextArea();
		
		/* If we're a new attribute OR ourselves are not the root node, determine the parent-child relationship */
		if ( (this.attributeWrapper.isWrappingNewAttribute()) || (this.attributeWrapper.wrappingRootAttribute() == false) ) {
			
			/* Get the complex attributes for the schema - exclude the passed in attribute because it cannot be a parent! */
			this.complexList = SchemaAttrWrapperHelper.complexAttributesForSchemaWithException(this.rootWrapper, this.attributeWrapper);
			
			/* set the currently selected parent wrapper */
			if (this.attributeWrapper.parent() != null) {
				this.selectedParentWrapper = this.attributeWrapper.parent();
			} else {
				this.selectedParentWrapper = this.rootWrapper;
			}
			
		}
		
		/* If this attribute is a complex type, make sure to generate the children to display */
		if (this.attributeWrapper.wrapsComplexType()) {
			
			// The display order choices are built only when the attribute is a complex type with
			// children.
			this.sortedChildren = SchemaAttrWrapperHelper.sortedWrappers(this.attributeWrapper.children());		
			
			if (this.attributeWrapper.children() != null) {
				
				NSMutableArray values = new NSMutableArray();
				
				// This builds the choices offered for display order, 1 to the number of children.
				// Three children give [1, 2, 3].
				for (int i = 0, total = this.sortedChildren.count(); i < total; ) {
					values.addObject(new Integer(++i));
				}
			
				this.sortOrderValues = values;
				
			}
			
		}
		
		
		return;
		
	}
	
	/**
	 * Fetches a list of schema data types to use for the drop down list.
	 * 
	 * @return
	 */
	public NSArray schemaDataTypeList() {
		
		// This is a local variable, so the list is fetched on every call, unlike the cached lists
		// below. It is null if the fetch fails.
		NSArray lookUpCodeList = null;
		
		if (lookUpCodeList == null) {
			try {
				lookUpCodeList = LookupCode.schemaValuesForLocale(super.defaultEditingContext(), super.activeLocale());
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SchemaAttributeEdit.schemaDataTypeList(). Failed to fetch schema data types for schema attribute editor drop menu");
				ExceptionHandler.logException(dbException);
			}
		}
		
		return lookUpCodeList;
	}
	
	public NSArray htmlAreaTypes() {
		
		if (this._htmlAreaTypes == null) {
			
			try {
				this._htmlAreaTypes = LookupCode.valuesForCategoryInLocale(super.defaultEditingContext(), super.activeLocale(), "HTMLAREA_LEVEL");
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SchemaAttributeEdit.htmlAreaTypes(). Failed to fetch HTML AREA types lookup Codes.");
				ExceptionHandler.logException(dbException);
			}	
		}
		
		return this._htmlAreaTypes;
	}
	
	public NSArray dataListTypes() {
		
		if (this._dataListTypes == null) {
			
			try {
				this._dataListTypes = LookupCode.valuesForCategoryInLocale(super.defaultEditingContext(), super.activeLocale(), "DATALIST_DISPLAY_TYPE");
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SchemaAttributeEdit.dataListTypes(). Failed to fetch DATA LIST types lookup Codes.");
				ExceptionHandler.logException(dbException);
			}	
		}
		
		return this._dataListTypes;
	}
	
	public NSArray dataLists() {
		
		if (this._dataLists == null) {
			
			try {
				this._dataLists = DataList.sortedDataListsForOwnerSite(super.defaultEditingContext(), super.activeSite(), super.activeLocale());
			} catch (CVDatabaseException dbException) {
				dbException.appendLogInfo("SchemaAttributeEdit.dataLists(). Failed to fetch Data Lists");
				ExceptionHandler.logException(dbException);
			}	
		}
		
		return this._dataLists;
	}
	
	public String dataListName() {
		return this.currentList.name(super.activeLocale());
	}
	
	/**
	 * There are two ways to go about displaying a label for this.attributeWrapper.parent()
	 *	- A user selected the parent, in which case we use the parent's name
	 *	- A channel was selected and its root item is the parent. In this case, we use the root item.
	 *
	 * 'this.currentParentWrapper' is the repeated attribute node.
	 * 
	 * @return
	 */
	public String parentAttributeName() {
		
		String attributeName = null;
		
		// Root attributes get a localized suffix in parentheses after their name. Other attributes
		// show the plain name.
		if (this.currentParentWrapper.wrappingRootAttribute()) {
			
			StringBuffer nameBuffer = new StringBuffer(this.currentParentWrapper.attributeName());
			nameBuffer.append(" (");
			nameBuffer.append(super.getLocalizedResource("SITE_WIDE_ROOT_TEXT"));
			nameBuffer.append(")");
			
			attributeName = nameBuffer.toString();
			
		} else {
			
			attributeName = this.currentParentWrapper.attributeName();
			
		}
		
		return attributeName;
		
	}
	
	/**
	 * Returns the resource key of the label shown for the editing field height.
	 * 
	 * @return
	 */
	public String heightLabel() {
		
		String result = "SCHEMAATTRIBUTEEDIT_TEXT_HEIGHT_LABEL";
		
		if (this.showWysiwygType) {
			result = "SCHEMAATTRIBUTEEDIT_WYSIWYG_HEIGHT_LABEL";
		}
		
		return result;
	}
	
	public String widhtLabel() {
		
		String result = "SCHEMAATTRIBUTEEDIT_TEXT_WIDTH_LABEL";
		
		if (this.showWysiwygType) {
			result = "SCHEMAATTRIBUTEEDIT_WYSIWYG_WIDTH_LABEL";
		}
		
		return result;
	}
	
	/**
	 * Returns the localized name of the current data type, or an empty string.
	 * 
	 * @return
	 */
	public String dataTypeListDisplayName() {
		
		String displayName = null;
		
		try {
			displayName = this.currentLookupCode.name(super.activeLocale());
		} catch(Exception e) {
			ExceptionLogWriter.logException(e, "SchemaAttributeEdit.datatypeListDisplayName()");
		}
		
		// This never returns null. A failed or missing name becomes the empty string.
		return (displayName == null) ? "" : displayName;
		
	}
	
	/**
	 * Checks the table for a localized name for the LC. Uses that name
	 * if available, else does a DB retrieval.
	 * 
	 * @return
	 */
	public String subTypeName() {
		
		// Localized names are cached per lookup code for this page. A failed lookup returns null
		// and is not cached, so it is retried on the next call.
		String localizedName = (String)(this.subTypesTable.objectForKey(currentSubType));
		
		if (localizedName == null) {
			try{  
				
				localizedName = this.currentSubType.name(super.activeLocale());
				this.subTypesTable.setObjectForKey(localizedName, this.currentSubType);
								
			} catch(Exception e) {
				ExceptionLogWriter.logException(e, "SchemaAttributeEdit.subTypeName()");
			}
			
		}
		
		return localizedName;
	}
	
	/**
	 * Only two possible instances where we show the options.
	 * 	- The attribute is new
	 *	- The attribute is NOT a top level attribute.
	 * 
	 * @return
	 */
	public boolean showAttributeSelectionOptions() {
		return ( (this.attributeWrapper.isWrappingNewAttribute()) || (!(this.attributeWrapper.wrappingRootAttribute())) ); 
	}
	
	
	/* -------------------------------
	 * Action methods for saving data
	 * ------------------------------- */
	 
	/**
	 * Validates and saves the attribute, then regenerates the schema.
	 * The text height accepts numeric or percentage values.
	 * 
	 * @return
	 */
	public WOComponent saveAction() {
		
		WOComponent nextPage = null;
		
		try {
			
			// A second save on the same page instance skips everything and returns null, as does a
			// failed validation. WebObjects then redisplays this page, with the error flags set by
			// validates() shown.
			if ( (! this.hasInvokedSave) && (this.validates()) ) {
				
				/* now determine the height of a text area */
				if ( (this.showTextHeight) && (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isWysiwygEditType(this.attributeWrapper.lookupCode()))) {
					// Only WYSIWYG types reach this step. A plain number is rewritten with the
					// minimum applied, so "150" becomes "200", while a percentage such as "50%"
					// is kept as entered.
					if (! ((this.attributeWrapper.textHeight() != null) && (this.attributeWrapper.textHeight().trim().endsWith("%")))) {
						this.attributeWrapper.setTextHeight("" + this.determineTextAreaHeight());
					}
				}
				
				/* Guards against the save steps running twice. */
				this.hasInvokedSave = true;
				
				/*
				 * Make sure that the selected parent is set as the attribute's parent in the DB.
				 */
				if ( (this.attributeWrapper.parent() != null) && (! this.attributeWrapper.parent().equalTo(this.selectedParentWrapper)) ) {
					// When the chosen parent differs from the current one, the attribute is
					// detached and its sort order reset before it is added to the new parent
					// below.
					this.attributeWrapper.removeFromParent();
					this.attributeWrapper.resetSortOrder();
				}
				
				/* ----- Save the wrapper  ----- */
				
				if (this.selectedParentWrapper != null) {
					// With a parent selected, the save goes through the parent, so the parent and
					// its children are stored together. Otherwise the attribute saves itself.
					this.selectedParentWrapper.addChildWrapper(this.attributeWrapper);
					this.selectedParentWrapper.doSave(super.defaultEditingContext(), super.activeLocale(), this.rootWrapper.ownerWrapper().wrappedSchema(), true);
				} else {
					this.attributeWrapper.doSave(super.defaultEditingContext(), super.activeLocale(), this.rootWrapper.ownerWrapper().wrappedSchema(), true);
				
				}
				
				/* Regenerate the schema with the new attribute reference */
				this.rootWrapper.generateAndStoreSchema();
				
				super.defaultEditingContext().saveChanges();
				
				nextPage = this.returnPage() ;
			}
		
		} catch(Throwable t) {
			
			ExceptionLogWriter.logException(t, "SchemaAttributeEdit.saveAction(). Save failed for schema attribute", super.defaultEditingContext());
			
			nextPage = super.pageWithName("Message");
			((Message)(nextPage)).useTitle(this.cvSession().getLocalizedResource("SCHEMAATTRIBUTEEDIT_SAVE_FAILURE_TITLE"));
			((Message)(nextPage)).useMessage(this.cvSession().getLocalizedResource("SCHEMAATTRIBUTEEDIT_SAVE_FAILURE_MESSAGE"));
			((Message)(nextPage)).useHyperlinkData(this.cvSession().getLocalizedResource("SCHEMAATTRIBUTEEDIT_SAVE_FAILURE_LINK"), "ApplicationHome");
			
			// Any failure, including one from saveChanges(), discards every pending change in the
			// editing context and shows the failure message page instead of the list.
			super.defaultEditingContext().revert();
			
		}
		
		return nextPage;
		
	}
	
	/**
	 * Common method to take the user to the page that they came from.
	 */
	public WOComponent returnPage () {
		
		SchemaAttributeList nextPage = (SchemaAttributeList)super.pageWithName("SchemaAttributeList");
		
		if (this.channelWrapper != null) {
			nextPage.useRootWrapper(this.channelWrapper.rootAttributeWrapper());
			nextPage.useContentChannelWrapper(this.channelWrapper);
		} else {
			nextPage.useRootWrapper(this.rootWrapper);
		}
		
		return nextPage;
		
	}
	
	/**
	 * Children are reloaded before returning, so the list shows stored data rather than the
	 * unsaved edits. A load failure is logged and the list is still shown.
	 */
	public WOComponent cancelAction() {
		
		SchemaAttributeList nextPage = (SchemaAttributeList)super.pageWithName("SchemaAttributeList");
		
		if (this.channelWrapper != null) {
			
			try {
				this.channelWrapper.rootAttributeWrapper().loadChildWrappers(super.activeLocale());
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
			
			nextPage.useRootWrapper(this.channelWrapper.rootAttributeWrapper());
			nextPage.useContentChannelWrapper(this.channelWrapper);
			
		} else {
			
			try {
				this.rootWrapper.loadChildWrappers(super.activeLocale());
			} catch (CVDatabaseException e) {
				super.logException(e);
			}
			
			nextPage.useRootWrapper(this.rootWrapper);
		}
		
		return nextPage;
		
	}
	
	private boolean checkForDisplayOrderError () {
		
		boolean hasError = false;
		
		if (this.sortedChildren != null) {
			
			NSMutableDictionary displayOrderTable = new NSMutableDictionary();
			SchemaAttributeWrapper nextChild = null;
			
			// This walks the children from last to first and keys a dictionary by sort order. The
			// first sort order seen twice flags an error; for example, orders 1, 2, 2 give true.
			for (int i = this.sortedChildren.count() ; i > 0;) {
				
				nextChild = (SchemaAttributeWrapper)this.sortedChildren.objectAtIndex(--i);
				
				if (displayOrderTable.objectForKey(nextChild.sortOrder()) != null) {
					hasError = true;
					break;
				}
				
				displayOrderTable.setObjectForKey(nextChild, nextChild.sortOrder());
				
			}//end of loop thru children
			
		}
		
		return hasError;
	}
	
	// The following 2 methods are used for the highlight text for the edit form.
	// Complex types get "step 4" for the selection heading.
	public String childListHeadingHighlight(){
		
		String highlightValue = null;
		
		// An existing root attribute gets steps one and two. Every other case gets step three, and
		// complex types get step four for the selection heading.
		if ((!(this.attributeWrapper.isWrappingNewAttribute())) && (this.attributeWrapper.wrappingRootAttribute())){
			highlightValue = super.getLocalizedResource("SITEWIDE_STEP_ONE");
		} else {
			highlightValue = super.getLocalizedResource("SITEWIDE_STEP_THREE");
		}
		
		return highlightValue;		
	}
	
	public String selectionHeadingHighlight(){
		
		String highlightValue = null;
		
		if ((!(this.attributeWrapper.isWrappingNewAttribute())) && (this.attributeWrapper.wrappingRootAttribute())){
			highlightValue = super.getLocalizedResource("SITEWIDE_STEP_TWO");
		} else if (this.attributeWrapper.wrapsComplexType()) {
			highlightValue = super.getLocalizedResource("SITEWIDE_STEP_FOUR");
		} else {
			highlightValue = super.getLocalizedResource("SITEWIDE_STEP_THREE");
		}
		
		return highlightValue;
	}
	
	public boolean showReferenceKeyEdit () {
		// The reference key is editable only for a new attribute, or by a super user.
		return ( (this.attributeWrapper.isWrappingNewAttribute()) || ( ((CVSession)((Object) this.session())).isSuperUser()) );
	}
	
	 /* ------------------------------------------------------------
	  * The following methods are used to validate the users' input
	  * ------------------------------------------------------------ */
	  
	  /*
	   * Validation variables.
	   */
	  public boolean dataListError = false;
	  public boolean dataListTypeError = false;
	  public boolean wysiwygTypeError = false;
	  public boolean descriptionError = false;
	 
	 /**
	  * Checks for validation errors in the page.
	  * 
	  * @return
	  */
	 private boolean validates() {
	 	
	 	this.pageError = false;
	 	this.nameError = false;
	 	this.textHeightError = false;
	 	this.textWidthError = false;
	 	
	 	this.dataListError = false;
	 	this.dataListTypeError = false;
	 	this.wysiwygTypeError = false;
	 	this.descriptionError = false;
	 	
	 	this.defaultSecurityError = false;
	 	this.securityRegexError = false;
	 	this.noSecurityError = false;
	 	
		this.selectError = ( (this.attributeWrapper.wrapsSimpleType()) && (this.attributeWrapper.lookupCode() == null) );
	 	/* check for display order errors */
	 	this.displayOrderError = this.checkForDisplayOrderError();
	 	
	 	if (this.attributeWrapper.textHeight() != null) {
	 		try {
	 			String val = this.attributeWrapper.textHeight();
	 			// A trailing '%' is removed before parsing, so "75%" passes as 75, while "12.5" or
	 			// "abc" sets the error. Only the int parse is checked here, with no range.
	 			if (val != null && val.trim().endsWith("%"))
	 				val = val.replace("%", "");
	 			Integer.parseInt(val);
	 		} catch (NumberFormatException exception) {
	 			this.textHeightError = true; 	
	 		}
	 	}
	 	
	 	if (this.attributeWrapper.textWidth() != null) {
	 		try {
	 			String val = this.attributeWrapper.textWidth();
	 			if (val != null && val.trim().endsWith("%"))
	 				val = val.replace("%", "");
	 			Integer.parseInt(val);
	 		} catch (NumberFormatException exception) {
	 			this.textWidthError = true; 	
	 		}
	 	}
	 	
	 	if ( (this.attributeWrapper.attributeName() == null) || (this.attributeWrapper.attributeName().trim().isEmpty())) {
	 		this.nameError = true;	
	 		this.nameErrorString = super.getLocalizedResource("SCHEMAATTRIBUTEEDIT_NO_NAME");
	 	}
	 
	 	this.systemValueError = this.checkForAllowedName();
	 	
	 	this.hasMasterIDError = this.checkForMasterIDError();
	 	
	 	
	 	/* Check for selected datalist and data list type */
	 	if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isListType(this.attributeWrapper.lookupCode())) ) {
	 		
	 		if (this.attributeWrapper.dataList() == null) {
	 			this.dataListError = true;
	 		}
	 		
	 		if (this.attributeWrapper.subType() == null ) {
	 			this.dataListTypeError = true;
	 		}
	 		
	 	}
	 	
	 	if ( (this.attributeWrapper.lookupCode() != null) && SchemaAttributeDelegate.isWysiwygEditType(this.attributeWrapper.lookupCode()) ) {
	 			
	 		if ( this.attributeWrapper.subType() == null ) {
	 			this.wysiwygTypeError = true;
	 		}
	 		
	 	}
	 	/* check the attribute description limit length */
	 	this.descriptionError = ((this.attributeWrapper.attributeDescription() != null) && (this.attributeWrapper.attributeDescription().length() > 1000) );
	 	
	 	
	 	
	 	
	 	// Group checks apply only when the attribute is both secured and requires security. The
	 	// default-group check is skipped when no group is selected or security changes are
	 	// allowed.
	 	if (this.attributeWrapper.isSecured && this.attributeWrapper.isSecurityRequired){
	 		
	 		/* notify the user if no security groups have been selected */
	 		this.noSecurityError = (this.attributeWrapper.selectedUserGroups().size() < 1);
		 	
		 	/* make sure if security is selected, that one of the user groups is default */
		 	
		 	//defaultSecurityError will only be calculated if there was not noSecurityError
		 	if (!noSecurityError && !this.attributeWrapper.allowSecurityChange){
		 		this.defaultSecurityError = true;
		 		// The error starts out true and is cleared by the first selected group marked as
		 		// default.
		 		NSArray<AttributeSecurityWrapper> attSecurityWrappers = this.attributeWrapper.selectedUserGroups().allValues();
		 		
		 		for (AttributeSecurityWrapper wrapper : attSecurityWrappers) {
		 			if (wrapper.isDefault()) {
		 				this.defaultSecurityError = false;
		 				break;
		 			}
		 		}
		 	}
	 	}
	 	
	 	/* Check the security regular expression */
	 	if (this.showSecurityRegex) {
	 		
	 		// When the regex field is shown, a null or empty value is an error, and so is any
	 		// value that Pattern.compile rejects.
	 		if ( (this.attributeWrapper.securityRegex() != null) && (this.attributeWrapper.securityRegex().length() > 0 )) {
	 			
	 			try {
	 				Pattern.compile(this.attributeWrapper.securityRegex());
	 			} catch (PatternSyntaxException exception) {
	 				this.securityRegexError = true;
	 			}
	
	 		} else {
	 			this.securityRegexError = true;
	 		}
	 	}
	 	
	 	// The page is valid only when every flag is false. Each flag is either reset at the top or
	 	// recomputed here, so results from a previous submit do not carry over.
	 	this.pageError = ( (this.selectError) ||
	 	(this.displayOrderError) 	||
	 	( this.nameError ) 			|| 
	 	( this.systemValueError) 	||
	 	( this.hasMasterIDError)	||
	 	( this.textHeightError)	 	||
	 	( this.textWidthError)	 	||
	 	( this.dataListError)	 	||
	 	( this.dataListTypeError)	||
	 	( this.wysiwygTypeError)	||
	 	( this.descriptionError)	||
	 	(this.defaultSecurityError)	||
	 	(this.noSecurityError)		||
	 	(this.securityRegexError) );
	 	
	 	return (! this.pageError);
	 	
	 }
	 
	 /**
	  * The system value must be a valid name and must not duplicate a sibling's system value.
	  */
	 public boolean checkForAllowedName() {
	 	
	 	boolean result = false;
	 	
	 	// A null or empty system value is an error. A non-empty one must also pass
	 	// DOMHelper.isValidName before the duplicate check runs.
	 	if ( (this.attributeWrapper.systemValue() != null) && (! this.attributeWrapper.systemValue().equals("")) ) {
	 		if (! DOMHelper.isValidName(this.attributeWrapper.systemValue())) {
	 			result = true;
	 			this.systemValueErrorString = super.getLocalizedResource("SCHEMAATTRIBUTEEDIT_NOT_VALID_ATTRIBUTE_NAME_MESSAGE");
	 		}
	 	} else {
	 		result = true;
	 		this.systemValueErrorString = super.getLocalizedResource("SCHEMAATTRIBUTEEDIT_NO_REFERENCE_KEY_LABEL");
	 	}
	 	
	 	// Siblings under the selected parent are compared case-insensitively, so "Title" and
	 	// "title" clash. The attribute itself and children without a system value are skipped.
	 	if ( (result == false) && (this.selectedParentWrapper != null) && (this.selectedParentWrapper.children() != null) ) {
	 		
	 		/* Check for duplicates */
	 		for (int i = this.selectedParentWrapper.children().count(); i > 0;) {
	 			
	 			SchemaAttributeWrapper child = (SchemaAttributeWrapper)this.selectedParentWrapper.children().objectAtIndex(--i);
	 			
	 			if ( (child != null) && (!(child.equalTo(this.attributeWrapper))) && (child.wrappedAttribute() != null) && (child.wrappedAttribute().systemValue() != null)) {
	 			
	 				if ( child.wrappedAttribute().systemValue().equalsIgnoreCase(this.attributeWrapper.systemValueForChecking())) {
	 					result = true;
	 					this.systemValueErrorString = super.getLocalizedResource("SCHEMAATTRIBUTEEDIT_DUPLICATE_NAME");
	 					break;
	 				}
	 				
	 			}
	 			
	 		}
	 		
	 	}
	 	
	 	return result;
	 }
	 
	 /**
	  * The current attribute can only be a master identifier IF:
	  *	1) It uses the text field display type or is a list type
	  */
	 private boolean checkForMasterIDError() {
	 	// This is true (an error) only for a master identifier that is neither a text field
	 	// display type nor a list type.
	 	return ( (this.attributeWrapper.isMasterIdentifier()) && (! this.attributeWrapper.usesTextFieldDisplayType()) && (! SchemaAttributeDelegate.isListType(this.attributeWrapper.lookupCode())) );
	 }
	 
	 /**
	 * Returns true if the master ID checkbox should be disabled.
	 * 
	 * @return
	 */
	public boolean disableMasterIdentifier() {
		
		boolean result = false;
		
		// This getter has a side effect. Rendering the checkbox for a type other than text field
		// or list clears the master identifier flag on the wrapper.
		if ( (! this.attributeWrapper.usesTextFieldDisplayType()) && (! SchemaAttributeDelegate.isListType(this.attributeWrapper.lookupCode())) ) {
			result = true;
			this.attributeWrapper.setIsMasterIdentifier(false);
		}
		
		return result;
		
	} 
	
	/**
	 * here both  Date Types and checkbox types are specified to be disabled for Fulltext indexing 
	 * @return
	 */
	public boolean disableFullTextField(){
		
		boolean result = false;
		if ( (this.attributeWrapper.usesDateType()) || (this.attributeWrapper.isCheckBoxType()) ) {
			
			result = true;
			// Date and checkbox types are forced to non-indexable whenever this is evaluated, not
			// only when it is saved.
			this.attributeWrapper.setIndexable(false);
			
		}
		
		return result;
		
	}
	 /**
	  * The current attribute can not be a required attribute IF:
	  *  1) it is of type counter
	  */
	 public boolean disableRequired(){
		 boolean result = false;
		 	if (SchemaAttributeDelegate.isCounterType(this.attributeWrapper.lookupCode())){
		 		result = true;
		 	}
		 	
		 	return result;
	 }
	 
	 public boolean getReqRequired(){
		boolean ret = this.attributeWrapper.isRequired();
		// Counter types always report not required, even when the wrapper holds true. The setter
		// still writes through unchanged.
		if ( disableRequired() ) {
			ret = false;
		}
		return ret;
	 }
	 
	 public void setReqRequired(boolean req){
		this.attributeWrapper.setIsRequired(req);
	}
	 /**
	  * Check to see if the type allows for setting text areas options
	  * 
	  * This method returns no value on purpose. The reason is to allow for reuse when called
	  * from a form submission. This ensures that the values returned will be set in the
	  * wrapper and not just copied to the variables for use when showing/hiding content on
	  * the page.
	  */
	 public void checkForTextArea() {
	 	
	 	// Every flag is cleared first, so switching to another data type hides the fields of the
	 	// previous one.
	 	this.showTextHeight = false;
	 	this.showTextWidth = false;
	 	this.showWysiwygType = false;
	 	this.showSecurityRegex = false;
	 	this.showListType = false;
	 	this.showCounterType = false;
	 	this.isFileType = false;
	 	this.selectError = false;
	 	
	 	// The three default regexes are read from configuration on every call and compared by
	 	// exact string equality below.
	 	this.default_RichTextArea_Regex = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("CHANNEL_SCHEMA_RICHTEXTAREA_ATRRIBUTE_DEFAULT_REGEX") );
	 	this.default_TextArea_Regex = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("CHANNEL_SCHEMA_TEXTAREA_ATRRIBUTE_DEFAULT_REGEX") );
	 	this.default_TextField_Regex = super.getConfigParameter(CVConfigParameterChecker.getFieldNameAsString("CHANNEL_SCHEMA_TEXTFIELD_ATRRIBUTE_DEFAULT_REGEX") );
	 	
	 	if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isTextAreaType(this.attributeWrapper.lookupCode())) ) {
	 		this.showTextHeight = true;
	 		this.showSecurityRegex = true;
	 		
	 		//if no security regex has been set, set it to this
	 		if (this.attributeWrapper.securityRegex() == null){
	 			this.attributeWrapper.setSecurityRegex(this.default_TextArea_Regex);
	 		//else if the current regex was set by the 'fill defaults' button and not manually edited
	 		//(so it contains the last default set regex), set it to new default set regex
	 		}else if (this.overrideSecurityRegex && 
	 				(this.attributeWrapper.securityRegex().equals(this.default_TextField_Regex) ||
	 						this.attributeWrapper.securityRegex().equals(this.default_RichTextArea_Regex))){
	 			this.attributeWrapper.setSecurityRegex(this.default_TextArea_Regex);
	 		}
	 		//else if it was manually edited, leave it as is
	 	} else if ( (this.attributeWrapper.lookupCode() != null) && ( (SchemaAttributeDelegate.isTextFieldType(this.attributeWrapper.lookupCode())) || (SchemaAttributeDelegate.isIntegerType(this.attributeWrapper.lookupCode())) || (SchemaAttributeDelegate.isFloatType(this.attributeWrapper.lookupCode())) || (SchemaAttributeDelegate.isDateType(this.attributeWrapper.lookupCode())) ) ) {
	 		this.showTextWidth = true;
	 	} else if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isWysiwygEditType(this.attributeWrapper.lookupCode())) ) {
	 		this.showTextWidth = false;
	 		this.showTextHeight = true;
	 		this.showWysiwygType = true;
	 		this.showSecurityRegex = true;
	 		
	 		//if no security regex has been set, set it to this
	 		if (this.attributeWrapper.securityRegex() == null){
	 			this.attributeWrapper.setSecurityRegex(this.default_RichTextArea_Regex);
	 		//else if the current regex was set by the 'fill defaults' button and not manually edited
	 		//(so it contains the last default set regex), set it to new default set regex
	 		}else if (this.overrideSecurityRegex && 
	 				(this.attributeWrapper.securityRegex().equals(this.default_TextField_Regex) ||
	 						this.attributeWrapper.securityRegex().equals(this.default_TextArea_Regex))){
	 			this.attributeWrapper.setSecurityRegex(this.default_RichTextArea_Regex);
	 		}
	 	} else if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isListType(this.attributeWrapper.lookupCode())) ) {
	 		this.showListType = true;
	 	} else if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isCounterType(this.attributeWrapper.lookupCode())) ){
	 		this.showCounterType = true;
	 	} else if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isFileType(this.attributeWrapper.lookupCode())) ){
	 		this.isFileType = true;
	 	}
	 	
	 	// Text fields also match the width branch above. This separate check adds the security
	 	// regex on top of the width field.
	 	if ( (this.attributeWrapper.lookupCode() != null) && (SchemaAttributeDelegate.isTextFieldType(this.attributeWrapper.lookupCode())) ) {
	 		this.showSecurityRegex = true;
	 		
	 		//if no security regex has been set, set it to this
	 		if (this.attributeWrapper.securityRegex() == null){
	 			this.attributeWrapper.setSecurityRegex(this.default_TextField_Regex);
	 		//else if the current regex was set by the 'fill defaults' button and not manually edited
	 		//(so it contains the last default set regex) set it to the new default set regex
	 		}else if (this.overrideSecurityRegex && 
	 				(this.attributeWrapper.securityRegex().equals(this.default_RichTextArea_Regex) ||
	 						this.attributeWrapper.securityRegex().equals(this.default_TextArea_Regex))){
	 			this.attributeWrapper.setSecurityRegex(this.default_TextField_Regex);
	 		}
	 	}
	 	
	 	//reset overrideSecurityRegex, for future uses (ex: will need to reset it to false if 
	 	//a user modifies the checked lookup codes)
		this.overrideSecurityRegex = false;

	 	return;
	 }
	 
	 /**
	  * Call to reload the page and recalculate which fields should be displayed
	  */
	public WOComponent checkForTextAreaAction() {
		
		// Only this action turns on the override, so changing the data type can swap in the
		// matching default regex.
		this.overrideSecurityRegex = true;
		this.checkForTextArea();
		
		// Returning null redisplays this page with the recalculated field visibility.
		return null;
	}
	
	/*	SECURITY SECTION */
	private Boolean _showSecuritySection = null;
		
	public boolean showSecuritySection(){
		
		if (this._showSecuritySection == null){
			
			String schemaTypeString = this.schemaTypeString();
			
			
			if ( (schemaTypeString != null) && (schemaTypeString.equals("RESPONSE") || schemaTypeString.equals("METADATA_SCHEMA")) ) {
			
				this._showSecuritySection = new Boolean(true);
			}else{
			
				this._showSecuritySection = new Boolean(false);
			}
			
		}
		
		// This is computed once per page instance from the schema type and not recalculated if the
		// root wrapper changes later.
		return this._showSecuritySection;
	
	}
	
	private NSArray _userGroups = null;
	
	public NSArray userGroups(){
		
		//for display purposes only
		if (this._userGroups == null){
			
			try {
				this._userGroups = Tag.parentSecurityTagsForSite(super.defaultEditingContext(), super.activeLocale(), super.activeSite());
			} catch (Exception e) {
				super.logException(e, "SchemaAttributeEdit.userGroups()");
			}
		}
		
		return this._userGroups; 
	
	}
	
	private NSMutableDictionary selectedUserGroups(){
		return this.attributeWrapper.selectedUserGroups();
	}
	
	public Tag userGroup = null;
	
	public String userGroupName(){
		
		return this.userGroup.displayName(super.activeLocale());
	
	}
	
	public boolean hasUserGroup(){
		
		boolean result = false;

		// A group counts as selected when the wrapper's dictionary holds an entry keyed by that
		// tag.
		if (this.selectedUserGroups().objectForKey(this.userGroup) != null){
			result = true;
		}
		
		return result;
		
	}
	
	public void setHasUserGroup(boolean val){
		
		if (val){
			//if it hasn't yet been added to the selected list, add it
			if (this.selectedUserGroups().objectForKey(this.userGroup) == null){
				AttributeSecurityWrapper wrapper = new AttributeSecurityWrapper(this.userGroup);
				this.selectedUserGroups().setObjectForKey(wrapper, this.userGroup);
			}
		}else{
			//else if it has been added to the selected list, remove it
			if (this.selectedUserGroups().objectForKey(this.userGroup) != null){
				this.selectedUserGroups().removeObjectForKey(this.userGroup);
			}
		}
	
	}
	
	public boolean isUserGroupDefault(){
		
		boolean result = false;
		
		//if the userGroup isn't yet selected, then it's not the default
		if (this.selectedUserGroups().objectForKey(this.userGroup) != null){
			AttributeSecurityWrapper wrapper = (AttributeSecurityWrapper)this.selectedUserGroups().objectForKey(this.userGroup); 
			result = wrapper.isDefault();
		}
		
		return result;
		
	}
	
	public void setIsUserGroupDefault(boolean val){
		
		AttributeSecurityWrapper wrapper = null;
		
		//only a selected userGroup can have its default set
		if (this.selectedUserGroups().objectForKey(this.userGroup) != null){
			wrapper = (AttributeSecurityWrapper)this.selectedUserGroups().objectForKey(this.userGroup);
		}
		if (wrapper != null){
			wrapper.setDefault(val);
		}
	}
	
	/*END SECURITY SECTION*/
	
	
	
	
	/* -----------------------------
	 * Utility methods for the page
	 * ----------------------------- */	
	
	/**
	 * Sets the height of the text area based on user input.
	 * 
	 * It was decided that:
	 * 1) If the field is empty, the minimum required height is used
	 * 2) If less than the minimum, reset the value to the minimum
	 * 3) Else, use the set value
	 * 
	 * Numeric or percentage values are allowed for the height.
	 */
	public int determineTextAreaHeight() {
		
		/* 1st step is to determine if the text field is empty or not */
		int valueToSave = MINIMUM_HEIGHT;

		// Examples: "" or "abc" fail to parse and give 200, "150" is raised to 200, "400" stays
		// 400, and "50%" parses as 50 and becomes 200.
		if (this.attributeWrapper.textHeight() != null) {
			try {
				
				String val = this.attributeWrapper.textHeight();
				if (val != null && val.trim().endsWith("%"))
					val = val.replace("%", "");
				valueToSave = Integer.parseInt(val);
				
				if (valueToSave < MINIMUM_HEIGHT) {
					valueToSave = MINIMUM_HEIGHT;
				}
				
			} catch (NumberFormatException exception) {
				valueToSave = MINIMUM_HEIGHT;
			}
		}

		return valueToSave;
	}
	
/* -------------------------------------------
  * Method for enabling iteration over form FV
  * ------------------------------------------- */
 	
 	public WOComponent processForm(String actionChoice ) {
 		// iteration to see the form values
		WOComponent nextPage = null;
		NSDictionary nas = context().request().formValues();
		if (logger.isDebugEnabled()) {
			logger.debug("\n\n\n +++++++++++++++++++++++++++ \n Form Values:" + nas + "\n++++++++++++++++++++++++++++++");
		}	
		NSArray allkeys = nas.allKeys();
		for ( int u = 0; u < allkeys.count(); u ++ ) {
			String key = (String)allkeys.objectAtIndex(u);
			if (logger.isDebugEnabled()) {
				logger.debug("key  "+ key + " === " + nas.get(key));
			}
		}
	    // end - iteration
		
		if( actionChoice != null ){
			// Action names are trimmed and matched ignoring case. A null or unknown action returns
			// null and redisplays the page.
			if ( actionChoice.trim().toUpperCase().equals("CANCELACTION") ) {
				nextPage = cancelAction();
			}
			else if ( actionChoice.trim().equalsIgnoreCase("saveAction") ) {
				nextPage = saveAction();
			}
			else if ( actionChoice.trim().toUpperCase().equals("CHECKFORTEXTAREA") ) {
				nextPage = checkForTextAreaAction();
			}
		}
		

		return nextPage;
 	}
	  
/**************
 * - - - - - - - - - - - - - - - - - - -
 * USER ROLES GROUP
 * - - - - - - - - - - - - - - - - - - -
 * Component for selecting user groups
 */

	ParentChildSelector userGroupsPage = null;
	
	public WOComponent usergroupsComponent(){
		// The selector is built once per page and reused. It is given the wrapper's
		// selectedUserGroups dictionary, the same one that validates() and the checkbox methods
		// below read.
		if( userGroupsPage == null ){
			userGroupsPage = (ParentChildSelector)pageWithName("ParentChildSelector");
			userGroupsPage.setTagtype( 1 );
			userGroupsPage.setAllowedObjects( userGroupsArray() );
			userGroupsPage.setAdminComponent(true);
			userGroupsPage.setClassNameToUse("Tag");
			userGroupsPage.setParents(userGroupsArray());
			userGroupsPage.setAvailableObjectsLabel("LISTUSERGROUP_SECTION_TITLE");
			userGroupsPage.setSelectedObjectsLabel("SELECTED_USER_GROUPS");
			userGroupsPage.setSelectedDictionary( attributeWrapper.selectedUserGroups() );
			
		}
		return userGroupsPage;
	}
	NSArray _tagArray = null;
	/**
	 * Returns all possible user groups for the user. Super users, admins, support
	 * and site admins get all user groups; other users get only those they identified with.
	 * 
	 * 
	 * @return
	 */
	public NSArray userGroupsArray() {
		
		if (_tagArray == null) {
			if (logger.isDebugEnabled())
				logger.debug("TAGSARRAY IS NULL");
			try {
				NSArray allTags = Tag.parentSecurityTagsForSite(this.cvSession().defaultEditingContext(), 
						super.activeLocale(), 
						((CVSession)((Object) this.session())).activeSite(), 200);
				// Users who are not super users, admins, support or site admins get only the
				// groups found in their own content security tags. The loop runs backwards, so the
				// result is in reverse order.
				if (!((CVSession)((Object) this.session())).isSuperUserOrAdminOrSupport() &&
						!((CVSession)((Object) this.session())).isSiteAdmin())
				{
					
					NSMutableArray allowedTags = new NSMutableArray();
					
					Object nextTag = null;
					
					for (int i = allTags.count(); i > 0;) {
						
						nextTag = allTags.objectAtIndex(--i);
						
						if (((CVSession)((Object) this.session())).activeUser().contentSecurityTagsForUser().containsObject(nextTag)) {
							allowedTags.addObject(nextTag);
						}
						
					}
					_tagArray = allowedTags;
				} else {
					_tagArray = allTags;
				}	
			} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, "RoleProperty.securityTagArray()  Problem fetching security tags " , this.cvSession().defaultEditingContext());
	     		// On failure this returns null and leaves the cache empty, so the next call
	     		// fetches again.
	     		return null;
			}
		}
		return _tagArray;
	}
	
	 	public String getScriptForSubmit() {
	 		String ret = "";
	 		if( userGroupsPage != null && userGroupsArray() != null && userGroupsArray().count() > 0)
	 			ret = "javascript:checkForSubmit();";
	 		else
	 			ret = "javascript:checkForSubmit();";
	 		
	 		return ret;
	 	}
/*****************
 */ 
	}
