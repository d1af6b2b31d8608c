package com.renrevia.admin.workflow;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.admin.design.ChannelWorkflowList;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.Workflow;
import com.renrevia.model.utilities.logs.audit.WorkflowActivityLog;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * <p>Presents a list of the set of workflows being utilized on the current repository</p>
 */
public class WorkflowList extends AdminHoverListPage implements IDeletableContentContainer, INavigationForm
{
    public boolean  deleteError = false;
    public NSArray  items;
    public Workflow item;

    /**
     * the deletion of workflow
     */
    public WOComponent deleteAction(){
		EOEditingContext ec = defaultEditingContext();
        try {
            // Record an audit trail
        	WorkflowActivityLog.logDeleteWorkflow(item);

        	this.item.prepareForDeletion();
            ec.deleteObject(this.item);
            ec.saveChanges();
        }
        catch (Throwable thrownCondition) {
			// Drops the pending deletion. The failure is only logged and is not shown to the user.
			ec.revert();        
            logger.error(thrownCondition, thrownCondition);
        }
        // A fresh list page is returned even when deletion fails. It is built after the save or
        // revert, so its constructor reloads the workflows as they now stand.
        WOComponent ret = pageWithName("WorkflowList");
        return ret;
    }

	/**
	 * @see INavigationForm#processForm(String)
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent ret = null;
		if(actionChoice!=null)
		{
		    // Only opens the WorkflowDelete page; the actual deletion happens there.
		    if (actionChoice.equals("deleteWorkflow")) {
		        // This is only called to display an 'are you sure' page.
		        ret= confirmDeletion();
		    }
		    else if (actionChoice.equals("stepAction")){
		    	ret= this.stepAction();
		    }
		    else if (actionChoice.equals("addAction")){
		    	ret = this.addAction();
		    }
		}    
	    return ret;
	}

	/**
	 * Will show the step in the workflow when this link is selected
	 * 
	 * @return the ChannelWorkflowList
	 */
	public WOComponent stepAction(){
		WOComponent ret = pageWithName("ChannelWorkflowList");
		((ChannelWorkflowList)ret).useWorkflow(item);
		return ret;
	}

	/**
	 * Add name and refkey
	 * 
	 * @return the WorkflowAdd page
	 */
	public WOComponent addAction(){
		WOComponent ret = pageWithName("WorkflowAdd");
		return ret;
	}
	
	/**
	 * Edit name and refkey
	 * 
	 * @return the WorkflowAdd page
	 */
	public WOComponent editName(){
		WorkflowAdd ret = (WorkflowAdd)pageWithName("WorkflowAdd");
		ret.useWorkflow(this.item);
		return ret;
	}

	/**
	 * @param context the context
	 */
	public WorkflowList(WOContext context)
	{

		super(context);
		try
		{
			// Loaded once per page instance. On failure the error is logged and items stays null.
			this.items = Workflow.sortedWorkflowForRepository(super.defaultEditingContext(), super.activeSite(),super.activeLocale());
		}

		catch(Exception e)
		{
			super.logException(e, "WorkflowList");
		}
	}

	/**
	 * @return the section title
	 */
	public String workflowSectionHeading()
	{
		return "WORKFLOWS";
	}

	/**
	 * @return the item number
	 */
	public String itemNumber()
	{
		StringBuffer sb = new StringBuffer();
		// Shown 1-based: index 0 gives "1. ".
		sb.append(index+1);
		sb.append(". ");
		return sb.toString();
	}

	public String getWorkflowName(){
		String ret ="";
		if (item != null){
			ret = item.name(activeLocale());
		}
		return ret;
	}
	
	/**
	 * prepares the WorkflowDelete page
	 * @return the WorkflowDelete page
	 */
	public WOComponent confirmDeletion()
	{
		WOComponent nextPage = null;
		deleteError = false;
		nextPage = (WorkflowDelete)pageWithName("WorkflowDelete");
		  
		((WorkflowDelete)nextPage).useWorkflow(item);
		return nextPage;
	}
}
