/*
 * Lets an administrator view and change one configuration parameter. useConfigParameter loads a
 * CVConfigParameter into the page bindings. processForm then sends the navigation bar choice
 * either to saveAction or back to the parameter list. saveAction first runs validate, which clears
 * and then sets the error flags and checks certain names against per-parameter rules. If the value
 * passes, saveAction saves it through the session's configuration manager and writes a security
 * audit entry. Encrypted values are shown as asterisks in that entry. If saving throws, it builds
 * a Message page instead and reloads the session's configuration parameters.
 */
package com.renrevia.admin.configuration;

import com.renrevia.admin.application.AdminBasePage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.foundation.utilities.CVConfigParameter;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.model.ExceptionHandler;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.renrevia.services.application.CVSession;
import com.renrevia.services.application.ESAPIConfigurationManager;
import com.renrevia.services.components.Message;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Page for Editing or Creating new Configuration Parameter Values
 *
 */
public class EditConfigParameter extends AdminBasePage implements INavigationForm {

    /**
     * Null when a new parameter is being created; isDefaultValue, isEditingParameter and
     * showParameterOptions all test it.
     */
    public CVConfigParameter editedValue = null;
    public String nameBinding = null;
    public String descBinding = null;
    /**
     * Stays null unless useConfigParameter chooses to reveal the stored value, so the field starts
     * empty for password parameters and for users who may not see a default value.
     */
    public String valueBinding = null;
    public boolean hasNameError = false;
    public boolean hasValueError = false;
    public boolean isEditableBySite = false;
    /**
     * When true, saveAction passes false as the third saveProperty argument. Users who are not
     * super user, admin or support always take that branch, whatever this flag holds.
     */
    public boolean shouldSaveParameterForSite = false;
    public boolean defaultRadioButtonVale = true;
    public boolean isEncrypted = false;
    /**
     * Set true only for the four password-type parameter names, always together with isEncrypted.
     */
    public boolean isEncryptedDisabled = false;
    /**
     * One of the two values validate accepts for CKEDITOR_DEFAULT_DISPLAY_LOCALE. The other is
     * ActiveUserLocale.
     */
    public static final String DOC_LOCALE = "DocLocale";

    // These are the configuration params that need to be validated as regular expressions.
    private static List<String> regexTypeConfigParams = null;
    static {
        // validate looks names up here with contains, which is case-sensitive. The other name
        // checks in validate use equalsIgnoreCase.
        regexTypeConfigParams = new ArrayList<String>();
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("DISCUSSION_BOARD_FILE_UPLOAD_FORMAT"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("CHANNEL_SCHEMA_RICHTEXTAREA_ATRRIBUTE_DEFAULT_REGEX"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("CHANNEL_SCHEMA_TEXTFIELD_ATRRIBUTE_DEFAULT_REGEX"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("CHANNEL_SCHEMA_TEXTAREA_ATRRIBUTE_DEFAULT_REGEX"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("IMCONTENT_FILE_UPLOAD_FORMAT"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("ESAPI_VALIDATOR_UNICODE_STRING_3"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("ESAPI_VALIDATOR_RICH_TEXT_TOKEN_TYPE"));
        regexTypeConfigParams.add(CVConfigParameterChecker.getFieldNameAsString("ESAPI_VALIDATOR_PLAIN_TEXT_TOKEN_TYPE"));

   }

	/** Object Creation **/
    public EditConfigParameter(WOContext ctx) { super(ctx); }

    /** Sets the parameter being edited by the page */
    public void useConfigParameter(CVConfigParameter valueToEdit) {
    	// Marks the four password names so that their stored value is never copied into
    	// valueBinding.
    	boolean containsPassword = false;
        editedValue = valueToEdit;
        if (editedValue != null) {
            nameBinding = editedValue.getKey();
            // The description comes from a resource key made by prefixing the parameter key, e.g.
            // key SMTP_HOST looks up CONFIG_SMTP_HOST.
            descBinding = super.getLocalizedResource("CONFIG_" + editedValue.getKey());
            isEditableBySite = editedValue.getIsEditable();
            // Password parameters are always encrypted and their current value is not displayed
            if(nameBinding.equals("FTP_SERVER_PASSWORD") || nameBinding.equals("FTP_STAGING_SERVER_PASSWORD") 
            		|| nameBinding.equals("SMTP_PASSWORD")|| nameBinding.equals("LDAP_SETTINGS")){
            	isEncrypted = true;
                isEncryptedDisabled = true;
            	containsPassword = true;
            }
            else{
                isEncrypted = editedValue.isEncrypted();
            }
            // The value is shown when the user is super user, admin or support, or when the
            // parameter holds a non-default value, but never for passwords. For example, an
            // ordinary user opening a parameter still at its default gets an empty field.
            if ((((CVSession)session()).isSuperUserOrAdminOrSupport() || !isDefaultValue()) && !containsPassword){
                valueBinding = editedValue.getValue();
            }
        }

    }

    
    /**
     * Also true when no parameter is being edited, which is the new-parameter case.
     */
    public boolean isDefaultValue(){
        return (editedValue == null || editedValue.getIsDefault());
    }


    public boolean isEditingParameter() { return (editedValue != null); }

    /**
     * Options are offered only to privileged users, and only for an existing parameter that still
     * holds its default value.
     */
    public boolean showParameterOptions() {
        return (((CVSession)session()).isSuperUserOrAdminOrSupport() && editedValue != null && isDefaultValue());
    }

    /**
     * Every check after the first pair is guarded by both error flags, so the first failure skips
     * all later checks.
     */
    private boolean validate() {
        _resetError();
        hasNameError = (nameBinding == null || StringUtils.isEmpty(nameBinding));
        hasValueError = (valueBinding == null || StringUtils.isEmpty(valueBinding));

        // For names in the regex list the value must compile as a Java pattern. For example,
        // "[a-z" throws PatternSyntaxException and is rejected.
        if (!hasNameError && !hasValueError && regexTypeConfigParams.contains(nameBinding)) {
            try {
                Pattern.compile(valueBinding);
            } catch (PatternSyntaxException exception) {
                hasValueError = true;
            }
        }

        // This parameter accepts only DocLocale or ActiveUserLocale, in any letter case.
        if (!hasNameError && !hasValueError && 
            (nameBinding.equalsIgnoreCase
            (CVConfigParameterChecker.getFieldNameAsString
            ("CKEDITOR_DEFAULT_DISPLAY_LOCALE")))) 
        {
            if (valueBinding != null) 
            {
              if ( ! ( valueBinding.equalsIgnoreCase(DOC_LOCALE)
                        || valueBinding.equalsIgnoreCase("ActiveUserLocale"))) 
              {
                hasValueError = true;
              }
            }
        }
        
        
        if (!hasNameError && !hasValueError && 
                (nameBinding.equalsIgnoreCase
                (CVConfigParameterChecker.getFieldNameAsString
                ("IMCONSOLE_TOKEN_DECORATION_STYLE")))) 
            {
              // Trimming rewrites valueBinding, so saveAction stores the trimmed text. Only BLOCK
              // or NONE, in any case, pass this check.
              valueBinding = valueBinding.trim();
              if ( ! ( valueBinding.equalsIgnoreCase("BLOCK")
                        || valueBinding.equalsIgnoreCase("NONE"))) 
              {
                hasValueError = true;
              }
            }
        
        
        if (!hasNameError && !hasValueError && 
                ((nameBinding.equalsIgnoreCase
                (CVConfigParameterChecker.getFieldNameAsString
                ("RENREVIA_WHITELIST_CATEGORY_NAME")))
                || (nameBinding.equalsIgnoreCase
                (CVConfigParameterChecker.getFieldNameAsString
                ("RENREVIA_WHITELIST_CATEGORY_DESCRIPTION")))
                || (nameBinding.equalsIgnoreCase
                (CVConfigParameterChecker.getFieldNameAsString
                ("RENREVIA_WHITELIST_RICH_TEXT_TOKEN_TEXT")))
                || (nameBinding.equalsIgnoreCase
                (CVConfigParameterChecker.getFieldNameAsString
                ("RENREVIA_WHITELIST_PLAIN_TEXT_TOKEN_TEXT")))))

            {   
                // The four whitelist parameters are trimmed the same way, and
                // ESAPIConfigurationManager.RenreviaWhitelistProperty.validate decides whether
                // they are valid.
                valueBinding = valueBinding.trim();   
                hasValueError = !ESAPIConfigurationManager.RenreviaWhitelistProperty.validate(valueBinding);
            }
        
        
        if (!hasNameError && !hasValueError &&
                (nameBinding.equalsIgnoreCase(CVConfigParameterChecker.getFieldNameAsString("OK_PASSWORD_EXPIRY"))))
        {
            try
            {
                // Accepts -1 or any value from 1 to 3650. So 30 passes, while 0 and 4000 fail. The
                // value is not trimmed, so " 30" fails to parse and is flagged as well.
                int passwordExpirationAsInt = Integer.parseInt(valueBinding);
                if( -1 != passwordExpirationAsInt && (passwordExpirationAsInt < 1 || passwordExpirationAsInt > 3650))
                    hasValueError = true;
            }
            catch (java.lang.NumberFormatException ex)
            {
                hasValueError = true;
            }
        }
        
        return (!hasNameError && !hasValueError);
    }




    @Override
	public void _resetError() {
		super._resetError();
		hasNameError = false;
		hasValueError = false;
	}


    public WOComponent saveAction() {
        WOComponent nextPage = null;
        try {
            if (validate()) {
                StringBuffer comments = new StringBuffer();
                comments.append("CHANGING CONFIGURATION FOR KEY = ").append(nameBinding);
                // Values of encrypted parameters are masked in the audit log
                comments.append("\nOLD VALUE = ").append(isEncrypted ? "********" : super.getConfigParameter(nameBinding));
                comments.append("\nNEW VALUE = ").append(isEncrypted ? "********" : valueBinding);
                // The third argument is true only when a privileged user has not asked for a
                // site-level save; every other case passes false.
                if (shouldSaveParameterForSite || !((CVSession)session()).isSuperUserOrAdminOrSupport()) {
                    super.cvSession().configurationManager().saveProperty(
                            nameBinding,valueBinding, false,isEncrypted,isEditableBySite,editedValue);
                } else {
                    super.cvSession().configurationManager().saveProperty(
                            nameBinding,valueBinding, true,isEncrypted,isEditableBySite, editedValue);
                }
                // The audit entry is written only after saveProperty returns without throwing.
                SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(),
                                    activeUser(),comments.toString(),clientIpAddress());

                nextPage = revertToParameterList();
            }else{
                // When validation fails, nextPage stays null and an error message is displayed.
                super.displayErrorMessage(super.getLocalizedResource("ADMIN_CONFIG_PARAM_EDIT_PAGE_ERROR_MSG"));
            }

        } catch (Throwable thrownCondition) {
            // Any Throwable, including ones that have nothing to do with the database, is wrapped
            // with code 3700 before it is logged.
            CVDatabaseException dbException = new CVDatabaseException(thrownCondition, 3700);
            dbException.appendLogInfo("EditConfigParameter.saveChanges(). Error saving the parameter. \nValues: "+
                                      "Config Parameter:"+";" +
                                      " Config Value: "+editedValue);
            
            ExceptionHandler exceptionHandler = new ExceptionHandler(dbException);
            exceptionHandler.logException(cvSession().defaultEditingContext());
            // The Message page's link leads back to this page instance, so the entered values are
            // still there.
            nextPage = (Message)pageWithName("Message");
            ((Message)nextPage).useTitle(exceptionHandler.resourceForKey("CONFIG_PARAM_SAVE_TITLE",
                                                                         ((CVSession)session()).activeLocale()));
            ((Message)nextPage).useMessage(exceptionHandler.userMessage(((CVSession)session()).activeLocale()));
            ((Message)nextPage).useHyperlinkData(exceptionHandler.resourceForKey("PREVIOUS_PAGE_RETURNTEXT",
                                                                                 ((CVSession)session()).activeLocale()),this);

            // Reload the session's configuration parameters
            try {
                ((CVSession) session()).loadConfigParameters();
            } catch (Throwable e) {
                // A failure to reload is only logged; the Message page is still returned.
                super.logException(e,"");
            }
        }
        return nextPage;
    }

    public WOComponent revertToParameterList() {
        return pageWithName("ListConfigParameter");
    }


    /** return true only if this is not the system site */
    public boolean notSystemSite() { return !isSystemSite(); }


    /**
     * Action names are matched after trimming and upper-casing. An unknown or null choice returns
     * null.
     */
    public WOComponent processForm(String actionChoice) {
        WOComponent nextPage = null;
        if (actionChoice != null) {
            if (actionChoice.trim().toUpperCase().equals("SAVEACTION")) {
                nextPage =  saveAction();
            } else if (actionChoice.trim().toUpperCase().equals("CANCELACTION")) {
                nextPage =  revertToParameterList();
            }
        }
        return nextPage;
    }

    /** return the binding name to use for the param value */
    public String  htmlBindNameVal() { return nameBinding + "VALUE"; };
}
