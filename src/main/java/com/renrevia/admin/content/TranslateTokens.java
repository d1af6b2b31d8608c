package com.renrevia.admin.content;

import com.renrevia.admin.application.AdminHoverListPage;
import com.renrevia.foundation.exceptions.CVDatabaseException;
import com.renrevia.foundation.interfaces.INavigationForm;
import com.renrevia.model.AbstractEO;
import com.renrevia.model.Locale;
import com.renrevia.model.LookupCode;
import com.renrevia.model.ReplacementTokens;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.eoaccess.EOUtilities;
import com.webobjects.eocontrol.EOEditingContext;
import com.webobjects.foundation.NSArray;

/**
 * <code>TranslateTokens</code> is the controller class to the corresponding
 * <code>TranslateTokens.wo</code> component. It allows the translation of tokens into different
 * locales/languages.
 */
public class TranslateTokens extends AdminHoverListPage implements INavigationForm {
	public WOComponent			retPage							= null;
	public ReplacementTokens	token							= null;
	public ReplacementTokens	tokenToTranslate				= null;
	public String				replacementTextErrorMessage		= "";
	public String				translateReplacementText		= "";
	public boolean				errorNameField					= false;
	public boolean				errorReplacementTextField		= false;
	public boolean				pageError						= false;
	private String				translateTokenName;
	public String				nameErrorMessage;
	private EOEditingContext	ec								= cvSession().defaultEditingContext();
	public String				tokenToTranslateLocaleDesc		= "";
	public String				tokenLocaleDesc					= "";
	public Locale				translateLocale					= null;
	public boolean				isNewToken						= true;
	public WOComponent			prevPage						= null;

	private LookupCode			_htmlAreaType					= null;
	private static final String	HTMLLEVEL						= "LEVEL_3";
	private ReplacemenTokenType replacemenTokenType = null;
	private boolean esapiError = false;


	/** Wrapper component of the translation widget */
	public TranslateTokens(WOContext context) {
		super(context);
		replacemenTokenType = new ReplacemenTokenType();
	}
	
	public boolean isEsapiError() {
		return esapiError;
	}
	
	public void setEsapiError(boolean esapiError) {
		this.esapiError = esapiError;
	}

	/**
	 * Sets the return page for this components navigation back into the
	 * workflow.
	 *
	 * @param aRetPage
	 *            The WOComponent that will be returned to after the page
	 *            flows.
	 */
	public void setRetPage(WOComponent aRetPage) {
		retPage = aRetPage;
	}

	/**
	 *  Allows canceling the current transaction.
	 *  @return	<code>retPage</code>.
	 */
	public WOComponent cancelAction() {
		return retPage;
	}


	public ReplacemenTokenType getReplacemenTokenType() {
		return replacemenTokenType;
	}

	public void setReplacemenTokenType(ReplacemenTokenType aReplacemenTokenType) {
		replacemenTokenType = aReplacemenTokenType;
	}

	/**
	 * Use to get the translateTokenName value for initialization purposes
	 */
	public void setTokenToEdit() {
		translateTokenName = formatTokenNameForDisplay(token.tokenName());

		try{
			translateReplacementText = token.replacementText(translateLocale);
			replacemenTokenType.setTokenType(token.tokenType(translateLocale));
			replacemenTokenType.setTokenText(translateReplacementText);
		}catch(Exception e){
			translateReplacementText = "";
			logger.error(e,e);
		}
	}

	/**
	 *  Getter for translateTokenName.
	 *
	 *  @return								A translated token name.
	 */
	public String getTranslateTokenName() {
		return formatTokenNameForDisplay(translateTokenName);
	}


	/**
	 *  @param aNewTokenName				Token name string.
	 */
	public void setTranslateTokenName(String aNewTokenName) {
		translateTokenName = aNewTokenName;
	}


	/**
	 * Strips everything from the first '.' on to return a correctly formatted tokenName for display.
	 * Ex:  bbblah.foo.bar will return "bbblah" to be displayed on the screen.
	 *
	 * @param name	The tokenName that will be formatted
	 * @return	The formatted name, or <code>name</code> unchanged if it is <code>null</code>,
	 *          empty or has no '.'.
	 */
	public String formatTokenNameForDisplay(String name) {
		if ((name != null) && (name.length() > 0) && (name.indexOf(".") > -1))
			name = name.substring(0, name.indexOf("."));

		return name;
	}

	/**
	 *  Verifies that the token is valid and saves this token to the database.
	 *  @return								<code>prevPage</code> if the token is valid and saved,
	 *                                                               otherwise <code>null</code>
	 */
	public WOComponent saveAction() {

		WOComponent nextPage = null;

		try {
			if (isValid()) {

				token.setReplacementText(translateLocale, replacemenTokenType.tokenText(), replacemenTokenType.tokenType());
				ec.saveChanges();
				nextPage = prevPage;
			}
		}
		catch (CVDatabaseException e) {
			// an error occured in saving we we will drop the changes in the EC
			ec.revert();
			logger.error(e, e);
		}

		return nextPage;
	}

	/**
	 * Opens the preview page.
	 */
	public WOComponent previewComponent() {
		TokenIframePreview nextPage = pageWithName(TokenIframePreview.class);

		nextPage.tokenToPreview = token;

		return nextPage;
	}


	/**
	 *  Checks to make sure all the fields are filled in and gives the appropriate error messages
	 *  if they aren't.
	 *  @return						<code>true</code> if all fields are filled in properly, otherwise <code>false</code>
	 */
	public boolean isValid() {
		boolean		result				= true;

		errorNameField = false;
		errorReplacementTextField = false;
		pageError = false;

		translateReplacementText = replacemenTokenType.tokenText();

		//Make sure that the replacement text is not empty
		if ((translateReplacementText == null) || (translateReplacementText.trim().length() <= 0)) {
			errorReplacementTextField = true;
			pageError = true;
			replacementTextErrorMessage = super.getLocalizedResource("REPLACEMENTTOKENS_RT_ERROR");
			result = false;
		}

		return result;
	}

	/**
	 *  Queries the database to see if a given token already exists.
	 *  @param  name              token name.
	 *  @return                   List of ReplacementTokens corresponding to the given name.
	 */
	public NSArray tokenForName(String name) {
		NSArray tokens = null;

		try {
			// single quotes are doubled so the name stays a literal
			String sql = "SELECT * " + "FROM REPLACEMENTTOKENS RT , LOCALIZEDTOKENS LT " + "WHERE RT.SITEID = '" + activeSite().guid() + "' " + " and RT.LOCALEID = '" + activeLocale().guid() + "' " + "and LT.TOKENOWNER = RT.RECORDID " + "and UPPER(LT.TOKENNAME) = '" + name.toUpperCase().replace("'", "''") + "'";

			tokens = EOUtilities.rawRowsForSQL(ec, AbstractEO.modelName(), sql, null);
		}
		catch (Exception e) {
			logger.error(e, e);
		}

		return tokens;
	}


	// ///////////
	// lookuplist
	// ///////////
	/**
	 * Gets the value for the Html Level setting in the system setup and resource.
	 * @return	The lookup code for the <code>HTMLAREA_LEVEL</code> system value <code>HTMLLEVEL</code>.
	 */
	public LookupCode htmlAreaType() {
		if (_htmlAreaType == null) {
			try {
                _htmlAreaType = LookupCode.lookupCodeForSystemValue(super.defaultEditingContext(), "HTMLAREA_LEVEL", HTMLLEVEL);
			}
			catch (CVDatabaseException e) {
				super.logException(e);
			}
		}

		return _htmlAreaType;
	}

	/**
	 * Dispatches the pressed button to the matching action.
	 * @return	The next page, or <code>null</code> for an unknown or <code>null</code> action.
	 * @see com.renrevia.foundation.interfaces.INavigationForm#processForm(java.lang.String)
	 */
	public WOComponent processForm(String aButtonPressed) {
		
		WOComponent ret = null;
		if(aButtonPressed != null){
            if (aButtonPressed.equalsIgnoreCase(
                    "saveAction")){
			ret = saveAction();
            }
            else if (aButtonPressed.equalsIgnoreCase(
                    "cancelAction")){
			ret = cancelAction();
            }else if(aButtonPressed.equalsIgnoreCase("textfieldmode")){
                ret = changeTokenType("1");
            }else if(aButtonPressed.equalsIgnoreCase("richtextmode")){
            	ret = changeTokenType("0");
            }
        }
		
		
		return ret;
	}
	
	private WOComponent changeTokenType(String type) {
		WOComponent nextPage = null;
		if(type != null){
			errorReplacementTextField = false;
			replacemenTokenType.switchTokenType(type);
			nextPage = this;
			
		}
		return nextPage;
	}
	
    public String getTextFieldClass(){
    	return replacemenTokenType.getTextFieldClass(translateLocale);
    }
    
    public String getTokenTypeWarningMessage() {
    	return getLocalizedResource("REPLACEMENT_TOKENS_WARNING_MESSAGE");
    }
    
    public String getRichTextTokenInputFieldName() {
    	return "richTextTokenText";
    }
    
    public String getRichTextTokenInputFieldId() {
    	return "wysiwygfieldid";
    }

}
