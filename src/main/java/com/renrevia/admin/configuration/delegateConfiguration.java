package com.renrevia.admin.configuration;

import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.integration.FormDelegate;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
* This view will be used to modify the form delegate classes configured for the
* site.  It has form fields for each delegate action, which will be stored back
* to the site configuration.
*/
public class delegateConfiguration extends AbstractConfigBasePage
	implements INavigationForm {

    /**
     * Form-bound fully qualified delegate class names, each loaded from its matching xxxAction
     * configuration parameter.
     */
    public String delegateClassForTalkback = "";
    public String delegateClassForChangeLocal = "";

    public String delegateClassForChannelSearch = "";
    public String delegateClassForContribute = "";
    public String delegateClassForCreateFaq = "";
    public String delegateClassForEditProfile = "";
    public String delegateClassForFullTextSearch = "";
    public String delegateClassForGenericForm = "";
    public String delegateClassForLogin = "";
    public String delegateClassForLostPassword = "";
    public String delegateClassForNewsLetterFindEmail = "";
    public String delegateClassForNewsLetterSubscribe = "";
    public String delegateClassForPageEmail = "";
    public String delegateClassForRecommend = "";
    public String delegateClassForTakeSurvey = "";

    public boolean urlError = false;
    public boolean pageError = false;
    /**
     * testWasRan shows the test results on the page. errorsOnly limits testResults to failures.
     */
    public boolean testWasRan = false;
    public boolean errorsOnly = false;
    /**
     * This stays null until makeList first runs.
     */
    public HashMap<String, String> classList = null;

    
    public delegateConfiguration(WOContext context) {
	super(context, "ChangeLocalAction");

	delegateClassForChangeLocal = super.getConfigParameter("ChangeLocalAction");

	delegateClassForChannelSearch = super.getConfigParameter("ChannelSearchAction");
	delegateClassForContribute = super.getConfigParameter("ContributeAction");
	delegateClassForCreateFaq = super.getConfigParameter("CreateFaqAction");
	delegateClassForEditProfile = super.getConfigParameter("EditProfileAction");
	delegateClassForFullTextSearch = super.getConfigParameter("FullTextSearchAction");
	delegateClassForGenericForm = super.getConfigParameter("GenericFormAction");
	delegateClassForLogin = super.getConfigParameter("LoginAction");
	delegateClassForLostPassword = super.getConfigParameter("LostPasswordAction");
	delegateClassForNewsLetterFindEmail = super.getConfigParameter("NewsLetterFindEmailAction");
	delegateClassForNewsLetterSubscribe = super.getConfigParameter("NewsLetterSubscribeAction");
	delegateClassForPageEmail = super.getConfigParameter("PageEmailAction");
	delegateClassForRecommend = super.getConfigParameter("RecommendAction");
	delegateClassForTakeSurvey = super.getConfigParameter("TakeSurveyAction");
    delegateClassForTalkback = super.getConfigParameter("TalkbackAction");

    }

    /**
     * Maps each localized action label to its class name. The map is refilled on every call so it
     * reflects the current form values. Because labels are the keys, two labels that localize to
     * the same text keep only the last class. HashMap order is unspecified, so results come out in
     * no fixed order.
     */
    private void makeList(){
        if(classList == null)
            classList = new HashMap();
        classList.put(super.getLocalizedResource("delegateConfiguration_ChangeLocal"), delegateClassForChangeLocal);
        classList.put(super.getLocalizedResource("delegateConfiguration_ChannelSearch"), delegateClassForChannelSearch);
        classList.put(super.getLocalizedResource("delegateConfiguration_Contribute"), delegateClassForContribute);
        classList.put(super.getLocalizedResource("delegateConfiguration_CreateFaq"), delegateClassForCreateFaq);
        classList.put(super.getLocalizedResource("delegateConfiguration_EditProfile"), delegateClassForEditProfile);
        classList.put(super.getLocalizedResource("delegateConfiguration_FullTextSearch"), delegateClassForFullTextSearch);
        classList.put(super.getLocalizedResource("delegateConfiguration_GenericForm"), delegateClassForGenericForm);
        classList.put(super.getLocalizedResource("delegateConfiguration_Login"), delegateClassForLogin);
        classList.put(super.getLocalizedResource("delegateConfiguration_LostPassword"), delegateClassForLostPassword);
        classList.put(super.getLocalizedResource("delegateConfiguration_NewsLetterFindEmail"), delegateClassForNewsLetterFindEmail);
        classList.put(super.getLocalizedResource("delegateConfiguration_NewsLetterSubscribe"), delegateClassForNewsLetterSubscribe);
        classList.put(super.getLocalizedResource("delegateConfiguration_PageEmail"), delegateClassForPageEmail);
        classList.put(super.getLocalizedResource("delegateConfiguration_Recommend"), delegateClassForRecommend);
        classList.put(super.getLocalizedResource("delegateConfiguration_TakeSurvey"), delegateClassForTakeSurvey);
        classList.put(super.getLocalizedResource("delegateConfiguration_Talkback"), delegateClassForTalkback);
    }
    /**
	* Navigate to ConfigurationList when cancel is clicked
	*/
    @Override
	public WOComponent cancelAction() {
	return pageWithName("ConfigurationList");
    }

    /**
	* Captures the values entered by the user and stores them in the in-memory
	* cvSession().configurationManager(). The configuration information is saved when
	* saveChanges() is invoked on the cvSession().configurationManager()
	*/
    @Override
	public void saveChanges() throws Exception {
    	try {        
            // Each value goes through checkForNull, so a null is stored as a single space.
            setValueToBeSaved(checkForNull(delegateClassForChangeLocal), "ChangeLocalAction");
          
            setValueToBeSaved(checkForNull(delegateClassForChannelSearch), "ChannelSearchAction");
            setValueToBeSaved(checkForNull(delegateClassForContribute), "ContributeAction");
            setValueToBeSaved(checkForNull(delegateClassForCreateFaq), "CreateFaqAction");
            setValueToBeSaved(checkForNull(delegateClassForEditProfile), "EditProfileAction");
            setValueToBeSaved(checkForNull(delegateClassForFullTextSearch), "FullTextSearchAction");
            setValueToBeSaved(checkForNull(delegateClassForGenericForm), "GenericFormAction");
            setValueToBeSaved(checkForNull(delegateClassForLogin), "LoginAction");
            setValueToBeSaved(checkForNull(delegateClassForLostPassword), "LostPasswordAction");
            setValueToBeSaved(checkForNull(delegateClassForNewsLetterFindEmail), "NewsLetterFindEmailAction");
            setValueToBeSaved(checkForNull(delegateClassForNewsLetterSubscribe), "NewsLetterSubscribeAction");
            setValueToBeSaved(checkForNull(delegateClassForPageEmail), "PageEmailAction");
            setValueToBeSaved(checkForNull(delegateClassForRecommend), "RecommendAction");
            setValueToBeSaved(checkForNull(delegateClassForTakeSurvey), "TakeSurveyAction");
            setValueToBeSaved(checkForNull(delegateClassForTalkback), "TalkbackAction");

            // The audit entry is written only if every value above was set without throwing.
            StringBuffer comments = new StringBuffer();
            comments.append(" Delegate Class Changed ") ; 
            SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED,activeLocale(), activeSite(), activeUser(), comments.toString(),
                                    clientIpAddress());  
        } catch (Exception e) {
            // Errors are logged and swallowed, so saveAction still saves the configuration manager
            // and moves on to ConfigurationList.
            logger.error(e, e);
        }	
	}

    /**
     * A null becomes " ". testResults trims values, so a stored space counts as blank and is not
     * tested.
     */
    public String checkForNull(String value){
        //need to prevent null values from being written to the config file
        //so that when the file is loaded at the next startup it won't cause an error
        if(value != null)
            return value;
        else return " ";
    }
    /**
	* @return true or false based on evaluation of the form fields.  If no errors
	* are encountered, this method will return true
	*/
    @Override
	public boolean isValid() {
    // Only failures matter here. This leaves errorsOnly set to true after validation.
    errorsOnly = true;
    NSArray results = testResults();

    if (results != null) {
        for(int i=0; i<results.count(); i++)
        {
           Result r = (Result)results.objectAtIndex(i);
           if(!r.getSuccess())
           {
               // Marks the test as run so the failing rows are shown with the error page.
               testWasRan = true;
               return false;
           }
        }
      }
	return true;
    }

    /**
	* If the form is valid, stores the on-screen values on the in-memory
	* cvSession().configurationManager() by invoking saveChanges() on the view. Next
	* saves the values by invoking saveChanges() on the
	* cvSession().configurationManager(). On successful completion returns a
	* WOComponent instance of ConfigurationList.  If errors are encountered
	* during validation, this method will not save the information and will
	* return null with pageError set.
	*/
    @Override
	public WOComponent saveAction() {
	WOComponent nextPage = null;
    pageError = false;
	// Nothing is saved unless every configured delegate class loads and instantiates.
	if (isValid()) {
	    try {
		saveChanges(); // will save information out to the configuration
			       // manager
		// will save information out to the configuration file
		super.cvSession().configurationManager().saveChanges();
		nextPage = pageWithName("ConfigurationList");
	    } catch (Exception e) {
		logger.error(e, e);
	    }
	} else {
	    pageError = true;
	}
	return nextPage;
    }

    /**
	* Reverts to default and reloads this page, or goes to ConfigurationList on error
	* 
	* @return WOComponent instance of the delegateConfiguration component, or of
	*         ConfigurationList if reverting failed
	*/
    public WOComponent revertToDefaultAction() {
        WOComponent nextPage = null;
        try {
            // Every delegate key is removed before the properties are saved and the site
            // configuration is reloaded.
            removeValueWithKey("ChangeLocalAction");
                 
            removeValueWithKey("ChannelSearchAction");
            removeValueWithKey("ContributeAction");
            removeValueWithKey("CreateFaqAction");
            removeValueWithKey("EditProfileAction");
            removeValueWithKey("FullTextSearchAction");
            removeValueWithKey("GenericFormAction");
            removeValueWithKey("LoginAction");
            removeValueWithKey("LostPasswordAction");
            removeValueWithKey("NewsLetterFindEmailAction");
            removeValueWithKey("NewsLetterSubscribeAction");
            removeValueWithKey("PageEmailAction");
            removeValueWithKey("RecommendAction");
            removeValueWithKey("TakeSurveyAction");
            removeValueWithKey("TalkbackAction");

            CVConfiguration siteConfig = super.cvSession().configurationManager()
                            .getSiteConfiguration();
            siteConfig.saveProperties();
            super.cvSession().configurationManager().reloadConfigurationForSite();

            // A fresh page runs the constructor again, so it reads the reverted values.
            nextPage = pageWithName("delegateConfiguration");
        } catch (Exception e) {
            logger.error(e, e);
            nextPage = pageWithName("ConfigurationList");
        }
        return nextPage;
    }

    /**
	* Dispatches to the action named by actionChoice.
	* 
	* @param actionChoice
	*            action to dispatch to
	* @return WOComponent instance that represents the view to display, or null
	*         if no action matched
	*/
    @Override
	public WOComponent processForm(String actionChoice) {

	WOComponent nextPage = null;

	if (actionChoice != null) {
	    // Action names are matched trimmed and case-insensitively. No match returns null.
	    if (actionChoice.trim().equalsIgnoreCase("saveAction")) {
		 nextPage = saveAction();
       }
	    else if (actionChoice.trim().equalsIgnoreCase("cancelAction")) {
		 nextPage = cancelAction();
	    }

	    else if (actionChoice.trim().equalsIgnoreCase("overrideAction")) {
		 nextPage = overrideAction();
	    }

	    else if (actionChoice.trim().equalsIgnoreCase(
			 "revertToDefaultAction")) {
		 nextPage = revertToDefaultAction();
	    }

        else if (actionChoice.trim().equalsIgnoreCase("runTest")) {
		 nextPage = runTest();
	    }
	}

	return nextPage;
    }

   public Result aResult;

   /**
    * This only sets flags. Clearing errorsOnly makes testResults list successes as well as
    * failures.
    */
   public WOComponent runTest()
   {
      testWasRan = true;
      errorsOnly = false;
      return null;
   }

   public String actionName()
   {
      return (aResult != null) ? aResult.getActionName() : "";
   }

   public String resultForTest()
   {
      return (aResult != null) ? aResult.getTestResult() : "";
   }

   public String getImage()
   {
      // A missing result shows as red, the same as a failure.
      return (aResult != null && aResult.getSuccess()) ? "green.gif" : "red.gif";
   }

   /**
    * Each non-blank class name is loaded and instantiated once to confirm it is a usable
    * FormDelegate. Blank entries produce no row. The returned array is a copy of the collected
    * results.
    */
   public NSArray testResults()
   {
       NSMutableArray results = new NSMutableArray();
       FormDelegate externFormDelegate = null;
       makeList();
       //iterate through list of classes
       //if current value in class is empty continue
       //otherwise verify class path and functionality
       Set set = classList.entrySet();
       Iterator i = set.iterator();

       // The loop is bounded by the map size and advances the iterator in step, so the map must
       // not change while it runs.
       for(int c=0; c<classList.size(); c++){
            Map.Entry me = (Map.Entry)i.next();
            String key = (String)me.getKey();
            String value = (String)me.getValue();

            if(value != null && value.trim().length() > 0)
            {
                //try the class path
                try 
                {
                    // forName also initializes the class, which runs its static initializers.
                    Class delegateClass = Class.forName(value.trim());
                    // This runs the no-argument constructor. A class that is not a FormDelegate
                    // fails the cast and reports the generic invalid message.
                    externFormDelegate = (FormDelegate) delegateClass.newInstance();   //will create an instance of the class to ensure functionality

                    if(!errorsOnly)
                        results.addObject( new Result(key, "Success!",true));
                }
                catch (ClassNotFoundException notFoundException){
                    results.addObject( new Result(key, super.getLocalizedResource("DELEGATECONFIGURATION_CLASSNOTFOUND"),false));
                }
                catch (IllegalAccessException illegalAccessException){
                    // Thrown when the no-argument constructor is not accessible.
                    results.addObject(new Result(key, super.getLocalizedResource("DELEGATECONFIGURATION_ILLEGALACCESS"),false));
                }
                catch (InstantiationException instantiationException){
                    // Thrown for an abstract class, an interface, or a class with no no-argument
                    // constructor.
                    results.addObject( new Result(key, super.getLocalizedResource("DELEGATECONFIGURATION_INSTANTIATION"),false));
                }
                catch (Exception ex){
                    results.addObject( new Result(key, super.getLocalizedResource("DELEGATECONFIGURATION_INVALID"),false));
                }
            }            
       }        
        return new NSArray(results);
    }

   /**
    * One row of test output, holding the action label, its message and whether loading succeeded.
    */
   class Result
   {
      String actionName = "";
      String testResult = "";
      boolean success = false;
      
      public Result(String action, String result, boolean s)
      {
         actionName = action;
         testResult = result;
         success = s;
      }
      public String getActionName()
      {
         return actionName;
      }
      public String getTestResult()
      {
         return testResult;
      }
      public boolean getSuccess()
      {
         return success;
      }
   }

    @Override
    public WOComponent errorPageToUse(CVException e) {
      return null;
    }
}
