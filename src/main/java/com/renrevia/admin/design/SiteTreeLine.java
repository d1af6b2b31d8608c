/*
 * Renders one row of the site tree and turns that row's site into the actions an administrator can
 * take on it: view, edit, add a child site, or delete. The three permission checks share one
 * pattern: grant only when the session's role permission holds and the site is among the user's
 * allowed sites, cache a positive answer, and let super users, admins and support staff through
 * regardless. The action methods read the row's site from nodeData and return the next page. On
 * failure they return a Message page that links back to SiteList.
 */
package com.renrevia.admin.design;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.model.utilities.logs.audit.ViewActivityLog;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.CVGenericTreeLine;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.renrevia.services.wrappers.SiteWrapper;
import com.renrevia.services.wrappers.SiteXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

public class SiteTreeLine
		  extends CVGenericTreeLine implements IDeletableContentContainer {
	
	/**
	 * Set from the row's node by confirmDeletion and again by deleteAction, so each action works
	 * on the node's current object.
	 */
	private Site siteToDelete;
	private static final String _className = "SiteTreeLine";	
	
	/**
	 * Each of these flags is set only when its check grants access, so a denied result is computed
	 * again on the next call.
	 */
	private boolean alreadyProcessView = false;
	private boolean alreadyProcessModify = false;
	private boolean alreadyProcessDelete = false;
	private boolean _canView = false;	
	private boolean _canModify = false;
	private boolean _canDelete = false;	
	 	
    public SiteTreeLine(WOContext context) {
        super(context);
        siteToDelete = null;
    }
    
    public String hyperlinkText() {
    	return ((CVSession)session()).getLocalizedResource("SITETREELINE_BACKPAGE");
    }    
    
    /**
     * Needs the canViewViews role permission and membership of the row's site in the user's
     * allowed sites. Any failure is logged and counts as not granted.
     */
    public boolean canView() {
    	
    	if(!alreadyProcessView) {
    	
    		try {
		    	Site site = (Site) nodeData.getObject();
		    	NSArray sites = ((CVSession)session()).allowedSitesForActiveUserFull();
		    	boolean canViewSites =  CVSecurityProvider.authorize((CVSession)session(), "SecurityBasePage", "canViewViews");
		    	
		    	if(canViewSites && sites!=null && sites.containsObject(site)){
		    		  _canView  = true;
		    		  alreadyProcessView = true;
		    	}
		    	
    		} catch (Throwable exception) {
    			ExceptionLogWriter.logException(exception, ("SiteTreeLine.canView() Problem determining if the user can view sites."));
    		}
    	}
		// The super user, admin or support override is applied after the cache, so it is never
		// stored in _canView.
		return 	_canView || ((CVSession)session()).isSuperUserOrAdminOrSupport();    	
    }
        
    /**
     * Same pattern as canView, but against the canModifyViews permission. Its result also becomes
     * the edit flag passed to the SiteEdit wrappers.
     */
    public boolean canModify(){
    	
    	if(!alreadyProcessModify) {    
	    	try {
		    	Site site = (Site) nodeData.getObject();
		    	NSArray sites = ((CVSession)session()).allowedSitesForActiveUserFull();
		    	boolean canModifySites =  CVSecurityProvider.authorize((CVSession)session(), "SecurityBasePage", "canModifyViews");
		    	
		    	if(canModifySites && sites!=null && sites.containsObject(site)){
		    		  _canModify  = true;
		    		  alreadyProcessModify = true;
		    	}
		    	
	    	} catch (Throwable exception) {
				ExceptionLogWriter.logException(exception, ("SiteTreeLine.canModifySite() Problem determining if the user can modify sites."));
	    	}
	    }
    	return 	_canModify || ((CVSession)session()).isSuperUserOrAdminOrSupport();    	
    }
    
    public boolean canDelete() {
    	
		if(!alreadyProcessDelete) {		    	
	    	try {
		    	Site site = (Site) nodeData.getObject();
		    	NSArray sites = ((CVSession)session()).allowedSitesForActiveUserFull();
		    	boolean canDeleteViews = CVSecurityProvider.authorize((CVSession)session(), "SecurityBasePage", "canDeleteViews");
		    	
		    	if(canDeleteViews && sites!=null && sites.containsObject(site)){
		    		
		    		//- Registered views need a separate permission to be deleted
		    		if(site.isRegisteredView()){
		    			_canDelete = CVSecurityProvider.authorize((CVSession)session(), "SiteTreeLine", "canDeleteRegisteredViews");	
		    		}
		    		else{
		    			_canDelete = true;
		    			alreadyProcessDelete = true;
		    		}
		    		
		    	}	    		    	
	    	} 	catch (Throwable exception) {
			    ExceptionLogWriter.logException(exception, ("SiteTreeLine.canDelete() Problem determining if the user can delete subsites."));
		    }
	    }
    	return _canDelete || ((CVSession)session()).isSuperUserOrAdminOrSupport() ; 
    }
    
    /**
     * Can not view root site
     */
    public boolean allowedToView() {
    	
	    
		// The view link needs either view or modify rights and is always hidden for the root site,
		// even for super users.
		return (canView() || canModify()) && !isRootSite();
    }
    
    public boolean canDeleteSubsite(){

		
		// A node without a parent, the top of the tree, can be deleted only by super users, admins
		// or support. Every other node falls back to canDelete.
		if (nodeData.getParentNode() == null) 
		    			return ((CVSession)session()).isSuperUserOrAdminOrSupport(); 
				else
				    	return canDelete();	
    }

	
	/**
	 * Builds the confirmation page and registers this row as the container for the delete.
	 * Aborting returns to SiteList. The message chosen tells the user whether the site is a
	 * registered view. If any step throws, null is returned.
	 */
	public WOComponent confirmDeletion() {
		DeleteConfirmationPage nextPage = null;	
		try {						
			siteToDelete = (Site) nodeData.getObject();
			nextPage = (DeleteConfirmationPage) pageWithName("DeleteConfirmationPage");
			nextPage.useDeletableContentPage(this);
			nextPage.useAbortDeleteRedirect(pageWithName("SiteList"));
			
			if (!siteToDelete.isRegisteredView()) {
				nextPage.useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("DELETECONFIRMATIONPAGE_SITE_DELETE_MSG"));
			} else
				nextPage.useDeleteConfirmationMessage(((CVSession)session()).getLocalizedResource("DELETECONFIRMATIONPAGE_REGISTERED_SITE_DELETE_MSG"));
			
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "SiteTreeLine.confirmDeletion()");		
		}
		return nextPage;
	}
	

	
    /**
     * A registered view first loses every user whose default subsite is this site. Each of those
     * users is prepared and deleted in the same editing context, so they are saved together with
     * the site in one saveChanges. After a successful save, refaultAllObjects makes later reads in
     * this session fetch fresh data.
     */
    public WOComponent deleteAction() {
		WOComponent nextPage = null;
		EOEditingContext ec = cvSession().defaultEditingContext();
		try {			
			siteToDelete = (Site) nodeData.getObject();
			if (siteToDelete.isRegisteredView()) {
				SiteXMLWrapper wrapper = new SiteXMLWrapper();				
				wrapper.setSite(siteToDelete);
				// Copies the users into a new mutable array before the loop deletes objects from
				// the editing context.
				NSMutableArray usersToBeDeleted = new NSMutableArray(UserInformation.usersWithDefaultSubSite(cvSession().defaultEditingContext(), siteToDelete));
				if (usersToBeDeleted != null && usersToBeDeleted.count() > 0) {
					for (int i = 0; i < usersToBeDeleted.count(); i++) {
						UserInformation user = (UserInformation)usersToBeDeleted.objectAtIndex(i);
						user.prepareForDeletion();
						ec.deleteObject(user);
					}
				}
			} 
			
			//Log Delete Subsite
			ViewActivityLog.logDeleteView(siteToDelete);

			siteToDelete.prepareForDeletion();
			ec.deleteObject(siteToDelete);
			ec.saveChanges();
			ec.refaultAllObjects();
			nextPage = pageWithName("SiteList");			
		} catch(CVDatabaseException dbException) {
			dbException.appendLogInfo("SiteTreeLine.deleteSite() problem deleting a site");
			ExceptionLogWriter.logException(dbException,dbException.loggedInfo(),cvSession().defaultEditingContext());								
			// Revert drops the pending user and site deletions so the session's editing context is
			// not left half-deleted.
			ec.revert();
			nextPage = (Message)pageWithName("Message");
			((Message)nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(((CVSession)session()).getLocalizedResource("SITETREELINE_ISSUE"));
			((Message) nextPage).useMessage(((CVSession)session()).getLocalizedResource("SITETREELINE_USERMESSAGE"));		
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "SiteTreeLine.deleteSite() problem deleting a site",cvSession().defaultEditingContext());
			ec.revert();
			nextPage = (Message)pageWithName("Message");
			((Message)nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(((CVSession)session()).getLocalizedResource("SITETREELINE_ISSUE"));
			((Message) nextPage).useMessage(((CVSession)session()).getLocalizedResource("SITETREELINE_USERMESSAGE"));		
		}
		return nextPage;
	}
	
    
	
	/**
	 * Wraps the site's schema owner for the active locale and copies the site's tags, registration
	 * flag, reference key and edit right into a SiteXMLWrapper for SiteEdit. The tree's top
	 * component goes along so the editor can return to it.
	 */
	public WOComponent  editAction() {
		WOComponent nextPage = null;
		try {			
			Site site = (Site) nodeData.getObject();
			SiteWrapper siteWrapper = new SiteWrapper();			
			siteWrapper.wrapSchemaOwner(cvSession().defaultEditingContext(), ((CVSession)session()).activeLocale(), site);
			nextPage = (SiteEdit) pageWithName("SiteEdit");
			SiteXMLWrapper wrapper = new SiteXMLWrapper();			
			wrapper.setSiteWrapper(siteWrapper);
			wrapper.setSite(site);
			
			if (site.tagsAssignedToView() != null) {
				// The tags are copied into a mutable array, so changes made while editing work on
				// the copy and not on the array the site returned.
				wrapper.setSelectedTags(new NSMutableArray(site.tagsAssignedToView()));
			}
			wrapper.setSelfRegistration(site.isRegisteredView());
			wrapper.setCanEditProperty(canModify());
			wrapper.setTreePage(parentComponent());
			wrapper.setSiteReferenceKey(site.referenceKey());
			((SiteEdit)nextPage).useWrapper(wrapper);			
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "SiteTreeLine.editAction() Problem setting up wrapper for editing site");
			cvSession().defaultEditingContext().revert();
			nextPage = (Message)pageWithName("Message");
			((Message)nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(((CVSession)session()).getLocalizedResource("SITETREELINE_ISSUE"));
			((Message) nextPage).useMessage(((CVSession)session()).getLocalizedResource("SITETREELINE_USERMESSAGE"));		
		}
		return nextPage;
	}
	
	/**
	 * Root site does not have a parent.  
	 * @return true if this is the root site
	 */
	public boolean isRootSite() {

	    Site site = (Site) nodeData.getObject();
	    boolean result = false;
	    
	    // A site counts as root only when it has no parent. Note that canDeleteSubsite looks at
	    // the tree node's parent rather than the site's.
	    if (site.parent() == null) {
	        result = true;
	    }
	    
	    return result;

	}
	public WOComponent addSubSite() {
		WOComponent nextPage = null;
		try {			
			Site site = (Site) nodeData.getObject();		
	     	// The constructor argument true marks a wrapper for a new site, and the row's site
	     	// becomes the parent of that new child.
	     	SiteXMLWrapper wrapper = new SiteXMLWrapper(true);
			wrapper.setParentSite(site);	
			wrapper.setCanEditProperty(canModify());
			wrapper.setTreePage(parentComponent());
			nextPage = pageWithName("SiteEdit");
			((SiteEdit)nextPage).useWrapper(wrapper);
		} catch (Throwable exception) {
			ExceptionLogWriter.logException(exception, "SiteTreeLine.editAction() Problem setting up wrapper for editing a site");
			cvSession().defaultEditingContext().revert();
			nextPage = (Message)pageWithName("Message");
			((Message)nextPage).useHyperlinkData(hyperlinkText(), "SiteList");
			((Message) nextPage).useTitle(((CVSession)session()).getLocalizedResource("SITETREELINE_ISSUE"));
			((Message) nextPage).useMessage(((CVSession)session()).getLocalizedResource("SITETREELINE_USERMESSAGE"));		
		}
		return nextPage;
	}
	
	   /**
	    * Walks up parent() to the outermost component, which is the tree page. If this row has no
	    * parent, the first parent() call is made on null, the error is logged, and null is
	    * returned.
	    */
	   public WOComponent parentComponent() {
		
	        WOComponent parentTreeComponent = parent();
	        try {            
	            while(parentTreeComponent.parent() != null) {
	                parentTreeComponent = parentTreeComponent.parent();
	            }
	                         
	        } catch (Throwable e) {
	            ExceptionLogWriter.logException(e, "SiteTreeLine.parentComponent()");
	        }
	        return parentTreeComponent;
    }	
	
}
