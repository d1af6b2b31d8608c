/*
 * Lists the stylesheets either of one selected content channel or, with no channel, every
 * stylesheet of the active site, and routes the list's actions. The list is fetched once and kept
 * for the life of the page. Delete goes through a confirmation page with this list as the
 * container. After a delete, a fresh StylesheetList for the same channel is built, so the new page
 * fetches the list again. Add, cancel and the page title all depend on a selected content channel.
 */
package com.renrevia.admin.design;

import com.renrevia.admin.application.AdminListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Stylesheet;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.DeleteConfirmationPage;
import com.renrevia.services.components.IDeletableContentContainer;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

public class StylesheetList extends AdminListPage implements INavigationForm, IDeletableContentContainer {

	/**
	 * Cached result of stylesheetList(). It stays null until the first successful fetch and is
	 * never cleared afterwards.
	 */
	private NSArray stylesheetList = null;
	public Stylesheet currentStylesheet = null;
	/**
	 * Null means the page shows every stylesheet for the site. Add, cancel and pageTitle need it
	 * set.
	 */
	private ContentChannel selectedContentChannel = null;
	private Stylesheet _deleteStyleSheet = null;
	public boolean launchPageListWindow = false;
	/**
	 * Guards deleteAction so this page instance deletes at most once. A repeat call returns null.
	 */
	private boolean deleteHasOccurred = false;
	private NSArray pagesForPopup = null;	
	private static final String _className = "StylesheetList";
	
    public StylesheetList(WOContext context) {
        super(context);
    }

    /**
     * This should be called before the first stylesheetList() call, because the cached list is not
     * rebuilt when the channel changes.
     */
    public void useSelectedContentChannel(ContentChannel contentChannelForStylesheets){
    	
    	selectedContentChannel = contentChannelForStylesheets;    	
    }
    
    public boolean canModifyStylesheet(){
    	
    	return CVSecurityProvider.authorize((CVSession)session(), _className, "canModifyStylesheet");
    }
    
    public boolean showContentChannelReselectionOption(){

    	return (selectedContentChannel != null);    	
    }    
    
    public boolean canDeleteStylesheet(){
    	
    	return CVSecurityProvider.authorize((CVSession)session(), _className, "canDeleteStylesheet");
    }
    
	public String stylesheetName() {
		
		return currentStylesheet.name(((CVSession)session()).activeLocale());
	}
	
	public String stylesheetType() {
		String type = null;
		try {

		    if (currentStylesheet.lookupCode() != null) {
		        type = currentStylesheet.lookupCode().name(((CVSession) 
		                session()).activeLocale());
            }
			
		} catch(Throwable t) {
			ExceptionLogWriter.logException(t, 
			        "StylesheetList.stylesheetType()");		
		}
		
		// Returns an empty string when the stylesheet has no lookup code or the lookup fails, so
		// the template never gets null.
		return type == null ? "" : type;
	}
	
	/**
	 * With a channel, the channel supplies stylesheets localized for the active locale and site.
	 * Without one, every stylesheet of the active site is fetched. If the fetch throws, an empty
	 * array is returned and nothing is cached, so the next call tries again.
	 */
	public NSArray stylesheetList() {
		
	    NSArray results = new NSArray();
	    
		try {
	
		    if (stylesheetList == null) {
		        
		        if (selectedContentChannel != null) {
		            
			        stylesheetList = selectedContentChannel.allLocalizedStylesheets(
			                ((CVSession)session()).activeLocale(), 
			                ((CVSession)session()).activeSite());
			    } else {
		            stylesheetList = 
		                Stylesheet.allHeterogeneousStylesheetsForSite(
		                        cvSession().defaultEditingContext(), 
		                        ((CVSession) session()).activeSite());
			    }
		    } 
		    
		    results = stylesheetList;
		    		    
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "StylesheetList.stylesheetList()");
		}
				
		return results;
	}
	
	
	
    public boolean hasStylesheets() {
	    
		boolean result = false;
		
		NSArray temp = stylesheetList();
		
		if (temp != null && temp.count() > 0) {
			result = true;
		}
		
		return result;
	}  
			

	public void usePagesForPopup(NSArray pageList) {
		pagesForPopup = pageList;
	}   		


	/**
	 * Without a selected channel, the StylesheetProperty page is returned without being given any
	 * stylesheet.
	 */
	public WOComponent editAction() {
	    
		WOComponent nextPage = pageWithName("StylesheetProperty");
		try {						
			if (selectedContentChannel != null) {
				((StylesheetProperty)nextPage).useStylesheetWithContentChannel(currentStylesheet, selectedContentChannel);
			}
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "StylesheetList.editAction()");		
		}
		
		return nextPage;
	}  	

	public WOComponent confirmDeletion() {
	    
	    // Remembers the row's stylesheet, because currentStylesheet changes as the list is
	    // iterated.
	    _deleteStyleSheet = currentStylesheet;
		DeleteConfirmationPage nextPage = 
		    (DeleteConfirmationPage) pageWithName(
		            "DeleteConfirmationPage");
		nextPage.useDeletableContentPage(this);

		nextPage.useDeleteConfirmationMessage(
		        ((CVSession)session()).getLocalizedResource(
		                "DELETECONFIRMATIONPAGE_STYLESHEET_DELETE_MSG"), 
		                _deleteStyleSheet);
							
		return nextPage;
	}

	public WOComponent deleteAction() {
	    
		EOEditingContext editingContext = cvSession().defaultEditingContext();
		WOComponent nextPage = null;
		
		// The flag is set before any work, so a delete that fails on this instance also blocks any
		// retry from it.
		if (!deleteHasOccurred) {
		try {						
				deleteHasOccurred = true;
			
				_deleteStyleSheet.prepareForDeletion();
		        
				// The follow-up list is built before the delete is saved, and it is handed the
				// same channel.
				nextPage = pageWithName("StylesheetList");
				((StylesheetList)nextPage).useSelectedContentChannel(selectedContentChannel);
			    
				editingContext.deleteObject(_deleteStyleSheet);
				editingContext.saveChanges();
			} catch (CVDatabaseException dbException) {
				editingContext.revert();
	             
				Locale activeLocale = 
				    ((CVSession) session()).activeLocale();
	             
				dbException.appendLogInfo(
				        "StylesheetList.deleteAction(). " +
				        "Error deleting stylesheet from list.");
				        
				// The error number is passed with the exception to ExceptionHandler, which
				// supplies the logged entry and the user message.
				dbException.setErrorNumber(3110);
				ExceptionHandler exceptionHandler = 
				    new ExceptionHandler(dbException);
	             
				exceptionHandler.logException(editingContext);
	             
				nextPage = pageWithName("Message");
				
				((Message)nextPage).useTitle(
				        exceptionHandler.resourceForKey(
				                "STYLESHEET_SAVE_TITLE", activeLocale));
				                
				((Message)nextPage).useMessage(
				        exceptionHandler.userMessage(activeLocale));
				        
				((Message)nextPage).useHyperlinkData(
				        exceptionHandler.resourceForKey(
				                "PREVIOUS_PAGE_RETURNTEXT", activeLocale), 
				                this);
				                
				editingContext.revert();
			}
		}	
		
		return nextPage;
	}		
  
	public WOComponent addAction() {
	    
	    WOComponent nextPage = null;
	    
		try {	
			// Adding needs a channel. Without one, the method returns null.
			if (selectedContentChannel != null) {
				nextPage = pageWithName("StylesheetProperty");
				((StylesheetProperty)nextPage).useStylesheetWithContentChannel(null, selectedContentChannel);

			} 
			
		} catch (Exception e) {
			ExceptionLogWriter.logException(e, "StylesheetList.addAction()");		
		}		
		
		return nextPage;
	}
	
	/**
	 * Goes back to the content channel list filtered by the selected channel's lookup code.
	 * selectedContentChannel must be non-null here, or this throws.
	 */
	public WOComponent cancelAction()
	{
		ContentChannelList nextPage = (ContentChannelList)pageWithName("ContentChannelList");
		nextPage.setLookupCode(selectedContentChannel.lookupCode());
		return nextPage;
	}		

	/**
	 * Matches the action name after trimming and upper-casing, so " addAction " selects addAction.
	 * Any other value, or null, returns null.
	 */
	public WOComponent processForm(String actionChoice)
	{
	    
		WOComponent nextPage = null;
		
		if (actionChoice != null) {
			if (actionChoice.trim().toUpperCase().equals("ADDACTION")) {
				nextPage = addAction();
			} else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
				nextPage = cancelAction();
			} 
		}
		
		return nextPage;
	}
	
    public void launchPageRefPage() {
    	
    	// Public flag for the template. Nothing in this class resets it.
    	launchPageListWindow = true;
	}

    /**
     * Joins the channel name and the localized list title with one space. For example, a channel
     * named "News" gives "News" followed by a space and the title. It needs a selected channel.
     */
    public String pageTitle() {
	    
	    StringBuffer title = new 
	        StringBuffer(selectedContentChannel.name(((CVSession)session()).activeLocale()));
	    
	    title.append(" ");
	    title.append(((CVSession)session()).getLocalizedResource("STYLESHEETLIST_PAGE_TITLE"));
	    
	    return title.toString();
	}
}
