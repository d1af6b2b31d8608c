package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.DataList;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * Lists the active site's data lists and handles their deletion and the move to the edit pages.
 */
public class DataListManagement extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm {

	private static final String _className = "DataListManagement";

	//Private vars
	private NSArray _dataListArray = null;
	
	//Components
	public DataList dataList = null;

	
	//Private vars
	private NSMutableArray _selectedObjects 	= new NSMutableArray();	
	
	//Component helper vars
	public boolean pageError 		  			= false;
	
	public String detailErrorMessage 			= "";
	public String deleteErrorBackText			= "DATALIST_DELETEACTION_BACKTEXT";
	public String deleteErrorTitle				= "DATALIST_DELETEACTION_TITLE";
	public String deleteLabel					= "DATALISTMANAGEMENT_DELETE_LABEL";
	public String noDataLists					= "DATALISTMANAGEMENT_NO_DATALISTS_LABEL";
	public String addLabel						= "DATALISTMANAGEMENT_ADD_LABEL";
	public String _sectionTitle					= null;
	
	/**
	 * Constructor method
	 * 
	 * @param context
	 */
	public DataListManagement(WOContext context) {
		super(context);
		
		// The display group is filled only when the fetch succeeded. Otherwise it is left as
		// initialized.
		super.initializeDisplayGroups("DataList");
		if (dataListArray() != null)
		{
			dataDisplayGroup.setObjectArray(dataListArray());
		}
	}	
	
	/**
	 * Returns an array of data list objects
	 * 
	 * @return an array of all data lists
	 */
	public NSArray dataListArray()
	{
		// Fetched once. It stays null after a CVDatabaseException, so a later call tries again.
		if (_dataListArray == null)
		{
			try 
			{
				_dataListArray = DataList.sortedDataListsForOwnerSite(super.defaultEditingContext(), super.activeSite(), super.activeLocale());

			}
			catch (CVDatabaseException e) 
			{
				e.appendLogInfo("DataListManagement.dataListArray() -- Can't fetch array of DataList objects");
				super.logException(e);
			}
		}

		return _dataListArray;
	}

	/**
	 * Main section title
	 * 
	 * @return the section title
	 */
	public String sectionTitle()
	{
		// Cached together with the array. deleteAction clears both.
		if(_sectionTitle == null) 
        {
			_sectionTitle = super.sectionHeadingTitleWithCount("DATALISTMANAGEMENT_SECTIONTITLE_LABEL", dataListArray());
        }
		return _sectionTitle;
	}
	
	/**
	 * Returns the name of the current data list in the active locale.
	 * @return the data list name
	 */
	public String dataListName()
	{
		return dataList.name(super.activeLocale());		
	}
	/**
	 * Dummy method
	 * @param dln The value submitted by the form
	 */
	public void setDataListName(String dln)
	{
		//Do nothing for now.
	}
	/**
	 * Returns true if the delete checkbox should be shown for the current data list
	 * 
	 * @return true if OK to show
	 */
	public boolean showDeleteCheckBox()
	{
		//Does the person have permission to delete data lists?
		boolean result = super.canDeleteDataLists();
		
		//Now check to see if we are in a site that has system data lists
		if (result && !super.activeSite().isSystemSite())
		{
			//Not letting users delete system data lists.
			result = !dataList.isSystemList();
		}
			
		// On the system site, permission alone decides. On other sites, system lists are never
		// deletable.
		return result;
	}
	
	/**
	 * Must be a notSystemList to display the edit button links
	 *  
	 * @return true if OK to show
	 */
	public boolean notSystemList()
	{
		// The same rule applies to the edit links: always shown on the system site, and elsewhere
		// only for non-system lists.
		boolean result = true;
		
		if (!super.activeSite().isSystemSite())
		{
			//Not letting users select system data lists.
			result = !dataList.isSystemList();
		}
			
		return result;		
	}

	public boolean canDeleteDataList()
	{
		return super.canDeleteDataLists();
	}
	
	public boolean canEditDataList()
	{
		return super.canModifyDataLists();
	}	
	
	/**
	 * This method toggles the add data list page
	 *
	 * @return the data list add page
	 */
	public WOComponent addDataList()
	{
		//Create a fresh data list edit page
		DataListEdit nextPage = (DataListEdit) pageWithName("DataListEdit");

		//Fresh DataList
		nextPage.useDataList(null);
		
		return nextPage;	
	}
	
	/**
	 * Edits an existing data list
	 * 
	 * @return the data list edit page
	 */
	public WOComponent editDataList()
	{
		DataListEdit nextPage = (DataListEdit) pageWithName("DataListEdit");

		nextPage.useDataList(dataList);
		
		return nextPage;	
	}	
	
	/**
	 * Gets called during the render response phase to test if the Data List stored on
	 * the current value of the repetition is currently flagged for deletion.
	 * @return true if the Data List is currently flagged for deletion.
	 */
	public boolean deleteDataList()
	{
		// dataList is the repetition's current row.
		return _selectedObjects.containsObject(dataList);
	}
	
	/**
	 * Sets object into the to delete array if true, removes it if false
	 * @param val the value from the form
	 */
	public void setDeleteDataList(boolean val)
	{
		// Keeps _selectedObjects free of duplicates.
		if (val)
		{
			if ( (!_selectedObjects.containsObject(dataList)) )
				_selectedObjects.addObject(dataList);
		}
		else
		{
			if ( (_selectedObjects.containsObject(dataList)) )
				_selectedObjects.removeObject(dataList);
		}
	}
	
    /**
     * Returns a confirmation message page before deleting any objects
     * 
     * @return the delete confirmation page
     */	
	public WOComponent confirmDeletion()
	{
		WOComponent nextPage = null;

		if (validateDeletion())
		{
			try
			{
				nextPage = pageWithName("DeleteConfirmationPage");

				((DeleteConfirmationPage) nextPage).useDeletableContentPage(this);
		
				StringBuffer sb = new StringBuffer();
				
				sb.append(super.getLocalizedResource("DATALISTMANAGEMENT_DELETECONFIRMATION_MESSAGE_LABEL"));
				sb.append("<BR><UL>");
				
				for (int i = 0; i < _selectedObjects.count(); i++)
				{
					DataList dl = (DataList) _selectedObjects.objectAtIndex(i);
					
					sb.append("<li>");
					String dlName = dl.name(super.activeLocale());
					// A null name is appended as is, which StringBuffer writes as the text "null".
					// Other names are HTML-escaped.
					sb.append(dlName == null ? dlName : WOMessage.stringByEscapingHTMLString(dlName));
					sb.append("</li>");
				}
				sb.append("</UL>");
			
				((DeleteConfirmationPage) nextPage).useDeleteConfirmationMessage(sb.toString());
			}
			catch (Throwable e)
			{
			}
		}

		// Null when nothing is selected or building the confirmation page fails.
		return nextPage;		
	}	
	
	/**
	 * Validates that we have something to delete
	 * 
	 * @return true if able to delete the objects selected in the form
	 */
	private boolean validateDeletion()
	{
		pageError = false;
		
		if (_selectedObjects == null || _selectedObjects.count() == 0)
		{
			// detailErrorMessage holds a resource key, not text.
			detailErrorMessage = "DATALISTMANAGEMEMNT_NO_DELETESELECTION_LABEL";
			pageError = true;
		}
		return !pageError;
	}	
	
	/**
	 * Grabs all the items marked for deletion and deletes them from the database. 
	 * 
	 * @return the data list management  page
	 */
	public WOComponent deleteAction()
	{	
		WOComponent nextPage = null;
		
		EOEditingContext ec = super.defaultEditingContext();
		
		try
		{
			if (_selectedObjects.count() > 0 )
			{
				int i = _selectedObjects.count();

				while (i > 0)
				{
					DataList dataListToDelete = (DataList) _selectedObjects.objectAtIndex(--i);

					dataListToDelete.prepareForDeletion();
					ec.deleteObject(dataListToDelete);
				}
			}

			//Saving Changes
			ec.saveChanges();

			// The returned page is a new instance that fetches its own list. These resets only
			// affect this instance.
			_dataListArray = null;
			_sectionTitle = null;
			
			nextPage = pageWithName("DataListManagement");
		}
		catch (CVDatabaseException dbException) 
		{
			// Both catch branches log while the editing context still holds the failed changes,
			// revert, then return an error page linking back to a fresh management page.
			dbException.appendLogInfo("DataListManagement.deleteAction(). Problem deleting Data List records for site " + super.activeSite().referenceKey());
			
			//Using ExceptionHandler now
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			
			//Should still log this.
			exceptionHandler.logException(cvSession().defaultEditingContext());
			
			//Need to revert
			cvSession().defaultEditingContext().revert();

			
			nextPage = super.detailedErrorPage(pageWithName("DataListManagement"), exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()) , 
					exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()), 
					exceptionHandler.userMessage(super.activeLocale()));
		}
		catch (Throwable exception)
		{
			CVDatabaseException dbException = new CVDatabaseException(exception);
			
			dbException.appendLogInfo("DataListManagement.deleteAction(). Problem deleting Data List records for site " + super.activeSite().referenceKey());
			
			//Using ExceptionHandler now
			ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
			
			//Should still log this.
			exceptionHandler.logException(cvSession().defaultEditingContext());
			
			//Need to revert
			cvSession().defaultEditingContext().revert();

			
			nextPage = super.detailedErrorPage(pageWithName("DataListManagement"), exceptionHandler.resourceForKey(deleteErrorBackText, super.activeLocale()) , 
					exceptionHandler.resourceForKey(deleteErrorTitle, super.activeLocale()), 
					exceptionHandler.userMessage(super.activeLocale()));
		}

		return nextPage;
	}	
	
	/**
	 * Goes to the DataListItems page
	 * @return the data list item edit page
	 */
	public WOComponent manageItems()
	{
		WOComponent nextPage = null;
		
		// Opens the item editor for the repetition's current data list.
		nextPage = (DataListItemEdit) pageWithName("DataListItemEdit");
		
		((DataListItemEdit) nextPage).setDataList(dataList);
		
		return nextPage;
	}	
	
	/**
	 * Used for checking if the type is static
	 * 
	 * @return true if static, false if a channel list
	 */
	public boolean isStatic()
	{
		return dataList.isStaticType();
	}
	
	/**
	 * Returns the appropriate label
	 * @return the reference to the label
	 */
	public String typeLabel()
	{
		// Any list that is not static gets the channel label.
		if (dataList.isStaticType())
		{
			return "DATALISTMANAGEMENT_STATIC_LABEL";
		}
		
		return "DATALISTMANAGEMENT_CHANNEL_LABEL";
	}
		
	/**
	 * INavigationForm simplifies the page management process so that you only
	 * really need a single method for processing the transition page flow for 
	 * this page.
	 * 
	 * @param actionChoice the choice of action that was made
	 * @return the next page depending upon the actionChoice passed in
	 */
	public WOComponent processForm(String actionChoice)
	{
		// Only deletion confirmation and adding a list are dispatched. Anything else, or null,
		// returns null.
		WOComponent nextPage = null;


		if (actionChoice != null)
		{
			if (actionChoice.trim().toUpperCase().equals("CONFIRMDELETION"))
			{
				nextPage = confirmDeletion();
			}
			else if (actionChoice.trim().toUpperCase().equals("ADDDATALIST"))
			{
				nextPage = addDataList();
			}
		}
		return nextPage;
	}		
}
