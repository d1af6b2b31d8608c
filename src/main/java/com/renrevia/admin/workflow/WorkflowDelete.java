package com.renrevia.admin.workflow;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.logs.audit.WorkflowActivityLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

/**
 * <p>Used in the process of deleting a Workflow, it checks whether the workflow 
 * can be deleted and then asks for confirmation.</p>
 *
 */
public class WorkflowDelete extends AdminBasePage
{
    private Workflow workflow = null;
    public boolean checkedOkToDelete = false;
    public boolean itsOkToDelete = false;
	public NSMutableArray contentTextUsingStep = null;
    public boolean contentUsingStep = false;
    

    /** 
     * Required implementation
     * @param context the context
     */
    public WorkflowDelete(WOContext context)
    {
        super(context);
    }

    /**
     * Sets the workflow under consideration
     * @param workflow the workflow
     */
    public void useWorkflow(Workflow workflow)
    {
        this.workflow = workflow;
    }
    
    /**
     * @return the text shown when the workflow cannot be deleted yet
     */
    public String needToPublishText(){
    	String ret=
    		((CVSession)(session())).
    		getLocalizedResource("CHANNELWORKFLOWDELETE_NEED_TO_PUBLISH_LABEL");
    	return ret;
    }
    
    /**
     * @return the deletion confirmation text
     */
    public String confirmDeletionText(){
    	return
    		((CVSession)(session())).
    		getLocalizedResource("CHANNELWORKFLOWDELETE_CONFIRMDELETE_LABEL");
    }
    /**
     * @return the text of the link back to the list
     */
    public String returnText(){
    	return
    		((CVSession)(session())).
    		getLocalizedResource("CHANNELWORKFLOWDELETE_RETURN_LABEL");
    }
    /**
     * @return the error text shown when a step of the workflow is in use
     */
    public String returnTextContentUsingStep(){
    	String ret= ((CVSession)(session())).
    	getLocalizedResource("CHANNELWORKFLOWDELETE_IN_USE_ERROR")+"<BR><BR>";
    	return ret;
    }
  
    /**
     * @return the confirmation text if the workflow can be deleted, otherwise the need to publish text
     */
    public String textToBeUsed(){
    	String result="";
    	if (itIsOkToDelete()){
    		result = confirmDeletionText();
    	}
    	else {
    		result = needToPublishText();
    	}
    	return result;
    }
    
    /**
     * Checks each step of the workflow against the active site.
     * @return true if any step is in use or the check failed, otherwise false
     */
    public boolean contentUsingWorkflow(){
    	boolean ret = false;
    	if (workflow !=null){
    		NSArray steps = workflow.workflowSteps();
    		if (steps != null){
    			try
    			{	
    				for (int y=0; y<steps.count(); y++){
    					WorkflowStep wStep =
    						(WorkflowStep)steps.objectAtIndex(y);
    					if (this.cvSession().activeSite().isWorkflowStepInUse(wStep)){
    						return true;
    					}
    				}
    		}
    			catch (Exception e) {
    				logger.error(e, e);
    				ret = true;
			}
		}
    	}
	    else  if (logger.isDebugEnabled()) {
    		logger.debug(" Workflow is null ");
    	}
    	return ret;
    }
    

    /**
     * @return an indication of whether we can delete this workflow
     */
    public boolean itIsOkToDelete(){
    	boolean result = false;
    	if (this.checkedOkToDelete){
    		result =this.itsOkToDelete;
    	}else {
    		try
    		{
    			if(!contentUsingWorkflow()){
    				result = true;
    				if(logger.isDebugEnabled())logger.debug("no content using this workflow");
    			}
    		}
    		catch(Throwable exception){
    			// Any failure means the workflow is reported as not deletable.
    			logger.error(exception, exception);
    			ExceptionLogWriter.logException(exception, "WorkflowDelete.itIsOkToDelete()");
    			result = false;
    		}
    		this.itsOkToDelete =result;
    		this.checkedOkToDelete=true;
		}
    	return result;
    }
    
    /**
     * @return the listPage if the edit is cancelled
     */
    public WOComponent cancelDelete()
    {
        WOComponent nextPage = pageWithName("WorkflowList");

        return nextPage; 
    }
    
    /**
     * @return the list page if the deletion succeeded, otherwise a message page
     */
    public WOComponent deleteWorkflow()
    {
        WOComponent nextPage = null;
        EOEditingContext ec = defaultEditingContext();
       

        try
        {
                    
         	// Record an audit trail
        	WorkflowActivityLog.logDeleteWorkflow(this.workflow);
        	
        	// The audit entry is recorded first, while the workflow is still intact.
        	workflow.prepareForDeletion();
        	ec.deleteObject(workflow);
            
            ec.saveChanges();
            nextPage = pageWithName("WorkflowList");            
        }
        catch (Throwable t) 
        {
			ExceptionLogWriter.logException(t,
			    				"WorkflowDelete.deleteWorkflow(). " +
			    				"Deletion failed of the workflow: " + workflow);
			// Discards the pending deletion so the editing context holds no half-done change
			// before the message page is shown.
			ec.revert();			
			nextPage = pageWithName("Message");
			WOComponent backPage = pageWithName("WorkflowList");
			((Message)nextPage).useTitle(((CVSession)(session())).getLocalizedResource("WORKFLOWDELETE_ERROR_TITLE_LABEL"));
			((Message)nextPage).useMessage(((CVSession)(session())).getLocalizedResource("WORKFLOWDELETE_ERROR_MESSAGE_LABEL"));
			((Message)nextPage).useHyperlinkData(returnText(), backPage);	
		}
        
        return nextPage;
    }
    
    /**
     * @return the page title, depending on whether the workflow can be deleted
     */
    public String getMainTitle(){
    	String ret = "";
    	if (this.itIsOkToDelete()){
    		ret =getLocalizedResource("DELETECONFIRMATION_PAGE_TITLE" );
    	}else{
    		ret=getLocalizedResource("CHANNELWORKFLOWDELETE_CANT_DELETE_LABEL");
    	}
    	return ret;
    }
}
