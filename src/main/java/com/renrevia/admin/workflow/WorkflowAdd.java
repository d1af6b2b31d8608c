/*
 * Backs an admin form that creates a workflow or edits an existing one. useWorkflow copies an
 * existing workflow's name, reference key and publish flag into the form fields; when no workflow
 * is loaded, the page works in add mode. processForm routes a submit to saveAction, which calls
 * validate first and writes only if it passes. validate resets and sets the error flags and
 * messages the page shows, trimming the name and formatting the reference key along the way. After
 * a successful save, an add or update audit entry is written and the workflow list page is
 * returned.
 */
package com.renrevia.admin.workflow;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.Locale;
import com.renrevia.model.Workflow;
import com.renrevia.model.utilities.logs.audit.WorkflowActivityLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;

public class WorkflowAdd extends AdminBasePage implements INavigationForm
{

	/**
 * Required implementation of the INavigationForm interface
 * to process form selections
 */
public WOComponent processForm(String actionChoice) {
	// The two checks are separate ifs, but the action strings differ, so at most one runs; a null
	// or unrecognised choice returns null.
	WOComponent ret = null;
	if (actionChoice != null){
		if (actionChoice.equals("saveAction")){
			ret =saveAction();
		}
		if (actionChoice.equals("cancelAction")){
			ret = cancelAction();
		}
	}
	return ret;
}
	public boolean pageError = false;
	public boolean nameError = false;
	public boolean refKeyError = false;
	private String workflowName = "";
	private String refkeyName = "";
	public Workflow workflow;
	public String nameErrorMsg = "";
	public String refKeyErrorMessage = "";
	public boolean doNotPublish = false;
	/**
	 * when set, validation always reports a reference key error
	 */
	public boolean fail4RefKey;

    public WorkflowAdd(WOContext context)
    {
        super(context);
    }

	/**
	 * A null argument leaves the fields as they were and keeps the page in add mode, because
	 * saveAction and getPageTitle both test workflow for null.
	 */
	public void useWorkflow (Workflow work){
		workflow =work;
		if (workflow!=null){
			workflowName=workflow.name(activeLocale());
			refkeyName=workflow.referenceKey();
			doNotPublish = workflow.doNotPublishAtEnd();
		}
	}

	public String getWorkflowName(){
		return this.workflowName;
	}
	public String getWorkflowRefKey(){
		return this.refkeyName;
	}
	public void setWorkflowName(String newName){
		this.workflowName = newName;
	}
	public void setWorkflowRefKey(String newRef){
		this.refkeyName = newRef;
	}

	/**
	 * Only the first character is checked: "a-9" passes, while "9abc", an empty string and null
	 * all fail.
	 */
	public static boolean isValidRefKey(String stringValue) {
		boolean result = false;
		if (stringValue != null && !stringValue.isEmpty()) {
			result = Character.isLetter(stringValue.charAt(0));
		}
		return result;
	}

	public boolean validate(){
		// The flags are cleared on every call so a corrected resubmit does not show errors from
		// the previous attempt.
		nameError=false;
		refKeyError=false;
		pageError=false;

		// Validate Name
		if (this.workflowName == null || this.workflowName.trim().equals("")){
			nameError=true;
			nameErrorMsg = this.getLocalizedResource("WORKFLOW_NAMEERROR");				
		} else {
			// Verify that this Name doesn't already exist within this Active Site
			// for a different Workflow object
			this.workflowName = this.workflowName.trim();
			try {
				Workflow wfTemp =Workflow.workflowWithName(cvSession().defaultEditingContext(), this.activeSite(), this.activeLocale(), this.workflowName);
				// A match counts as a duplicate only if it is a different workflow, so an edit
				// saved under its own name passes.
				nameError = (wfTemp!=null && !wfTemp.equals(this.workflow));
				if (nameError){
					nameErrorMsg = super.getLocalizedResource("WORKFLOW_DUPLICATENAMEFOUND_ERROR");
				}
			}
			catch(Exception e){
				logger.error(e, e);
				logger.error(
					"WorkflowAdd.valid() couldn't retrieve workFlowWithName" +" activeSite="
				+ this.activeSite() +
					" name = "+this.workflowName);
			}
		}
		// Validate refkey
		if (this.refkeyName == null || this.refkeyName.trim().isEmpty()){
			this.refKeyError= true;
			this.refKeyErrorMessage= super.getLocalizedResource("SITEWIDE_REQUIRED_VALUE_MESSAGE");
		} else {
			if (StringUtils.referenceKeyHasInvalidCharacters(this.refkeyName.trim())){				
					this.refKeyError = true;
					this.refKeyErrorMessage=super.getLocalizedResource("SITE_WIDE_INVALID_REFERENCEKEY_MESSAGE");		
			}
		}

		// The key is formatted only after the empty and character checks pass, so the duplicate
		// lookup uses the same value that saveAction stores.
		if (!refKeyError) {	// No Error so trim and format refKey
			this.refkeyName=StringUtils.formatReferenceKey(this.refkeyName.trim());
			try {
				Workflow wfTemp = Workflow.workflowForRefKey(cvSession().defaultEditingContext(), this.activeSite(), this.refkeyName);
				refKeyError = (wfTemp!=null &&
						!wfTemp.equals(this.workflow));
				if (refKeyError) {
				
					refKeyErrorMessage=super.getLocalizedResource("CONTENTCHANNELPROPERTY_DUPLICATEREFKEYFOUND_ERROR");
				}
			}
			catch(Exception e){
				e.printStackTrace();
				logger.error(e, e);
				logger.error(
					"WorkflowAdd.valid() couldn't retrieve refkey" +" activeSite="
				+ this.activeSite() +
					" name = "+this.workflowName);				
			}
		}
		// This is applied after the lookups, so refKeyErrorMessage is not set here and keeps its
		// earlier value.
		if(this.fail4RefKey){			
			refKeyError = true;				
		}
		pageError = (nameError || refKeyError);
		return !pageError;
	}

	public WOComponent saveAction()
	{
		WOComponent ret = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
		
		boolean isNew = false;
		if (this.validate()){
			try {
				Workflow work =this.workflow;

				// In add mode the new object is inserted and linked to the active site before its
				// values are set, so a single saveChanges writes everything.
				if (work ==null){
					isNew = true;
					work =new Workflow();
					ec.insertObject(work);
					work.addObjectToBothSidesOfRelationshipWithKey(super.activeSite(),"site");
				}
				work.setReferenceKey(refkeyName);
				work.setName(this.activeLocale(), workflowName);
				work.setDoNotPublishAtEnd(this.doNotPublish);
				
				ec.saveChanges();
				
				// The audit entry is written only after saveChanges succeeds; on any failure the
				// context is reverted and null is returned, just as when validation fails.
				if (isNew) {
					WorkflowActivityLog.logAddWorkflow(work, Locale.defaultLocale(ec));	
				} else {
					WorkflowActivityLog.logUpdateWorkflow(work, Locale.defaultLocale(ec));					
				}
				
				ret = pageWithName("WorkflowList");
			}catch( Exception e){
				ec.revert();
				logger.error(e, e);
				return null;
			}
		}
		return ret;

	}

	public WOComponent cancelAction(){
		return pageWithName("WorkflowList"); 
	}

	public boolean canEdit() {
		return super.canModifyWorkflow();
	}
	
	public String getPageTitle() {
  		if (workflow == null) {
  			return "ADD_WORKFLOW";
  		} else {
  			return "EDIT_WORKFLOW";
  		}
  	}
}
