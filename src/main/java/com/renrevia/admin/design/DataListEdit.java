package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.DataList;
import com.renrevia.model.DataListItem;
import com.renrevia.model.LookupCode;
import com.renrevia.services.wrappers.DataListWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class DataListEdit extends AdminHoverListPage implements INavigationForm {
    private static final String _className = "DataListEdit";
    // Wrapper instance
    public DataListWrapper wrapper = null;
    // Page error flag
    public boolean pageError = false;
    // Error flag for reference key errors.
    public boolean referenceKeyError = false;
    public String referenceKeyErrorMessage = null;
    // Error flag for dataList name.
    public boolean nameError = false;
    // Error flag for dataList type.
    public boolean dataListTypeError = false;
    // DataList Type array;
    private NSArray _dataListTypes = null;
    // Current dataListType instance;
    public LookupCode code = null;
    // Error flag for display source
    public boolean displaySourceError = false;
    // Error flag for value source.
    public boolean valueSourceError = false;
    // Content channel array
    private NSArray _contentChannelList = null;
    // Current content channel
    public ContentChannel channel = null;
    // Error flag for content channel.
    public boolean contentChannelError = false;
    // Error flag for default value.
    public boolean defaultValueError = false;
    // Array of xpaths 
    public NSArray _xpathArray = null;
    // String to store the display xpath.
    public String currentDisplayXpath = null;
    // String to store the value xpath.
    public String currentValueXpath = null;
    // String to store the sort xpath;
    public String currentSortXpath = null;
    // String to store the default value xpath.
    public String currentDefaultXpath = null;
    // NSArray to store integer values for the different type of operators
    private NSArray _operatorArray = null;
    // Integer to store the operator value.
    public Integer currentOperator = null;
    // Mutable dictionary to store the Integer operator values and 
    // string values of the operators.
    public NSMutableDictionary operatorNameDict = null;
    // NSMutable array to store the different types of static data list sort options.
    // A for alphabetical and S for sort order.
    private NSArray _staticSortArray = null;
    // Mutable dictionry to store the string values of the static sort items
    private NSMutableDictionary staticSortDict = new NSMutableDictionary();
    public String currentSortItem = null;
    // Array to store the list of DataListItems
    public NSArray dataListItems = null;
    // Current dataListItem instance.
    public DataListItem dataListItem = null;
    // Master flag to disable or enable boxes.
    private Boolean _disableBoxes = null;
    // Forces a reference key error during validation when set.
    public boolean eoFail4RefKey;


	public DataListEdit(WOContext context) {
		super(context);
		// Created here because operatorArray fills it in later.
		operatorNameDict = new NSMutableDictionary();
	}

	
	/**
	 * A system site may edit any list. Other sites may not edit a list flagged as a system list. A
	 * new list with no data list yet depends only on the modify permission.
	 */
	public boolean canEditDataList()
	{
    boolean result = super.canModifyDataLists();
		if(result && !super.activeSite().isSystemSite())
		{
			if(wrapper.dataList() != null)
			{
				result = !wrapper.dataList().isSystemList();
			}
		}
		return result;
    }
	
    public boolean disableBoxes()
    {
        // Computed once per page instance; a later change to the wrapper's list does not recompute
        // it.
        if(_disableBoxes == null)
        {
            _disableBoxes = new Boolean(!canEditDataList());
        }
        return _disableBoxes;
    }
	
    /**
     * Mutator method for the wrapper object for the DataList.
     * @param val
     */
    public void useDataList(DataList val)
    {
        // The wrapper is always replaced. The display group is loaded only for an existing static
        // list.
        wrapper = new DataListWrapper(val,super.activeLocale());
        if(val != null && wrapper.isStaticType())
        {
            if(val != null)
            {
                NSArray existingItems = staticDataListItems();
                if(existingItems != null)
                {
                    dataDisplayGroup.setObjectArray(existingItems);
                }
            }
        }
    }
    /**
     * Accessor method to get all the static DataList Items for a DataList.
     * @return NSArray
     */
    public NSArray staticDataListItems()
    {
        // Returns null when there is no wrapper or data list, or when the fetch fails; in those
        // cases the display group keeps its previous contents.
        NSArray existingItems = null;
        try
        {
            if((wrapper != null) && (wrapper.dataList() != null))
            {
                existingItems = wrapper.dataList().sortedDataListItems(super.activeLocale());
            }
            if(existingItems != null)
            {
                // Filling the display group here keeps the static section and its count in step
                // with the returned items.
                dataDisplayGroup.setObjectArray(existingItems);
            }
        }
        catch(CVDatabaseException e)
        {
            e.appendLogInfo(_className + ".staticDataListItems() -- Unable to retrieve list of items for data list: " + wrapper.dataList() );
            super.logException(e);
        }
        catch(Exception e)
        {
            super.logException(e,_className + ".staticDataListItems() -- Unable to retrieve list of items for data list " + wrapper.dataList());
        }
        return existingItems;
    }
    
    
    /**
     * Method to return the title of the staticaly defined data list items section
     * @return String
     */
    public String staticSectionTitle()
    {
        // The count comes from the displayed objects, so it follows the display group's current
        // contents.
        return super.sectionHeadingTitleWithCount("DATALISTEDIT_STATICSECTIONTITLE_LABEL",dataDisplayGroup.displayedObjects());
    }
    
    /**
     * Method to return an array of data list types.
     * @return NSArray
     */
    public NSArray dataListTypes()
    {
        // Cached once loaded. After a failed fetch it stays null, so the next call tries again.
        if(_dataListTypes == null)
        {
            try
            {
                _dataListTypes = LookupCode.activeCodesForCategory(super.defaultEditingContext(),"DATALIST_TYPE", super.activeLocale());
            }
            catch(CVDatabaseException e)
            {
                e.appendLogInfo(_className + ".dataListTypes() -- Unable to fetch lookup codes values for category: DATALIST_TYPE ");
                super.logException(e);
            }
        }
        return _dataListTypes;
    }
    
    /**
     * Method to return the name of the current lookup code.
     * @return
     */
    public String codeName()
    {
        // code must be set before this is called, otherwise it throws.
        return code.name(super.activeLocale());
    }
    
    /**
     * Method to return an array of all the content channels allowed to viewed by the 
     * currently logged in user.
     * @return
     */
    public NSArray contentChannelList()
    {
        if(_contentChannelList == null)
        {
            // Cached for the life of the page, so channel permission changes are not seen until a
            // new page is created.
            _contentChannelList = super.cvSession().allowedToViewContentChannelsForActiveUser();
        }
        return _contentChannelList;
    }
    
    /**
     * Method to return the name of the current content channel.
     * @return
     */
    public String contentChannelName()
    {
        // channel must be set before this is called, otherwise it throws.
        return channel.name(super.activeLocale());
    }
    
    /**
     * Method to return an array of xpath objects
     * @return NSArray
     */
    public NSArray xpathArray()
    {
        // Null while the wrapper has no content channel. changeContentChannel clears the cache so
        // the list is rebuilt for the new channel.
        if(_xpathArray == null && wrapper.contentChannel() != null)
        {
            try
            {
                _xpathArray = wrapper.contentChannel().sortedXpathArrayAsString();
            }
            catch(CVDatabaseException e)
            {
                e.appendLogInfo(_className + ".xpathArray() -- Unable to fetch list of XML Schemas Attributes for channel: " + channel);
                super.logException(e);
            }
            
        }
        return _xpathArray;
    }
    
    /**
     * Method to return an array of operator types as integers.
     * @return NSArray
     */
    public NSArray operatorArray()
    {
        if(_operatorArray == null)
        {
            // Operators are stored as Integer 1 (equals) and 2 (not equals). This also fills
            // operatorNameDict, so operatorString returns null until this method has run.
            NSMutableArray tmp = new NSMutableArray();
            Integer equals = new Integer(1);
            Integer notEquals = new Integer(2);
            operatorNameDict.setObjectForKey(super.getLocalizedResource("SITE_WIDE_EQUALS_LABEL"),equals);
            operatorNameDict.setObjectForKey(super.getLocalizedResource("SITE_WIDE_NOT_EQUALS_LABEL"),notEquals);
            tmp.addObject(equals);
            tmp.addObject(notEquals);
            _operatorArray = tmp;
        }
        return _operatorArray;
    }
    
    /**
     * Method to return the string value for the operator integer.
     * @return
     */
    public String operatorString()
    {
           return (String)operatorNameDict.objectForKey(currentOperator);
    }
    
    /**
     * Accessor method to return an array of sort options for a static data list.
     * @return NSArray
     */
    public NSArray staticSortArray()
    {
        if(_staticSortArray == null)
        {
            // Sort options are "A" (alphabetical) and "S" (sort order), in that order. This also
            // fills staticSortDict, which staticSortString depends on.
            NSMutableArray tmp = new NSMutableArray();
            String alpha = "A";
            String sortOrder = "S";
        
            staticSortDict.setObjectForKey(super.getLocalizedResource("DATALISTEDIT_SORTORDER_SORT"), sortOrder);
            staticSortDict.setObjectForKey(super.getLocalizedResource("DATALISTEDIT_ALPHA_SORT"), alpha);
            tmp.addObject(alpha);
            tmp.addObject(sortOrder);
            _staticSortArray = tmp;
        }
        return _staticSortArray;
    }
    
    /** 
     * Accessor method to get string equivalent of a sort item.
     * @return
     */
    public String staticSortString()
    {
        return (String)staticSortDict.objectForKey(currentSortItem);
    }
    /**
     * Method to determine if the form is valid.
     * @return boolean
     */
    public boolean isValid()
    {
        // Every flag is cleared first so errors from an earlier submit do not linger once the
        // input is corrected.
        pageError = false;
        nameError = false;
        referenceKeyError = false;
        dataListTypeError = false;
        displaySourceError = false;
        valueSourceError = false;
        contentChannelError = false;
        defaultValueError = false;
        
        referenceKeyError = wrapper.referenceKey() == null || wrapper.referenceKey().trim().equals("");

        // Make sure the reference key is unique.
        if(!referenceKeyError )
        {
            try
            {
                DataList existingDataList = DataList.dataListForRefKey(super.defaultEditingContext(), super.activeSite(), wrapper.referenceKey());
                // Will be null if there is not one.
                referenceKeyError = (existingDataList != null && !existingDataList.equals(wrapper.dataList()));
                if(referenceKeyError){
                    // The message fields hold resource keys for localization, not display text.
                    referenceKeyErrorMessage = "SITE_WIDE_DUPLICATE_REFKEY_LABEL";
                }
            }
            catch(CVDatabaseException dbException)
            {
                dbException.appendLogInfo(_className + ".isValid() Unable to fetch DataList for reference key: " + wrapper.referenceKey());
                super.logException(dbException);
                // A failed lookup counts as a key error, which blocks the save while uniqueness
                // cannot be confirmed.
                referenceKeyError = true;
                referenceKeyErrorMessage = "SITEWIDE_VALIDATE_DATABASE_ERROR";
            }
        }
        else
        {
            referenceKeyErrorMessage = "DATALISTEDIT_REFERENCEKEYERROR_LABEL";
        }
            
        // Check if the name field is valid.
        if(wrapper.dataListName() == null || wrapper.dataListName().trim().equals(""))
        {
            nameError = true;
        }
        
        // Check data list type
        if(wrapper.dataListType() == null)
        {
            dataListTypeError = true;
        }
        
        if(wrapper.isChannelType())
        {
            if(wrapper.contentChannel() == null)
            {
                contentChannelError = true;
            }
            else
            {
                // Check if the display source if selected
                if(wrapper.displaySource() == null || wrapper.displaySource().equals(""))
                {
                    displaySourceError = true;
                }
                // Check if the value source is selected
                if(wrapper.valueSource() == null || wrapper.valueSource().equals(""))
                {
                    valueSourceError = true;
                }
                // Check if the user selected a default value source
               if(wrapper.defaultValueSource() != null && (wrapper.defaultValue() == null || wrapper.defaultValue().trim().equals("")))
                {
                    defaultValueError = true;
                } 
            }
        }
        // File and static lists have no checks beyond the common ones.
        if(wrapper.isFileType())
        {
        }
        if(wrapper.isStaticType())
        {
        }
        // When set, this forces a reference key error even if every other check passed.
        if(eoFail4RefKey)
        {
            referenceKeyError = true;
        }
        // The page is in error if any single check failed; the caller saves only when this method
        // returns true.
        pageError = (nameError || referenceKeyError || dataListTypeError || displaySourceError || valueSourceError || contentChannelError || defaultValueError);
        return !pageError;
    }
    
    public WOComponent errorPageToUse(CVDatabaseException e)
    {
        // Database failures are reported on the data list management page.
        return super.handleExceptionAndReturnPage(pageWithName("DataListManagement")
                , "DATALISTEDIT_SAVEACTION", e , true);
    }
    /**
     * Method to handle when the user clicks cancel.
     */
    public WOComponent cancelAction()
    {
        return pageWithName("DataListManagement");
    }


    
    
    /**
     * Method to save the changes to the list.
     */
    public void saveChanges() throws CVDatabaseException
    {
        try
        {
            // The owner site is set before doSave so the saved list belongs to the active site.
            wrapper.setOwnerSite(super.activeSite());
            wrapper.doSave(super.defaultEditingContext(), super.activeLocale());
            // doSave only stages the changes; this call commits the editing context.
            super.defaultEditingContext().saveChanges();
        }
        catch(CVDatabaseException e)
        {
            e.appendLogInfo(_className + ".saveChanges() -- Unable to save chaneges to DataList");
            throw e;
        }
        catch(Throwable thrownCondition)
        {
            // Any other failure is wrapped so callers handle a single exception type.
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            e.appendLogInfo(_className + ".saveChanges() -- Unable to save chaneges to DataList");
            throw e;
        }

    }


    /**
     *  Method to display the name for a static data list item. 
     *  @return
     */
    public String itemName()
    {
        String name = "";
        name = dataListItem.name(super.activeLocale());
        return name;
    }
    
    /**
     *  Method to display the value for a static data list item. 
     *  @return
     */
    public String itemValue()
    {
        return dataListItem.value(super.activeLocale());
    }

    /**
     * Method to set the manageItemss to be returned.
     */
    public WOComponent manageItems()
    {
        WOComponent nextPage = null;
        // When validation fails, nextPage stays null and the same page is redisplayed with its
        // error flags set.
        if(isValid()){
        try
        {
            // The list is saved before opening the item editor so the editor receives a stored
            // list.
            saveChanges();
            nextPage = (DataListItemEdit)pageWithName("DataListItemEdit");
            ((DataListItemEdit)nextPage).setDataList(wrapper.dataList());
        }
        catch(CVDatabaseException e)
        {
            e.appendLogInfo(_className + ".manageItems() -- Unable to save chaneges to DataList");
            nextPage = errorPageToUse(e);
        }
        catch(Throwable thrownCondition)
        {
            CVDatabaseException e = new CVDatabaseException(thrownCondition);
            e.appendLogInfo(_className + ".manageItems() -- Unable to save chaneges to DataList");
            nextPage = errorPageToUse(e);
        }
        }
        return nextPage;
    }
    
    public WOComponent saveAction()
    {
        WOComponent nextPage = null;
        if(isValid())
        {
            try
            {
                saveChanges();
                nextPage = pageWithName("DataListManagement");
            }
            catch(CVDatabaseException e)
            {
                e.appendLogInfo(_className + ".saveAction() -- Unable to save chaneges to DataList");
                nextPage = errorPageToUse(e);
            }
            catch(Throwable thrownCondition)
            {
                CVDatabaseException e = new CVDatabaseException(thrownCondition);
                e.appendLogInfo(_className + ".saveAction() -- Unable to save chaneges to DataList");
                nextPage = errorPageToUse(e);
            }
        }
        return nextPage;
    }

    public WOComponent changeType() 
    {
        // Returning null redisplays this page so fields for the newly chosen type are shown.
        return null;
    }
    
    public WOComponent changeContentChannel() 
    {
        // Set the _xpathArray to null so that it will be reloaded for the new
        // content channel.
        _xpathArray = null;
        return null;
    }
    
    public WOComponent processForm(String actionChoice)
    {
        WOComponent nextPage = null;
        if(actionChoice != null)
        {
            // Matching ignores case and surrounding spaces. A null or unknown choice returns null
            // and redisplays this page.
            if(actionChoice.trim().toUpperCase().equals("SAVEACTION"))
            {
                nextPage = saveAction();
            }
            else if(actionChoice.trim().toUpperCase().equals("CANCELACTION"))
            {
                nextPage = cancelAction();
            } 
            else if(actionChoice.trim().toUpperCase().equals("CHANGETYPE"))
            {
                nextPage = changeType();
            } 
            else if(actionChoice.trim().toUpperCase().equals("CHANGECONTENTCHANNEL"))
            {
                nextPage = changeContentChannel();
            } 
            else if(actionChoice.trim().toUpperCase().equals("MANAGEITEMS"))
            {
                nextPage = manageItems();
            } 
            else if(actionChoice.trim().toUpperCase().equals("CHANGESORT"))
            {
                 // A sort change needs only a redisplay.
                 nextPage = null;
            }
        }
        return nextPage;
    }
   
    
    
}
