/*
 * Builds and drives the admin main navigation bar. On construction it collects, in display order,
 * the menu keys the current session may see into sections. menuItem holds the key of the item
 * being rendered or clicked. For rendering, buttonText maps that key through resourceMap to a
 * resource key, and buttonClass picks the selected or normal style by comparing it with the tab
 * stored in the session. On a click, actionToUse stores the key in the session and returns the
 * matching page, so the selection survives into the next page. Visibility combines
 * CVSecurityProvider rules looked up under _className with site and role checks from the base
 * page.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.tasks.TaskList;
import com.renrevia.admin.user.UserInfo;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSMutableArray;
import com.webobjects.foundation.NSMutableDictionary;

public class MainNavBar extends AdminBasePage {

	public MainNavBar(WOContext context) {
		super(context);

		// _className must be set before generateSectionsArray runs, because every
		// CVSecurityProvider.authorize call uses it as the name the rule is looked up under.
		_className = "MainNavBar";

		// sections already exists here, since field initializers run after super(context) and
		// before the rest of the constructor body. The list is built once per component instance
		// and is not rebuilt later.
		generateSectionsArray();
	}

	/**
	 * Menu keys the session may see, in display order; each entry is one of the *_ON_KEY strings.
	 */
	public NSMutableArray sections = new NSMutableArray();
	/**
	 * Copied into currentIndexSelected when isOn finds that menuItem is the stored tab.
	 */
	public int imageIndex = 0;
	/**
	 * Key of the item being rendered or acted on; actionToUse, setCurrentTab, isOn and buttonText
	 * all read it.
	 */
	public String menuItem = null;

	// key values used to keep track of the menu item selected.
	public static final String INBOX_ON_KEY = "goInbox";
	public static final String SEARCH_ON_KEY = "goSearchHome";
	public static final String CONTENT_ON_KEY = "goContentHome";
	public static final String COLLABORATION_ON_KEY = "goCollaborationHome";
	public static final String USERS_ON_KEY = "goUserHome";
	public static final String DESIGN_ON_KEY = "designHome";
	public static final String RESPONSES_ON_KEY = "goReportHome";
	public static final String ADMIN_ON_KEY = "goToManagementHome";
	public static final String SELECTED_STYLE="mainNavItemSelected";
	public static final String MAIN_STYLE="mainNavItem";

	/**
	 * create the items in order that we have permission to see.
	 */
	public void generateSectionsArray() {
		// The order of these checks is the order of the bar. The search tab also needs content
		// permission, so it never appears without the content tab that follows it.
		if( showInbox() )
			sections.addObject(INBOX_ON_KEY);
		
		if( getShowSearchTab() && canViewContent() )
			sections.addObject(SEARCH_ON_KEY);
		
		if( canViewContent() )
			sections.addObject(CONTENT_ON_KEY);
		
		if( canViewCollaboration() )
			sections.addObject(COLLABORATION_ON_KEY);
		
		if( canViewUser() )
			sections.addObject(USERS_ON_KEY);
		
		if( canViewDesign() )
			sections.addObject(DESIGN_ON_KEY);
		
		if( canViewManagementMenu() )
			sections.addObject(ADMIN_ON_KEY);
	}
	
	/**
	 * Returns true only when RENREVIA_URL_FOR_SEARCH has at least one character and this is not the
	 * system site.
	 */
	public boolean getShowSearchTab(){
	    boolean hideSearchBox = true;
	    String url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
	        if(url == null || url.length() < 1) hideSearchBox = false;
	        if(super.isSystemSite()) {
	           hideSearchBox = false;
	        }
	    return hideSearchBox;
    }
	
	private NSMutableDictionary _resourceMap = null;
	public NSMutableDictionary resourceMap() {
		// Built on first use and kept for the life of this component. Each dictionary key is a
		// menu key, and its value is the resource key for that menu's label.
		if (_resourceMap == null) {
			_resourceMap = new NSMutableDictionary();

			_resourceMap.setObjectForKey("MAINNAVBAR_INBOX_MENU", INBOX_ON_KEY );
			_resourceMap.setObjectForKey("MAINNAVBAR_SEARCH_MENU", SEARCH_ON_KEY );
			_resourceMap.setObjectForKey("MAINNAVBAR_CONTENT_MENU", CONTENT_ON_KEY );
			_resourceMap.setObjectForKey("MAINNAVBAR_FEEDBACK_MENU", COLLABORATION_ON_KEY );
			_resourceMap.setObjectForKey("MAINNAVBAR_USER_MENU", USERS_ON_KEY );
			_resourceMap.setObjectForKey("MAINNAVBAR_REPOSITORY_MENU", DESIGN_ON_KEY );
			_resourceMap.setObjectForKey("MAINNAVBAR_TOOLS_MENU", ADMIN_ON_KEY );
		}
		return _resourceMap;
	}
	/**
	 * Compares menuItem with each key without regard to case, so "GOINBOX" still opens the task
	 * list. Returns null when menuItem is null or matches none of the seven keys.
	 */
	public WOComponent actionToUse() {

		WOComponent nextPage = null;
		if (menuItem != null) {
			// The tab is stored for any non-null menuItem before dispatch, even one that matches
			// no page, so isOn marks it as selected on the next render.
			setCurrentTab();
			if (menuItem.equalsIgnoreCase(INBOX_ON_KEY)) {
				nextPage = goInbox();

			} else if (menuItem.equalsIgnoreCase(SEARCH_ON_KEY)) {
				nextPage = goSearchHome();

			} else if (menuItem.equalsIgnoreCase(CONTENT_ON_KEY)) {
				nextPage = goContentHome();

				// feedback section
			} else if (menuItem.equalsIgnoreCase(COLLABORATION_ON_KEY)) {
				nextPage = goCollaborationHome();

			} else if (menuItem.equalsIgnoreCase(USERS_ON_KEY)) {
				nextPage = goUserHome();

			} else if (menuItem.equalsIgnoreCase(DESIGN_ON_KEY)) {
				nextPage = designHome();

			} else if (menuItem.equalsIgnoreCase(ADMIN_ON_KEY)) {
				nextPage = goToManagementHome();
			}			
		}

		return nextPage;
	}
	
	public static final String CURRENTNAVTABKEY = "CURRENTTABVALUE";
	/**
	 * The session, not this component, holds the selection, so a new MainNavBar on the next page
	 * still knows which tab is active; each call overwrites the previous tab.
	 */
	public void setCurrentTab(){
		session().setObjectForKey(menuItem, CURRENTNAVTABKEY);
	}
	
	private Integer currentIndexSelected = null;
	/**
	 * True only when the stored tab equals menuItem exactly, case included, unlike the
	 * case-insensitive match in actionToUse. Before any tab has been stored, the lookup gives null
	 * and every item is off. A match also records imageIndex in currentIndexSelected.
	 */
	public boolean isOn() {
		boolean result = false;
		String currentTab = (String)session().objectForKey(CURRENTNAVTABKEY);

		if ( currentTab!=null && currentTab.equals(menuItem) ) {
			result = true;
			this.currentIndexSelected = new Integer(imageIndex);		
		} 
		return result;
	}

	/**
	 * Returns the resource key, such as MAINNAVBAR_INBOX_MENU, rather than text; menuItem must be
	 * one of the seven keys in resourceMap for the lookup to find a value.
	 */
	public String buttonText() {
		return resourceMap().objectForKey(menuItem).toString();
	}
	
	/**
	 * Goes through isOn, so styling an item can also update currentIndexSelected.
	 */
	public String buttonClass(){
		if (isOn()) {
			return SELECTED_STYLE;
		} else {
			return MAIN_STYLE;
		}
	}

	public WOComponent designHome() {
		WOComponent nextPage = pageWithName("DesignHome");
		return nextPage;
	}
	public WOComponent goInbox() {
	  TaskList nextPage = (TaskList)pageWithName("TaskList");
	  nextPage.setDisplayGroupsBatch(1,1);
	  return nextPage;
	}
	public WOComponent goConfiguration() {
		WOComponent nextPage = pageWithName("ConfigurationHome");
		return nextPage;
	}
	public WOComponent goUserHome() {
		WOComponent nextPage = pageWithName("UserHome");
		return nextPage;
	}
	public WOComponent goSupportHome() {
		return null;
	}
	
	public WOComponent goLogout(){
		return pageWithName("LogOut");
	}
	public WOComponent goCollaborationHome() {
		WOComponent nextPage = pageWithName("CollaborationHome");
		return nextPage;
	}
	
	public WOComponent goSearchHome() {
	    RenreviaSearchResults isr = (RenreviaSearchResults)pageWithName("RenreviaSearchResults");
	    isr.emptyRequest(context().request());
	    return isr;
	}
	
	public WOComponent goContentHome(){
		WOComponent nextPage = pageWithName("ContentHome");
		return nextPage;
	}

	public boolean canViewDesign() {
		boolean result = CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewDesign");
		return result;
	}
	public boolean canViewConfiguration() {
		return super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin();
	}
	/**
	 * The user tab needs the canViewUser rule plus either system-site permission or a super user
	 * or admin session.
	 */
	public boolean canViewUser() {
		return CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewUser") && ( systemSitePermission() || ( (CVSession)session()).isSuperUserOrAdmin());
	}
	public boolean canViewCollaboration() {
		return CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewCollaboration") && systemSitePermission();
	}
	/**
	 * Unlike the other tabs, the inbox does not consult CVSecurityProvider; it needs system-site
	 * permission and tasks being enabled.
	 */
	public boolean showInbox() {
		return systemSitePermission() && super.enableTasks();
	}
	public boolean canViewContent() {
		return CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewContent") && systemSitePermission();
	}
	public boolean canViewSupport() {
		return CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewSupport") && systemSitePermission();
	}
	public boolean canViewMyAccount() {
		// My Account is offered to every session user except the super user.
		return !super.cvSession().isSuperUser();
	}	
	public WOComponent goMyAccount() {
		// Opens UserInfo on a wrapper around the session's active user, switched into my-account
		// mode.
		UserXMLWrapper wrapper = new UserXMLWrapper();
		wrapper.setUser(((CVSession) session()).activeUser());
		UserInfo nextPage = (UserInfo) pageWithName("UserInfo");
		nextPage.useWrapper(wrapper);
		nextPage.useMyAccount(true);
		return nextPage;
	}	
	public WOComponent goToDataHome() {
		WOComponent nextPage = pageWithName("DataHome");
		return nextPage;
	}
	
	public WOComponent goToManagementHome() {
		WOComponent nextPage = pageWithName("ManagementHome");
		return nextPage;
	}
	
	public boolean canViewManagementMenu() {
		return CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewManagementMenu");
	}
	
    public WOComponent goToHelp(){
        CVHelp nextPage = (CVHelp)pageWithName("CVHelp");
        String result = "";
        // Help is keyed by the name of the page currently in the context; with no page the key is
        // an empty string.
        WOComponent currentComponent = context().page();
        if(currentComponent != null){
            result = currentComponent.name();
        }
        nextPage.setFileKey(result );
        
        return nextPage;
    }

	public boolean canViewDataMenu() {
		return CVSecurityProvider.authorize(( (CVSession) session()),_className, "canViewDataMenu") && systemSitePermission();
	}

    public String finddocerr = "";
    public String getFindLeft(){
        // Image URLs are the session's image resource path with the file name appended.
        String ret =  cvSession().applicationResourcePath_ImageURL()+"findLeft.gif"; 
        return ret;
    }
    public String getFindRight(){
        String ret =  cvSession().applicationResourcePath_ImageURL()+"findRight.gif"; 
        return ret;
    }


}
