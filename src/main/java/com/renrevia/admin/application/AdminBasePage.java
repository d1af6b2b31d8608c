/*
 * Base for admin pages: most members hand off to the session returned by cvSession(), exposing the
 * active user, site and locale, localized strings, configuration values and a keyed cache. Pages
 * and HTML fragments are built from that session state. Every error page is assembled on the
 * shared "Message" page; handleExceptionAndReturnPage first logs the exception, reverts the
 * default editing context and picks resource keys. Two token scanners are cached per page instance
 * and rebuilt when the active site or locale changes. A keep-alive ping script is timed from the
 * servlet session timeout and switched on by the content-editing configuration key.
 */
package com.renrevia.admin.application;

import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.CVConfigParameter;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.UserInformation;
import com.renrevia.services.application.CVMailInfo;
import com.renrevia.services.application.CVResourcePathHelper;
import com.renrevia.services.application.CVSessionCache;
import com.renrevia.services.application.TokenScanner;
import com.renrevia.services.components.IQSpellChecker;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSDictionary;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.jspservlet.WOServletContext;

import java.util.Iterator;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/*
 * Base class for admin WO pages
 * 
 */
public abstract class AdminBasePage extends SecurityBasePage {
    public static Logger logger = Logger.getLogger(AdminBasePage.class);

    public String _className = "AdminBasePage";

    /**
     * Cached scanners; each is valid only for the site GUID and locale code it was built with (see
     * getTokenScanner).
     */
    private TokenScanner tokenScanner, nonFormattingTokenScanner;

    public static final String CONTENT_EDITING_KEEP_ALIVE_KEY="CONTENT_EDITING_KEEP_ALIVE";
    
    /**
     * Fallback ping interval in milliseconds, five minutes, kept as text because getTimeOut
     * returns the interval as a string.
     */
    public static final String DEFAULT_PING_TIME_IN_MILLIS = "300000";
     
    /**
     * Read once when the class loads; isKeepAliveRequired uses it when the session's value cannot
     * be read.
     */
    private static final boolean CONTENT_EDITING_KEEP_ALIVE_DEFAULT_VALUE;

    static {
	try {
	    CVConfigParameter configParameter = CVConfigParameterChecker.getDefaultConfigurationParameter( CONTENT_EDITING_KEEP_ALIVE_KEY );
	    // Boolean.parseBoolean gives true only for "true" in any letter case; any other value,
	    // including null, gives false.
	    CONTENT_EDITING_KEEP_ALIVE_DEFAULT_VALUE = Boolean.parseBoolean( configParameter.getValue() );
	} catch ( Exception e ) {
	    // Throwing from a static initializer makes class initialization fail, so no admin page can
	    // be created when this default cannot be read.
	    throw new IllegalArgumentException( "Unable to retrieve field ["+CONTENT_EDITING_KEEP_ALIVE_KEY+"] from CVConfigParameterTemplate", e );
	}
    }
    
    public AdminBasePage(WOContext context) {
	super(context);
	// The guard avoids building the debug strings, which touch the session and the request, when
	// debug logging is off.
	if (logger.isDebugEnabled()) {
	    logger.debug("IM Page Info: " + session().sessionID() + "; " + context.contextID() + ";  " + name() + "; " + context.request().uri());
	    logger.debug("IM Page Request: " + context().request());
	}
    }

    
 
    public WOComponent adminHomePage() {

	return pageWithName("ApplicationHome");
    }

    public UserInformation activeUser() {
	return cvSession().activeUser();
    }

    public Locale activeLocale() {
	return cvSession().activeLocale();
    }

    public Locale repositoryLocale() {
	return activeSite().defaultLocale();
    }

    public Site activeSite() {
	return cvSession().activeSite();
    }

    public boolean defaultLocalePermission() {
	// True when the UI locale is the site's default locale, so edits apply to the repository's own
	// language.
	return activeLocale().equals(repositoryLocale());
    }

    public NSArray activeUserLocales() {
	NSArray locales = null;
	// Superusers, admins, support and site admins get every locale of the active site; other users
	// get only the locales assigned to them.
	if (cvSession().isSuperUserOrAdminOrSupportOrSiteAdmin())
	    locales = activeSite().availableLocales();
	else
	    locales = activeUser().locales();
	return locales;
    }

    public String getLocalizedResource(String key) {
	return cvSession().getLocalizedResource(key);
    }

    public String getLocalizedResourceWithReplacementText(String key, Object... replacmentArgs) {
	// The localized text is used as a String.format pattern, so its specifiers must match the
	// arguments: "%d items" with 5 gives "5 items", and a missing argument raises an exception.
	return String.format(cvSession().getLocalizedResource(key), replacmentArgs);
    }

    public String getConfigParameter(String key) {
	return cvSession().getConfigParameter(key);
    }

    public boolean getConfigParameterAsBoolean(String key) {
	// Any value other than "true", ignoring case, reads as false, including a missing one.
	return Boolean.parseBoolean(cvSession().getConfigParameter(key));
    }

    /*
     * Cache access
     */
    public CVSessionCache cache() {
	return cvSession().cache();
    }

    public Object cachedObjectForKey(String key) {
	// The overloads without a cache number use cache 1.
	return cachedObjectForKey(1, key);
    }

    public Object cachedObjectForKey(int cache, String key) {
	return cache().objectForKey(cache, key);
    }

    public void addObjectToCache(Object value, String key) {
	addObjectToCache(1, value, key);
    }

    public void addObjectToCache(int cache, Object value, String key) {
	cache().setObjectForKey(cache, value, key);
    }

    /*
     * End of cache access
     */
    public EOEditingContext defaultEditingContext() {
	return cvSession().defaultEditingContext();
    }

    public boolean systemSitePermission() {
	// Compares by identity: true whenever the active site is not the same object the session
	// reports as the system site.
	return activeSite() != cvSession().systemSite();
    }

    public boolean isSystemSite() {
	// Unlike systemSitePermission this uses equals, and it returns false when there is no active
	// site.
	return (activeSite() != null && activeSite().equals(cvSession().systemSite()));
    }

    public String selectText() {
	return getLocalizedResource("SITEWIDE_MENU_SELECT_MSG");
    }

    public String selectOneText() {
	return getLocalizedResource("SITE_WIDE_MENU_SELECT_MSG");
    }

    public String noneText() {
	return getLocalizedResource("SITEWIDE_NONE_LABEL");
    }

    public String submitButtonText() {
	return getLocalizedResource("SUBMIT_BUTTON_TEXT");
    }

    public String nextButtonText() {
	return getLocalizedResource("NEXT_BUTTON_TEXT");
    }

    public String backButtonText() {
	return getLocalizedResource("BACK_BUTTON_TEXT");
    }

    public String applyChangesButtonText() {
	return getLocalizedResource("APPLY_CHANGES_BUTTON_TEXT");
    }

    public String editButtonText() {
	return getLocalizedResource("EDIT_BUTTON_TEXT");
    }

    public String deleteButtonText() {
	return getLocalizedResource("DELETE_BUTTON_TEXT");
    }

    public String cancelButtonText() {
	return getLocalizedResource("CANCEL_BUTTON_TEXT");
    }

    public String buttonExitText() {
	return getLocalizedResource("EXIT_BUTTON_TEXT");
    }

    public String saveButtonText() {
	return getLocalizedResource("SAVE_BUTTON_TEXT");
    }

    public String saveChangesButtonText() {
	return getLocalizedResource("SAVECHANGES_BUTTON_TEXT");
    }

    public String modifiySearchButtonText() {
	return getLocalizedResource("MODIFY_SEARCH_BUTTON_TEXT");
    }

    public String defaultErrorText() {
	return getLocalizedResource("ADMIN_BASE_DEFAULT_ERROR_TEXT");
    }

    public String userErrorMessageTitle() {
	return getLocalizedResource("ADMIN_BASE_DEFAULT_ERROR_TITLE");
    }

    public String userErrorMessage() {
	return getLocalizedResource("ADMIN_BASE_DEFAULT_ERROR_MESSAGE");
    }

    public String clientIpAddress() {
	return cvSession().clientIpAddress();
    }

    public String localeMapScript(NSArray<Locale> locales) {
	boolean hasPrevious = false;
	StringBuffer sb = new StringBuffer();
	sb.append("<script>");
	sb.append("var localeMap = {");

	// A null array yields an empty map, so localeValueForIsoCode returns undefined for any code.
	if (locales != null) {
	    for (Iterator<Locale> iterator = locales.iterator(); iterator.hasNext();) {
		Locale locale = iterator.next();
		if (locale.supportsSpellChecking()) {
		    // The separator goes only between entries, so locales skipped for lacking spell
		    // checking leave no stray comma, e.g. two matches give {"a" : "x" , "b" : "y"}.
		    if (hasPrevious) {
			sb.append(" , ");
		    }
		    sb.append("\"" + locale.localeCode() + "\"");
		    sb.append(" : ");
		    sb.append("\"" + locale.localeValueString() + "\"");
		    hasPrevious = true;
		}
	    }
	}

	sb.append("};");

	sb.append("function localeValueForIsoCode(isoCode){");

	sb.append("\treturn localeMap[isoCode];");

	sb.append("}");
	sb.append("</script>");

	return sb.toString();

    }

    public String spellCheckerScript(Locale localeToUse) {
	StringBuffer sb = new StringBuffer();
	sb.append("<script src=\"");
	// Emits the spell checker include followed by the globals it reads: speller path, application
	// URL prefix for its actions, locale to check and UI locale.
	sb.append(IQSpellChecker.pathToSpeller(context()));
	sb.append("iqspellchecker.js\"></script>");

	sb.append("<script>");
	sb.append("SPELLER_PATH=\"").append(IQSpellChecker.pathToSpeller(context())).append("\";");
	sb.append("SPELLER_ACTION_PREFIX=\"").append(context().request().applicationURLPrefix()).append("\";");
	// A null argument means checking in the active UI locale.
	if (localeToUse == null) {
	    localeToUse = activeLocale();
	}
	sb.append("SPELLER_LOCALE_CODE=\"").append(localeToUse.localeCode()).append("\";");
	String uiLocaleCode = activeLocale().localeCode();
	// Only the UI locale code is rewritten from he_IL to iw_IL, the older code for Hebrew; the
	// checking locale is passed unchanged.
	if (uiLocaleCode.equals("he_IL")) {
	    uiLocaleCode = "iw_IL";
	}
	sb.append("SPELLER_UI_LOCALE_CODE=\"").append(uiLocaleCode).append("\";");
	sb.append("</script>");
	return sb.toString();
    }

    public String spellCheckerOnclick() {
	return "javascript:openSpellerCheckerUI();";
    }

    private String _allowedViews = null;

    public String wysiwygScript() {
	return "<script type=\"text/javascript\" src=\"" + CVResourcePathHelper.wyiswygPath(super.cvSession()) + "ckeditor.js\"></script>";
    }

    /**
     * This method is intended to display a generic error message to the end
     * user.
     */
    public WOComponent genericErrorPage(String returnPage) {
	// Uses the localized "return to admin" text as the link label.
	return genericErrorPage(returnPage, getLocalizedResource("SITE_WIDE_RETURN_TO_ADMIN_LINK"));
    }

    /**
     * This method is intended to display a generic error message to the end
     * user.
     */
    public WOComponent genericErrorPage(String returnPage, String returLink) {
	// The return target goes into the hyperlink, while the title and message always come from the
	// default error resources.
	Message nextPage = (Message) pageWithName("Message");
	nextPage.useHyperlinkData(returLink, returnPage);
	nextPage.useTitle(userErrorMessageTitle());
	nextPage.useMessage(userErrorMessage());
	return nextPage;
    }

    /**
     * This method is intended to display a generic error message to the end
     * user.
     */
    public WOComponent genericErrorPage(WOComponent returnPage) {
	return genericErrorPage(returnPage, getLocalizedResource("SITE_WIDE_RETURN_TO_ADMIN_LINK"));
    }

    /**
     * This method is intended to display a generic error message to the end
     * user.
     */
    public WOComponent genericErrorPage(WOComponent returnPage, String returLink) {
	Message nextPage = (Message) pageWithName("Message");
	nextPage.useHyperlinkData(returLink, returnPage);
	nextPage.useTitle(userErrorMessageTitle());
	nextPage.useMessage(userErrorMessage());
	return nextPage;

    }

    /**
     * This method is intended to display an error message with the given
     * title and text to the end user.
     */
    public WOComponent detailedErrorPage(WOComponent returnPage, String returLink, String title, String userMessage) {
	Message nextPage = (Message) pageWithName("Message");
	nextPage.useHyperlinkData(returLink, returnPage);
	nextPage.useTitle(title);
	nextPage.useMessage(userMessage);
	return nextPage;
    }

    public WOComponent handleExceptionAndReturnPage(WOComponent returnPage, String resourceIdentifier, CVException e, boolean userMessageFromException) {
	ExceptionHandler exceptionHandler = new ExceptionHandler(e);
	// The exception is logged with the default editing context before revert discards its unsaved
	// changes, so failed edits are not carried into later saves on that context.
	exceptionHandler.logException(cvSession().defaultEditingContext());
	cvSession().defaultEditingContext().revert();
	// Keys are the identifier plus a suffix: "USER_EDIT" gives USER_EDIT_BACKTEXT, USER_EDIT_TITLE
	// and USER_EDIT_MESSAGE, each resolved in the active locale.
	String backText = exceptionHandler.resourceForKey(resourceIdentifier + "_BACKTEXT", activeLocale());
	String title = exceptionHandler.resourceForKey(resourceIdentifier + "_TITLE", activeLocale());
	String userMessage = null;
	// The flag chooses between the exception's own user message and the identifier's _MESSAGE
	// resource.
	if (userMessageFromException)
	    userMessage = exceptionHandler.userMessage(activeLocale());
	else
	    userMessage = exceptionHandler.resourceForKey(resourceIdentifier + "_MESSAGE", activeLocale());
	return detailedErrorPage(returnPage, backText, title, userMessage);
    }

    public void logException(Throwable exception, String val) {
	ExceptionLogWriter.logException(exception, val);
    }

    public void logException(String val) {
	ExceptionLogWriter.logException(val);
    }

    public void logException(CVDatabaseException e) {
	// Database and general exceptions are logged with their loggedInfo text as the description.
	ExceptionLogWriter.logException(e, e.loggedInfo());
    }

    public void logException(CVException e) {
	ExceptionLogWriter.logException(e, e.loggedInfo());
    }

    /**
     * Gets a CVMailInfo object for the site to enable sending mail to the users of this site
     *
     * @return A new CVMailInfo object
     */
    public CVMailInfo mailInfo() {
        // A new object on each call, filled from the session's SMTP settings, including the
        // password.
        CVMailInfo info = new CVMailInfo();
        info.host = super.cvSession().smtpServer();        
        info.useAuth = super.cvSession().useSmtpAuthentication();
        info.userName = super.cvSession().smtpUserName();
        info.authPass = super.cvSession().smtpPassword();
        return info;
    }
    
    public NSDictionary safariCacheRandomParameter(){
	//this method is specifically for safari browsers to have some random parameters so as not to enable the cache. 
	NSMutableDictionary result=new NSMutableDictionary();
	// A fresh random long under RANDOMID makes each generated URL differ, so the browser cannot
	// answer it from its cache.
	Random generator =new Random();
	result.setObjectForKey(new Long(generator.nextLong()),"RANDOMID");
	return result;
	
    }
    
    public TokenScanner newUninitializedTokenScanner() {
	// Built without an editing context and never cached; each call returns a new scanner for the
	// active site, reference key and locale.
	TokenScanner scanner = new TokenScanner(activeSite().guid(), cvSession().activeSite().referenceKey(), cvSession().activeLocale().localeCode());
	return scanner;
    }

    private TokenScanner newTokenScanner() {
	// The last argument lets this scanner change tokens only when canModifyTokens allows it.
	TokenScanner scanner = new TokenScanner(defaultEditingContext(), activeSite().guid(), cvSession().activeSite().referenceKey(), cvSession()
		.activeLocale().localeCode(), canModifyTokens());
	return scanner;
    }

    private TokenScanner newNonFormattingTokenScanner() {
	// Same as newTokenScanner apart from the trailing false flag, which is the only difference
	// between the two cached scanners.
	TokenScanner scanner = new TokenScanner(defaultEditingContext(), activeSite().guid(), cvSession().activeSite().referenceKey(), cvSession()
		.activeLocale().localeCode(), canModifyTokens(),false);
	return scanner;
    }
 
    public TokenScanner getTokenScanner() {
	// The scanner is rebuilt when absent or when the active site GUID or locale code no longer
	// matches the one it was built for, e.g. after a locale switch; otherwise the cached instance
	// is reused.
	if (tokenScanner == null || !activeSite().guid().equals(tokenScanner.getActiveSiteGUID()) || !activeLocale().localeCode().equals(tokenScanner.getActiveLocaleCode())) {
	    tokenScanner = newTokenScanner();
	}
	return tokenScanner;
    }
    
    public TokenScanner getNonFormattingTokenScanner() {
	if (nonFormattingTokenScanner == null || !activeSite().guid().equals(nonFormattingTokenScanner.getActiveSiteGUID()) || !activeLocale().localeCode().equals(nonFormattingTokenScanner.getActiveLocaleCode())) {
	    nonFormattingTokenScanner = newNonFormattingTokenScanner();
	}
	return nonFormattingTokenScanner;
    }
 
    //needed to keep alive user session incase of content editing action 

    public String keepAlive() {
	StringBuilder sb=new StringBuilder();
	sb.append("<script>");
	// The script relies on jQuery's $.post and $(document).ready, so the page must load jQuery; it
	// posts to ping.html at a fixed interval so the session does not time out during long edits.
	sb.append("function keepSessionAlive() { $.post(\"ping.html\");}\n");
	sb.append(" $(document).ready(function() { window.setInterval(\"keepSessionAlive()\", "+getTimeOut()+"); });");
	sb.append("</script>");
	return sb.toString();
    }
    
    private String getTimeOut(){ 
	WOContext context=super.context();
	// The servlet request behind the WebObjects request gives access to the HTTP session and its
	// timeout in seconds.
	WOServletContext woServletContext = new WOServletContext(context.request());
	HttpServletRequest request=woServletContext.httpServletRequest();
	HttpSession httpSession=request.getSession();
	// The ping fires one minute before the timeout: a 1800-second timeout gives (1800 - 60) * 1000
	// = 1740000 ms.
	long timeOut=(httpSession.getMaxInactiveInterval()- 60 )* 1000 ;
	// A timeout of 60 seconds or less, or a negative one meaning no expiry, gives zero or less, so
	// the five-minute default is used instead.
	return String.valueOf(timeOut <=0 ? DEFAULT_PING_TIME_IN_MILLIS:timeOut);
    }
    
     
    public boolean isKeepAliveRequired() {
	boolean isKeepAlive;
	try {
	    isKeepAlive = getConfigParameterAsBoolean(CONTENT_EDITING_KEEP_ALIVE_KEY );
	} catch ( Exception e ) {
	    logger.error( "Unusable configuration parameter value found for key " + CONTENT_EDITING_KEEP_ALIVE_KEY + ": " + e );
	    isKeepAlive = CONTENT_EDITING_KEEP_ALIVE_DEFAULT_VALUE;
	}
	return isKeepAlive;
    }
    
}
