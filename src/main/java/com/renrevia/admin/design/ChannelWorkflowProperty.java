/*
 * A form page that creates or edits one step of a workflow. useStepInWorkflow must be called first
 * with the owning workflow and the step, or null for a new step. It loads the step's name,
 * reference key, queue and repeat times (stored in minutes, shown in days), rejection steps and
 * editing flags into fields the form binds to. processForm sends "SAVEACTION" to saveAction and
 * "CANCELACTION" to cancelAction. saveAction runs validateSucceeds, writes the fields back with
 * days turned into minutes, brings the rejection steps in line with the selection, saves, logs the
 * activity and returns the workflow list, or reverts and returns a message page if an exception
 * occurs.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.Session;
import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.Workflow;
import com.renrevia.model.WorkflowStep;
import com.renrevia.model.utilities.logs.audit.WorkflowStepActivityLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class ChannelWorkflowProperty extends AdminBasePage implements INavigationForm {

	//FEILDS NEEDED FOR HOLDING ERROR MESSAGES ETC
	public boolean 	hasQueueError		 = false;
	/**
	 * validateSucceeds clears these flags and hasNameError at its start and sets each one when its
	 * input fails; if any of them is true, the save is refused.
	 */
	public boolean 	hasRepeatIntervalError = false;
	public boolean 	hasRejectStepError = false;
	public boolean 	hasRefKeyError = false;
	
	/**
	 * When true, validateSucceeds reports a reference key error whatever the key is.
	 */
	public boolean failForRefKey		= false;
	
	/**
	 * Holds a whole number of days as text; saveAction turns it into minutes for the step.
	 */
	protected String defaultQueue;
	
	protected Workflow 	workflow;
    
    public boolean docEdit = false;
    public boolean propEdit = false;
    
    /**
     * Both editing flags start true, so a new step allows document and properties editing unless
     * the form clears them; useStepInWorkflow overwrites them from an existing step's stored
     * values.
     */
    public ChannelWorkflowProperty(WOContext context) {
        super(context);
        docEdit = true;
        propEdit = true;
    }

	/**
	 * Days as text, converted to minutes by saveAction just like defaultQueue.
	 */
	protected String repeatInterval;

	   public String nameErrorMsg="";
	   public String refKeyErrorMessage="";

	/**
	 * When validation finds no reference key error, validateSucceeds replaces this with its
	 * formatted form before the uniqueness check, so the formatted key is what gets saved.
	 */
	public String workflowStepRefKey = null;
	
    public String defaultQueue() {
    	return defaultQueue;
    }
    
    public void setDefaultQueue(String newDefaultQueue) {
    	defaultQueue = newDefaultQueue;
    }
    
    public boolean getDocumentEditing() {
    	return docEdit;
    }
    
    public boolean getPropertiesEditing() {
    	return propEdit;
    }
    
    public void setDocumentEditing(boolean newval) {
    	docEdit = newval;
    }
    
    public void setPropertiesEditing(boolean newval) {
    	propEdit = newval;
    }
    
    
    public String stepName = null;
    public String actionChoice = null;
    public boolean hasNameError = false;
    private WorkflowStep 	editedStep = null;
    private Workflow 		workflowOwner = null;
    /**
     * Is the rejection step currently being iterated
     */
    public 	WorkflowStep 	currentReject = null;
    
    /**
     * Starts empty for a new step and becomes a mutable copy of an existing step's rejection
     * steps; saveAction makes the step's rejectionSteps relationship match this array.
     */
    public NSArray selectedRejectionSteps = new NSMutableArray();
    /**
     * Cache filled on the first call to availableRejectionSteps.
     */
    private NSArray _availabelRejectionSteps = null;
    
    /**
     * With a null step only the owner is stored and every field keeps its default, so the next
     * save inserts a new step; availableRejectionSteps and saveAction both rely on workflowOwner
     * being set here.
     */
    public void useStepInWorkflow(Workflow workflowOwner, WorkflowStep stepForEdit) {
    	editedStep 		= stepForEdit;
    	this.workflowOwner 	= workflowOwner; 
    	if(stepForEdit != null) {
    		stepName 		= editedStep.name(cvSession().defaultEditingContext(),
    		                                  ((CVSession)session()).activeLocale());  
    		workflowStepRefKey = editedStep.referenceKey();
			// Stored minutes become whole days, for example 2880 gives "2" and 2000 gives "1".
			defaultQueue =  convertToDays("" + editedStep.defaultNotificationQueueTime()); 
			repeatInterval = convertToDays("" + editedStep.repeatNotificationInterval());
			selectedRejectionSteps = new NSMutableArray(stepForEdit.rejectionSteps());
			// A null flag leaves the constructor's true in place.
			if( stepForEdit.allowDocumentEditing() != null ) {
            	docEdit = stepForEdit.allowDocumentEditing().equals(AbstractEO.yes());
            }
            
            if( stepForEdit.allowPropertiesEditing() != null ) {
            	propEdit = stepForEdit.allowPropertiesEditing().equals(AbstractEO.yes());
            }
    	}
    }
    

    /**
     * Converts a time given in minutes to whole days; returns an empty string if it is not a number.
     */
    public String convertToDays(String time) {
		// Integer division by 1440 minutes per day: "4320" gives "3" and "-1440" gives "-1"; text
		// that does not parse as an int gives an empty string.
		int intValue = 0;
		String returnString = "";
		try {
			intValue = Integer.parseInt( time );
			returnString = "" + (intValue / 1440); 
		}catch(Exception e) {
			//DO NOTHING
		}
		return returnString;
	}
    
    
    /**
     * currentReject must already be set by the iteration over rejection steps, otherwise the call
     * on it throws a NullPointerException.
     */
    public String rejectName() {
    	return currentReject.name(cvSession().defaultEditingContext(),
            ((Session)session()).activeLocale());
    }
    
    /**
     * An existing step offers only the steps returned by lessThanWorkflowSteps, while a new step
     * offers all of the owner's sorted steps; the result is cached for the life of this page, so
     * later changes to the workflow are not picked up.
     */
    public NSArray availableRejectionSteps() {
    	if(_availabelRejectionSteps == null) 
    		if(editedStep != null)
    			_availabelRejectionSteps = editedStep.lessThanWorkflowSteps();
    		else
    			_availabelRejectionSteps = workflowOwner.sortedWorkflowSteps();
    	
    	return _availabelRejectionSteps;
    }
        
    /**
     * This is the save action returned from the save button of the properties form.
     */
    public WOComponent saveAction() {
    	// nextPage stays null when validation fails, and in WebObjects a null action result
    	// redisplays the current page with the error flags set.
    	WOComponent  nextPage = null;
    	EOEditingContext ec = cvSession().defaultEditingContext(); 
    	boolean isNew = false;
    	try {
	        if(validateSucceeds()) {
	        	
	        	// A new step is inserted into the editing context and linked to the workflow
	        	// before its sort order is taken from nextSequenceNumberForWorkflowStep, so the
	        	// count that method reads already includes the new step.
	        	if(editedStep == null) {
	        		isNew = true;
	        		editedStep = new WorkflowStep();
	        		ec.insertObject(editedStep);
	        		editedStep.addObjectToBothSidesOfRelationshipWithKey(workflowOwner, "workflow");
	        		editedStep.setSortOrder(nextSequenceNumberForWorkflowStep());
	        	}

	            String yes = AbstractEO.yes();
	            String no = AbstractEO.no();
	            if(docEdit) {
	            	editedStep.setAllowDocumentEditing(yes);
	            }else {
	            	editedStep.setAllowDocumentEditing(no);
	            }
	            
	            if(propEdit) {
	            	editedStep.setAllowPropertiesEditing(yes);
	            }else {
	            	editedStep.setAllowPropertiesEditing(no);
	            }
	            // Days to minutes: "2" gives 2 × 24 × 60 = 2880. A negative number, or text that
	            // fails to parse (including null), falls back to 30 days, which is 43200 minutes.
	            long defQueueTime = 0; 
	            	
	        	try {
	        		defQueueTime = Long.parseLong(defaultQueue);
	        		if(defQueueTime < 0) {
	        			defQueueTime = (30 * 24) * 60;
	        		}else {
	        			defQueueTime = ((defQueueTime * 24 ) * 60);
	        		}
	        		
	        	}catch(Exception e) {
	        		defQueueTime = (30 * 24) * 60;
	        	}
	        	editedStep.setDefaultNotificationQueueTime(new Long(defQueueTime) );

	        	// Same conversion and 30-day fallback for the repeat interval.
	        	long repeatTime = 0;
	        	try {
	        		repeatTime = Long.parseLong(repeatInterval);
	        		if(repeatTime < 0) {
	        			repeatTime = (30 * 24) * 60;
	        		}else {
	        			repeatTime = ((repeatTime * 24 ) * 60);
	        		}
	        	}catch(Exception e) {
	        		repeatTime = (30 * 24) * 60;
	        	}
	            editedStep.setRepeatNotificationInterval(new Long(repeatTime));
	
	            editedStep.setName(ec, activeLocale(), stepName);
	            editedStep.setReferenceKey(workflowStepRefKey);
	                        
	            // First pass removes steps that are no longer selected. It walks from the end, so
	            // removing an entry does not shift the indexes still to be visited.
	            NSArray<WorkflowStep> rejectionStep = editedStep.rejectionSteps();
	            
	            if (rejectionStep != null) {
		            int rejectionStepCount = rejectionStep.count(); 
	            	for (int i=rejectionStepCount;i>0;) {
	            		WorkflowStep nextStep = rejectionStep.objectAtIndex(--i);
	            		if (!selectedRejectionSteps.containsObject(nextStep)) {
	            			editedStep.removeObjectFromBothSidesOfRelationshipWithKey(nextStep,"rejectionSteps");
	            		}
	            	}                    
	            }		    	        
		            
	            // Second pass adds selected steps that are not yet linked. Each addition also goes
	            // into mutableRejectionStep, so a step listed twice in the selection is linked
	            // only once.
	            rejectionStep = editedStep.rejectionSteps();
	            
	            if (rejectionStep != null) {
	            	NSMutableArray<WorkflowStep> mutableRejectionStep = rejectionStep.mutableClone();
	            	for(int i=selectedRejectionSteps.count(); i>0;){
	            		WorkflowStep nextStep = (WorkflowStep) selectedRejectionSteps.objectAtIndex(--i);
	            		if(!mutableRejectionStep.containsObject(nextStep)) {
	            			mutableRejectionStep.add(nextStep);
	            			editedStep.addObjectToBothSidesOfRelationshipWithKey(nextStep,"rejectionSteps");
	            		}     
	            	}
	            }
	            // Saving comes before the activity log, so the log records the saved step; if
	            // saving fails, the log is skipped and the catch below runs.
	            ec.saveChanges();
	            
	        		if (isNew)
	        			WorkflowStepActivityLog.logAddWorkflowStep(editedStep, com.renrevia.model.Locale.defaultLocale(ec));
	        		else
	        			WorkflowStepActivityLog.logUpdateWorkflowStep(editedStep, com.renrevia.model.Locale.defaultLocale(ec));
	            
	            
	            nextPage = pageWithName("ChannelWorkflowList");
	            ((ChannelWorkflowList)nextPage).useWorkflow(this.workflowOwner);
	        }
        }catch(Exception ex) {
            // Any exception, including a database error raised inside validateSucceeds, ends up
            // here; revert discards the unsaved changes, including a newly inserted step, before
            // the error page linking to "ContentChannelList" is built.
            ExceptionLogWriter.logException(ex,
                "ChannelWorkflowProperty.saveAction(). Failed to save the edited Workflow step with name: "
                 + stepName, ec);
            ec.revert();
			nextPage = pageWithName("Message");
			((Message)nextPage).useTitle(getLocalizedResource("WORKFLOWSTEP_SAVE_ERROR"));
				((Message)nextPage).useMessage(getLocalizedResource("WORKFLOWSTEP_SAVE_ERROR_MESSAGE"));
				((Message)nextPage).useHyperlinkData( getLocalizedResource("WORKFLOWSTEP_BACK_MESSAGE"),"ContentChannelList");
        }
        return nextPage;
    }
    
    /**
     * This is the cancel action returned from the cancel button of the properties form.
     */
    public WOComponent cancelAction() {
    	WOComponent nextPage = pageWithName("ChannelWorkflowList");
    	((ChannelWorkflowList)nextPage).useWorkflow(this.workflowOwner);
    	return nextPage;
    }    
    


    /**
     * The numeric fields are checked only for negative values: text that is not a number passes
     * here and saveAction turns it into 30 days. hasRejectStepError is only ever cleared, so
     * rejection steps never fail validation.
     */
    private boolean validateSucceeds() throws CVDatabaseException {
    	hasNameError = false;
    	hasQueueError = false;
    	hasRepeatIntervalError = false;
    	hasRefKeyError = false;

    	
    	try {
			if(defaultQueue != null ) {
				int x = Integer.parseInt( defaultQueue );
				if( x < 0 ) {
					hasQueueError = true;
				}
			}
		}catch(Exception e) {
			//DO NOTHING
		}
		
		try {
			if(repeatInterval != null ) {
				int x = Integer.parseInt( repeatInterval );
				if( x < 0 ) {
					hasRepeatIntervalError = true;
				}
			}
		}catch(Exception e) {
			//DO NOTHING
		}
    	
       if (stepName != null && !stepName.equals("")) {
			try { 
				WorkflowStep step = WorkflowStep.workflowStepWithName(cvSession().defaultEditingContext(),
	                activeLocale(), workflowOwner, stepName);
				// A step found with the same name counts as a duplicate only when it is not the
				// step being edited; for a new step editedStep is null, so any match is a
				// duplicate.
				hasNameError =   ((step != null) && (!step.equals(editedStep)));
	            if(hasNameError){
	            	nameErrorMsg= super.getLocalizedResource("WORKFLOWSTEP_DUPLICATENAMEFOUND_ERROR");//step name already exists
	            }
			}
			catch(Throwable t) {
				// Wrapping lookup failures as CVDatabaseException lets them escape
				// validateSucceeds, so saveAction's catch reverts and shows the error page.
				throw new CVDatabaseException(t);
			}
		} else {
			hasNameError = true;
			nameErrorMsg= super.getLocalizedResource("WORKFLOWSTEP_NAMEERROR");//step name is missing
	    }
    	hasRejectStepError = false;
    	
    		if(workflowStepRefKey == null || workflowStepRefKey.equals("")) {
	    		hasRefKeyError = true;
	    		refKeyErrorMessage = super.getLocalizedResource("SITEWIDE_REQUIRED_VALUE_MESSAGE");
	    	}else{
	    		// The trimmed key is used only for the character check; the stored value comes
	    		// from formatReferenceKey below.
	    		if (StringUtils.referenceKeyHasInvalidCharacters(workflowStepRefKey.trim())) {
	    			hasRefKeyError = true;
	    			refKeyErrorMessage = super.getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");
	    		}
	    	}
    	
		if (!hasRefKeyError) 
		{
			workflowStepRefKey = StringUtils.formatReferenceKey(workflowStepRefKey);
			try {
				WorkflowStep wfs = WorkflowStep.workflowStepForReferenceKeyAndWorkflow(cvSession().defaultEditingContext(), activeSite(), this.workflowOwner, workflowStepRefKey);
				hasRefKeyError = (wfs != null && !wfs.equals(editedStep));
				if (hasRefKeyError)
					refKeyErrorMessage = super.getLocalizedResource("CONTENTCHANNELPROPERTY_DUPLICATEREFKEYFOUND_ERROR");
			} catch (CVDatabaseException cvde1) {
				logger.error(cvde1,cvde1);
			}
		}
		
		if(failForRefKey)
			hasRefKeyError = true;
		return (!hasNameError && !hasRejectStepError &&
                    !(hasQueueError || hasRepeatIntervalError || hasRefKeyError));
    }

    /**
     * returns the next sequence (sort order) number for the 
     * workflowStep being created.
     */
	private Integer nextSequenceNumberForWorkflowStep() {
		// One more than the owner's step count, for example 3 linked steps give 4, or 1 when the
		// relationship is null.
		Integer nextSequenceNumber = null;
		if (this.workflowOwner.workflowSteps() != null) {
			nextSequenceNumber = new Integer(this.workflowOwner.workflowSteps().count() + 1);
		}
		else {
			nextSequenceNumber = new Integer(1);
		}
		return nextSequenceNumber;
	}

	/**
	 * The choice is trimmed and upper-cased, so " saveAction " also matches; null or any other
	 * choice returns null.
	 */
	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = cancelAction();
			}
			else if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
				nextPage = saveAction();
			}
		}
		return nextPage;
	}
	/**
	 * The repeat interval is exposed to the form as days in text form.
	 */
	public String getRepeatInterval() {
		return repeatInterval;
	}

	public void setRepeatInterval(String newRepeatInterval) {
		repeatInterval = newRepeatInterval;
	}
}
