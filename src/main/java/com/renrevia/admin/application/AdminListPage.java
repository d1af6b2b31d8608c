/*
 * Base for paged admin lists. initializeDisplayGroups must be called with an entity name before
 * the batch actions run, since it creates the display group that fetches through the session's
 * default editing context in batches of 20. The public index field holds the current row position;
 * rowColor, getMouseOut and numberText all read it to style and number rows. invalidRequestPage
 * handles a forbidden action by inactivating the active user, logging it, and ending the session.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.content.SimpleMessagePage;
import com.renrevia.model.EOFactory;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.audit.UserActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WODisplayGroup;
import com.webobjects.eoaccess.EODatabaseDataSource;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class AdminListPage extends AdminBasePage {

	public AdminListPage(WOContext context) {
		super(context);
	}

    /**
     * Null until initializeDisplayGroups runs; prevAction and nextAction depend on it.
     */
    public WODisplayGroup dataDisplayGroup; 
    /**
     * Zero-based row position within the current batch.
     */
    public int index = 0;    
    private String backImage = "bars.gif";
    
    public static final String HILIGHT_CLASS = "tdhighlight";
    public static final String NORMAL_CLASS = "tdnormal";  
    
	public static final int DEFAULT_OBJECS_PER_BATCH = 20;
	
    public void initializeDisplayGroups(String className) {
    	EODatabaseDataSource ds = new EODatabaseDataSource(super.cvSession().defaultEditingContext(), className);
    	dataDisplayGroup = new WODisplayGroup();
    	dataDisplayGroup.setDataSource(ds);
    	dataDisplayGroup.setNumberOfObjectsPerBatch(DEFAULT_OBJECS_PER_BATCH);
    }	

    public String rowColor() {
		// Even indexes get the highlight class, so the first row is highlighted and rows alternate
		// from there.
		if(index%2 == 0)
			return HILIGHT_CLASS;
		return NORMAL_CLASS;
    }    
    
    public String getMouseOut() { 
		  // Mouse-out restores the class the row was drawn with, undoing the "selected" class set
		  // on mouse-over.
		  String color = rowColor();
		  return "javascript:this.className='"+color+"';"; 
    }
     
    public String getMouseOver() {
    	return "javascript:this.className='selected';"; 
    } 

    public String pageLabelText() {
		return "Page";
    }
    
    public String ofLabelText() {
    	return "of";
    }
    
    public String recordsFoundLabelText() {
    	return "Record(s) Found";
    }
    
    public String backImageToUse() {
		return super.cvSession().applicationResourcePath_ImageURL() + backImage;
    }    
    
	public WOComponent prevAction() 
	{
		return (WOComponent) dataDisplayGroup.displayPreviousBatch();
	}
		
	public WOComponent nextAction()
	{
		return (WOComponent) dataDisplayGroup.displayNextBatch();
	}	
	
	public String sectionHeadingTitleWithCount(String resource, NSArray array) {
		// A null array counts as zero, so the heading still formats.
		int count = (array != null) ? array.size() : 0;
		return super.getLocalizedResourceWithReplacementText(resource, count);
	}

	public String numberText() {
		StringBuffer sb = new StringBuffer();
		int indexForBatch; 				
		if(dataDisplayGroup != null) 
			indexForBatch = index + (dataDisplayGroup.numberOfObjectsPerBatch()*(dataDisplayGroup.currentBatchIndex() - 1));
		else
			indexForBatch = index;
		sb.append(indexForBatch+1);
		sb.append(". ");
		return sb.toString();
	}
	
	public WOComponent invalidRequestPage() {			
		WOComponent nextPage = null;
		StringBuffer comments = new StringBuffer();
		UserInformation userToInactivate = null;
		// The change is made in a separate action editing context, locked for the duration, with
		// the user copied into it as a local instance so the save happens there and not in the
		// session's context.
		EOEditingContext ec = EOFactory.actionEditingContext();
		ec.lock();
		try {
			userToInactivate = activeUser(); 
			userToInactivate = (UserInformation)EOUtilities.localInstanceOfObject(ec, userToInactivate);
			userToInactivate.inActivate();
			ec.saveChanges();
			logger.info(" User with loginId - " +  userToInactivate.login() + " and  repository - " + userToInactivate.ownerSite().referenceKey() + " have been locked."); 
			UserActivityLog.logUpdateUser(userToInactivate);
			nextPage = pageWithName(SimpleMessagePage.class);
			((SimpleMessagePage) nextPage).setMessageTitle(getLocalizedResource("INVALID_REQUEST_MESSAGE_HEADER"));
			((SimpleMessagePage) nextPage).setMessageDetails(getLocalizedResource("INVALID_REQUEST_MESSAGE_DETAILS"));
			// The same comment text goes to the security audit log, with the client IP address,
			// and to the application log.
			comments.append("USER ACCOUNT INACTIVATED - REASON: Unauthorized action performed. ");
			comments.append("  USERLOGIN = ").append(userToInactivate.login()).append(" REPOSITORY = ").append(userToInactivate.ownerSite().referenceKey());
			SecurityAuditLog.info(SecurityAuditLog.SecurityAction.USER_INACTIVATED, activeLocale(), userToInactivate.ownerSite(), userToInactivate, comments.toString(), clientIpAddress());
			logger.info(comments.toString());
		} finally { 
			ec.unlock();			  
			logger.info(" Terminating session" + (userToInactivate != null ? " of user with loginId - " + userToInactivate.login() : "") + ".");
			// The finally block unlocks the context and terminates the session even when
			// inactivation or saving fails; in that case the exception propagates instead of the
			// message page being returned.
			cvSession().terminate();
		} 
		return nextPage; 
	}

}
