package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.DataList;
import com.renrevia.model.DataListItem;
import com.renrevia.model.utilities.EOAttributeValidator;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.datalists.DataListItemWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Edit page for the items of one data list. Each row is a DataListItemWrapper, and nothing reaches
 * the database until saveAction or deleteAction saves the default editing context.
 */
public class DataListItemEdit extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm {

	private static final String _className = "DataListItemEdit";

	//Private variables
	private NSMutableArray _items  = null;
	private DataList dataList = null;

	//Components
	public DataListItemWrapper wrapper = null;
	
	/**
	 * Wrappers ticked for deletion. setIsChecked removes by identity, so this must hold the same
	 * wrapper instances that items() returns.
	 */
	public NSMutableArray deleteObjects = null;
	
	public boolean pageError 		  			= false;
	public boolean deleteError 					= false;
	public boolean itemError 				= false;
	public String errorMessage						= null;

	/**
	 * Constructor method
	 * 
	 * @param context
	 */
	public DataListItemEdit(WOContext context)
	{
		super(context);
		
		deleteObjects = new NSMutableArray();

	}

	/**
	 * Sets the data list whose items are edited on this page
	 * 
	 * @param dataList
	 */
	public void setDataList(DataList dataList)
	{
		this.dataList = dataList;
	}
	
	/**
	 * Utilty method which checks  the preferences to see if user have 
	 * permissions to modify/create datalists.
	 * 
	 * @return true or false depending on role
	 */
	public boolean canEditDataListItems()
	{
		return super.canModifyDataLists();
	}
	
	public boolean canDeleteItem()
	{
		return canEditDataListItems();
	}
	
	public boolean disableDeleteBox()
	{
		return !canDeleteItem();
	}
	
	/**
	 * Sets the Items list
	 * 
	 * @param nas the new items
	 */
	public void setItems(NSMutableArray nas)
	{
		// The submitted array is only logged. _items keeps the wrappers this page built.
		if (logger.isDebugEnabled())
			logger.debug("SETTING ITEMS! " + nas);
	}	
	

	/**
	 * Returns an array of all the DataListItemWrapper items for this datalist.
	 * 
	 * @return an array of all items for this data list
	 */
	public NSMutableArray items()
	{
		// Built once per page instance. It stays null when the list has no items or the fetch
		// fails, so callers must check for null.
		if (_items == null)
		{
			try 
			{
				// Rows are shown in the order of this sorted fetch, so a wrapper's position starts
				// out matching its sort order.
				NSArray existingItems = DataListItem.sortedItemsForDataList(super.defaultEditingContext(), dataList, true);			
								
				if (existingItems != null && existingItems.count() > 0)
				{
					_items = new NSMutableArray();
					
					for (int i = 0; i < existingItems.count(); i++)
					{
						_items.addObject(new DataListItemWrapper((DataListItem) existingItems.objectAtIndex(i), super.activeLocale()));
					}
				}
			} 
			catch (CVDatabaseException e) 
			{
				e.appendLogInfo("DataListItemEdit.items() -- Unable to retrieve list of items for data list");
				super.logException(e);
			}
			catch (Exception e)
			{
				super.logException(e, "DataListItemEdit.items() -- Unable to retrieve list of items for data list");
			}
		}
		
		return _items;
	}	

	/**
	 * Main section title
	 * 
	 * @return the section title
	 */
	public String sectionTitle()
	{
		return super.sectionHeadingTitleWithCount("DATALISTITEMEDIT_SECTIONTITLE_LABEL", items());
	}

	/**
	 * Utilty method to retrieve the index of the given wrapper
	 * @return the index of the wrapper in the items list
	 */
	private int indexOfItem(DataListItemWrapper itemVal)
	{
		return items().indexOfObject(itemVal);
	}
	
	/** 
	 * Returns true if the list has more than one item 
	 * @return true if the up and down buttons should be shown
	 */
	public boolean showUpAndDownButtons()
	{
		// Reordering needs at least two rows. With one row, every swap would pair the item with
		// itself.
		return items() != null && items().count() > 1;
	}
	
	/**
	 * Moves the item up in the list
	 * @return null
	 */
	public WOComponent moveUp()
	{
		try {
			// moveUp relies on items() having been built here, because the swap below reads _items
			// directly.
			int currentIndex = indexOfItem(wrapper);
			
			// Get current form values
			pullValuesFromParent();
			currentIndex=indexOfItem(wrapper);
			
			// Submit the form values for the repetition
			pushValuesToParent();
			// Only this index, read after the form values were pulled and pushed, is used for the
			// swap.
			currentIndex=_items.indexOfObject(wrapper);
			
			// Moving the first row up swaps it with the last row, so the list wraps around.
			if (currentIndex > 0)
				swapOrder((DataListItemWrapper) items().objectAtIndex(currentIndex), (DataListItemWrapper) items().objectAtIndex(currentIndex - 1));
			//The first item wraps around to the end.
			else
				swapOrder((DataListItemWrapper) items().objectAtIndex(currentIndex), (DataListItemWrapper) items().objectAtIndex(items().count() - 1));
		} 
		catch (CVDatabaseException exception) 
		{
			exception.appendLogInfo("DataListItemEdit.moveUp() unable to swap order for DataListItemWrapper: " + wrapper);
			super.logException(exception);
		}
		return null;
	}

	/**
	 * Moves the item down in the list
	 * @return null
	 * 
	 */
	public WOComponent moveDown()
	{
		try {
			int currentIndex = indexOfItem(wrapper);
			
			// This mirrors moveUp: moving the last row down swaps it with the first row.
			if (currentIndex == items().count() - 1)
				swapOrder((DataListItemWrapper) items().objectAtIndex(currentIndex), (DataListItemWrapper) items().objectAtIndex(0));
			else
				swapOrder((DataListItemWrapper) items().objectAtIndex(currentIndex), (DataListItemWrapper) items().objectAtIndex(currentIndex + 1));
		}
		catch (CVDatabaseException exception)
		{
			exception.appendLogInfo("DataListItemEdit.moveDown() unable to swap order for DataListItemWrapper: " + wrapper);
			
			super.logException(exception);
		}
		
		return null;
	}	
	
	/**
	 * Using this method to create a new, blank item for the list and then adding it to the screen
	 * @return null
	 */
	public WOComponent addNewItem()
	{
		//Creates a new blank wrapper item which associates with the proper locale
		DataListItemWrapper newWrapper = new DataListItemWrapper(null, super.activeLocale());

		
		// Once _items is non-null, items() stops fetching, so this empty array stands in for the
		// fetch for the rest of the page's life.
		if (_items == null)
			_items = new NSMutableArray();
				
		//Reorders items here so that they do not jump all around
		newWrapper.setIntSortOrder(items().count());
		
		if (logger.isDebugEnabled())
			logger.debug("items + " + _items);
				
		_items.addObject(newWrapper);
		
		return null;
	}
	
	/**
	 * Utilty method which swaps the rank order for 2 items.
	 * @param current the DataListItemWrapper upon which the action was taken
	 * @param swapTo the dataListItem that we want to move to
	 * 
	 */
	private void swapOrder(DataListItemWrapper current, DataListItemWrapper swapTo) throws CVDatabaseException
	{
		try
		{
			// Exchanges the two sort orders, e.g. 2 and 1 become 1 and 2, then re-sorts _items so
			// row positions follow. Only the wrappers change here; nothing is saved.
			int currentNumber = current.intSortOrder();
			int swapToNumber = swapTo.intSortOrder();
			
			
			current.setIntSortOrder(swapToNumber);
			swapTo.setIntSortOrder(currentNumber);
									
			// also order the array
			_items=DataListItemWrapper.orderArray(_items, true);
		}
		catch (Throwable exception)
		{
			// On any failure the session's editing context is reverted, and the error is rethrown
			// as a CVDatabaseException for the caller to log.
			cvSession().defaultEditingContext().revert();
			
			CVDatabaseException dbException = new CVDatabaseException(exception);
			
			dbException.appendLogInfo("DataListItemEdit.swapOrder() Unable to save changes");
			throw dbException;
		}
	}
	
	/**
	 * Returns if the is one of the items currently selected/marked for delete
	 * @return the state of the checkbox
	 */
	public boolean isChecked()
	{
		// Reads the row currently bound to wrapper in the repetition.
		return deleteObjects != null && deleteObjects.containsObject(wrapper);
	}		
		
	/**
	 * Sets object into the to delete array if true, removes it if false
	 * @param val the value from the form
	 */
	public void setIsChecked(boolean val)
	{
		if (val)
		{
			if ((deleteObjects != null) && (!deleteObjects.containsObject(wrapper)))
			{
				deleteObjects.addObject(wrapper);
			}
		}
		else
		{
			if ((deleteObjects != null) && (deleteObjects.containsObject(wrapper)))
			{
				deleteObjects.removeIdenticalObject(wrapper);
			}
		}
	}
	
	/**
	 * Validates that we have a list of Data List item Keys to delete In the event that
	 * you try to delete nothing
	 */
	private boolean validateDeletion()
	{
		// Both flags are reset so an error from an earlier request does not carry over.
		pageError = false;
		deleteError = false;

		if (deleteObjects == null || deleteObjects.count() == 0)
		{
			// This is a resource key, whereas isValid stores already localized text in
			// errorMessage.
			errorMessage = "DATALISTITEMEDIT_DELETE_ERROR_MESSAGE";
			deleteError = true;
		}

		// set pageError at this point because no wonder what error it is
		pageError = deleteError;

		return !pageError;
	}	
       	
	/**
	 * Shows Delete Confirmation message and asks user if he really wants to delete 
	 * data list items 
	 * 
	 * @return the delete confirmation page
	 */
	public WOComponent confirmDeletion()
	{
		WOComponent nextPage = null;
		// Returns null, keeping the user on this page, when nothing is selected. Returns an error
		// page when building the confirmation page fails.
		if (validateDeletion())
		{
			try
			{
				nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");

				((DeleteConfirmationPage) nextPage).useDeletableContentPage(this);
				
				StringBuffer sb = new StringBuffer();
				
				sb.append(super.getLocalizedResource("DATALISTITEMEDIT_DELETECONFIRMATION_MESSAGE_LABEL"));
				sb.append("<BR><UL>");
				
				for (int i = 0; i < deleteObjects.count(); i++)
				{
					DataListItemWrapper itemWrapper = (DataListItemWrapper) deleteObjects.objectAtIndex(i);
					
					sb.append("<li>");
					
					// Blank names show the localized blank label. Other names are HTML-escaped
					// because the message is assembled as HTML.
					if ( itemWrapper.displayString() == null || itemWrapper.displayString().trim().equals("") )
						sb.append(super.getLocalizedResource("SITE_WIDE_BLANK_LABEL"));
					else
						sb.append(WOMessage.stringByEscapingHTMLString(itemWrapper.displayString()));
					
					sb.append("</li>");
				}
				sb.append("</UL>");
			
				((DeleteConfirmationPage) nextPage).useDeleteConfirmationMessage(sb.toString());
			}
			catch (Throwable e)
			{
				CVDatabaseException dbException = new CVDatabaseException(e);
				dbException.appendLogInfo("DataListItemEdit.confirmDeletion(). Unable to build delete confirmation page for dataList: " + dataList);
				
				nextPage = super.handleExceptionAndReturnPage(this, "DATALISTITEMEDIT_DELETEACTION", dbException, true);
			}
		}

		return nextPage;
	}	
	
	/**
	 * Run through the list of data list items that were selected for deletion 
	 * and delete them from the Data Base. 
	 * @return the reloaded item edit page, or an error page
	 */	
	public WOComponent deleteAction()
	{	
		WOComponent nextPage = null;
		
		EOEditingContext ec = super.defaultEditingContext();
		
		try
		{
			if (deleteObjects.count() > 0 )
			{
				int i = deleteObjects.count();
				
				while (i > 0)
				{
					DataListItemWrapper dataListItemToDelete = (DataListItemWrapper) deleteObjects.objectAtIndex(--i);
					
					// Rows added with addNewItem have no DataListItem yet, so they are only
					// dropped from _items.
					if (dataListItemToDelete.dataListItem() != null)
					{
						DataListItem dli = dataListItemToDelete.dataListItem();
						dli.prepareForDeletion();
						ec.deleteObject(dli);
					}
					_items.removeObject(dataListItemToDelete);
				}
			}
			
			//Go through and re-order the array
			for (int i =0; i < _items.count(); i++)
			{
				// Sort orders are renumbered from 0 with no gaps, e.g. deleting the middle of 0,
				// 1, 2 leaves 0, 1. Saved items get the same number.
				DataListItemWrapper dataListItemToOrder = (DataListItemWrapper) _items.objectAtIndex(i);
				dataListItemToOrder.setIntSortOrder(i);
				
				if (dataListItemToOrder.dataListItem() != null)
					dataListItemToOrder.dataListItem().setSortOrder(Integer.valueOf(i));
			}
			
			//Saving Changes
			ec.saveChanges();
			
			// The cache is cleared only after a successful save, so a failed delete leaves cached
			// values untouched.
			removeDataListFromCache();
			
			// A fresh page refetches the items from the saved state instead of reusing this page's
			// wrappers.
			nextPage = (DataListItemEdit) pageWithName("DataListItemEdit");
			
			((DataListItemEdit) nextPage).setDataList(dataList);
		}
		catch (CVDatabaseException dbException) 
		{
			// Revert any changes
			cvSession().defaultEditingContext().revert();
			
			dbException.appendLogInfo("DataListItemEdit.deleteAction(). Problem deleting Data List Itmes records for dataList: " + dataList);

			nextPage = super.handleExceptionAndReturnPage(this, "DATALISTITEMEDIT_DELETEACTION", dbException, true);

		}
		catch (Throwable exception)
		{
			// Revert any changes
			cvSession().defaultEditingContext().revert();
			
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("DataListItemEdit.deleteAction(). Problem deleting Data List Itmes records for dataList: " + dataList);
			
			nextPage = super.handleExceptionAndReturnPage(this, "DATALISTITEMEDIT_DELETEACTION", dbException, true);
		}

		return nextPage;
	}	
	
	/**
	 *This method determines the page to display when saving the items fails
	 * 
	 * @param e the error thrown
	 * @return the error page
	 */
	public WOComponent errorPageToUse(CVDatabaseException e)
	{
		return super.handleExceptionAndReturnPage(this, "DATALISTITEMEDIT_SAVEACTION", e, true);
	}	
	
	/**
	 * Method that validates that data list items have both, display string and a value,
	 * and that neither exceeds the allowed attribute length
	 * @return true if all items are valid
	 */
	public boolean isValid()
	{
		// Stops at the first bad row, so errorMessage describes only that row. Both the display
		// string and the value must be non-blank after trimming.
		pageError = false;
		itemError = false;

		if (items() != null)
		{
			for (int i = 0; i < items().count(); i++)
			{
				DataListItemWrapper item = (DataListItemWrapper) items().objectAtIndex(i);

				if ((item.displayString() == null)
						|| (item.value() == null)
						|| (item.displayString().trim().equals(""))
						|| (item.value().trim().equals("")))
				{
					itemError = true;
					errorMessage = getLocalizedResource("DATALISTITEMEDIT_SAVE_ERROR_MESSAGE");
					break;
				}
				else
				{
					// A result above zero fails the check, and that number is passed into the
					// EOLENGTHFAIL message.
					int ii = EOAttributeValidator.validateEOAttributeStr(super.defaultEditingContext(), "DataListItemResource", "name", item.displayString());
					if (ii > 0)
					{
						itemError = true;
						errorMessage = String.format(getLocalizedResource("EOLENGTHFAIL"), ii); 
						break;
					}
					
					ii = EOAttributeValidator.validateEOAttributeStr(super.defaultEditingContext(), "DataListItemResource", "value", item.value());
					if (ii > 0)
					{
						itemError = true;
						errorMessage = String.format(getLocalizedResource("EOLENGTHFAIL"), ii); 
						break;
					}					
				}
			}
		}

		// set pageError at this point because no wonder what error it is
		pageError = itemError;

		return !pageError;
	}		
	
	/**
	 *Removes this data list's values for the active locale from the cache
	 */
	public void removeDataListFromCache()
	{
		dataList.removeValuesFromCache(super.activeLocale());
	}
	
	/**
	 * Save all data list items for this data list.  
	 * @return the data list management page, or an error page
	 */
	public WOComponent saveAction()
	{
		WOComponent nextPage = null;

		// When validation fails this returns null, leaving the user on the page with itemError
		// set.
		if (isValid())
		{
			try
			{
				if (items() != null)
				{
					for (int i = 0; i < items().count(); i++)
					{
						DataListItemWrapper item = (DataListItemWrapper) items().objectAtIndex(i);
					
						DataListItem dataListItem = item.dataListItem();
										
						// Rows without a DataListItem get a new one, inserted into the editing
						// context and linked to dataList before their fields are set.
						if (dataListItem == null)
						{
							//We should make a new dataListItem
							dataListItem = new DataListItem();
							
							//Insert object into this EO;
							super.defaultEditingContext().insertObject(dataListItem);
				
							//The relationship must be established manually prior to saving
							dataListItem.addObjectToBothSidesOfRelationshipWithKey(dataList, "dataList");
						}
						
						// Name and value are written for the active locale only.
						dataListItem.setNameAndValue(super.activeLocale(), item.displayString(), item.value());

						dataListItem.setSortOrder(Integer.valueOf(item.intSortOrder()));
						dataListItem.setIsDefaultValue(item.isDefault());
					}
					
					
					// One save covers every row. On failure the whole editing context is reverted,
					// so no row is saved.
					super.defaultEditingContext().saveChanges();
				}

				//Removes the data list values from the cache so the changes show up
				removeDataListFromCache();
				
				//Should return a page.
				nextPage = editDataListPage();
			}
			catch (Throwable e)
			{
				super.defaultEditingContext().revert();
				
				CVDatabaseException dbException = new CVDatabaseException(e);
				
				nextPage = errorPageToUse(dbException);
			}
		}

		return nextPage;
	}	
	
	/**
	 * Cancel out of adding/editing the data list items.
	 * 
	 * @return the data list management page
	 */
	public WOComponent cancelAction()
	{
		return editDataListPage();
	}	
	
	/**
	 * Utility method used by several private methods in here to generate the desired next page
	 * from ACTIONS that are not delete actions.  (Save, Cancel)
	 * 
	 * @return the DataListManagementPage
	 */
	public WOComponent editDataListPage()
	{
		return pageWithName("DataListManagement");
	}	
	
	//INAVIGATIONFORm
	/**
	 * INavigationForm is going to simplify the methods needed to manage the page. 
	 * The processForm method will simply take a paramter which allows a part of the page
	 * to act as a navigation hub for the entire page.
	 * 
	 * @param actionChoice
	 * @return the WOComponent which is the result of the action
	 */
	public WOComponent processForm(String actionChoice)
	{
		// Choices are trimmed and compared case-insensitively. A null or unknown choice returns
		// null.
		if (logger.isDebugEnabled()) logger.debug("Action Choise = " + actionChoice);

		WOComponent nextPage = null;

		if (actionChoice != null)
		{
			if (actionChoice.trim().toUpperCase().equals("SAVEACTION"))
			{
				nextPage = saveAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("CANCELACTION"))
			{
				nextPage = cancelAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("ADDNEWITEM"))
			{
				nextPage = addNewItem();
			}
			else if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION"))
			{
				nextPage = confirmDeletion();
			}
			else if (actionChoice.trim().toUpperCase().equals("MOVEDOWN"))
			{
				nextPage = moveDown();
			}
			else if (actionChoice.trim().toUpperCase().equals("MOVEUP"))
			{
				nextPage = moveUp();
			}
		}

		return nextPage;
	}
}
