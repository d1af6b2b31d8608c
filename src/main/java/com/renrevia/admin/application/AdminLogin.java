/*
 * Drives the management console login page. It turns request parameters, an encrypted link, single
 * sign-on headers or the submitted form into an authenticated session user, and then picks the
 * page that follows. The constructor reads the repository, unlock, task, timeout and content
 * parameters. appendToResponse decides whether to render the form, process an auto-login or
 * reset-password link, or try header-based single sign-on. processForm sends submitted actions to
 * doLogin, the lost-password methods, resendUnlockInstructions or resetPassword. Fields such as
 * site, domain, userID, password and the many error and mode flags are shared by all these
 * methods, and loginErrorMessage turns the flags into the text the form shows.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.content.ContentDeleteSingle;
import com.renrevia.admin.content.ContentReview;
import com.renrevia.admin.content.XMLForm;
import com.renrevia.admin.tasks.TaskHandler;
import com.renrevia.admin.user.UserChangePassword;
import com.renrevia.admin.user.UserInfo;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.exceptions.CVIOException;
import com.renrevia.foundation.exceptions.CVSystemException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.Application;
import com.renrevia.foundation.utilities.CVEncryption;
import com.renrevia.foundation.utilities.DatabaseContextDelegate;
import com.renrevia.foundation.utilities.ExceptionLogWriter;
import com.renrevia.foundation.utilities.IQRequestUtil;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.foundation.xml.DOMHelper;
import com.renrevia.im.util.BlackListUsersUtil;
import com.renrevia.im.util.OKPasswordSecurity;
import com.renrevia.infra.security.RenreviaAuthenticationException;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Content;
import com.renrevia.model.ContentChannel;
import com.renrevia.model.ContentText;
import com.renrevia.model.EOFactory;
import com.renrevia.model.InactiveAccountTask;
import com.renrevia.model.Locale;
import com.renrevia.model.Site;
import com.renrevia.model.Tag;
import com.renrevia.model.Task;
import com.renrevia.model.UserInformation;
import com.renrevia.model.XMLSchemaAttribute;
import com.renrevia.model.utilities.logs.audit.UserAuthenticationActivityLog;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVConfigurationManager;
import com.renrevia.services.application.CVSecurityProvider;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.components.Message;
import com.renrevia.services.ldapservices.CVLDAPAuthentication;
import com.renrevia.services.ldapservices.RenreviaAuthenticator;
import com.renrevia.services.tasks.events.CreateInactiveAccountTask;
import com.renrevia.services.tasks.events.ResetPasswordRequest;
import com.renrevia.services.wrappers.ContentWrapper;
import com.renrevia.services.wrappers.UserXMLWrapper;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOCookie;
import com.webobjects.appserver.WORedirect;
import com.webobjects.appserver.WOResponse;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;
import com.webobjects.foundation.NSMutableSet;
import com.webobjects.foundation.NSTimestamp;
import com.webobjects.jspservlet.WOServletContext;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The form values, error flags and mode flags are instance state. The methods below set them and
 * read them back, so one request's outcome (for example lastUserToAttemptLogin or a failure count)
 * stays available to later actions on the same page instance.
 */
public class AdminLogin extends AdminBasePage implements INavigationForm {
	
	
	/***************************************************
	 * ATTRIBUTES
	 ***************************************************/
	public NSArray localeList;
	/**
	 * Login credentials and repository key. doLogin trims userID before authenticating, and trims
	 * and upper-cases domain to look up the site; a null domain reaching that lookup throws and is
	 * handled as a failed login.
	 */
	public String userID = "";
    public String password = "";
    public String domain = "";
    /**
     * Filled only from a decrypted auto-login link. linkIP must match the caller's address, and
     * the ttl value is read as epoch milliseconds that must still lie in the future.
     */
    public String linkIP=null; 
    public String autoLoginTimeToLive=null;
	/**
	 * Error and view flags that loginErrorMessage and the page read. isValid and doLogin clear
	 * their own subsets at the start of each attempt, so a flag set by an earlier attempt does not
	 * survive a new one.
	 */
	public boolean userError,
					passwordError,
					domainError,
					loginError,
					passwordNullByteError=false,
					validateError,
					isLostPassword;
	/**
	 * Set when a user's failure count reaches the configured maximum. MultipleLogonError clears it
	 * again when read.
	 */
	public boolean MULTIPLE_LOGON_FAILED_ERROR = false;
	/**
	 * When true, loginErrorMessage discards every message gathered before it and shows only the
	 * locked-account text.
	 */
	public boolean ACCOUNT_LOCKED_ERROR = false;
    public String email;
    /**
     * Free-form message appended after the flag-based messages. The lost-password and
     * content-permission paths set it to a localized resource.
     */
    public String _loginErrorMessage;
    /**
     * Marks that a reset or unlock email was sent. genericInfoMode uses it to show the
     * informational view instead of the form.
     */
    public boolean emailSent = false;
    
    /**
     * Name of the form field the login button posts. Boolean.valueOf turns a missing or non-"true"
     * value into false, which is how link-back logins are told apart from form logins.
     */
    public static final String IS_FROM_LOGIN_SCREEN = "isFromLoginScreen";
    
    /**
     * Set by doLogin when a form login is refused because the site has single sign-on switched on.
     */
    public boolean ssoIsOnLoginError = false;
    
    private boolean csrfError = false;
    
    public boolean isCsrfError() {
		return csrfError;
	}

	/**
	 * Turning the flag on also ends the current session and sets loginError, so the form
	 * re-renders with the CSRF message. Turning it off only clears the flag.
	 */
	public void setCsrfError(boolean csrfError) {
		
		this.csrfError = csrfError;
		
		if(this.csrfError){
			session().terminate();
			this.loginError = true;
		}
	}

	//controls whether the 'repository' textbox on the login screen is seen
    public boolean showRepositoryBox = true;
    //keeps track of the number of times a user tries to login
    //so that if the number of tries is greater than a predetermined constant
    //then the user is blocked from the system.
    private Hashtable _triesTable=null;
    /**
     * Count stored for a user ID on its first failed attempt. Later failures add one to the stored
     * value.
     */
    private Integer _attempts=new Integer(1);
    /**
     * Minutes used for unlock tokens when the session timeout converts to zero or fewer minutes.
     */
    private static int minInactivateInterval = 15;
    private static final String _className="AdminLogin";

  /**
   * Session key for the repository taken from the URL. The constructor reads it back into domain,
   * so later login pages in the same session start with that repository filled in.
   */
  public static final String REPOSITORY_FOR_LOGIN_KEY="REPOSITORY_FOR_LOGIN";
  public static final String REPOSITORY_URL_PARAMETER_KEY="repository";
  public static final String PARAMS_KEY="params";
  public static final String CONTENTID_KEY="contentid";
  public static final String TASKID_KEY="taskid";
  
  //Secret token and time stamp used in URL to enable account
  public static final String UNLOCKTOKEN_KEY="ut";
  /**
   * A sessout value of TRUE, in any case, makes the constructor treat this page as shown after a
   * session timeout.
   */
  public static final String SESSIONTIMEOUT_KEY="sessout";
  public static final String TIMESTAMP_KEY="ts";
  /**
   * Locale code from the request. editContentComponent uses it to choose the locale whose
   * permissions and content text apply.
   */
  public static final String LOCALE_CODE_KEY="localecode";
  
  /**
   * Request parameter carrying one of the ACTION_* values. editContentComponent compares it
   * case-insensitively.
   */
  public static final String CONTENTACTION_KEY="action";
  public static final String CHANNEL_KEY="channel";
  public static final String SUCCESSCONTENTURL_KEY="successurl";
  public static final String ERRORCONTENTURL_KEY="errorurl";
  public static final String ACTION_EDIT_KEY="EDIT";
  public static final String ACTION_ADD_KEY="ADD";
  public static final String ACTION_DELETE_KEY="DELETE";
  public static final String ACTION_MANAGE_KEY="MANAGE";
  public static final String ACTION_TASK_KEY="TASK";
  /**
   * Optional reference keys for adding content. They give the default view and a category tag to
   * preselect.
   */
  public static final String CONTENT_ADD_DEFAULT_VIEW_KEY="defaultView";
  public static final String CONTENT_ADD_CATEGORY_KEY="category";
  
  /**
   * Content deep-link targets read from the request while an auto-login link is processed.
   * editContentComponent clears action once it has handled it.
   */
  public String action=null;
  public String contentID=null;
  public String channelReferenceKey=null;
  public String successURL=null;
  public String errorURL=null;    


	/**
	 * Repository the login targets. It is resolved in the constructor, appendToResponse and
	 * doLogin. doLogin resets it to null after a null-byte password and after an ordinary failed
	 * credential check, but not after a locked-account hit.
	 */
	private Site site=null;
	private String contentAddDefaultViewReferenceKey=null;
	private String contentCategoryReferenceKeyPassed=null;
    /**
     * Set by useIsTimeOut so loginErrorMessage adds the timeout text. isValid and
     * displayLostPassword clear it.
     */
    private boolean isTimeOut=false;
    private String localeCodeForPermissions=null;
    /**
     * Task ID from the URL. determineNextPage uses it to open that task after login when tasks are
     * enabled.
     */
    private String taskid=null;
    
    //Secret token and time stamp values
    private String unlockToken=null;
    private String timeStamp=null;
    
    /**
     * Content ID captured at construction. determineNextPage turns it into a MANAGE action,
     * separately from the contentID field that links fill in.
     */
    private String contentIDUrlParameter=null;
    /**
     * True only while a validated auto-login link is being processed. determineNextPage then falls
     * back to ApplicationHome when nothing else produced a page.
     */
    private boolean dropIntoStartPage=false;

    //flag indicating that unlock request is being processed
    public boolean isUnlockRequest=false;
    /**
     * User whose login attempt hit a locked account. resendUnlockInstructions sends the new unlock
     * email to this user.
     */
    private UserInformation lastUserToAttemptLogin=null;
    
    //Support for Single Sign On
    private boolean remoteSingleSignOn = false;
    /**
     * Cleared at the start of each appendToResponse and set when the configured SSO header is
     * absent. doLogin then returns this page instead of authenticating.
     */
    public boolean noSSOInHeaderError = false;  //When local SSO is turned on and user doesn't have a value in header, this is set to true
	
    /**
     * Set from LDAP_ENABLED while a link is processed. isValid then skips the empty-password
     * check, and the negated value is passed to CVLDAPAuthentication.
     */
    private boolean acceptNullPassword = false;
    
	//set when the password arrives already encrypted in the login link
	private boolean passwordAlreadyEncrypted= false;
	
	//Support for Password Reset.
	private boolean resetPasswordMode = false;
	private boolean userWelcomeMode = false;
	/**
	 * Token taken from a reset link. resetPassword compares it with the user's stored URL token.
	 */
	private String resetPasswordSecureToken = null;
	/**
	 * Set when a reset token is expired or does not match. It also lets LOSTPASSACTION run while
	 * the lost-password view is already showing.
	 */
	private boolean resetPasswordTimeout = false;
	
	//Support messaging for inactive accounts.
	private boolean inactiveAccount = false;
	
	private String resetPasswordTimeoutErrorResource = "";
	
/*****************************************************
   FUNCTIONS
   ****************************************************/
  public WOComponent useIsTimeOut(boolean val){
  	if (logger.isDebugEnabled()) logger.debug("USE IS TIME OUT " +val);
  	WOComponent ret=null;
  	if (activeSite()!=null){
  		if (logger.isDebugEnabled()) logger.debug("RETRIEVING SITE " +activeSite().referenceKey());
  		CVConfigurationManager confManager=CVConfigurationManager.cachedInstanceForRepository(activeSite().referenceKey());
  		// parameterForKey is checked for null before getValue is called, because a repository may
  		// not define LOGOUT_URL at all.
  		if (confManager.parameterForKey("LOGOUT_URL")!=null){
  			String lout=confManager.parameterForKey("LOGOUT_URL").getValue();
  			if (logger.isDebugEnabled()) logger.debug("logout val  = " +lout);
  			if (lout!=null && !lout.equals("")){
  				WORedirect red=(WORedirect) pageWithName("WORedirect");
  				red.setUrl(lout);
  				ret=red;
  			}
  		}
  	}
  	// The flag is set whether or not a redirect was produced, so the timeout message is ready if
  	// this page is rendered.
  	this.isTimeOut=val;
  	if (isTimeOut) this.loginError=true;
  	return ret;
  }
  
  /**
   * Dispatches a submitted action on its trimmed, upper-cased value; for example " loginAction "
   * becomes LOGINACTION and runs doLogin. An unknown action runs getLostPassword while the
   * lost-password view is active and otherwise returns null, which keeps this page. Any Throwable
   * is logged and a fresh AdminLogin page is returned.
   */
  public WOComponent processForm(String actionChoice) {
      WOComponent nextPage = null;
      try{
	      if(actionChoice != null) {
	          if(actionChoice.trim().toUpperCase().equals("LOGINACTION")) {
	              nextPage = doLogin();
	          } else if(actionChoice.trim().toUpperCase().equals("GETPASSACTION")) {
	              nextPage = getLostPassword();
	          } else if((actionChoice.trim().toUpperCase().equals("LOSTPASSACTION")) && (!this.isLostPassword || resetPasswordTimeout)) {
	              nextPage = displayLostPassword();
	          } else if(actionChoice.trim().toUpperCase().equals("RETURNACTION")) {
	              nextPage = returnToLogin();
	          } else if(actionChoice.trim().toUpperCase().equals("RESENDUNLOCKINSTRUCTIONS")) {
	              nextPage = resendUnlockInstructions();
	          } else if(actionChoice.trim().equalsIgnoreCase("resetPassword")){
	        	  nextPage = resetPassword();
	          } else if(this.isLostPassword) {
	              nextPage = getLostPassword();
	          }
	      }else{
	    	  // With no action, the choice comes from the servlet session's AdminHomeURL
	    	  // attribute. Only the literal REDIRECTLOGIN sends the user to ApplicationHome; any
	    	  // other value, or none, attempts a login.
	    	  WOServletContext woServletContext = new WOServletContext(context().request());
			  HttpServletRequest httpRequest = woServletContext.httpServletRequest();
			  
			  if (actionChoice==null){
	    	  		actionChoice = (String) httpRequest.getSession().getAttribute("AdminHomeURL");
			  }  
	    	  
	    	  if(actionChoice!=null && actionChoice.trim().equalsIgnoreCase("REDIRECTLOGIN")){
	    		  // Replaces the stored attribute with the current request URL before handing off
	    		  // to ApplicationHome.
	    		  httpRequest.getSession().setAttribute("AdminHomeURL", httpRequest.getRequestURL().toString());
	    		  
	              nextPage = pageWithName("ApplicationHome");
	    	  }else{
	              nextPage = doLogin();
	    	  }
	      }
      }
      catch(Throwable  exeption){
          logger.error(exeption, exeption);
          nextPage = pageWithName("AdminLogin");
      }
      return nextPage;
  }

  
//Support for Single Sign On.
public boolean singleSignOn = false;
  
  /**
   * Path appended to the servlet context path by sendredirectToJSP.
   */
  public static final String REDIRECT_PAGE = "resources/application/pages/redirect.jsp";
  
  /**
   * Before rendering, handles three ways in. An encrypted params link can log in directly or open
   * the reset-password/welcome flow. A site with LDAP or remote SSO is logged in from request
   * headers. Otherwise the plain form is rendered. When a login produces another page, that page
   * becomes the current component and its content replaces this page's response.
   */
  public void appendToResponse(WOResponse response, WOContext context) {
	  	// Reset on each render so that only a link that passed the IP and time checks can force
	  	// the start-page fallback.
	  	dropIntoStartPage=false;
	  	
	  	String singleSignOnHeaderKey=null;
	  	
	  	String params=null;
	  	
	  	noSSOInHeaderError=false;
	  	boolean ipCheckedPassed=false;
	  	
	  	((CVSession)session()).setSingleSignOn(false);
	  	// site is known here only if the constructor resolved a repository parameter. Links set it
	  	// later from their own domain value.
	  	if (site!=null){
	  		CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
	  		singleSignOnHeaderKey = confManager.valueForKey("LDAP_SINGLE_SIGN_ON_KEY");
	        // Each SSO mode needs both of its configuration switches; for example,
	        // LDAP_SINGLE_SIGN_ON without LDAP_ENABLED leaves singleSignOn false.
	        singleSignOn = (confManager.isValueTrue("LDAP_ENABLED") && confManager.isValueTrue("LDAP_SINGLE_SIGN_ON"));
	        remoteSingleSignOn = (confManager.isValueTrue("REMOTE_AUTHENTICATION_ENABLED") &&
	        		confManager.isValueTrue("REMOTE_SSO_ENABLED"));
  			if (logger.isDebugEnabled()) logger.debug("remoteSingleSignOn = " +remoteSingleSignOn);
	  	}
	  	
	  	//URL parameters allow bypassing the login screen.
	  	params= (String) context.request().formValueForKey(PARAMS_KEY);
	  	// A params value that decrypts to null falls through to a plain render of the form.
	  	if (params!=null){
	  		//Decrypt the parameters that have been sent in order to doLogin. 
	  		params= CVEncryption.decryptUrl(params);

			NSMutableDictionary<String,String> paramDict=new NSMutableDictionary();
			if (params!=null){
		    	// Entries are separated by '?' and split at their first '='. Entries with no '=',
		    	// or with '=' at index 0, are dropped, and so are blank keys or values. For
		    	// example, username=jo?domain=ACME gives two entries. A repeated key keeps its
		    	// last value, because setObjectForKey overwrites.
		    	StringTokenizer st=new StringTokenizer(params,"?");
		    	while (st.hasMoreTokens()){
		    		String entry = st.nextToken();
		    		int indexOfEqual=entry.indexOf("=");
		    		if (indexOfEqual>0){
		    			String key = entry.substring(0,indexOfEqual);
		    			// The value keeps any further '=' characters, so values that contain '='
		    			// arrive intact.
		    			String value=entry.substring(indexOfEqual+1);
		    			if (logger.isDebugEnabled()){
		    				logger.debug("\n\n********* key: " +key);
		    				logger.debug("\n\n********* value: " +value);
		    			}
		    			
		    			if (key!=null && !key.trim().equals("") &&
		    					value!=null && !value.trim().equals("")){
		    				paramDict.setObjectForKey(value, key);
		    			}
		    		}
		    	}
		    	
		    	//Support for Reset Password. If the user is coming from the resetPassword link, we have some new parameters.
		    	String resetPasswordParam = paramDict.objectForKey("resetPassword");
		    	String userWelcomeParam = paramDict.objectForKey("activateUser");
		    	
		    	// Each mode is on only if its parameter equals "true", ignoring case. Any other
		    	// value, or none, leaves the mode off.
		    	resetPasswordMode = (resetPasswordParam!=null && resetPasswordParam.equalsIgnoreCase("true"));
		    	userWelcomeMode = (userWelcomeParam!=null && userWelcomeParam.equalsIgnoreCase("true"));
		    	
		    	// domain is read from the link in every mode, because the reset branch below also
		    	// needs it to find the repository.
		    	domain = paramDict.objectForKey("domain");
		    	if(!needToResetPassword()) {
			    	userID = paramDict.objectForKey("username");
			    	password = paramDict.objectForKey("password");
			    	linkIP = paramDict.objectForKey("ip");
			    	autoLoginTimeToLive = paramDict.objectForKey("ttl");
			    	// contentid and localecode come from the plain request parameters, not from
			    	// the encrypted params.
			    	contentID= (String) context.request().formValueForKey(CONTENTID_KEY);
			    	localeCodeForPermissions= (String) context.request().formValueForKey(LOCALE_CODE_KEY);
			    	try{
			        	// The link's domain is used only when the constructor found no repository.
			        	// A missing domain makes trim throw; that exception is logged and site
			        	// stays null.
			        	if (site==null) site = Site.parentSiteWithRefKey( cvSession().defaultEditingContext(), domain.trim().toUpperCase() );
			    	}catch (Exception e1){
			    		logger.error(e1,e1);
			    	}
			    	//reload the login settings of the repository from the link
			    	if(site != null) {
			    		CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(site.referenceKey());
			    		// The site's login settings are read again so the link is judged by the
			    		// repository it names.
			    		singleSignOnHeaderKey = confManager.valueForKey("LDAP_SINGLE_SIGN_ON_KEY");
			    		singleSignOn = (confManager.isValueTrue("LDAP_ENABLED") && confManager.isValueTrue("LDAP_SINGLE_SIGN_ON"));
				        remoteSingleSignOn = (confManager.isValueTrue("REMOTE_AUTHENTICATION_ENABLED") &&
				        		confManager.isValueTrue("REMOTE_SSO_ENABLED"));
				        
				        // When BYPASS_IP_CHECK_FOR_LINK_BACK_TO_IM is true, the IP check counts as
				        // passed from the start, and all three address checks below are skipped.
				        ipCheckedPassed = confManager.isValueTrue("BYPASS_IP_CHECK_FOR_LINK_BACK_TO_IM");
				        // An LDAP-enabled repository accepts a link login without a password, both
				        // in isValid and in the LDAP authentication call.
				        acceptNullPassword = confManager.isValueTrue("LDAP_ENABLED");
		  			if (logger.isDebugEnabled()) logger.debug("remoteSingleSignOn = " +remoteSingleSignOn);
			    	}
			    	
			    	if (logger.isDebugEnabled()){
			  			if (logger.isDebugEnabled()) logger.debug("LOGIN LOCALE CODE = " +localeCodeForPermissions +" " +site);
			    	}
			    	successURL = (String) context.request().formValueForKey(SUCCESSCONTENTURL_KEY);
			    	if (successURL!=null && !successURL.equals("")){
			    		// The single-argument URLDecoder.decode uses the platform default
			    		// encoding.
			    		successURL = URLDecoder.decode(successURL);
			    	}
			    	errorURL = (String) context.request().formValueForKey(ERRORCONTENTURL_KEY);
			    	action=(String) context.request().formValueForKey(CONTENTACTION_KEY);
					channelReferenceKey=(String) context.request().formValueForKey(CHANNEL_KEY);
					//For use when adding content, to specify the default view
					contentAddDefaultViewReferenceKey = (String) context.request().formValueForKey(CONTENT_ADD_DEFAULT_VIEW_KEY);
					contentCategoryReferenceKeyPassed = (String) context.request().formValueForKey(CONTENT_ADD_CATEGORY_KEY);
					if (errorURL!=null && !errorURL.equals("")){
			    		errorURL = URLDecoder.decode(errorURL);
			    	}
					//remove these if a previous login for another repository has already set these in the session
					((CVSession)(session())).removeObjectForKey(SUCCESSCONTENTURL_KEY);
					((CVSession)(session())).removeObjectForKey(ERRORCONTENTURL_KEY);
					// Only non-blank URLs are stored, so an earlier repository's values, removed
					// just above, cannot leak into this login.
					if (successURL != null && !successURL.trim().equals("")) 
						((CVSession)(session())).setObjectForKey(successURL, SUCCESSCONTENTURL_KEY);			    	
					if (errorURL != null && !errorURL.trim().equals("")) 
						((CVSession)(session())).setObjectForKey(errorURL, ERRORCONTENTURL_KEY);		
			    	
	//				Users' log in is validated based on the following : 
	//				1. The referral ip recorded is same as IP of the request
	//				2. The time to live has not expired
			    	
			    	if(!ipCheckedPassed){
				    	String requestIP=super.clientIpAddress();
				    	
						if (logger.isDebugEnabled()){
							logger.debug("requestIP: " +requestIP);
							logger.debug("encryptedIP: " +linkIP);
						}
				    	// First check: the trimmed request and link addresses are non-empty and
				    	// textually equal.
				    	ipCheckedPassed=((requestIP!=null && linkIP!=null) && (requestIP.trim().length()>0 && linkIP.trim().length()>0) && requestIP.trim().equals(linkIP.trim()));
				    	
				    	//Grab all IPs for the server (including IP6)
				    	if(!ipCheckedPassed){
					    	try{
					    		// Second check: both addresses belong to this server's own
					    		// interfaces. The comparison is textual, so the same address
					    		// written differently does not match.
					    		Set localIPs=getLocalIPs();
					    		if(localIPs.contains(requestIP) && localIPs.contains(linkIP)){
					    			ipCheckedPassed=true;
					    		}
					    	}catch(Throwable e){
								logger.error(e,e);
							}	
				    	}
				    	
				    	if(!ipCheckedPassed){
					    	try{
					    		if (linkIP!=null && linkIP.trim().length()>0 && requestIP!=null && requestIP.trim().length()>0){
					    			InetAddress inetLinkIP = InetAddress.getByName(linkIP);
					    			InetAddress inetRequestIP = InetAddress.getByName(requestIP.trim());
					    			if ((inetLinkIP.getHostName().equals("localhost") || inetLinkIP.getHostName().equals("127.0.0.1")) && (inetRequestIP.isLoopbackAddress() || getLocalIPs().contains(requestIP.trim()))) ipCheckedPassed=true;
					    		}
					    	}catch(Throwable e){
								logger.error(e,e);
							}
				    	}
			    	}
			    	
					// The ttl must parse as epoch milliseconds strictly later than now. For
					// example, a value 1000 ms ahead passes and a value equal to now fails; a
					// missing or non-numeric ttl leaves the check failed.
					boolean ttlCheckPassed=false;
					if (autoLoginTimeToLive!=null){
						try{
			    			long linkMillis = Long.parseLong(autoLoginTimeToLive);
			    			long currentMillis = (new NSTimestamp()).getTime();
			    			if (linkMillis > currentMillis) ttlCheckPassed=true;
						}catch(Throwable e){
							
						}
			    	}
					
			    	// Both checks must pass. The link's password is then treated as already
			    	// encrypted, and the start-page fallback is enabled.
			    	if (ipCheckedPassed && ttlCheckPassed){
			    		passwordAlreadyEncrypted=true;
			    		dropIntoStartPage=true;
		    			WOComponent newPage = doLogin();
		    			// A null result, or this page itself, means the login did not move on, so
		    			// this page renders with whatever error flags doLogin set.
		    			if (newPage==null || newPage.equals(this)){
		    				super.appendToResponse(response,context);
		    			}
		    			else{
		    				context._setCurrentComponent(newPage);
			    			response.setContent(newPage.generateResponse().content());            
			                newPage.appendToResponse(response, context);
		    			}
			    	}else{
			    		// A failed IP or time check never attempts a login; it renders a Message
			    		// page in the clear wrapper.
			    		WOComponent errorPage = pageWithName("Message");
			    		((Message) errorPage).useMessage(getLocalizedResource("ADMINLOGIN_SECURITYFAILED_MESSAGE"));
			    		((Message) errorPage).useTitle(getLocalizedResource("ADMINLOGIN_SECURITYFAILED_TITLE"));
			    		((Message) errorPage).setWrapperName("ClearWrapper");
			    		context._setCurrentComponent(errorPage);
			    		response.setContent(errorPage.generateResponse().content());
			    		errorPage.appendToResponse(response, context);
			    	}
		    	}else{
		    		//If we are resetting the password, check for token.
		    		resetPasswordSecureToken = paramDict.objectForKey("token");
		    		// A reset or welcome link without a token is audited and sent to the generic
		    		// error page.
		    		if(resetPasswordSecureToken==null || resetPasswordSecureToken.isEmpty()){
		    			StringBuffer comments = new StringBuffer();
		    			comments.append("PASSWORD RESET DENIED ON  MANAGEMENT CONSOLE. MISSING SECURE TOKEN PARAMETER.");
	                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );

		    			//Send user back to login screen. 
		    			WOComponent errorPage = genericErrorPage(this, getLocalizedResource("ADMINLOGIN_Return_ToLogin")); 
				  		errorPage.appendToResponse(response, context);
		    			
		    		}else{
	
			        	// This local site shadows the field. It only confirms that the repository
			        	// exists; the token is checked later, when resetPassword is submitted.
			        	Site site = Site.parentSiteWithRefKey(defaultEditingContext(), domain.trim().toUpperCase());
			        	if(site != null) {
			        		// Both flags are set before rendering this page.
			        		emailSent = true;
			        		isLostPassword = true;
			        		
			        		super.appendToResponse(response,context);
			        	}else {
			        		StringBuffer comments = new StringBuffer();
			        		comments.append("PASSWORD RESET DENIED ON  MANAGEMENT CONSOLE. INVALID RESPOSITORY PARAMETER. REPOSITORY = " +domain);
			                SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
		
			                 //Send user back to login screen. 
			    			WOComponent errorPage = genericErrorPage(this, getLocalizedResource("ADMINLOGIN_Return_ToLogin")); 
					  		errorPage.appendToResponse(response, context);		
		        		}
		    		}
		    	}
			}else{
	    		super.appendToResponse(response,context);
			}
	  	}
	  	else{
	  		// Without a link and without any SSO mode, the form is simply rendered.
	  		if (!singleSignOn && !remoteSingleSignOn) {
	  			super.appendToResponse(response,context);
	  		}
	  		else{
		  	
		  			if (singleSignOn){
		        		((CVSession)session()).setSingleSignOn(true);
		              	// With LDAP SSO, the user ID comes from the configured request header. If
		              	// no header key is configured, userID keeps its current value and the
		              	// login is still attempted.
		              	if (singleSignOnHeaderKey != null) {
		              		userID = context.request().headerForKey(singleSignOnHeaderKey);
		                  	if (logger.isDebugEnabled()) logger.debug("Found userid in header? "+userID + " " +singleSignOnHeaderKey);
		              		// A missing header value stops the automatic login here; the page
		              		// renders and can show the SSO error text.
		              		if (userID == null){
		              			noSSOInHeaderError = true;
		              		}	
		              	}
		        	}
		              
		        	// Only logs in when the SSO header was present, or when SSO is remote, which
		        	// has no header check here.
		        	if (!noSSOInHeaderError) {
		                WOComponent newPage = doLogin();
		                if (newPage==null || newPage.equals(this)){
							if (logger.isDebugEnabled()) if (logger.isDebugEnabled()) logger.debug(" newPage " +newPage);
		                	super.appendToResponse(response,context);
		                }
		                else{
		                	context._setCurrentComponent(newPage);
		                	response.setContent(newPage.generateResponse().content());            
		                	newPage.appendToResponse(response, context);
		                }
		            }
		        	else {
		        		super.appendToResponse(response,context);
		        	}
	          }
	  	}
  }
  
  /**
   * The constructor runs with the request that creates the page. It clears stale success and error
   * URLs, captures the task, locale, unlock and content parameters, and resolves a repository
   * parameter into the session's active site. Lookup failures are logged and construction
   * continues with site left null.
   */
  public AdminLogin(WOContext context) {
      super(context);
      
    //remove these if a previous login for another repository has already set these in the session
    ((CVSession)(session())).removeObjectForKey(SUCCESSCONTENTURL_KEY);
    ((CVSession)(session())).removeObjectForKey(ERRORCONTENTURL_KEY);
	    
      String repositoryFromRequest = (String) context.request().formValueForKey(REPOSITORY_URL_PARAMETER_KEY);
      taskid=(String) context.request().formValueForKey(TASKID_KEY);
      localeCodeForPermissions = (String) context.request().formValueForKey(LOCALE_CODE_KEY);
      
      // A page is treated as an unlock request only when both ut and ts are present.
      isUnlockRequest=false;
      //Check to see if secret hyperlink based on ut and ts parameters submitted.
      //If so user is being unlocked by admin and not logging in
      unlockToken = (String) context.request().formValueForKey(UNLOCKTOKEN_KEY);
      timeStamp = (String) context.request().formValueForKey(TIMESTAMP_KEY);
      if(unlockToken != null && timeStamp != null) {
    	  isUnlockRequest = true;
          try {
              // Both values are URL-decoded as UTF-8 before the unlock attempt. Any failure is
              // logged, so the login page still builds.
              unlockUserForToken(cvSession().defaultEditingContext(), URLDecoder.decode(unlockToken, "UTF-8"), URLDecoder.decode(timeStamp, "UTF-8"));
          } catch(Exception e) {
        	  logger.error(e,e);
          }
      }
      String sessionTimeOut = (String) context.request().formValueForKey(SESSIONTIMEOUT_KEY);
      // The timeout flag is set when sessout equals TRUE, ignoring case.
      if (sessionTimeOut!=null && sessionTimeOut.equalsIgnoreCase("TRUE")){
      	useIsTimeOut(true);
      }
      contentIDUrlParameter= (String) context.request().formValueForKey(CONTENTID_KEY);
      if (repositoryFromRequest != null) {
          //set the repository on the session and the active site
          ((CVSession)session()).setObjectForKey(repositoryFromRequest, this.REPOSITORY_FOR_LOGIN_KEY);
          try {
              this.site = Site.parentSiteWithRefKey( cvSession().defaultEditingContext(), repositoryFromRequest.trim().toUpperCase() );
              if(this.site != null) {
                  ((CVSession)session()).setActiveSite(this.site);
                  // The site's default locale is applied only when the request does not carry its
                  // own locale parameter.
                  if(context.request().formValueForKey("locale") == null) {
                      ((CVSession)session()).setActiveLocale(this.site.defaultLocale());
                  }
              }
          } catch(CVDatabaseException dbException) {
              dbException.appendLogInfo(_className + " constructor - Problem fetching site with domain name: " + repositoryFromRequest);
              ExceptionLogWriter.logException( dbException, dbException.loggedInfo());
          } catch(Throwable exception) {
              ExceptionLogWriter.logException( exception, _className + " constructor - Problem fetching site with domain name: " + repositoryFromRequest);          
          }
      }

      // domain is taken from the session rather than the request, so a repository remembered from
      // an earlier request still applies. The repository box is hidden whenever one is known.
      domain = (String) ((CVSession)session()).objectForKey(this.REPOSITORY_FOR_LOGIN_KEY);
      this.showRepositoryBox = (domain == null ? true : false);
      
      // Failure counts are kept per page instance and start empty each time the page is
      // constructed.
      _triesTable=new Hashtable();
  }

  /**
   * Builds the image URL from the session's image resource path. It returns an empty string if
   * that path cannot be obtained, and the other background helpers do the same.
   */
  public String headerBannerBackground(){
	String results = "";
	try{
		results = ((CVSession)session()).applicationResourcePath_ImageURL() + "AdminLogon-HeaderBackground.gif";
	}
	catch (Exception e){
		ExceptionLogWriter.logException(e, "AdminLogin.headerBannerBackground() error");
	}
	return results;
  }

  public String sideBarBackgroundImage(){
  	String results = "";
  	try{
  		results = ((CVSession)session()).applicationResourcePath_ImageURL() + "bg_tab_leftnav.gif";
  	}
  	catch (Exception e){
  		ExceptionLogWriter.logException(e, "AdminLogin.sideBarBackgroundImage() error");
  	}
      return results;
  }

  public String sectionHeaderBackgroundImage(){
  	String results = "";
  	try{
  		results = ((CVSession)session()).applicationResourcePath_ImageURL() + "bl_lijn.gif";
  	}
  	catch (Exception e){
  		ExceptionLogWriter.logException(e, "AdminLogin.sectionHeaderBackgroundImage() error");
  	}
      return results;
  }


    /**
     * Switches the page to the lost-password view by clearing every error and mode flag. It
     * returns null so the same page re-renders in that view.
     */
    public WOComponent displayLostPassword() {
        WOComponent nextPage = null;
        this.loginError = false;
        this.validateError = false;
        this.userError = false;
        this.passwordError = false;
        this.domainError = false;
        this.resetPasswordTimeout = false;
        this.resetPasswordMode = false;
        this.userWelcomeMode = false;
        this.emailSent = false;
        this.isTimeOut = false;
        this.csrfError = false;
        this.isLostPassword = true;
        return nextPage;
    }
    
    /**
     * Validates the email and then the repository, and considers only the first user found with
     * that email in the site. An inactive, unlocked, non-imported account gets the inactive
     * message and no token. Any other account gets a new URL token, expiring after the
     * session-timeout minutes, is locked, and the reset event is posted; a fresh AdminLogin page
     * flagged emailSent is returned.
     */
    public WOComponent getLostPassword() {
        WOComponent nextPage = null;
        try {
            if(this.email == null || this.email.trim().equals("")) {
                this.loginError = true;
                this._loginErrorMessage = ((CVSession)session()).getLocalizedResource("LOGIN_MISSING_EMAIL_MESSAGE");
            } else if(this.domain == null || this.domain.trim().equals("")) {
                this.domainError = true;
            } else {
            	// A separate action editing context holds the token and lock changes, so they are
            	// saved or reverted apart from the session's default context.
            	EOEditingContext ec = EOFactory.actionEditingContext();
            	try{
		            this.site = Site.parentSiteWithRefKey(ec, this.domain.trim().toUpperCase());
		            if(this.site != null) {
		                NSArray users = UserInformation.usersWithEmailInSite(ec, this.site, this.email);
		                StringBuffer comments;
		                if(users != null && users.count() > 0){
		                	comments = new StringBuffer();
		                	comments.append("PASSWORD RESET REQUESTED FOR EMAIL = " +email);
		    				SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_REQUESTED, activeLocale(), null, null, comments.toString(), clientIpAddress());
		                	
		                	//Check first user returned
		                	UserInformation user = (UserInformation) users.objectAtIndex(0);
		                	
		                	// The inactive-account message appears only when the account is
		                	// inactive and neither locked nor imported.
		                	if(!user.isActive() && !user.isAccountLocked() && !user.isAccountImported()){
		                		comments = new StringBuffer();
			                    comments.append("PASSWORD RESET DENIED ON  MANAGEMENT CONSOLE. USER ACCOUNT INACTIVE. USERLOGIN = " +user.login() + " REPOSITORY = " + this.domain.trim().toUpperCase());
			                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
			                	//message out to user the account is inactive
			                    inactiveAccount = true;
								//turn off password mode from getting generated url...
			                	this.resetPasswordMode=false;
			                	this.userWelcomeMode=false;
		                	}else{
		                		//Generate new reset token.
		                		String urlToken=DatabaseContextDelegate.newPrimaryKey();
			                	// For example, a 3600-second session timeout gives a 60-minute
			                	// expiry on the reset token.
			                	int timeout = getResetExpirationMinutes();
			                	NSTimestamp urlTokenExpiration = (new NSTimestamp(new Date())).timestampByAddingGregorianUnits(0, 0, 0, 0, timeout, 0);
			                	user.setUrlToken(urlToken);
								user.setUrlTokenExpiration(urlTokenExpiration);
				               	//Account should be locked while security check is taking place. Any previously existing token is voided...
			    				user.lockAccount();
								// The token is saved before the email event is posted, so the link
								// in that email refers to a stored token.
								ec.saveChanges();
			    	        	UserAuthenticationActivityLog.logRequestToResetPasswordProcessed(user == null ? null : user.guid());
			                    comments = new StringBuffer();
			                    comments.append("USER ACCOUNT LOCKED. REASON: PASSWORD RESET REQUESTED.  USERLOGIN = " +user.login() + " REPOSITORY = " + this.domain.trim().toUpperCase());
			                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.USER_LOCKED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );

								String managementConsoleUrl = null;
								CVConfigurationManager manager = CVConfigurationManager.cachedInstanceForRepository(this.site.referenceKey());
								// The console URL stays null when the configuration manager or the
								// MANAGEMENT_CONSOLE_URL key is missing, and is passed on as null.
								if (manager != null) managementConsoleUrl = manager.valueForKey("MANAGEMENT_CONSOLE_URL");
			                    
								ResetPasswordRequest.postEvent(user, super.mailInfo(), this.site, managementConsoleUrl, super.activeLocale(), timeout);
		                                   
		                    	// The user sees a new page instance showing the sent message. The
		                    	// flags cleared below affect only this instance.
		                    	nextPage = pageWithName(AdminLogin.class);
		                    	((AdminLogin)nextPage).emailSent = true;
			                    comments = new StringBuffer();
			                    comments.append("PASSWORD RESET REQUEST SENT. EMAIL = " + email + " USERLOGIN = " +user.login());
			                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_REQUEST_FULFILLED, activeLocale(), user.ownerSite(), user, comments.toString(), clientIpAddress() );
			
			                    
			                    this.isLostPassword = false;
			                    this.loginError = false;
			                    this._loginErrorMessage=null;
			                    this.domainError = false;
		                	}
		                } else {
		                    comments = new StringBuffer();
		                    comments.append("PASSWORD RESET REQUESTED FOR EMAIL = " +email + " BUT NO USER FOUND WITH THAT EMAIL.");
		                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_REQUESTED, activeLocale(), null, null, comments.toString(), clientIpAddress() );
		                    this.loginError = true;
		                    this._loginErrorMessage = ((CVSession)session()).getLocalizedResource("LOGIN_PASSWORD_NOT_FOUND_MESSAGE");
		                }
		            } else {
		            	this.loginError = true;
		                this.validateError = true;
		                StringBuffer comments = new StringBuffer();
		                comments.append("PASSWORD RESET REQUEST COULD NOT BE FULFILLED ON  MANAGEMENT CONSOLE. NO REPOSITORY FOUND.  EMAIL = " + email + " REPOSITORY = " + this.domain);
		                SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_REQUEST_NOT_FULFILLED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
		            }
            	}catch(CVDatabaseException e){
                	ec.revert();
	                logger.error(e,e);
	                StringBuffer comments = new StringBuffer();
	                comments.append("PASSWORD RESET REQUEST COULD NOT BE FULFILLED ON MANAGEMENT CONSOLE. EMAIL = " + this.email + " REPOSITORY = " + this.domain + " DUE TO EXCEPTION: " + e.getMessage());
	                SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_RESET_REQUEST_NOT_FULFILLED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
	                
	                //Send user back to login screen. 
	    			nextPage = genericErrorPage(this, getLocalizedResource("ADMINLOGIN_Return_ToLogin")); 
            	}
            }
            
        } catch(Exception e) {
            CVSystemException exception = new CVSystemException(e);
            exception.appendLogInfo("AdminLogin.getLostPassword() unable to send email to users of type lostPassword()");
            ExceptionLogWriter.logException(exception, exception.loggedInfo());
            this.loginError = true;
            this._loginErrorMessage = ((CVSession)session()).getLocalizedResource("APLOGIN_EMAIL_ERROR");
        }
        return nextPage;
    }
    
    /**
     * Converts the session timeout from seconds to whole minutes, truncating. For example, 1800
     * seconds gives 30, and 59 seconds gives 0.
     */
    private int getResetExpirationMinutes(){
    	return (int)(((CVSession)session()).timeOut()/60d);
    }
    
    /**
     * Returns a new login page, whose constructor reads the request parameters and the session
     * repository again.
     */
    public WOComponent returnToLogin() {
        return pageWithName("AdminLogin");
    }
  
  /**
   * Joins the messages in a fixed order: user, password and domain, separated by <br>, then
   * invalid-login, timeout and the custom message with no separator. The locked-account and
   * null-byte messages each discard everything gathered before them. The SSO and CSRF texts are
   * appended after. For example, userError plus domainError yields the user text, <br>, and then
   * the domain text.
   */
  public String loginErrorMessage() {
	  StringBuffer sb = new StringBuffer();
      if(this.userError) {
          sb.append(cvSession().getLocalizedResource("LOGIN_USERID_ERROR_MESSAGE"));
      }
      if(this.passwordError) {
          if(this.userError) {
              sb.append("<br>");
          }
          sb.append(cvSession().getLocalizedResource("LOGIN_PASSWORD_ERROR_MESSAGE"));
      }
      if(this.domainError) {
          if(this.passwordError) {
              sb.append("<br>");
          } else if(this.userError) {
              sb.append("<br>");
          }
          sb.append(cvSession().getLocalizedResource("LOGIN_DOMAIN_ERROR_MESSAGE"));
      }
      if(this.validateError) {
          sb.append(cvSession().getLocalizedResource("LOGIN_INVALID_LOGIN_MESSAGE"));
      }
      if (this.isTimeOut){
      	sb.append(super.getLocalizedResource("LOGIN_TIMEOUT"));
      }
      if(this._loginErrorMessage != null) {
          sb.append(this._loginErrorMessage);
      }
      if(this.ACCOUNT_LOCKED_ERROR) {
    	  sb = new StringBuffer();
    	  sb.append(super.getLocalizedResource("ADMINLOGIN_ACCOUNTISLOCKED"));
      }
      if(this.passwordNullByteError) {
    	  sb = new StringBuffer();
    	  sb.append(super.getLocalizedResource("ADMINLOGIN_ILLEGAL_PASSWORD"));
      }

      //Login from the login screen is refused while Single Sign On is turned on.
      if (ssoIsOnLoginError){
    	  sb.append(super.getLocalizedResource("ADMINLOGIN_SSO_ON_LOGIN_ERROR"));
      }
      
      if (csrfError){
    	  sb.append(super.getLocalizedResource("ADMINLOGIN_CSRF_THREAT_ERROR"));
      }
      
      
      return sb.toString();
  }

  /**
   * Returns true and clears MULTIPLE_LOGON_FAILED_ERROR as a side effect, so the flag is used up
   * the first time this is read.
   */
  public boolean MultipleLogonError(){
      this.MULTIPLE_LOGON_FAILED_ERROR = false;
      return true;
  }

  /**
   * Authenticates one attempt. It checks the repository, null bytes in the password, the
   * blacklist, the SSO policy and the SSO header, and then authenticates through remote
   * authentication, LDAP or the local password lookup, in that order of preference. Success puts
   * the admin user in the session and returns the next page. Failure returns null, or this page
   * when the SSO header is missing, with error flags set; it may also lock the account once
   * repeated failures reach the limit.
   */
  public WOComponent doLogin() {
      WOComponent nextPage = null;
      UserInformation user = null;
      // Per-attempt flags and the session's security table are reset before anything else, so
      // results of earlier attempts cannot leak into this one.
      this.loginError = false;
      this.passwordNullByteError = false;
      this.validateError = false;
      this.emailSent = false;
      this.ACCOUNT_LOCKED_ERROR = false;
      ((CVSession)this.session()).resetSecurityTable();
  	  if (logger.isDebugEnabled()) logger.debug("remoteSingleSignOmn " +remoteSingleSignOn + " " +domain);
  	  // isValid always runs first and sets the field error flags. Remote SSO can still proceed
  	  // with only a non-blank domain when those checks fail.
  	  if( isValid() 
  			  || (remoteSingleSignOn && domain!=null && !domain.trim().equals("")) ){
          try {
	                this.loginError = false;
	                this.site = Site.parentSiteWithRefKey(cvSession().defaultEditingContext(), this.domain.trim().toUpperCase());
	        	    if (logger.isDebugEnabled()) logger.debug(" noSSOInHeaderError= " +noSSOInHeaderError);
	                // An unknown repository is audited and denied, and site stays null.
	                if(this.site == null) {
	                    loginError = true;
	                    this.validateError = true;
	    				UserAuthenticationActivityLog.logUserLoginDenied(this.userID);
	                    StringBuffer comments = new StringBuffer();
	                    comments.append("LOGIN DENIED TO MANAGEMENT CONSOLE. NO REPOSITORY FOUND.  USERLOGIN = " +this.userID + " REPOSITORY = " +this.domain);
	                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.ADMIN_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
	                }
	                else{
		                // A password with a null byte is rejected before any user lookup or
		                // blacklist check. site is cleared and the method returns without reaching
		                // clearCache.
		                if(StringUtils.hasNullByteCharacter(this.password)) {
		                    passwordNullByteError = true;
		                    loginError = true;
		                    StringBuffer comments = new StringBuffer();
		                    comments.append("LOGIN DENIED BECAUSE A PASSWORD CONTAINING A NULL BYTE HAS BEEN PROVIDED.  USERLOGIN = " +this.userID + " REPOSITORY = " +this.domain);
		                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.PASSWORD_CONTAINS_NULLBYTE, null, site, null, comments.toString(), clientIpAddress() );
		                    this.site = null;
		                    return null; //do not continue with the login. This is an illegal state or a malicious possibility, either way we abort now.
		                }
			    		// Blacklisted user IDs are refused for this repository before any
			    		// authentication attempt.
			    		boolean canUserLogin=BlackListUsersUtil.canUserLoginIn(this.userID, this.site.referenceKey());
			    		if (!canUserLogin){
		                    this.validateError = true;
		                    this.loginError = true;

		                    StringBuffer comments = new StringBuffer();
		                    comments.append("LOGIN DENIED TO MANAGEMENT CONSOLE. USER IS BLACKLISTED  USERLOGIN = " +this.userID +" REPOSITORY = " +this.domain);
		                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.ADMIN_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
		                    return null;
			    		}
		                // Configuration is read again for the resolved site, which replaces any
		                // SSO settings computed in appendToResponse for a different or unknown
		                // repository.
		                CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(this.site.referenceKey());
		        		String singleSignOnHeaderKey = confManager.valueForKey("LDAP_SINGLE_SIGN_ON_KEY");
		        		this.singleSignOn = (confManager.isValueTrue("LDAP_ENABLED") && confManager.isValueTrue("LDAP_SINGLE_SIGN_ON"));
		        		this.remoteSingleSignOn = (confManager.isValueTrue("REMOTE_AUTHENTICATION_ENABLED") &&
		                		confManager.isValueTrue("REMOTE_SSO_ENABLED"));
		        		
		                //If sso is turned on, deny the login from the login screen.
		                //isFromLoginScreen is set when the user is clicking the post login button. When coming in through the link back from spoke system, this parameter isn't set.
		                boolean isFromLoginScreen = Boolean.valueOf((String) session().context().request().formValueForKey(IS_FROM_LOGIN_SCREEN));
		                // A form login to a non-system site is refused when either SSO switch is
		                // on. System sites and link-back logins, which lack the form field, are
		                // not refused by this check.
		                if (isFromLoginScreen && !this.site.isSystemSite() &&
		                		(confManager.isValueTrue("LDAP_SINGLE_SIGN_ON") || confManager.isValueTrue("REMOTE_SSO_ENABLED"))){
		                	this.ssoIsOnLoginError = true;
		                    loginError = true;
		                    if (logger.isDebugEnabled()) logger.debug("User is trying to login from IM login screen when sso is on. User = " +this.userID);
		                    
		                    StringBuffer comments = new StringBuffer();
		                    comments.append("Access denied, because Single Sign-On is turned on.");
		                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.ADMIN_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
		                    return null;
		                }
		                
		        		// The header check only runs when a header key is configured and LDAP SSO
		        		// is fully enabled. It can set the missing-header flag but never clears
		        		// it.
		        		if (singleSignOnHeaderKey != null && !singleSignOnHeaderKey.equals("")) {
		                	String test = session().context().request().headerForKey(singleSignOnHeaderKey);
		                    this.singleSignOn = (confManager.isValueTrue("LDAP_ENABLED") && confManager.isValueTrue("LDAP_SINGLE_SIGN_ON"));
		                    if(this.singleSignOn) {
			                    if (test == null) {
			                    	noSSOInHeaderError = true;
			                    }
		                    }
		                }
		        		//the single sign on header is missing, so throw the user back to the login page.
		    			if (noSSOInHeaderError && !this.site.isSystemSite()){
		    	        	if (logger.isDebugEnabled()) logger.debug("noSSOInHeaderError");
	    	        		return this;
		    			}

		        		// Password expiry is checked only for a local password lookup on a
		        		// non-system site, or for a remote login whose authenticator enforces the
		        		// password lifecycle.
		        		boolean doPasswordExpiryCheck = false;
		        		if (confManager.isValueTrue("REMOTE_AUTHENTICATION_ENABLED")){
		        			RenreviaAuthenticator authenticator=null;
		        			
		        			// System sites always use the local user and password lookup, even
		        			// when remote authentication or LDAP is enabled.
		        			if (this.site.isSystemSite()) {
		        				user = UserInformation.userWithIDAndPasswordInSite(cvSession().defaultEditingContext(), this.site, this.userID.trim(), this.password.trim(), passwordAlreadyEncrypted);
		        			} else {
		        				authenticator = new RenreviaAuthenticator(this.context().request(), this.site.guid(), this.userID.trim(), this.password, passwordAlreadyEncrypted, confManager);
		        				String userID = authenticator.getUserID();
		        				if (userID!=null){
		    	                    // The authenticator returns the user's ID, and the user is
		    	                    // loaded by that ID; a null ID leaves user null, which leads
		    	                    // to the failure path.
		    	                    user = (UserInformation) AbstractEO.objectForID(cvSession().defaultEditingContext(), "UserInformation", userID);
		    	                    doPasswordExpiryCheck = authenticator.isEnforcePasswordLifecycle();
		        				}
		        			}
		                }
		            	else if (confManager.isValueTrue("LDAP_ENABLED")) {
			                if (this.site.isSystemSite())
		        				user = UserInformation.userWithIDAndPasswordInSite(cvSession().defaultEditingContext(), this.site, this.userID.trim(), this.password.trim(), passwordAlreadyEncrypted);
			                else {
				                CVLDAPAuthentication ldap = new CVLDAPAuthentication(cvSession().defaultEditingContext(), this.site, this.userID.trim(), this.password, !acceptNullPassword, confManager);
				                user = ldap.getUser();
			                }
		                } else { 
		                	user = UserInformation.userWithIDAndPasswordInSite(cvSession().defaultEditingContext(), this.site, this.userID.trim(), this.password.trim(), passwordAlreadyEncrypted);
		                	doPasswordExpiryCheck = true;
		                }
	
	                    //only active admin users may log in to the management console
	                    if(user != null && (user.isAdminUser() || user.isSuperUser() || user.isSuperAdmin() || user.isSuperSupport()) && user.active() != null && user.isActive()) {
	                    	((CVSession)session()).setActiveUser(user);
	                        ((CVSession)session()).setActiveSite(user.ownerSite(), confManager);
		                    // A successful login resets this user ID's failure count to zero.
		                    _triesTable.put(this.userID, new Integer(0));
		                    user.setLastlogin(new NSTimestamp());
	            			// The last-login time is saved straight away in the session's default
	            			// context.
	            			cvSession().defaultEditingContext().saveChanges();
	            			
	            			boolean isRequestSecure = IQRequestUtil.isRequestSecure(context().request());
	            			// The admin cookie is marked secure only when the request is, is
	            			// http-only, covers path "/", and has no expiry date set.
	            			WOCookie cookie = new WOCookie("scadmincookie", "DAA", "/", null, -1, isRequestSecure, true);
	            			cookie.setExpires(null);
	            			context().response().addCookie(cookie);
	            			
	            			// An expired password redirects to the change-password page, and the
	            			// normal next page is kept as that page's follow-up.
	            			if (doPasswordExpiryCheck) {
	            				boolean hasPassWordExpired = new OKPasswordSecurity(cvSession().configurationManager()).hasUserPasswordExpired(user, this.site);
	            				if (hasPassWordExpired) {
	            					UserChangePassword changePasswordPage = pageWithName(UserChangePassword.class);
	            					UserXMLWrapper wrapper = new UserXMLWrapper();
	            					wrapper.setUser(user);
	            					changePasswordPage.useWrapper(wrapper);
	            					changePasswordPage.useMyAccount(true);
	            					changePasswordPage.setExpiredPassword(true);
	            					changePasswordPage.setPasswordResetNextPage(determineNextPage(user));
	            					nextPage = changePasswordPage;
	            				} else {
	            					nextPage = determineNextPage(user);
	            				}
	            			} else {
	            				nextPage = determineNextPage(user);
	            			}
	            			UserAuthenticationActivityLog.logUserLogin(activeUser().guid());
	                    } else {
	                    	// A lookup by ID alone separates locked or inactive accounts from
	                    	// wrong credentials. Only an ID with exactly one match is used.
	                    	NSArray userList = UserInformation.userWithIDInSite(cvSession().defaultEditingContext(), this.site, this.userID);
	                    	if (userList != null && userList.count() == 1) {
	                    		user = (UserInformation) userList.objectAtIndex(0);
	                    	}
		                    // The locked user is remembered so that resendUnlockInstructions can
		                    // email that user again.
		                    if(user != null && user.isAccountLocked()) {
		                    	ACCOUNT_LOCKED_ERROR = true;
			                    loginError = true;
			                    lastUserToAttemptLogin = user;
		                	} else if(user != null && user.isAccountInactive()) {
		                            loginError = true; 
		                            this.validateError = true;
			                } else {		            	
			                    // The configured maximum is used if it parses as an integer; a
			                    // missing or non-numeric value falls back to 3.
			                    int maximumAttempts;
			                    try {
			                    	maximumAttempts=Integer.parseInt(getConfigParameter("MAXIMUM_FAILED_LOGIN_ATTEMPTS"));
			                    } catch(Exception e) {
			                    	maximumAttempts=3;
			                    }
			                    
			                    loginError = true;
			                    this.validateError = true;
			                    UserAuthenticationActivityLog.logUserLoginDenied(this.userID);
			                    StringBuffer comments = new StringBuffer();
			                    comments.append("LOGIN DENIED TO MANAGEMENT CONSOLE. USER NOT FOUND.  USERLOGIN = " +this.userID +" REPOSITORY = " +this.domain);
			                    SecurityAuditLog.info( SecurityAuditLog.SecurityAction.ADMIN_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
			                    // Counting starts at 1 on the first failure and goes up by one
			                    // each time. The lock fires only when the count equals the
			                    // maximum; with a maximum of 3, the third failure locks, and a
			                    // fourth or fifth does not repeat the lock.
			                    if (_triesTable.get(this.userID)!=null){
			                        int attempts=(((Integer)_triesTable.get(this.userID)).intValue())+1;
			                        _triesTable.put(this.userID, new Integer(attempts));
			                        if (attempts==maximumAttempts){
			                            this.MULTIPLE_LOGON_FAILED_ERROR = true;
			                            
			                            // Only an existing, not yet locked account is locked.
			                            // Unknown user IDs are counted but nothing is locked.
			                            if(user != null && !user.isAccountLocked()) {
			                            	//lock the account and email the user a new token to unlock it
			                            	user.lockAccount();
	
			                            	String urlToken=DatabaseContextDelegate.newPrimaryKey();
			                            	int maxInactivateInterval = getResetExpirationMinutes();
	
			                        			// A session timeout that rounds down to zero minutes
			                        			// or fewer falls back to minInactivateInterval.
			                        			maxInactivateInterval = maxInactivateInterval <= 0 ? minInactivateInterval : maxInactivateInterval;
	
			                       				NSTimestamp urlTokenExpiration = new NSTimestamp(new Date()).timestampByAddingGregorianUnits(0, 0, 0, 0, maxInactivateInterval, 0);
			                            			String managementConsoleUrl = null;
			                    					CVConfigurationManager manager = CVConfigurationManager.cachedInstanceForRepository(this.site.referenceKey());
			                    					if(manager != null){
			                    						managementConsoleUrl = manager.valueForKey("MANAGEMENT_CONSOLE_URL");
			                    					}
		
					                    			user.setUrlToken(urlToken);
					                    			user.setUrlTokenExpiration(urlTokenExpiration);
			                        				
			    				                    // The unlock email event is posted before the token
			    				                    // and the lock are saved just below.
			    				                    CreateInactiveAccountTask.postEvent(user, super.mailInfo(), user.ownerSite(), managementConsoleUrl, super.activeLocale(), maxInactivateInterval);
			                        			
				                            	UserAuthenticationActivityLog.logAccountLocked(user.guid());
				                                comments = new StringBuffer();
				        						comments.append("USER ACCOUNT LOCKED. REASON: Multiple unsuccessful loggin tries.   USERLOGIN = " +this.userID +" REPOSITORY = " +this.domain);
				        		                SecurityAuditLog.info( SecurityAuditLog.SecurityAction.USER_LOCKED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
	
		    			        	            cvSession().defaultEditingContext().saveChanges();
			                                }
										   nextPage = null;
										   // Discarding cached object state makes later reads in
										   // this session refetch the changed user.
										   cvSession().defaultEditingContext().invalidateAllObjects();		        			                               
									   }
								   }
			                    else{
			                       	_triesTable.put(this.userID, _attempts);
			                        nextPage = null;
			                    }
			                    // site is cleared after an ordinary failure, so the next attempt
			                    // resolves the repository again.
			                    this.site = null;
		                	}
		            	}
	                }
         } 
          catch (Exception e) {
        	  // Unsaved changes from the failed attempt are reverted before the denial is audited.
        	  if (cvSession().defaultEditingContext().hasChanges()){
        		  cvSession().defaultEditingContext().revert();
        	  }
        	  logger.error(e,e);
        	  loginError = true;
        	  this.validateError = true;
        	  UserAuthenticationActivityLog.logUserLoginDenied(this.userID);
              StringBuffer comments = new StringBuffer();
              comments.append("LOGIN DENIED BECAUSE OF EXCEPTION THROWN.  USERLOGIN = " +this.userID +" REPOSITORY = " +this.domain);
              SecurityAuditLog.info( SecurityAuditLog.SecurityAction.ADMIN_DENIED, activeLocale(), site, activeUser(), comments.toString(), clientIpAddress() );
        	  // An authentication exception whose first argument is IREDIRECT, ignoring case, and
        	  // whose second argument is non-null becomes a redirect to that second argument.
        	  if (e instanceof RenreviaAuthenticationException){
        		  RenreviaAuthenticationException ie = (RenreviaAuthenticationException) e;
        		  if (logger.isDebugEnabled())logger.debug("IAuthenticator threw an exception " +ie.getArguments());
        		  if (ie.getArguments() != null){
        			  Object[] fa= ie.getArguments();
        			  if (fa[0]!=null && fa[1]!=null){
	        			  if (((String) fa[0]).equalsIgnoreCase("IREDIRECT")){
	        				  	WORedirect wr = (WORedirect) pageWithName("WORedirect");
	        				  	wr.setUrl((String) fa[1]);
	        				  	nextPage = wr;
	        			  }
        			  }
        		  }
        	  }
          }
      }
      else{
          nextPage = null;
      }
      
      // Cache headers are added on every path that reaches here. The early returns above skip this
      // call.
      clearCache();
      
    return nextPage;
  }
  private void clearCache() {
	  WOServletContext woServletContext = new WOServletContext(context().request());
	  HttpServletResponse response = woServletContext.httpServletResponse();
	  response.setHeader("Cache-Control", "no-cache");
	  response.addHeader("Cache-Control", "no-store"); //tell browser not to cache
	  response.setDateHeader("Expires", 0);
	  response.setHeader("Pragma", "no-cache");
	  response.addHeader("Cache-Control", "max-age=0"); //stay cached for 0 sec
  }
  private boolean isEmpty(String val){
  	return (val==null || val.trim().equals(""));
  }
  /**
   * Chooses the page after login, trying these in order: an explicit content action; a content ID
   * from the URL; a task ID; the task inbox; content home; and finally the JSP redirect or
   * application home. A user whose profile is missing a required field gets the UserInfo page
   * first, which forwards to the chosen page. The start-page fallback covers a null result on link
   * logins.
   */
  public WOComponent determineNextPage(UserInformation user) throws CVDatabaseException{
  	WOComponent nextPage=null;
  	WOComponent myAccountPage=null;
	  if(action != null) {
	      nextPage = editContentComponent(user, this.site);
      } else if(contentIDUrlParameter != null && systemSitePermission()) {
			//only tries to go to the content 
			//if you logged on to the system site.
		    action = ACTION_MANAGE_KEY; //"MANAGE";
		    contentID= contentIDUrlParameter;

	    nextPage = editContentComponent(user, this.site);
		// editContentComponent sets loginError when the user may not view the content. The error
		// is dropped here and the user goes to ApplicationHome.
		if (this.loginError) {
			this.loginError = false;
	        nextPage = pageWithName("ApplicationHome");
		}
        //Respond to URL created for task where task associated with link
      } else if (taskid!=null && super.enableTasks() && systemSitePermission()) {
          Task task = Task.taskForRepositoryAndTaskID(defaultEditingContext(), this.site, taskid);
          if (task!=null){
	      		  boolean userIsAllowed=false;
	      		  // Super-role users may open any task; other users must be in the task's user
	      		  // list.
	      		  if (user.hasSuperRole()){
	        				userIsAllowed=true;
	        			}
	        			else{
	        				NSArray<UserInformation> allowedUsers = task.usersForTask(this.site.restrictTaskCategories());
	        				if ((allowedUsers!=null) && (allowedUsers.containsObject(user))){
	        					userIsAllowed=true;
	        				}
	        			}
	
	        			if (userIsAllowed){
	              try {
		                TaskHandler handler=new TaskHandler(super.cvSession());
		                nextPage=handler.handleTask(task);
	     	    		} catch (CVException e){
		                nextPage = null;
		                logger.error(e,e);
	              }
	        		}
          }
          // A task that is missing, not allowed or not handled falls back to the task inbox tab.
          if (nextPage==null){
          	// show task inbox if task (and id) can't be handled
          	nextPage=pageWithName("TaskList");
              session().setObjectForKey("goInbox", "CURRENTTABVALUE");
          }
      } else if (super.enableTasks() && systemSitePermission()) {
          nextPage=pageWithName("TaskList");
          session().setObjectForKey("goInbox", "CURRENTTABVALUE");
      } else if(CVSecurityProvider.authorize((CVSession)session(), "AdminLogin", "canViewContent") && systemSitePermission()) {
          nextPage = pageWithName("ContentHome");
          session().setObjectForKey("goContentHome", "CURRENTTABVALUE");
      } 
        else {
        	// A form login here goes through the JSP redirect, while link-back logins go straight
        	// to ApplicationHome.
        	boolean isFromLoginScreen = Boolean.valueOf((String) session().context().request().formValueForKey(IS_FROM_LOGIN_SCREEN));
			if (isFromLoginScreen) {
            	nextPage = sendredirectToJSP();
            }else {            	
            	nextPage = pageWithName("ApplicationHome");
            } 			
	  }
	    
	    //Did they really enter all required info?
	    if(user != null && (isEmpty(user.firstName()) || isEmpty(user.lastName()) || (!isLDAPEnabled() && isEmpty(user.password())) || isEmpty(user.email()) || isEmpty(user.login()))) {
	        try {
	        	UserXMLWrapper wrapper = new UserXMLWrapper();
	            wrapper.setUser(user);          
	            myAccountPage = pageWithName("UserInfo");
	            ((UserInfo)myAccountPage).useWrapper(wrapper);
	            ((UserInfo)myAccountPage).useMyAccount(true);
	            ((UserInfo)myAccountPage).setForwardPage(nextPage);
	            ((UserInfo)myAccountPage).isValid();
				((UserInfo)myAccountPage).hideMainNav();
	        } catch (CVDatabaseException e) {
	            ExceptionLogWriter.logException(e, "AdminLogin.determineNextPage()");
	            throw e;
	        }
	    }
	    
	    //now see if we really need to forward to start page
	    if (nextPage == null && dropIntoStartPage) {
	    	nextPage=pageWithName("ApplicationHome");
	    }

	    if(myAccountPage != null) {
	        return myAccountPage;
	    } else {
	        return nextPage;
	    }
  }
  
  /**
   * Builds the redirect as context path + "/" + REDIRECT_PAGE, plus "?" and the original query
   * string when there is one. For example, context path /app and query a=1 give
   * /app/resources/application/pages/redirect.jsp?a=1. The current request URL is stored as
   * AdminHomeURL for processForm to find.
   */
  private WOComponent sendredirectToJSP() {
		WOServletContext woServletContext = new WOServletContext(context().request());
	  	HttpServletRequest httpRequest = woServletContext.httpServletRequest();
	  	
    	String requestURL=httpRequest.getContextPath();
    	requestURL = requestURL+"/"+REDIRECT_PAGE;

		String queryString =httpRequest.getQueryString();
    	
    	WORedirect wr = (WORedirect) pageWithName("WORedirect");
    	String resultURL=null;
    	if (queryString==null){
    		resultURL=requestURL;
    	}else{
    		resultURL=requestURL.concat("?").concat(queryString);
    	}
    	httpRequest.getSession().setAttribute("AdminHomeURL", httpRequest.getRequestURL().toString());
    	wr.setUrl(resultURL);
    	return wr;
  }
  
  
  /**
   * Builds the page for an EDIT, DELETE, ADD or MANAGE request on content. It picks the locale,
   * checks the user's privilege for the content channel in any view the content text belongs to,
   * and chooses an edit, review, delete-confirmation or new-content form. A denied privilege sets
   * loginError and the not-authorized message. action is cleared on return, so the request is
   * handled once.
   */
  public WOComponent editContentComponent(UserInformation user, Site site){
	  	WOComponent nextPage=null;
	  	boolean canModify=false;
		try{
			Locale localeToUse=null;
			
			//try to fetch locale from URL parameter
			//if exists use that locale. otherwise use repositories default.
			if (localeCodeForPermissions!=null && localeCodeForPermissions.trim().length()>0){
				localeToUse = Locale.localeForLocaleCode(cvSession().defaultEditingContext(),localeCodeForPermissions);
				if (localeToUse!=null){
					if (logger.isDebugEnabled()) logger.debug("LOCALE FETCHED = " +localeToUse.localeDesc());
				}
				else{
					if (logger.isDebugEnabled()) logger.debug("LOCALE NOT FOUND !!!!! ");
				}
			}
			
			if (localeToUse==null){
		  	    if (logger.isDebugEnabled()) logger.debug("USING REPOSITORY'S DEFAULT LOCALE");
				localeToUse=user.ownerSite().defaultLocale();
			}
			
			// For EDIT and DELETE the content text is looked up only when the user holds the
			// locale. ADD needs both the privilege and the locale, and a super role grants both.
			boolean userHasLocale=false;
			if ( (user.locales()!=null) && (user.locales().count()>0) &&
					(user.locales().containsObject(localeToUse))){
				userHasLocale=true;
			}
			
			if(action.equalsIgnoreCase(ACTION_EDIT_KEY)) {
				Content content = (Content) AbstractEO.objectForID(cvSession().defaultEditingContext(),Content.eoEntityName(), this.contentID); 
				ContentText contentText=null;
				if (userHasLocale)
					contentText = content.latestContentTextForLocale(localeToUse);
				    
				if (content != null && user != null && contentText!=null) {
					if(user.hasSuperRole()) {
						canModify=true;
						userHasLocale=true;					
					} else {
					    NSArray sites = contentText.views();
					    if(sites != null) {
					        // The loop stops at the first view that grants the privilege, so one
					        // permitted view is enough.
					        for(int i = 0 ; i < sites.count(); i++) {
					            canModify = user.hasModifyPrivilegeForContentChannelAndSite(content.contentChannel(), (Site)sites.objectAtIndex(i));             
					            if(canModify) {
					                break;
					            }
					        }
					    }
				    }
					if (canModify) {
						boolean isCheckedOut = false;						
						// A channel that allows check-out, with the text checked out by someone
						// else, sends the user to ContentReview instead of the editing form.
						if(content.contentChannel().channelAllowsCheckOut()) {
						    isCheckedOut = contentText.isCheckedOutByOtherUser(user);
						}
				        ContentWrapper contentWrapper = new ContentWrapper();
				        contentWrapper.setSchemaOwner(content.contentChannel());
				        contentWrapper.setContentText(contentText);						
				        
				        //add the category passed in the url
						  if(this.contentCategoryReferenceKeyPassed != null) {
							  Tag tagToUse = Tag.subjectTagForReferenceKeyInDomain(cvSession().defaultEditingContext(), this.contentCategoryReferenceKeyPassed.trim(), site);
							  if(tagToUse != null) {
								  contentWrapper.setClientPassedInCategory(true);
								  if(contentWrapper.selectedCategoryTags() != null) {
									  // The URL's category is merged into the wrapper's existing
									  // category tags, and the set drops duplicates.
									  NSMutableSet set = new NSMutableSet(contentWrapper.selectedCategoryTags());
									  set.addObject(tagToUse);
									  contentWrapper.setSelectedCategoryTags(set.allObjects());
								  } else {
									  contentWrapper.setSelectedCategoryTags(new NSArray(tagToUse));
								  }
							  }
						  }
				        

				        if (isCheckedOut) {
				            nextPage = pageWithName("ContentReview");
				            ((ContentReview)nextPage).useBlankDisplayWrapper();      
				            ((ContentReview)nextPage).useWrapper(contentWrapper);
				        } else {
				            nextPage = pageWithName("XMLForm");
				            ((XMLForm)nextPage).useBlankDisplayWrapper();       
				            ((XMLForm)nextPage).useWrapper(contentWrapper);
				        }
					} else {
						//not authorized
						loginError = true;
						_loginErrorMessage = ((CVSession)session()).getLocalizedResource("APLOGIN_NOTAUTHORIZED_ERROR");
					}
				}
			} else if(action.equalsIgnoreCase(ACTION_DELETE_KEY)) {
			    Content content = (Content) AbstractEO.objectForID(cvSession().defaultEditingContext(), Content.eoEntityName(), this.contentID); 
				ContentText contentText=null;
				if (userHasLocale)
				    contentText = content.currentDisplayContentText(localeToUse, true);
				    
				if (content != null && user != null && contentText != null) {
					if(user.hasSuperRole()) {
						canModify=true;
						userHasLocale=true;					
					} else {
					    NSArray sites = contentText.views();
					    if(sites != null) {
					        for(int i = 0 ; i < sites.count(); i++) {
					            canModify = user.hasDeletePrivilegeForContentChannelAndSite(content.contentChannel(), (Site)sites.objectAtIndex(i));             
					            if(canModify) {
					                break;
					            }
					        }
					    }
				    }
					if (canModify) {
						ContentWrapper contentWrapper=null;
						boolean isCheckedOut = false;						
						if(content.contentChannel().channelAllowsCheckOut()) {
						    isCheckedOut = contentText.isCheckedOutByOtherUser(user);
						    if (isCheckedOut){
								contentWrapper = new ContentWrapper();
								contentWrapper.setSchemaOwner(content.contentChannel());						
								contentWrapper.setContentText(contentText);
						    }
						}
				        
				        if (isCheckedOut) {
				            nextPage = pageWithName("ContentReview");
				            ((ContentReview)nextPage).useBlankDisplayWrapper();      
				            ((ContentReview)nextPage).useWrapper(contentWrapper);
				        } else {
				            ContentDeleteSingle deletePage = (ContentDeleteSingle) pageWithName("ContentDeleteSingle");
				            deletePage.setContentToDelete(content);
				            // When the text is not checked out by another user, the user lands on
				            // the delete page's confirmation step.
				            nextPage = deletePage.confirmDeletion();
				        }
					} else {
						//not authorized
						loginError = true;
						_loginErrorMessage = ((CVSession)session()).getLocalizedResource("APLOGIN_NOTAUTHORIZED_ERROR");
					}
				}
			} else if(action.equalsIgnoreCase(ACTION_ADD_KEY)) {
			    try {
	        	    ContentChannel contentChannel = ContentChannel.contentChannelForRefKey(cvSession().defaultEditingContext(), site, this.channelReferenceKey);
	        	    if(contentChannel != null && site != null) {
						// Without a super role, the privilege is checked against the given default
						// view when a key is passed, and against the channel as a whole otherwise.
						Site viewToUse=null; //can be null. Will indicate that you must choose or can have no default view
			    		if(user.hasSuperRole()) {
			    			canModify=true;
			    			userHasLocale=true;					
			    		} else if(contentAddDefaultViewReferenceKey != null) {
	    		    	    viewToUse = Site.siteFromRefKey(cvSession().defaultEditingContext(), site, this.contentAddDefaultViewReferenceKey.trim().toUpperCase());
			    		    if(viewToUse != null) {
			    		        canModify = user.hasModifyPrivilegeForContentChannelAndSite(contentChannel, viewToUse);
			    		    }
			    		} else {
			    		    canModify = user.hasModifyPrivilegeForContentChannel(contentChannel);	    		    
			    		}
						if (canModify && userHasLocale) {
					        ContentWrapper contentWrapper = new ContentWrapper();
			    		    // A new document is built only when the channel has a RESPONSE root
			    		    // schema attribute. Without one, nextPage stays null.
			    		    XMLSchemaAttribute rootSA = XMLSchemaAttribute.rootAttributeForSchemaTypeAndOwner(cvSession().defaultEditingContext(), "RESPONSE", contentChannel);
	        	    		if (rootSA != null) {
		    		        	Document doc = DOMHelper.createDocumentWithRoot(rootSA.systemValue(), true);
								Element rootElement = doc.getDocumentElement();								
								NSArray<XMLSchemaAttribute> rootChildren = rootSA.children();
								int rootChildrenCount = rootChildren.count();
								if (rootChildren != null) {
								    for (int i = 0; i < rootChildrenCount; i++) {
					                    // Only root children whose attribute type equals "s",
					                    // ignoring case, get an empty CDATA element in the new
					                    // document.
					                    if (rootChildren.objectAtIndex(i).attributeType().equalsIgnoreCase("s")) {
							                        DOMHelper.addCDataElement(rootElement, rootChildren.objectAtIndex(i).systemValue());
					                    }
								    }
								}
								
								//categories to use?
								  if(this.contentCategoryReferenceKeyPassed != null) {
									  Tag tagToUse = Tag.subjectTagForReferenceKeyInDomain(cvSession().defaultEditingContext(), this.contentCategoryReferenceKeyPassed.trim(), site);
									  if(tagToUse != null) {
										  contentWrapper.setClientPassedInCategory(true);
										  contentWrapper.setSelectedCategoryTags(new NSArray(tagToUse));
									  }
								  }
								  
								contentWrapper.setXMLSchema(rootSA.schema());
								contentWrapper.setDocument(doc);
								contentWrapper.setSchemaOwner(contentChannel);
								contentWrapper.setDefaultView(viewToUse);
								
				            	nextPage = pageWithName("XMLForm");
				            	((XMLForm)nextPage).useBlankDisplayWrapper();								
				            	((XMLForm)nextPage).useWrapper(contentWrapper);
				            	((XMLForm)nextPage).selectedLocale=localeToUse;
	        	    		}
				        	if (nextPage != null) ((IWrappedBasePage) nextPage).useWrapper(contentWrapper);
						}else {
					         loginError = true;
					        _loginErrorMessage = ((CVSession)session()).getLocalizedResource("APLOGIN_NOTAUTHORIZED_ERROR");
						}
	        	    }
	        	} catch (Exception e) {
	        	    ExceptionLogWriter.logException(e, "ContentNavBar.composeAction()");
	       		}
			} else if(action.equalsIgnoreCase(ACTION_MANAGE_KEY)) {
				Content content=null;
				ContentText contentText=null;
				// An ID starting with "S:" names a content text; the two-character prefix is
				// stripped before lookup, and the content is taken from that text.
				if (contentID.startsWith("S:")){
					// it is a staging content id
					try{
						contentText=(ContentText) AbstractEO.objectForID(cvSession().defaultEditingContext(), ContentText.eoEntityName(), this.contentID.substring(2));
					}catch(Exception e){
						//not found
				        nextPage = pageWithName("ApplicationHome");
					}
					if (contentText!=null){
						content = contentText.content();
					}
				}else{
					try{
						content = (Content) AbstractEO.objectForID(cvSession().defaultEditingContext(),Content.eoEntityName(), this.contentID); 
					}catch(Exception e){
						//not found
				        nextPage = pageWithName("ApplicationHome");
					}
				}	

				// Plain content IDs use the current display text for the chosen locale.
				if (contentText==null && content!=null)
					contentText = content.currentDisplayContentText(localeToUse, false);

				if (content != null && user != null && contentText!=null) {
					if(user.hasSuperRole()) {
						canModify=true;
						userHasLocale=true;					
					} else {
					    // MANAGE needs only the view privilege in one of the text's views, and
					    // opens ContentReview.
					    NSArray sites = contentText.views();
					    if(sites != null) {
					        for(int i = 0 ; i < sites.count(); i++) {
					            canModify = user.hasViewPrivilegeForContentChannelAndSite(content.contentChannel(), (Site)sites.objectAtIndex(i));             
					            if(canModify) {
					                break;
					            }
					        }
					    }
				    }
					if (canModify) {
						boolean isCheckedOut = false;						
						if(content.contentChannel().channelAllowsCheckOut()) {
						    isCheckedOut = contentText.isCheckedOutByOtherUser(user);
						}
				        ContentWrapper contentWrapper = new ContentWrapper();
				        contentWrapper.setSchemaOwner(content.contentChannel());
				        contentWrapper.setContentText(contentText);				        
				        nextPage = pageWithName("ContentReview");
				        ((ContentReview)nextPage).useWrapper(contentWrapper);
					} else {
						//not authorized
						loginError = true;
						_loginErrorMessage = ((CVSession)session()).getLocalizedResource("APLOGIN_NOTAUTHORIZED_ERROR");
					}
				}
			}
		} catch(CVDatabaseException dbException) {
		    dbException.appendLogInfo(_className + ".editContentComponent(). No content found for contentID: " + this.contentID);
		    ExceptionLogWriter.logException(dbException, dbException.loggedInfo());
		} catch(Throwable e) {
			ExceptionLogWriter.logException(e, _className + ".editContentComponent() unable to log the user to the edit content page for contentID: " + this.contentID);
		}
		this.action = null;
		return nextPage;
	}
  
	/**
	 * Returns an HTML background attribute fragment, including its leading space and quotes, or an
	 * empty string if the resource path fails.
	 */
	public String headerCellBackgroundImage() {
	    String results = "";
	  	try {
	  	    results = " background=\"" + ((CVSession)session()).applicationResourcePath_ImageURL() + "bck-header.gif" + "\"";
	  	} catch(Exception e) {
	  		ExceptionLogWriter.logException(e, "AdminLogin.headerBannerBackground() error");
	  	}
      return results;
	}
    
  /**
   * Clears the field-level flags and checks the required inputs. The user ID is always required.
   * The password is required unless SSO or acceptNullPassword applies, and the repository is
   * required, but neither is checked in reset or welcome mode. For example, a reset link with only
   * a user ID filled in is valid.
   */
  private boolean isValid(){
  	boolean ret=true;
  	
  	//reset error booleans...
  	userError=false;
  	passwordError=false;
  	domainError=false;
	this.loginError=false;
	this.isTimeOut=false;
	this.resetPasswordTimeout = false;
	this.inactiveAccount = false;
	
  	if(this.userID == null || this.userID.trim().equals("")) {
  		ret=false;
  		userError=true;
  	}
  	
  	if(!needToResetPassword()) {
	  	if(!singleSignOn && !this.acceptNullPassword && (this.password == null || this.password.trim().equals(""))) {
	  		ret=false;
	  		passwordError=true;
	  	}
	  
	  	if(this.domain == null || this.domain.trim().equals("")) {
	  		ret=false;
	  		domainError=true;
	  	}
  	}
  	
  	// loginError mirrors the result, so any missing field makes the form show errors.
  	this.loginError=(ret) ? false : true;
      return ret;
  }
  
	/**
	 * Returns the current year as four digits.
	 */
	public String copyrightYears() {
		String result = "";
		try {
		    Date dateToUse = new Date();
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy");
	        result = formatter.format(dateToUse);
		} catch (Exception e) {
		    ExceptionLogWriter.logException(e, "AdminWrapper.copyrightYears()  problem formating copyright years");
		}
		return result;
	}

	/**
	 * Issues a new unlock token and expiry for the user remembered from the last locked-account
	 * attempt, saves them, and posts the unlock email. It relies on site from that attempt, since
	 * the locked-account branch of doLogin does not clear it. It returns a fresh login page in
	 * every case.
	 */
	public WOComponent resendUnlockInstructions() {
      //Resend the unlock email with a new token to the last user whose login hit a locked account
      if(lastUserToAttemptLogin != null) {
      	EOEditingContext ec = defaultEditingContext();
          try {
          	
            	String urlToken=DatabaseContextDelegate.newPrimaryKey();
            	int maxInactivateInterval =getResetExpirationMinutes();

        			// A session timeout that rounds down to zero minutes or fewer falls back to
        			// minInactivateInterval.
        			maxInactivateInterval = maxInactivateInterval <= 0 ? minInactivateInterval : maxInactivateInterval;

               			NSTimestamp urlTokenExpiration = new NSTimestamp(new Date()).timestampByAddingGregorianUnits(0, 0, 0, 0, maxInactivateInterval, 0);
              			String managementConsoleUrl = null;
              			CVConfigurationManager manager = CVConfigurationManager.cachedInstanceForRepository(this.site.referenceKey());
              			if(manager != null){
              				managementConsoleUrl = manager.valueForKey("MANAGEMENT_CONSOLE_URL");
              			}

                  lastUserToAttemptLogin.setUrlToken(urlToken);
                  lastUserToAttemptLogin.setUrlTokenExpiration(urlTokenExpiration);
                  // The token is saved before the event is posted; on failure the default context
                  // is reverted and no email is sent.
                  ec.saveChanges();
          			
              CreateInactiveAccountTask.postEvent(lastUserToAttemptLogin, super.mailInfo(), lastUserToAttemptLogin.ownerSite(), managementConsoleUrl, super.activeLocale(), maxInactivateInterval);
          } catch(CVIOException cvio) {
              logger.error("Error: While getting token" + cvio);
              ec.revert();
          } catch(Exception e) {
              logger.error(e,e);
              ec.revert();
          }
      } else {
          if(logger.isDebugEnabled()) if (logger.isDebugEnabled()) logger.debug("lastUserToAttemptLogin is NULL");
      }
      return pageWithName("AdminLogin");
  }
  /**
   * Reactivates a user only when the raw ts value in timeStamp equals the month index plus the day
   * of the month as text. For example, month index 2 and day 14 give "16". The user is looked up
   * by the token argument used as an ID. The request's token value must be valid and unexpired,
   * and the active value must be N or L, ignoring case. Database errors revert the context and are
   * rethrown with the timestamp.
   */
  private void unlockUserForToken(EOEditingContext ec, String token, String timestamp) throws Exception {
      //Verify the timestamp and the user's unexpired url token and reactivate the user for the token
      try {
          NSTimestamp today = new NSTimestamp();
          String todayString = String.valueOf(today.getMonth()+today.getDate());
          if(this.timeStamp.equalsIgnoreCase(todayString)) {
              UserInformation user = (UserInformation)AbstractEO.objectForID(ec, UserInformation.eoEntityName(), token);
              if(user != null && !user.isUrlTokenExpired() && user.isUrlTokenValid(context().request().stringFormValueForKey("token")) && user.active() != null && (user.active().equalsIgnoreCase("N") || user.active().equalsIgnoreCase("L"))) {
                  user.setActive();
                  InactiveAccountTask.clearTasksForUser(defaultEditingContext(), user);
                  ec.saveChanges();
              }
          }
      } catch(CVDatabaseException e) {
          ec.revert();
          throw new Exception("AdminLogin, unlockUserForToken. timestamp=" + timestamp, e);
      }
  }
	
  /**
   * Login URL that makes the next page show the session-timeout message.
   */
  public String getLoginPage(){
	  return Application.appInstance().webObjectsURL() + "?sessout=true";
  }
  
  /**
   * Inserts the reset-link lifetime in minutes into the localized sent-email message.
   */
  public String getEmailSentMessage(){
	  return String.format(super.getLocalizedResource("ADMINLOGIN_emailSentMessage"), getResetExpirationMinutes());
  }
  
  /**
   * Reads the LDAP switch for the session's active site, not for this page's site.
   */
  public boolean isLDAPEnabled() {  
  	CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(cvSession().activeSite().referenceKey());
	return confManager.isValueTrue("LDAP_ENABLED");
  }
  
  /**
   * True when the repository has no usable LOGOUT_URL, meaning blank or missing.
   */
  public boolean getSSOLoginPageNotSet(){
  	boolean ret=false;
  	CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(this.site.referenceKey());
  	String check=confManager.valueForKey("LOGOUT_URL");
		if (check==null || check.trim().equals(""))
			ret=true;
	return ret;
  }
  
  /**
   * Returns the repository's LOGOUT_URL, or the localized SSO_NOLOGOUT text when it is blank or
   * missing.
   */
  public String getSSOLoginPage(){
  	String ret="";
  	CVConfigurationManager confManager = CVConfigurationManager.cachedInstanceForRepository(this.site.referenceKey());
  	ret=confManager.valueForKey("LOGOUT_URL");
	if (logger.isDebugEnabled()) logger.debug("logout url [" +ret +"]");
 	if (ret==null || ret.trim().equals(""))
  		ret = cvSession().getLocalizedResource("SSO_NOLOGOUT");
  	return ret;
  }
  
  public String ssoErrorMessage(){
  	String ret="";
  	ret = ((CVSession)session()).getLocalizedResource("SSO_NOHEADER");
	return ret;
  }
  
  /**
   * Collects the textual form of every address on every local network interface, IPv6 included,
   * for comparison with request and link addresses.
   */
  private static Set getLocalIPs(){
  	Set ipSet=new HashSet();

	Enumeration netInterfaces=null;
	try {
		netInterfaces = NetworkInterface.getNetworkInterfaces();
	} catch (SocketException e) {
		logger.error(e,e);
	}
	InetAddress ip = null;
	while(netInterfaces.hasMoreElements()) { 
	    NetworkInterface ni=(NetworkInterface)netInterfaces.nextElement();
	    Enumeration addresses=ni.getInetAddresses();
	    while (addresses.hasMoreElements()){
		    ip=(InetAddress)addresses.nextElement(); 
		    if (ip != null) {
		    	ipSet.add(ip.getHostAddress());
		    }
	    }
	} 
	return ipSet;
  }

  /**
   * Completes a reset or welcome link after isValid, which in those modes requires only the user
   * ID. A matching, unexpired token logs the user in and opens the change-password page in unlock
   * mode, with the normal next page and a fresh login page as its exits. A bad token sets
   * resetPasswordTimeout; an unknown user sets the invalid-login flags.
   */
  public WOComponent resetPassword(){
	  WOComponent nextPage = null;
	  if(isValid()) {
		  Site site = Site.parentSiteWithRefKey(defaultEditingContext(), domain.trim().toUpperCase());
		  if(site != null) {
			  try {
				  UserInformation user = UserInformation.userWithLoginInDomain(defaultEditingContext(), site, userID);
				  if(user != null) {
					  if(!user.isUrlTokenExpired() && user.isUrlTokenValid(this.resetPasswordSecureToken)) {
						  ((CVSession)session()).setActiveUser(user);
						  ((CVSession)session()).setActiveSite(user.ownerSite());
						  
						  boolean isRequestSecure = IQRequestUtil.isRequestSecure(context().request());
						    
						  // The same session cookie as a normal login is issued before the
						  // password change page opens.
						  WOCookie cookie = new WOCookie("scadmincookie", "DAA", "/", null, -1, isRequestSecure, true);
						  cookie.setExpires(null);
						  context().response().addCookie(cookie);
					      UserAuthenticationActivityLog.logPasswordChanged(activeUser().guid());
						  nextPage = pageWithName(UserChangePassword.class);
						  
						  UserXMLWrapper wrapper = new UserXMLWrapper();
						  wrapper.setUser(user);          
						  ((UserChangePassword)nextPage).setUnlockAccount(true);
					      ((UserChangePassword)nextPage).useWrapper(wrapper);
					      ((UserChangePassword)nextPage).setPasswordResetNextPage(determineNextPage(user));
					      ((UserChangePassword)nextPage).setPasswordResetReturnPage(pageWithName(AdminLogin.class));
					  } else {
						  resetPasswordTimeout = true;
						  // Clearing the repository and user ID makes the user start over, and
						  // resetPasswordTimeout allows LOSTPASSACTION to run again.
						  domain = null;
						  userID = null;
					  }
				  } else {
					  loginError = true;
					  validateError = true;
				  }
			  } catch(CVDatabaseException e) {
				  logger.error(e,e);
				  nextPage = genericErrorPage(this, getLocalizedResource("ADMINLOGIN_Return_ToLogin")); 
			  }
		  } else {
			  if (logger.isDebugEnabled()) logger.debug("Could not continue with reset password because no site for domain was found; returning to login screen.  Domain=" + domain);
			  // Send user back to login screen...
			  nextPage = genericErrorPage(this, getLocalizedResource("ADMINLOGIN_Return_ToLogin")); 
		  }
	  }    
	  return nextPage;
  }
  
  public boolean needToResetPassword(){
	  return this.resetPasswordMode || this.userWelcomeMode;
  }
  
  public boolean isResetPasswordTimeout(){
	  return this.resetPasswordTimeout;
  }
  
  public boolean inactiveAccount() {
	  return this.inactiveAccount;
  }
  
  /**
   * True when the page should show only an informational message, that is, a sent email or an
   * inactive account, outside reset mode.
   */
  public boolean genericInfoMode(){
	  return !needToResetPassword() && (emailSent || inactiveAccount);
  }
  
	/**
	 * The timeout text resource depends only on userWelcomeMode: welcome links use their own key
	 * and reset links use the default one.
	 */
	public String getResetPasswordTimeoutErrorResource() {		
  		String result = "RESET_PASSWORD_LINK_TIMEOUT";
  		if (this.userWelcomeMode) {  			
  			result = "USER_WELCOME_LINK_TIMEOUT";
  		}
		return result;
	}

	public void setResetPasswordTimeoutErrorResource(String resetPasswordTimeoutErrorResource) {
		this.resetPasswordTimeoutErrorResource = resetPasswordTimeoutErrorResource;
	}
}
