/*
 * Backs the password policy configuration page: password expiry in days, minimum length and
 * password strength rules. On construction, init reads the current values into form fields through
 * an OKPasswordSecurity instance and turns masterSwitch off when expiry is -1. processForm decodes
 * the submitted action string into Actions and sends it to the base class return or save action or
 * to the local revert and override actions. isValid checks the form fields and sets one error flag
 * per problem. saveChanges stages all three configuration keys and writes an audit entry for each,
 * while revertAction removes the site values and reloads every field.
 */
package com.renrevia.admin.application;

import com.renrevia.admin.configuration.AbstractConfigBasePage;
import com.renrevia.foundation.exceptions.CVException;
import com.renrevia.foundation.utilities.CVConfigParameterChecker;
import com.renrevia.foundation.utilities.CVConfiguration;
import com.renrevia.foundation.utilities.StringUtils;
import com.renrevia.im.util.OKPasswordSecurity;
import com.renrevia.model.utilities.logs.security.SecurityAuditLog;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;

import java.util.HashMap;
import java.util.Map;

/**This controller for the password configuration page
 *<p>All values are subject to the general rules of allowablity. Any check for allowability of values should be implemented in the isValid() method. 
 * Any saving of these values should be done in the saveChanges() method.</p>  
 * <p>The isValid() method should 
 * set any validation errors and return false if any occurred.</p>
 */
public class PasswordConfig extends AbstractConfigBasePage {
	/*
	 * the serial version uid.
	 */
	private static final long serialVersionUID = 4150750963244573049L;

	/**
	 * OKPASSWORD expiry values.
	 */
	private String passwordExpiration;
	/**
	 * The String fields are the values the form edits; each AsInt field keeps the last value that
	 * parsed, because a failed parseInt in isValid leaves the previous number in place.
	 */
	private int    passwordExpirationAsInt = 0;
	private String passwordLength;
	private int    passwordLengthAsInt = 0;
	/**
	 * Set by isValid, cleared by resetError and read by the page through their getters.
	 */
	private boolean errorForExpiry;
	private boolean errorForPasswordLength;
	
	private boolean errorForMissingSpecialChars;
	private boolean errorForMissingPasswordStrengthConfig;
	private boolean errorForPasswordLengthNotLongEnoughForPasswordStrength;
	/**
	 * Created in init and again in revertAction; it supplies the current configuration values and
	 * the localized messages.
	 */
	private OKPasswordSecurity passwordChecker = null;
	/**
	 * isValid reads its flags and saveChanges stores its toString form under OK_PASSWORD_STRENGTH,
	 * so it must be loaded before either of them runs.
	 */
	public OKPasswordSecurity.OKPasswordStrengthConfiguration passwordStrengthConfig = null;	

	/**
	 * True when expiry is enforced; when false, saveChanges writes -1 for OK_PASSWORD_EXPIRY
	 * whatever the text box holds.
	 */
	private boolean masterSwitch;

	/**
	 * constructor.
	 * @param context the wocontext.
	 */
	public PasswordConfig(WOContext context) {
	    super(context, "OK_PASSWORD_EXPIRY");				
		
		// init runs after super(context) because it needs cvSession() and its configuration
		// manager.
		init();
	}

	private void init(){
		// get the password configuration values to be displayed..
		passwordChecker = new OKPasswordSecurity(cvSession().configurationManager() , cvSession().activeLocale());
		passwordExpirationAsInt = passwordChecker.getPasswordExpiryValueFromConfiguration();
		passwordExpiration = String.valueOf(passwordExpirationAsInt);
		passwordLengthAsInt = passwordChecker.getPasswordMinimumValueFromConfiguration();
		passwordLength = String.valueOf(passwordLengthAsInt);

		// An expiry of -1 means expiry is off: the switch is cleared and maskValues gives the text
		// box a default day count instead of -1.
		if (-1 == passwordExpirationAsInt) {
			/*check if -1 for the first time then set the default values to the textboxes*/
			maskValues();
			masterSwitch = false;
		} else {
			masterSwitch= true;
		}
		// Load the password strength configuration for display.
		passwordStrengthConfig = passwordChecker.getCurrentPasswordStrengthConfiguration();
		
	}

	/**
	 * Method to mask the values, if the value of Password Expiry is set to -1 initially
	 */
	private void maskValues() {
		// The string still holds init's value here, so this is true whenever maskValues is reached
		// from init.
		boolean isMasterPasswordExpirySwitchSet = ((-1 == Integer.parseInt(passwordExpiration)));
		if (isMasterPasswordExpirySwitchSet) {
			// Falls back first to OK_PASSWORD_EXPIRY in the default configuration and, if that is
			// also -1, to the default from CVConfigParameterChecker. A non-numeric default makes
			// parseInt throw NumberFormatException out of the constructor.
			String defaultPassExpiryValueFromSystemRepo = super.cvSession().configurationManager().getDefaultConfiguration().getParameterForKey("OK_PASSWORD_EXPIRY").getValue();
			boolean isMasterPasswordExpirySetForSystemRepo = (-1 == Integer.parseInt(defaultPassExpiryValueFromSystemRepo));			
			defaultPassExpiryValueFromSystemRepo = (isMasterPasswordExpirySetForSystemRepo) ? CVConfigParameterChecker.getDefaultConfigurationParameter("OK_PASSWORD_EXPIRY").getValue() : defaultPassExpiryValueFromSystemRepo; 
			setPasswordExpiration(defaultPassExpiryValueFromSystemRepo);
	 	}
	}
	/**
	 * Maps submitted action strings to operations. Stored values and decode input are both trimmed
	 * and lowercased, so " SaveAction " and "saveaction" both decode to SAVE_ACTION.
	 */
	enum Actions{
	    RETURN_PAGE("goReturnPage"), SAVE_ACTION("saveAction"), REVERT_ACTION("revertAction"), OVERRIDE_ACTION("overrideAction");
	    private String actionValue;
	    private static final Map<String,Actions> map;
	    static{
	        // Filled once when the enum class is initialized, keyed by the lowercased action
	        // value.
	        map = new HashMap<String, PasswordConfig.Actions>( );
	        for(Actions action : Actions.values( )){
	            map.put(action.getActionValue( ).toLowerCase( ), action);
	        }
	    }
	    private Actions(String value){
	        this.actionValue =  StringUtils.hasValue(value) ? value.trim( ).toLowerCase( ) : value;
	    }
	    public static Actions decode(String actionValue){
	        actionValue = StringUtils.hasValue(actionValue) ? actionValue.trim( ).toLowerCase( ): actionValue;
	        // Strings with no matching action give null rather than an exception.
	        return map.containsKey(actionValue) ? map.get(actionValue) : null;
	    }
	    public String getActionValue( ){
	        return this.actionValue;
	    }
	}
	@Override
	public WOComponent processForm(String actionChoice) {
	    Actions action = Actions.decode(actionChoice);
        WOComponent nextPage = null;
        // An unrecognised action string returns a null page without doing anything.
        if (action == null) {
            return nextPage;
        }
        switch(action){
            case RETURN_PAGE:
                nextPage =  super.goReturnPage( );
                break;
            case SAVE_ACTION:
                nextPage =  super.saveAction( );
                break;
            case REVERT_ACTION:
                nextPage = revertAction();
                break;
            case OVERRIDE_ACTION:
                nextPage = overrideAction();
                break;
            default:break;
        }
        return nextPage;
	}

	/**
	 * serial version uid accessor.
	 * @return long the serial version uid.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	
	public boolean isMasterSwitch() {
		return masterSwitch;
	}

	
	public void setMasterSwitch(boolean masterSwitch) {
		this.masterSwitch = masterSwitch;
	}

	/**
	 * Removes the site values for all password keys and reloads the configuration values.
	 */
	private WOComponent revertAction() {
	    resetError();
		// The three site values are removed and saved before the reload, so the new
		// OKPasswordSecurity reads the values inherited from the default configuration. The fields
		// are then refreshed as in init, but maskValues is not applied, so an inherited expiry of
		// -1 stays in the text field as "-1".
		try{
			this.removeValueWithKey("OK_PASSWORD_EXPIRY");
			this.removeValueWithKey("OK_PASSWORD_MIN_LENGTH");
			this.removeValueWithKey("OK_PASSWORD_STRENGTH");
			CVConfiguration siteConfig = this.cvSession().configurationManager().getSiteConfiguration();
			siteConfig.saveProperties();
			/*reload the configuration after props are saved */
			super.cvSession().configurationManager().reloadConfigurationForSite();
			SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), "REVERTING CONFIGURATION FOR ALL KEYS IN Password Configuration", clientIpAddress());
			passwordChecker = new OKPasswordSecurity(cvSession().configurationManager() , cvSession().activeLocale());
			passwordExpirationAsInt = passwordChecker.getPasswordExpiryValueFromConfiguration();
			passwordExpiration = String.valueOf(passwordExpirationAsInt);
			if (-1 == passwordExpirationAsInt) {
				masterSwitch = false;
			} else {
				masterSwitch = true;
			}
			passwordLengthAsInt = passwordChecker.getPasswordMinimumValueFromConfiguration();
			passwordLength = String.valueOf(passwordLengthAsInt);
			passwordStrengthConfig = passwordChecker.getCurrentPasswordStrengthConfiguration();
			usingDefault = true;
			return (WOComponent)this;
		}catch(Exception exception){
		    CVException e = new CVException(exception);
	        e.appendLogInfo("ContentFileAttachmentConfiguration.revertToDefaultAction()");
	        return super.handleExceptionAndReturnPage(super.pageWithName("ConfigurationList"), "ContentFileAttachmentConfiguration_REVERT", e, true);
		}
	}
 
	/**
	 * Clears the base page errors and all five local flags, so flags from an earlier submission do
	 * not carry over.
	 */
	private void resetError(){
	    super._resetError();
	    this.errorForExpiry = false;
	    this.errorForPasswordLength = false;
	    this.errorForMissingSpecialChars = false;
	    this.errorForMissingPasswordStrengthConfig = false;
	    this.errorForPasswordLengthNotLongEnoughForPasswordStrength = false;
	}
	@Override
    public boolean isValid() {
        
	    // Run the various validations.  Validation order is important.  Verify that the values are within the allowable range first.
        resetError( );
        // valid starts true and only ever becomes false. A failing check sets its own flag and
        // does not stop the checks after it, so several errors can be shown at once.
        boolean valid = true;
        
        // Expiry is checked only while it is enforced: "90" passes, while "0", "4000" and "abc"
        // each set errorForExpiry.
        if ( masterSwitch ) { 
            try {
                passwordExpirationAsInt = Integer.parseInt(passwordExpiration);
                if ( passwordExpirationAsInt <1 || passwordExpirationAsInt > 3650) {
                    errorForExpiry = true;
                    valid = false;
                }
            }
            catch (NumberFormatException formatException) {
                /* it isn't an integer */
                errorForExpiry = true;
                valid = false;
            }
        }
        try {
            passwordLengthAsInt = Integer.parseInt( passwordLength);
            
            // The minimum length must parse and fall in 1 to 20.
            if ( passwordLengthAsInt <1 || passwordLengthAsInt > 20) {
                errorForPasswordLength = true;
                valid = false;
            }
        }
        catch (NumberFormatException formatException) {
            /* it isn't an integer */
            errorForPasswordLength = true;
            valid = false;
        }
         
        // Strength rules are checked only when the configuration is marked as configured.
        if (passwordStrengthConfig.isConfigured) {
            if (passwordStrengthConfig.requiresSpecialCharacters
                    && StringUtils.hasNoValue(passwordStrengthConfig.specialCharacters)) {
                errorForMissingSpecialChars = true;
                valid = false;
            }
            else { 
                // Counts the required character classes; a password needs at least one character
                // from each, so the minimum length must be at least this count.
                int optionCount = 0;
                if (passwordStrengthConfig.requiresUpperCaseCharacter) {
                    optionCount += 1;
                }
                if (passwordStrengthConfig.requiresLowerCaseCharacter) {
                    optionCount += 1;
                }
                if (passwordStrengthConfig.requiresDecimalDigit) {
                    optionCount += 1;
                }
                if (passwordStrengthConfig.requiresSpecialCharacters) {
                    optionCount += 1;
                }
                if (optionCount == 0) {
                    errorForMissingPasswordStrengthConfig = true;
                    valid = false;
                }
                else if ( !errorForPasswordLength && passwordLengthAsInt < optionCount) {
                    //Pass password length check to ensure that the data-entry has been successful.
                    errorForPasswordLengthNotLongEnoughForPasswordStrength = true;
                    valid = false; 
                }
            }
                
        }
        
        // The base page's errorOccurred flag mirrors the result.
        errorOccurred = !valid;
        return valid;
    }

    @Override
    public void saveChanges() throws Exception {
        // The old values are read before anything is staged so each audit entry can show before
        // and after.
        int oldPasswordExpiryValue = this.passwordChecker.getPasswordExpiryValueFromConfiguration( );
        int oldPasswordLengthValue = this.passwordChecker.getPasswordMinimumValueFromConfiguration( );
        OKPasswordSecurity.OKPasswordStrengthConfiguration oldPasswordStrengthConfig = this.passwordChecker.getCurrentPasswordStrengthConfiguration( );
        
        if ( !masterSwitch) {
            passwordExpiration = String.valueOf(-1);
        }
        
        setValueToBeSaved(passwordExpiration,"OK_PASSWORD_EXPIRY");
        // An audit entry is written for each of the three keys on every save, whether or not the
        // value changed.
        logChangedValues(oldPasswordExpiryValue+"", passwordExpiration, "OK_PASSWORD_EXPIRY");
        
        setValueToBeSaved(passwordLength, "OK_PASSWORD_MIN_LENGTH");
        logChangedValues(oldPasswordLengthValue+"", passwordLength, "OK_PASSWORD_MIN_LENGTH");
 
        setValueToBeSaved(passwordStrengthConfig.toString(), "OK_PASSWORD_STRENGTH");
        logChangedValues(oldPasswordStrengthConfig.toString(), passwordStrengthConfig.toString(), "OK_PASSWORD_STRENGTH");
    }

    /**
     * Writes a security audit entry for a changed configuration value.
     * @param oldValue the previous value
     * @param newValue the new value
     * @param key the configuration key
     */
    private void logChangedValues(String oldValue, String newValue, String key) {
        // Produces entries such as "CHANGING CONFIGURATION FOR KEY = OK_PASSWORD_MIN_LENGTH: OLD
        // VALUE = 8 NEW VALUE = 10".
        StringBuilder builder = new StringBuilder("CHANGING CONFIGURATION FOR KEY = ");
        builder.append( key).append(": ")
        .append("OLD VALUE = ").append(oldValue).append(" ")
        .append("NEW VALUE = ").append(newValue);
        SecurityAuditLog.info(SecurityAuditLog.SecurityAction.CONFIG_CHANGED, activeLocale(), activeSite(), activeUser(), builder.toString(), clientIpAddress());
        
    }

    public String getLocalizedMessageForPasswordExpiry() {
        return this.passwordChecker.getLocalizedMessageForPasswordExpiry( );
    }
    public String getLocalizedMessageForPasswordLength() {
        return this.passwordChecker.getLocalizedMessageForPasswordLength( );
    }
    public String getLocalizedDynamicPasswordConfigurationMessage() {
        // Uses passwordLengthAsInt, which after isValid is the last length that parsed.
        return this.passwordChecker.getLocalizedPasswordConfigurationMessageForDisplayHTML(this.passwordLengthAsInt, this.passwordStrengthConfig);
    }

    @Override
    public WOComponent errorPageToUse(CVException e) {
        // Errors go back to the return page, passed to the base handler with no message key.
        return super.handleExceptionAndReturnPage(super.goReturnPage(), null  ,e, true);
    }
	
    
    /** PROPERTY AND COMPONENT BINDING METHODS *********************************/
    
	/**
	 * @return the passwordExpiration
	 */
	public String getPasswordExpiration() {
		return passwordExpiration;
	}

	/**
	 * @return the passwordLength
	 */
	public String getPasswordLength() {
		return passwordLength;
	}

	/**
	 * @return the errorForExpiry
	 */
	public boolean isErrorForExpiry() {
		return errorForExpiry;
	}

	/**
	 * @return the errorForPasswordLength
	 */
	public boolean isErrorForPasswordLength() {
		return errorForPasswordLength;
	}

	/**
	 * @param passwordExpiration
	 *            the passwordExpiration to set
	 */
	public void setPasswordExpiration(String passwordExpiration) {
		// Also used by maskValues to put the default expiry into the form.
		this.passwordExpiration = passwordExpiration;
	}

	/**
	 * @param passwordLength
	 *            the passwordLength to set
	 */
	public void setPasswordLength(String passwordLength) {
		this.passwordLength = passwordLength;
	}


	/**
	 * @param errorForExpiry the errorForExpiry to set
	 */
	public void setErrorForExpiry(boolean errorForExpiry) {
		// The error flag setters let bindings write the flags, but each isValid run clears and
		// recomputes all of them.
		this.errorForExpiry = errorForExpiry;
	}

	/**
	 * @param errorForPasswordLength the errorForPasswordLength to set
	 */
	public void setErrorForPasswordLength(boolean errorForPasswordLength) {
		this.errorForPasswordLength = errorForPasswordLength;
	}
	/**
	 * @return the errorForMissingSpecialChars
	 */
	public boolean isErrorForMissingSpecialChars() {
		return errorForMissingSpecialChars;
	}

	/**
	 * @param errorForMissingSpecialChars the errorForMissingSpecialChars to set
	 */
	public void setErrorForMissingSpecialChars(boolean errorForMissingSpecialChars) {
		this.errorForMissingSpecialChars = errorForMissingSpecialChars;
	}

	/**
	 * @return the errorForMissingPasswordStrengthConfig
	 */
	public boolean isErrorForMissingPasswordStrengthConfig() {
		return errorForMissingPasswordStrengthConfig;
	}

	/**
	 * @param errorForMissingPasswordStrengthConfig the errorForMissingPasswordStrengthConfig to set
	 */
	public void setErrorForMissingPasswordStrengthConfig(boolean errorForMissingPasswordStrengthConfig) {
		this.errorForMissingPasswordStrengthConfig = errorForMissingPasswordStrengthConfig;
	}

	/**
	 * @return the errorForPasswordLengthNotLongEnoughForPasswordStrength
	 */
	public boolean isErrorForPasswordLengthNotLongEnoughForPasswordStrength() {
		return errorForPasswordLengthNotLongEnoughForPasswordStrength;
	}

	/**
	 * @param errorForPasswordLengthNotLongEnoughForPasswordStrength the errorForPasswordLengthNotLongEnoughForPasswordStrength to set
	 */
	public void setErrorForPasswordLengthNotLongEnoughForPasswordStrength(boolean errorForPasswordLengthNotLongEnoughForPasswordStrength) {
		this.errorForPasswordLengthNotLongEnoughForPasswordStrength = errorForPasswordLengthNotLongEnoughForPasswordStrength;
	}

}
