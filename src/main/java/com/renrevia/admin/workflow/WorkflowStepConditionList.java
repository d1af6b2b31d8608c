package com.renrevia.admin.workflow;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.design.ChannelWorkflowList;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.WorkflowCondition;
import com.renrevia.model.WorkflowStep;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEnterpriseObject;
import com.webobjects.foundation.NSArray;

public class WorkflowStepConditionList extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm
{
    /**
     * cancelAction casts this page to ChannelWorkflowList, so the page name must resolve to that
     * class.
     */
    public WOComponent	returnPage = pageWithName("ChannelWorkflowList");
    protected WorkflowCondition		currentCondition; 
    protected NSArray				sortedWorkflowConditions; 
    public WorkflowStep				workflowStep;
	protected boolean				canEditWorkflow;  // Can the workflow currently be edited
   
	
	/**
	 * Handle the various actions coming from the form
	 * 
	 * @param actionChoice  Action to take
	 * 
	 * @return WOComponent	Navigate to this component
	 * 
	 * @see com.renrevia.foundation.interfaces.INavigationForm#processForm(java.lang.String)
	 */
	public WOComponent processForm(String actionChoice) 
	{
		// A null or unrecognized action returns null, which keeps the user on this page.
		WOComponent ret = null;
		
		if(actionChoice != null)
		{					
			if(actionChoice.equals("addAction"))
			{
				ret = addAction();
			}
			else if(actionChoice.equals("editCondition"))
			{
				ret = editCondition();
			}
			else if(actionChoice.equals("deleteAction"))
			{
				ret = confirmDeletion();
			}
			else if(actionChoice.equals("cancelAction"))
			{
				ret = cancelAction();
			}
		}
		
		return ret;
	}
	
	public WOComponent cancelAction()
	{		
		// Without a step there is no workflow to select, so the list page is returned as it is.
		if(workflowStep != null)
		{
			((ChannelWorkflowList)returnPage).useWorkflow(workflowStep.workflow());
		}
		
		return returnPage;		
	}
       
    /** pops you to add a condition to the step
      */
    public WOComponent addAction() {
        WorkflowStepConditionAdd ret = (WorkflowStepConditionAdd)pageWithName("WorkflowStepConditionAdd");
        ret.useWorkflowStep(workflowStep); 
        
        // The renumbering is not saved here. It stays pending in the default editing context until
        // something saves or reverts it.
        reorderCorruptedArray();
        return(ret);
    }
    
    
   /**
    * Renumbers in the current sorted order, closing gaps. Orders 2, 5, 9 become 1, 2, 3. An empty
    * array leaves nothing to do.
    */
   public void reorderCorruptedArray() {
       
        // renumber the sort order of the conditions starting at 1
        NSArray corruptedArrayValues = getSortedWorkflowConditions();
        
        for (int i = 0; i <corruptedArrayValues.count(); i++){
                
            
            WorkflowCondition currentNode = (WorkflowCondition)corruptedArrayValues.objectAtIndex(i);
            currentNode.setSortOrder(new Integer(i+1));
       }    
    }
    
    /** deletes the current condition
      */
    public WOComponent deleteAction() {
        WOComponent nextPage = null;
        try {
            // The condition is prepared before being deleted from the editing context.
            currentCondition.prepareForDeletion(); 
            cvSession().defaultEditingContext().deleteObject(currentCondition); 
            
            if(getSortedWorkflowConditions() != null)
            	reorderCorruptedArray();
           
            // The delete and the renumbering are committed in one save, so they succeed or fail
            // together.
            cvSession().defaultEditingContext().saveChanges();
        } catch (Throwable thrownCondition) {
            CVDatabaseException exception = new CVDatabaseException(thrownCondition);
            exception.appendLogInfo("WorkflowStepConditionList.deleteAction() problem deleting a condition." + currentCondition);
            ExceptionHandler exceptionHandler = new ExceptionHandler(exception);
            exceptionHandler.logException(cvSession().defaultEditingContext());

            // Reverting drops all pending changes in the shared editing context, including any
            // left by addAction's renumbering.
            cvSession().defaultEditingContext().revert();
            nextPage = pageWithName("Message");
            ((Message)nextPage).useTitle(getLocalizedResource("WORKFLOWSTEPCONDITION_SAVE_ERROR"));
            ((Message)nextPage).useMessage(getLocalizedResource("WORKFLOWSTEPCONDITION_SAVE_ERROR_MESSAGE"));
            WorkflowStepConditionList backPage = (WorkflowStepConditionList)pageWithName("WorkflowStepConditionList");
            backPage.useWorkflowStep(workflowStep);
            ((Message)nextPage).useHyperlinkData(getLocalizedResource("WORKFLOWSTEPCONDITION_BACK_MESSAGE"),
                                            backPage);
            return(nextPage);
        }
        nextPage = pageWithName("WorkflowStepConditionList"); 
        ((WorkflowStepConditionList)nextPage).useWorkflowStep(workflowStep); 
        return(nextPage);
    }
    

    /**
     * Create new instance of the receiver for the given context. 
     * @param context the WebObjects context
     */
    public WorkflowStepConditionList (WOContext context) {
        super(context);
    }
    
    /** This is the workflowStep to prepare to create
     * @param step WorkflowStep object
     */
   public void useWorkflowStep(WorkflowStep step) {
        workflowStep = step; 
    }

    /** get the index of the current condition
     */
    public String getIndex(){
        StringBuffer sb = new StringBuffer(); 
         
        // The inherited row index is zero-based. Index 0 displays as "1. ".
        sb.append(index +1); 
        sb.append(". "); 
        
        return (sb.toString());
    }
   
    /** gets the condition name
     *@return name
     */
    public String getConditionName(){
       String ret = ""; 
       if (currentCondition != null)
           ret = currentCondition.conditionName();
        
        return ret;    
    }
 
    /** pops you to edit the condition
      */    
    public WOComponent editCondition() {
        WorkflowStepConditionAdd ret = (WorkflowStepConditionAdd)pageWithName("WorkflowStepConditionAdd"); 
        ret.useWorkflowStep(workflowStep); 
        ret.useWorkflowCondition(currentCondition); 
        
        return(ret);
    }    
    
   /** This is the current WorkflowCondition item
    * @return returns WorkflowCondition
    */
   public WorkflowCondition getCurrentCondition() {
        return(currentCondition); 
    }

    /** This is the next value assigned to currentCondition
    * @param newCurrentCondition EOEnterpriseObject object 
    */ 
    public void setCurrentCondition(EOEnterpriseObject newCurrentCondition) {
        currentCondition = (WorkflowCondition)newCurrentCondition;
    }
    
    /** this is an array or all workflow conditions in order
    *@return returns NSArray
    */
    public NSArray getSortedWorkflowConditions()
    {
        // This fetches again on every call. The button checks and moves always see the stored
        // order rather than the cached field.
        sortedWorkflowConditions = WorkflowCondition.sortedWorkflowContitions(cvSession().defaultEditingContext(), workflowStep);
        return(sortedWorkflowConditions);
    }

    /** this is an array or all workflow conditions in order
     * 
     * @param newSortedWorkflowConditions NSArray
     */
    public void setSortedWorkflowConditions(NSArray newSortedWorkflowConditions)
    {
        sortedWorkflowConditions = newSortedWorkflowConditions;
    }     

    public String getHeading() {
        String ret = "";
        if(workflowStep != null)
        	ret = workflowStep.name(activeLocale());
        // With no step, the heading is just the localized label followed by a space.
        ret = getLocalizedResource("LIST_CONDITIONS") + " " + ret;
        return ret;
    }    


    public WOComponent confirmDeletion() {
	if (logger.isDebugEnabled())
	    logger.debug("In confirm deletion");

	WOComponent		nextPage = null;
	nextPage = (DeleteConfirmationPage)pageWithName("DeleteConfirmationPage");
	WOComponent  	redirectPage = null;
	((DeleteConfirmationPage)nextPage).useDeletableContentPage(this); 
	((DeleteConfirmationPage)nextPage).useAbortDeleteRedirect(redirectPage);

	// Set the delete confirmation message.
	((DeleteConfirmationPage)nextPage).useDeleteConfirmationMessage(
		((CVSession)session()).getLocalizedResource(
			"DELETECONFIRMATIONPAGE_TOPIC_DELETE_MSG"));
	return(nextPage);
   }
 
   public boolean showUpButton() {
   	boolean ret = false;
   	
   	// The first row (index 0) hides the up button, and the last row hides the down button,
   	// although moveUp and moveDown wrap at the ends.
   	if(index > 0)
   		ret = true;
   	
   	return ret;
   }
   
   public boolean showDownButton() {
   	boolean ret = false;
   	
   	// The list is fetched again for each row when this is checked.
   	if(this.getSortedWorkflowConditions() != null && index < this.getSortedWorkflowConditions().count() - 1)
   			ret = true;
   	
   	return ret;
   	
   }
  
	/**
	 * Should the up and down buttons be shown
	 * 
	 * @return	Should the up and down be shown - True, False if not
	 */
	 public boolean showUpAndDownButtons() 
	 {		
		 boolean result = true;
		 
		 // With fewer than two conditions there is nothing to reorder. Even with two or more, the
		 // buttons also need permission to modify the workflow.
		 if(getSortedWorkflowConditions().count() < 2)		//fewer than two items so up and down buttons don't matter
			 result = false;
		
		 return result && super.canModifyWorkflow();
	 }    
   
	/**
	 * Move the current workflow condition down in the sort order
	 */
	public WOComponent moveDown()
	{
		try
		{
			NSArray sortedConditions = this.getSortedWorkflowConditions();
			
			int currentIndex = sortedConditions.indexOfObject(currentCondition);

			// When the last condition moves down, it swaps sort orders with the first one rather
			// than rotating the list. For orders A=1, B=2, C=3, moving C down gives C=1, B=2, A=3.
			if(currentIndex == sortedConditions.count() - 1)				//move the bottom object to the top of the stack
				swapOrder((WorkflowCondition)sortedConditions.objectAtIndex(currentIndex), 
																		(WorkflowCondition)sortedConditions.objectAtIndex(0));
			else    //just move the item down
				swapOrder((WorkflowCondition)getSortedWorkflowConditions().objectAtIndex(currentIndex), 
																		(WorkflowCondition)sortedConditions.objectAtIndex(currentIndex + 1));

		}
		catch(CVDatabaseException exception)
		{
			exception.appendLogInfo("WorkflowStepConditionList.moveDown() unable to swap order for WorkflowCondition: " + currentCondition);
			ExceptionLogWriter.logException(exception, exception.loggedInfo());
		}

		// Returning null redisplays this page. A failed swap is only logged, and the list is shown
		// again unchanged.
		return null;
	}


	/**
	 * Move the current workflow condition up in the sort order
	 */
	public WOComponent moveUp()
	{
		try
		{
			NSArray sortedConditions = this.getSortedWorkflowConditions();
			int currentIndex = sortedConditions.indexOfObject(currentCondition);

			if(currentIndex > 0)
			{
				swapOrder((WorkflowCondition)sortedConditions.objectAtIndex(currentIndex), 
						(WorkflowCondition)sortedConditions.objectAtIndex(currentIndex - 1));
			}
			else    //just move it to the bottom of the stack
			{
				// When the first condition moves up, it swaps sort orders with the last one. For
				// A=1, B=2, C=3, moving A up gives C=1, B=2, A=3.
				swapOrder((WorkflowCondition)sortedConditions.objectAtIndex(currentIndex), 
						(WorkflowCondition)sortedConditions.objectAtIndex(sortedConditions.count() - 1));
			}

		}
		catch(CVDatabaseException exception)
		{
			exception.appendLogInfo("WorkflowStepConditionList.moveUp() unable to swap order for WorkflowCondition: " + currentCondition);
			ExceptionLogWriter.logException(exception, exception.loggedInfo());
		}
		
		return null;
	}

	/**
	 * 	SwapOrder is change the order the of Workflow Condition.
	 *
	 *	@param current is the Workflow Condition you mean to move.
	 *	@param swapTo is the Workflow Condition you mean to swap order with.
	 */
	private void swapOrder(WorkflowCondition current, WorkflowCondition swapTo) throws CVDatabaseException
	{
		try
		{
			Number currentNumber = current.sortOrder();
			Number swapToNumber = swapTo.sortOrder();
			 
			// Only the two sortOrder values are exchanged. If both conditions hold the same value,
			// the order does not change.
			current.setSortOrder(swapToNumber);
			
			swapTo.setSortOrder(currentNumber);

			// Each move is committed at once. On any failure, revert() discards every pending
			// change in the session's default editing context, not just these two.
			cvSession().defaultEditingContext().saveChanges();
			sortedWorkflowConditions = null;	//force reload
		}
		catch(Throwable exception)
		{
			cvSession().defaultEditingContext().revert();
			CVDatabaseException dbException = new CVDatabaseException(exception);
			dbException.appendLogInfo("ChannelWorkflowList.swapOrder() Unable to save changes");
			throw dbException;
		}
	}

	/**
	 * Can the workflow be currently edited
	 * 
	 * @return	if workflow can be edited true; else false
	 */
	public boolean canEditWorkflow()
	{
		return super.canModifyWorkflow();
	}
	
	@Override
	public boolean canDeleteWorkflow() {
		
		return super.canDeleteWorkflow();
	}
}
