/*
 * Provides an abstract admin list page whose rows of dated objects can be ticked across every
 * batch of a paged display and then deleted together. initializeForRendering loads whatever the
 * subclass's fetchList returns into a batched WODisplayGroup and moves to the first batch. While
 * the template repeats rows, it sets the current row through setItem, and the checkbox methods
 * read and change the selectedObjects array for that row, with isSelectable deciding which rows
 * may be ticked. The inner DeleteAction requires the outer page to implement
 * IDeletableContentContainer. It builds a confirmation page that lists the selection, then deletes
 * every selected object and commits them with one save.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.model.DatedEO;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.appserver.WOMessage;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public abstract class AdminSelectableListPage<T extends DatedEO> 
extends AdminHoverListPage 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Batch size is passed to the display group only when setWODisplayGroup first creates it, so
	 * changing it later does not rebatch an existing group.
	 */
	protected int itemsToDisplayPerPage = 20;
	/**
	 * Filled only through setList and read by count and selectableCount; the display group is fed
	 * from fetchList instead, so the two stay separate unless a subclass links them.
	 */
	protected NSArray<T> list;
	

    /**
     * Current row set by the template's repetition; isItemChecked, setItemChecked and
     * disableCheckBox all read it.
     */
    private T item;

    
    public AdminSelectableListPage(WOContext context)
    {
    	super(context);
    }
    
    /**
     * Each call refetches the list and jumps back to the first batch through goToIndex(0).
     */
    public void initializeForRendering()
    {
    	setWODisplayGroup();
    }


/**
 * DeleteAction returns a fresh instance after deletion and after failure, so the list is fetched
 * again.
 */
protected abstract WOComponent newThisPage();



/**
 * This should return a list of objects that this page should fetch currently.  It is up to the implementation
 * to determine how to provide the objects (including if this is a full object involvement or partial depending
 * on the needs of the page.
 */
protected abstract NSArray<T> fetchList();


/**
 * Default rule: any non-null item can be ticked; selectAllForEveryBatch, selectableCount and
 * disableCheckBox all follow any override.
 */
protected boolean isSelectable( T item )
{
	return (item != null);
}
	

/**
 * Gets a string representation of this object.  It should be used for the creation of viewing only items.
 */
protected String toString( T item )
{
    // A null item gives null rather than the text "null".
    return (item != null) ? item.toString() : null;
}


public int count()
{
	return (list != null) ? list.size() : 0;
}


public String activeLocaleDateAndTimeFormat()
{
    // Joins the date and time formats with a non-breaking space and turns each space in the time
    // format into &nbsp;, e.g. "MM/dd/yyyy" and "h:mm a" give "MM/dd/yyyy&nbsp;h:mm&nbsp;a";
    // spaces inside the date format are left as they are.
    return 
        cvSession().activeLocale().dateFormat()
        + "&nbsp;"
        + cvSession().activeLocale().timeFormat().replace(" ", "&nbsp;");
}


public int selectableCount()
{
	// Counts the items of list, not of the display group, that pass isSelectable; the result is 0
	// when list is null.
	int selectableCount = 0;
	if (list != null) {
		for (T item : list) {
			if (isSelectable(item)) {
				selectableCount++;
			}
		}
	}
	
	return selectableCount;
}


	private void setWODisplayGroup()
	{
		if (dataDisplayGroup == null) { // only create on first fetch
			dataDisplayGroup = new WODisplayGroup();
			dataDisplayGroup.setNumberOfObjectsPerBatch(getItemsToDisplayPerPage());
		}
		
		// fetchList is called once for the null check and again for the value; a null result
		// leaves the display group's current objects and batch as they were.
		if (fetchList() != null) {
			dataDisplayGroup.setObjectArray(fetchList());
			// Index 0 becomes batch 1 in goToIndex.
			goToIndex(0);
		}
	}

	
/**
 * Converts a zero-based index to WODisplayGroup's one-based batch index, e.g. 0 becomes batch 1;
 * returning null from an action keeps the current page.
 */
protected WOComponent goToIndex(int indexToUse)
{
    dataDisplayGroup.setCurrentBatchIndex(indexToUse+1);  //CHECKSTYLE IGNORE MagicNumberCheck
    
    return null;
} 


/**
 * This checks if the current item is checked. This method returns true if "item" is contained in selected objects.
 */
public boolean isItemChecked()
{
	return selectedObjects.containsObject(getItem());
}


/**
 * This method will add or remove the current item to the selected objects array.
 * @param newItemChecked true if the current item is now a member of the selectedObjects array
 */
public void setItemChecked( boolean newItemChecked )
{
	// The containment checks keep selectedObjects free of duplicates, so its count equals the
	// number of ticked rows shown in the confirmation message.
	if (newItemChecked) {
		if (!selectedObjects.containsObject(getItem())) {
			selectedObjects.addObject(getItem());
		}
	} else if (selectedObjects.containsObject(getItem())) {
		selectedObjects.removeObject(getItem());
	}
}
	

 public boolean disableCheckBox()
	{
		// The checkbox is disabled exactly when isSelectable rejects the current item, so a null
		// item is disabled.
		boolean disableChoice = false;
		
		if (!isSelectable(getItem())) {
			disableChoice = true;
		}
		
		return disableChoice;
	}


	public boolean showAllBatchesSelectionButtons()
	{
		// The all-batches buttons appear only when there is more than one batch, e.g. 45 objects
		// at 20 per batch give 3 batches.
		return (dataDisplayGroup != null) && (dataDisplayGroup.batchCount() > 1);
	}


	/**
	 * Replaces the selection with every selectable object in all batches, not just the visible
	 * one; because the array is cleared first, nothing ticked earlier survives unless it is still
	 * selectable.
	 */
	public WOComponent selectAllForEveryBatch()
	{
		NSArray<T> displayGroup = dataDisplayGroup.allObjects();
		
		if (displayGroup != null) {
			int displayGroupCount = displayGroup.count();
			selectedObjects.removeAllObjects();
			for (int i=0; i < displayGroupCount; i++) {
				T item = displayGroup.objectAtIndex(i);
				if (isSelectable(item)) {
					selectedObjects.addObject(item);
				}
			}
		}
		return null;
	}


	public WOComponent deselectAllForEveryBatch()
	{
		// Clears ticks in every batch, not only the one shown.
		selectedObjects.removeAllObjects();
		return null;
	}


 /**
  * Subclasses supply the texts. Constructing one checks at once that the outer page implements
  * IDeletableContentContainer and throws IllegalArgumentException otherwise.
  */
 public abstract class DeleteAction
 {
		/**
		 * Both keys are looked up with getLocalizedResource for the back link and title of the
		 * error page.
		 */
		public abstract String deleteErrorBackText();
		public abstract String deleteErrorTitle();
		/**
		 * Receives the size of the selection; its text is appended as-is ahead of the escaped item
		 * list.
		 */
		public abstract String confirmDeletionMessage( int count );
		
	 /**
	  * Set by validateDeletion and read by the template through isNoneSelectedToDeleteError.
	  */
	 private boolean noneSelectedToDeleteError;
	 
     public DeleteAction()
     {
         deletableContainerThisPage(AdminSelectableListPage.this);
     }
     
     
     /**
      * Both destinations default to a new outer page built by newThisPage.
      */
     public WOComponent gotoPageAfterDeletion()
     {
         return newThisPage();
     }


     public WOComponent gotoPageAfterDeletionFailure()
     {
         return newThisPage();
     }


     /**
      * Log text naming the outer page class and the failing object's class; when no object was
      * reached, obj is null and " item" is used.
      */
     public String deletionFailureErrorMessage( T obj )
     {
         return AdminSelectableListPage.this.getClass().getName()+".deleteAction()."
                + " Problem deleting " + ((obj != null) ? obj.getClass().getName() : " item");
     }

  	
     /**
      * Override hook for the text shown per item; by default it delegates to the outer toString.
      */
     protected String toStringForDeletionPage( T obj )
     {
         return AdminSelectableListPage.this.toString(obj);
     }
 	
     
     protected void generateToBeDeletedList( StringBuilder htmlBuffer )
     {
         htmlBuffer.append("<BR><UL>");
         for (int i=0; i < selectedObjects.count(); i++) {
             T obj = selectedObjects.objectAtIndex(i);
             htmlBuffer.append("<li>");
             // Escaping makes characters such as < in an object's text appear literally on the
             // confirmation page.
             htmlBuffer.append(WOMessage.stringByEscapingHTMLString(toStringForDeletionPage(obj)));
             htmlBuffer.append("</li>");
         }
         htmlBuffer.append("</UL>");
     }
 

     protected IDeletableContentContainer deletableContainerThisPage( AdminSelectableListPage<T> page )
 	{
 		if (page instanceof IDeletableContentContainer) {
	    		return (IDeletableContentContainer)page;
 		} else {
 			throw new IllegalArgumentException("ERROR: selectableListPage ["+page.getClass().getName()+"] does not implement IDeletableContentContainer");
 		}
 	}

 	
	/**
	 * Walks selectedObjects from the end, calling prepareForDeletion and then deleteObject on
	 * each, and commits all deletions with a single saveChanges. For example, three selected
	 * objects are handled at indices 2, 1 and 0. Only CVException is caught. selectedObjects is
	 * not cleared here.
	 */
	public WOComponent deleteAction()
	{
        WOComponent nextPage = null;
        T object = null;
        try {
            if (selectedObjects.count() > 0) {
            	for (int i = selectedObjects.count(); i > 0;) {
                    object = selectedObjects.objectAtIndex(--i);
                    
                    object.prepareForDeletion();
            		defaultEditingContext().deleteObject(object);
            	}
            }
            // Runs even when nothing is selected, which saves any other pending changes in the
            // editing context.
            defaultEditingContext().saveChanges();
            nextPage = gotoPageAfterDeletion();
            
        } catch (CVException exception) {
        	CVDatabaseException dbException = new CVDatabaseException(exception);
            // object is the last one the loop reached (index 0 once the loop has finished), or
            // null if the failure came before the loop picked any object.
            dbException.appendLogInfo(deletionFailureErrorMessage(object)+" for site "+activeSite().referenceKey());
            ExceptionHandler handler = new ExceptionHandler(dbException);
            handler.logException(cvSession().defaultEditingContext());
            // Reverting drops the pending deletions so a later save does not carry them.
            cvSession().defaultEditingContext().revert();
            nextPage = detailedErrorPage(gotoPageAfterDeletionFailure(), 
                    cvSession().getLocalizedResource(deleteErrorBackText()), 
                    cvSession().getLocalizedResource(deleteErrorTitle()), 
                    handler.userMessage(activeLocale()));
        }
		return nextPage;
	}


	/**
	 * Returns null, keeping the current page, when nothing is selected; noneSelectedToDeleteError
	 * is then set for the template. Otherwise the confirmation page receives this outer page as
	 * its container and an HTML message. Any throwable is logged, and whatever nextPage held by
	 * then is returned.
	 */
	public WOComponent confirmDeletion()
	{
        WOComponent nextPage = null;
        if (validateDeletion()) { 
        	
        	try {
	            nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
	            ((DeleteConfirmationPage)nextPage).useDeletableContentPage(deletableContainerThisPage(AdminSelectableListPage.this));
	            
	            StringBuilder htmlBuffer = new StringBuilder();
	            htmlBuffer.append(confirmDeletionMessage(selectedObjects.count()));
	            generateToBeDeletedList(htmlBuffer);
	            
	            ((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(htmlBuffer.toString());

        	} catch (Throwable t) {
                logger.error(t,t);
        	}
        }
		return nextPage;
	}



	private boolean validateDeletion()
	{
		// The flag is reset on every call, so an earlier error clears once something is selected.
		noneSelectedToDeleteError = false;
		if (selectedObjects == null || selectedObjects.count() == 0) {
			noneSelectedToDeleteError = true;
		}
		return !noneSelectedToDeleteError;		
	}
	
	
	public boolean isNoneSelectedToDeleteError()
	{
		return noneSelectedToDeleteError;
	}
	
	
	public void setNoneSelectedToDeleteError( boolean newNoneSelectedToDeleteError )
	{
		noneSelectedToDeleteError = newNoneSelectedToDeleteError;
	}
}  //-------- END INNER CLASS DeleteAction --------



/**
 * Ticked objects across all batches, shared by the checkbox methods, the select-all buttons and
 * DeleteAction.
 */
private NSMutableArray<T> selectedObjects = new NSMutableArray<T>();



/**
 * @return Returns the list.
 */
public NSArray<T> getList()
{
	return list;
}


/**
 * @param list The list to set.
 */
public void setList( NSArray<T> list )
{
	this.list = list;
}



/**
 * @return Returns the item.
 */
public T getItem()
{
	return item;
}


/**
 * @param item The item to set.
 */
public void setItem( T item )
{
	this.item = item;
}


/**
* @return Returns the itemsToDisplayPerPage.
*/
public int getItemsToDisplayPerPage()
{
	return itemsToDisplayPerPage;
}


/**
* @param itemsToDisplayPerPage The itemsToDisplayPerPage to set.
*/
public void setItemsToDisplayPerPage( int itemsToDisplayPerPage)
{
	// Takes effect only if the display group has not been created yet.
	this.itemsToDisplayPerPage = itemsToDisplayPerPage;
}

}
