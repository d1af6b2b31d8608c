/*
 * Provides the header and frame shared by admin screens: resource paths, the repository switcher,
 * account, help and logout navigation, the search box and a lookup by document ID. The constructor
 * resolves the script and stylesheet paths and sets docid to its localized placeholder. awake runs
 * on every request cycle; it clears finddocerr and sets site to the active site, so the pop-up
 * shows the current repository. changeActiveSite takes the pop-up choice, switches the session's
 * site, resets a servlet session flag and writes a security audit entry. findDocuments turns a
 * typed document ID into a ContentReview page, or into a jAlert script stored in finddocerr for
 * the page to run.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.Session;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.admin.user.UserChangePassword;
import com.renrevia.admin.user.UserInfo;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.Site;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOMessage;
import com.webobjects.appserver.WORedirect;
import com.webobjects.foundation.NSArray;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AdminWrapper extends AdminBasePage
{
    /**
     * Bound to the repository pop-up; awake resets it to the active site, and changeActiveSite
     * copies it into selectedSite.
     */
    public Site site = null;
    /**
     * Starts as the active site; isValid checks it, and goLogout uses it to find the logout URL.
     */
    public Site selectedSite = null;
    /**
     * Filled on first use by siteArray and kept for the life of this component.
     */
    private NSArray _siteArray = null;
    /**
     * Set by isValid when no site was chosen, for the template to show an error.
     */
    public boolean siteError = false;
    public boolean showNavBar = true;
    public boolean showSiteMenu = true;
    private String searchString = "";
    private boolean hideSearchBox = false; 
    public String popupPath = "";
    /**
     * Either empty or a jAlert call built by findDocuments; awake clears it at the start of each
     * cycle.
     */
    public String finddocerr = "";
    public String jqueryJSPath = "";
    public String qtipJSPath = "";
    public String alertJSPath = "";
    public String alertCSSPath = "";
    public String contextMenuJSPath = "";
    public String contextMenuCSSPath = "";
    /**
     * Value of the document ID text field; it starts as, and returns to, the localized
     * HEADER_DOCID placeholder.
     */
    public String docid = "DocID";
    /**
     * Path to CSS file to make Diff compares nicer
     */
    private String htmlDiffCSSPath = "";

    public AdminWrapper( WOContext context ) 
    {
        super(context);

        ((Session)session()).setHyperlinkCSSClass(null);

        selectedSite = super.activeSite();
        String componentsResourcePath = CVResourcePathHelper.componentsResourcePath(context);
        popupPath = componentsResourcePath+"popup/openpopups.js";
        jqueryJSPath = CVResourcePathHelper.jqueryLibraryPath(context);
        qtipJSPath = CVResourcePathHelper.qtipLibraryPath(context);
        alertJSPath = CVResourcePathHelper.jqueryAlertsLibraryPath(context);
        alertCSSPath = componentsResourcePath+"jquery.alerts-1.1/"+"jquery.alerts.css";
        docid = getLocalizedResource("HEADER_DOCID");
        htmlDiffCSSPath = CVResourcePathHelper.htmlDiffCSSPath(context);
        
    }


public String createContentMetaTag()
{
    // The charset comes from the active locale's encoding, e.g. an encoding of UTF-8 gives
    // content="text/html;charset=UTF-8".
    return "<meta http-equiv=\"Content-Type\" content=\"text/html;charset="+super.cvSession().activeLocale().encoding()+"\" >";
}


public String localizedStyleSheetPath()
{
    return CVResourcePathHelper.localizedApplicationResourcePath_CSSURL( super.cvSession() );
}


public NSArray siteArray()
{
    // Computed once per component, so a session change to the parent sites after the first call
    // does not show here.
    if (_siteArray == null) {
        _siteArray = super.cvSession().parentSitesInSession();
    }

    return _siteArray;
}



    public String wysiwygStylesheet()
    {
    	String result = "";
    	String wysiwygPath = CVResourcePathHelper.wyiswygPath(super.cvSession());
    	
		if (wysiwygPath != null && !wysiwygPath.equals("")) {
			result = "";
		}
		
    	return result;
    }
    
public boolean canChangeSite()
{
    // The switcher appears only for super users, admins or support staff, and only while
    // showSiteMenu is true.
    return (super.cvSession().isSuperUserOrAdminOrSupport() && showSiteMenu);
}


    /**
     * Falls back from the name in the active locale, to the name in the site's default locale, to
     * the reference key when the name is blank or displayName throws. It returns "" instead of
     * null and reads the site field, which awake sets.
     */
    public String siteName()
    {
    String siteName = null;
        
    try {
        siteName = site.displayName(super.activeLocale());
        if (siteName == null || siteName.trim().length() <= 0) {
            siteName = site.displayName(site.defaultLocale());
            }
    } catch (Throwable exception) {
        // if we have problems with the displayName feature do not halt the system
        // use the reference key of the site instead.
        exception.printStackTrace();
        siteName = site.referenceKey();
        ExceptionLogWriter.logException(exception, 
                "AdminWrapper.siteName()  problem fetching the site name for site: " + site);
        }
    
    // A name of only spaces, e.g. "  ", is replaced by the reference key.
    if (siteName != null && siteName.trim().length() <= 0) {
        siteName = site.referenceKey();
        }
    
    return (siteName == null) ? "" : siteName;
    }


public String noSiteSelectionString()
{
    return super.getLocalizedResource("SITEWIDE_SELECTSITE");
}


    /**
     * Copies the pop-up choice into selectedSite. If it is non-null, switches the session's active
     * site and opens ApplicationHome; a null choice returns null with siteError set. The audit
     * text takes the old key before setActiveSite and the new key after it, e.g. "USER CHANGED
     * ACTIVE REPOSITORY. OLD = A NEW = B". Any throwable is logged and swallowed.
     */
    public WOComponent changeActiveSite()
    {
    WOComponent nextPage = null;

    // there is no binding so the selectedSite may be null
    // the validation method will inform the user of this error
    selectedSite = site;

    try {
       if (isValid()) {
           StringBuffer comments = new StringBuffer();
           comments.append("USER CHANGED ACTIVE REPOSITORY.");
           comments.append(" OLD = ").append(super.activeSite().referenceKey());
           super.cvSession().setActiveSite(selectedSite);
           nextPage = pageWithName("ApplicationHome");
           // Removes the tab key that findDocuments also sets.
           session().removeObjectForKey("CURRENTTABVALUE");
           
       // to reset the ckfinder servlet configuration and tell it to force a re-initialization for the new site
        HttpServletRequest httpServletRequest = (HttpServletRequest)context().request().userInfo().valueForKey("HttpServletRequest");
        HttpSession httpSession = httpServletRequest.getSession();
        httpSession.removeAttribute("com.renrevia.services.components.CKFinderConnectorServlet.session_initialized");

        
        // activeSite now returns the new site, because setActiveSite has already run.
        comments.append(" NEW = ").append(super.activeSite().referenceKey());
        SecurityAuditLog.info( SecurityAuditLog.SecurityAction.REPOSITORY_SWITCHED, 
                              this.activeLocale(), this.activeSite(), this.activeUser(), 
                              comments.toString(), this.clientIpAddress());        
          }
    } catch (Throwable t) { 
        ExceptionLogWriter.logException(t, "AdminWrapper.changeActiveSite()");
          }
    return nextPage;
    }

    
public boolean isValid()
{
    // Side effect: sets siteError, which the template reads.
    siteError = (selectedSite == null);
    return !siteError;
    }
    
    
    public boolean disableMyAccount()
    {
	// Disabled for everyone except super users, admins and support staff.
	return !super.cvSession().isSuperUserOrAdminOrSupport();
    }


 public WOComponent goMyAccount() 
	{
	// Opens UserInfo for the logged-in user in its own-account mode.
	UserXMLWrapper wrapper = new UserXMLWrapper(); 
	wrapper.setUser(super.activeUser());

	WOComponent nextPage = pageWithName("UserInfo");
	((UserInfo)nextPage).useWrapper( wrapper );
	((UserInfo)nextPage).useMyAccount( true );

	return nextPage;
	}


/**
 * The help key is the current page component's name. For ContentReview pages, the sender ID is
 * also stored under HelpWasClicked; it stays empty when the context or request is null.
 */
public WOComponent goToHelp()
    {
    CVHelp nextPage = (CVHelp)pageWithName("CVHelp");
    String result = "";
    WOComponent currentComponent = context().page();
    if (currentComponent != null) {
        result = currentComponent.name();
    }
    nextPage.setFileKey(result);
    if( result != null && result.endsWith("ContentReview") ){
    	String uri="";
    	if( context() != null && context().request() != null ){
    		uri=context().senderID();
    	}
    	cvSession().setObjectForKey(uri, "HelpWasClicked");
    }
    
    return nextPage;
    }


    /**
     * Defaults to the LogOut page. It redirects instead only when the selected site's
     * configuration has a non-empty LOGOUT_URL and the site is not the system site.
     */
    public WOComponent goLogout()
    {
	WOComponent ret = pageWithName("LogOut");
	if (selectedSite != null)	{  // If there is a site selected,
	   CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(selectedSite.referenceKey());
	   if (confManager != null)	{
		   if (confManager.parameterForKey("LOGOUT_URL") != null)	{
		       String lout =confManager.parameterForKey("LOGOUT_URL").getValue();
		       if (lout != null && !lout.equals("") && !selectedSite.isSystemSite())	{
			       WORedirect red = (WORedirect)pageWithName("WORedirect");
			       if (logger.isDebugEnabled()) {
    				   logger.debug("logout = " + lout);
    			   }
               	   red.setUrl(lout);
                   ret = red;
		       }
		   }
	   }
	}
	return ret;
    }


	
	
	/* ================================================================
	 * 
	 * Search methods
	 * 	 
	 */
	
	
	public String getSearchString()
	{
		return searchString;
	}
	public void setSearchString(String newval)
	{
		searchString = newval;
	}
	
	public boolean getHideSearchBox()  {
		String url;
		// Recomputed on every call, so a value set through setHideSearchBox is replaced. The box
		// is hidden when RENREVIA_URL_FOR_SEARCH is unset or empty, or on the system site.
		hideSearchBox = false;
		
		url = super.getConfigParameter("RENREVIA_URL_FOR_SEARCH");
		if(url==null || url.length()<1) {
			hideSearchBox = true;
		}
		if (super.isSystemSite()) {
			hideSearchBox=true;
		}
		return hideSearchBox;
	}
	
	public void setHideSearchBox(boolean newval) {
		hideSearchBox = newval;
	}
	
	/**
	 * Builds a RenreviaSearchResults page from searchString after emptying the current request on
	 * it.
	 */
	public WOComponent searchAction()
	{
		RenreviaSearchResults isr = (RenreviaSearchResults)pageWithName("RenreviaSearchResults");
		isr.emptyRequest(context().request());
		isr.setSearchString(searchString, null, "", context().request(), true, false, false);
		return isr;
	}
	
	public String getLogout() {
		String ret;
		ret = getLocalizedResource("MAINNAVBAR_LOGOUT");
		return ret; 
	}
	
	public String getHelp() {
		String ret;
		ret = getLocalizedResource("SITE_WIDE_HELP");
		return ret; 
	}
	
	public String getMyaccount() {
		String ret;
		ret = getLocalizedResource("MAINNAVBAR_MYACCOUNT_MENU");
		return ret; 
	}
	
	public String getActiveRepositoryLabel() {
		String ret;
		ret = getLocalizedResource("HEADER_ACTIVE_REPOSITORY");
		return ret;
	}
	
	public String getActiveSiteName() {
		String ret = "";
		// Uses the siteName(Site) overload, so the result is wrapped in nobr tags.
		ret = siteName(activeSite());
		return ret; 
	}
	
    public String welcomeMessage(){
   		// The localized label is a format string filled with first name then last name, e.g.
   		// "Welcome %s %s" with Ann and Lee gives "Welcome Ann Lee".
   		return String.format(getLocalizedResource("ADMINWRAPPER_WELCOME_LABEL"), super.activeUser().firstName(),super.activeUser().lastName());
    }
	
    /**
     * Same fallback order as siteName() but for a given site; a non-empty result is wrapped in
     * nobr so it does not break across lines.
     */
    public String siteName(Site site)
    {
        String siteName = null;
        
        try {
            siteName = site.displayName(super.activeLocale());
            if (siteName == null || siteName.trim().length() <= 0) {
                siteName = site.displayName(site.defaultLocale());
                }
        } catch (Throwable exception) {
            // if we have problems with the displayName feature do not halt the system
            // use the reference key of the site instead.
            exception.printStackTrace();
            siteName = site.referenceKey();
            ExceptionLogWriter.logException(exception, 
                    "AdminWrapper.siteName()  problem fetching the site name for site: " + site);
            }
        
        if (siteName != null && siteName.trim().length() <= 0) {
            siteName = site.referenceKey();
            }
        
        return (siteName == null) ? "" : "<nobr>"+siteName+"</nobr>";
        }

	
 	public WOComponent goChangePassword() 
	{
	    WOComponent nextPage;

		// Mirrors goMyAccount, but opens the password page for the logged-in user.
		nextPage = pageWithName(UserChangePassword.class);

		UserXMLWrapper wrapper = new UserXMLWrapper(); 
		wrapper.setUser(super.activeUser());
		((UserChangePassword)nextPage).useWrapper( wrapper );
		((UserChangePassword)nextPage).useMyAccount( true );
		
		return nextPage;
	}
 	
 	public boolean showChangePassword()
 	{
 		// The link shows only when the session allows password editing.
 		return super.cvSession().isPasswordEditingAllowed();
 	}
 	
 	
    public boolean showDocIdSearch()
    {
        boolean ret = false;
        // Document ID search is hidden on the system site.
        ret = !activeSite().isSystemSite();
        return ret;
    }
    
	/**
	 * Trims and upper-cases the typed ID and checks it against DOCID_PATTERN; an invalid ID gets
	 * the HEADER_DOCID_INVALID message. A blank ID skips the lookup entirely. Any exception gives
	 * the not-found message. After the lookup, finddocerr is cleared if a page opened and
	 * otherwise becomes a jAlert call, and docid returns to the placeholder.
	 */
	public WOComponent findDocuments()
	{
		WOComponent ret = null;
				
		try {
			if(docid != null && docid.trim().length()>0)	{
			docid = docid.trim().toUpperCase();
			if (StringUtils.isKeyValid(docid, StringUtils.DOCID_PATTERN))
			{
				// Preset to the not-found text, escaped for HTML; it stays unless a ContentReview
				// page is returned.
				finddocerr = getLocalizedResource("HEADER_NOTFOUND")+" " +WOMessage.stringByEscapingHTMLString(docid);
			// Find a doc with this docid
				Content content = Content.getContentForDocumentID(defaultEditingContext(), activeSite(), docid);
				if(content!=null) {
					// Content owned by another site is treated as not found.
					if(content.ownerSite().guid().equals(activeSite().guid())) {
						NSArray sites = super.activeUser().views();	//Get the views for the current ChannelARID
					
						ContentChannel cc =  content.contentChannel();
						NSArray results = null;
						
						//Check for access privileges for the document
						if(!super.cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())	{
							boolean canAccessContent = super.cvSession()._activeUser.hasViewPrivilegeForContentChannel( cc );
							// Without the privilege, results stays null and the not-found message
							// stands.
							if(canAccessContent)
							   results = ContentText.searchResultsForDocId(cvSession().defaultEditingContext(), 
								docid, cc.guid(), activeSite().guid(), "Y", sites, activeLocale(), true);					
						} else {
							   results = ContentText.searchResultsForDocId(cvSession().defaultEditingContext(), 
								docid, cc.guid(), activeSite().guid(), "Y", null, activeLocale(), true);						
							}
					
							if(results!=null && results.count()>0) {
								ContentText ct = (ContentText) results.objectAtIndex(0);
								if(ct!=null) {
									ContentWrapper conWrap = new ContentWrapper();
									conWrap.setContentText(ct);
									ContentReview cr = (ContentReview) pageWithName("ContentReview");
									cr.useWrapper(conWrap);
									session().removeObjectForKey("CURRENTTABVALUE");
									// Marks the content home tab as current for the review page.
									session().setObjectForKey("goContentHome", "CURRENTTABVALUE");
									ret = cr;
								} else
									ret = null;		// Document not found
							}
						}
					} else {
						ret = null;
					}
			} else {
				finddocerr = getLocalizedResource("HEADER_DOCID_INVALID");
			}
			}
		}catch(Exception e) {
			logger.error("Exception "+docid, e);
			finddocerr = getLocalizedResource("HEADER_NOTFOUND")+" " +WOMessage.stringByEscapingHTMLString(docid);
		}
		// if doc is not found, issue a javascript dialog
		if (ret==null && finddocerr != null && finddocerr.length() > 1) {
			String title =  getLocalizedResource("MAINNAVBAR_FIND_DOC_ERROR");
			finddocerr = "jAlert('"+escapeJavaScriptString(finddocerr)+"', '"+escapeJavaScriptString(title)+"');";
		} else {
			finddocerr = "";
		}
		if (logger.isDebugEnabled()) {
			logger.debug(" finddocerr "+finddocerr);
		}
		// Restoring the placeholder makes the text field show its prompt again.
		docid = getLocalizedResource("HEADER_DOCID");
		return ret;

	}
	
	private static String escapeJavaScriptString(String value)
	{
		if (value == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				sb.append(String.format("\\u%04X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public void awake()
	{
		// needed to clear out any previous js.
		finddocerr="";
		// the repository pop-up shows the active repository as chosen
		site = super.activeSite();
	}
	
	public String htmlDiffCSSPath() {
		return htmlDiffCSSPath;	
	}
}
