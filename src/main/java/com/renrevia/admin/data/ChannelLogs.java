/*
 * Shows and deletes the import log for one channel, data form or user object. A caller picks the
 * object and one of the CHANNEL, DATA_FORM or USER codes through useObject. That code chooses the
 * heading key, the lookup code passed to ImportLogger when reading or deleting entries, and the
 * page that cancel returns to. Deletion goes through a DeleteConfirmationPage, which is handed
 * this page as the container to delete from, and processForm routes the form's action names to
 * confirmDeletion or cancelAction.
 */
package com.renrevia.admin.data;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.LookupCode;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

public class ChannelLogs extends AdminBasePage implements INavigationForm, IDeletableContentContainer{
	private String contentChannelLogs = "";
	private boolean goToListPage = false;
	/**
	 * Object whose log entries are read and deleted; it is passed unchanged to ImportLogger.
	 */
	private AbstractEO objectToUse = null;
	
	public static final int CHANNEL = 1;
	public static final int DATA_FORM = 2;
	public static final int USER = 3;

	/**
	 * Starts at -1, which matches none of the codes, so until useObject with a code runs, getCode
	 * returns null and the log text is empty.
	 */
	private int codeToUse = -1;

	/**
	 * Holds a resource key rather than display text; an unknown code falls back to the channel
	 * key.
	 */
	public String pageHeadingLabel = "";

	public ChannelLogs(WOContext context) {
		super(context);
	}

	public void useObject(AbstractEO value, int codeToUse, boolean goToListPage){
		objectToUse = value;
		this.goToListPage = goToListPage;
		this.codeToUse = codeToUse;
		determineHeading();
	}

	/**
	 * Replaces only the object; codeToUse, goToListPage and the heading keep whatever they held
	 * before.
	 */
	public void useObject(AbstractEO value){
		objectToUse = value;
	}

	private void determineHeading() {
		switch(codeToUse){
		case CHANNEL:
			pageHeadingLabel = "CHANNELLOGS_PAGE_HEADING_LABEL";
			break;

		case DATA_FORM:
			pageHeadingLabel = "CHANNELLOGS_PAGE_HEADING_DATAFORMS_LABEL";
			break;

		case USER:
			pageHeadingLabel = "CHANNELLOGS_PAGE_HEADING_USER_LABEL";
			break;

		default:
			pageHeadingLabel = "CHANNELLOGS_PAGE_HEADING_LABEL";
			break;
		}
	}

	/**
	 * Maps codeToUse to the import-log lookup code. It logs and returns null when the code is
	 * unknown or the database lookup fails, and callers skip the ImportLogger call in that case.
	 */
	private LookupCode getCode() {
		LookupCode code = null;
		try{
			switch(codeToUse){
			case CHANNEL:
				code = LookupCode.importLogContentCode(super.defaultEditingContext());
				break;

			case DATA_FORM:
				code = LookupCode.importLogDataFormCode(super.defaultEditingContext());
				break;

			case USER:
				code = LookupCode.importLogUserImportCode(super.defaultEditingContext());
				break;

			default:
				ExceptionLogWriter.logException("ChannelLogs.getCode() code not specified for object:" + objectToUse);
				break;
			}
		}catch(CVDatabaseException e){
			ExceptionLogWriter.logException(e,"ChannelLogs.getCode() unable to get lookupcode for value: " + codeToUse);
		}
		return code;
	}

	/**
	 * Rebuilds the text from ImportLogger on every call, so the stored field only keeps the last
	 * result; a null lookup code yields an empty string.
	 */
	public String contentChannelLogs() {
		StringBuffer channelBuffer = new StringBuffer();
		if (getCode() != null) channelBuffer.append(com.renrevia.model.utilities.ImportLogger.logText(super.activeSite(), getCode(), objectToUse));
		this.contentChannelLogs = channelBuffer.toString();
		return this.contentChannelLogs;
	}

	public void setContentChannelLogs(String value) {
		this.contentChannelLogs = value;
	}

	public WOComponent cancelAction(){
		WOComponent nextPage = null;
		// With goToListPage set, channel logs return to the channel list and data form logs to the
		// data form management page; otherwise each code returns to its import page.
		if (goToListPage){
			if (codeToUse == CHANNEL){
				nextPage = pageWithName("ListImportChannelData");
			}else if (codeToUse == DATA_FORM ){
				nextPage = pageWithName("DataFormImportManagement");
			}
		}else{
			if (codeToUse == CHANNEL){
				nextPage = pageWithName("ContentImport");
			}else if (codeToUse == DATA_FORM){
				nextPage = pageWithName("DataFormImportManagement");
			}else if (codeToUse == USER){
				nextPage = pageWithName("UserImport");
			}
		}
		return nextPage;
	}

	public WOComponent deleteAction(){
		WOComponent nextPage = null;
		// After deleting, the same page is returned so the shortened log is shown again.
		if (getCode() != null) com.renrevia.model.utilities.ImportLogger.deleteLogEntries(super.activeSite(), getCode(), objectToUse);
		nextPage = this;
		return nextPage;
	}

	public WOComponent confirmDeletion(){
		DeleteConfirmationPage nextPage = null;
		try{
			// Any failure here is logged and null is returned instead of the confirmation page.
			nextPage = (DeleteConfirmationPage )pageWithName("DeleteConfirmationPage");
			nextPage.useDeletableContentPage(this);
			nextPage.useDeleteConfirmationMessage(super.getLocalizedResource("DELETECONFIRMATIONPAGE_CHANNELLOGS"));

		}catch(Throwable t){
			ExceptionLogWriter.logException(t,"ChannelLogs.confirmDeletion()");
		}
		return nextPage;
	}

	public WOComponent processForm(String actionChoice) {
		WOComponent nextPage = null;
		try{
			if (actionChoice != null){
				// Action names are trimmed and compared without case; any other name, or null,
				// gives null.
				if (actionChoice.trim().equalsIgnoreCase("confirmDeletion")){
					nextPage = confirmDeletion();
				}else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")){
					nextPage = cancelAction();
				}
			}
		}catch(Throwable t){
			ExceptionLogWriter.logException(t,"ChannelLogs.processForm()");
		}
		return nextPage;
	}
}
